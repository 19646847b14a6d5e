/*
 * Exercises XMLParser's round trip. A parser on a missing file starts with an empty document,
 * elements are added through its public document field, save writes them out, and a fresh parser
 * reads them back through XPath queries in getNode, non-ASCII values included.
 */
package com.dorrevia.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.dom4j.Element;
import org.junit.Test;

public class XMLParserTest
{
	@Test
	public void newDocumentSavedAndReadBack() throws Exception
	{
		File file = new File(Files.createTempDirectory("xml").toFile(), "rights.xml");
		XMLParser parser = new XMLParser(file);
		// A missing file yields no /rights node instead of an error.
		assertNull(parser.getNode("/rights"));
		parser.document.addElement("rights").addElement("module").addAttribute("path", "oa/投票.xwl");
		parser.save();
		parser = new XMLParser(file);
		assertEquals("oa/投票.xwl", parser.getNode("/rights/module/@path").getText());
		// An empty path gives null rather than throwing.
		assertNull(parser.getNode(""));
		((Element)parser.getNode("/rights/module")).addAttribute("roles", "职员");
		parser.save();
		assertEquals("职员", new XMLParser(file).getNode("//module[@path='oa/投票.xwl']/@roles").getText());
	}
}
