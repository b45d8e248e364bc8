/*
 * Robolectric tests of BaseMainActivity, run against a fresh StandInServer per test with an
 * account made before each one. open builds the activity and lets its delayed work run, shell
 * finds the MainFragment that holds the four tabs, and showTab taps a tab button and checks that
 * only that tab is visible. The tests cover tab switching, the dialog behind rb_talk, the
 * first-run guide, recreation, a signed-out start, the search screen and the letter popups of the
 * explore screen. InstantScroller is installed so that scroll animations end while the looper
 * drains.
 */
package com.brarero.broodon;

import static com.brarero.broodon.AppTestSupport.idleFor;
import static com.brarero.broodon.AppTestSupport.nextStarted;
import static com.brarero.broodon.AppTestSupport.screen;
import static com.brarero.broodon.AppTestSupport.waitFor;
import static com.brarero.broodon.ShellScreens.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.changniannian.broodon.R;

import com.brarero.broodon.addressBook.AddressBookFragment;
import com.brarero.broodon.addressBook.FriendSteps;
import com.brarero.broodon.addressBook.friend.FriendVO;
import com.brarero.broodon.home.ExploreActivity;
import com.brarero.broodon.home.HomeFragment;
import com.brarero.broodon.home.SearchActivity;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.notes.NotesFragment;
import com.brarero.broodon.util.FormFile;
import com.brarero.broodon.talk.BaseMainActivity;
import com.brarero.broodon.talk.LetterSteps;
import com.brarero.broodon.walk.DotFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The main shell a signed-in user reaches: four tabs, the bird dialog and the first-run guide. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstantScroller.class)
public class MainShellTest {
	/**
	 * Set in signedIn and stopped in stopServer, so each test owns one server.
	 */
	private StandInServer server;

	@Before
	public void signedIn() throws Exception {
		server = AccountSteps.startServer();
		// Every test starts from the account that ShellScreens.signUp makes for this number.
		ShellScreens.signUp("13900000001");
	}

	@After
	public void stopServer() {
		// This also clears the server property, so the next test starts from scratch.
		AccountSteps.stopServer(server);
	}

	private static BaseMainActivity open() {
		// setup() runs create, start and resume. The 200 ms idle then runs work posted with a
		// delay, before the test looks at the screen.
		BaseMainActivity activity = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
		idleFor(200);
		return activity;
	}

	private static MainFragment shell(BaseMainActivity activity) {
		// fragments holds the tabs in button order: 0 home, 1 notes, 2 walk, 3 address book, as
		// the first test checks.
		return (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	/** Taps a tab button and checks that exactly that tab is shown, with its title. */
	private static void showTab(BaseMainActivity activity, int button, int index, String title) {
		activity.findViewById(button).performClick();
		// Gives the fragment transaction time to run before visibility is read.
		idleFor(100);
		MainFragment main = shell(activity);
		for (int i = 0; i < main.fragments.size(); i++) {
			// Every tab is checked, so a tab left visible behind the new one also fails.
			assertEquals("tab " + i, i == index, main.fragments.get(i).isVisible());
		}
		assertTrue(title, shows(activity, title));
	}

	@Test
	public void tabsBirdDialogAndTheGuideOnce() throws Exception {
		final BaseMainActivity activity = open();
		// The application's latest popup window is the first-run guide; its rl_guide1 view
		// identifies it.
		PopupWindow guide = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull("the first-run guide", guide);
		assertTrue(guide.isShowing());
		assertNotNull(guide.getContentView().findViewById(R.id.rl_guide1));
		guide.dismiss();

		final MainFragment main = shell(activity);
		assertTrue(main.fragments.get(0) instanceof HomeFragment);
		assertTrue(main.fragments.get(0).isVisible());
		// a new user has no conversations yet
		waitFor("the conversations", () -> activity.findViewById(R.id.home_background).getVisibility() == View.VISIBLE);

		showTab(activity, R.id.rb_notes, 1, "记\u3021记");
		assertTrue(main.fragments.get(1) instanceof NotesFragment);
		showTab(activity, R.id.rb_walk, 2, "点〡点");
		assertTrue(main.fragments.get(2) instanceof DotFragment);
		// The walk tab fills its list from the server. The adapter being set shows that the answer
		// arrived.
		waitFor("the topics", () -> ((ListView) activity.findViewById(R.id.listView)).getAdapter() != null);
		showTab(activity, R.id.rb_task, 3, "通讯簿");
		assertTrue(main.fragments.get(3) instanceof AddressBookFragment);
		// A new account shows the default friends group once the address book has loaded.
		waitFor("the default group", () -> shows(activity, "我的好友"));
		showTab(activity, R.id.rb_home, 0, "Broodon");

		// the bird: write to someone from the contacts, or to oneself
		activity.findViewById(R.id.rb_talk).performClick();
		// rb_talk opens a dialog, not a tab, so the latest dialog is the one it just showed.
		Dialog bird = ShadowDialog.getLatestDialog();
		assertTrue(bird.isShowing());
		bird.findViewById(R.id.niantr).performClick();
		// The niantr choice must open AddressListActvity and close the dialog.
		assertEquals("AddressListActvity", screen(nextStarted(activity)));
		assertFalse(bird.isShowing());

		activity.findViewById(R.id.rb_talk).performClick();
		bird = ShadowDialog.getLatestDialog();
		bird.findViewById(R.id.nianzj).performClick();
		Intent self = nextStarted(activity);
		assertEquals("NianNianActivity", screen(self));
		// getIntExtra returns the default 0 when the extra is absent, so 5 shows it was set.
		assertEquals(5, self.getIntExtra("state", 0));
		// send must carry a FriendVO even when writing to oneself.
		assertTrue(self.getSerializableExtra("send") instanceof FriendVO);

		// the guide shows once only
		open();
		// A second open must not show another popup, so the latest popup is still the first guide.
		assertSame(guide, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	@Test
	public void aTurnedScreenKeepsOneOfEachTab() throws Exception {
		ActivityController<BaseMainActivity> controller = Robolectric.buildActivity(BaseMainActivity.class).setup();
		idleFor(200);
		showTab(controller.get(), R.id.rb_walk, 2, "点〡点");
		// recreate destroys the activity and builds a new one from its saved state, as a turned
		// screen does.
		BaseMainActivity activity = controller.recreate().get();
		idleFor(200);
		ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.tab_content);
		// Home and walk were the tabs shown before recreating. Exactly two children means the
		// restored tabs were not added a second time.
		assertEquals(2, tabs.getChildCount());
		showTab(activity, R.id.rb_notes, 1, "记\u3021记");
		int shown = 0;
		for (int i = 0; i < tabs.getChildCount(); i++) {
			shown += tabs.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		// After switching to notes, exactly one tab view may be visible.
		assertEquals(1, shown);
	}

	@Test
	public void aSignedOutUserIsSentToLogIn() throws Exception {
		// With the stored user removed, the shell must send the user straight to LoginActivity.
		UserUtil.removeUser(RuntimeEnvironment.getApplication());
		assertEquals("LoginActivity", screen(nextStarted(open())));
	}

	@Test
	public void searchShowsNoAnswerForClearedText() throws Exception {
		// Adds a friend whose name is typed below, so the search has something to find.
		FriendSteps.befriend(UserUtil.getUser(RuntimeEnvironment.getApplication()), FriendSteps.user("13900000022", "小红"));
		BaseMainActivity main = open();
		main.findViewById(R.id.seach_home).performClick();
		SearchActivity search = ShellScreens.follow(main, SearchActivity.class);
		EditText box = (EditText) search.findViewById(R.id.search_home_title);
		box.setText("小红");
		// The box is cleared right after typing. Whatever search the name started must not show
		// once the box is empty.
		box.setText("");
		// About 2 s of looper time and 2 s of real time, so a delayed search or a late worker
		// answer has time to arrive.
		for (int i = 0; i < 40; i++) {
			idleFor(50);
			Thread.sleep(50);
		}
		// The result list must stay hidden for the empty text, even after an answer for the old
		// text came in.
		assertEquals(View.GONE, search.findViewById(R.id.nianhaoyou).getVisibility());
	}

	@Test
	public void eachLetterPopupShowsItsPicturesAndPlaysItsOwnMusic() throws Exception {
		UserAndExtendsVO sender = FriendSteps.user("13900000023", "小明");
		// Letter a carries four pictures and a song; letter b carries a song only. Every part
		// uploads the same empty temporary file.
		for (String song : new String[] { "a", "b" }) {
			File file = File.createTempFile("song" + song, ".mp3");
			List<FormFile> files = new ArrayList<FormFile>();
			for (int i = 0; song.equals("a") && i < 4; i++) {
				files.add(new FormFile("image" + i + ".jpg", file, "image", "application/octet-stream"));
			}
			files.add(new FormFile("music4.mp3", file, "music", "application/octet-stream"));
			LetterSteps.letter(sender, "13900000001", "歌" + song, -1, "4", files.toArray(new FormFile[0]));
		}
		final List<String> played = new ArrayList<String>();
		// Records every data source a MediaPlayer is given and reports each track as 3000 ms long.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source.toString());
			return new ShadowMediaPlayer.MediaInfo(3000, 0);
		});
		BaseMainActivity main = open();
		main.findViewById(R.id.tansuo).performClick();
		ExploreActivity explore = ShellScreens.follow(main, ExploreActivity.class);
		((LinearLayout) explore.findViewById(R.id.parent)).getChildAt(3).performClick();
		final LinearLayout letters = (LinearLayout) explore.findViewById(R.id.MessageRootLayout);
		// The letters are filled in from the server, so the wait lasts until the first one is
		// added.
		waitFor("the letters", () -> letters.getChildCount() > 0);
		for (int i = 0; i < letters.getChildCount(); i++) {
			// Only children with a click listener open a popup; the other children are skipped.
			if (!letters.getChildAt(i).hasOnClickListeners()) continue;
			letters.getChildAt(i).performClick();
			Dialog popup = ShadowDialog.getLatestDialog();
			LinearLayout pictures = (LinearLayout) popup.findViewById(R.id.imageLayout);
			for (int k = 0; k < pictures.getChildCount(); k++) {
				assertTrue(pictures.getChildAt(k).getLayoutParams().width > 0);
			}
			popup.findViewById(R.id.bt_list_play).performClick();
			idleFor(100);
			// Each popup is dismissed before the next click, so getLatestDialog returns the new
			// one.
			popup.dismiss();
			idleFor(100);
		}
		// Two plays with two different sources show that each popup played its own music and not
		// the previous one's.
		assertEquals(2, played.size());
		assertFalse(played.get(0).equals(played.get(1)));
	}
}
