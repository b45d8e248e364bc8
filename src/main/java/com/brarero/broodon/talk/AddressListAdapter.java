/*
 * Binds SearchVO results to rows of R.layout.address_list_item: a round avatar loaded through
 * Volley's image loader, the name and the telephone. The adapter holds the caller's list by
 * reference, and setList swaps in a new one.
 */
package com.brarero.broodon.talk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.base.ImageLoaderSingleton;
import com.brarero.broodon.talk.addresslist.SearchVO;
import com.brarero.broodon.util.ImageUtil;
import com.brarero.util.CommonUtil;

import java.util.List;

/**
 * Search results of the address list: avatar (friends only), name and telephone.
 */
public class AddressListAdapter extends BaseAdapter {
	private Context context;
	private List<SearchVO> list;

	public AddressListAdapter(Context context, List<SearchVO> list) {
		this.context = context;
		this.list = list;
	}

	/**
	 * This only replaces the reference; the caller still has to call notifyDataSetChanged for the
	 * ListView to redraw.
	 */
	public void setList(List<SearchVO> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public SearchVO getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.address_list_item, null);
		}
		SearchVO vo = getItem(position);
		CircleNetworkImageView image = (CircleNetworkImageView) convertView.findViewById(R.id.userImage);
		// Both images are set on every bind because rows are recycled. The default image shows
		// while loading, and the error image shows if loading fails.
		image.setDefaultImageResId(R.drawable.list_thumbnail_loading_ss_male2);
		image.setErrorImageResId(R.drawable.list_thumbnail_loading_ss_male2);
		// A null URL makes NetworkImageView cancel any request left from the row's earlier use and
		// show the default image, so a recycled row never keeps another entry's avatar.
		if (CommonUtil.isEmpty(vo.getUserImage())) {
			image.setImageUrl(null, ImageLoaderSingleton.getInstance(context).getImageLoader());
		} else {
			// Non-empty paths go through ImageUtil.getImageThumb before loading, using the loader
			// of the app-wide ImageLoaderSingleton.
			image.setImageUrl(ImageUtil.getImageThumb(vo.getUserImage()),
					ImageLoaderSingleton.getInstance(context).getImageLoader());
		}
		((TextView) convertView.findViewById(R.id.userName)).setText(vo.getUserName());
		((TextView) convertView.findViewById(R.id.telephone)).setText(vo.getTelephone());
		return convertView;
	}
}
