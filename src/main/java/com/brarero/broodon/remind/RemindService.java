/*
 * Polls once a minute for days whose remind time falls in the current minute, and posts a
 * status-bar notification for each one. onStartCommand starts a Timer whose Work task only sends
 * message 1 to handler. The handler was created on the thread that built the service, and it runs
 * the date query against the app database and builds the notifications there. nm is fetched in
 * onCreate, and pd is overwritten for every notification posted.
 */
package com.brarero.broodon.remind;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import cn.changniannian.broodon.R;

import com.brarero.broodon.base.AppContext;
import com.brarero.broodon.day.DayDetailsActivity;
import com.brarero.broodon.day.service.DayService;
import com.brarero.broodon.day.vo.DayVO;
import com.brarero.util.CommonUtil;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RemindService extends Service {
	private static final String TAG = "RemindService";

	private NotificationManager nm;
	/**
	 * Offset added to each day id to form the notification id: day 5 posts as 115, and a later
	 * reminder for the same day replaces the earlier one.
	 */
	private int Notification_ID_BASE = 110;

	private PendingIntent pd;
	private Timer timer;

	@Override
	public void onCreate() {
		Log.i(TAG, "RemindService-onCreate");
		super.onCreate();
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "RemindService-onStart");
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "RemindService-onStartCommand");
		// Cancel any earlier timer so that repeated start requests leave only one polling loop
		// running.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		// First run happens immediately, then every 60 seconds.
		timer.schedule(new Work(), 0, 60 * 1000);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "RemindService-onBind");
		return null;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "RemindService-onDestroy");
		// Stops polling; otherwise the timer thread would keep posting to handler after the
		// service is destroyed.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	class Work extends TimerTask {
		public void run() {
			Message message = new Message();
			message.what = 1;
			// Hands off to handler so the query and notifications run on the handler's thread
			// instead of the timer thread.
			handler.sendMessage(message);
		}
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				AppContext appContext = (AppContext) getApplicationContext();
				Date currentDate = CommonUtil.getCurrentDate();
				String startDate = CommonUtil.formatDate(currentDate,
						"yyyy年MM月dd日 HH:mm");
				// Start is formatted before the date is moved one minute ahead. At 08:30:15 the
				// window is 08:30 to 08:31, at minute precision.
				currentDate.setTime(currentDate.getTime() + 60 * 1000);
				String endDate = CommonUtil.formatDate(currentDate,
						"yyyy年MM月dd日 HH:mm");
				List<DayVO> list = DayService.getDayList(
						appContext.getDatabase(), startDate, endDate);
				if (list != null && list.size() > 0) {
					for (int i = 0; i < list.size(); i++) {
						DayVO dayVO = list.get(i);
						Notification baseNF = new Notification();
						baseNF.icon = R.drawable.ic_launcher;
						baseNF.tickerText = dayVO.getEventName() + "，念念提醒您！";// 提示滚动文本
						baseNF.defaults |= Notification.DEFAULT_SOUND; // 提醒的声音
						baseNF.flags |= Notification.FLAG_AUTO_CANCEL;// 自动消除

						Intent intent = new Intent(RemindService.this,
								DayDetailsActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("dayVO", dayVO);
						intent.putExtras(bundle);
						// The day id is the request code, so each day keeps its own PendingIntent,
						// and FLAG_UPDATE_CURRENT refreshes its dayVO extra.
						pd = PendingIntent.getActivity(RemindService.this, dayVO.getDayId(),
								intent, PendingIntent.FLAG_UPDATE_CURRENT);
						baseNF.setLatestEventInfo(RemindService.this,
								dayVO.getRemindDatetime() + " "
										+ dayVO.getEventName(), "念念", pd);// 提示标题，与展开时事件列表提示
						nm.notify(Notification_ID_BASE + dayVO.getDayId(), baseNF);
					}
				}
			}
		}
	};
}
