/*
 * Shows the same notes screen as a fragment inside a host activity. Six tiles launch the content
 * screens for a result, and a set of counters plus a day-event list come from the app database.
 * Results arrive in this fragment's onActivityResult because the fragment starts the activities
 * itself. A true update flag reloads the view, sends two server requests and broadcasts an update
 * notice. Each day row also opens DayDetailsActivity with request code 22, so edits and deletions
 * there trigger the same reload.
 */
package com.brarero.broodon.notes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.android.volley.Request;
import com.brarero.broodon.base.AppContext;
import com.brarero.broodon.base.BaseFragment;
import com.brarero.broodon.day.DayDetailsActivity;
import com.brarero.broodon.day.DayMainActivity;
import com.brarero.broodon.day.service.DayService;
import com.brarero.broodon.day.vo.DayVO;
import com.brarero.broodon.home.HomeFragment;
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

public class NotesFragment extends BaseFragment {
	List<DayVO> dayList;
	/**
	 * Root view inflated in onCreateView; initData looks up every widget through it, so it must be
	 * set before initData runs.
	 */
	View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_notes, container, false);

		// 设置顶部样式
		TextView tvTopTitle = (TextView) view.findViewById(R.id.tv_top_title);
		tvTopTitle.setText("记\u3021记");

		LinearLayout btnTitleLeft = (LinearLayout) view.findViewById(R.id.btn_title_left);
		// INVISIBLE rather than GONE keeps the button's space in the layout, so the rest of the
		// title bar does not shift.
		btnTitleLeft.setVisibility(View.INVISIBLE);

		// 添加日事点击跳转监听
		LinearLayout dayLayout = (LinearLayout) view.findViewById(R.id.dayLayout);
		dayLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent noteIntent = new Intent(getActivity(),
						DayMainActivity.class);
				// Calling the fragment's own startActivityForResult sends the result back to this
				// fragment's onActivityResult.
				startActivityForResult(noteIntent, 14);

			}
		});
		
		// 添加影集点击跳转监听
		LinearLayout imageLayout = (LinearLayout) view
				.findViewById(R.id.imageLayout);
		imageLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent noteIntent = new Intent(getActivity(),
						ImageActivity.class);
				startActivityForResult(noteIntent, 15);
			}
		});
		// 添加录影点击跳转监听
		LinearLayout videoLayout = (LinearLayout) view
				.findViewById(R.id.videoLayout);
		videoLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent noteIntent = new Intent(getActivity(),
						VideoActivity.class);
				startActivityForResult(noteIntent, 16);
			}
		});
		// 音乐点击跳转监听
		LinearLayout musicLayout = (LinearLayout) view
				.findViewById(R.id.musicLayout);
		musicLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent noteIntent = new Intent(getActivity(),
						MusicActivity.class);
				startActivityForResult(noteIntent, 19);
			}
		});
		// 录音点击添加监听
		LinearLayout recordLayout = (LinearLayout) view
				.findViewById(R.id.recordLayout);
		recordLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent noteIntent = new Intent(getActivity(),
						RecordActivity.class);
				startActivityForResult(noteIntent, 18);
			}
		});
		// 添加文档监听
		LinearLayout documentLayout = (LinearLayout) view
				.findViewById(R.id.documentLayout);
		documentLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent noteIntent = new Intent(getActivity(),
						DocumentActivity.class);
				startActivityForResult(noteIntent, 17);
			}
		});

		// Runs after view is assigned above and before it is returned, because initData reads its
		// widgets from view.
		initData();
		return view;
	}

	/**
	 * Takes the database from the host activity's application context, so getActivity() must be
	 * non-null, which holds while the fragment is attached.
	 */
	private void initData() {
		AppContext appContext = (AppContext) getActivity()
				.getApplicationContext();
		TalkCountVO talkCountVO = TalkService.getTalkInfo(appContext
				.getDatabase());

		TextView imageCount = (TextView) view.findViewById(R.id.imageCount);
		TextView videoCount = (TextView) view.findViewById(R.id.videoCount);
		TextView documentCount = (TextView) view
				.findViewById(R.id.documentCount);
		TextView voiceCount = (TextView) view.findViewById(R.id.voiceCount);
		TextView musicCount = (TextView) view.findViewById(R.id.musicCount);
		TextView dayCount = (TextView) view.findViewById(R.id.dayCount);

		imageCount.setText("" + talkCountVO.getImageCount());
		videoCount.setText("" + talkCountVO.getVideoCount());
		documentCount.setText("" + talkCountVO.getDocumentCount());
		voiceCount.setText("" + talkCountVO.getVoiceCount());
		musicCount.setText("" + talkCountVO.getMusicCount());
		dayCount.setText("" + talkCountVO.getDayCount());

		try {
			LinearLayout dayListLayout = (LinearLayout) view
					.findViewById(R.id.dayListLayout);
			// Everything after the first child is removed before rows are added again, so each
			// reload after a result replaces the list instead of adding to it.
			if (dayListLayout.getChildCount() > 1) {
				dayListLayout.removeViews(1,
						dayListLayout.getChildCount() - 1);
			}
			dayList = DayService.getDayList(appContext.getDatabase(), 3);
			for (int i = 0; i < dayList.size(); i++) {
				View dayItemView = View.inflate(getActivity(),
						R.layout.day_item, null);
				TextView tv_eventName = (TextView) dayItemView
						.findViewById(R.id.tv_eventName);
				TextView tv_dayNum = (TextView) dayItemView
						.findViewById(R.id.tv_dayNum);

				final DayVO dayVO = dayList.get(i);
				Log.i("datetime1",
						CommonUtil.getCurrentDateTime("yyyy年MM月dd日 HH:mm"));
				Log.i("datetime1", dayVO.getRemindDatetime());
				int dayNum = IntervalUtil.daysBetween(
						CommonUtil.getCurrentDateTime("yyyy年MM月dd日 HH:mm"),
						dayVO.getRemindDatetime(), "yyyy年MM月dd日 HH:mm");
				// The user name appears in both branches. Upcoming events are shown in red, and
				// past ones in blue with the sign dropped, so a dayNum of -3 is shown as 3.
				if (dayNum >= 0) {
					tv_eventName.setText(dayVO.getUsername() + " "
							+ dayVO.getEventName() + "还有");
					tv_dayNum.setText(dayNum + "");
					tv_dayNum
							.setTextColor(getResources().getColor(R.color.red));
				} else {
					tv_eventName.setText(dayVO.getUsername() + " "
							+ dayVO.getEventName() + "已经过去");
					tv_dayNum.setText("" + dayNum * -1);
					tv_dayNum.setTextColor(getResources().getColor(
							R.color.blue_text));
				}

				dayListLayout.addView(dayItemView);

				// dayVO is final, so each listener keeps its own row's record. It is passed as a
				// Serializable extra, and the result comes back under request code 22.
				dayItemView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								DayDetailsActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("dayVO", dayVO);
						intent.putExtras(bundle);
						startActivityForResult(intent, 22);
					}
				});
			}

		} catch (Exception e) {
			e.printStackTrace();
			// String.valueOf turns a null exception message into the text "null", since Log.e
			// needs a non-null message.
			Log.e("notes", String.valueOf(e.getMessage()));
		}
	}

	/**
	 * Sends the user id and value 5 to checkType1. The host activity is passed as the request's
	 * context, and the reply goes to a handler tied to this fragment.
	 */
	private void initwork() {
		RequestUtil requestUtil = new RequestUtil();
		Map<String, String> params = new HashMap<String, String>();
		SelectUserTaskHandler selectUserTaskHandler = new SelectUserTaskHandler(
				this);
		params.put("userId",
				UserUtil.getUser(getActivity()).getUsers().getUserId() + "");
		params.put("value", "5");
		String tempUrl = "https://app.service.example/task/checkType1";
		requestUtil.request(tempUrl, Request.Method.POST, params, null, selectUserTaskHandler,
				getActivity());

	}

	/**
	 * Same as initwork, but it sends value 11 to checkType2.
	 */
	private void initwork2() {
		RequestUtil requestUtil = new RequestUtil();
		Map<String, String> params = new HashMap<String, String>();
		SelectUserTaskHandler selectUserTaskHandler = new SelectUserTaskHandler(
				this);
		params.put("userId",
				UserUtil.getUser(getActivity()).getUsers().getUserId() + "");
		params.put("value", "11");
		String tempUrl = "https://app.service.example/task/checkType2";
		requestUtil.request(tempUrl, Request.Method.POST, params, null, selectUserTaskHandler,
				getActivity());

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK leaves the screen as it is. Codes 14 to 19 read the add
		// flag of the matching content screen, and 22 reads isEditDeleteDay from
		// DayDetailsActivity.
		if (resultCode == Activity.RESULT_OK) {
			boolean isUpdate = false;
			if (requestCode == 14) {
				// 添加日事
				isUpdate = data.getExtras().getBoolean("isAddDay");
			} else if (requestCode == 15) {
				// 添加影集
				isUpdate = data.getExtras().getBoolean("isAddImage");

			} else if (requestCode == 19) {
				// 添加音乐
				isUpdate = data.getExtras().getBoolean("isAddMusic");

			} else if (requestCode == 18) {
				// 添加录音
				isUpdate = data.getExtras().getBoolean("isAddVoice");
			} else if (requestCode == 16) {
				// 添加录影
				isUpdate = data.getExtras().getBoolean("isAddVideo");
			} else if (requestCode == 17) {
				// 添加文档
				isUpdate = data.getExtras().getBoolean("isAddDocument");
			}
			else if (resultCode == Activity.RESULT_OK
					&& requestCode == 22) {
				// 当修改或删除日事项的时候，界面显示更新
				isUpdate = data.getExtras().getBoolean("isEditDeleteDay");
			}

			// Refreshes the local views first, then sends both server requests. It then broadcasts
			// the HomeFragment action with a NOTES_UPDATE extra so receivers of that action can
			// refresh too.
			if (isUpdate) {
				initData();
				initwork();
				initwork2();
				Intent mIntent = new Intent(HomeFragment.ACTION_INTENT_TEST);
				Bundle b = new Bundle();
				b.putString("NOTES_UPDATE", "NOTES_UPDATE");
				mIntent.putExtras(b);
				getActivity().sendBroadcast(mIntent);				
			}
		}
	}

	/**
	 * Keeps only a WeakReference to the fragment, so a late reply does not hold it in memory.
	 */
	static class SelectUserTaskHandler extends Handler {
		WeakReference<NotesFragment> mFragment;

		SelectUserTaskHandler(NotesFragment fragment) {
			mFragment = new WeakReference<NotesFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			NotesFragment theFragment = mFragment.get();
			// A fragment that has already been collected is skipped. Otherwise
			// dismissLoadingDialog runs for every message, whatever its what value, before the
			// switch returns.
			if (theFragment == null) return;
			theFragment.dismissLoadingDialog();
			switch (msg.what) {
			default:
				return;
			}
		}
	}
}
