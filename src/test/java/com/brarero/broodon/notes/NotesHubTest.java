/*
 * Checks the notes hub of the main shell after seeding the app's SQLite database directly through
 * the service classes: one image, two videos, three voices, four music rows and four days spread
 * around today. Each test signs a fresh number up against a StandInServer that is started before
 * the test and stopped after it. The hub's counts and its day list are read from the shell's
 * window. The test then writes a text note through DocumentActivity and DocumentAddActivity,
 * returns to the shell to see the document count rise, polls the task centre until the notes tasks
 * show as done, and opens the hub from that task as its own NotesActivity.
 */
package com.brarero.broodon.notes;

import static com.brarero.broodon.AppTestSupport.idleFor;
import static com.brarero.broodon.AppTestSupport.waitFor;
import static com.brarero.broodon.ShellScreens.back;
import static com.brarero.broodon.ShellScreens.follow;
import static com.brarero.broodon.ShellScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.AccountSteps;
import com.brarero.broodon.InstantScroller;
import com.brarero.broodon.ShellScreens;
import com.brarero.broodon.base.AppContext;
import com.brarero.broodon.day.service.DayService;
import com.brarero.broodon.day.vo.DayVO;
import com.brarero.broodon.notes.document.DocumentActivity;
import com.brarero.broodon.notes.document.DocumentAddActivity;
import com.brarero.broodon.talk.BaseMainActivity;
import com.brarero.broodon.talk.service.ImageService;
import com.brarero.broodon.talk.service.MusicService;
import com.brarero.broodon.talk.service.VideoService;
import com.brarero.broodon.talk.service.VoiceService;
import com.brarero.broodon.task.TaskActivity;
import com.brarero.util.CommonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import standin.StandInServer;

/** The notes hub in the main shell: counts, the next days, and the notes tasks after a change. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstantScroller.class)
public class NotesHubTest {
	private StandInServer server;

	@Before
	public void signedIn() throws Exception {
		server = AccountSteps.startServer();
		ShellScreens.signUp("13900000002");
	}

	@After
	public void stopServer() {
		AccountSteps.stopServer(server);
	}

	/**
	 * Saves a birthday day for the given name, dated daysFromToday from now. Fixing the hour at 12
	 * leaves only the date, plus the minutes of the current time, to vary with the offset.
	 */
	private static void day(SQLiteDatabase db, String name, int daysFromToday) {
		Calendar at = Calendar.getInstance();
		at.set(Calendar.HOUR_OF_DAY, 12);
		at.add(Calendar.DATE, daysFromToday);
		DayVO day = new DayVO();
		day.setUsername(name);
		day.setEventName("生日");
		day.setDatetimeType(1);
		// The remind time is stored as text formatted with the year年month月day日 HH:mm pattern, not
		// as a timestamp.
		day.setRemindDatetime(new SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(at.getTime()));
		day.setRemindType("不提醒");
		day.setRepeatType("不重复");
		DayService.saveDay(db, day);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The "已完成"/"未完成" label of a task row. */
	private static String state(ListView list, int row) {
		// Asks the adapter to build a fresh row view for the position, with no recycled view, and
		// reads its isFinish label, so the row need not be on screen.
		return text(list.getAdapter().getView(row, null, list), R.id.isFinish);
	}

	@Test
	public void countsTheNextDaysAndTheNotesTasksAfterAChange() throws Exception {
		// Seeding goes through the same database object the application holds, so the shell reads
		// these rows when it loads.
		SQLiteDatabase db = ((AppContext) RuntimeEnvironment.getApplication()).getDatabase();
		String now = CommonUtil.getCurrentDateTime();
		ImageService.saveImage(db, "/sdcard/a.jpg&", "花", now);
		for (int i = 0; i < 2; i++) {
			VideoService.saveVideo(db, "/sdcard/a.mp4", "海", now);
		}
		for (int i = 0; i < 3; i++) {
			VoiceService.saveVoice(db, "/sdcard/a.amr", "歌", 0, now);
		}
		for (int i = 0; i < 4; i++) {
			MusicService.saveMusic(db, "/sdcard/a.mp3", "曲", "月亮", "邓丽君", now);
		}
		day(db, "甲", -30);
		day(db, "乙", -10);
		day(db, "丙", 3);
		day(db, "丁", 20);

		BaseMainActivity main = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
		idleFor(200);
		main.findViewById(R.id.rb_notes).performClick();
		idleFor(100);
		// The counts equal the loop totals above. No document has been written yet, so
		// documentCount starts at 0, and all four days are counted whichever side of today they
		// fall on.
		assertEquals("1", text(main.getWindow().getDecorView(), R.id.imageCount));
		assertEquals("2", text(main.getWindow().getDecorView(), R.id.videoCount));
		assertEquals("3", text(main.getWindow().getDecorView(), R.id.voiceCount));
		assertEquals("4", text(main.getWindow().getDecorView(), R.id.musicCount));
		assertEquals("0", text(main.getWindow().getDecorView(), R.id.documentCount));
		assertEquals("4", text(main.getWindow().getDecorView(), R.id.dayCount));
		// the three latest days after the fixed heading, latest first
		ViewGroup days = (ViewGroup) main.findViewById(R.id.dayListLayout);
		// With days at -30, -10, +3 and +20, the three kept are +20, +3 and -10. 丁 shows 20 with
		// 还有, 丙 follows, and 乙 shows 10 with 已经过去, so past days show their distance without a
		// sign. 甲 at -30 is dropped.
		assertEquals(4, days.getChildCount());
		assertEquals("丁 生日还有", text(days.getChildAt(1), R.id.tv_eventName));
		assertEquals("20", text(days.getChildAt(1), R.id.tv_dayNum));
		assertEquals("丙 生日还有", text(days.getChildAt(2), R.id.tv_eventName));
		assertEquals("乙 生日已经过去", text(days.getChildAt(3), R.id.tv_eventName));
		assertEquals("10", text(days.getChildAt(3), R.id.tv_dayNum));

		// write a text note from the hub; coming back reloads it
		tap(main, "笔记");
		DocumentActivity notes = follow(main, DocumentActivity.class);
		tap(notes, "写笔记");
		DocumentAddActivity add = follow(notes, DocumentAddActivity.class);
		((EditText) add.findViewById(R.id.document_desc)).setText("买花");
		tap(add, "保存");
		back(notes, add);
		tap(notes, "返回");
		back(main, notes);
		// Back on the shell the document count reads 1. The day list still holds four children, so
		// the reload rebuilds the list instead of appending to it.
		assertEquals("1", text(main.getWindow().getDecorView(), R.id.documentCount));
		assertEquals(4, days.getChildCount());

		// the task centre shows the first note (new-user row 4) and today's note (daily row 5) done
		final TaskActivity[] tasks = new TaskActivity[1];
		waitFor("the notes tasks", () -> {
			// A fresh TaskActivity is built on every poll, so each attempt reads the task state
			// again instead of an earlier, unfinished load.
			tasks[0] = Robolectric.buildActivity(TaskActivity.class).setup().get();
			final ListView daily = (ListView) tasks[0].findViewById(R.id.dailyListView);
			// The lists fill after setup() returns, so each poll first waits for the daily adapter
			// to exist.
			waitFor("the task lists", () -> daily.getAdapter() != null);
			ListView newHand = (ListView) tasks[0].findViewById(R.id.newHandListView);
			// New-user row 1 must still read unfinished on every poll. This shows that the done
			// labels checked below are not simply set on every row.
			assertEquals("未完成", state(newHand, 1));
			return "已完成".equals(state(newHand, 4)) && "已完成".equals(state(daily, 5));
		});

		// the notes task opens the hub as a screen of its own, with the same counts
		shadowOf((ListView) tasks[0].findViewById(R.id.newHandListView)).performItemClick(4);
		NotesActivity hub = follow(tasks[0], NotesActivity.class);
		assertEquals("1", text(hub.getWindow().getDecorView(), R.id.documentCount));
		assertEquals("4", text(hub.getWindow().getDecorView(), R.id.musicCount));
		assertEquals(4, ((ViewGroup) hub.findViewById(R.id.dayListLayout)).getChildCount());
	}
}
