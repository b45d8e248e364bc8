/*
 * Checks the friends tab of the main screen and AddressBookActivity against a server where me01
 * and 张三 are already friends and me01 is signed in. Screens are driven through their visible texts
 * and ids. Each group change is checked twice: on screen, and by asking /friend/findFriendGroup
 * for me01's groups. The count starts at one, the default group 我的好友, which cannot be deleted.
 * Empty or existing names are refused with a toast and leave the count unchanged.
 */
package com.brarero.broodon.addressBook;

import static com.brarero.broodon.AccountSteps.waitForToast;
import static com.brarero.broodon.AppTestSupport.idleFor;
import static com.brarero.broodon.AppTestSupport.nextStarted;
import static com.brarero.broodon.AppTestSupport.screen;
import static com.brarero.broodon.ShellScreens.shows;
import static com.brarero.broodon.ShellScreens.tap;
import static com.brarero.broodon.addressBook.FriendSteps.befriend;
import static com.brarero.broodon.addressBook.FriendSteps.id;
import static com.brarero.broodon.addressBook.FriendSteps.longClickRow;
import static com.brarero.broodon.addressBook.FriendSteps.post;
import static com.brarero.broodon.addressBook.FriendSteps.signIn;
import static com.brarero.broodon.addressBook.FriendSteps.user;
import static com.brarero.broodon.addressBook.FriendSteps.waitShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.AccountSteps;
import com.brarero.broodon.InstantScroller;
import com.brarero.broodon.MainFragment;
import com.brarero.broodon.ShellScreens;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.talk.BaseMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** The contacts (friends tab and AddressBookActivity): groups, adding and deleting one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstantScroller.class)
public class ContactsTest {
	private StandInServer server;
	private UserAndExtendsVO me;

	@Before
	public void friends() throws Exception {
		// A fresh server for each test keeps users and groups from one test out of the next; stop
		// releases it after every test.
		server = AccountSteps.startServer();
		me = user("13900000001", "me01");
		// Both users are registered before befriend, and the friendship exists on the server
		// before any screen loads.
		befriend(user("13900000002", "张三"), me);
		// Signing in last makes me01 the saved user the screens read.
		signIn(me);
	}

	@After
	public void stop() {
		AccountSteps.stopServer(server);
	}

	@Test
	public void friendsTabShowsGroupsAndLeadsToRequestsAndSearch() throws Exception {
		BaseMainActivity main = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
		// Lets the main screen's startup work run before the tab switch.
		idleFor(200);
		// Clicking rb_task brings up the tab whose list must come to show 张三.
		main.findViewById(R.id.rb_task).performClick();
		waitShows(main, "张三");
		// The tab is fragment 3 of MainFragment's list. Searching from its root view counts only
		// that tab's texts, not the other fragments'.
		View tab = ((MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content)).fragments.get(3).getView();
		// Exactly one 我的好友 header: the default group appears once.
		assertEquals(1, ShellScreens.withText(tab, "我的好友").size());
		tap(main, "新的好友");
		assertEquals("NewFriendActivity", screen(nextStarted(main)));
		tab.findViewById(R.id.layout_title_right).performClick();
		assertEquals("SearchFriendActivity", screen(nextStarted(main)));
	}

	@Test
	public void addressBookAddsAndDeletesAGroup() throws Exception {
		AddressBookActivity book = Robolectric.buildActivity(AddressBookActivity.class).setup().get();
		waitShows(book, "张三");
		// addGroup does not wait for the server, so waitShows polls until the new group is drawn.
		addGroup(book, "家人");
		waitShows(book, "家人");
		// Two groups on the server: the default one plus 家人.
		assertEquals(2, post("/friend/findFriendGroup", "userId", id(me)).getJSONArray("groupList").length());

		// A long press on the group row opens a popup whose popbutton1 deletes the group.
		longClickRow((ExpandableListView) book.findViewById(R.id.list), "家人");
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popbutton1).performClick();
		waitForToast("删除分组成功");
		assertFalse(shows(book, "家人"));
		// Back to one group once 家人 is deleted.
		assertEquals(1, post("/friend/findFriendGroup", "userId", id(me)).getJSONArray("groupList").length());

		book.findViewById(R.id.layout_title_right).performClick();
		assertEquals("SearchFriendActivity", screen(nextStarted(book)));
	}

	@Test
	public void defaultGroupEmptyAndTakenNamesAreRefused() throws Exception {
		AddressBookActivity book = Robolectric.buildActivity(AddressBookActivity.class).setup().get();
		waitShows(book, "我的好友");
		longClickRow((ExpandableListView) book.findViewById(R.id.list), "我的好友");
		waitForToast("默认分组不能删除");
		// The default group is refused before any popup opens, so the application has no latest
		// popup.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

		addGroup(book, "");
		waitForToast("请输入分组名!");
		addGroup(book, "我的好友");
		waitForToast("该分组已存在");
		// Neither refused name reached the server: still one group.
		assertEquals(1, post("/friend/findFriendGroup", "userId", id(me)).getJSONArray("groupList").length());
	}

	/** Taps 添加分组, types the name and confirms. */
	private static void addGroup(AddressBookActivity book, String name) {
		// The dialog is taken as the latest one shown, so it must be read right after the tap that
		// opens it.
		tap(book, "添加分组");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The name field is found as the first EditText in the dialog's view tree rather than by
		// an id.
		editText(dialog.getWindow().getDecorView()).setText(name);
		dialog.findViewById(R.id.positiveButton).performClick();
	}

	/**
	 * Depth-first search that returns the first EditText found, or null when the tree has none.
	 */
	private static EditText editText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				EditText found = editText(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
