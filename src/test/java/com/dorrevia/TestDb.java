package com.dorrevia;

import java.sql.Connection;
import java.sql.ResultSet;

import org.h2.jdbcx.JdbcDataSource;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

/**
 * The tests' database: H2 in memory, loaded with schema.sql and bound by JNDI at java:comp/env/ + JNDI, as a deployment's data source is.
 */
public class TestDb
{
	public static final String JNDI = "jdbc/test";
	private static Connection conn;

	@SuppressWarnings("deprecation")
	public static synchronized Connection connection() throws Exception
	{
		if (conn == null)
		{
			JdbcDataSource dataSource = new JdbcDataSource();
			dataSource.setURL("jdbc:h2:mem:test;DB_CLOSE_DELAY=-1");
			SimpleNamingContextBuilder.emptyActivatedContextBuilder().bind("java:comp/env/" + JNDI, dataSource);
			conn = dataSource.getConnection();
			conn.createStatement().execute("runscript from 'classpath:/schema.sql'");
		}
		return conn;
	}

	public static ResultSet query(String sql) throws Exception
	{
		return connection().createStatement().executeQuery(sql);
	}

	public static void update(String sql) throws Exception
	{
		connection().createStatement().executeUpdate(sql);
	}
}
