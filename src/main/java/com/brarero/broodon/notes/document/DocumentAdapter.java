/*
 * Adapts a list of DocumentVO to a ListView, one row per entry from R.layout.document_item, filled
 * with the note text and its creation date. The list is held by reference, so changes to it appear
 * after notifyDataSetChanged.
 */
package com.brarero.broodon.notes.document;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.talk.VO.DocumentVO;

import java.util.List;

/**
 * Rows of saved notes for the note picker: the note's text and its save date.
 */
public class DocumentAdapter extends BaseAdapter {

	private Context context;
	private List<DocumentVO> list;

	public DocumentAdapter(Context context, List<DocumentVO> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not stay stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are. Both text views are set on every call, so no value
		// from an earlier row remains.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.document_item, null);
		}
		DocumentVO documentVO = list.get(position);
		((TextView) convertView.findViewById(R.id.docDescTextView)).setText(documentVO.getDocDesc());
		((TextView) convertView.findViewById(R.id.docDateTextView)).setText(documentVO.getCreateDate());
		return convertView;
	}
}
