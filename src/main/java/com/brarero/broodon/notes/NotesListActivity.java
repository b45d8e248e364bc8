/*
 * Shows a fixed list of four sample notes built in code, in a ListView whose height is then set
 * from its rows, under a title bar whose left button closes the screen through defaultFinish.
 * addressBook opens the address book screen; its single View parameter matches a layout click
 * handler.
 */
package com.brarero.broodon.notes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.addressBook.AddressBookActivity;
import com.brarero.broodon.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class NotesListActivity extends BaseActivity {

	ListView noteListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notes_list);
		noteListView = (ListView) findViewById(R.id.noteListView);
		// Must come after noteListView is looked up, since initNote attaches the adapter to it.
		initNote();
		
		((TextView) findViewById(R.id.tv_top_title)).setText("记｜记");
		LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				defaultFinish();
			}
		});
	}

	private void initNote() {
		List<NotesVO> notesList = new ArrayList<NotesVO>();
		notesList.add(new NotesVO(1, "这是一个流行离开的世界，但是....",
				"9月30日 9:28"));
		notesList.add(new NotesVO(2, "陪你一起看风景", "9月29日 17:28"));
		notesList.add(new NotesVO(3, "当你老了，头像白了", "9月29日 17:28"));
		notesList.add(new NotesVO(4, "我给你写信，你不用回信", "9月29日 17:28"));
		noteListView.setAdapter(new NotesAdapter(this, notesList));
		// Runs after setAdapter, so the ListView it is given already holds its rows.
		setListViewHeightBasedOnChildren(noteListView);
	}

	public void addressBook(View view) {
		Intent intent = new Intent(this, AddressBookActivity.class);
		startActivity(intent);
	}
}
