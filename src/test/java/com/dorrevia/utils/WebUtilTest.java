/*
 * Exercises WebUtil's request helpers with Spring mock servlet objects and the TestDb database.
 * The tests cover names re-encoded to a charset, log writes filtered by sys.logType, exception
 * display chosen by a mode string, the login check with its run-mode gate, and page rights read
 * from rights.xml under the web root. Settings arrive as request or session attributes under sys.*
 * keys.
 */
package com.dorrevia.utils;

import static org.junit.Assert.*;

import com.dorrevia.TestDb;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class WebUtilTest
{
	@Test
	public void fileNameInBrowserCharset() throws Exception
	{
		// getFileName returns the name's bytes in the given charset, each byte held as one
		// ISO-8859-1 char. Taking ISO-8859-1 bytes back and decoding with the same charset
		// restores the name, for both UTF-8 and GBK.
		String name = WebUtil.getFileName("报告.txt", "UTF-8");
		assertEquals("报告.txt", new String(name.getBytes("ISO-8859-1"), "UTF-8"));
		assertEquals("报告.txt", new String(WebUtil.getFileName("报告.txt", "GBK").getBytes("ISO-8859-1"), "GBK"));
	}

	@Test
	public void recordLogByLogType() throws Exception
	{
		TestDb.update("delete from WB_LOG");
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setRemoteAddr("10.1.2.3");
		// "exception" is the reverse of TaskUtil's "access" case: level 1 is skipped and level 3
		// is stored.
		request.setAttribute("sys.logType", "exception");
		request.setAttribute("sys.jndi", TestDb.JNDI);
		request.setAttribute("sys.user", "admin");
		request.setAttribute("sys.dbCharset", "UTF-8");
		WebUtil.recordLog(request, "登录", 1);
		WebUtil.recordLog(request, "错误", 3);
		ResultSet rs = TestDb.query("select USERNAME, IP, LOG_TYPE, MSG, LOG_DATE from WB_LOG");
		assertTrue(rs.next());
		assertEquals("admin", rs.getString(1));
		assertEquals("10.1.2.3", rs.getString(2));
		assertEquals(3, rs.getInt(3));
		// With sys.dbCharset UTF-8, the stored message has the same form getFileName produces, so
		// it is compared against that rather than the plain text.
		assertEquals(WebUtil.getFileName("错误", "UTF-8"), rs.getString(4));
		assertNotNull(rs.getTimestamp(5));
		assertFalse(rs.next());
	}

	@Test
	public void showExceptionAsViewAsks() throws Exception
	{
		Exception error = new Exception("坏了 <b>");
		MockHttpServletRequest request = new MockHttpServletRequest();
		MockHttpServletResponse response = new MockHttpServletResponse();
		// Mode "none" swallows the error and sets no sys.shortError.
		WebUtil.showException("none", error, request, response);
		assertNull(request.getAttribute("sys.shortError"));
		try
		{
			// "system" rethrows the very same exception instance.
			WebUtil.showException("system", error, request, response);
			fail();
		} catch (Exception e)
		{
			assertSame(error, e);
		}
		// "mark" writes the raw message as the response body, while sys.longError carries an
		// HTML-escaped form.
		WebUtil.showException("mark", error, request, response);
		assertEquals("坏了 <b>", response.getContentAsString());
		assertTrue(request.getAttribute("sys.longError").toString().contains("坏了 &lt;b&gt;"));
		response = new MockHttpServletResponse();
		// With no mode, the response gets status 500 and is forwarded to the exception page.
		WebUtil.showException(null, error, request, response);
		assertEquals(500, response.getStatus());
		assertEquals("main?action=dorrevia/system/exception.xwl", response.getForwardedUrl());
	}

	@Test
	public void checkLogin() throws Exception
	{
		MockHttpServletRequest request = new MockHttpServletRequest();
		MockHttpServletResponse response = new MockHttpServletResponse();
		// "false" needs no login and passes. "true" with no logged-in session fails, sets 401 and
		// forwards to the login page.
		assertTrue(WebUtil.checkLogin("false", request, response));
		assertFalse(WebUtil.checkLogin("true", request, response));
		assertEquals(401, response.getStatus());
		assertEquals("main?action=dorrevia/system/login.xwl", response.getForwardedUrl());
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("sys.logined", true);
		session.setAttribute("sys.user", "zs");
		session.setAttribute("sys.role", "职员");
		session.setAttribute("sys.scope", "user");
		request.setSession(session);
		request.setAttribute("sys.runMode", "open");
		// "1" also demands login. With the session marked logged in, the session's user and scope
		// become readable as request attributes.
		assertTrue(WebUtil.checkLogin("1", request, new MockHttpServletResponse()));
		assertEquals("zs", request.getAttribute("sys.user"));
		assertEquals("user", request.getAttribute("sys.scope"));
		request.setAttribute("sys.runMode", "debug");
		try
		{
			// After login succeeds, the run-mode gate still applies: debug with 职员 and scope user
			// throws checkRunMode's maintenance message.
			WebUtil.checkLogin("1", request, new MockHttpServletResponse());
			fail();
		} catch (Exception e)
		{
			assertEquals("系统正在维护，请稍候再试。", e.getMessage());
		}
	}

	/**
	 * Builds a request that demands role checks for the given role and scope, then asks whether
	 * root+file may be served under root.
	 */
	private static boolean hasRight(String needLogin, String root, String file, String role, String scope) throws Exception
	{
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setAttribute("sys.needRole", "true");
		request.setAttribute("sys.role", role);
		request.setAttribute("sys.scope", scope);
		return WebUtil.userHasRight(needLogin, new File(root + file), root, request);
	}

	@Test
	public void userHasRight() throws Exception
	{
		File root = Files.createTempDirectory("root").toFile();
		File app = new File(root, "dorrevia/application");
		app.mkdirs();
		Files.write(new File(app, "rights.xml").toPath(), ("<rights><module path=\"oa/vote.xwl\" scope=\"user\" roles=\"经理,职员\"/>"
			+ "<module path=\"system/user.xwl\" scope=\"user\" roles=\"职员\"/><module path=\"system/user.xwl\" scope=\"system\" roles=\"管理员\"/></rights>").getBytes("UTF-8"));
		String r = root.getPath() + File.separator;
		// Anything under WEB-INF is refused, even for 管理员 with scope system and no login required.
		assertFalse(hasRight("false", r, "WEB-INF/web.xml", "管理员", "system"));
		assertTrue(hasRight("false", r, "dorrevia/other.xwl", "职员", "user"));
		// Roles are a comma list, and one listed role is enough: 司机 is not in the module's roles,
		// but 职员 is.
		assertTrue(hasRight("true", r, "dorrevia/application/oa/vote.xwl", "司机,职员", "user"));
		// A matching role with the wrong scope is refused.
		assertFalse(hasRight("true", r, "dorrevia/application/oa/vote.xwl", "职员", "system"));
		// A module with no entry in rights.xml is refused.
		assertFalse(hasRight("true", r, "dorrevia/application/oa/mail.xwl", "职员", "user"));
		// system/user.xwl has entries for both scopes, yet 职员 with scope user is refused and only
		// 管理员 with scope system passes.
		assertFalse(hasRight("true", r, "dorrevia/application/system/user.xwl", "职员", "user"));
		assertTrue(hasRight("true", r, "dorrevia/application/system/user.xwl", "管理员", "system"));
		// Outside the application folder with login required, scope system passes only when 管理员 is
		// among the roles.
		assertFalse(hasRight("true", r, "dorrevia/other.xwl", "职员", "system"));
		assertTrue(hasRight("true", r, "dorrevia/other.xwl", "职员,管理员", "system"));
	}
}
