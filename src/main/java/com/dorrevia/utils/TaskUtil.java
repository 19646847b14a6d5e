/*
 * Logging and request helpers for scheduled jobs that take their settings from the job data map.
 */
package com.dorrevia.utils;

import com.dorrevia.common.UserRequest;

import java.util.Iterator;
import java.util.Map;

import org.quartz.JobDataMap;

public class TaskUtil
{
	public static void logTask(JobDataMap dataMap, String text, int type)
	{
		String logType = dataMap.getString("sys.logType");
		// "all" logs every type, "exception" only type 3 and "access" every other type; failures
		// are swallowed so logging never breaks the job.
		if (StringUtil.isEqual(logType, "all") || (type == 3 && StringUtil.isEqual(logType, "exception")) || (type != 3 && StringUtil.isEqual(logType, "access")))
			try
			{
				DbUtil.recordLog(dataMap.getString("sys.jndi"), "system", "127.0.0.1", text, dataMap.getString("sys.dbCharset"), type);
			} catch (Exception e)
			{

			}
	}

	public static UserRequest getDataMapRequest(JobDataMap dataMap)
	{
		Iterator<?> it = dataMap.entrySet().iterator();
		UserRequest request = new UserRequest();
		while (it.hasNext())
		{
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>)it.next();
			request.setAttribute(entry.getKey().toString(), entry.getValue());
		}
		return request;
	}
}
