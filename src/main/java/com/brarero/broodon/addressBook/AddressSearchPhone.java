/*
 * Lets the user pick a phone contact and look that number up among the app's users. Contacts are
 * read once in onCreate. Every text change rebuilds shown from them and installs a new adapter.
 * Item clicks index into shown, so shown and the adapter must always be replaced together.
 */
package com.brarero.broodon.addressBook;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.talk.addresslist.PhoneListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 手机通讯录: the phone's contacts, filtered by the typed name or number; tapping one searches
 * the app's users for that number (SearchFriendActivity, extra "friend_name").
 */
public class AddressSearchPhone extends BaseActivity {

	List<ContentValues> contacts;
	/**
	 * Starts empty and is swapped, never edited, by filter; clicks read it by position.
	 */
	List<ContentValues> shown = new ArrayList<ContentValues>();
	ListView listView;
	EditText editText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_search_phone);
		((TextView) findViewById(R.id.tv_top_title)).setText("手机通讯录");
		LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listView = (ListView) findViewById(R.id.phoneListView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(AddressSearchPhone.this, SearchFriendActivity.class);
				String number = shown.get(position).getAsString("number");
				// Spaces are stripped, so a number stored as 123 456 is searched as 123456. A
				// contact without a number sends an empty string.
				intent.putExtra("friend_name", number == null ? "" : number.replace(" ", ""));
				startActivity(intent);
			}
		});
		editText = (EditText) findViewById(R.id.search_editText);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				filter(s.toString());
			}
		});

		// contacts must be read before the first filter call, which iterates it. filter("") then
		// shows every contact, since every string contains the empty string.
		contacts = PhoneListFragment.readContacts(this);
		filter("");
	}

	/** Shows the contacts whose name or number contains the text. */
	private void filter(String text) {
		shown = new ArrayList<ContentValues>();
		for (ContentValues contact : contacts) {
			// A missing name or number becomes empty, so contains() never sees null.
			String name = contact.getAsString("name") == null ? "" : contact.getAsString("name");
			String number = contact.getAsString("number") == null ? "" : contact.getAsString("number");
			// Only the number has spaces removed, so typing 123456 matches 123 456. The name is
			// compared as stored, case-sensitively.
			if (name.contains(text) || number.replace(" ", "").contains(text)) {
				shown.add(contact);
			}
		}
		// A new adapter is made on every call, so the list always matches the new shown.
		listView.setAdapter(PhoneListFragment.createAdapter(this, shown));
	}
}
