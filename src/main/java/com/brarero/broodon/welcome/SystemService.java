/*
 * Reads the version, build and update time from the system table into a SystemVO through one
 * cursor. The caller passes an open database and always gets an object back, even when the table
 * is empty or the query fails.
 */
package com.brarero.broodon.welcome;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SystemService {

    /**
     * Reads the one system row. Without a row the fields stay null; a failure is printed and
     * swallowed like in the other services.
     */
    public SystemVO getSystemVersionFromDB(SQLiteDatabase db) {
        SystemVO systemVO = new SystemVO();
        Cursor cursor = null;
        try {
            // "limit 0,1" means offset 0 and count 1, so only the first row is read if the table
            // ever holds several.
            cursor = db.rawQuery("select version, build, update_date from system limit 0,1", null);
            if (cursor.moveToFirst()) {
                systemVO.setVersion(cursor.getString(cursor.getColumnIndex("version")));
                systemVO.setBuild(cursor.getString(cursor.getColumnIndex("build")));
                systemVO.setUpdateDate(cursor.getString(cursor.getColumnIndex("update_date")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the cursor on every path; it stays null only when rawQuery
            // itself threw.
            if (cursor != null) {
                cursor.close();
            }
        }
        return systemVO;
    }
}
