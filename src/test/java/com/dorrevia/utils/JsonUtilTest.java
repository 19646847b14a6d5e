/*
 * Tests JsonUtil's loading of JSON into a request, its tree lookups and its conversion of
 * delimited text, each on small fixed inputs.
 */
package com.dorrevia.utils;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class JsonUtilTest
{
	/**
	 * A three-level tree: a root with two children, the first of which has one child; ids run from
	 * 1 to 4 in depth-first order.
	 */
	private static final String TREE = "[{\"text\":\"总部\",\"id\":\"1\",\"children\":[{\"text\":\"办公室\",\"id\":\"2\",\"children\":[{\"text\":\"文书\",\"id\":\"3\"}]},{\"text\":\"财务\",\"id\":\"4\"}]}]";

	@Test
	public void jsonToRequestSetsTopLevelFields() throws Exception
	{
		MockHttpServletRequest request = new MockHttpServletRequest();
		JsonUtil.jsonToRequest("{\"a\":1,\"s\":\"x\",\"q.f\":2}", request);
		JsonUtil.jsonToRequest("{}", request);
		assertEquals(1, request.getAttribute("a"));
		assertEquals("x", request.getAttribute("s"));
		// Top-level keys become attributes with their JSON types, except the dotted key, which is
		// not set; the empty object adds nothing.
		assertNull(request.getAttribute("q.f"));
		assertTrue(JsonUtil.isEmpty(null) && JsonUtil.isEmpty("") && JsonUtil.isEmpty("{}") && JsonUtil.isEmpty("[]"));
		assertFalse(JsonUtil.isEmpty("[1]"));
	}

	@Test
	public void treeLookUps() throws Exception
	{
		JSONArray tree = new JSONArray(TREE);
		// The path is the text of each node from the root down to the match, joined by slashes,
		// and no match gives null.
		assertEquals("总部/办公室/文书", JsonUtil.getPropertyTree(tree, "id", "3", "text"));
		assertEquals("总部/财务", JsonUtil.getPropertyTree(tree, "id", "4", "text"));
		assertNull(JsonUtil.getPropertyTree(tree, "id", "9", "text"));
		assertEquals("财务", JsonUtil.locateObject(tree, "id", "4").getString("text"));
		assertNull(JsonUtil.locateObject(tree, "id", "9"));
		// locateArray returns the children of the matching node and null for a leaf;
		// getTreeSubText lists the node and its descendants depth first.
		assertEquals("文书", JsonUtil.locateArray(tree, "text", "办公室").getJSONObject(0).getString("text"));
		assertNull(JsonUtil.locateArray(tree, "text", "财务"));
		assertEquals("总部,办公室,文书,财务", JsonUtil.getTreeSubText(TREE, "总部"));
		assertEquals("财务", JsonUtil.getTreeSubText(TREE, "财务"));
		TreeSet<String> set = new TreeSet<String>();
		JsonUtil.getTreeTreeSet(set, TREE);
		assertEquals(4, set.size());
		JSONObject leaf = JsonUtil.locateObject(JsonUtil.addCheckBoxToTree(tree), "id", "3");
		// After addCheckBoxToTree, even a leaf two levels down carries checked set to false.
		assertFalse(leaf.getBoolean("checked"));
	}

	@Test
	public void inputStreamJson() throws Exception
	{
		// With a null separator the fields split on tabs and the first line supplies the keys; a
		// trailing empty field stays an empty string.
		JSONArray titled = new JSONArray(JsonUtil.getInputStreamJson(new ByteArrayInputStream("name\tage\nTom\t3\nAnn\t\n".getBytes("UTF-8")), "UTF-8", null, true));
		assertEquals(2, titled.length());
		assertEquals("3", titled.getJSONObject(0).getString("age"));
		assertEquals("", titled.getJSONObject(1).getString("age"));
		// Without titles the keys are f1, f2 and so on, the bytes are decoded with the given
		// charset, and quotes and backslashes are kept as written.
		JSONArray plain = new JSONArray(JsonUtil.getInputStreamJson(new ByteArrayInputStream("张三,\"a\\b\"\n李四,c".getBytes("GBK")), "GBK", ",", false));
		assertEquals(2, plain.length());
		assertEquals("张三", plain.getJSONObject(0).getString("f1"));
		assertEquals("\"a\\b\"", plain.getJSONObject(0).getString("f2"));
		assertEquals("李四", plain.getJSONObject(1).getString("f1"));
	}
}
