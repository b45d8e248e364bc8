/*
 * Builds a bottom popup from datetime_popup, holding a date picker, an optional 24-hour time
 * picker and solar/lunar tabs. Picker changes and tab switches all go through showLunarText, which
 * rebuilds the lunar label from getPickedCalendar, but only while the lunar tab is selected.
 * Confirm reads the same calendar, calls the listener method that matches the active tab, and then
 * dismisses. Cancel and confirm both end in dismiss, whose listener forwards onDismiss, so a
 * confirmed pick is always followed by onDismiss.
 */
package com.brarero.broodon.day;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.changniannian.broodon.R;

import com.brarero.util.ChinaDate;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Bottom popup for picking a date (and a time when asked for), on a solar tab or a lunar tab.
 * The confirm button hands the pick to the listener: onDateTimeSelect for the solar tab,
 * onLunarDateTimeSelect (solar moment as "yyyy年MM月dd日 HH:mm" plus the lunar label) for the
 * lunar tab. Any dismissal reports onDismiss.
 */
public class DateTimePopupWindow extends PopupWindow {

	public interface OnDateTimeSelectListener {
		void onDateTimeSelect(Date date);

		void onLunarDateTimeSelect(String solarDate, String lunarDate);

		void onDismiss();
	}

	private Context context;
	/**
	 * When false, the time picker is hidden and its values are never read.
	 */
	private boolean hasTime;
	/**
	 * The active tab, set only by selectTab. It controls whether the lunar label shows and which
	 * listener method confirm calls.
	 */
	private boolean isLunar = false;
	private OnDateTimeSelectListener onDateTimeSelectListener;

	private View tabLunar;
	private TextView tabSolarText;
	private TextView tabLunarText;
	private TextView lunarText;
	private DatePicker datePicker;
	private TimePicker timePicker;

	/**
	 * @param hasTime whether hour and minute are picked too (a date-only pick is at 00:00)
	 */
	public DateTimePopupWindow(Context context, boolean hasTime) {
		this(context, hasTime, true);
	}

	/**
	 * @param hasTime whether hour and minute are picked too
	 * @param lunarAllowed whether the lunar tab is offered
	 */
	public DateTimePopupWindow(Context context, boolean hasTime, boolean lunarAllowed) {
		super(context);
		this.context = context;
		this.hasTime = hasTime;

		View view = LayoutInflater.from(context).inflate(R.layout.datetime_popup, null);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setAnimationStyle(R.style.timepopwindow_anim_style);

		tabSolarText = (TextView) view.findViewById(R.id.tab_solar);
		tabLunar = view.findViewById(R.id.tab_lunar);
		// The lunar tab view is also its own label, so the same view gets both the click listener
		// and the colour change.
		tabLunarText = (TextView) tabLunar;
		lunarText = (TextView) view.findViewById(R.id.lunar_text);
		datePicker = (DatePicker) view.findViewById(R.id.date_picker);
		timePicker = (TimePicker) view.findViewById(R.id.time_picker);

		Calendar now = Calendar.getInstance();
		// Both pickers open on the current date and time, and every change refreshes the lunar
		// label.
		datePicker.init(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						showLunarText();
					}
				});
		// In 24-hour view, getCurrentHour gives 0 to 23, which passes straight into Calendar's
		// hour-of-day field.
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(now.get(Calendar.MINUTE));
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				showLunarText();
			}
		});
		timePicker.setVisibility(hasTime ? View.VISIBLE : View.GONE);

		tabSolarText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(false);
			}
		});
		tabLunar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(true);
			}
		});
		// Hiding the tab also forces the solar tab, so confirm then always reports a Date.
		if (!lunarAllowed) {
			hiddenLuar();
		}

		view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		view.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});

		// Runs on every dismissal, including outside touches (allowed by setOutsideTouchable) and
		// the back key (which the focusable popup receives).
		setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (onDateTimeSelectListener != null) {
					onDateTimeSelectListener.onDismiss();
				}
			}
		});
		// The popup starts on the solar tab, with the lunar label hidden.
		selectTab(false);
	}

	public void setOnDateTimeSelectListener(OnDateTimeSelectListener onDateTimeSelectListener) {
		this.onDateTimeSelectListener = onDateTimeSelectListener;
	}

	/**
	 * Hides the lunar tab and goes back to the solar one.
	 */
	public void hiddenLuar() {
		tabLunar.setVisibility(View.GONE);
		selectTab(false);
	}

	private void selectTab(boolean lunar) {
		isLunar = lunar;
		// The selected tab takes titlebar_color and the other tab takes black.
		tabSolarText.setTextColor(context.getResources().getColor(lunar ? R.color.black : R.color.titlebar_color));
		tabLunarText.setTextColor(context.getResources().getColor(lunar ? R.color.titlebar_color : R.color.black));
		lunarText.setVisibility(lunar ? View.VISIBLE : View.GONE);
		showLunarText();
	}

	private void showLunarText() {
		if (isLunar) {
			lunarText.setText(getLunarLabel(getPickedCalendar()));
		}
	}

	/** The picked solar moment; seconds are zero, and the time is 00:00 without the time picker. */
	private Calendar getPickedCalendar() {
		Calendar c = Calendar.getInstance();
		// clear() drops the current seconds and milliseconds, so the result is aligned exactly to
		// the minute.
		c.clear();
		int hour = 0;
		int minute = 0;
		if (hasTime) {
			hour = timePicker.getCurrentHour();
			minute = timePicker.getCurrentMinute();
		}
		// DatePicker months are 0-based like Calendar's, so they pass through unchanged.
		c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), hour, minute, 0);
		return c;
	}

	private void confirm() {
		Calendar c = getPickedCalendar();
		if (onDateTimeSelectListener != null) {
			if (isLunar) {
				// On the lunar tab, the solar moment is sent as text in the same pattern DayVO
				// uses for remindDatetime.
				String solar = new SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(c.getTime());
				onDateTimeSelectListener.onLunarDateTimeSelect(solar, getLunarLabel(c));
			} else {
				onDateTimeSelectListener.onDateTimeSelect(c.getTime());
			}
		}
		dismiss();
	}

	/**
	 * The lunar label of a solar moment, as shown on the lunar tab and handed to the listener,
	 * e.g. "农历2024年正月初一 08:00" (no time without the time picker).
	 */
	private String getLunarLabel(Calendar c) {
		int year = c.get(Calendar.YEAR);
		// Calendar months are 0-based, so the lunar lookup receives 1 to 12.
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int[] lunar = ChinaDate.solarToLunar(year, month, day);
		String label;
		if (lunar != null) {
			// Only lunar[0], the lunar year, is taken from the array; the month and day text comes
			// from getLunarDate.
			label = "农历" + lunar[0] + "年" + ChinaDate.getLunarDate(year, month, day);
		} else {
			// outside the lunar table: keep the solar date
			label = new SimpleDateFormat("yyyy年MM月dd日").format(c.getTime());
		}
		if (hasTime) {
			// The time is appended from the solar moment, since hour and minute are the same in
			// both calendars.
			label += new SimpleDateFormat(" HH:mm").format(c.getTime());
		}
		return label;
	}
}
