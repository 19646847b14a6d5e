/*
 * Database helpers for JNDI data sources: fetchConnection caches one connection per request
 * attribute, getUserList selects users by scope and by lists of names, departments and roles,
 * recordLog writes a log row over a connection of its own, and getFieldValue turns a column into
 * text with dates in the DateUtil patterns. Comma lists are split by toList and matched exactly
 * with StringUtil.stringInList.
 */
package com.dorrevia.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashSet;

import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

public class DbUtil
{
	/**
	 * Later calls with the same request and JNDI name return the connection cached under sys.conn.
	 * plus the name; this method never closes it, so closing is left to the caller.
	 */
	public static Connection fetchConnection(HttpServletRequest request, String jndi) throws Exception
	{
		String name = "sys.conn." + jndi;
		Connection conn = (Connection)request.getAttribute(name);
		if (conn == null)
		{
			conn = getConnection(jndi);
			request.setAttribute(name, conn);
		}
		return conn;
	}

	public static HashSet<String> getUserList(Connection conn, String dbType, String scope, String depts, String roles, String users) throws Exception
	{
		HashSet<String> userList = new HashSet<String>();
		String[] deptList = toList(depts), roleList = toList(roles), names = toList(users);
		PreparedStatement stm = conn.prepareStatement("select USERNAME, DEPT, ROLES from WB_USER where SCOPE=?");
		try
		{
			stm.setString(1, scope);
			ResultSet rs = stm.executeQuery();
			// A row qualifies when its user name or department is listed, or when any of its
			// comma-separated roles is. For example, with users c,a, departments Office,HR, role
			// Clerk and scope s1, a user in Office, a user with roles Manager,Clerk and user c
			// qualify, while users of another scope, or with nothing listed, do not.
			while (rs.next())
			{
				boolean found = StringUtil.stringInList(names, rs.getString(1)) != -1 || StringUtil.stringInList(deptList, rs.getString(2)) != -1;
				for (String role: toList(rs.getString(3)))
					found = found || StringUtil.stringInList(roleList, role) != -1;
				if (found) userList.add(rs.getString(1));
			}
		} finally
		{
			closeStatement(stm);
		}
		return userList;
	}

	private static Connection getConnection(String jndi) throws Exception
	{
		return ((DataSource)new InitialContext().lookup("java:comp/env/" + jndi)).getConnection();
	}

	private static String[] toList(String s)
	{
		return StringUtil.isEmpty(s) ? new String[0] : StringUtil.split(s, ",");
	}

	public static boolean closeStatement(Statement statement)
	{
		try
		{
			statement.close();
			return true;
		} catch (Exception e)
		{
			return false;
		}
	}

	public static void recordLog(String jndi, String user, String ip, String text, String dbCharset, int type) throws Exception
	{
		if (!StringUtil.isEmpty(dbCharset)) text = WebUtil.getFileName(text, dbCharset);
		// This opens and closes a connection of its own and leaves any connection cached by
		// fetchConnection untouched.
		Connection conn = getConnection(jndi);
		try
		{
			PreparedStatement stm = conn.prepareStatement("insert into WB_LOG (LOG_DATE, USERNAME, IP, LOG_TYPE, MSG) values (?,?,?,?,?)");
			stm.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			stm.setString(2, user);
			stm.setString(3, ip);
			stm.setInt(4, type);
			stm.setString(5, text);
			stm.executeUpdate();
			closeStatement(stm);
		} finally
		{
			conn.close();
		}
	}

	public static String getFieldValue(ResultSet rs, ResultSetMetaData meta, int index, boolean flag) throws Exception
	{
		String value;
		int type = meta.getColumnType(index);
		if (type == Types.DATE || type == Types.TIMESTAMP)
		{
			Timestamp date = rs.getTimestamp(index);
			value = date == null ? null : type == Types.DATE ? DateUtil.formatStdDate(date) : DateUtil.dateToString(date);
		} else value = rs.getString(index);
		// With flag set, SQL NULL comes back as an empty string; DATE columns use yyyy-MM-dd, and
		// TIMESTAMP columns add the time.
		return value == null && flag ? "" : value;
	}
}
