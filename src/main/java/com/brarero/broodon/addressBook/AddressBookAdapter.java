/*
 * Turns a list of friend groups into the two-level rows of an ExpandableListView. Groups are the
 * top level and each group's friend list gives the children, looked up by position on every call.
 * The list is held by reference, and setList does not notify the view, so a caller must refresh
 * it. Group rows reuse convertView and rebuild their text, arrow and tag each time. Child rows
 * pick a display name by fallback and load a thumbnail through the shared image loader.
 */
package com.brarero.broodon.addressBook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.addressBook.friend.FriendGroupVO;
import com.brarero.broodon.addressBook.friend.FriendVO;
import com.brarero.broodon.base.ImageLoaderSingleton;
import com.brarero.broodon.talk.CircleNetworkImageView;
import com.brarero.broodon.util.ImageUtil;
import com.brarero.util.CommonUtil;

import java.util.List;

/**
 * Friend groups as expandable rows, with the group's friends as children. Each group row carries
 * its position as the R.id.expand_image tag, so a long press on it can find the group.
 */
public class AddressBookAdapter extends BaseExpandableListAdapter {

	Context context;
	List<FriendGroupVO> list;

	public AddressBookAdapter(Context context, List<FriendGroupVO> list) {
		this.context = context;
		this.list = list;
	}

	public List<FriendGroupVO> getList() {
		return list;
	}

	public void setList(List<FriendGroupVO> list) {
		this.list = list;
	}

	@Override
	public int getGroupCount() {
		// A null list counts as no groups, so the view can be bound before any data arrives.
		return list == null ? 0 : list.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A group sent without a friendList keeps the empty list FriendGroupVO starts with, giving
		// 0 children.
		return list.get(groupPosition).getFriendList().size();
	}

	@Override
	public FriendGroupVO getGroup(int groupPosition) {
		return list.get(groupPosition);
	}

	@Override
	public FriendVO getChild(int groupPosition, int childPosition) {
		return list.get(groupPosition).getFriendList().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are just positions; with hasStableIds false the list view does not rely on them
		// across data changes.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.address_book_group_item, parent, false);
		}
		FriendGroupVO groupVO = getGroup(groupPosition);
		TextView groupName = (TextView) convertView.findViewById(R.id.group_name);
		groupName.setText(groupVO.getGroupName());
		ImageView expandImage = (ImageView) convertView.findViewById(R.id.expand_image);
		// The arrow is chosen from isExpanded on every bind, because a recycled row may carry the
		// other state.
		expandImage.setImageResource(isExpanded ? R.drawable.group_arrow_down : R.drawable.group_arrow_right);
		// read back on long press to tell a group row from a friend row
		convertView.setTag(R.id.expand_image, groupPosition);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.address_book_child_item, parent, false);
		}
		FriendVO friendVO = getChild(groupPosition, childPosition);
		TextView itemText = (TextView) convertView.findViewById(R.id.item_text);
		TextView itemDetailText = (TextView) convertView.findViewById(R.id.item_detail_text);
		// remark first, then nickname, name and phone number
		if (!CommonUtil.isEmpty(friendVO.getFriendContent())) {
			itemText.setText(friendVO.getFriendContent());
		} else if (!CommonUtil.isEmpty(friendVO.getUserNicename())) {
			itemText.setText(friendVO.getUserNicename());
		} else if (!CommonUtil.isEmpty(friendVO.getUserName())) {
			itemText.setText(friendVO.getUserName());
		} else {
			// This is the last resort, so no emptiness check is made on it.
			itemText.setText(friendVO.getUserTel());
		}
		itemDetailText.setText(friendVO.getUserSign());
		CircleNetworkImageView itemImage = (CircleNetworkImageView) convertView.findViewById(R.id.item_image);
		// Called on every bind, before setImageUrl, because a recycled row may still carry the
		// previous friend's settings.
		ImageUtil.setDefaultErrorImage(friendVO.getUserSex(), itemImage);
		// An empty image path passes null instead of a thumbnail path. Otherwise the thumbnail is
		// fetched through the app-wide loader, which points the URL at the server.
		itemImage.setImageUrl(CommonUtil.isEmpty(friendVO.getUserImage()) ? null
				: ImageUtil.getImageThumb(friendVO.getUserImage()), ImageLoaderSingleton.getInstance(context).getImageLoader());
		// The divider is hidden under the last friend of each group.
		convertView.findViewById(R.id.divider).setVisibility(isLastChild ? View.GONE : View.VISIBLE);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// This must return true, or ExpandableListView would not pass child clicks to the
		// fragment's OnChildClickListener.
		return true;
	}
}
