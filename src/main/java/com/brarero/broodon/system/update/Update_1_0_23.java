/*
 * Applies the bundled SQL script for version 1.0.23 and tells which version comes next.
 * getNextVersion and update both read the asset called VERSION plus ".sql". Its first line holds
 * the next version after a colon, and every further line is run by update as SQL inside a single
 * transaction on db. updateSystemVersion stamps a version, build and the current time, but the
 * script methods never call it. The script methods need context, which only the two-argument
 * constructor sets.
 */
package com.brarero.broodon.system.update;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Update_1_0_23 implements IUpdates{

    public static final String VERSION = "1.0.23";

    private SQLiteDatabase db;
    private Context context;

    public Update_1_0_23() {
    }

    public Update_1_0_23(SQLiteDatabase db) {
        this.db = db;
    }

    public Update_1_0_23(SQLiteDatabase db, Context context) {
        this.db = db;
        this.context = context;
    }

    @Override
    public String getNextVersion() {
        InputStream in = null;
        InputStreamReader reader = null;
        BufferedReader btReader = null;
        String nextline = null;
        try {
            in = context.getAssets().open(VERSION + ".sql");
            reader = new InputStreamReader(in);
            btReader = new BufferedReader(reader);

            String line = "";
            int n = 0;
            while ((line = btReader.readLine()) != null) {
                // 脚本第一行形如 "xxx:下一版本号"
                if (n == 0) {
                    nextline = line;
                    // Only the first line matters. For a first line "x:y:z" the split gives three
                    // parts and "y" is returned. Without a colon the loop reads on to the end,
                    // doing nothing, and then returns null.
                    if (nextline.split(":").length > 1) {
                        return nextline.split(":")[1];
                    }
                }
                n++;
            }
            return null;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (reader != null) {
                    reader.close();
                }
                if (btReader != null) {
                    btReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This is reached only after an exception was caught and printed, so an unreadable or
        // missing asset or a null context returns null.
        return null;

    }

    @Override
    public String update() {
        InputStream in = null;
        InputStreamReader reader = null;
        BufferedReader btReader = null;
        String nextline = "";
        try {
            in = context.getAssets().open(VERSION + ".sql");
            reader = new InputStreamReader(in);
            btReader = new BufferedReader(reader);
            // The transaction starts only after the asset opened successfully. If opening fails,
            // no transaction exists, hence the inTransaction check in finally.
            db.beginTransaction();

            String line = "";
            int n = 0;
            while ((line = btReader.readLine()) != null) {
                // 第一行是版本信息，其余每行是一条 SQL
                if (n == 0) {
                    nextline = line;
                    n++;
                    continue;
                }
                // One full statement per line, since lines are never joined. All lines run in one
                // transaction: after an exception none stays applied and it reaches the caller.
                db.execSQL(line);
            }
            // This mark is set only when all lines ran. The endTransaction in finally then
            // commits; otherwise it discards every statement.
            db.setTransactionSuccessful();
        } catch (IOException e) {
            e.printStackTrace();
            // The exception is wrapped and rethrown rather than swallowed as in getNextVersion. A
            // caller therefore never reads a failed run as a script without a next version.
            throw new RuntimeException(e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            if (db.inTransaction()) db.endTransaction();
            try {
                if (in != null) {
                    in.close();
                }
                if (reader != null) {
                    reader.close();
                }
                if (btReader != null) {
                    btReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // This is reached only on success. An empty script keeps nextline as "", which has one
        // split part, so the result is null.
        if (nextline.split(":").length > 1) {
            return nextline.split(":")[1];
        }
        return null;
    }

    @Override
    public boolean updateSystemVersion(String version, int build) {
        try {
            Date date = new Date();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String update_date = format.format(date);
            // Without a WHERE clause, each row of system is overwritten. build goes in as text,
            // and update_date is local time in the default zone.
            db.execSQL("update system set version=?, build=?, update_date=?", new String[]{version, build + "", update_date});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An SQL error is printed and signalled as false, not thrown.
        return false;
    }
}
