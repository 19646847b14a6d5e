/*
 * Voting support. initVoters writes one zero-filled WB_VOTERESULT row per eligible user, and
 * setRestrictCondi picks a voter filter and option ordering for the vote queries. createVoteScript
 * turns the question JSON into form HTML and, when results are shown, chart script produced by
 * appendChartJs. appendChartJs reads the vote and total result sets in sequence across questions.
 * The two instance flags record when those sets are exhausted and are never reset, so they carry
 * over between calls on the same instance.
 */
package com.dorrevia.interact;

import com.dorrevia.utils.DateUtil;
import com.dorrevia.utils.DbUtil;
import com.dorrevia.utils.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class Office {

	private boolean endOfVoteTable = false, endOfTotalTable = false;

	public void initVoters(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Only the statement is closed in this method.
		Connection conn = DbUtil.fetchConnection(request, request.getAttribute("sys.jndi").toString());
		String depts = request.getParameter("WB_RDEPT");
		String roles = request.getParameter("WB_RROLE");
		String users = request.getParameter("WB_RUSER");
		String scope = request.getAttribute("sys.scope").toString();
		String dbType = request.getAttribute("sys.dbType").toString();
		// The users come back as a set, so a user reached through several departments, roles or
		// the user list gets one row.
		HashSet<String> userList = DbUtil.getUserList(conn, dbType, scope, depts, roles, users);
		int k = 0, userCount = userList.size();
		boolean commitAll = false, added = false;
		// Scope, code and timestamp are bound once before the loop because they are the same for
		// every row; only parameter 4 changes per batch entry.
		PreparedStatement stm = conn.prepareStatement("insert into WB_VOTERESULT values(?,?,?,?,0,0,0)");
		try {
			stm.setString(1, scope);
			stm.setString(2, request.getAttribute("sys.code").toString());
			stm.setTimestamp(3, new Timestamp(DateUtil.stringToStdDate(request.getAttribute("sys.now").toString()).getTime()));
			for (Iterator<String> iterator = userList.iterator(); iterator.hasNext();) {
				String userId = iterator.next();
				k++;
				stm.setString(4, userId);
				stm.addBatch();
				if (!added) {
					added = true;
				}
				// The batch is flushed every 1000 rows. commitAll notes when that flush already
				// covered the last row. For example, 2000 users flush at 1000 and 2000 with no
				// final flush. 2500 users also get a final flush of 500 after the loop, and 0
				// users execute nothing.
				if (k % 1000 == 0) {
					if (k == userCount) {
						commitAll = true;
					}
					stm.executeBatch();
				}
			}
			if (added && !commitAll) {
				stm.executeBatch();
			}
		} finally {
			DbUtil.closeStatement(stm);
		}
	}

	public void setRestrictCondi(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String voter = request.getParameter("WB_VOTER");
		boolean anonyVote = StringUtil.getStringBool((String) request.getAttribute("query.WB_ANONY"));
		boolean total = StringUtil.getStringBool(request.getParameter("total"));
		// Results are limited to one voter only in total mode, with a voter given and the vote not
		// anonymous.
		if (total && !StringUtil.isEmpty(voter) && !anonyVote) {
			request.setAttribute("restrictSql", " and WB_VOTER={?WB_VOTER?}");
		} else {
			request.setAttribute("restrictSql", "");
		}
		if (StringUtil.getStringBool(request.getParameter("sort"))) {
			request.setAttribute("subOrderField", "sum(WB_VOTED) desc");
		} else {
			request.setAttribute("subOrderField", "WB_OPTION");
		}
	}

	public void createVoteScript(HttpServletRequest request, HttpServletResponse response) throws Exception {
		StringBuilder buf = new StringBuilder(), js = new StringBuilder();
		String content = (String) request.getAttribute("query.WB_CONTENT");
		// WB_CONTENT is a JSON array of questions, each with TS_TITLE, newline-separated TS_OPTION
		// and the TS_MUL multiple-choice flag.
		JSONArray array = new JSONArray(content);
		JSONObject obj;
		int j = array.length();
		ResultSet sortRs = (ResultSet) request.getAttribute("voteQuery1");
		ResultSet voteRs = (ResultSet) request.getAttribute("voteQuery2");
		ResultSet totalRs = (ResultSet) request.getAttribute("voteQuery3");
		boolean total = StringUtil.getStringBool(request.getParameter("total"));
		boolean preview = StringUtil.getStringBool((String) request.getAttribute("query.WB_PREVIEW"));
		boolean postview = StringUtil.getStringBool((String) request.getAttribute("query.WB_POSTVIEW"));
		boolean anonyVote = StringUtil.getStringBool((String) request.getAttribute("query.WB_ANONY"));
		// voted is true when the checkVoted.SCOPE attribute is empty. Totals are shown for preview
		// before that point and for postview after it.
		boolean voted = StringUtil.isEmpty((String) request.getAttribute("checkVoted.SCOPE"));
		boolean viewTotal = (preview && !voted) || (postview && voted);
		boolean sort = StringUtil.getStringBool(request.getParameter("sort"));
		String[] optionList;
		String seq;
		if (voted) {
			request.setAttribute("submitHidden", "true");
			if (viewTotal) {
				request.setAttribute("hintLabel", "，以下为截止到目前的投票结果：");
			}
		} else {
			request.setAttribute("hintHidden", "true");
		}
		if (anonyVote) {
			request.setAttribute("anonyLabel", "【匿名投票】");
		} else {
			request.setAttribute("anonyLabel", "【实名投票】");
		}
		if (total) {
			request.setAttribute("showMenu", "");
		} else {
			request.setAttribute("showMenu", "menu");
		}
		// The title and question numbers appear only with more than one question. A single
		// question numbers its options instead.
		if (j > 1) {
			buf.append("<p style='width:647'>");
			buf.append(StringUtil.toHTML((String) request.getAttribute("query.WB_TITLE")));
			buf.append("</p><br>");
		}
		for (int i = 0; i < j; i++) {
			seq = Integer.toString(i + 1);
			obj = array.getJSONObject(i);
			buf.append("<p style='width:647'>");
			if (j > 1) {
				buf.append(seq + "、");
			}
			buf.append(StringUtil.toHTML(obj.getString("TS_TITLE")) + "</p>");
			String type, option = obj.getString("TS_OPTION");
			optionList = StringUtil.split(option, "\n");
			if (StringUtil.getStringBool(obj.getString("TS_MUL"))) {
				type = "checkbox";
			} else {
				type = "radio";
			}
			int optionCount = optionList.length;
			buf.append("<table class='sys_normal' width='647' id='tbl" + seq + "' border='0'>");
			buf.append("<tr height='15'>");
			buf.append("<td width='370'>&nbsp;</td>");
			buf.append("<td width='97'>&nbsp;</td>");
			buf.append("<td width='40'>&nbsp;</td>");
			// The chart cell spans optionCount+2 rows: the top spacer row, one row per option and
			// the bottom spacer row.
			buf.append("<td width='140' rowspan=\"" + Integer.toString(optionCount + 2) + "\">");
			buf.append("<div style=\"width:100%;height:100%;\" id=\"chart" + seq + "c\"></div>");
			buf.append("</td>");
			buf.append("</tr>");
			// Vote and total rows are consumed in order, so they must arrive question by question,
			// with one total per question and one count per option.
			if (viewTotal || total) {
				appendChartJs(voteRs, totalRs, js, seq, optionCount);
			}
			int optionIndex;
			for (int k = 0; k < optionCount; k++) {
				optionIndex = k;
				// sortRs is read continuously across all questions, and its first column is a
				// 1-based option number, so "3" selects optionList[2]. Once it runs out, the
				// natural index k is used.
				if (sort) {
					if (sortRs.next()) {
						optionIndex = Integer.parseInt(sortRs.getString(1)) - 1;
					}
				}
				buf.append("<tr>");
				buf.append("<td>");
				// The id is 1-based, question then option, so the third option of the second
				// question is "2_3". The clb and czb cells use this id, and appendChartJs fills
				// them.
				String cellId = Integer.toString(i + 1) + "_" + Integer.toString(k + 1);
				buf.append("<div style='width:370;' class='x-grid3-cell-inner'><label>");
				// Inputs appear only when not in total mode and not voted. Each question's group
				// shares the name rdN.
				if (!total && !voted) {
					buf.append("<input class='inputfix' type='" + type + "' name='rd" + Integer.toString(i + 1) + "' id='op"
							+ cellId + "'>&nbsp;");
				}
				if (j == 1) {
					buf.append(Integer.toString(k + 1) + "、");
				}
				buf.append(StringUtil.toHTML(optionList[optionIndex].trim()));
				buf.append("</label></div></td><td align='right' nowrap id='clb" + cellId + "'>&nbsp;</td>"
						+ "<td align='right' nowrap id='czb" + cellId + "'>&nbsp;</td>");
				buf.append("</tr>");
			}
			buf.append("<tr height='15'><td>&nbsp;</td><td>&nbsp;</td><td>&nbsp;</td></tr></table>");
		}
		request.setAttribute("formScript", buf.toString());
		request.setAttribute("jsScript", js.toString());
	}

	/**
	 * Each call reads one total, then one count per option, and emits chart XML with one bar per
	 * option plus script that fills the count and percent cells. Once a result set is exhausted,
	 * its flag stops further next() calls and the value becomes 0. The percent is "0.00" for a
	 * zero total and "100" when the count equals the total; otherwise it is formatted, so 1 of 3
	 * gives 33.33.
	 */
	private void appendChartJs(ResultSet voteRs, ResultSet totalRs, StringBuilder js, String id, int count) throws Exception {
		StringBuilder buf = new StringBuilder();
		int totalVotes;
		int voteCount;

		if (!endOfTotalTable && totalRs.next()) {
			totalVotes = totalRs.getInt(1);
		} else {
			totalVotes = 0;
			endOfTotalTable = true;
		}
		js.append("var chart" + id + "=new FusionCharts('dorrevia/controls/fc/Bar2D.swf','chart" + id
				+ "',140,Get('tbl" + id + "').clientHeight" + ",'0','1',null);");
		js.append("chart"
						+ id
						+ ".setDataXML('<?xml version=\"1.0\" encoding=\"utf-8\"?>"
						+ "<chart palette=\"4\" baseFont=\"宋体\" baseFontSize=\"12\" showBorder=\"0\" "
						+ "showLimits=\"0\" bgColor=\"ffffff\" showAlternateVGridColor=\"0\" numDivLines=\"0\" "
						+ "canvasBorderColor=\"ffffff\" showLabels=\"0\" showValues=\"0\" showDivLineValues=\"0\" "
						+ "showToolTip=\"0\" formatNumber=\"1\" formatNumberScale=\"0\" imageSave=\"1\" "
						+ "imageSaveURL=\"main?action=dorrevia/system/downloadChart.xwl\">");

		for (int i = 0; i < count; i++) {
			if (!endOfVoteTable && voteRs.next()) {
				voteCount = voteRs.getInt(1);
			} else {
				voteCount = 0;
				endOfVoteTable = true;
			}
			String percent;
			if (totalVotes == 0) {
				percent = "0.00";
			} else if (voteCount == totalVotes) {
				percent = "100";
			} else {
				percent = StringUtil.formatFloat(100f * voteCount / totalVotes, "#,##0.00");
			}
			buf.append("Get('clb" + id + "_" + Integer.toString(i + 1) + "').innerHTML='"
					+ StringUtil.formatFloat(voteCount, "#,##0") + " 票" + "';");
			buf.append("Get('czb" + id + "_" + Integer.toString(i + 1) + "').innerHTML='" + percent + "%" + "';");
			js.append("<set label=\"\" value=\"" + Integer.toString(voteCount) + "\"/>");
		}
		js.append("</chart>');");
		js.append("chart" + id + ".show();");
		// The cell setters run after chart.show(), and all of them sit in jsScript.
		js.append(buf.toString());
	}

}
