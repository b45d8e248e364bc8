/*
 * Exercises the day list, its editor, the details screen and the reminder service through the UI
 * under Robolectric. Each test gets its own StandInServer over a new temporary directory, and its
 * base URL is put into the broodon.server system property, which is cleared afterwards. pickDate,
 * pickOption and addDay drive the editor through its popups, and daysFromNow builds target moments
 * relative to now. remind and tapNotification run the reminder service and open the details screen
 * that a notification points to.
 */
package com.brarero.broodon.notes;

import static com.brarero.broodon.AppTestSupport.waitFor;
import static com.brarero.broodon.ShellScreens.back;
import static com.brarero.broodon.ShellScreens.confirm;
import static com.brarero.broodon.ShellScreens.follow;
import static com.brarero.broodon.ShellScreens.popup;
import static com.brarero.broodon.ShellScreens.shows;
import static com.brarero.broodon.ShellScreens.tap;
import static com.brarero.broodon.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.changniannian.broodon.R;

import com.brarero.broodon.addressBook.SelectFriendActivity;
import com.brarero.broodon.day.ChoiceEventActivity;
import com.brarero.broodon.day.DayDetailsActivity;
import com.brarero.broodon.day.DayEditorActivity;
import com.brarero.broodon.day.DayMainActivity;
import com.brarero.broodon.day.vo.DayVO;
import com.brarero.broodon.day.vo.HistoryVO;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.remind.RemindService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/** The days, their editor, details and reminders. */
@RunWith(RobolectricTestRunner.class)
public class DayTest {

	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		// A new temporary directory per test keeps history, users and days from one test out of
		// the next.
		server = StandInServer.start(0, Files.createTempDirectory("standin").toFile());
		System.setProperty("broodon.server", server.baseUrl());
	}

	@After
	public void stopServer() {
		server.stop();
		// Cleared so that later tests never see the URL of a server that has already stopped.
		System.clearProperty("broodon.server");
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Picks a moment in the editor's date popup, on its solar or lunar tab. */
	static void pickDate(DayEditorActivity editor, Calendar when, boolean lunar) {
		editor.findViewById(R.id.tv_remindDatetime).performClick();
		android.view.View sheet = popup();
		if (lunar) {
			sheet.findViewById(R.id.tab_lunar).performClick();
		}
		((DatePicker) sheet.findViewById(R.id.date_picker)).updateDate(when.get(Calendar.YEAR),
				when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		TimePicker time = (TimePicker) sheet.findViewById(R.id.time_picker);
		// Only hour and minute are set; the seconds of when never reach the editor.
		time.setCurrentHour(when.get(Calendar.HOUR_OF_DAY));
		time.setCurrentMinute(when.get(Calendar.MINUTE));
		sheet.findViewById(R.id.btn_confirm).performClick();
	}

	/** Picks the option at the index in the popup the field opens. */
	static void pickOption(DayEditorActivity editor, int field, int index) {
		editor.findViewById(field).performClick();
		shadowOf((ListView) popup().findViewById(R.id.option_list)).performItemClick(index);
	}

	/** Adds a day through the list screen's editor. */
	static void addDay(DayMainActivity list, String name, String event, Calendar when) {
		tap(list, "添加日子");
		DayEditorActivity editor = follow(list, DayEditorActivity.class);
		type(editor, R.id.et_userName, name);
		type(editor, R.id.et_eventName, event);
		pickDate(editor, when, false);
		pickOption(editor, R.id.tv_remindType, 0);
		pickOption(editor, R.id.tv_repeatType, 0);
		editor.findViewById(R.id.btn_save).performClick();
		back(list, editor);
	}

	/**
	 * Shifts today by days and then fixes the hour and zeroes the minute; seconds and milliseconds
	 * keep their current values. Called at 14:25:37, daysFromNow(3, 10) gives 10:00:37 three days
	 * on. Calendar.add rolls across month and year ends, and a negative days value gives a past
	 * day.
	 */
	static Calendar daysFromNow(int days, int hour) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		return c;
	}

	@Test
	public void theListItsHeadlineTodaysLunarDateAndHistory() throws Exception {
		// Only month and day, so both history entries fall on today whatever their year.
		String today = new SimpleDateFormat("MM-dd").format(new java.util.Date());
		server.addHistory("1952-" + today, "今天的事件乙");
		server.addHistory("0800-" + today, "今天的事件甲");
		DayMainActivity list = Robolectric.buildActivity(DayMainActivity.class).setup().get();
		addDay(list, "妈妈", "生日", daysFromNow(3, 10));
		addDay(list, "爸爸", "生日", daysFromNow(-2, 10));
		// With one day 3 days ahead and one 2 days past, the headline must pick the upcoming one,
		// with "还有" and a count of 3.
		assertEquals(View.VISIBLE, list.findViewById(R.id.topDayLayout).getVisibility());
		assertEquals("妈妈 生日", text(list, R.id.topDayEventName));
		assertEquals("还有", text(list, R.id.topDayFrom));
		assertEquals("3", text(list, R.id.topDayCount));
		assertTrue(shows(list, "妈妈 生日还有"));
		assertTrue(shows(list, "生日已经过去"));

		// Pattern: an optional 闰, one or more month characters, 月, then a two-character day whose
		// first character is 初, 十, 廿 or 三.
		assertTrue(text(list, R.id.today_china_date).matches("闰?[正二三四五六七八九十冬腊]+月[初十廿三][一二三四五六七八九十]"));
		final ListView history = (ListView) list.findViewById(R.id.historyListView);
		// History arrives asynchronously, so the adapter is awaited before counting.
		waitFor("history today", () -> history.getAdapter() != null);
		// The expected list is the server's own answer for today's path, so the count and every
		// hisContent must match it in order; the 0800 entry, though added second, is expected at
		// index 0.
		JSONArray expected = new JSONObject(new ServerSteps(server).call("/h/findHistoryToday" + today)).getJSONArray("value");
		assertEquals(expected.length(), history.getAdapter().getCount());
		assertEquals("今天的事件甲", ((HistoryVO) history.getAdapter().getItem(0)).getHisContent());
		for (int i = 0; i < expected.length(); i++) {
			assertEquals(expected.getJSONObject(i).getString("hisContent"), ((HistoryVO) history.getAdapter().getItem(i)).getHisContent());
		}
	}

	@Test
	public void addADayWithAFriendAnEventAndALunarDate() throws Exception {
		ServerSteps steps = new ServerSteps(server);
		// My nickname is empty, so the name in the editor can only come from the chosen friend.
		UserAndExtendsVO me = steps.register("13800000001", "");
		UserAndExtendsVO friend = steps.register("13900000002", "小美");
		steps.befriend(me, friend);
		steps.logIn(me);

		DayMainActivity list = Robolectric.buildActivity(DayMainActivity.class).setup().get();
		tap(list, "添加日子");
		DayEditorActivity editor = follow(list, DayEditorActivity.class);
		tap(editor, "通讯录");
		SelectFriendActivity friends = follow(editor, SelectFriendActivity.class);
		final ExpandableListView groups = (ExpandableListView) friends.findViewById(R.id.list);
		waitFor("the friends", () -> groups.getExpandableListAdapter() != null);
		// Clicks flat list position 1 of the friend groups; afterwards the editor must hold the
		// friend's nickname.
		groups.performItemClick(null, 1, 0);
		back(editor, friends);
		assertEquals("小美", text(editor, R.id.et_userName));

		editor.findViewById(R.id.edit_ic).performClick();
		ChoiceEventActivity events = follow(editor, ChoiceEventActivity.class);
		assertTrue(shows(events, "表白日"));
		// Index 1 in choiceEv is expected to be the 表白日 event.
		shadowOf((ListView) events.findViewById(R.id.choiceEv)).performItemClick(1);
		back(editor, events);
		assertEquals("表白日", text(editor, R.id.et_eventName));

		Calendar when = daysFromNow(10, 20);
		pickDate(editor, when, true);
		String lunar = text(editor, R.id.tv_remindDatetime);
		// daysFromNow(10, 20) gives hour 20 and minute 0, so the lunar text must end with " 20:00"
		// and start with 农历.
		assertTrue(lunar, lunar.startsWith("农历") && lunar.endsWith(" 20:00"));
		pickOption(editor, R.id.tv_remindType, 2);
		pickOption(editor, R.id.tv_repeatType, 3);
		assertEquals("提前30分钟", text(editor, R.id.tv_remindType));
		assertEquals("按月重复", text(editor, R.id.tv_repeatType));
		editor.findViewById(R.id.btn_save).performClick();
		back(list, editor);

		assertTrue(shows(list, "小美 表白日还有"));
		shadowOf((ListView) list.findViewById(R.id.listView)).performItemClick(0);
		DayDetailsActivity details = follow(list, DayDetailsActivity.class);
		DayVO saved = (DayVO) details.getIntent().getSerializableExtra("dayVO");
		// Although the date was picked on the lunar tab, the saved remindDatetime is the solar
		// moment in yyyy年MM月dd日 HH:mm, while details shows the lunar text and a count of 10.
		assertEquals(new SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(when.getTime()), saved.getRemindDatetime());
		assertEquals(lunar, text(details, R.id.tv_targetDate));
		assertEquals("10", text(details, R.id.tv_dayCount));
	}

	@Test
	public void detailsEditAndDelete() {
		DayMainActivity list = Robolectric.buildActivity(DayMainActivity.class).setup().get();
		addDay(list, "妈妈", "生日", daysFromNow(5, 9));
		shadowOf((ListView) list.findViewById(R.id.listView)).performItemClick(0);
		DayDetailsActivity details = follow(list, DayDetailsActivity.class);
		assertEquals("妈妈生日还有", text(details, R.id.tv_eventName));
		assertEquals("5", text(details, R.id.tv_dayCount));
		// 0, 9 and the colon are not pattern letters, so "09:00" passes through SimpleDateFormat
		// literally and only the date comes from the Calendar.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd 09:00").format(daysFromNow(5, 9).getTime()),
				text(details, R.id.tv_targetDate));

		details.findViewById(R.id.layout_title_right).performClick();
		// The title's right button opens a popup, and btn_edit in it starts the editor prefilled
		// with this day.
		popup().findViewById(R.id.btn_edit).performClick();
		DayEditorActivity editor = follow(details, DayEditorActivity.class);
		assertEquals("妈妈", text(editor, R.id.et_userName));
		type(editor, R.id.et_eventName, "结婚纪念日");
		editor.findViewById(R.id.btn_save).performClick();
		back(details, editor);
		assertEquals("妈妈结婚纪念日还有", text(details, R.id.tv_eventName));
		tap(details, "返回");
		back(list, details);
		assertTrue(shows(list, "妈妈 结婚纪念日还有"));

		shadowOf((ListView) list.findViewById(R.id.listView)).performItemClick(0);
		details = follow(list, DayDetailsActivity.class);
		details.findViewById(R.id.layout_title_right).performClick();
		popup().findViewById(R.id.btn_delete).performClick();
		// Deletion waits for a confirm dialog; only after confirm() do the toast and the empty
		// list appear.
		confirm();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		back(list, details);
		assertEquals(0, ((ListView) list.findViewById(R.id.listView)).getAdapter().getCount());
	}

	/** Starts the reminder service and waits for the notifications of the current minute. */
	private static List<Notification> remind(int expected) throws Exception {
		Robolectric.buildService(RemindService.class).create().startCommand(0, 1);
		final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the reminders", () -> shadowOf(nm).getAllNotifications().size() == expected);
		return shadowOf(nm).getAllNotifications();
	}

	/** The day the notification's tap opens. */
	private static DayDetailsActivity tapNotification(Notification notification) throws Exception {
		// Firing the PendingIntent records the start on the application shadow, which
		// tapNotification then reads and builds.
		notification.contentIntent.send();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(DayDetailsActivity.class, opened).setup().get();
	}

	@Test
	public void aDayDueThisMinuteIsReminded() throws Exception {
		// Waiting until before second 50 leaves enough time to add both days and run the service
		// inside the minute that Calendar.getInstance() returns; if the minute changed in between,
		// no day would be due.
		while (Calendar.getInstance().get(Calendar.SECOND) >= 50) { // a fresh minute
			Thread.sleep(100);
		}
		DayMainActivity list = Robolectric.buildActivity(DayMainActivity.class).setup().get();
		addDay(list, "爸爸", "生日", Calendar.getInstance());
		// A day due tomorrow at 08:00 must not raise a notification, hence remind(1).
		addDay(list, "奶奶", "生日", daysFromNow(1, 8));
		Notification notification = remind(1).get(0);
		assertEquals("生日，念念提醒您！", notification.tickerText.toString());
		assertEquals("爸爸生日还有", text(tapNotification(notification), R.id.tv_eventName));
	}

	@Test
	public void twoDaysDueTogetherEachOpenTheirOwnDay() throws Exception {
		// A lower limit than the single-day test leaves room to add two days within the same
		// minute.
		while (Calendar.getInstance().get(Calendar.SECOND) >= 45) { // a fresh minute
			Thread.sleep(100);
		}
		DayMainActivity list = Robolectric.buildActivity(DayMainActivity.class).setup().get();
		addDay(list, "爸爸", "生日", Calendar.getInstance());
		addDay(list, "妈妈", "相恋日", Calendar.getInstance());
		for (Notification notification : remind(2)) {
			// Removing the fixed suffix leaves the event name, and each notification must open the
			// day with that event, so the two notifications cannot share one target.
			String event = notification.tickerText.toString().replace("，念念提醒您！", "");
			assertTrue(text(tapNotification(notification), R.id.tv_eventName).endsWith(event + "还有"));
		}
	}

	@Test
	public void theEditorNeedsNameDateRemindAndRepeat() {
		DayEditorActivity editor = Robolectric.buildActivity(DayEditorActivity.class).setup().get();
		editor.findViewById(R.id.btn_save).performClick();
		assertEquals("请填写名字", ShadowToast.getTextOfLatestToast());
		type(editor, R.id.et_userName, "妈妈");
		editor.findViewById(R.id.btn_save).performClick();
		assertEquals("请选择日期", ShadowToast.getTextOfLatestToast());
		pickDate(editor, daysFromNow(1, 9), false);
		editor.findViewById(R.id.btn_save).performClick();
		assertEquals("请选择提醒方式", ShadowToast.getTextOfLatestToast());
		pickOption(editor, R.id.tv_remindType, 1);
		editor.findViewById(R.id.btn_save).performClick();
		assertEquals("请选择重复方式", ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
	}

	@Test
	public void aPastDayHeadlinesAsPassedAndAMissingServerIsSaid() throws Exception {
		// Stopping the server before the list is built makes its load fail, which the list reports
		// with the connection-failure toast.
		server.stop();
		DayMainActivity list = Robolectric.buildActivity(DayMainActivity.class).setup().get();
		// With no days yet the headline is hidden.
		assertEquals(View.GONE, list.findViewById(R.id.topDayLayout).getVisibility());
		waitFor("the failure", () -> "连接服务器异常".equals(ShadowToast.getTextOfLatestToast()));
		addDay(list, "爸爸", "生日", daysFromNow(-4, 10));
		// For a day 4 days past, the headline shows "已经过去", the count 4 and the blue_text colour.
		assertEquals("已经过去", text(list, R.id.topDayFrom));
		assertEquals("4", text(list, R.id.topDayCount));
		assertEquals(list.getResources().getColor(R.color.blue_text),
				((TextView) list.findViewById(R.id.topDayCount)).getCurrentTextColor());
	}

	@Test
	public void aLunarDayStaysLunarUntilASolarDateIsPicked() {
		DayMainActivity list = Robolectric.buildActivity(DayMainActivity.class).setup().get();
		tap(list, "添加日子");
		DayEditorActivity editor = follow(list, DayEditorActivity.class);
		type(editor, R.id.et_userName, "外婆");
		pickDate(editor, daysFromNow(20, 8), true);
		String lunar = text(editor, R.id.tv_remindDatetime);
		pickOption(editor, R.id.tv_remindType, 0);
		pickOption(editor, R.id.tv_repeatType, 0);
		editor.findViewById(R.id.btn_save).performClick();
		back(list, editor);
		shadowOf((ListView) list.findViewById(R.id.listView)).performItemClick(0);
		DayDetailsActivity details = follow(list, DayDetailsActivity.class);

		details.findViewById(R.id.layout_title_right).performClick();
		popup().findViewById(R.id.btn_edit).performClick();
		editor = follow(details, DayEditorActivity.class);
		type(editor, R.id.et_eventName, "生日");
		editor.findViewById(R.id.btn_save).performClick();
		back(details, editor);
		assertEquals(lunar, text(details, R.id.tv_targetDate));
		assertEquals("20", text(details, R.id.tv_dayCount));

		details.findViewById(R.id.layout_title_right).performClick();
		popup().findViewById(R.id.btn_edit).performClick();
		editor = follow(details, DayEditorActivity.class);
		pickDate(editor, daysFromNow(2, 8), false);
		editor.findViewById(R.id.btn_save).performClick();
		back(details, editor);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd 08:00").format(daysFromNow(2, 8).getTime()),
				text(details, R.id.tv_targetDate));
		assertEquals("2", text(details, R.id.tv_dayCount));
	}
}
