/*
 * Counts down to the time in cal once a second on a java.util.Timer thread. Each tick posts the
 * remaining time as text to handler in a message whose what is 0x001. Each schedule() call starts
 * another Timer.
 */
package com.brarero.broodon.util;

import android.os.Handler;
import android.os.Message;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class TimerUtil {

	Calendar cal;
	Handler handler;

	public TimerUtil(Calendar c, Handler h) {
		handler = h;
		cal = c;
	}

	public void schedule() {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				long longTime = cal.getTimeInMillis();
				long currentTime = new Date().getTime();
				long distTime=longTime-currentTime;
				// 天
				long day=distTime/1000/60/60/24;
				
				// 时
				long hour = (distTime/1000 - day * 24 * 60 * 60) / (60 * 60);
				// 分
				long minute = (distTime/1000 - day * 24 * 60 * 60 - hour * 60 * 60)
						/ 60;
				// 秒
				long second = (distTime/1000 - day * 24 * 60 * 60 - hour * 60
						* 60 - minute * 60);
				// Fields are not zero-padded, so 3723 s left gives "1:2:3". With 90061 s left, day
				// is 1 and the text becomes only "1天".
				String text=hour+":"+minute+":"+second;
				if(day>0){
					text=day+"天";
				}
				Message msg = new Message();
				msg.what = 0x001;
				// At or past the target time the message carries "" and the timer stops.
				if(distTime/1000<=0){
					msg.obj="";
					timer.cancel();
				}else{
					msg.obj = text;
				}
				
				handler.sendMessage(msg);

			}
		}, 0, 1000);
	}
}
