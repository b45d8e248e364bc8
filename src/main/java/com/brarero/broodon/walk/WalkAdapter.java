/*
 * Binds each parsed topic to a list row that shows a type label, the title, the user name and the
 * relative time, and reuses row views through a ViewHolder stored as the row's tag. DotFragment
 * hands it the topic list after each successful reply; the constructor keeps that list reference,
 * so later changes to the list show through.
 */
package com.brarero.broodon.walk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.util.IntervalUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 *  Topic Adapter
 */
public class WalkAdapter extends BaseAdapter {

    Context context;
    List<TopicVO> topicList;

    public WalkAdapter(Context context, List<TopicVO> topicList) {
        this.context = context;
        this.topicList = topicList;
    }

    @Override
    public int getCount() {
        return topicList.size();
    }

    @Override
    public TopicVO getItem(int position) {
        return topicList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a new row is inflated and has its four views looked up; recycled rows reuse the
        // references in their holder.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.talk_topic_cell, null);
            holder = new ViewHolder();
            holder.topicType = (TextView) convertView.findViewById(R.id.topicType);
            holder.topicTitle = (TextView) convertView.findViewById(R.id.topicTitle);
            // The user name goes into the view whose id is topicInitiator.
            holder.topicUserName = (TextView) convertView.findViewById(R.id.topicInitiator);
            holder.topicDate = (TextView) convertView.findViewById(R.id.topicDate);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TopicVO topicVO = getItem(position);
        // Type "1" is labelled 【话】 in the title's colour. Type "2" is labelled 【活】 and tinted
        // orange_dot. Other types show no label.
        if ("1".equals(topicVO.getTopicType())) {
            holder.topicType.setText("【话】");
            holder.topicType.setTextColor(holder.topicTitle.getTextColors());
        } else if ("2".equals(topicVO.getTopicType())) {
            holder.topicType.setText("【活】");
            holder.topicType.setTextColor(context.getResources().getColor(R.color.orange_dot));
        } else {
            // The label is cleared so a recycled row does not keep the previous topic's label.
            holder.topicType.setText("");
        }
        holder.topicTitle.setText(topicVO.getTopicTitle());
        holder.topicUserName.setText(topicVO.getTopicUserName());
        holder.topicDate.setText(IntervalUtil.getInterval(topicVO.getTopicTime()));
        return convertView;
    }

    /**
     * Formats epoch milliseconds as a day-only date in the default time zone; null input fails
     * when it is unboxed.
     */
    public String date(Long data) {
        Date date = new Date(data);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
        return sdf.format(date);
    }

    public static class ViewHolder {
		TextView topicType, topicTitle, topicUserName, topicDate;
	}
}
