/*
 * Walks the search, profile and friend-request screens as me01 looking for 张三, and checks both the
 * screens and what the server stored. Each test registers both users on a fresh server and signs
 * in me01. Server state is set up and read back with post, without going through the screens.
 * Screens reached by a tap are built from the started intent with follow, so they get the extras
 * the app passed.
 */
package com.brarero.broodon.addressBook;

import static com.brarero.broodon.AccountSteps.waitForToast;
import static com.brarero.broodon.AppTestSupport.waitFor;
import static com.brarero.broodon.ShellScreens.follow;
import static com.brarero.broodon.addressBook.FriendSteps.befriend;
import static com.brarero.broodon.addressBook.FriendSteps.clickRow;
import static com.brarero.broodon.addressBook.FriendSteps.id;
import static com.brarero.broodon.addressBook.FriendSteps.post;
import static com.brarero.broodon.addressBook.FriendSteps.signIn;
import static com.brarero.broodon.addressBook.FriendSteps.text;
import static com.brarero.broodon.addressBook.FriendSteps.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.AccountSteps;
import com.brarero.broodon.login.UserAndExtendsVO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Find a user, see the profile, ask to be friends. */
@RunWith(RobolectricTestRunner.class)
public class FindUserTest {
	private StandInServer server;
	private UserAndExtendsVO me;
	private UserAndExtendsVO zhang;

	@Before
	public void users() throws Exception {
		server = AccountSteps.startServer();
		me = user("13900000001", "me01");
		zhang = user("13900000002", "张三");
		signIn(me);
	}

	@After
	public void stop() {
		AccountSteps.stopServer(server);
	}

	@Test
	public void findSeeAndAsk() throws Exception {
		final SearchFriendActivity search = Robolectric.buildActivity(SearchFriendActivity.class).setup().get();
		((EditText) search.findViewById(R.id.search_editText)).setText("张三");
		final ListView results = (ListView) search.findViewById(R.id.search_list_view);
		// Exactly one result, since 张三 is the only other registered user.
		waitFor("the results", () -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
		clickRow(results, "张三");
		final FriendInfoActivity info = follow(search, FriendInfoActivity.class);
		// The phone field is filled only once the profile has loaded, so its value marks the load
		// as finished.
		waitFor("the profile", () -> "13900000002".equals(text(info, R.id.friend_phone)));
		assertEquals("张三", text(info, R.id.userName));

		info.findViewById(R.id.addFriend).performClick();
		SendFriendRequestActivity ask = follow(info, SendFriendRequestActivity.class);
		((EditText) ask.findViewById(R.id.content)).setText("我是me01");
		ask.findViewById(R.id.layout_title_right).performClick();
		waitForToast("好友请求已发送");
		assertTrue(ask.isFinishing());
		// The request is read back from the receiver's side. The first of 张三's requests must carry
		// me01's id, name and message.
		JSONObject request = post("/friendNew/getFriendRequest", "userId", id(zhang)).getJSONArray("value").getJSONObject(0);
		// getInt is turned into a string to compare with id's string form.
		assertEquals(id(me), "" + request.getInt("userId"));
		assertEquals("me01", request.getString("userName"));
		assertEquals("我是me01", request.getString("content"));
	}

	@Test
	public void phoneHiddenByTheSettingsAndNoRequestToAFriend() throws Exception {
		// With strangerData set to 1 for 张三, a non-friend's view of his profile hides haoma and
		// still offers addFriend.
		post("/u/updateStrangerData", "userId", id(zhang), "strangerData", "1");
		FriendInfoActivity stranger = profile();
		assertEquals(View.GONE, stranger.findViewById(R.id.haoma).getVisibility());
		assertEquals(View.VISIBLE, stranger.findViewById(R.id.addFriend).getVisibility());

		// Once the two are friends, haoma shows and addFriend is gone, until friendData is also
		// set to 1.
		befriend(zhang, me);
		FriendInfoActivity friend = profile();
		assertEquals(View.VISIBLE, friend.findViewById(R.id.haoma).getVisibility());
		assertEquals(View.GONE, friend.findViewById(R.id.addFriend).getVisibility());
		post("/u/updateFriendData", "userId", id(zhang), "friendData", "1");
		// A new profile screen is opened each time, so every check reads the settings from the
		// server again.
		assertEquals(View.GONE, profile().findViewById(R.id.haoma).getVisibility());
	}

	@Test
	public void emptyMessageAndUnknownUser() throws Exception {
		SendFriendRequestActivity ask = Robolectric.buildActivity(SendFriendRequestActivity.class,
				new Intent().putExtra("userVO", zhang.getUsers())).setup().get();
		// The message is left empty, so sending must be refused: the screen stays open and 张三 has
		// no request.
		ask.findViewById(R.id.layout_title_right).performClick();
		waitForToast("请输入好友验证消息");
		assertFalse(ask.isFinishing());
		assertEquals(0, post("/friendNew/getFriendRequest", "userId", id(zhang)).getJSONArray("value").length());

		final SearchFriendActivity search = Robolectric.buildActivity(SearchFriendActivity.class).setup().get();
		((EditText) search.findViewById(R.id.search_editText)).setText("李四");
		// 李四 was never registered here, so the search ends with its noneData view visible.
		waitFor("nobody found", () -> search.findViewById(R.id.noneData).getVisibility() == View.VISIBLE);
	}

	/** Zhang's profile as the search opens it, once loaded. */
	private FriendInfoActivity profile() throws Exception {
		// Built directly with 张三's Users object as userVO; waitFor holds until his name arrives
		// from the server.
		final FriendInfoActivity info = Robolectric.buildActivity(FriendInfoActivity.class,
				new Intent().putExtra("userVO", zhang.getUsers())).setup().get();
		waitFor("the profile", () -> "张三".equals(text(info, R.id.userName)));
		return info;
	}
}
