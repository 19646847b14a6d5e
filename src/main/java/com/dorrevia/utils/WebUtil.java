/*
 * Servlet helpers for login checks, file rights, error display and logging, all built on sys.*
 * request attributes. checkLogin copies session values onto the request, where userHasRight and
 * recordLog later read them, so it must run first. showException stores the error text through
 * setErrorString before writing or forwarding it.
 */
package com.dorrevia.utils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class WebUtil
{
	public static String getFileName(String fileName, String charset)
	{
		try
		{
			if (StringUtil.isEmpty(charset))
				return new String(fileName.getBytes(), "ISO-8859-1");
			else return new String(fileName.getBytes(charset), "ISO-8859-1");
		} catch (Exception e)
		{
			return fileName;
		}
	}

	public static void recordLog(HttpServletRequest request, String logString, int type)
	{
		String logType = (String)request.getAttribute("sys.logType");
		// Uses the same sys.logType filter as TaskUtil.logTask; any failure, a missing sys.jndi
		// included, is swallowed.
		if (StringUtil.isEqual(logType, "all") || (type == 3 && StringUtil.isEqual(logType, "exception")) || (type != 3 && StringUtil.isEqual(logType, "access")))
		{
			String userName = (String)request.getAttribute("sys.user");
			try
			{
				DbUtil.recordLog(request.getAttribute("sys.jndi").toString(), userName, request.getRemoteAddr(), logString, (String)request.getAttribute("sys.dbCharset"), type);
			} catch (Exception e)
			{

			}
		}
	}

	public static void showException(String exceptionView, Exception exception, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if (StringUtil.isEqual(exceptionView, "none") || response.isCommitted()) return;
		if (StringUtil.isEqual(exceptionView, "system")) throw exception;
		// Runs before any output so the message or the exception page can read the stored error
		// text.
		setErrorString(request, exception);
		response.resetBuffer();
		if (StringUtil.isEqual(exceptionView, "mark"))
		{
			response.setContentType("text/html;charset=utf-8");
			response.getWriter().print(request.getAttribute("sys.shortError"));
		} else
		{
			// Any view other than "none", "system" and "mark" sends 500 and forwards to the
			// exception page.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			request.getRequestDispatcher("main?action=dorrevia/system/exception.xwl").forward(request, response);
		}
	}

	public static boolean checkLogin(String needLogin, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if (StringUtil.getStringBool(needLogin))
		{
			// getSession(false) avoids creating a session for a visitor who is not logged in.
			HttpSession session = request.getSession(false);
			if (session == null || (session.getAttribute("sys.logined") == null))
			{
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				request.getRequestDispatcher("main?action=dorrevia/system/login.xwl").forward(request, response);
				return false;
			} else
			{
				request.setAttribute("sys.user", session.getAttribute("sys.user"));
				request.setAttribute("sys.role", session.getAttribute("sys.role"));
				request.setAttribute("sys.scope", session.getAttribute("sys.scope"));
				request.setAttribute("sys.realname", session.getAttribute("sys.realname"));
				request.setAttribute("sys.code", session.getAttribute("sys.code"));
				request.setAttribute("sys.lastaccess", session.getAttribute("sys.lastaccess"));
				request.setAttribute("sys.rootpath", session.getAttribute("sys.rootpath"));
				// May throw when the run mode bars this user, after the attributes are already
				// copied.
				SysUtil.checkRunMode((String)request.getAttribute("sys.runMode"), (String)request.getAttribute("sys.role"), (String)request.getAttribute("sys.scope"));
			}
		}
		return true;
	}

	public static boolean userHasRight(String needLogin, File file, String rootPath, HttpServletRequest request) throws Exception
	{
		Object scope = request.getAttribute("sys.scope");
		String scopeStr;
		if (scope == null)
			scopeStr = "";
		else scopeStr = scope.toString();
		boolean isSystem = StringUtil.isEqual(scopeStr, "system");
		// WEB-INF is never accessible; otherwise role checks apply only when login and roles are required
		if (FileUtil.isSubFolder(new File(rootPath + "WEB-INF"), file) || (StringUtil.getStringBool(needLogin) && StringUtil.getStringBool(request.getAttribute("sys.needRole").toString()) && (!FileUtil.canExecute(new File(rootPath + "dorrevia/application"), file, StringUtil.split(request.getAttribute("sys.role").toString(), ","), scopeStr) || (!isSystem && FileUtil.isSubFolder(new File(rootPath + "dorrevia/application/system"), file)) || (!(isSystem && StringUtil.stringInList(request.getAttribute("sys.role").toString().split(","), "管理员") != -1) && !FileUtil.isSubFolder(new File(rootPath + "dorrevia/application"), file)))))
			return false;
		else return true;
	}

	public static void setErrorString(HttpServletRequest request, Exception exception)
	{
		StringWriter sw = new StringWriter();
		exception.printStackTrace(new PrintWriter(sw, true));
		// The full stack trace is HTML-escaped for display.
		request.setAttribute("sys.longError", StringUtil.toHTML(sw.toString()));
		request.setAttribute("sys.shortError", SysUtil.getShortError(exception));
	}
}
