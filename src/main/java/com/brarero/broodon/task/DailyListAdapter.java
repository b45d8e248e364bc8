/*
 * Binds task records to rows of the task_item layout for the daily task list, showing each task's
 * text, its reward value with a matching icon, and a finished or unfinished label. TaskActivity
 * passes in its daily list and keeps it. It later changes a record's state in that list and calls
 * notifyDataSetChanged, so rows rebind from the same list.
 */
package com.brarero.broodon.task;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import java.util.List;

public class DailyListAdapter extends BaseAdapter {

    /**
     * Held by reference and not copied here, so changes the caller makes appear after the next
     * notify.
     */
    List<TaskrecordVO> taskrecordVOList;
    Context context;

    public DailyListAdapter(Context context, List<TaskrecordVO> taskrecordVOs) {
        this.context = context;
        taskrecordVOList = taskrecordVOs;
    }

    @Override
    public int getCount() {
        return taskrecordVOList.size();
    }

    @Override
    public TaskrecordVO getItem(int position) {
        return taskrecordVOList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item-click code for this list goes by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // A recycled row already carries its ViewHolder in its tag, so the inflation and the four
        // view lookups run only once per new row.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.task_item,
                    null);
            holder = new ViewHolder();
            holder.taskContent=(TextView)convertView.findViewById(R.id.taskContent);
            holder.taskScoreOrPower=(TextView) convertView.findViewById(R.id.taskScoreOrPower);
            holder.taskScoreOrPowerImg=(ImageView) convertView.findViewById(R.id.taskScoreOrPowerImg);
            holder.isFinish=(TextView)convertView.findViewById(R.id.isFinish);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TaskrecordVO Taskrecord = getItem(position);

        holder.taskContent.setText(Taskrecord.getTaskContent());
        // Score wins when both are set. The power value and its icon show only when score is null.
        if(Taskrecord.getTaskScore()!=null){
            holder.taskScoreOrPower.setText(""+Taskrecord.getTaskScore());
            holder.taskScoreOrPowerImg.setImageDrawable(context.getResources().getDrawable(R.drawable.jinyanzhi_icon_03));
        }else if(Taskrecord.getTaskPower()!=null){
            holder.taskScoreOrPower.setText(""+Taskrecord.getTaskPower());
            holder.taskScoreOrPowerImg.setImageDrawable(context.getResources().getDrawable(R.drawable.nianli_icon_03));
        }
        for(TaskrecordVO t:taskrecordVOList){
            if(t.getTaskId()==Taskrecord.getTaskId()){
                holder.isFinish.setText("已完成");
                holder.isFinish.setTextColor(context.getResources().getColor(R.color.gray));
            }
        }
        // Runs after the label loop, so a state of 0 always ends with the unfinished label in its
        // own colour. The state must be non-null or intValue throws.
        if(Taskrecord.getTaskstate().intValue()==0){
            holder.isFinish.setText("未完成");
            holder.isFinish.setTextColor(context.getResources().getColor(R.color.grey_btn_on_end_gradient));
        }

        return convertView;
    }



    /**
     * Caches the four child views of one row so later binds skip findViewById.
     */
    public static class ViewHolder {

        TextView taskContent;
        TextView taskScoreOrPower;
        ImageView taskScoreOrPowerImg;
        TextView isFinish;

    }
}
