/*
 * Builds and scores a staff assessment form from servlet request data. generateHtml renders each
 * question from a JSON array as five radio buttons, plus hidden fields holding each question's
 * weight, the sum of the explicit weights, the count of unweighted questions and the question
 * count. getResult reads those same fields back from the posted form, computes a weighted score
 * out of 100 and maps it to a rank from 1 to 5. The self and leader variants share both routines
 * and differ only in which request attributes name the person and which stored answers are
 * preselected. All results travel as request attributes.
 */
package com.dorrevia.interact;

import com.dorrevia.utils.DateUtil;
import com.dorrevia.utils.JsonUtil;
import com.dorrevia.utils.StringUtil;

import java.sql.ResultSet;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestAdmin {
	/**
	 * 初始化日期范围
	 *
	 * @param request 上下文
	 * @param response 上下文
	 * @throws Exception 异常
	 */
	public void initDate(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Date d = new Date();
		request.setAttribute("initEnd", DateUtil.formatStdDate(d));
		// The start is three months back plus one day, so the range ends today and covers three
		// calendar months counting both ends.
		request.setAttribute("initStart", DateUtil.formatStdDate(DateUtil.incDay(DateUtil.incMonth(d, -3), 1)));
	}
	/**
	 * 检查是否生成过考核
	 *
	 * @param request 上下文
	 * @param response 上下文
	 * @throws Exception 异常
	 */
	public void checkDefined(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String creator = (String) request.getAttribute("checkDuplicate.WB_CREATOR");
		String self = (String) request.getAttribute("sys.code");
		// An empty creator means no assessment exists yet for the requested date, and the method
		// returns quietly; any creator at all makes it throw, with a shorter message when the
		// current user is that creator.
		if (!StringUtil.isEmpty(creator)) {
			if (StringUtil.isEqual(creator, self))
				throw new Exception("被考核人员已经存在。");
			else
				throw new Exception(request.getParameter("REAL_NAME") + "指定日期的考核内容已经由员工编号为 \"" + creator
					+ "\" 的人员建立，请确认被考核人员是否归本人考核。");
		}
	}
	/**
	 * 获取自评结果
	 *
	 * @param request 上下文
	 * @param response 上下文
	 * @throws Exception 异常
	 */
	public void getSelfResult(HttpServletRequest request, HttpServletResponse response) throws Exception {
		getResult(request, true);
	}
	/**
	 * 获取领导评定结果
	 *
	 * @param request 上下文
	 * @param response 上下文
	 * @throws Exception 异常
	 */
	public void getLeaderResult(HttpServletRequest request, HttpServletResponse response) throws Exception {
		getResult(request, false);
	}
	/**
	 * 计算考核结果和等级
	 *
	 * @param request 上下文
	 * @param isSelf 是否自评
	 * @throws Exception 异常
	 */
	private void getResult(HttpServletRequest request, boolean isSelf)
		throws Exception {
		StringBuilder buf = new StringBuilder();
		int i = 0;
		// These values come from the hidden fields that generateHtml writes, so a posted form
		// without them makes parseInt or parseFloat throw NumberFormatException.
		int j = Integer.parseInt(request.getParameter("subjectLengh"));
		float totalRate = Float.parseFloat(request.getParameter("totalRate"));
		float emptyCount = Float.parseFloat(request.getParameter("totalEmpty"));
		float score = 0.0f;
		// Only a real submission adds the rank column to the update fragment; otherwise the
		// fragment adds nothing, though the rank is still computed.
		if (StringUtil.getStringBool(request.getParameter("submitMode"))) {
			if (isSelf)
				request.setAttribute("updateRank", ",WB_SELFRANK={?integer.rank?}");
			else
				request.setAttribute("updateRank", ",WB_LEADERRANK={?integer.rank?}");
		} else {
			request.setAttribute("updateRank", "");
		}
		float weight, avg;
		// 未设置权重的题目平均分配剩余权重
		if (emptyCount > 0)
			avg = (100 - totalRate) / emptyCount;
		else
			avg = 100;
		String index, weightText, answer;
		for (i = 0; i < j; i++) {
			index = Integer.toString(i);
			answer = request.getParameter("rd" + index);
			// An unanswered question scores 0 and is stored as 0, which generateHtml later reads
			// back as no selection.
			if (answer == null)
				answer = "0";
			weightText = request.getParameter("hd" + index);
			if (StringUtil.isEmpty(weightText))
				weight = avg;
			else
				weight = Float.parseFloat(weightText);
			// Answers run from 1 to 5, so dividing by 5 turns a top answer into the question's
			// full weight; with four unweighted questions each weight is 25, and answers 5,4,3,5
			// give 25 * 17 / 5 = 85.
			score += (weight * Float.parseFloat(answer)) / 5.0f;
			if (i > 0)
				buf.append(",");
			buf.append(answer);
		}
		int rank;
		// The thresholds are strict, so 85 lands in rank 4, and a score of exactly 90 also stays
		// at 4.
		if (score > 90)
			rank = 5;
		else if (score > 70)
			rank = 4;
		else if (score > 50)
			rank = 3;
		else if (score > 30)
			rank = 2;
		else
			rank = 1;
		request.setAttribute("rank", Integer.toString(rank));
		// result holds the answers joined by commas in question order, such as 5,4,3,5, the format
		// generateHtml splits to preselect the options.
		request.setAttribute("result", buf.toString());
	}
	/**
	 * 生成自评试卷
	 *
	 * @param request 上下文
	 * @param response 上下文
	 * @throws Exception 异常
	 */
	public void createSelfTest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		generateHtml(request, true);
	}
	/**
	 * 创建领导测试试卷
	 *
	 * @param request 上下文
	 * @param response 上下文
	 * @throws Exception 异常
	 */
	public void createLeaderTest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		generateHtml(request, false);
	}
	/**
	 * 创建HTML试卷
	 *
	 * @param request 上下文
	 * @param isSelf 是否自评
	 * @throws Exception 异常
	 */
	private void generateHtml(HttpServletRequest request, boolean isSelf)
		throws Exception {
		String content = (String) request.getAttribute("query.WB_CONTENT");
		String name;
		String code;
		if (isSelf) {
			name = (String) request.getAttribute("sys.realname");
			code = (String) request.getAttribute("sys.code");
		} else {
			name = (String) request.getAttribute("getName.REAL_NAME");
			code = request.getParameter("code");
		}
		// Only the self path checks for missing content; the leader path instead requires a
		// completed self rank before it shows the form.
		if (isSelf && JsonUtil.isEmpty(content)) {
			request.setAttribute("formScript", "<p class='font_bigbold'>" + StringUtil.toHTML(name) + "您好：考核人员还未给您制定考核内容。</p>");
			return;
		}
		String result = (String) request.getAttribute("query.WB_SELFRESULT");
		if (!isSelf && StringUtil.isEmpty((String) request.getAttribute("query.WB_SELFRANK"))) {
			request.setAttribute("formScript", "<p class='font_bigbold'>" + StringUtil.toHTML(name) + "的考核自评还未完成，请先等待完成员工自评。</p>");
			return;
		}
		String[] list = new String[5];
		if (!isSelf) {
			// A leader sees their own saved answers if there are any; otherwise the employee's
			// self answers come preselected.
			String leaderRs = (String) request.getAttribute("query.WB_LEADERRESULT");
			if (!StringUtil.isEmpty(leaderRs)) {
				result = leaderRs;
			}
		}
		JSONArray array = new JSONArray(content);
		ResultSet rs = (ResultSet) request.getAttribute("options");
		StringBuilder buf = new StringBuilder();
		JSONObject obj;
		float totalRate = 0.0f;
		String rate;
		int i = 0, emptyCount = 0, resultCount = 0, j = array.length();
		int checkIndex;
		String[] results;
		// Option labels come from the first column of the options query in row order; list[0]
		// labels the option worth 5 and list[4] the option worth 1.
		while (rs.next())
			// 遍历所有选项
			list[i++] = rs.getString(1);
		if (StringUtil.isEmpty(result))
			results = null;
		else {
			results = result.split(",");
			resultCount = results.length;
		}
		if (isSelf)
			buf.append("<p align='center' style='width:647' class='font_bigbold noscreen'>员工考核自评 - " + StringUtil.toHTML(name) + "("
				+ StringUtil.toHTML(String.valueOf(code)) + ")" + "</p>");
		else
			buf.append("<p align='center' style='width:647' class='font_bigbold noscreen'>员工考核 - " + StringUtil.toHTML(name) + "("
				+ StringUtil.toHTML(String.valueOf(code)) + ")" + "</p>");
		buf.append("<form id='testForm' method='post' action=''>");
		for (i = 0; i < j; i++) {
			if (i > 0)
				buf.append("<hr size='1' noshade='noshade' style='border:1px #cccccc dotted;'>");
			obj = array.getJSONObject(i);
			buf.append("<p style='width:647'>" + Integer.toString(i + 1) + "、");
			buf.append(StringUtil.toHTML(obj.getString("TS_TITLE")));
			buf.append("</p>");
			// Questions beyond the stored answers, or every question when nothing is stored, get
			// checkIndex 0, which matches no radio value and leaves all of them unchecked.
			if (results != null && resultCount > i) {
				checkIndex = Integer.parseInt(results[i]);
			} else {
				checkIndex = 0;
			}
			buf.append(getOptionHtml(list, i, checkIndex));
			// An empty TS_RATE still writes an empty hd field, which getResult replaces with the
			// shared average weight.
			rate = obj.getString("TS_RATE");
			if (!StringUtil.isEmpty(rate))
				totalRate += Float.parseFloat(rate);
			else
				emptyCount++;
			buf.append("<input type='hidden' value='" + rate + "' name='hd" + Integer.toString(i) + "'>");
		}
		buf.append("<div class='noprint'><br>");
		if (isSelf)
			buf.append("<input type='hidden' value='" + request.getAttribute("query.WB_DATE") + "' name='dt'>");
		else
			buf.append("<input type='hidden' value='" + StringUtil.toHTML(String.valueOf(request.getParameter("dt")))
				+ "' name='dt'>");
		if (!isSelf)
			buf.append("<input type='hidden' value='" + StringUtil.toHTML(String.valueOf(request.getParameter("code")))
				+ "' name='code'>");
		// These hidden fields carry exactly the names that getResult parses, so renaming one here
		// requires the same change there.
		buf.append("<input type='hidden' value='" + Float.toString(totalRate) + "' name='totalRate'>");
		buf.append("<input type='hidden' value='" + Integer.toString(emptyCount) + "' name='totalEmpty'>");
		buf.append("<input type='hidden' value='" + Integer.toString(j) + "' name='subjectLengh'>");
		// submitMode is left blank here for the page to set before posting.
		buf.append("<input type='hidden' value='' id='submitMode' name='submitMode'>");
		buf.append("</div></form>");
		request.setAttribute("formScript", buf.toString());
	}
	/**
	 * 获取题目选项Html
	 *
	 * @param list 选项内容
	 * @param index 序号
	 * @param checkIndex 选中的序号
	 * @return 返回Html
	 * @throws Exception 异常
	 */
	private String getOptionHtml(String[] list, int index, int checkIndex)
		throws Exception {
		StringBuilder buf = new StringBuilder();
		String t = Integer.toString(index);
		String s;
		buf.append("<br><p>");
		// Radio i carries the value 5 - i, so the options run from 5 down to 1, and the shared
		// name rd plus the question index groups one question's radios.
		for (int i = 0; i < 5; i++) {
			if (i > 0)
				buf
					.append(" &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; ");
			s = Integer.toString(i);
			// Ids join the option position and then the question index, so the third option of
			// question 1 gets op21.
			buf.append("<label for='op" + s + t + "'><input type='radio' class='inputfix' name='rd" + t
				+ "' id='op" + s + t + "'");
			// The stored answer is compared with the radio's value, not its position, so a stored
			// 5 checks the first radio.
			if (5 - i == checkIndex) {
				buf.append(" checked");
			}
			buf.append(" value='" + Integer.toString(5 - i) + "'>&nbsp;" + list[i] + "</label>");
		}
		buf.append("</p>");
		return buf.toString();
	}
}
