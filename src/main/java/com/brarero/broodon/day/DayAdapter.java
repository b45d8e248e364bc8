/*
 * List adapter that shows each DayVO as an event label plus a day count toward or since its remind
 * datetime. It reuses row views through a ViewHolder stored as the view tag.
 */
package com.brarero.broodon.day;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.day.vo.DayVO;
import com.brarero.util.CommonUtil;
import com.brarero.util.IntervalUtil;

import java.util.List;

public class DayAdapter extends BaseAdapter{
	
	Context context;
	
	List<DayVO> dayList;

	public DayAdapter(Context context, List<DayVO> dayList) {
		this.context = context;
		this.dayList = dayList;
	}

	@Override
	public int getCount() {
		return dayList.size();
	}

	@Override
	public DayVO getItem(int position) {
		return dayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.day_item, null);
			holder = new ViewHolder();
			holder.tv_eventName = (TextView) convertView.findViewById(R.id.tv_eventName);
			holder.tv_dayNum = (TextView) convertView.findViewById(R.id.tv_dayNum);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DayVO dayVO = this.getItem(position);
		// The current time is formatted with the same pattern that is used to read the stored
		// remind datetime before daysBetween compares the two.
		int dayNum = IntervalUtil.daysBetween(CommonUtil.getCurrentDateTime("yyyy年MM月dd日 HH:mm"), dayVO.getRemindDatetime(), "yyyy年MM月dd日 HH:mm");
		// Only a positive count takes the upcoming branch, and only that branch prefixes the
		// username; 0 falls to the else branch and shows as passed. Past counts are negative, so
		// -3 is shown as 3 in blue.
		if(dayNum>0){
			holder.tv_eventName.setText(dayVO.getUsername() + " " + dayVO.getEventName() + "还有");
			holder.tv_dayNum.setText(dayNum + "");
			holder.tv_dayNum.setTextColor(context.getResources().getColor(R.color.red));
		}else{
			holder.tv_eventName.setText(dayVO.getEventName() + "已经过去");
			holder.tv_dayNum.setText((dayNum *-1 ) + "");
			holder.tv_dayNum.setTextColor(context.getResources().getColor(R.color.blue_text));
		}
		return convertView;
	}
	
	public static class ViewHolder{
		TextView tv_dayNum;
		TextView tv_eventName;
	}

}
