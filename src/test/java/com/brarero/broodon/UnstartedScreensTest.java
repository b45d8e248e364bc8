/*
 * Opens screens that nothing in the app navigates to, each built straight from an intent with the
 * extras it reads, and checks that none finishes at once. Some screens must also show a known
 * title or name. Each test gets a fresh StandInServer in a temporary folder and two registered
 * users, and the second stays signed in because signUp saves every user it signs in.
 */
package com.brarero.broodon;

import static com.brarero.broodon.AppTestSupport.idleFor;
import static com.brarero.broodon.ShellScreens.shows;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.brarero.broodon.addressBook.NewFriendActivity;
import com.brarero.broodon.day.DayTimeProtectActivity;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.notes.NotesListActivity;
import com.brarero.broodon.talk.BrowseCheckFriendActivity;
import com.brarero.broodon.talk.TalkActivity;
import com.brarero.broodon.talk.TalkListActivity;
import com.brarero.broodon.talk.TalkMessageBrowseActivity;
import com.brarero.broodon.talk.record.RecordVoiceActivity;
import com.brarero.broodon.walk.WalkListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/** Screens that no code starts (pushes, old entries) still open with the extras they read. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstantScroller.class)
public class UnstartedScreensTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private StandInServer server;
	private UserAndExtendsVO friend;

	@Before
	public void signedIn() throws Exception {
		// The server gets its own temporary folder from the rule, and setting the property points
		// the app at this server until stopServer clears it.
		server = StandInServer.start(0, folder.newFolder());
		System.setProperty("broodon.server", server.baseUrl());
		// friend is kept only for its user id. The next signUp overwrites the saved user, so the
		// screens run as the second number.
		friend = ShellScreens.signUp("13900000004");
		ShellScreens.signUp("13900000003");
	}

	@After
	public void stopServer() throws Exception {
		// let the screens' requests come back before the server goes
		for (int i = 0; i < 20; i++) {
			// Main-looper idles alternate with real sleeps, so background requests can finish and
			// their callbacks can run: 20 rounds of 50 ms each, about two seconds in all.
			idleFor(50);
			Thread.sleep(50);
		}
		System.clearProperty("broodon.server");
		server.stop();
	}

	private static Activity open(Class<? extends Activity> screen, Intent intent) {
		// setClass fills in the component, so callers build intents with extras only.
		intent.setClass(RuntimeEnvironment.getApplication(), screen);
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		// Gives startup work 200 ms of main-looper time before the check that the screen did not
		// finish itself.
		idleFor(200);
		// The screen's simple name is the failure message, so a failure names the screen that
		// closed.
		assertFalse(screen.getSimpleName(), activity.isFinishing());
		return activity;
	}

	@Test
	public void eachOpens() {
		// The id is made a string by concatenation, since the extras below are strings.
		String friendId = "" + friend.getUsers().getUserId();
		// TalkActivity gets the friend's phone number and both names; it must show the receiver's
		// name.
		assertTrue(shows(open(TalkActivity.class, new Intent().putExtra("getSendUserTel", "13900000004")
				.putExtra("getSendUserName", "小明").putExtra("receive", "小明").putExtra("send", "我")), "小明"));
		open(TalkListActivity.class, new Intent().putExtra("userId", friendId));
		open(BrowseCheckFriendActivity.class, new Intent().putExtra("sendUserId", friendId));
		open(TalkMessageBrowseActivity.class, new Intent().putExtra("msgId", "1").putExtra("sender", "小明")
				.putExtra("sendUserId", friendId).putExtra("friend_name", "小明"));
		assertTrue(shows(open(NewFriendActivity.class, new Intent()), "新的好友"));
		assertTrue(shows(open(WalkListActivity.class, new Intent()), "点｜点"));
		assertTrue(shows(open(NotesListActivity.class, new Intent()), "记｜记"));
		open(DayTimeProtectActivity.class, new Intent());
		open(RecordVoiceActivity.class, new Intent());
	}
}
