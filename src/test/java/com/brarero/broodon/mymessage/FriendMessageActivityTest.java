/*
 * Tests a friend's page, FriendMessageActivity, reached from AddressBookActivity or opened with a
 * FriendVO fetched from the server. Setup starts the server, creates two users, befriends them and
 * signs in as the first. The first test moves the friend to a new group, saves a remark, opens the
 * composer and deletes the friend, checking the server after each change. The second checks the
 * age shown, how the friend's privacy setting hides rows, and the composer state used when the
 * friend is oneself.
 */
package com.brarero.broodon.mymessage;

import static com.brarero.broodon.AccountSteps.waitForToast;
import static com.brarero.broodon.AppTestSupport.nextStarted;
import static com.brarero.broodon.AppTestSupport.waitFor;
import static com.brarero.broodon.ShellScreens.back;
import static com.brarero.broodon.ShellScreens.confirm;
import static com.brarero.broodon.ShellScreens.follow;
import static com.brarero.broodon.ShellScreens.shows;
import static com.brarero.broodon.addressBook.FriendSteps.befriend;
import static com.brarero.broodon.addressBook.FriendSteps.clickRow;
import static com.brarero.broodon.addressBook.FriendSteps.id;
import static com.brarero.broodon.addressBook.FriendSteps.post;
import static com.brarero.broodon.addressBook.FriendSteps.signIn;
import static com.brarero.broodon.addressBook.FriendSteps.text;
import static com.brarero.broodon.addressBook.FriendSteps.user;
import static com.brarero.broodon.addressBook.FriendSteps.waitShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.AccountSteps;
import com.brarero.broodon.addressBook.AddressBookActivity;
import com.brarero.broodon.addressBook.friend.FriendVO;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import standin.StandInServer;

/** A friend's page: the profile, a remark, another group, deleting, writing. */
@RunWith(RobolectricTestRunner.class)
public class FriendMessageActivityTest {
	private StandInServer server;
	private UserAndExtendsVO me;
	private UserAndExtendsVO zhang;

	@Before
	public void friends() throws Exception {
		server = AccountSteps.startServer();
		me = user("13900000001", "me01");
		zhang = user("13900000002", "张三");
		// befriend and signIn both go through the server, so they must follow startServer.
		befriend(zhang, me);
		signIn(me);
	}

	@After
	public void stop() {
		AccountSteps.stopServer(server);
	}

	@Test
	public void remarkGroupLetterAndDelete() throws Exception {
		// The group is added before the address book opens, so FriendGroupActivity can list it.
		post("/friend/addGroup", "userId", id(me), "groupName", "家人");
		AddressBookActivity book = Robolectric.buildActivity(AddressBookActivity.class).setup().get();
		waitShows(book, "张三");
		ExpandableListView list = (ExpandableListView) book.findViewById(R.id.list);
		clickRow(list, "张三");
		final FriendMessageActivity friend = follow(book, FriendMessageActivity.class);
		waitFor("the profile", () -> "张三".equals(text(friend, R.id.userName)));
		assertEquals("13900000002", text(friend, R.id.friend_phone));
		// A new friend starts in the default group shown here.
		assertEquals("我的好友", text(friend, R.id.groupName));

		friend.findViewById(R.id.changeGroup).performClick();
		FriendGroupActivity groups = follow(friend, FriendGroupActivity.class);
		waitShows(groups, "家人");
		clickRow((ListView) groups.findViewById(R.id.friendGroupListView), "家人");
		// The group screen finishes after the move. back then returns to the friend page, whose
		// group label must show the new group.
		waitFor("the move", () -> groups.isFinishing());
		back(friend, groups);
		assertEquals("家人", text(friend, R.id.groupName));

		((EditText) friend.findViewById(R.id.remark)).setText("老张");
		friend.findViewById(R.id.layout_title_right).performClick();
		waitForToast("保存成功");
		back(book, friend);
		// On the server the friend now sits in group index 1, the added group, with the remark
		// stored in friendContent.
		assertEquals("老张", friendInGroup(1).getString("friendContent"));
		// The address book lists the friend under the remark instead of the name.
		waitShows(book, "老张");

		clickRow(list, "老张");
		final FriendMessageActivity again = follow(book, FriendMessageActivity.class);
		again.findViewById(R.id.send_friend).performClick();
		Intent letter = nextStarted(again);
		// Only the class name after the last dot is compared. The "send" extra carries the friend
		// as a FriendVO, and state is 0 for an ordinary friend.
		assertEquals("NianNianActivity", letter.getComponent().getShortClassName().replaceAll(".*\\.", ""));
		assertEquals(zhang.getUsers().getUserId(), ((FriendVO) letter.getSerializableExtra("send")).getFriendId());
		assertEquals(0, letter.getIntExtra("state", -1));

		again.findViewById(R.id.delFriend).performClick();
		// Deleting waits for confirm, which accepts the confirmation dialog.
		confirm();
		waitForToast("删除好友成功");
		back(book, again);
		assertFalse(shows(book, "老张"));
		// The deleted friend's own first group is empty too, so the deletion removed the link on
		// both sides.
		assertEquals(0, post("/friend/getFriendGroupByUserId?userId=" + id(zhang)).getJSONArray("value")
				.getJSONObject(0).getJSONArray("friendList").length());
	}

	@Test
	public void profileKeepsTheFriendsPrivacyAndAge() throws Exception {
		// Going back 30 years and another 100 days keeps the birthday well away from today, so the
		// age shown is 30 on any day.
		Calendar born = Calendar.getInstance();
		born.add(Calendar.YEAR, -30);
		born.add(Calendar.DAY_OF_YEAR, -100);
		post("/u/update", "userId", id(zhang), "userName", "张三", "userExtBirthday",
				new SimpleDateFormat("yyyy-MM-dd").format(born.getTime()));
		final FriendMessageActivity open = openFriend(zhang);
		waitFor("the age", () -> "30".equals(text(open, R.id.userAge)));
		assertEquals(View.VISIBLE, open.findViewById(R.id.haoma).getVisibility());

		// A friendData of 1 hides the friend's phone row (haoma) and age row (nian).
		post("/u/updateFriendData", "userId", id(zhang), "friendData", "1");
		final FriendMessageActivity hidden = openFriend(zhang);
		waitFor("the profile", () -> "张三".equals(text(hidden, R.id.userName)));
		assertEquals(View.GONE, hidden.findViewById(R.id.haoma).getVisibility());
		assertEquals(View.GONE, hidden.findViewById(R.id.nian).getVisibility());

		// writing to oneself (a friend of oneself) opens the composer in state 5
		post("/friendNew/saveFriendRequest", "userId", id(me), "targetUserId", id(me), "content", "");
		FriendMessageActivity self = openFriend(me);
		self.findViewById(R.id.send_friend).performClick();
		assertEquals(5, nextStarted(self).getIntExtra("state", -1));
	}

	/** The friend's page as the contacts open it (the FriendVO from the server). */
	private FriendMessageActivity openFriend(UserAndExtendsVO friend) throws Exception {
		// friendWith returns the FriendVO for this pair. Gson turns it into the "friendVO" extra
		// that the page is built with.
		JSONObject with = post("/friend/friendWith", "fId", id(friend), "userId", id(me));
		FriendVO friendVO = new Gson().fromJson(with.get("value").toString(), FriendVO.class);
		Intent intent = new Intent().putExtra("friendVO", friendVO);
		return Robolectric.buildActivity(FriendMessageActivity.class, intent).setup().get();
	}

	/** My first friend in my group at this index, as the server keeps it. */
	private JSONObject friendInGroup(int group) throws Exception {
		// Group indexes follow the order of the server's reply, and only the first friend of the
		// group is returned.
		return post("/friend/getFriendGroupByUserId?userId=" + id(me)).getJSONArray("value").getJSONObject(group)
				.getJSONArray("friendList").getJSONObject(0);
	}
}
