package com.brarero.broodon.notes;

import static com.brarero.broodon.AppTestSupport.waitFor;
import static com.brarero.broodon.notes.Screens.back;
import static com.brarero.broodon.notes.Screens.confirm;
import static com.brarero.broodon.notes.Screens.follow;
import static com.brarero.broodon.notes.Screens.popup;
import static com.brarero.broodon.notes.Screens.shows;
import static com.brarero.broodon.notes.Screens.tap;
import static com.brarero.broodon.notes.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.changniannian.broodon.R;

import com.brarero.broodon.day.DayDetailsActivity;
import com.brarero.broodon.day.DayEditorActivity;
import com.brarero.broodon.day.DayMainActivity;
import com.brarero.broodon.day.vo.DayVO;
import com.brarero.broodon.remind.RemindService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/** Jobs e-h: the days, their editor, details and reminders. */
@RunWith(RobolectricTestRunner.class)
public class DayTest {

	@Before
	public void noServerYet() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("broodon.server", "http://127.0.0.1:" + socket.getLocalPort());
		}
	}

	@After
	public void clearServer() {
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

	static Calendar daysFromNow(int days, int hour) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		return c;
	}

	@Test
	public void detailsEditAndDelete() {
		DayMainActivity list = Robolectric.buildActivity(DayMainActivity.class).setup().get();
		addDay(list, "妈妈", "生日", daysFromNow(5, 9));
		shadowOf((ListView) list.findViewById(R.id.listView)).performItemClick(0);
		DayDetailsActivity details = follow(list, DayDetailsActivity.class);
		assertEquals("妈妈生日还有", text(details, R.id.tv_eventName));
		assertEquals("5", text(details, R.id.tv_dayCount));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd 09:00").format(daysFromNow(5, 9).getTime()),
				text(details, R.id.tv_targetDate));

		details.findViewById(R.id.layout_title_right).performClick();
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
		notification.contentIntent.send();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(DayDetailsActivity.class, opened).setup().get();
	}

	@Test
	public void aDayDueThisMinuteIsReminded() throws Exception {
		waitFor("a fresh minute", () -> Calendar.getInstance().get(Calendar.SECOND) < 50);
		DayMainActivity list = Robolectric.buildActivity(DayMainActivity.class).setup().get();
		addDay(list, "爸爸", "生日", Calendar.getInstance());
		addDay(list, "奶奶", "生日", daysFromNow(1, 8));
		Notification notification = remind(1).get(0);
		assertEquals("生日，念念提醒您！", notification.tickerText.toString());
		assertEquals("爸爸生日还有", text(tapNotification(notification), R.id.tv_eventName));
	}

	@Test
	public void twoDaysDueTogetherEachOpenTheirOwnDay() throws Exception {
		waitFor("a fresh minute", () -> Calendar.getInstance().get(Calendar.SECOND) < 45);
		DayMainActivity list = Robolectric.buildActivity(DayMainActivity.class).setup().get();
		addDay(list, "爸爸", "生日", Calendar.getInstance());
		addDay(list, "妈妈", "相恋日", Calendar.getInstance());
		for (Notification notification : remind(2)) {
			String event = notification.tickerText.toString().replace("，念念提醒您！", "");
			assertTrue(text(tapNotification(notification), R.id.tv_eventName).endsWith(event + "还有"));
		}
	}
}
