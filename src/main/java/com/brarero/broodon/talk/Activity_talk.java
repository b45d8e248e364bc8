/*
 * Lets the user pick one phone contact. It reads the contacts with PhoneListFragment.readContacts,
 * shows them with the same two-line adapter the contacts tab uses, and on a tap returns the choice
 * to the caller and closes. The title bar's left button closes without setting a result, so the
 * caller sees RESULT_CANCELED.
 */
package com.brarero.broodon.talk;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.addressBook.friend.FriendVO;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.talk.addresslist.PhoneListFragment;

import java.util.List;

/**
 * Picks one phone contact for the composer. Returns RESULT_OK with a FriendVO under "friendVO":
 * userName = the contact's name, friendContent = its number.
 */
public class Activity_talk extends BaseActivity {
	/**
	 * Kept as a field so the click listener can map a row position back to its contact.
	 * createAdapter builds the rows in the same order, so positions match list indexes.
	 */
	private List<ContentValues> contactList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_contacts);
		((TextView) findViewById(R.id.tv_top_title)).setText("手机联系人");
		LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ListView listView = (ListView) findViewById(R.id.contactList);
		// The whole contacts list is read once, when the screen is created; an empty list gives an
		// empty screen.
		contactList = PhoneListFragment.readContacts(this);
		listView.setAdapter(PhoneListFragment.createAdapter(this, contactList));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ContentValues contact = contactList.get(position);
				FriendVO friendVO = new FriendVO();
				friendVO.setUserName(contact.getAsString("name"));
				friendVO.setFriendContent(contact.getAsString("number"));
				Intent data = new Intent();
				data.putExtra("friendVO", friendVO);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
