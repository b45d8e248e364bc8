/*
 * Immutable holder for one file part of a multipart body; HttpRequester reads it to write the
 * part's headers and copy the file's bytes.
 */
package com.brarero.broodon.util;

import java.io.File;

/**
 * One file part of a multipart upload: the part's file name, the file on disk, the form field
 * name and its content type.
 */
public class FormFile {

	private String fileName;
	private File file;
	private String parameterName;
	private String contentType = "application/octet-stream";

	public FormFile(String fileName, File file, String parameterName, String contentType) {
		this.fileName = fileName;
		this.file = file;
		this.parameterName = parameterName;
		// A null content type keeps the default application/octet-stream.
		if (contentType != null) {
			this.contentType = contentType;
		}
	}

	public String getFileName() {
		return fileName;
	}

	public File getFile() {
		return file;
	}

	public String getParameterName() {
		return parameterName;
	}

	public String getContentType() {
		return contentType;
	}
}
