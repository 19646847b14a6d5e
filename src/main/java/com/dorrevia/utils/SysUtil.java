/*
 * Static servlet helpers for run-mode access checks, condensing exceptions, reflective calls to
 * handler methods, JVM proxy settings and stream copying; they share no state.
 */
package com.dorrevia.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SysUtil
{
	public static void checkRunMode(String runMode, String role, String scope) throws Exception
	{
		// "open" admits everyone, "debug" only system scope with role 管理员, and any other mode,
		// null included, only system scope.
		if (!StringUtil.isSame(runMode, "open"))
		{
			boolean isSystem = StringUtil.isSame(scope, "system");
			if (StringUtil.isSame(runMode, "debug"))
			{
				if (!isSystem || !StringUtil.isSame(role, "管理员"))
					throw new Exception("系统正在维护，请稍候再试。");
			} else
			{
				if (!isSystem) throw new Exception("系统已经停止外部用户使用。");
			}
		}
	}

	public static String getShortError(Exception e)
	{
		Throwable err = e, e1 = e;
		// Walks to the innermost cause; its message, or its toString when empty, is flattened to
		// one line.
		while (e1 != null)
		{
			err = e1;
			e1 = e1.getCause();
		}
		String exp = err.getMessage();
		if (StringUtil.isEmpty(exp)) exp = err.toString();
		return StringUtil.toLineString(exp, true);
	}

	public static void executeMethod(String name, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Splits at the last dot, so "a.b.Handler.run" calls run on a new Handler, which needs a
		// public no-arg constructor and a public (request, response) method.
		int index = name.lastIndexOf(".");
		String className, methodName;
		if (index == -1)
		{
			className = "";
			methodName = name;
		} else
		{
			className = name.substring(0, index);
			methodName = name.substring(index + 1);
		}
		Class<?> clazz = Class.forName(className);
		Method method = clazz.getMethod(methodName, HttpServletRequest.class, HttpServletResponse.class);
		method.invoke(clazz.newInstance(), request, response);
	}

	public static void setProxy(String host, String port, String user, String password)
	{
		// These are JVM-wide properties seen by every later HTTP connection in the process; a null
		// value throws.
		Properties prop = System.getProperties();
		prop.setProperty("http.proxyHost", host);
		prop.setProperty("http.proxyPort", port);
		prop.setProperty("http.proxyUser", user);
		prop.setProperty("http.proxyPassword", password);
	}

	public static int inputStreamToOutputStream(InputStream in, OutputStream out) throws Exception
	{
		// Copies in 12000-byte chunks and returns the byte count; neither stream is closed.
		byte[] buf = new byte[12000];
		int len, size = 0;
		while ((len = in.read(buf)) > 0)
		{
			out.write(buf, 0, len);
			size += len;
		}
		return size;
	}

	public static boolean closeInputStream(InputStream in)
	{
		boolean r = true;
		try
		{
			in.close();
		} catch (Exception e)
		{
			r = false;
		}
		return r;
	}
}
