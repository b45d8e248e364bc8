/*
 * Extracts a path's extension from its last segment, dot included.
 */
package com.brarero.util;

/**
 * File name helpers.
 */
public class FileUtil {

	/**
	 * The extension of a path with its dot (".jpg"), or "" when the name has none.
	 */
	public static String getFileType(String path) {
		if (path == null) {
			return "";
		}
		int dot = path.lastIndexOf('.');
		// A dot found only in a directory name counts as no extension: "/a.b/c" gives "", while
		// "a." gives "." and ".bashrc" gives ".bashrc".
		if (dot < 0 || dot < path.lastIndexOf('/')) {
			return "";
		}
		return path.substring(dot);
	}
}
