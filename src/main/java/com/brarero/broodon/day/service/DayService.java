/*
 * Reads and writes rows of the SQLite table day, converting between them and DayVO objects. The
 * writers (saveDay, updateDay, deleteDay) run one statement through execSQL with bound arguments.
 * The readers run rawQuery, copy each column by name into a fresh DayVO, and close the cursor in
 * finally. The caller owns the open SQLiteDatabase and passes it to every method; the class keeps
 * no state. Failures are caught and printed rather than thrown, so callers see an empty or partial
 * list, a null or an unchanged table instead of an exception.
 */
package com.brarero.broodon.day.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brarero.broodon.day.vo.DayVO;

import java.util.ArrayList;
import java.util.List;

public class DayService {
	
	public static void saveDay(SQLiteDatabase db, DayVO dayVO){
	
		// Fifteen columns and fifteen placeholders, and the argument array below must follow the
		// same order. day_id is not listed, so this insert supplies no value for it.
		final String sql =
"insert into day('userid', 'username', 'phone', 'event_id', 'event_name', 'datetime_type', 'remind_datetime', remind_lunar_datetime, 'remind_id', 'remind_type', 'repeat_id', 'repeat_type', 'is_remind', 'create_date', 'last_update_datetime') values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?)";
		
		try{
			// is_remind is always stored as 1 for a new row, whatever the DayVO holds.
			db.execSQL(sql, new Object[]{dayVO.getUserid(), dayVO.getUsername(), dayVO.getPhone(), dayVO.getEventId(), dayVO.getEventName(), dayVO.getDatetimeType(), dayVO.getRemindDatetime(), dayVO.getRemindLunarDatetime(), dayVO.getRemindId(), dayVO.getRemindType(), dayVO.getRepeatId(), dayVO.getRepeatType(), 1, dayVO.getCreateDate(), dayVO.getLastUpdateDatetime()});
			
		}catch(Exception e){
			// Errors are logged under the tag stackTrace and swallowed, so the caller cannot tell
			// whether the row was stored.
			e.printStackTrace();
			Log.e("stackTrace", Log.getStackTraceString(e));
		}
	}

	public static void updateDay(SQLiteDatabase db, DayVO dayVO){
		
		// Overwrites every column except day_id, is_remind and create_date. The row is picked by
		// day_id, which is bound last in the argument array.
		final String sql =
"update day set userid=?, username=?, phone=?, event_id=?, event_name=?, datetime_type=?, remind_datetime=?, remind_lunar_datetime=?, remind_id=?, remind_type=?, repeat_id=?, repeat_type=?, last_update_datetime=? where day_id=?";
		
		try{
			// If no row has that day_id, the statement changes nothing and raises no error.
			db.execSQL(sql, new Object[]{dayVO.getUserid(), dayVO.getUsername(), dayVO.getPhone(), dayVO.getEventId(), dayVO.getEventName(), dayVO.getDatetimeType(), dayVO.getRemindDatetime(), dayVO.getRemindLunarDatetime(), dayVO.getRemindId(), dayVO.getRemindType(), dayVO.getRepeatId(), dayVO.getRepeatType(), dayVO.getLastUpdateDatetime(), dayVO.getDayId()});
			
		}catch(Exception e){
			e.printStackTrace();
			Log.e("stackTrace", Log.getStackTraceString(e));
		}
	}
	
	public static void deleteDay(SQLiteDatabase db, int dayId){
		final String sql = "delete from day where day_id=?";
		
		try{
			// Deleting an id that does not exist changes nothing, and failures are only printed to
			// the stack trace.
			db.execSQL(sql, new Object[]{dayId});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	public static List<DayVO> getDayList(SQLiteDatabase db, int top){
		List<DayVO> list = new ArrayList<DayVO>();
		
		// The trailing space lets the limit clause be appended directly.
		String sql = "SELECT * FROM day order by remind_datetime desc ";
		
		// A top of 0 or less returns every row. For top = 5 the query ends with limit 0,5, meaning
		// offset 0 and at most 5 rows.
		if(top> 0){
			sql = sql + "limit 0,"  + top;
		}

		Cursor c = null;
		
		try{
			c = db.rawQuery(sql, null);
			
			// Each column is looked up by name, so the mapping does not depend on the column order
			// that select * returns.
			while(c.moveToNext()) { 
				int day_id = c.getInt(c.getColumnIndex("day_id")); 
				String user_id = c.getString(c.getColumnIndex("userid"));
				String username = c.getString(c.getColumnIndex("username"));
				String phone = c.getString(c.getColumnIndex("phone"));
				String event_id = c.getString(c.getColumnIndex("event_id"));
				String event_name = c.getString(c.getColumnIndex("event_name"));
				int datetime_type = c.getInt(c.getColumnIndex("datetime_type"));
				String remind_datetime = c.getString(c.getColumnIndex("remind_datetime"));
				String remind_lunar_datetime = c.getString(c.getColumnIndex("remind_lunar_datetime"));
				String remind_id = c.getString(c.getColumnIndex("remind_id"));
				String remind_type = c.getString(c.getColumnIndex("remind_type"));
				String repeat_id = c.getString(c.getColumnIndex("repeat_id"));
				String repeat_type = c.getString(c.getColumnIndex("repeat_type"));
				int is_remind = c.getInt(c.getColumnIndex("is_remind"));
				String create_date = c.getString(c.getColumnIndex("create_date"));
				String last_update_datetime = c.getString(c.getColumnIndex("last_update_datetime"));
				
				
				DayVO dayVO = new DayVO();
				dayVO.setDayId(day_id);
				dayVO.setUserid(user_id);
				dayVO.setUsername(username);
				dayVO.setPhone(phone);
				dayVO.setEventId(event_id);
				dayVO.setEventName(event_name);
				dayVO.setDatetimeType(datetime_type);
				dayVO.setRemindDatetime(remind_datetime);
				dayVO.setRemindLunarDatetime(remind_lunar_datetime);
				dayVO.setRemindId(remind_id);
				dayVO.setRemindType(remind_type);
				dayVO.setRepeatId(repeat_id);
				dayVO.setRepeatType(repeat_type);
				// The is_remind column is copied into the IsReminded property.
				dayVO.setIsReminded(is_remind);
				dayVO.setCreateDate(create_date);
				dayVO.setLastUpdateDatetime(last_update_datetime);
				
				list.add(dayVO);
			}
			
		}catch(Exception e){
			// If an error occurs mid-read, the rows already copied stay in the list, so the result
			// may be partial rather than empty.
			e.printStackTrace();
		}finally{
			// c stays null when rawQuery itself throws, hence the check before close.
			if(c != null){
				c.close();
			}
		}
		
		return list;
	}
	
	/**
	 * 获取提醒时间在起始时间（含）和结束时间（不含）之间的记事
	 */
	public static List<DayVO> getDayList(SQLiteDatabase db, String startDateTime, String endDateTime){
		List<DayVO> list = new ArrayList<DayVO>();
		
		// A row whose remind_datetime equals endDateTime is excluded, so back-to-back ranges never
		// return the same row twice.
		String sql = "select * from day where remind_datetime>=? and remind_datetime<? order by remind_datetime desc ";
		
		Cursor c = null;
		
		try{
			// Both bounds are bound as strings and compared by SQLite against the stored
			// remind_datetime, so they must use the same format for the range to match.
			c = db.rawQuery(sql, new String[]{startDateTime, endDateTime});
			
			while(c.moveToNext()) { 
				int day_id = c.getInt(c.getColumnIndex("day_id")); 
				String user_id = c.getString(c.getColumnIndex("userid"));
				String username = c.getString(c.getColumnIndex("username"));
				String phone = c.getString(c.getColumnIndex("phone"));
				String event_id = c.getString(c.getColumnIndex("event_id"));
				String event_name = c.getString(c.getColumnIndex("event_name"));
				int datetime_type = c.getInt(c.getColumnIndex("datetime_type"));
				String remind_datetime = c.getString(c.getColumnIndex("remind_datetime"));
				String remind_lunar_datetime = c.getString(c.getColumnIndex("remind_lunar_datetime"));
				String remind_id = c.getString(c.getColumnIndex("remind_id"));
				String remind_type = c.getString(c.getColumnIndex("remind_type"));
				String repeat_id = c.getString(c.getColumnIndex("repeat_id"));
				String repeat_type = c.getString(c.getColumnIndex("repeat_type"));
				int is_remind = c.getInt(c.getColumnIndex("is_remind"));
				String create_date = c.getString(c.getColumnIndex("create_date"));
				String last_update_datetime = c.getString(c.getColumnIndex("last_update_datetime"));
				
				
				DayVO dayVO = new DayVO();
				dayVO.setDayId(day_id);
				dayVO.setUserid(user_id);
				dayVO.setUsername(username);
				dayVO.setPhone(phone);
				dayVO.setEventId(event_id);
				dayVO.setEventName(event_name);
				dayVO.setDatetimeType(datetime_type);
				dayVO.setRemindDatetime(remind_datetime);
				dayVO.setRemindLunarDatetime(remind_lunar_datetime);
				dayVO.setRemindId(remind_id);
				dayVO.setRemindType(remind_type);
				dayVO.setRepeatId(repeat_id);
				dayVO.setRepeatType(repeat_type);
				dayVO.setIsReminded(is_remind);
				dayVO.setCreateDate(create_date);
				dayVO.setLastUpdateDatetime(last_update_datetime);
				
				list.add(dayVO);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(c != null){
				c.close();
			}
		}
		
		return list;
	}
	
	
	public static DayVO getDayById(SQLiteDatabase db, int dayId){
		
		DayVO dayVO = null;
		String sql = "SELECT * FROM day where day_id=?";
		
		Cursor c = null;
		
		try{
			// rawQuery takes only string arguments, so the int id is converted first.
			c = db.rawQuery(sql, new String[]{String.valueOf(dayId)});
			
			// Only the first matching row is read.
			if(c.moveToNext()) { 
				int day_id = c.getInt(c.getColumnIndex("day_id")); 
				String user_id = c.getString(c.getColumnIndex("userid"));
				String username = c.getString(c.getColumnIndex("username"));
				String phone = c.getString(c.getColumnIndex("phone"));
				String event_id = c.getString(c.getColumnIndex("event_id"));
				String event_name = c.getString(c.getColumnIndex("event_name"));
				int datetime_type = c.getInt(c.getColumnIndex("datetime_type"));
				String remind_datetime = c.getString(c.getColumnIndex("remind_datetime"));
				String remind_lunar_datetime = c.getString(c.getColumnIndex("remind_lunar_datetime"));
				String remind_id = c.getString(c.getColumnIndex("remind_id"));
				String remind_type = c.getString(c.getColumnIndex("remind_type"));
				String repeat_id = c.getString(c.getColumnIndex("repeat_id"));
				String repeat_type = c.getString(c.getColumnIndex("repeat_type"));
				int is_remind = c.getInt(c.getColumnIndex("is_remind"));
				String create_date = c.getString(c.getColumnIndex("create_date"));
				String last_update_datetime = c.getString(c.getColumnIndex("last_update_datetime"));
				
				
				dayVO = new DayVO();
				dayVO.setDayId(day_id);
				dayVO.setUserid(user_id);
				dayVO.setUsername(username);
				dayVO.setPhone(phone);
				dayVO.setEventId(event_id);
				dayVO.setEventName(event_name);
				dayVO.setDatetimeType(datetime_type);
				dayVO.setRemindDatetime(remind_datetime);
				dayVO.setRemindLunarDatetime(remind_lunar_datetime);
				dayVO.setRemindId(remind_id);
				dayVO.setRemindType(remind_type);
				dayVO.setRepeatId(repeat_id);
				dayVO.setRepeatType(repeat_type);
				dayVO.setIsReminded(is_remind);
				dayVO.setCreateDate(create_date);
				dayVO.setLastUpdateDatetime(last_update_datetime);
				
			}
		}catch(Exception e){
			e.printStackTrace();
			// A failed query and a missing id both give null, so the caller cannot tell them
			// apart.
			return null;
		}finally{
			if(c != null){
				c.close();
			}
		}
		
		return dayVO;
	}

}
