/*
 * Walks tree-shaped JSON arrays, where each node is an object that may hold a "children" array,
 * and converts JSON or delimited text for servlet use. The search helpers recurse depth-first in
 * array order and stop at the first node whose findBy field equals the keyword, so sibling order
 * decides which match wins. Delimited text is read line by line into an array of row objects.
 */
package com.dorrevia.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil
{
	public static boolean isEmpty(String text)
	{
		// An empty object or empty array literal counts as empty too; a spaced form such as "{ }"
		// does not.
		return StringUtil.isEmpty(text) || text.equals("{}") || text.equals("[]");
	}

	public static void jsonToRequest(String text, HttpServletRequest request) throws Exception
	{
		if (StringUtil.isSame(text, "{}")) return;
		JSONObject jso = new JSONObject(text);
		// Only top-level keys without a dot become attributes, and values stay as the parsed JSON
		// objects, arrays or primitives.
		for (String name: JSONObject.getNames(jso))
			if (name.indexOf('.') == -1)
				request.setAttribute(name, jso.get(name));
	}

	/**
	 * Returns the slash-joined property values on the path from a root to the first match, or
	 * null. For example, [{id:"a",text:"A",children:[{id:"b",text:"B"}]}] with findBy "id",
	 * keyword "b" and property "text" gives "A/B".
	 */
	public static String getPropertyTree(JSONArray array, String findBy, String keyword, String property) throws Exception
	{
		return getPropertyTree(array, findBy, keyword, property, null);
	}

	private static String getPropertyTree(JSONArray array, String findBy, String keyword, String property, String result) throws Exception
	{
		int c = array.length();
		for (int i = 0; i < c; i++)
		{
			JSONObject jso = array.getJSONObject(i);
			// Each sibling restarts from the parent's path, so siblings never pile up segments; a
			// node without the property adds none.
			String r = result;
			if (jso.has(property))
			{
				String key = jso.getString(property);
				if (StringUtil.isEmpty(r)) r = key;
				else r += "/" + key;
			}
			if (jso.has(findBy) && StringUtil.isEqual(jso.getString(findBy), keyword))
				return r;
			if (jso.has("children"))
			{
				r = getPropertyTree(jso.getJSONArray("children"), findBy, keyword, property, r);
				if (r != null) return r;
			}
		}
		return null;
	}

	public static JSONObject locateObject(JSONArray array, String findBy, String keyword) throws Exception
	{
		int c = array.length();
		for (int i = 0; i < c; i++)
		{
			JSONObject jso = array.getJSONObject(i);
			if (jso.has(findBy) && StringUtil.isEqual(jso.getString(findBy), keyword))
				return jso;
			if (jso.has("children"))
			{
				jso = locateObject(jso.getJSONArray("children"), findBy, keyword);
				if (jso != null) return jso;
			}
		}
		return null;
	}

	public static JSONArray locateArray(JSONArray array, String findBy, String keyword) throws Exception
	{
		int c = array.length();
		for (int i = 0; i < c; i++)
		{
			JSONObject jso = array.getJSONObject(i);
			if (jso.has(findBy) && StringUtil.isEqual(jso.getString(findBy), keyword))
			{
				// A match without children ends the whole search with null, even if a later node
				// would also match.
				if (jso.has("children"))
					return jso.getJSONArray("children");
				else return null;
			}
			if (jso.has("children"))
			{
				JSONArray ca = locateArray(jso.getJSONArray("children"), findBy, keyword);
				if (ca != null) return ca;
			}
		}
		return null;
	}

	/**
	 * For example, node "A" with children B (holding C) and D gives "A,B,C,D"; if no node has that
	 * text, the text alone is returned.
	 */
	public static String getTreeSubText(String json, String text) throws Exception
	{
		JSONArray ca = locateArray(new JSONArray(json), "text", text);
		if (ca != null)
			return text + getArraySubText(ca);
		return text;
	}

	public static JSONArray addCheckBoxToTree(JSONArray array) throws Exception
	{
		int c = array.length();
		for (int i = 0; i < c; i++)
		{
			JSONObject jso = array.getJSONObject(i);
			// Mutates the caller's nodes at every depth in place; the put writes the same object
			// back, and the same array is returned.
			jso.put("checked", false);
			array.put(i, jso);
			if (jso.has("children"))
				addCheckBoxToTree(jso.getJSONArray("children"));
		}
		return array;
	}

	/**
	 * The TreeSet keeps texts sorted and stores a text found in several branches once.
	 */
	public static void getTreeTreeSet(TreeSet<String> roles, String json) throws Exception
	{
		if (StringUtil.isEmpty(json)) return;
		JSONArray array = new JSONArray(json);
		if (array != null)
			getArraySubTreeSet(roles, array);
	}

	private static String getArraySubText(JSONArray array) throws Exception
	{
		String result = "";
		int c = array.length();
		for (int i = 0; i < c; i++)
		{
			JSONObject jso = array.getJSONObject(i);
			result += "," + jso.getString("text");
			if (jso.has("children"))
				result += getArraySubText(jso.getJSONArray("children"));
		}
		return result;
	}

	private static void getArraySubTreeSet(TreeSet<String> roles, JSONArray array) throws Exception
	{
		int c = array.length();
		for (int i = 0; i < c; i++)
		{
			JSONObject jso = array.getJSONObject(i);
			roles.add(jso.getString("text"));
			if (jso.has("children"))
				getArraySubTreeSet(roles, jso.getJSONArray("children"));
		}
	}

	/**
	 * The first line fixes the column count. With haveTitle its fields become keys and it is not
	 * emitted; otherwise keys are f1, f2 and so on, and it is also a row. For example, haveTitle
	 * false and the line "x\ty" give [{f1:"x",f2:"y"}].
	 */
	public static String getInputStreamJson(InputStream inputStream, String charset, String splitString, boolean haveTitle) throws Exception
	{
		StringBuilder result = new StringBuilder();
		String[] titles = null;
		int titleLength = 0;
		boolean flag = true, comma = true;
		BufferedReader br;
		if (StringUtil.isEmpty(charset))
			br = new BufferedReader(new InputStreamReader(inputStream));
		else br = new BufferedReader(new InputStreamReader(inputStream, charset));
		if (StringUtil.isEmpty(splitString)) splitString = "\t";
		try
		{
			result.append("[");
			String text;
			while ((text = br.readLine()) != null)
			{
				if (flag)
				{
					flag = false;
					titles = StringUtil.split(text, splitString);
					titleLength = titles.length;
					if (!haveTitle)
						for (int i = 0; i < titleLength; i++)
							titles[i] = "f" + Integer.toString(i + 1);
					if (haveTitle) continue;
				}
				if (comma)
					comma = false;
				else result.append(",");
				String[] cols = StringUtil.split(text, splitString);
				result.append("{");
				for (int i = 0; i < titleLength; i++)
				{
					if (i > 0) result.append(",");
					result.append(titles[i]);
					result.append(":\"");
					// Keys are written bare and values quoted after StringUtil.toExpress; columns
					// past the title count are dropped and missing ones become empty strings.
					result.append(StringUtil.toExpress(i < cols.length ? cols[i] : ""));
					result.append("\"");
				}
				result.append("}");
			}
			result.append("]");
		} finally
		{
			// Closing the reader also closes the caller's input stream.
			br.close();
		}
		return result.toString();
	}
}
