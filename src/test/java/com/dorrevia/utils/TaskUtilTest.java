/*
 * Exercises TaskUtil for scheduled jobs. logTask writes to WB_LOG through the JNDI name in the
 * job's data map, filtered by the data map's sys.logType. getDataMapRequest exposes data map
 * entries as request attributes.
 */
package com.dorrevia.utils;

import static org.junit.Assert.*;

import com.dorrevia.TestDb;
import com.dorrevia.common.UserRequest;

import java.sql.ResultSet;

import org.junit.Test;
import org.quartz.JobDataMap;

public class TaskUtilTest
{
	@Test
	public void logTaskByLogType() throws Exception
	{
		// Emptying the table first lets the single-row check count only this test's rows.
		TestDb.update("delete from WB_LOG");
		JobDataMap dataMap = new JobDataMap();
		dataMap.put("sys.logType", "access");
		dataMap.put("sys.jndi", TestDb.JNDI);
		// With sys.logType "access", level 1 is stored and level 3 is skipped, so exactly one row
		// follows.
		TaskUtil.logTask(dataMap, "备份完成", 1);
		TaskUtil.logTask(dataMap, "备份失败", 3);
		ResultSet rs = TestDb.query("select USERNAME, IP, LOG_TYPE, MSG from WB_LOG");
		assertTrue(rs.next());
		assertEquals("system", rs.getString(1));
		assertEquals("127.0.0.1", rs.getString(2));
		assertEquals(1, rs.getInt(3));
		assertEquals("备份完成", rs.getString(4));
		assertFalse(rs.next());
	}

	@Test
	public void dataMapAsRequest()
	{
		JobDataMap dataMap = new JobDataMap();
		dataMap.put("sys.jndi", "jdbc/main");
		dataMap.put("count", 3);
		UserRequest request = TaskUtil.getDataMapRequest(dataMap);
		assertEquals("jdbc/main", request.getAttribute("sys.jndi"));
		// Values keep their type: the Integer 3 comes back as 3, not as a string.
		assertEquals(3, request.getAttribute("count"));
	}
}
