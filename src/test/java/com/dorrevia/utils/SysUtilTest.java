/*
 * Exercises SysUtil's static helpers: the run-mode gate by role and scope, reducing an exception
 * to a one-line root-cause message, calling a method by its fully qualified name, proxy system
 * properties, and copying and closing streams. Each test calls a helper directly and checks the
 * return value, the thrown type or the message. setProxy clears the JVM-wide properties it set, so
 * other tests in the same run see none.
 */
package com.dorrevia.utils;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.IOException;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class SysUtilTest
{
	/**
	 * Turns checkRunMode's outcome into a value: null when the call returns normally, else the
	 * exception's message, so each case fits in one assertion.
	 */
	private static String refusal(String runMode, String role, String scope)
	{
		try
		{
			SysUtil.checkRunMode(runMode, role, scope);
			return null;
		} catch (Exception e)
		{
			return e.getMessage();
		}
	}

	@Test
	public void checkRunMode()
	{
		// "open" admits any role. "debug" admits only 管理员 with scope system. "close" decides by
		// scope alone: 职员 with system passes, but 管理员 with user is refused with a different
		// message.
		assertNull(refusal("open", "职员", "user"));
		assertNull(refusal("debug", "管理员", "system"));
		assertEquals("系统正在维护，请稍候再试。", refusal("debug", "职员", "system"));
		assertEquals("系统正在维护，请稍候再试。", refusal("debug", "管理员", "user"));
		assertNull(refusal("close", "职员", "system"));
		assertEquals("系统已经停止外部用户使用。", refusal("close", "管理员", "user"));
	}

	@Test
	public void shortErrorIsRootCauseOnOneLine()
	{
		// The outer message "outer" is dropped. The deepest cause's message is trimmed, and its
		// inner whitespace run, newline included, becomes one space.
		assertEquals("disk full on /tmp", SysUtil.getShortError(new Exception("outer", new RuntimeException(" disk full\n   on /tmp "))));
		// When the root cause has no message, its class name stands in.
		assertEquals("java.lang.IllegalStateException", SysUtil.getShortError(new Exception(new IllegalStateException())));
	}

	@Test
	public void executeMethodRunsNamedMethod() throws Exception
	{
		MockHttpServletRequest request = new MockHttpServletRequest();
		// The name is split into class and method. The invoked method leaves an initEnd attribute
		// on the request, which proves the call ran.
		SysUtil.executeMethod("com.dorrevia.interact.TestAdmin.initDate", request, new MockHttpServletResponse());
		assertNotNull(request.getAttribute("initEnd"));
		try
		{
			// A bare method name with no class part fails with ClassNotFoundException.
			SysUtil.executeMethod("initDate", request, new MockHttpServletResponse());
			fail();
		} catch (ClassNotFoundException e)
		{
		}
	}

	@Test
	public void setProxy()
	{
		SysUtil.setProxy("localhost", "3128", "user", "secret");
		assertEquals("localhost", System.getProperty("http.proxyHost"));
		assertEquals("3128", System.getProperty("http.proxyPort"));
		assertEquals("secret", System.getProperty("http.proxyPassword"));
		// System properties are global to the JVM, so all four are removed to keep them from
		// leaking into other tests.
		for (String name: new String[] {"Host", "Port", "User", "Password"})
			System.clearProperty("http.proxy" + name);
	}

	@Test
	public void streams() throws Exception
	{
		byte[] data = new byte[30000];
		// Only the last byte is non-zero, so a copy that lost or zeroed the tail fails the array
		// comparison.
		data[29999] = 7;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = new ByteArrayInputStream(data);
		assertEquals(30000, SysUtil.inputStreamToOutputStream(in, out));
		assertArrayEquals(data, out.toByteArray());
		assertTrue(SysUtil.closeInputStream(in));
		// A close that throws IOException is reported as false instead of propagating.
		assertFalse(SysUtil.closeInputStream(new InputStream()
		{
			public int read()
			{
				return -1;
			}

			public void close() throws IOException
			{
				throw new IOException();
			}
		}));
	}
}
