/*
 * Opens the app's private SQLite database and builds the schema only while its user version is
 * still 0. The build runs in one transaction: each non-blank line of the asset schema.sql runs as
 * one statement, then a row with version, build and the device's local time goes into system, and
 * the user version becomes 1. Call openDatabase() before getDatabase(), which returns null until
 * then.
 */
package com.brarero.broodon.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Opens the app database "broodon.db". A fresh database gets the tables of asset schema.sql (one
 * statement per line) and its single system row at version 1.0.22; WelcomeActivity's Update_ chain
 * brings it up to the app's version.
 */
public class DBManager {

	public static final String DB_NAME = "broodon.db";
	/** Database version the shipped schema.sql corresponds to. */
	public static final String SCHEMA_VERSION = "1.0.22";
	public static final String SCHEMA_BUILD = "22";

	private Context context;
	private SQLiteDatabase database;

	public DBManager(Context context) {
		this.context = context;
	}

	public void openDatabase() {
		database = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		if (database.getVersion() == 0) {
			createSchema();
		}
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	private void createSchema() {
		BufferedReader reader = null;
		database.beginTransaction();
		try {
			reader = new BufferedReader(new InputStreamReader(context.getAssets().open("schema.sql"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() > 0) {
					database.execSQL(line);
				}
			}
			String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			database.execSQL("insert into system(version, build, update_date) values(?, ?, ?)",
					new Object[]{SCHEMA_VERSION, SCHEMA_BUILD, now});
			database.setVersion(1);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// After an exception setTransactionSuccessful is skipped, so endTransaction rolls back
			// the statements run so far; a failure before setVersion(1) leaves the version at 0,
			// and the next openDatabase() builds the schema again.
			database.endTransaction();
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
