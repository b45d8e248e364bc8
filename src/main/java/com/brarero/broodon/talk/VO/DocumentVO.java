/*
 * Holds one saved note, set once through the constructor and read only through getters. Being
 * Serializable lets it travel as an Intent or Bundle extra.
 */
package com.brarero.broodon.talk.VO;

import java.io.Serializable;

/**
 * A row of the document table: a plain-text note (docDesc); docPath is always "".
 */
public class DocumentVO implements Serializable {

	private int docId;
	private String docDesc;
	private String docPath;
	private String createDate;

	public DocumentVO(int docId, String docDesc, String docPath, String createDate) {
		this.docId = docId;
		this.docDesc = docDesc;
		this.docPath = docPath;
		this.createDate = createDate;
	}

	public int getDocId() {
		return docId;
	}

	public String getDocDesc() {
		return docDesc;
	}

	public String getDocPath() {
		return docPath;
	}

	public String getCreateDate() {
		return createDate;
	}
}
