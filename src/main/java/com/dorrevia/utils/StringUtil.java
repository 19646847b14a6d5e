/*
 * String helpers for null-tolerant comparison, request lookup, HTML and script-literal escaping,
 * literal splitting and list search; DbUtil and FileUtil use split and stringInList for comma
 * lists.
 */
package com.dorrevia.utils;

import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public class StringUtil
{
	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	public static boolean isEqual(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isSame(String a, String b)
	{
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static String fetchString(HttpServletRequest request, String name)
	{
		Object value = request.getAttribute(name);
		// A request attribute of that name wins over a parameter, and a non-string attribute is
		// returned through toString.
		return value == null ? request.getParameter(name) : value.toString();
	}

	public static boolean getStringBool(String s)
	{
		return "true".equalsIgnoreCase(s) || "1".equals(s);
	}

	public static String toHTML(String s)
	{
		if (s == null) return "";
		// The ampersand is replaced first so the entities added afterwards are not escaped again,
		// and CRLF is replaced before a lone LF or CR so that it yields a single br tag.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;").replace("\r\n", "<br>").replace("\n", "<br>").replace("\r", "<br>");
	}

	public static String toExpress(String s)
	{
		if (s == null) return "";
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t");
	}

	/**
	 * Unlike String.split, this treats the separator literally and keeps every empty piece: a,,b
	 * gives three pieces, a trailing comma adds an empty last piece, and an empty string gives one
	 * empty piece.
	 */
	public static String[] split(String s, String separator)
	{
		ArrayList<String> list = new ArrayList<String>();
		int start = 0, index;
		while ((index = s.indexOf(separator, start)) != -1)
		{
			list.add(s.substring(start, index));
			start = index + separator.length();
		}
		list.add(s.substring(start));
		return list.toArray(new String[list.size()]);
	}

	public static String formatFloat(float value, String pattern)
	{
		return new DecimalFormat(pattern).format(value);
	}

	public static String toLineString(String s, boolean flag)
	{
		String[] lines = s.split("\r\n|\n|\r");
		if (flag)
			for (int i = 0; i < lines.length; i++)
				lines[i] = lines[i].trim();
		return String.join(" ", lines);
	}

	public static int stringInList(String[] list, String s)
	{
		for (int i = 0; i < list.length; i++)
			if (isEqual(list[i], s)) return i;
		return -1;
	}
}
