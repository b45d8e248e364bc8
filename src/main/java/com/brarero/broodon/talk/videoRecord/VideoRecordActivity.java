/*
 * Records a video while the shoot button is held and returns the clip's absolute path to the
 * calling screen as an OK result under "recordVideoPath". Pressing starts the recorder. Releasing,
 * cancelling, or the recorder's own finish callback posts the path through the handler, which
 * calls finishActivity on the main thread. A hold whose count is 1 or less deletes the file and
 * stops the recorder instead. isFinish is cleared in onSaveInstanceState and set again in
 * onResume, so a path that arrives while state is saved does not end the screen.
 */
package com.brarero.broodon.talk.videoRecord;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.changniannian.broodon.R;

import com.brarero.broodon.base.BaseActivity;

public class VideoRecordActivity extends BaseActivity {

    private VideoRecordView mRecorderView;
    private Button mShootBtn;
    /**
     * Gate read by finishActivity: true from creation and after each onResume, and false once
     * instance state has been saved.
     */
    private boolean isFinish = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_recorder);
        TextView tv_title =(TextView)findViewById(R.id.tv_top_title);
        tv_title.setText("");
        LinearLayout btn_title_left =(LinearLayout)findViewById(R.id .btn_title_left);
        btn_title_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving through the back button discards any clip file already created, then
                // closes without setting a result.
                if(mRecorderView!=null){
                    if(mRecorderView.getmVecordFile()!=null)
                        mRecorderView.getmVecordFile().delete();
                }
                finish();
            }
        });
        mRecorderView = (VideoRecordView) findViewById(R.id.movieRecorderView);
        mShootBtn = (Button) findViewById(R.id.shoot_button);
        mShootBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // DOWN starts recording. The listener's no-argument callback is the path taken
                // when the recorder ends the take itself.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    try {
                        mRecorderView.record(new VideoRecordView.OnRecordFinishListener() {

                            @Override
                            public void onRecordFinish(String recordVideoPath) {

                            }

                            @Override
                            public void onRecordFinish() {

                                // The recorder stopped at its longest length; the clip's path goes on as on release.
                                Message message = new Message();
                                message.getData().putString("recordVideoPath", mRecorderView.getmVecordFile().getAbsolutePath());
                                handler.sendMessage(message);

                            }

                        });
                    } catch (Exception e) {
                        Log.e("videoRecord", e.getMessage());
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                    try {
                        // A count of 2 or more keeps the clip. For example, a count of 1 deletes
                        // the file, stops the recorder and shows the too-short toast, and the
                        // screen stays open.
                        if (mRecorderView.getTimeCount() > 1) {
                            Message message = new Message();
                            message.getData().putString("recordVideoPath", mRecorderView.getmVecordFile().getAbsolutePath());
                            handler.sendMessage(message);
                        } else {

                            if (mRecorderView.getmVecordFile() != null) {
                                mRecorderView.getmVecordFile().delete();
                            }
                            mRecorderView.stop();
                            Toast.makeText(VideoRecordActivity.this, "视频录制时间太短", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Returning true consumes every event, so the button keeps receiving the UP or
                // CANCEL that follows its DOWN.
                return true;
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        isFinish = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stopping here and clearing the gate means a later message reaching finishActivity sets
        // no result until onResume sets the gate again.
        isFinish = false;
        mRecorderView.stop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void finishActivity(String recordVideoPath) {
        if (isFinish) {
            mRecorderView.stop();
            Intent intent = new Intent();
            intent.putExtra("recordVideoPath", recordVideoPath);
            setResult(RESULT_OK, intent);
            finish();
        }
    }


    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper. Its
     * messages carry only the path string.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            String recordVideoPath = msg.getData().getString("recordVideoPath");
            finishActivity(recordVideoPath);
        }

    };
}
