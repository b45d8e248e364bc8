/*
 * Binds a list of HistoryVO entries to history_day_cell rows, showing each entry's year and
 * content text. Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs only
 * when a row is first inflated.
 */
package com.brarero.broodon.day;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.day.vo.HistoryVO;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;

public class HistoryDayAdapter extends BaseAdapter {
	
	Context context;
	List<HistoryVO> historyList;

	public HistoryDayAdapter(Context context,
			List<HistoryVO> historyList) {
		super();
		this.context = context;
		this.historyList = historyList;
	}

	public int getCount() {
		// historyList must be non-null, because its size is read directly.
		return historyList.size();
	}

	public HistoryVO getItem(int position) {
		return historyList.get(position);
	}

	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	} 

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (null == convertView) {
			convertView = View.inflate(context, R.layout.history_day_cell, null);
			viewHolder = new ViewHolder();
			viewHolder.textYear = (TextView) convertView.findViewById(R.id.hisYear);
			viewHolder.textContent = (TextView) convertView.findViewById(R.id.hisContent);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		HistoryVO history = getItem(position);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy");
		// getHisTime is passed as milliseconds since the epoch, and only the four-digit year is
		// shown; for example, 0 gives 1970 in a UTC time zone.
		Date date = new Date(history.getHisTime());
		String year = formatter.format(date);
		viewHolder.textYear.setText(""+year);
		viewHolder.textContent.setText(history.getHisContent());
		return convertView;
	}
	
	public static class ViewHolder {
		TextView textYear;
		TextView textContent;
	}
}
