/*
 * Drives two pick flows under Robolectric. In the first, a signed-in user with two friends narrows
 * SelectFriendActivity's list with the search box, clears it, and picks one friend, whose FriendVO
 * comes back as the result. In the second, phone contacts are seeded through TestContacts.
 * AddressSearchPhone filters them and hands a chosen number on to SearchFriendActivity, and
 * Activity_talk returns a contact as a FriendVO. Only the first test needs the server, and it has
 * to be running before user, befriend and signIn are called, because those helpers work through
 * it.
 */
package com.brarero.broodon.addressBook;

import static com.brarero.broodon.AppTestSupport.idleFor;
import static com.brarero.broodon.AppTestSupport.nextStarted;
import static com.brarero.broodon.ShellScreens.shows;
import static com.brarero.broodon.addressBook.FriendSteps.befriend;
import static com.brarero.broodon.addressBook.FriendSteps.clickRow;
import static com.brarero.broodon.addressBook.FriendSteps.signIn;
import static com.brarero.broodon.addressBook.FriendSteps.user;
import static com.brarero.broodon.addressBook.FriendSteps.waitShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.AccountSteps;
import com.brarero.broodon.TestContacts;
import com.brarero.broodon.addressBook.friend.FriendVO;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.talk.Activity_talk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Picking a friend with the local filter; the phone contacts' search and picker. */
@RunWith(RobolectricTestRunner.class)
public class PickFriendTest {
	@Test
	public void pickAFriendThroughTheFilter() throws Exception {
		// The server is stopped in finally, so a failed assertion does not leave it running for
		// later tests.
		StandInServer server = AccountSteps.startServer();
		try {
			UserAndExtendsVO me = user("13900000001", "me01");
			befriend(user("13900000002", "张三"), me);
			UserAndExtendsVO li = user("13900000003", "李四");
			befriend(li, me);
			signIn(me);
			SelectFriendActivity select = Robolectric.buildActivity(SelectFriendActivity.class).setup().get();
			// The list loads asynchronously, so the test waits for a row first; filtering earlier
			// would only filter an empty list.
			waitShows(select, "李四");
			EditText filter = (EditText) select.findViewById(R.id.search_editText);
			filter.setText("张");
			// idleFor gives the filter's deferred work time to rebuild the rows before they are
			// checked.
			idleFor(20);
			assertTrue(shows(select, "张三"));
			assertFalse(shows(select, "李四"));
			// The clear button must bring back the full list, so both friends show again
			// afterwards.
			select.findViewById(R.id.clearImageView).performClick();
			waitShows(select, "李四");
			assertTrue(shows(select, "张三"));

			// This text is a prefix shared by both friends' phone numbers. clickRow then needs the
			// picked friend's row to still be shown under this filter.
			filter.setText("1390000000");
			clickRow((ExpandableListView) select.findViewById(R.id.list), "李四");
			assertTrue(select.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
			// The pick finishes the screen with RESULT_OK and puts the FriendVO under "friendVO";
			// its friendId must equal the picked user's userId.
			FriendVO picked = (FriendVO) shadowOf(select).getResultIntent().getSerializableExtra("friendVO");
			assertEquals(li.getUsers().getUserId(), picked.getFriendId());
		} finally {
			AccountSteps.stopServer(server);
		}
	}

	@Test
	public void phoneContactsSearchAndPicker() throws Exception {
		TestContacts.install(new Object[] { "王五", "137 0000 0001" }, new Object[] { "赵六", "13700000002" });
		AddressSearchPhone search = Robolectric.buildActivity(AddressSearchPhone.class).setup().get();
		waitShows(search, "赵六");
		((EditText) search.findViewById(R.id.search_editText)).setText("王");
		idleFor(20);
		assertFalse(shows(search, "赵六"));
		clickRow((ListView) search.findViewById(R.id.phoneListView), "王五");
		// Tapping a contact starts SearchFriendActivity, with the digits carried in the
		// "friend_name" extra.
		Intent find = nextStarted(search);
		assertEquals(SearchFriendActivity.class.getName(), find.getComponent().getClassName());
		assertEquals("13700000001", find.getStringExtra("friend_name"));

		// Activity_talk lists the same installed contacts. The picked one comes back with the name
		// in userName and the number in friendContent.
		Activity_talk picker = Robolectric.buildActivity(Activity_talk.class).setup().get();
		clickRow((ListView) picker.findViewById(R.id.contactList), "赵六");
		FriendVO contact = (FriendVO) shadowOf(picker).getResultIntent().getSerializableExtra("friendVO");
		assertEquals("赵六", contact.getUserName());
		assertEquals("13700000002", contact.getFriendContent());
	}
}
