// Stand-in for the pickerview library's com.pickerview.OptionPopupWindow (not served by Maven
// Central): a bottom popup listing the options under a title; a pick reports its index and
// dismisses the popup.
package com.pickerview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import java.util.ArrayList;

public class OptionPopupWindow extends PopupWindow {

	public interface OnOptionSelectListener {
		void onOptionSelect(int index);
	}

	private OnOptionSelectListener onOptionSelectListener;

	public OptionPopupWindow(Context context, String title, ArrayList<String> options) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.option_popup_window, null);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0));

		((TextView) view.findViewById(R.id.option_title)).setText(title);
		ListView list = (ListView) view.findViewById(R.id.option_list);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, options));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (onOptionSelectListener != null) {
					onOptionSelectListener.onOptionSelect(position);
				}
				dismiss();
			}
		});
	}

	public void setOnOptionSelectListener(OnOptionSelectListener onOptionSelectListener) {
		this.onOptionSelectListener = onOptionSelectListener;
	}
}
