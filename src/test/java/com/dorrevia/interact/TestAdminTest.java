/*
 * Tests TestAdmin's assessment methods: the date defaults, the check for an assessment already
 * created, the weighted rank from posted answers, and the self and leader forms built from a JSON
 * list of subjects with optional weights. Requests carry stored values as query., sys. and
 * getName. attributes and answers as rd parameters, and each test checks the attributes the method
 * sets.
 */
package com.dorrevia.interact;

import static com.dorrevia.interact.InterUtilTest.run;
import static org.junit.Assert.*;

import com.dorrevia.TestDb;

import java.time.LocalDate;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class TestAdminTest {

	/**
	 * Two subjects: the first is weighted 40 and the second has an empty weight, and the second
	 * title holds angle brackets to exercise escaping.
	 */
	private static final String CONTENT = "[{\"TS_TITLE\":\"工作质量\",\"TS_RATE\":\"40\"},{\"TS_TITLE\":\"团队<协作>\",\"TS_RATE\":\"\"}]";

	@Test
	public void initDateIsLastThreeMonths() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		run("TestAdmin.initDate", request);
		assertEquals(LocalDate.now().toString(), request.getAttribute("initEnd"));
		// initStart is three months before today plus one day, and initEnd is today.
		assertEquals(LocalDate.now().minusMonths(3).plusDays(1).toString(), request.getAttribute("initStart"));
	}

	private static String refusal(String creator) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setAttribute("checkDuplicate.WB_CREATOR", creator);
		request.setAttribute("sys.code", "E01");
		request.setParameter("REAL_NAME", "张三");
		try {
			run("TestAdmin.checkDefined", request);
			return null;
		} catch (Exception e) {
			// The refusal message is read from the cause of the exception that run throws.
			return e.getCause().getMessage();
		}
	}

	@Test
	public void checkDefinedRefusesExisting() throws Exception {
		// No creator means no refusal; a creator equal to sys.code gives the short message, and
		// any other creator gives a message naming that creator and the assessed person.
		assertNull(refusal(null));
		assertEquals("被考核人员已经存在。", refusal("E01"));
		assertEquals("张三指定日期的考核内容已经由员工编号为 \"E02\" 的人员建立，请确认被考核人员是否归本人考核。", refusal("E02"));
	}

	/**
	 * Three subjects, two weighted 40 and 20 for a total of 60, and one without a weight, as
	 * counted by totalEmpty; the given values become rd0, rd1 and so on.
	 */
	private static MockHttpServletRequest answers(String submitMode, String... values) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("subjectLengh", "3");
		request.setParameter("totalRate", "60");
		request.setParameter("totalEmpty", "1");
		request.setParameter("hd0", "40");
		request.setParameter("hd1", "20");
		request.setParameter("submitMode", submitMode);
		for (int i = 0; i < values.length; i++)
			request.setParameter("rd" + i, values[i]);
		return request;
	}

	@Test
	public void weightedRank() throws Exception {
		// Two answers for three subjects: the unanswered third is stored as 0 in result, and rank
		// 3 is expected.
		MockHttpServletRequest request = answers("true", "5", "3");
		run("TestAdmin.getSelfResult", request);
		assertEquals("3", request.getAttribute("rank"));
		assertEquals("5,3,0", request.getAttribute("result"));
		assertEquals(",WB_SELFRANK={?integer.rank?}", request.getAttribute("updateRank"));
		request = answers("true", "5", "5", "5");
		run("TestAdmin.getLeaderResult", request);
		assertEquals("5", request.getAttribute("rank"));
		assertEquals(",WB_LEADERRANK={?integer.rank?}", request.getAttribute("updateRank"));
		// An empty submitMode leaves updateRank empty while rank is still set.
		request = answers("", "1", "1", "2");
		run("TestAdmin.getLeaderResult", request);
		assertEquals("1", request.getAttribute("rank"));
		assertEquals("", request.getAttribute("updateRank"));
	}

	private static MockHttpServletRequest testRequest(String content) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setAttribute("query.WB_CONTENT", content);
		request.setAttribute("options", TestDb.query("select * from (values ('优'), ('良'), ('中'), ('差'), ('劣'))"));
		request.setAttribute("sys.realname", "张三");
		request.setAttribute("sys.code", "E01");
		request.setAttribute("getName.REAL_NAME", "李四");
		request.setParameter("code", "E02");
		request.setParameter("dt", "2026-12-01");
		return request;
	}

	@Test
	public void selfTestWithSavedAnswers() throws Exception {
		MockHttpServletRequest request = testRequest(CONTENT);
		request.setAttribute("query.WB_SELFRESULT", "4,2");
		request.setAttribute("query.WB_DATE", "2026-12-01");
		run("TestAdmin.createSelfTest", request);
		String form = (String) request.getAttribute("formScript");
		assertTrue(form.startsWith("<p align='center' style='width:647' class='font_bigbold noscreen'>员工考核自评 - 张三(E01)</p>"));
		assertTrue(form.contains("<p style='width:647'>2、团队&lt;协作&gt;</p>"));
		// Saved answers 4 and 2 check the second and the fourth options, because option values
		// count down from 5 and ids read op, option index, subject index.
		assertTrue(form.contains("name='rd0' id='op10' checked value='4'>&nbsp;良</label>"));
		assertTrue(form.contains("name='rd1' id='op31' checked value='2'>&nbsp;差</label>"));
		assertEquals(2, form.split(" checked").length - 1);
		// The hidden fields carry the summed weight 40.0, one unweighted subject and a count of
		// two subjects.
		assertTrue(form.contains("<input type='hidden' value='2026-12-01' name='dt'><input type='hidden' value='40.0' name='totalRate'>"
				+ "<input type='hidden' value='1' name='totalEmpty'><input type='hidden' value='2' name='subjectLengh'>"));
	}

	@Test
	public void leaderTestOverridesSelfAnswers() throws Exception {
		MockHttpServletRequest request = testRequest(CONTENT);
		request.setAttribute("query.WB_SELFRESULT", "4,2");
		request.setAttribute("query.WB_SELFRANK", "3");
		request.setAttribute("query.WB_LEADERRESULT", "5");
		request.setAttribute("getName.REAL_NAME", "李四<Li Si>");
		// With a self rank present the leader form is built; the leader's saved 5 is the only
		// checked answer, so the self answers are not reused.
		run("TestAdmin.createLeaderTest", request);
		String form = (String) request.getAttribute("formScript");
		assertTrue(form.contains("员工考核 - 李四&lt;Li Si&gt;(E02)"));
		assertTrue(form.contains("name='rd0' id='op00' checked value='5'>"));
		assertEquals(1, form.split(" checked").length - 1);
	}

	@Test
	public void noticesWhenNoTestYet() throws Exception {
		MockHttpServletRequest request = testRequest("[]");
		run("TestAdmin.createSelfTest", request);
		// An empty subject list gives the not-yet-defined notice, and a leader form without a self
		// rank gives the waiting notice.
		assertEquals("<p class='font_bigbold'>张三您好：考核人员还未给您制定考核内容。</p>", request.getAttribute("formScript"));
		request = testRequest(CONTENT);
		run("TestAdmin.createLeaderTest", request);
		assertEquals("<p class='font_bigbold'>李四的考核自评还未完成，请先等待完成员工自评。</p>", request.getAttribute("formScript"));
	}
}
