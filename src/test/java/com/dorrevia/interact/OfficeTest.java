/*
 * Tests Office's voting methods against the H2 test database: initVoters turns department, role
 * and user lists into result rows, setRestrictCondi builds SQL fragments from request values, and
 * createVoteScript renders either the vote form or the results. Each test sets the attributes and
 * parameters those methods read, runs them through InterUtilTest.run and checks the attributes
 * they leave.
 */
package com.dorrevia.interact;

import static com.dorrevia.interact.InterUtilTest.run;
import static org.junit.Assert.*;

import com.dorrevia.TestDb;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class OfficeTest {

	/**
	 * Two subjects whose options are separated by newlines: the first allows one choice among
	 * three options, and the second allows several among two.
	 */
	private static final String CONTENT = "[{\"TS_TITLE\":\"聚餐地点\",\"TS_OPTION\":\"食堂\\n饭店\\n家里\",\"TS_MUL\":\"false\"},"
			+ "{\"TS_TITLE\":\"菜式\",\"TS_OPTION\":\"川菜\\n粤菜\",\"TS_MUL\":\"true\"}]";

	@Test
	public void initVotersCoversDeptsRolesAndUsers() throws Exception {
		TestDb.update("delete from WB_USER");
		TestDb.update("delete from WB_VOTERESULT");
		// Only users a, b and c should match in scope s1: a by department, b through one of its
		// two roles, and c by name; d is out of scope, e's department and roles are unlisted, and
		// f has neither.
		TestDb.update("insert into WB_USER values ('a','s1','办公室','职员'), ('b','s1','财务','经理,职员'), ('c','s1','财务','司机'),"
				+ " ('d','s2','办公室','职员'), ('e','s1','财务','司机,经理'), ('f','s1',null,null)");
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("WB_RDEPT", "办公室,人事");
		request.setParameter("WB_RROLE", "职员");
		request.setParameter("WB_RUSER", "c,a");
		request.setAttribute("sys.jndi", TestDb.JNDI);
		request.setAttribute("sys.scope", "s1");
		request.setAttribute("sys.dbType", "h2");
		request.setAttribute("sys.code", "V1");
		request.setAttribute("sys.now", "2026-12-01 10:30:00");
		// The connection is cached on the request under sys.conn. plus the JNDI name, and the test
		// then closes it, since fetchConnection leaves closing to the caller.
		run("Office.initVoters", request);
		((Connection) request.getAttribute("sys.conn." + TestDb.JNDI)).close();
		// For each voter in name order, the test checks the scope, the code and the date taken
		// from sys.now, and that subject plus option plus voted sums to zero.
		ResultSet rs = TestDb.query("select WB_VOTER, SCOPE, WB_CODE, WB_DATE, WB_SUBJECT + WB_OPTION + WB_VOTED from WB_VOTERESULT order by WB_VOTER");
		for (String voter : new String[] { "a", "b", "c" }) {
			assertTrue(rs.next());
			assertEquals(voter, rs.getString(1));
			assertEquals("s1", rs.getString(2));
			assertEquals("V1", rs.getString(3));
			assertEquals("2026-12-01 10:30:00.0", rs.getTimestamp(4).toString());
			assertEquals(0, rs.getInt(5));
		}
		assertFalse(rs.next());
	}

	@Test
	public void setRestrictCondi() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("WB_VOTER", "a");
		// A voter parameter yields a clause bound to it unless query.WB_ANONY is 1; with totals
		// on, sort chooses ordering by summed votes instead of by option.
		request.setParameter("total", "true");
		request.setParameter("sort", "true");
		run("Office.setRestrictCondi", request);
		assertEquals(" and WB_VOTER={?WB_VOTER?}", request.getAttribute("restrictSql"));
		assertEquals("sum(WB_VOTED) desc", request.getAttribute("subOrderField"));
		request.setAttribute("query.WB_ANONY", "1");
		request.setParameter("sort", "false");
		run("Office.setRestrictCondi", request);
		assertEquals("", request.getAttribute("restrictSql"));
		assertEquals("WB_OPTION", request.getAttribute("subOrderField"));
	}

	private static MockHttpServletRequest voteRequest() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setAttribute("query.WB_TITLE", "年会<调查>");
		request.setAttribute("query.WB_CONTENT", CONTENT);
		return request;
	}

	@Test
	public void voteFormBeforeVoting() throws Exception {
		MockHttpServletRequest request = voteRequest();
		request.setAttribute("checkVoted.SCOPE", "s1");
		request.setAttribute("query.WB_POSTVIEW", "true");
		run("Office.createVoteScript", request);
		String form = (String) request.getAttribute("formScript");
		// The title is HTML-escaped and subjects are numbered from 1. Option ids read op, subject
		// number, underscore, option number, and single-choice subjects get radio buttons while
		// multiple-choice ones get checkboxes.
		assertTrue(form.startsWith("<p style='width:647'>年会&lt;调查&gt;</p><br><p style='width:647'>1、聚餐地点</p>"));
		assertTrue(form.contains("<input class='inputfix' type='radio' name='rd1' id='op1_2'>&nbsp;饭店</label>"));
		assertTrue(form.contains("<p style='width:647'>2、菜式</p>"));
		assertTrue(form.contains("<input class='inputfix' type='checkbox' name='rd2' id='op2_2'>&nbsp;粤菜</label>"));
		// No result script is produced while the form is shown for voting.
		assertEquals("", request.getAttribute("jsScript"));
		assertEquals("true", request.getAttribute("hintHidden"));
		assertEquals("【实名投票】", request.getAttribute("anonyLabel"));
	}

	@Test
	public void voteResultsShownSorted() throws Exception {
		MockHttpServletRequest request = voteRequest();
		request.setAttribute("query.WB_POSTVIEW", "true");
		request.setAttribute("query.WB_ANONY", "true");
		request.setParameter("sort", "true");
		// The expected display orders, second, first, third and then second, first, match the
		// option numbers that this first fixture lists.
		request.setAttribute("voteQuery1", TestDb.query("select * from (values ('2'), ('1'), ('3'), ('2'), ('1'))"));
		request.setAttribute("voteQuery2", TestDb.query("select * from (values (3), (1), (0), (4))"));
		request.setAttribute("voteQuery3", TestDb.query("select * from (values (4), (4))"));
		run("Office.createVoteScript", request);
		String form = (String) request.getAttribute("formScript");
		assertFalse(form.contains("<input"));
		assertTrue(form.indexOf("饭店") < form.indexOf("食堂") && form.indexOf("食堂") < form.indexOf("家里"));
		assertTrue(form.indexOf("粤菜") < form.indexOf("川菜"));
		String js = (String) request.getAttribute("jsScript");
		// Counts 3, 1 and 0 feed the chart for subject 1; 3 votes read 75.00%, a full share reads
		// 100% with no decimals, and 0 reads 0.00%.
		assertTrue(js.contains("<set label=\"\" value=\"3\"/><set label=\"\" value=\"1\"/><set label=\"\" value=\"0\"/></chart>');chart1.show();"));
		assertTrue(js.contains("Get('clb1_1').innerHTML='3 票';Get('czb1_1').innerHTML='75.00%';"));
		assertTrue(js.contains("Get('clb2_1').innerHTML='4 票';Get('czb2_1').innerHTML='100%';"));
		assertTrue(js.contains("Get('clb2_2').innerHTML='0 票';Get('czb2_2').innerHTML='0.00%';"));
		assertEquals("true", request.getAttribute("submitHidden"));
		assertEquals("，以下为截止到目前的投票结果：", request.getAttribute("hintLabel"));
		assertEquals("【匿名投票】", request.getAttribute("anonyLabel"));
	}
}
