/*
 * Starts a Timer in onCreate that fires immediately and then every 60 seconds. Each tick sends
 * message 1 to a fresh RemindHandler bound to the main looper, which only logs a line. onDestroy
 * cancels the timer, so it relies on onCreate having created it.
 */
package com.brarero.broodon.remind;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class RemindService1 extends Service

{
    Timer timer;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override

    public void onCreate() {

        super.onCreate();
        timer = new Timer();
        timer.schedule(new Work(), 0, 60 * 1000);

    }

    @Override
    public void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {

        super.onStart(intent, startId);

    }




    class Work extends TimerTask
    {
        public void run()
        {
            Message message=new Message();
            message.what=1;
            // Each tick builds a new handler on the main looper, so handleMessage runs on the main
            // thread rather than the timer thread.
            RemindHandler handler=new RemindHandler(RemindService1.this);
            handler.sendMessage(message);
        }
    }

    static class RemindHandler extends Handler {

        // 创建弱引用，防止内存泄露
        WeakReference<RemindService1> mService;

        RemindHandler(RemindService1 service) {

            // The main looper is passed explicitly because the timer thread that constructs this
            // handler has no looper of its own.
            super(Looper.getMainLooper());
            mService = new WeakReference<RemindService1>(service);

        }

        public void handleMessage(Message msg) {

            RemindService1 service = mService.get(); // 通过弱引用获取服务对象
            super.handleMessage(msg);
            if (msg.what==1)
            {
                Log.i("提醒","正在查询是否有广播。。。。。");
            }

        }
    }

}
