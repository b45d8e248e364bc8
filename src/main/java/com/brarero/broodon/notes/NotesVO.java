/*
 * Holds a note's id, text and date label, all set once by the constructor.
 */
package com.brarero.broodon.notes;

/**
 * A sample row of the notes lists: an id, its text and a date label.
 */
public class NotesVO {

	private int id;
	private String text;
	private String date;

	public NotesVO(int id, String text, String date) {
		this.id = id;
		this.text = text;
		this.date = date;
	}
}
