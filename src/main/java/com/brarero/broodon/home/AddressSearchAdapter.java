/*
 * Binds a list of FriendVO entries to list rows, each showing a circular avatar loaded through the
 * shared image loader, a title and a signature line. getView reuses recycled row views through a
 * ViewHolder kept in the view's tag, so child views are looked up only when a row is first
 * inflated. The list is held by reference, so the caller's changes appear once the adapter is
 * refreshed.
 */
package com.brarero.broodon.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.addressBook.friend.FriendVO;
import com.brarero.broodon.base.ImageLoaderSingleton;
import com.brarero.broodon.talk.CircleNetworkImageView;
import com.brarero.broodon.util.ImageUtil;
import com.brarero.util.CommonUtil;

import java.util.List;

public class AddressSearchAdapter extends BaseAdapter {
	
	Context context;
	List<FriendVO> list;
	
	

	public AddressSearchAdapter(Context context, List<FriendVO> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {

		// The count is read from the held list on each call, so it reflects items the caller added
		// or removed.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the FriendVO; getView reads the list directly.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder item;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.address_book_child_item, null);
			item = new ViewHolder();
			
			item.item_image = (CircleNetworkImageView) convertView.findViewById(R.id.item_image);
			item.item_text = (TextView)convertView.findViewById(R.id.item_text);
			
			item.item_detail_text = (TextView)convertView.findViewById(R.id.item_detail_text);

			// Caching the holder in the tag lets a recycled view skip findViewById.
			convertView.setTag(item);
		} else {
			item = (ViewHolder) convertView.getTag();
		}

		FriendVO friendVO = list.get(position);
		
		if (CommonUtil.isEmpty(friendVO.getUserImage())) {
		}

		// Default and error images are set on every bind, because a recycled view keeps whatever
		// the previous row set.
		item.item_image.setDefaultImageResId(R.drawable.list_thumbnail_loading_ss_male2);
		item.item_image.setErrorImageResId(R.drawable.list_thumbnail_loading_ss_male2);
		
		if(!CommonUtil.isEmpty(friendVO.getUserImage())){
			// A non-empty image path is turned into its thumbnail path before loading.
			String imagePath = ImageUtil.getImageThumb(friendVO.getUserImage());
			item.item_image.setImageUrl(imagePath, ImageLoaderSingleton.getInstance(context).getImageLoader());
		}else{
			item.item_image.setImageUrl("https://app.server.example/" + friendVO.getUserImage(), ImageLoaderSingleton.getInstance(context).getImageLoader());
		}
		// The title uses the friend content and falls back to the user name when that content is
		// empty.
		if(!CommonUtil.isEmpty(friendVO.getFriendContent())){
			item.item_text.setText(friendVO.getFriendContent() + "");
		}else{
			item.item_text.setText(friendVO.getUserName());
		}
		
		item.item_detail_text.setText(friendVO.getUserSign());

		return convertView;
	}

	
	/**
	 * Holds one row's child views so they are found once per inflated view.
	 */
	public static class ViewHolder{
		
		CircleNetworkImageView item_image;
		
		TextView item_text;
		
		TextView item_detail_text;
	}
}
