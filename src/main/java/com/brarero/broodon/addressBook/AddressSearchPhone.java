package com.brarero.broodon.addressBook;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 手机通讯录: the phone's contacts, filtered by the typed name or number; tapping one searches
 * the app's users for that number (SearchFriendActivity, extra "friend_name").
 */
public class AddressSearchPhone extends BaseActivity {

	List<Map<String, String>> contacts = new ArrayList<Map<String, String>>();
	List<Map<String, String>> shown = new ArrayList<Map<String, String>>();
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
				intent.putExtra("friend_name", shown.get(position).get("number"));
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

		readContacts();
		filter("");
	}

	/** Reads name and number of every phone contact. */
	private void readContacts() {
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				Map<String, String> contact = new HashMap<String, String>();
				contact.put("name", cursor.getString(0));
				contact.put("number", cursor.getString(1) == null ? "" : cursor.getString(1).replace(" ", ""));
				contacts.add(contact);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/** Shows the contacts whose name or number contains the text. */
	private void filter(String text) {
		shown = new ArrayList<Map<String, String>>();
		for (Map<String, String> contact : contacts) {
			String name = contact.get("name") == null ? "" : contact.get("name");
			if (name.contains(text) || contact.get("number").contains(text)) {
				shown.add(contact);
			}
		}
		listView.setAdapter(new SimpleAdapter(this, shown, android.R.layout.simple_list_item_2,
				new String[] { "name", "number" }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}
}
