package com.dorrevia.interact;

import static org.junit.Assert.*;

import com.dorrevia.TestDb;
import com.dorrevia.utils.SysUtil;

import java.time.LocalDate;

import org.json.JSONArray;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class InterUtilTest {

	static MockHttpServletResponse run(String method, MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		response.setCharacterEncoding("utf-8");
		SysUtil.executeMethod("com.dorrevia.interact." + method, request, response);
		return response;
	}

	@Test
	public void initRoleDeptChecksEveryNode() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setAttribute("deptQuery.KEY_VALUE", "[{\"text\":\"总部\",\"children\":[{\"text\":\"办公室\"}]},{\"text\":\"财务\"}]");
		request.setAttribute("roleQuery.KEY_VALUE", "[{\"text\":\"职员\"},{\"text\":\"经理\"}]");
		run("InterUtil.initRoleDept", request);
		JSONArray dept = (JSONArray) request.getAttribute("deptQuery.KEY_VALUE");
		assertFalse(dept.getJSONObject(0).getJSONArray("children").getJSONObject(0).getBoolean("checked"));
		assertFalse(dept.getJSONObject(1).getBoolean("checked"));
		assertFalse(((JSONArray) request.getAttribute("roleQuery.KEY_VALUE")).getJSONObject(1).getBoolean("checked"));
	}

	@Test
	public void compareEqual() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("_leftValue", "secret");
		request.setParameter("_rightValue", "Secret");
		run("InterUtil.compareEqual", request);
		assertNull(request.getAttribute("_compareResult"));
		request.setParameter("_rightValue", "secret");
		run("InterUtil.compareEqual", request);
		assertEquals("_true", request.getAttribute("_compareResult"));
	}

	@Test
	public void dateRange() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		run("InterUtil.setCurrentYear", request);
		assertEquals(LocalDate.now().minusYears(1).toString(), request.getAttribute("startDate"));
		assertEquals(LocalDate.now().toString(), request.getAttribute("endDate"));
		run("InterUtil.setDateWhereSql", request);
		assertEquals(" and WB_DATE >= {?timestamp.startDate?} and WB_DATE < {?timestamp.endDate?}", request.getAttribute("whereSql"));

		request = new MockHttpServletRequest();
		request.setParameter("startDate", "2026-01-01");
		request.setParameter("endDate", "");
		run("InterUtil.setCurrentYear", request);
		assertNull(request.getAttribute("startDate"));
		run("InterUtil.setDateWhereSql", request);
		assertEquals("", request.getAttribute("whereSql"));
	}

	@Test
	public void setPicSql() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		run("InterUtil.setPicSql", request);
		assertEquals("", request.getAttribute("picSql"));
		request.setParameter("delPicFlag", "true");
		run("InterUtil.setPicSql", request);
		assertEquals(",PIC={?blob.PIC?}", request.getAttribute("picSql"));
		request = new MockHttpServletRequest();
		request.setAttribute("PIC", new byte[] { 1 });
		run("InterUtil.setPicSql", request);
		assertEquals(",PIC={?blob.PIC?}", request.getAttribute("picSql"));
	}

	@Test
	public void getBBSReply() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setAttribute("content", TestDb.query("select * from (values ('张<三>', timestamp '2026-03-01 09:30:00', '<p>正文</p>')) t(WB_USER, WB_DATE, WB_CONTENT)"));
		request.setAttribute("reply", TestDb.query("select * from (values ('李四', timestamp '2026-03-02 10:00:00', '同意'), ('王\"五', null, '反对'))"
				+ " t(WB_USER, WB_DATE, WB_CONTENT)"));
		String page = run("InterUtil.getBBSReply", request).getContentAsString();
		assertTrue(page.contains("<p><b>发帖人&nbsp;&nbsp;张&lt;三&gt;&nbsp;&nbsp;2026-03-01 09:30:00</b></p><p><p>正文</p></p>"));
		assertTrue(page.contains("<p><b>1#&nbsp;&nbsp;李四&nbsp;&nbsp;2026-03-02 10:00:00</b>"));
		assertTrue(page.contains("deletePost(\"\\u674e\\u56db\",\"2026\\u002d03\\u002d02\\u002010\\u003a00\\u003a00\",1)'>删除</a>"));
		assertTrue(page.contains("<p><b>2#&nbsp;&nbsp;王&quot;五&nbsp;&nbsp;</b>&nbsp;&nbsp;<span class='link_void'><a id='axl2' href='javascript:"
				+ "window.parent.deletePost(\"\\u738b\\u0022\\u4e94\",\"\",2)'>删除</a></span></p><p>反对</p></body></html>"));
	}

	@Test
	public void getDateItemList() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setAttribute("dateItemQuery", TestDb.query("select * from (values (timestamp '2026-05-01 08:00:00'), (timestamp '2026-04-01 08:00:00'))"));
		run("InterUtil.getDateItemList", request);
		assertEquals("[\"2026-05-01\"],[\"2026-04-01\"]", request.getAttribute("dateItemList"));
		assertEquals("2026-05-01", request.getAttribute("firstDateItem"));
	}
}
