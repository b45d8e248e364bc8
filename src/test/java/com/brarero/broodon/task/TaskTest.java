/*
 * Checks the task centre. Before each test a local server is started and a new account is signed
 * up; after each test the server is stopped. open() reaches TaskActivity through the personal
 * centre and waits until the new-user list has 5 rows and the daily list 6. The tests check each
 * row's text, icon and done state, that signing in marks its row done, and which screen each row
 * starts.
 */
package com.brarero.broodon.task;

import static com.brarero.broodon.AppTestSupport.nextStarted;
import static com.brarero.broodon.AppTestSupport.screen;
import static com.brarero.broodon.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.AccountSteps;
import com.brarero.broodon.InstantScroller;
import com.brarero.broodon.ShellScreens;
import com.brarero.broodon.mymessage.MymessageActivity;
import com.brarero.broodon.walk.DotActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The task centre: the new-user and daily tasks with their state, signing in, and where each row leads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstantScroller.class)
public class TaskTest {
	/**
	 * A new server runs per test, so task state never carries over between tests.
	 */
	private StandInServer server;

	@Before
	public void signedIn() throws Exception {
		server = AccountSteps.startServer();
		// Signing up completes the registration task, which is why new-user row 0 reads done.
		ShellScreens.signUp("13900000009");
	}

	@After
	public void stopServer() {
		AccountSteps.stopServer(server);
	}

	/** Opens the task centre from the personal centre, once both lists are in. */
	private static TaskActivity open() throws Exception {
		MymessageActivity centre = Robolectric.buildActivity(MymessageActivity.class).setup().get();
		ShellScreens.tap(centre, "我的任务");
		final TaskActivity tasks = ShellScreens.follow(centre, TaskActivity.class);
		nextStarted(centre);
		// Both lists fill asynchronously from the server, so the test polls until they reach their
		// full 5 and 6 rows before reading them.
		waitFor("the tasks", () -> tasks.newHandListView.getChildCount() == 5 && tasks.dailyListView.getChildCount() == 6);
		return tasks;
	}

	private static String text(ListView list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	private static int icon(ListView list, int row) {
		ImageView icon = (ImageView) list.getChildAt(row).findViewById(R.id.taskScoreOrPowerImg);
		// The drawable is compared by the resource it was made from, since the two lists use
		// different icons.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theTaskCentreListsTheTasksAndSignsIn() throws Exception {
		final TaskActivity tasks = open();
		ListView newHand = tasks.newHandListView;
		assertEquals("注册Broodon", text(newHand, 0, R.id.taskContent));
		assertEquals("10", text(newHand, 0, R.id.taskScoreOrPower));
		assertEquals(R.drawable.jinyanzhi_icon_03, icon(newHand, 0));
		assertEquals("已完成", text(newHand, 0, R.id.isFinish));
		assertEquals("未完成", text(newHand, 1, R.id.isFinish));

		final ListView daily = tasks.dailyListView;
		assertEquals("每日签到", text(daily, 0, R.id.taskContent));
		assertEquals("5", text(daily, 0, R.id.taskScoreOrPower));
		assertEquals(R.drawable.nianli_icon_03, icon(daily, 0));
		assertEquals("未完成", text(daily, 0, R.id.isFinish));
		shadowOf(daily).performItemClick(0);
		// Sign-in is confirmed by the toast, after which the row is re-rendered as done.
		waitFor("the sign-in", () -> "签到成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("已完成", text(daily, 0, R.id.isFinish));
		// A freshly opened centre also shows it done, so the state comes back from the server.
		assertEquals("已完成", text(open().dailyListView, 0, R.id.isFinish));
	}

	@Test
	public void eachRowOpensItsScreen() throws Exception {
		TaskActivity tasks = open();
		// Row 0, the finished registration, is expected to start no screen.
		String[] newHand = {null, "MydatasActivity", "RealNameAuthenticationActivity", "AddressListActvity", "NotesActivity"};
		for (int row = 0; row < newHand.length; row++) {
			shadowOf(tasks.newHandListView).performItemClick(row);
			assertEquals("new-user row " + row, newHand[row], screen(nextStarted(tasks)));
		}
		// Daily rows are checked from 1, since clicking row 0 signs in instead; the array index is
		// row minus one.
		String[] daily = {"DotActivity", "DotActivity", "AddressListActvity", "AddressListActvity", "NotesActivity"};
		Intent topicsScreen = null;
		for (int row = 1; row <= daily.length; row++) {
			shadowOf(tasks.dailyListView).performItemClick(row);
			Intent next = nextStarted(tasks);
			assertEquals("daily row " + row, daily[row - 1], screen(next));
			// The intent from daily row 1 is kept so the topics screen can be built with its
			// extras.
			topicsScreen = row == 1 ? next : topicsScreen;
		}

		DotActivity topics = Robolectric.buildActivity(DotActivity.class, topicsScreen).setup().get();
		final ListView list = (ListView) topics.findViewById(R.id.listView);
		// The topics list loads asynchronously, and the test waits for all 6 rows before pressing
		// the title's left button, which must finish the screen.
		waitFor("the topics", () -> list.getChildCount() == 6);
		topics.findViewById(R.id.btn_title_left).performClick();
		assertTrue(topics.isFinishing());
	}
}
