/*
 * Adapts a raw List to a list view, inflating choice_event_item rows and reusing recycled ones.
 * The list is held by reference, so changes to it appear after the adapter is notified.
 */
package com.brarero.broodon.day;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import java.util.List;

/**
 * Rows of plain event names for ChoiceEventActivity; each row shows its String in choice_text.
 */
public class ChoiceAdapte extends BaseAdapter {

	Context context;
	List list;

	public ChoiceAdapte(Context context, List list) {
		this.context = context;
		this.list = list;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * The position doubles as the id, so ids do not stay attached to items when the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.choice_event_item, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(R.id.choice_text);
		// String.valueOf turns any element into text, including a null element, which shows as
		// "null".
		text.setText(String.valueOf(list.get(position)));
		return convertView;
	}
}
