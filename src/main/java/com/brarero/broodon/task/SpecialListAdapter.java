/*
 * Shows task definitions in task_item rows and marks a task finished when a separate list of task
 * records holds a record with the same task id. For each bind, the label is cleared, set to
 * finished on a match, and then replaced with unfinished when the task's state is 2. The row count
 * and items come from the task list only.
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

public class SpecialListAdapter extends BaseAdapter {

    List<TaskVO> taskList;
    Context context;
    /**
     * Consulted only for matching by task id. Rows come from taskList.
     */
    List<TaskrecordVO> taskrecordVOList;

    public SpecialListAdapter(Context context,List<TaskVO> taskList,List<TaskrecordVO> taskrecordVOs) {
        this.context = context;
        this.taskList=taskList;
        taskrecordVOList=taskrecordVOs;
    }

    @Override
    public int getCount() {
        return taskList.size();
    }

    @Override
    public TaskVO getItem(int position) {
        return taskList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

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

        TaskVO taskVO = getItem(position);

        holder.taskContent.setText(taskVO.getTaskContent());
        if(taskVO.getTaskScore()!=null){
            holder.taskScoreOrPower.setText(""+taskVO.getTaskScore());
            holder.taskScoreOrPowerImg.setImageDrawable(context.getResources().getDrawable(R.drawable.jinyanzhi_icon_03));
        }else if(taskVO.getTaskPower()!=null){
            holder.taskScoreOrPower.setText(""+taskVO.getTaskPower());
            holder.taskScoreOrPowerImg.setImageDrawable(context.getResources().getDrawable(R.drawable.nianli_icon_03));
        }
        // Clearing first keeps a recycled row from showing the label of the task it held before.
        holder.isFinish.setText("");
        for(TaskrecordVO t:taskrecordVOList){
            // Long ids are compared with equals, so they match by numeric value, and a record with
            // a null id throws here. For example, a task with id 7 and a record with id 7 give the
            // finished label.
            if(t.getTaskId().equals(taskVO.getTaskId())){
                holder.isFinish.setText("已完成");
                holder.isFinish.setTextColor(context.getResources().getColor(R.color.gray));
            }
        }
        // Evaluated after matching, so state 2 shows unfinished even when a record for the task
        // exists.
        if(taskVO.getState().intValue()==2){
            holder.isFinish.setText("未完成");
            holder.isFinish.setTextColor(context.getResources().getColor(R.color.grey_btn_on_end_gradient));
        }

        return convertView;
    }



    /**
     * Caches the row's child views, stored in the row's tag when the row is first inflated.
     */
    public static class ViewHolder {

        TextView taskContent;
        TextView taskScoreOrPower;
        ImageView taskScoreOrPowerImg;
        TextView isFinish;

    }
}
