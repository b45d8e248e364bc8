/*
 * Fills task_item rows for the new-hand task list from a list of task records: the task text, a
 * score or power value with its icon, and a completion label. TaskActivity builds it once from its
 * new-hand list after the task fetch. That list's item clicks map row positions to other screens.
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

public class NewHandListAdapter extends BaseAdapter {

    /**
     * The same list instance the caller passed, kept without copying.
     */
    List<TaskrecordVO> taskrecordVOList;
    Context context;

    public NewHandListAdapter(Context context, List<TaskrecordVO> taskrecordVOs) {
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
        // Ids are always 0, so row identity comes from position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // Inflation and view lookup happen only for a new row. A reused row gets its holder back
        // from the tag.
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
        // A non-null score picks the score icon. Otherwise a non-null power picks the power icon.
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
        // Checked last, so a record with state 0 shows the unfinished text in its own colour
        // whatever the loop above set. A null state throws here.
        if(Taskrecord.getTaskstate().intValue()==0){
            holder.isFinish.setText("未完成");
            holder.isFinish.setTextColor(context.getResources().getColor(R.color.grey_btn_on_end_gradient));
        }

        return convertView;
    }



    /**
     * Holds the row's four child views so binding a recycled row needs no lookups.
     */
    public static class ViewHolder {

        TextView taskContent;
        TextView taskScoreOrPower;
        ImageView taskScoreOrPowerImg;
        TextView isFinish;

    }
}
