package com.brarero.broodon.util;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.provider.MediaStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * 音频播放时间工具类
 */
public class MusicUtil {
	
	/**
	 * 时间设置
	 */
	public static String GetMusicTime(MediaPlayer mediaPlayer){
		// The millisecond duration is formatted as a date, so minutes wrap past an hour: 3,725,000
		// ms shows "02:05".
		SimpleDateFormat time=new SimpleDateFormat("mm:ss");
		time.setTimeZone(TimeZone.getTimeZone("UTC"));
		return time.format(new Date(mediaPlayer.getDuration()));		
	}
    
	/**按文件名查找音频素材，得到艺术家，歌名，和时长*/
	public static Map<String,String> GetMusicInfo(Context context,String musicName){
		String artist=null,theName=null,theTime=null;
		// Rows come sorted by TITLE_KEY; the loop stops on the first row whose DATA path equals
		// musicName exactly, so a full file path is expected. With no such row the values stay null.
		Cursor cursor=context.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				null, null, null, MediaStore.Audio.Media.TITLE_KEY); 
		if (cursor != null && cursor.moveToFirst()) {
			while(true){
				String Name=cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				if(Name.equals(musicName)){
					// Values are read from the matching row.
					artist=cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)); 
					theName=cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)); 
					// Duration stays the raw millisecond string.
					theTime=cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)); 
					break;
				}
				if(!cursor.moveToNext()){
					break;
				}	
			}
		}
		Map<String, String> map=new HashMap<String, String>();
		map.put("artist", artist);
		map.put("title", theName);
		map.put("duration", theTime);
		if(cursor != null){
			cursor.close();
		}
		return map;
	}
}
