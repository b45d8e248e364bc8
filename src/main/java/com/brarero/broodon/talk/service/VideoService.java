/*
 * Reads and writes the video table: insert, update and delete by video_id, plus three queries that
 * map rows into VideoVO objects (all rows newest first, the two newest, and a description keyword
 * search). Each method uses the caller's open SQLiteDatabase and leaves it open. Exceptions are
 * printed and swallowed, so writes give no sign of failure and reads return the rows gathered
 * before the error, possibly none. NoteService uses the two-newest and keyword queries to build
 * its combined views.
 */
package com.brarero.broodon.talk.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brarero.broodon.talk.VO.VideoVO;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频表 业务逻辑类
 *  
 */
public class VideoService {

    /**
     * 添加视频
     * @param db
     * @param videoPath
     * @param videoDesc
     * @param createDate
     */
    public static void saveVideo(SQLiteDatabase db, String videoPath,
            String videoDesc, String createDate) {

        try {
            // 添加逻辑
            String sql = "INSERT INTO video('video_desc', 'video_path', 'create_date') VALUES (?, ?, ?)";
            // The array follows the SQL column list, description before path, which is the reverse
            // of the parameter order.
            db.execSQL(sql, new Object[] { videoDesc, videoPath, createDate });
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }

    /**
     * 修改视频
     * @param db
     * @param videoPath
     * @param videoDesc
     * @param createDate
     * @param videoId
     */
    public static void updateVideo(SQLiteDatabase db, String videoPath,
            String videoDesc, String createDate, Integer videoId) {

        try {
            // 修改逻辑
            String sql = "update video set video_desc=?, video_path=?, create_date=? where video_id=?";
            // A null videoId makes the WHERE test compare with NULL, which never matches, so no
            // row changes; an id with no row likewise updates nothing and raises no error.
            db.execSQL(sql, new Object[] { videoDesc, videoPath, createDate, videoId });
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }

    /**
     * 删除视频
     * @param db
     * @param videoId
     */
    public static void deleteVideo(SQLiteDatabase db, int videoId) {
        try {
            String sql = "delete from video where video_id=?";

            // Deleting an id that has no row removes nothing and raises no error.
            db.execSQL(sql, new Object[] {videoId});
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }
    
    /**
     * 查询所有视频，按时间降序排列
     * @param db
     * @return
     */
    public static List<VideoVO> getVideoList(SQLiteDatabase db) {
        List<VideoVO> videoVOList = new ArrayList<VideoVO>();
        Cursor cursor = null;

        try {
            // Sorting uses the stored create_date value; when it holds text in the fixed-width
            // pattern NoteService.dateCompare parses, descending order puts the newest first.
            String sql = "SELECT * FROM video order by create_date desc";
            
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                int videoId = cursor.getInt(cursor.getColumnIndex("video_id"));
                String videoDesc = cursor.getString(cursor.getColumnIndex("video_desc"));
                String videoPath = cursor.getString(cursor.getColumnIndex("video_path"));
                String createDate = cursor.getString(cursor.getColumnIndex("create_date"));
                VideoVO videoVO = new VideoVO(videoId, videoDesc, videoPath, createDate);
                videoVOList.add(videoVO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                // Closing in finally releases the cursor whether the loop finishes or throws.
                cursor.close();
            }
        }
        
        return videoVOList;
    }

    /**
     *主页显示查询最新的两条视频，按时间降序排列
     * @param db
     * @return
     */
    public static List<VideoVO> getTop2VideoList(SQLiteDatabase db) {
        List<VideoVO> videoVOList = new ArrayList<VideoVO>();
        Cursor cursor = null;

        try {
            // limit 0,2 skips no rows and returns at most two, so getTop2Note receives zero, one
            // or two videos.
            String sql = "SELECT * FROM video order by create_date desc limit 0,2";

            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                int videoId = cursor.getInt(cursor.getColumnIndex("video_id"));
                String videoDesc = cursor.getString(cursor.getColumnIndex("video_desc"));
                String videoPath = cursor.getString(cursor.getColumnIndex("video_path"));
                String createDate = cursor.getString(cursor.getColumnIndex("create_date"));
                VideoVO videoVO = new VideoVO(videoId, videoDesc, videoPath, createDate);
                videoVOList.add(videoVO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return videoVOList;
    }



    /**
     *按描述模糊查询视频
     * @param db
     * @param key
     * @return
     */
    public static List<VideoVO> getVideoList(SQLiteDatabase db, String key) {
        List<VideoVO> videoVOList = new ArrayList<VideoVO>();
        Cursor cursor = null;

        try {
            String sql = "SELECT * FROM video where video_desc like ?";

            // The key is bound as a parameter and wrapped in % so it matches anywhere in
            // video_desc; a % or _ inside the key still acts as a LIKE wildcard, and SQLite's LIKE
            // ignores ASCII case by default. With no ORDER BY, this query sets no row order.
            cursor = db.rawQuery(sql, new String[] { "%" + key + "%" });
            while (cursor.moveToNext()) {
                int videoId = cursor.getInt(cursor.getColumnIndex("video_id"));
                String videoDesc = cursor.getString(cursor.getColumnIndex("video_desc"));
                String videoPath = cursor.getString(cursor.getColumnIndex("video_path"));
                String createDate = cursor.getString(cursor.getColumnIndex("create_date"));
                VideoVO videoVO = new VideoVO(videoId, videoDesc, videoPath, createDate);
                videoVOList.add(videoVO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return videoVOList;
    }

}
