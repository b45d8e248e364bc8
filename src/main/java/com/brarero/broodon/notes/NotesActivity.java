/*
 * Shows the notes screen. Six tiles open the day, image, video, music, voice-record and document
 * screens for a result, and a set of counters plus a short list of day events are read from the
 * app database. Each tile uses its own request code, and onActivityResult maps that code back to a
 * boolean extra. When the extra is true, the screen reloads through initData and sends two server
 * requests whose replies go to SelectUserTaskHandler. initData can run many times because it
 * clears the day rows from the earlier call before adding new ones.
 */
package com.brarero.broodon.notes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.android.volley.Request;
import com.brarero.broodon.base.AppContext;
import com.brarero.broodon.day.DayMainActivity;
import com.brarero.broodon.day.service.DayService;
import com.brarero.broodon.day.vo.DayVO;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.notes.document.DocumentActivity;
import com.brarero.broodon.talk.VO.TalkCountVO;
import com.brarero.broodon.talk.image.ImageActivity;
import com.brarero.broodon.talk.music.MusicActivity;
import com.brarero.broodon.talk.record.RecordActivity;
import com.brarero.broodon.talk.service.TalkService;
import com.brarero.broodon.talk.video.VideoActivity;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.util.CommonUtil;
import com.brarero.util.IntervalUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotesActivity extends Activity {
	/**
	 * Day events from the latest initData call; each reload replaces the list.
	 */
	List<DayVO> dayList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notes);
		// 设置顶部样式
		TextView tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
		tvTopTitle.setText("记\u3021记");
		
		// The left title button closes the screen without setting a result.
		LinearLayout btnTitleLeft = (LinearLayout) findViewById(R.id.btn_title_left);
		btnTitleLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		//添加日事点击跳转监听
		LinearLayout dayLayout = (LinearLayout) findViewById(R.id.dayLayout);
		dayLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent noteIntent= new Intent(NotesActivity.this, DayMainActivity.class);
				// onActivityResult matches request code 14 to the isAddDay extra, and the other
				// tiles use codes 15 to 19 the same way.
				startActivityForResult(noteIntent, 14);
			}
		});
		//添加影集点击跳转监听
		LinearLayout imageLayout = (LinearLayout) findViewById(R.id.imageLayout);
		imageLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent noteIntent= new Intent(NotesActivity.this, ImageActivity.class);
				startActivityForResult(noteIntent, 15);
			}
		});
		//添加录影点击跳转监听
		LinearLayout videoLayout = (LinearLayout) findViewById(R.id.videoLayout);
		videoLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				Intent noteIntent= new Intent(NotesActivity.this, VideoActivity.class);
				startActivityForResult(noteIntent, 16);
			}
		});
		//音乐点击跳转监听
		LinearLayout musicLayout = (LinearLayout) findViewById(R.id.musicLayout);
		musicLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent noteIntent= new Intent(NotesActivity.this, MusicActivity.class);
				startActivityForResult(noteIntent, 19);
			}
		});
		//录音点击添加监听
		LinearLayout recordLayout = (LinearLayout) findViewById(R.id.recordLayout);
		recordLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent noteIntent= new Intent(NotesActivity.this, RecordActivity.class);
				startActivityForResult(noteIntent, 18);
			}
		});
		//添加文档监听
		LinearLayout documentLayout = (LinearLayout) findViewById(R.id.documentLayout);
		documentLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent noteIntent= new Intent(NotesActivity.this, DocumentActivity.class);
				startActivityForResult(noteIntent, 17);
			}
		});

		initData();
	}

	/**
	 * Fills the six counters from one TalkCountVO, then rebuilds the day list. Each count is
	 * joined to an empty string so setText gets text rather than an int, which TextView would take
	 * as a resource id.
	 */
	private void initData() {
		AppContext appContext = (AppContext) getApplicationContext();
		TalkCountVO talkCountVO = TalkService.getTalkInfo(appContext.getDatabase());
		
		TextView imageCount = (TextView) findViewById(R.id.imageCount);  
		TextView videoCount = (TextView) findViewById(R.id.videoCount);  
		TextView documentCount = (TextView) findViewById(R.id.documentCount);  
		TextView voiceCount = (TextView) findViewById(R.id.voiceCount);  
		TextView musicCount = (TextView) findViewById(R.id.musicCount);
		TextView dayCount = (TextView) findViewById(R.id.dayCount); 
		
		imageCount.setText(""+talkCountVO.getImageCount());
		videoCount.setText(""+talkCountVO.getVideoCount());
		documentCount.setText(""+talkCountVO.getDocumentCount());
		voiceCount.setText(""+ talkCountVO.getVoiceCount());
		musicCount.setText(""+ talkCountVO.getMusicCount());
		dayCount.setText(""+talkCountVO.getDayCount());
		
		// Any exception while loading or building rows is printed and logged, and the rows added
		// up to that point stay on screen.
		try{
			LinearLayout dayListLayout = (LinearLayout) findViewById(R.id.dayListLayout);
			// Keeps the first child and drops the rows from an earlier call, so a reload does not
			// duplicate them; with 4 children, removeViews(1, 3) leaves only the first.
			if (dayListLayout.getChildCount() > 1) {
				dayListLayout.removeViews(1, dayListLayout.getChildCount()-1);
			}			
			dayList = DayService.getDayList(appContext.getDatabase(), 3);
			for (int i = 0; i < dayList.size(); i++) {
				View dayItemView = View.inflate(this, R.layout.day_item, null);
				TextView tv_eventName = (TextView) dayItemView.findViewById(R.id.tv_eventName);
				TextView tv_dayNum = (TextView) dayItemView.findViewById(R.id.tv_dayNum);
				
				final DayVO dayVO = dayList.get(i);
				Log.i("datetime1", CommonUtil.getCurrentDateTime("yyyy年MM月dd日 HH:mm"));
				Log.i("datetime1", dayVO.getRemindDatetime());
				// daysBetween gets the current time and the event's remind time, both in the
				// pattern passed as the third argument; the sign of its result picks the branch
				// below.
				int dayNum = IntervalUtil.daysBetween(CommonUtil.getCurrentDateTime("yyyy年MM月dd日 HH:mm"), dayVO.getRemindDatetime(), "yyyy年MM月dd日 HH:mm");
				// A non-negative dayNum shows the user name and the days left in red. A negative
				// one shows only the event name as past, in blue, with the sign dropped, so -5 is
				// shown as 5.
				if (dayNum >= 0) {
					tv_eventName.setText(dayVO.getUsername()+" "+dayVO.getEventName()+"还有");
					tv_dayNum.setText(dayNum+"");
					tv_dayNum.setTextColor(getResources().getColor(R.color.red));
				}
				else{
					tv_eventName.setText(dayVO.getEventName()+"已经过去");
					tv_dayNum.setText(""+dayNum*-1);
					tv_dayNum.setTextColor(getResources().getColor(R.color.blue_text));
				}
			
				dayListLayout.addView(dayItemView);
			}
			
		}catch (Exception e) {
			e.printStackTrace();
			Log.e("notes", e.getMessage());
		}
	}

		
	/**
	 * Posts the user id and value 5 to the checkType1 endpoint; the reply goes to a new
	 * SelectUserTaskHandler that points back at this activity.
	 */
	private void initwork() {
		RequestUtil requestUtil = new RequestUtil();
		Map<String, String> params = new HashMap<String, String>();
		SelectUserTaskHandler selectUserTaskHandler = new SelectUserTaskHandler(
				this);
		params.put("userId",UserUtil.getUser(this).getUsers().getUserId() + "");
		params.put("value", "5");
		String tempUrl = "https://app.service.example/task/checkType1";
		requestUtil.request(tempUrl, Request.Method.POST, params, null,selectUserTaskHandler, this);

	}

	/**
	 * Same request as initwork, but it sends value 11 to the checkType2 endpoint.
	 */
	private void initwork2() {
		RequestUtil requestUtil = new RequestUtil();
		Map<String, String> params = new HashMap<String, String>();
		SelectUserTaskHandler selectUserTaskHandler = new SelectUserTaskHandler(
				this);
		params.put("userId",UserUtil.getUser(this).getUsers().getUserId() + "");
		params.put("value", "11");
		String tempUrl = "https://app.service.example/task/checkType2";
		requestUtil.request(tempUrl, Request.Method.POST, params, null,selectUserTaskHandler, this);

	}		

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result other than RESULT_OK, such as a back press, changes nothing. Each request code
		// reads the boolean extra of its own screen, and an unknown code leaves isUpdate false.
		if (resultCode == RESULT_OK) {
			boolean isUpdate = false;
			if (requestCode == 14) {
				//添加日事
				isUpdate = data.getExtras().getBoolean("isAddDay");
			}
			else if (requestCode == 15) {
				//添加影集
				isUpdate = data.getExtras().getBoolean("isAddImage");
				
			}
			else if (requestCode == 19) {
				//添加音乐
				isUpdate = data.getExtras().getBoolean("isAddMusic");
				
			}
			else if (requestCode == 18) {
				//添加录音
				isUpdate = data.getExtras().getBoolean("isAddVoice");
				
			}
			else if (requestCode == 16) {
				//添加录影
				isUpdate = data.getExtras().getBoolean("isAddVideo");
				
			}
			else if (requestCode == 17) {
				//添加文档
				isUpdate = data.getExtras().getBoolean("isAddDocument");				
			}
			
			// Local counts and rows are reloaded first, then the two server requests are sent.
			if (isUpdate) {
				initData();
				initwork();
				initwork2();
			}
		}
	}
	
	/**
	 * Holds the activity only through a WeakReference, so a pending reply does not keep a finished
	 * activity in memory. handleMessage returns for every msg.what value without touching the
	 * activity.
	 */
	static class SelectUserTaskHandler extends Handler {
		WeakReference<NotesActivity> mActivity;

		SelectUserTaskHandler(NotesActivity activity) {

			mActivity = new WeakReference<NotesActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			NotesActivity theActivity = mActivity.get();
			switch (msg.what) {
			default:
				return;
			}
		}
	}
}
