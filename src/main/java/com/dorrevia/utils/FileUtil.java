/*
 * Checks file access against the folder's rights.xml: a file outside the folder is allowed, while
 * one inside needs a module entry that matches its relative path and the scope and whose roles
 * list holds one of the caller's roles.
 */
package com.dorrevia.utils;

import java.io.File;

import org.dom4j.Node;

public class FileUtil
{
	public static boolean isSubFolder(File folder, File file) throws Exception
	{
		String folderPath = folder.getCanonicalPath(), filePath = file.getCanonicalPath();
		// The added separator stops a sibling such as /app/bin from passing as inside /app/b.
		return filePath.equals(folderPath) || filePath.startsWith(folderPath + File.separator);
	}

	public static boolean canExecute(File folder, File file, String[] roles, String scope) throws Exception
	{
		if (!isSubFolder(folder, file)) return true;
		String path = folder.getCanonicalFile().toURI().relativize(file.getCanonicalFile().toURI()).getPath();
		Node node = new XMLParser(new File(folder, "rights.xml")).getNode("/rights/module[@path='" + path + "' and @scope='" + scope + "']/@roles");
		if (node == null) return false;
		String[] allowed = StringUtil.split(node.getText(), ",");
		for (String role: roles)
			if (StringUtil.stringInList(allowed, role) != -1) return true;
		return false;
	}
}
