/*
 * Drives the reading screens on top of TwoFriends' two befriended users: the home list, the newer
 * and older conversation screens, the single-letter screen, the paged letter list, explore by
 * mood, and search. Each test first places letters on the server with LetterSteps, as another
 * phone would. It then builds the screen and waits for its asynchronous loads before checking
 * views. Queries made through LetterSteps then confirm what the server kept after a delete,
 * recall, read or friend request. The InstantScroller shadow is installed for every test here.
 */
package com.brarero.broodon.talk;

import static com.brarero.broodon.AppTestSupport.idleFor;
import static com.brarero.broodon.AppTestSupport.nextStarted;
import static com.brarero.broodon.AppTestSupport.screen;
import static com.brarero.broodon.AppTestSupport.waitFor;
import static com.brarero.broodon.ShellScreens.follow;
import static com.brarero.broodon.ShellScreens.shows;
import static com.brarero.broodon.talk.LetterSteps.call;
import static com.brarero.broodon.talk.LetterSteps.conversations;
import static com.brarero.broodon.talk.LetterSteps.id;
import static com.brarero.broodon.talk.LetterSteps.letter;
import static com.brarero.broodon.ShellScreens.popup;
import static com.brarero.broodon.talk.LetterSteps.letters;
import static com.brarero.broodon.talk.LetterSteps.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.AccountSteps;
import com.brarero.broodon.InstantScroller;
import com.brarero.broodon.ShellScreens;
import com.brarero.broodon.base.AppContext;
import com.brarero.broodon.home.ExploreActivity;
import com.brarero.broodon.home.SearchActivity;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.login.UserVO;
import com.brarero.broodon.talk.service.DocumentService;
import com.brarero.broodon.util.SharedPreferencesSava;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;


/** Reading letters: the home list, the conversations, one letter, explore by mood and search. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstantScroller.class)
public class ReadLetterTest extends TwoFriends {
	/**
	 * Lets queued work run for a while after setup, so the home screen's first loads have started
	 * before a test waits on them.
	 */
	private static BaseMainActivity home() {
		BaseMainActivity main = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
		idleFor(200);
		return main;
	}

	/**
	 * Waits until the adapter exists and holds exactly rows items, so a list that already holds
	 * more keeps the wait going until it times out.
	 */
	private static ListView list(Activity screen, int id, final int rows) throws Exception {
		final ListView list = (ListView) screen.findViewById(id);
		waitFor(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return list;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** My conversation with the user, as the home list hands it on. */
	private UserVO conversationWith(UserAndExtendsVO other) throws Exception {
		JSONArray rows = conversations(me);
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).getInt("userId") == other.getUsers().getUserId()) {
				return new Gson().fromJson(rows.getJSONObject(i).toString(), UserVO.class);
			}
		}
		throw new AssertionError("no conversation");
	}

	/**
	 * Builds the screen straight from an intent carrying one extra, skipping whichever screen
	 * would normally start it.
	 */
	private static <T extends Activity> T open(Class<T> screen, String key, Serializable value) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(key, value);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void theHomeListShowsConversationsAndDeletesOne() throws Exception {
		UserAndExtendsVO stranger = ShellScreens.signUp("13700000003");
		// Signing up the stranger left them signed in, so "me" is made the signed-in user again.
		logIn(me);
		// One letter arrives from the friend and one goes to the stranger, giving two
		// conversations.
		letter(friend, "13800000001", "晚安", 0, "");
		letter(me, "13700000003", "初次见面", 0, "");
		BaseMainActivity main = home();
		final ListView talks = list(main, R.id.talkListView, 2);
		View mine = talks.getAdapter().getView(0, null, talks);
		View theirs = talks.getAdapter().getView(1, null, talks);
		// Row 0 holds my letter to the stranger, which was sent last.
		assertEquals("初次见面", text(mine, R.id.noteTitle));
		assertEquals("晚安", text(theirs, R.id.noteTitle));
		assertTrue(!text(theirs, R.id.talk_date).isEmpty());
		// Only the row with the friend's letter shows the red dot.
		assertEquals(View.INVISIBLE, mine.findViewById(R.id.red).getVisibility());
		assertEquals(View.VISIBLE, theirs.findViewById(R.id.red).getVisibility());
		// Passing the friend's row as the recycled view for position 0 must clear its dot, so a
		// reused row carries no state from its earlier position.
		assertEquals(View.INVISIBLE, talks.getAdapter().getView(0, theirs, talks).findViewById(R.id.red).getVisibility());

		shadowOf(talks).performItemClick(1);
		Intent open = nextStarted(main);
		assertEquals("TalkMessageBrowForNew", screen(open));
		assertEquals(friend.getUsers().getUserId(), ((UserVO) open.getSerializableExtra("otherUser")).getUserId());

		// Long-clicking my row with the stranger and pressing the popup's first button deletes
		// that conversation from the list and from the server. The stranger's letters are gone
		// too, as the last assertion shows.
		talks.getOnItemLongClickListener().onItemLongClick(talks, mine, 0, 0);
		popup().findViewById(R.id.popbutton1).performClick();
		list(main, R.id.talkListView, 1);
		assertEquals(1, conversations(me).length());
		assertEquals(0, letters(me, stranger).length());
	}

	@Test
	public void theCachedListShowsFirstAndARefusedUserIsLoggedOut() throws Exception {
		// Seeds a cached list for my id before the screen is built, so the screen can show its one
		// row straight away. The server's empty answer then replaces it and brings up the empty
		// background.
		SharedPreferencesSava.getInstance().savaStringValue(RuntimeEnvironment.getApplication(), id(me), "list",
				"{\"result\":true,\"value\":[{\"userId\":5,\"userTel\":\"13600000005\",\"messageContent\":\"上次的信\"}]}");
		final BaseMainActivity cached = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
		assertTrue(shows(cached, "上次的信"));
		idleFor(200);
		waitFor("the server's empty list", () -> cached.findViewById(R.id.home_background).getVisibility() == View.VISIBLE);

		Gson gson = new Gson();
		// Builds a copy of me whose id the server does not know by rewriting the JSON text, so an
		// id such as 7 becomes 4242. The Gson round trip leaves `me` itself unchanged.
		logIn(gson.fromJson(gson.toJson(me).replace("\"userId\":" + id(me), "\"userId\":4242"), UserAndExtendsVO.class));
		BaseMainActivity main = home();
		waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("登录失效，请重新登录", shadowOf(refusal).getMessage().toString());
		refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleFor(0);
		// Confirming the refusal clears the stored user.
		assertNull(UserUtil.getUser(main));
		Intent next;
		// Other screens may be started before the login screen, so started intents are drained
		// until it appears. The loop also stops on null, which then fails the assertion below.
		while ((next = nextStarted(main)) != null && !"LoginActivity".equals(screen(next))) {
		}
		assertEquals("LoginActivity", screen(next));
	}

	/** Pulls the conversation down past its header, as a finger would. */
	private static void pull(View view) {
		// All events share one timestamp. The finger goes down at y 10, moves in 50-pixel steps
		// from 60 to 610, and lifts at 610, a drag of 600 pixels.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 60; y <= 610; y += 50) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 610, 0));
	}

	@Test
	public void aConversationPagesMarksReadAndReplies() throws Exception {
		// Twelve letters make a first page of 10 and leave 2 for the pull to load.
		for (int i = 1; i <= 12; i++) {
			letter(friend, "13800000001", "第" + i + "封", 0, "");
		}
		final TalkMessageBrowForNew talk = open(TalkMessageBrowForNew.class, "otherUser", conversationWith(friend));
		final ViewGroup letters = (ViewGroup) talk.findViewById(R.id.MessageRootLayout);
		waitFor("the first page", () -> letters.getChildCount() == 10);
		pull(talk.findViewById(R.id.sloo));
		idleFor(1000);
		waitFor("the second page", () -> letters.getChildCount() == 12);
		// Child 11 is the oldest letter, so pages load downward, and its text is drawn with six
		// leading spaces.
		assertEquals("      第1封", text(letters.getChildAt(11), R.id.contentGone));
		// Opening the conversation marks the friend's letters read, which shows as isCheck 1 in
		// the friend's own conversation list.
		waitFor("the letters read", () -> conversations(friend).getJSONObject(0).getInt("isCheck") == 1);

		talk.findViewById(R.id.layout_title_right).performClick();
		Intent reply = nextStarted(talk);
		assertEquals("NianNianActivity", screen(reply));
		assertEquals(3, reply.getIntExtra("state", 0));
		// The composer opens in state 3 with "receive" set to the signature LetterSteps puts on
		// every letter.
		assertEquals("老友", reply.getStringExtra("receive"));
	}

	@Test
	public void deleteOfferNoRecallAndTheFriendsProfile() throws Exception {
		// My letter is scheduled an hour ahead and the friend's is sent at once, so the
		// conversation shows two letters.
		letter(me, "13900000002", "明天见", 60, "");
		letter(friend, "13800000001", "好的", 0, "");
		TalkMessageBrowForNew talk = open(TalkMessageBrowForNew.class, "otherUser", conversationWith(friend));
		final ViewGroup letters = (ViewGroup) talk.findViewById(R.id.MessageRootLayout);
		waitFor("the letters", () -> letters.getChildCount() == 2);

		// The recall button stays hidden for both letters here, including my own scheduled one.
		letters.getChildAt(1).performLongClick();
		assertEquals(View.GONE, popup().findViewById(R.id.back).getVisibility());
		letters.getChildAt(0).performLongClick();
		assertEquals(View.GONE, popup().findViewById(R.id.back).getVisibility());

		letters.getChildAt(0).performLongClick();
		popup().findViewById(R.id.popbutton1).performClick();
		ShellScreens.confirm();
		// The deleted letter leaves the view at once, before the server call completes.
		assertEquals(1, letters.getChildCount());
		waitFor("the delete", () -> letters(me, friend).length() == 1);
		// The server-side delete takes my copy only: the friend still reads one letter.
		assertEquals(1, letters(friend, me).length());
		letters.getChildAt(0).performLongClick();
		popup().findViewById(R.id.popbutton1).performClick();
		ShellScreens.confirm();
		assertEquals(0, letters.getChildCount());

		talk.findViewById(R.id.noteThumbnailOther).performClick();
		// The profile screen starts only after an asynchronous step, so it is awaited rather than
		// read at once.
		waitFor("the profile", () -> shadowOf(talk).peekNextStartedActivity() != null);
		assertEquals("FriendMessageActivity", screen(nextStarted(talk)));
	}

	@Test
	public void theOlderConversationScreen() throws Exception {
		letter(friend, "13800000001", "早安", 0, "");
		letter(me, "13900000002", "下周见", 60, "");
		TalkMessageBrow talk = open(TalkMessageBrow.class, "otherUser", conversationWith(friend));
		idleFor(200);
		ListView rows = list(talk, R.id.brows_list, 2);
		waitFor("the letter read", () -> conversations(friend).getJSONObject(0).getInt("isCheck") == 1);

		View theirs = rows.getAdapter().getView(0, null, rows);
		theirs.findViewById(R.id.gone).performClick();
		// Clicking a letter's body opens a dialog with the full text, indented by two ideographic
		// spaces.
		assertEquals(1, ShellScreens.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "　　早安").size());
		theirs.findViewById(R.id.noteThumbnail).performClick();
		waitFor("the profile", () -> shadowOf(talk).peekNextStartedActivity() != null);
		assertEquals("FriendMessageActivity", screen(nextStarted(talk)));

		theirs.findViewById(R.id.gone).performLongClick();
		assertEquals(View.GONE, popup().findViewById(R.id.back).getVisibility());
		View mine = rows.getAdapter().getView(1, null, rows);
		assertEquals(View.VISIBLE, mine.findViewById(R.id.postImage1).getVisibility());
		// On my own scheduled letter, this older screen does offer recall.
		mine.findViewById(R.id.gone1).performLongClick();
		View recall = popup().findViewById(R.id.back);
		assertEquals(View.VISIBLE, recall.getVisibility());
		recall.performClick();
		ShellScreens.confirm();
		// optInt reads a missing isCancel as 0, so the wait keeps polling until the recall is
		// stored.
		waitFor("the recall", () -> letters(me, friend).getJSONObject(0).optInt("isCancel") == 1);

		theirs.findViewById(R.id.gone).performLongClick();
		popup().findViewById(R.id.popbutton1).performClick();
		ShellScreens.confirm();
		// The delete removes the friend's letter from the adapter at once, then from my server
		// view.
		assertEquals(1, rows.getAdapter().getCount());
		waitFor("the delete", () -> letters(me, friend).length() == 1);
	}

	@Test
	public void oneLetterFromTheListAndAStrangersProfile() throws Exception {
		letter(friend, "13800000001", "春天来了", 0, "");
		TalkListActivity all = open(TalkListActivity.class, "userId", id(me));
		shadowOf(list(all, R.id.noteListView, 1)).performItemClick(0);
		// follow builds the screen that the item click started.
		final TalkMessageBrowseActivity one = follow(all, TalkMessageBrowseActivity.class);
		waitFor("the letter", () -> shows(one, "春天来了"));
		assertTrue(shows(one, "老友"));
		one.findViewById(R.id.layout_title_right).performClick();
		assertEquals("NianNianActivity", screen(nextStarted(one)));

		// The stranger's sign-up leaves them signed in, so "me" is restored before the profile is
		// opened as me.
		UserAndExtendsVO stranger = ShellScreens.signUp("13700000003");
		logIn(me);
		final BrowseCheckFriendActivity profile = open(BrowseCheckFriendActivity.class, "sendUserId", id(stranger));
		waitFor("the profile", () -> shows(profile, "13700000003"));
		profile.findViewById(R.id.addFriend).performClick();
		AccountSteps.waitForToast("添加好友成功");
		// The friend search with the number prefix finds exactly one match, the stranger, so the
		// add reached the server.
		assertEquals(1, call("friend/findMyFriend", "userId", id(me), "condition", "137").getJSONArray("value").length());
	}

	@Test
	public void aLetterThatFailedToLoadOffersNoReply() throws Exception {
		// No letter with this id was ever sent, so loading it fails with the toast.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TalkMessageBrowseActivity.class)
				.putExtra("msgId", "999").putExtra("sendUserId", "0");
		TalkMessageBrowseActivity one = Robolectric.buildActivity(TalkMessageBrowseActivity.class, intent).setup().get();
		AccountSteps.waitForToast("信不存在或已撤回");
		View reply = one.findViewById(R.id.layout_title_right);
		// The reply button stays visible after the failure, but clicking it starts nothing.
		assertEquals(View.VISIBLE, reply.getVisibility());
		reply.performClick();
		assertNull(shadowOf(one).getNextStartedActivity());
	}

	@Test
	public void theLetterListOpensRowsOfLaterPages() throws Exception {
		// Each writer signs up and is left signed in, hence logIn(me) after the loop.
		for (int i = 0; i < 11; i++) {
			UserAndExtendsVO writer = ShellScreens.signUp("1370000001" + i);
			letter(writer, "13800000001", "来信" + i, 0, "");
		}
		logIn(me);
		TalkListActivity all = open(TalkListActivity.class, "userId", id(me));
		list(all, R.id.noteListView, 10);
		// loadingn loads the next page; after the 11th row arrives it is hidden, as no further
		// page exists.
		all.findViewById(R.id.loadingn).performClick();
		ListView rows = list(all, R.id.noteListView, 11);
		assertEquals(View.GONE, all.findViewById(R.id.loadingn).getVisibility());
		// Row 10 is the oldest letter, the one written first in the loop.
		shadowOf(rows).performItemClick(10);
		final TalkMessageBrowseActivity one = follow(all, TalkMessageBrowseActivity.class);
		waitFor("the letter", () -> shows(one, "来信0"));
	}

	@Test
	public void exploreReleasesTheLettersOfAMood() throws Exception {
		// With no send time and mood "4", the letter is held back, so no conversation exists yet.
		letter(friend, "13800000001", "开心的时候读", -1, "4");
		assertEquals(0, conversations(me).length());
		final ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class).setup().get();
		final ViewGroup moods = (ViewGroup) explore.findViewById(R.id.parent);
		// The first mood finds no letters and shows the empty background.
		moods.getChildAt(0).performClick();
		waitFor("nothing for fear", () -> explore.findViewById(R.id.backgroundexplo).getVisibility() == View.VISIBLE);

		// Children are indexed from 0, so child 3 is mood 4. The found view holds two children,
		// and the letter is the second.
		moods.getChildAt(3).performClick();
		final ViewGroup found = (ViewGroup) explore.findViewById(R.id.MessageRootLayout);
		waitFor("the happy letter", () -> found.getVisibility() == View.VISIBLE && found.getChildCount() == 2);
		View letter = found.getChildAt(1);
		assertEquals("      开心的时候读", text(letter, R.id.contentGone1));
		letter.performClick();
		// Reading the released letter marks it read and makes the conversation appear in my list.
		waitFor("the letter read", () -> letters(me, friend).getJSONObject(0).getInt("isCheck") == 1);
		assertEquals(1, conversations(me).length());
	}

	@Test
	public void searchLettersNotesAndFriends() throws Exception {
		// The remark, the letter text and the local note each contain the search term, so each of
		// the three result lists gets one row.
		call("friend/updateGroupRemark", "remark", "小美", "userId", id(me), "friendId", id(friend), "groupId", "0");
		letter(friend, "13800000001", "记得小美的生日", 0, "");
		// The note goes into the app's local database, not to the server.
		DocumentService.saveDocument(((AppContext) RuntimeEnvironment.getApplication()).getDatabase(), "",
				"给小美的礼物", "2024-01-01 08:00:00");
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((TextView) search.findViewById(R.id.search_home_title)).setText("小美");
		// Setting the text alone is enough to make the first list fill up; nothing else is
		// pressed.
		shadowOf(list(search, R.id.noteListView, 1)).performItemClick(0);
		assertEquals("TalkMessageBrow", screen(nextStarted(search)));
		shadowOf(list(search, R.id.search_list_2, 1)).performItemClick(0);
		assertEquals("DocumentAddActivity", screen(nextStarted(search)));
		shadowOf(list(search, R.id.search_list_3, 1)).performItemClick(0);
		assertEquals("FriendMessageActivity", screen(nextStarted(search)));
	}
}
