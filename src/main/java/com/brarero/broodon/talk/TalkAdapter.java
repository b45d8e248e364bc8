/*
 * Backs a conversation list with one row per UserVO, each showing an avatar, the message text, two
 * name fields, an unread dot and a relative time. getView inflates talk_cell only when no recycled
 * row is given and caches its views in a ViewHolder stored as the row's tag. refresh appends more
 * items and redraws the list.
 */
package com.brarero.broodon.talk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.android.volley.toolbox.ImageLoader;
import com.brarero.broodon.base.ImageLoaderSingleton;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.login.UserVO;
import com.brarero.broodon.util.ImageUtil;
import com.brarero.broodon.util.Tools;
import com.brarero.util.CommonUtil;
import com.brarero.util.IntervalUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TalkAdapter extends BaseAdapter {
    /**
     * Starts empty, so the count-only constructor yields an empty list. The list constructors and
     * setTalkList replace it with the caller's list without copying it.
     */
    List<UserVO> talkList = new ArrayList<UserVO>();
    int count = 0;
    Context context;

    public TalkAdapter(Context context, int count) {
        super();
        this.context = context;
        this.count = count;
    }

    public TalkAdapter(Context context, List<UserVO> talkList) {
        this.context = context;
        this.talkList = talkList;
    }

    public TalkAdapter(Context context, List<UserVO> talkList, int count) {
        this.context = context;
        this.talkList = talkList;
        this.count = count;
    }
    public void refresh(List<UserVO> list) {
        // addAll writes into the current list, which may be the same list object the caller passed
        // in.
        this.talkList.addAll(list);
        notifyDataSetChanged();
    }

    public List getTalkList() {
        return talkList;
    }

    public void setTalkList(List talkList) {
        // No notifyDataSetChanged here, so the caller must trigger the redraw.
        this.talkList = talkList;
    }

    public int getCount() {
        // The row count comes from the list alone; the count field does not affect it.
        return talkList.size();
    }

    public UserVO getItem(int position) {
        return talkList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.talk_cell, null);
            holder.noteThumbnail = (ImageView) convertView.findViewById(R.id.noteThumbnail);
            holder.noteTitle = (TextView) convertView.findViewById(R.id.noteTitle);
            holder.noteDate = (TextView) convertView.findViewById(R.id.noteDate);
            holder.sendUser = (TextView) convertView.findViewById(R.id.senduser);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            final UserVO vo = this.getItem(position);
            // ImageUtil.defoult builds the listener from the sex value and the thumbnail view, and
            // both branches below load through it.
            ImageLoader.ImageListener listener = ImageUtil.defoult(vo.getUserSex(), holder.noteThumbnail);
            if (!CommonUtil.isEmpty(vo.getUserImage())) {
                String thumbPath = ImageUtil.getImageThumb(vo.getUserImage());
                ImageLoaderSingleton.getInstance(context).getImageLoader().get(thumbPath, listener);

            } else {
                ImageLoaderSingleton.getInstance(context).getImageLoader().get("https://app.host.example/" + vo.getUserImage(), listener);
            }

            holder.noteTitle.setText(vo.getMessageContent());
            holder.sendUser.setText(Tools.getUserName2(vo) + " ");
            holder.noteDate.setText(Tools.getUserName(vo));
            // red and noteTime are looked up on every bind, not when the holder is created.
            holder.red = (ImageView) convertView.findViewById(R.id.red);
            // The unread dot is only shown for messages sent by someone else. It is hidden when
            // isCheck is 1 and shown when isCheck is null or any other value.
            if (vo.getSendId() != UserUtil.getUser(context).getUsers().getUserId()) {
                if (vo.getIsCheck() != null && vo.getIsCheck() == 1) {
                    holder.red.setVisibility(View.INVISIBLE);
                } else {
                    holder.red.setVisibility(View.VISIBLE);
                }
            } else {
                holder.red.setVisibility(View.INVISIBLE);
            }
            holder.noteTime = (TextView) convertView.findViewById(R.id.talk_date);
            holder.noteTime.setText(IntervalUtil.getInterval(vo.getMessageTime()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Formats epoch milliseconds with the pattern below in the device's default time zone.
     */
    public String date(Long ms) {
        Date d = new Date(ms);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        return sdf.format(d);
    }

    public static class ViewHolder {
        ImageView noteThumbnail;
        TextView noteTitle;
        TextView noteDate;
        TextView noteTime;
        TextView sendUser;
        ImageView red;
    }
}
