/*
 * Servlet helpers that read request parameters and attributes and write their results back as
 * request attributes or straight to the response. Some build SQL fragments with {?type.name?}
 * placeholders: a date range filter and an optional picture column. Others add checkboxes to tree
 * JSON, compare two values, default a one-year date range, render a BBS thread as a full HTML
 * page, and collect record dates into a list string. The methods keep no state and do not call
 * each other, except that the thread page uses toJsString. Each expects its input attributes, such
 * as "content", "reply" or "dateItemQuery", to be set before it runs.
 */
package com.dorrevia.interact;

import com.dorrevia.utils.DateUtil;
import com.dorrevia.utils.DbUtil;
import com.dorrevia.utils.JsonUtil;
import com.dorrevia.utils.StringUtil;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

public class InterUtil {

	/**
	 * 初始化部门和角色权限选择树
	 */
	public void initRoleDept(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Both values are attributes holding JSON array text. Only a non-empty one is replaced
		// with the checkbox tree, so an absent value leaves its attribute as it was.
		String deptValue = (String) request.getAttribute("deptQuery.KEY_VALUE");
		String roleValue = (String) request.getAttribute("roleQuery.KEY_VALUE");
		if (!StringUtil.isEmpty(deptValue)) {
			request.setAttribute("deptQuery.KEY_VALUE", JsonUtil.addCheckBoxToTree(new JSONArray(deptValue)));
		}
		if (!StringUtil.isEmpty(roleValue)) {
			request.setAttribute("roleQuery.KEY_VALUE", JsonUtil.addCheckBoxToTree(new JSONArray(roleValue)));
		}
	}

	/**
	 * 比较两个文本框中的值是否相同的问题
	 */
	public void compareEqual(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The result attribute is set only on a match. When the values differ nothing is written,
		// so callers must treat a missing "_compareResult" as false.
		if (StringUtil.isEqual(StringUtil.fetchString(request, "_leftValue"), StringUtil.fetchString(request, "_rightValue"))) {
			request.setAttribute("_compareResult", "_true");
		}
	}
	
	/**
	 * 设置查询条件sql
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void setDateWhereSql(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String sql, startDate = StringUtil.fetchString(request, "startDate"), endDate = StringUtil.fetchString(request, "endDate");

		// The filter is added only when both dates are present, so a single date gives no filter
		// at all. The end bound is exclusive.
		if (!StringUtil.isEmpty(startDate) && !StringUtil.isEmpty(endDate)) {
			sql = " and WB_DATE >= {?timestamp.startDate?} and WB_DATE < {?timestamp.endDate?}";
		} else {
			sql = "";
		}
		request.setAttribute("whereSql", sql);
	}

	/**
	 * 未指定日期时设置为最近一年的开始和结束日
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void setCurrentYear(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String startDate = request.getParameter("startDate");
		String endDate = request.getParameter("endDate");
		Date now = new Date();
		// Parameters are checked only for null, not emptiness, so an empty string counts as
		// supplied. When either is missing, both are replaced by a range running from one year
		// before now up to now.
		if (startDate == null || endDate == null) {
			request.setAttribute("startDate", DateUtil.formatStdDate(DateUtil.incYear(now, -1)));
			request.setAttribute("endDate", DateUtil.formatStdDate(now));
		}
	}

	/**
	 * 检测是否有删除图片存在
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void setPicSql(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The PIC column joins the update when the delete flag is true or a PIC attribute exists.
		// Both cases produce the same fragment; otherwise the fragment is empty.
		if (StringUtil.getStringBool(StringUtil.fetchString(request, "delPicFlag"))) {
			request.setAttribute("picSql", ",PIC={?blob.PIC?}");
		} else if (request.getAttribute("PIC") != null) {
			request.setAttribute("picSql", ",PIC={?blob.PIC?}");
		} else {
			request.setAttribute("picSql", "");
		}
	}
	
	/**
	 * 获取BBS回复
	 */
	public void getBBSReply(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Both result sets must already be request attributes. A missing one fails at getMetaData.
		ResultSet contentRs = (ResultSet) request.getAttribute("content");
		ResultSet replyRs = (ResultSet) request.getAttribute("reply");
		StringBuilder express = new StringBuilder();
		ResultSetMetaData replyMeta = replyRs.getMetaData(), contentMeta = contentRs.getMetaData();
		String us, dt, usValue, dtValue;
		int replyIndex = 0;

		express.append("<html>");
		express.append("<head>");
		express.append("<meta http-equiv=\"content-type\" content=\"text/html;charset=utf-8\">");
		express.append("<link rel=\"stylesheet\" href=\"dorrevia/css/wbstyle.css\" type=\"text/css\">");
		express.append("<script type=\"text/javascript\" src=\"dorrevia/script/wbutil.js\"></script>");
		express.append("</head>");
		express.append("<body style=\"padding:0 20 0 20;line-height:1.6;background-image:url(dorrevia/images/ptdb.gif)\" class=\"sys_normal\">");
		// Only the first content row is used. Its first two columns are HTML-escaped, while column
		// 3 is written unescaped as the post body.
		if (contentRs.next()) {
			express.append("<p><b>发帖人");
			for (int i = 0; i < 2; i++) {
				express.append("&nbsp;&nbsp;");
				express.append(StringUtil.toHTML(DbUtil.getFieldValue(contentRs, contentMeta, i + 1, false)));
			}
			express.append("</b></p>");
			express.append("<p>");
			express.append(contentRs.getString(3));
			express.append("</p>");
		}
		// For each reply, columns 1 and 2 are shown escaped and also passed to the delete link,
		// and the last column is written unescaped as the body. Numbering starts at 1, giving the
		// label "1#" and the anchor id "axl1".
		int replyColumnCount = replyMeta.getColumnCount();
		while (replyRs.next()) {
			replyIndex++;
			express.append("<hr size='1' noshade='noshade' style='border:1px #cccccc dotted;'>");
			express.append("<p><b>" + Integer.toString(replyIndex) + "#&nbsp;&nbsp;");
			usValue = DbUtil.getFieldValue(replyRs, replyMeta, 1, false);
			dtValue = DbUtil.getFieldValue(replyRs, replyMeta, 2, false);
			us = StringUtil.toHTML(usValue);
			dt = StringUtil.toHTML(dtValue);
			express.append(us);
			express.append("&nbsp;&nbsp;");
			express.append(dt);
			express.append("</b>");
			// The raw, unescaped values go through toJsString, which keeps only letters and
			// digits, so no quote can end the JS string or the single-quoted href.
			express.append("&nbsp;&nbsp;<span class='link_void'><a id='axl" + Integer.toString(replyIndex)
					+ "' href='javascript:window.parent.deletePost(\"" + toJsString(usValue) + "\",\"" + toJsString(dtValue) + "\","
					+ Integer.toString(replyIndex) + ")'>删除</a></span>");
			express.append("</p>");
			express.append("<p>");
			express.append(replyRs.getString(replyColumnCount));
			express.append("</p>");
		}
		express.append("</body>");
		express.append("</html>");
		response.getWriter().print(express.toString());
	}
	
	/**
	 * 转换为javascript字符串内容，非字母数字字符使用\\u转义
	 */
	private static String toJsString(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				buf.append(c);
			} else {
				buf.append(String.format("\\u%04x", (int) c));
			}
		}
		return buf.toString();
	}

	/**
	 * 获取记录日期
	 */
	public void getDateItemList(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ResultSet dateRs = (ResultSet)request.getAttribute("dateItemQuery");
		StringBuilder buf = new StringBuilder();
		String firstDate = "";
		boolean isFirst = true;
		
		// Each row adds a one-element array with no outer brackets, so two rows give
		// ["d1"],["d2"]. firstDateItem stays empty when there are no rows.
		while (dateRs.next()) {
			Date date = dateRs.getTimestamp(1);
			if(isFirst){
				firstDate = DateUtil.formatStdDate(date);
				isFirst = false;
			} else {
				buf.append(",");
			}
			buf.append("[\"");
			buf.append(DateUtil.formatStdDate(date));
			buf.append("\"]");
		}
		request.setAttribute("dateItemList", buf.toString());
		request.setAttribute("firstDateItem", firstDate);
	}
}
