/*
 * Lists friend groups by name and id and shows a check image on the row whose id equals the
 * friend's current group. Rows reuse their views through ViewHolder, and the current group is
 * matched by comparing the ids as text.
 */
package com.brarero.broodon.mymessage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.addressBook.friend.FriendGroupVO;

import java.util.List;

public class FriendGroupAdapter extends BaseAdapter {

    List<FriendGroupVO> groupList;
    Context context;

    /**
     * The current group id as text, compared with each group's id turned into text, so a group id
     * of 3 matches "3".
     */
    String groupId;

    public FriendGroupAdapter(Context context, List<FriendGroupVO> groupList, String groupId) {
        this.context = context;
        this.groupList = groupList;
        this.groupId = groupId;
    }

    @Override
    public int getCount() {
        return groupList.size();
    }

    @Override
    public Object getItem(int position) {
        return groupList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are always 0; FriendGroupActivity finds the tapped group by position instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.friend_group_cell, null);
            holder = new ViewHolder();
            holder.textGroupName = (TextView) convertView.findViewById(R.id.groupName);
            holder.textGroupId = (TextView) convertView.findViewById(R.id.groupId);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        FriendGroupVO groupVO = (FriendGroupVO) getItem(position);
        if (groupId.equals(groupVO.getGroupId() + "")) {
            // The check image is set on every bind, either visible or gone, because a recycled row
            // would otherwise keep the previous row's state; it is looked up each time rather than
            // kept in ViewHolder.
            convertView.findViewById(R.id.yesImg).setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.yesImg).setVisibility(View.GONE);
        }
        holder.textGroupName.setText(groupVO.getGroupName() + "");
        holder.textGroupId.setText(groupVO.getGroupId() + "");
        return convertView;
    }

    public static class ViewHolder {

        TextView textGroupName;

        TextView textGroupId;


    }
}
