/*
 * When its view is created, the fragment reads the contacts with readContacts, shows them through
 * createAdapter and passes the list to AddressListActvity through its static getInstance.
 * readContacts and createAdapter are static, so Activity_talk can build the same list without this
 * fragment. A tap builds a FriendVO from the tapped contact and passes it along with the same
 * list.
 */
package com.brarero.broodon.talk.addresslist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.changniannian.broodon.R;

import com.brarero.broodon.addressBook.friend.FriendVO;
import com.brarero.broodon.base.BaseFragment;
import com.brarero.broodon.talk.AddressListActvity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone contacts tab of the address list: every number in the contacts provider, one row
 * each. It hands the list to AddressListActvity once read, and a tap hands the contact too.
 */
public class PhoneListFragment extends BaseFragment {
	/**
	 * Kept so the click listener can map a row position back to its contact, since rows and
	 * entries share one order.
	 */
	private List<ContentValues> contactList;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.phone_contacts, container, false);
		ListView listView = (ListView) view.findViewById(R.id.contactList);
		// The contacts are reread each time the view is created, so changes on the phone show once
		// the tab's view is rebuilt.
		contactList = readContacts(getActivity());
		listView.setAdapter(createAdapter(getActivity(), contactList));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				ContentValues contact = contactList.get(position);
				FriendVO friendVO = new FriendVO();
				friendVO.setUserName(contact.getAsString("name"));
				friendVO.setFriendContent(contact.getAsString("number"));
				// getInstance is checked for null first; with no instance, the tap does nothing.
				if (AddressListActvity.getInstance() != null) {
					AddressListActvity.getInstance().setContentValue(friendVO, null, contactList);
				}
			}
		});
		// Hands the contacts over once read, so a search finds them before any tap.
		if (AddressListActvity.getInstance() != null) {
			AddressListActvity.getInstance().setContentValue(null, null, contactList);
		}
		return view;
	}

	/**
	 * Reads name and number of every phone entry, sorted by name. Keys "name" and "number"; an
	 * empty list when the provider gives nothing.
	 */
	public static List<ContentValues> readContacts(Context context) {
		List<ContentValues> list = new ArrayList<ContentValues>();
		// The projection order fixes the column indexes read below: 0 is the display name and 1 is
		// the number. Sorting by DISPLAY_NAME keeps a contact's numbers together. The query needs
		// the READ_CONTACTS permission.
		Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, Phone.DISPLAY_NAME);
		// query can return null, and an empty list is returned in that case.
		if (cursor == null) {
			return list;
		}
		try {
			while (cursor.moveToNext()) {
				ContentValues values = new ContentValues();
				values.put("name", cursor.getString(0));
				values.put("number", cursor.getString(1));
				list.add(values);
			}
		} finally {
			// Closing in finally releases the cursor even if reading a row throws.
			cursor.close();
		}
		return list;
	}

	/** Two-line rows: the name above the number. */
	public static SimpleAdapter createAdapter(Context context, List<ContentValues> contacts) {
		// SimpleAdapter needs a List of Maps, so each ContentValues is copied into a HashMap with
		// the same two keys; the from array maps those keys to text1 and text2 of
		// simple_list_item_2.
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (ContentValues contact : contacts) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("name", contact.getAsString("name"));
			row.put("number", contact.getAsString("number"));
			rows.add(row);
		}
		return new SimpleAdapter(context, rows, android.R.layout.simple_list_item_2,
				new String[] { "name", "number" }, new int[] { android.R.id.text1, android.R.id.text2 });
	}
}
