/*
 * Reads and writes the music table of a caller-supplied SQLite database as MusicVO objects. It
 * offers insert, update and delete by music_id, a newest-first list, a list of the two newest rows
 * and a description search. The caller owns the database handle, and each read opens one cursor
 * and closes it in finally. Any exception is caught and printed, so a failed write returns without
 * signal and a read returns the rows built before the failure, or an empty list.
 */
package com.brarero.broodon.talk.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brarero.broodon.talk.VO.MusicVO;

import java.util.ArrayList;
import java.util.List;

/**
 * description : 音乐sqlite数据表操作
 *
 */

public class MusicService {

    public static void saveMusic(SQLiteDatabase db, String musicPath, String musicDesc, String musicTitle, String musicArtist, String createDate){
        try {
            String sql = "INSERT INTO music('music_desc', 'music_path','music_title','music_artist', 'create_date') VALUES (?, ?, ?, ?, ?)";
            // Bind order follows the column list: description, path, title, artist, date; the
            // method's own parameters put path before description.
            db.execSQL(sql, new Object[]{musicDesc, musicPath, musicTitle, musicArtist, createDate});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateMusic(SQLiteDatabase db, String musicPath, String musicDesc, String musicTitle, String musicArtist, String create_date, Integer musicId){
        try {
            String sql = "update music set music_desc=?, music_path=?,music_title=?,music_artist=?, create_date=? where music_id=?";
            // musicId fills the WHERE placeholder last; a null musicId matches no row, so nothing
            // changes.
            db.execSQL(sql, new Object[]{musicDesc, musicPath, musicTitle, musicArtist, create_date,  musicId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteMusic(SQLiteDatabase db, int musicId){
        try {
            String sql = "delete from music where music_id=?";
            // Deleting an id with no row has no effect and raises no error.
            db.execSQL(sql, new Object[]{musicId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static List<MusicVO> getMusicList(SQLiteDatabase db){
        List<MusicVO> list = new ArrayList<MusicVO>();
        Cursor cursor = null;
        try {
            // If create_date is stored as text, the descending sort compares characters, so
            // newest-first depends on a date format that sorts lexically.
            cursor = db.rawQuery("SELECT * FROM music order by create_date desc", null);
            while (cursor.moveToNext()) {
                int musicId = cursor.getInt((cursor.getColumnIndex("music_id")));
                String musicDesc = cursor.getString(cursor.getColumnIndex("music_desc"));
                String musicPath = cursor.getString(cursor.getColumnIndex("music_path"));
                String musicTitle = cursor.getString(cursor.getColumnIndex("music_title"));
                String musicArtist = cursor.getString(cursor.getColumnIndex("music_artist"));
                String createDate = cursor.getString(cursor.getColumnIndex("create_date"));
                // The constructor takes id, date, path, title, artist and description in that
                // order, which differs from the order of the column reads above, so match by
                // position when adding a field.
                MusicVO musicVO = new MusicVO(musicId,createDate,musicPath,musicTitle,musicArtist,musicDesc);
                list.add(musicVO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * 获取最近的两条音乐记录数据
     * @param db
     * @return
     */
    public static List<MusicVO> getTop2MusicList(SQLiteDatabase db) {
        List<MusicVO> list = new ArrayList<MusicVO>();
        Cursor cursor = null;
        try {
            // Skips zero rows and takes two, giving at most the two newest entries and fewer when
            // the table is smaller.
            cursor = db.rawQuery("SELECT * FROM music order by create_date desc limit 0,2", null);
            while (cursor.moveToNext()) {
                int musicId = cursor.getInt((cursor.getColumnIndex("music_id")));
                String musicDesc = cursor.getString(cursor.getColumnIndex("music_desc"));
                String musicPath = cursor.getString(cursor.getColumnIndex("music_path"));
                String musicTitle = cursor.getString(cursor.getColumnIndex("music_title"));
                String musicArtist = cursor.getString(cursor.getColumnIndex("music_artist"));
                String createDate = cursor.getString(cursor.getColumnIndex("create_date"));
                MusicVO musicVO = new MusicVO(musicId,createDate,musicPath,musicTitle,musicArtist,musicDesc);
                list.add(musicVO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    public static List<MusicVO> getMusicList(SQLiteDatabase db, String desc){
        List<MusicVO> list = new ArrayList<MusicVO>();
        Cursor cursor = null;
        try {
            // desc is wrapped in % to match anywhere in music_desc, and % and _ inside desc act as
            // wildcards. An empty desc matches every non-NULL description, a null desc searches
            // for the text "null", and the results come in no set order.
            cursor = db.rawQuery("SELECT * FROM music where music_desc like ?", new String[]{"%" + desc + "%"});
            while (cursor.moveToNext()) {
                int musicId = cursor.getInt((cursor.getColumnIndex("music_id")));
                String musicDesc = cursor.getString(cursor.getColumnIndex("music_desc"));
                String musicPath = cursor.getString(cursor.getColumnIndex("music_path"));
                String musicTitle = cursor.getString(cursor.getColumnIndex("music_title"));
                String musicArtist = cursor.getString(cursor.getColumnIndex("music_artist"));
                String createDate = cursor.getString(cursor.getColumnIndex("create_date"));
                MusicVO musicVO = new MusicVO(musicId,createDate,musicPath,musicTitle,musicArtist,musicDesc);
                list.add(musicVO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }
}
