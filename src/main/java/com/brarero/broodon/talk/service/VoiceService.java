/*
 * Reads and writes the voice table, whose rows carry voice_length as an int besides description,
 * path and create date. It inserts, updates and deletes by voice_id, and its queries return
 * VoiceVO lists for all rows newest first, the two newest, or a description keyword search. The
 * caller's open SQLiteDatabase is used and left open. Exceptions are printed and swallowed, so
 * writes never report failure and a failed read returns the rows gathered so far, possibly none.
 */
package com.brarero.broodon.talk.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brarero.broodon.talk.VO.VoiceVO;

import java.util.ArrayList;
import java.util.List;

/**
 *语音表 业务逻辑类
 *  
 */
public class VoiceService {

    /**
     * 添加音频
     * @param db
     * @param voicePath 音频存放的路径
     * @param voiceDesc 音频的描述
     * @param voiceLength 语音的时长
     * @param createDate 音频添加时的时间
     */
    public static void saveVoice(SQLiteDatabase db, String voicePath,
            String voiceDesc, int voiceLength, String createDate) {

        try {
            // 添加逻辑
            String sql = "INSERT INTO voice('voice_desc', 'voice_path', 'voice_length', 'create_date') VALUES (?, ?, ?, ?)";
            // Bind order follows the SQL column list (description, path, length, date), not the
            // parameter order, which puts path first.
            db.execSQL(sql, new Object[] { voiceDesc, voicePath, voiceLength, createDate });
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }

    /**
     * 修改语音信息
     * @param db
     * @param voicePath
     * @param voiceDesc
     * @param voiceLength
     * @param createDate
     * @param voiceId
     */
    public static void updateVoice(SQLiteDatabase db, String voicePath,
            String voiceDesc, int voiceLength, String createDate, Integer voiceId) {

        try {
            // 修改逻辑
            String sql = "update voice set voice_desc=?, voice_path=?, voice_length=?, create_date=? where voice_id=?";
            // A null voiceId is compared with NULL, which never matches, so nothing is updated; an
            // unknown id also updates no row and raises no error.
            db.execSQL(sql, new Object[] { voiceDesc, voicePath, voiceLength, createDate,
                    voiceId });
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }

    /**
     * 删除语音
     * @param db
     * @param voiceId
     */
    public static void deleteVoice(SQLiteDatabase db, int voiceId) {
        try {
            String sql = "delete from voice where voice_id=?";
            // An id with no matching row deletes nothing, silently.
            db.execSQL(sql, new Object[] {voiceId});
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }
    
    /**
     *查询所有语音，按时间降序排列
     * @param db
     * @return
     */
    public static List<VoiceVO> getVoiceList(SQLiteDatabase db) {
        List<VoiceVO> voiceVOList = new ArrayList<VoiceVO>();
        Cursor cursor = null;

        try {
            // Ordering is by the stored create_date value; with text in NoteService.dateCompare's
            // fixed-width pattern this puts the newest first.
            String sql = "SELECT * FROM voice order by create_date desc";

            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                int voiceId = cursor.getInt(cursor.getColumnIndex("voice_id"));
                String voiceDesc = cursor.getString(cursor.getColumnIndex("voice_desc"));
                String voicePath = cursor.getString(cursor.getColumnIndex("voice_path"));
                int voiceLength = cursor.getInt(cursor.getColumnIndex("voice_length"));
                String createDate = cursor.getString(cursor.getColumnIndex("create_date"));
                VoiceVO voiceVO = new VoiceVO(voiceId, voiceDesc, voicePath, voiceLength, createDate);
                voiceVOList.add(voiceVO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                // Closed in finally so the cursor is released whether the loop completes or
                // throws.
                cursor.close();
            }
        }

        return voiceVOList;
    }

    /**
     *主页显示查询最新的两条语音，按时间降序排列
     * @param db
     * @return
     */
    public static List<VoiceVO> getTop2VoiceList(SQLiteDatabase db) {
        List<VoiceVO> voiceVOList = new ArrayList<VoiceVO>();
        Cursor cursor = null;

        try {
            // limit 0,2 starts at the first row and returns at most two, so
            // NoteService.getTop2Note receives zero to two voices.
            String sql = "SELECT * FROM voice order by create_date desc limit 0,2";

            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                int voiceId = cursor.getInt(cursor.getColumnIndex("voice_id"));
                String voiceDesc = cursor.getString(cursor.getColumnIndex("voice_desc"));
                String voicePath = cursor.getString(cursor.getColumnIndex("voice_path"));
                int voiceLength = cursor.getInt(cursor.getColumnIndex("voice_length"));
                String createDate = cursor.getString(cursor.getColumnIndex("create_date"));
                VoiceVO voiceVO = new VoiceVO(voiceId, voiceDesc, voicePath, voiceLength, createDate);
                voiceVOList.add(voiceVO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return voiceVOList;
    }


    /**
     *按描述模糊查询语音
     * @param db
     * @param key
     * @return
     */
    public static List<VoiceVO> getVoiceList(SQLiteDatabase db, String key) {
        List<VoiceVO> voiceVOList = new ArrayList<VoiceVO>();
        Cursor cursor = null;

        try {
            String sql = "SELECT * FROM voice where voice_desc like ?";

            // Wrapping the bound key in % finds it anywhere in voice_desc; % or _ typed in the key
            // still act as wildcards, and SQLite's default LIKE ignores ASCII case. No ORDER BY is
            // given, so callers get rows in whatever order SQLite returns.
            cursor = db.rawQuery(sql, new String[] { "%" + key + "%" });
            while (cursor.moveToNext()) {
                int voiceId = cursor.getInt(cursor.getColumnIndex("voice_id"));
                String voiceDesc = cursor.getString(cursor.getColumnIndex("voice_desc"));
                String voicePath = cursor.getString(cursor.getColumnIndex("voice_path"));
                int voiceLength = cursor.getInt(cursor.getColumnIndex("voice_length"));
                String createDate = cursor.getString(cursor.getColumnIndex("create_date"));
                VoiceVO voiceVO = new VoiceVO(voiceId, voiceDesc, voicePath, voiceLength, createDate);
                voiceVOList.add(voiceVO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return voiceVOList;
    }

}
