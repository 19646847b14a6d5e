/*
 * Loads an XML file into a dom4j document, or starts an empty one when the file is missing, lets
 * callers query it by XPath and writes it back. Callers change the public document directly and
 * then call save to persist it.
 */
package com.dorrevia.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class XMLParser
{
	public Document document;
	private String fileName;
	private File file;

	public XMLParser(File file) throws Exception
	{
		this.file = file;
		if (file.exists())
		{
			SAXReader reader = new SAXReader();
			// do not resolve external entities
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			document = reader.read(file);
		} else document = DocumentHelper.createDocument();
		// The declared encoding matches the utf-8 writer used by save.
		document.setXMLEncoding("utf-8");
	}

	public Node getNode(String xpath)
	{
		if (StringUtil.isEmpty(xpath)) return null;
		return document.selectSingleNode(xpath);
	}

	public void save() throws Exception
	{
		FileOutputStream fos;
		if (file == null)
			fos = new FileOutputStream(fileName);
		else fos = new FileOutputStream(file);
		OutputStreamWriter ow = new OutputStreamWriter(fos, "utf-8");
		BufferedWriter bw = new BufferedWriter(ow);
		XMLWriter writer = new XMLWriter(bw);
		try
		{
			writer.write(document);
		} finally
		{
			// Closing the buffered writer flushes it and closes the file stream.
			bw.close();
		}
	}
}
