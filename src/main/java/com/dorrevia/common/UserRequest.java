/*
 * Holds named attributes in a HashMap: setting a name again replaces its value, and an unset name
 * reads as null.
 */
package com.dorrevia.common;

import java.util.HashMap;

public class UserRequest
{
	private HashMap<String, Object> attributes = new HashMap<String, Object>();

	public Object getAttribute(String name)
	{
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value)
	{
		attributes.put(name, value);
	}
}
