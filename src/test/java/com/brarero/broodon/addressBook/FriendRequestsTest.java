/*
 * Covers NewFriendActivity, the list of friend requests me01 has sent and received. Requests are
 * seeded straight on the server, so the screen's first load shows them. Rows are found by the
 * other user's name, and each row's button shows that request's state. Accepting is checked on
 * screen and as a two-way friendship on the server, and deleting must remove the request from the
 * server.
 */
package com.brarero.broodon.addressBook;

import static com.brarero.broodon.AccountSteps.waitForToast;
import static com.brarero.broodon.AppTestSupport.idleFor;
import static com.brarero.broodon.AppTestSupport.screen;
import static com.brarero.broodon.AppTestSupport.waitFor;
import static com.brarero.broodon.addressBook.FriendSteps.id;
import static com.brarero.broodon.addressBook.FriendSteps.longClickRow;
import static com.brarero.broodon.addressBook.FriendSteps.post;
import static com.brarero.broodon.addressBook.FriendSteps.row;
import static com.brarero.broodon.addressBook.FriendSteps.signIn;
import static com.brarero.broodon.addressBook.FriendSteps.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.AccountSteps;
import com.brarero.broodon.InstantScroller;
import com.brarero.broodon.ShellScreens;
import com.brarero.broodon.login.UserAndExtendsVO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/** Friend requests sent and received: accepting, deleting, opening the other user. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstantScroller.class)
public class FriendRequestsTest {
	private StandInServer server;
	private UserAndExtendsVO me;
	private UserAndExtendsVO zhang;
	private UserAndExtendsVO li;

	@Before
	public void users() throws Exception {
		server = AccountSteps.startServer();
		me = user("13900000001", "me01");
		zhang = user("13900000002", "张三");
		li = user("13900000003", "李四");
		signIn(me);
	}

	@After
	public void stop() {
		AccountSteps.stopServer(server);
	}

	@Test
	public void acceptDeleteAndOpen() throws Exception {
		// One request comes in from 张三 and one goes out to 李四, so the list holds two rows.
		post("/friendNew/saveFriendRequest", "userId", id(zhang), "userName", "张三", "targetUserId", id(me), "content", "我是张三");
		post("/friendNew/saveFriendRequest", "userId", id(me), "userName", "me01", "targetUserId", id(li), "content", "hi");
		NewFriendActivity requests = open(2);
		ListView list = (ListView) requests.findViewById(R.id.listView);
		// A sent request cannot be acted on: its button reads 等待验证 and is disabled.
		assertEquals("等待验证", button(list, "李四").getText().toString());
		assertFalse(button(list, "李四").isEnabled());
		assertTrue(ShellScreens.shows(requests, "我是张三"));

		// Accepting must turn the button into 已添加.
		button(list, "张三").performClick();
		waitForToast("添加好友成功");
		assertEquals("已添加", button(list, "张三").getText().toString());
		// friendWith is asked both ways, and vava must be true each time, so accepting made the
		// friendship two-way.
		assertTrue(post("/friend/friendWith", "fId", id(zhang), "userId", id(me)).getBoolean("vava"));
		assertTrue(post("/friend/friendWith", "fId", id(me), "userId", id(zhang)).getBoolean("vava"));

		// A friend's row leads to FriendMessageActivity and a stranger's to FriendInfoActivity.
		row(list, "张三").performClick();
		// started takes the next started intent off the queue, so each wait sees only what its own
		// tap started.
		waitFor("the friend", () -> "FriendMessageActivity".equals(started(requests)));
		row(list, "李四").performClick();
		waitFor("the stranger", () -> "FriendInfoActivity".equals(started(requests)));

		// popbutton1 in the long-press popup deletes the request; afterwards 李四 has none left on
		// the server.
		longClickRow(list, "李四");
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popbutton1).performClick();
		waitForToast("删除成功");
		assertFalse(ShellScreens.shows(requests, "李四"));
		assertEquals(0, post("/friendNew/getFriendRequest", "userId", id(li)).getJSONArray("value").length());
	}

	@Test
	public void acceptingTheLastRequestClosesTheList() throws Exception {
		// With a single request, accepting it must finish the screen and return addFriendAccess
		// true in the result intent.
		post("/friendNew/saveFriendRequest", "userId", id(zhang), "userName", "张三", "targetUserId", id(me), "content", "");
		NewFriendActivity requests = open(1);
		button((ListView) requests.findViewById(R.id.listView), "张三").performClick();
		waitFor("the screen to close", () -> requests.isFinishing());
		assertTrue(shadowOf(requests).getResultIntent().getBooleanExtra("addFriendAccess", false));
	}

	/** The requests screen once its list holds this many rows. */
	private static NewFriendActivity open(final int rows) throws Exception {
		NewFriendActivity requests = Robolectric.buildActivity(NewFriendActivity.class).setup().get();
		idleFor(200);
		final ListView list = (ListView) requests.findViewById(R.id.listView);
		// getChildCount counts the row views laid out, so the wait also covers layout, and a
		// higher count than expected never matches.
		waitFor("the requests", () -> list.getAdapter() != null && list.getChildCount() == rows);
		return requests;
	}

	private static Button button(ListView list, String name) {
		// The cast assumes that each row's R.id.button is a Button.
		return (Button) row(list, name).findViewById(R.id.button);
	}

	/**
	 * Consumes the intent; gives whatever screen makes of null when nothing was started yet.
	 */
	private static String started(NewFriendActivity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return screen(intent);
	}
}
