/*
 * Counts the rows of six tables (image, video, document, voice, music, day) in one query and
 * returns them in a TalkCountVO.
 */
package com.brarero.broodon.talk.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brarero.broodon.talk.VO.TalkCountVO;

/**
* 说说业务逻辑类
* 
*/

public class TalkService {
	   
	   /**
	    * 查询所有说说数量
	    * @param db
	    * @return
	    */
	   public static TalkCountVO getTalkInfo(SQLiteDatabase db) {
		   
		   Cursor cursor = null;
		   TalkCountVO talkCountVO = null;
	       try {
				// Each subquery yields one row, so selecting from all six as a cross join gives
				// exactly one row with one named column per count, and the loop below runs once.
				String sql = "select * from"
						+ " (select count(*) imageCount from image),"
						+ " (select count(*) videoCount from video),"
						+ " (select count(*) documentCount from document),"
						+ " (select count(*) voiceCount from voice),"
						+ " (select count(*) musicCount from music),"
						+ " (select count(*) dayCount from day)";

				cursor = db.rawQuery(sql, null);
				while (cursor.moveToNext()) {
					int imageCount = cursor.getInt(cursor
							.getColumnIndex("imageCount"));
					int videoCount = cursor.getInt(cursor
							.getColumnIndex("videoCount"));
					int documentCount = cursor.getInt(cursor
							.getColumnIndex("documentCount"));
					int voiceCount = cursor.getInt(cursor
							.getColumnIndex("voiceCount"));
					int musicCount = cursor.getInt(cursor
							.getColumnIndex("musicCount"));
					int dayCount = cursor.getInt(cursor.getColumnIndex("dayCount"));
					
					talkCountVO = new TalkCountVO(imageCount, videoCount, documentCount, voiceCount, musicCount, dayCount);
				}
	       } catch (Exception e) {
	           e.printStackTrace();
	       } finally {
	           if (cursor != null) {
	               cursor.close();
	           }
	       }
	       
	       // On any failure the exception is printed and null is returned, so callers must handle
	       // a null result.
	       return talkCountVO;
	   }
}
