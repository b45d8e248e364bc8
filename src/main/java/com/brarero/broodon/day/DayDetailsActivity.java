/*
 * Detail screen for one DayVO passed in under the "dayVO" extra: it shows the day count and target
 * date, and a title-bar popup offers edit and delete. Edit opens DayEditorActivity with request
 * code 21, and onActivityResult reloads the view from the returned DayVO. Delete confirms in a
 * dialog, removes the row through DayService using the AppContext database, and finishes. Both the
 * back button and delete return RESULT_OK with isEditDeleteDay true, so the caller can refresh its
 * list.
 */
package com.brarero.broodon.day;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.base.AppContext;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.base.CustomDialog;
import com.brarero.broodon.day.service.DayService;
import com.brarero.broodon.day.vo.DayVO;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.util.CommonUtil;
import com.brarero.util.IntervalUtil;

public class DayDetailsActivity extends BaseActivity{
	
	DayVO dayVO;
	/**
	 * Holds the most recently shown popup so the edit and dialog listeners can dismiss it; each
	 * tap on the title-bar button creates a new one.
	 */
	PopupWindow popupWindow;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_day_details);
		((TextView) findViewById(R.id.tv_top_title)).setText("");
		LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button also returns RESULT_OK, carrying the current dayVO, which may
				// have been replaced by an edit. The DayEditorActivity class on this intent is not
				// started; the intent only carries extras back to the caller.
				Intent intent = new Intent(DayDetailsActivity.this, DayEditorActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("isEditDeleteDay", true);
				bundle.putSerializable("dayVO", dayVO);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		LinearLayout layout_title_right = (LinearLayout) findViewById(R.id.layout_title_right);
		layout_title_right.setVisibility(View.VISIBLE);
		ImageView btn_title_right = (ImageView) findViewById(R.id.btn_title_right);
		btn_title_right.setVisibility(View.VISIBLE);
		layout_title_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopupWindow(v);
			}
		});
		// Read after the listeners are set but before initData; the listeners only run on later
		// taps, by which time dayVO is already assigned.
		dayVO = (DayVO) this.getIntent().getExtras().get("dayVO");
		initData();
	}

	private void initData() {
		TextView tv_eventName = (TextView) findViewById(R.id.tv_eventName);
		TextView tv_dayCount = (TextView) findViewById(R.id.tv_dayCount);
		TextView tv_targetDate = (TextView) findViewById(R.id.tv_targetDate);
		
		// Stays 0 when datetimeType is not 0, 1 or 2, and in that case the target date text is
		// left as the layout set it.
		int dayNum = 0;
		// 判断数据类型:公历或者农历
		if (dayVO.getDatetimeType() == 0
				|| dayVO.getDatetimeType() == 1) {
			dayNum = IntervalUtil.daysBetween(CommonUtil
					.getCurrentDateTime("yyyy年MM月dd日 HH:mm"), dayVO
					.getRemindDatetime(), "yyyy年MM月dd日 HH:mm");
			tv_targetDate.setText(CommonUtil
					.formatDate(CommonUtil.formateToDate(dayVO
							.getRemindDatetime(), "yyyy年MM月dd日 HH:mm"),
							"yyyy-MM-dd HH:mm"));
		} else if (dayVO.getDatetimeType() == 2) {
			dayNum = IntervalUtil.daysBetween(CommonUtil
					.getCurrentDateTime("yyyy年MM月dd日 HH:mm"), dayVO
					.getRemindDatetime(), "yyyy年MM月dd日 HH:mm");
			// Type 2 counts days from the Gregorian remind datetime just as the other types do,
			// but displays the lunar date string instead.
			tv_targetDate.setText(dayVO.getRemindLunarDatetime());
		}
		String eventName = dayVO.getUsername() + dayVO.getEventName();
		// Unlike the list adapter, 0 counts as upcoming here; a negative count such as -5 is
		// flipped to 5 and labelled as passed.
		if (dayNum >= 0) {
			eventName += "还有";
		} else {
			eventName += "已经过去";
			dayNum *= -1;
		}
		tv_eventName.setText(eventName);
		tv_dayCount.setText(dayNum+"");
	}
	
	
	private void showPopupWindow(View view) {
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.day_detail_popup, null);
		// 创建一个PopupWindow对象
		popupWindow = new PopupWindow(contentView,
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// 设置允许在外点击消失
		popupWindow.setOutsideTouchable(true);
		// 能够点击
		popupWindow.setTouchable(true);
		// An empty BitmapDrawable background is set so that outside touches dismiss the popup on
		// platform versions that ignore setOutsideTouchable without a background.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAsDropDown(view);
		// 设置按钮的点击事件
		Button btn_edit = (Button) contentView.findViewById(R.id.btn_edit);
		Button btn_delete = (Button) contentView.findViewById(R.id.btn_delete);
		btn_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DayDetailsActivity.this, DayEditorActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("dayVO", dayVO);
				intent.putExtras(bundle);
				// Request code 21 is matched in onActivityResult, which reloads the detail view
				// from the edited DayVO.
				startActivityForResult(intent, 21);
				popupWindow.dismiss();
			}
		});
		
		btn_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CustomDialog.Builder builder = new CustomDialog.Builder(
						DayDetailsActivity.this);
				builder.setTitle("提示");
				builder.setMessage("确定要删除吗?");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								AppContext appContext = (AppContext) getApplicationContext();
								// Deletes by dayId on the connection opened in
								// AppContext.onCreate.
								DayService.deleteDay(
										appContext.getDatabase(), dayVO.getDayId());
								ToastUtil.show(DayDetailsActivity.this, "删除成功");
								Intent intent = new Intent();
								intent.putExtra("isEditDeleteDay", true);
								// Only isEditDeleteDay is returned here, with no dayVO.
								setResult(RESULT_OK, intent);
								finish();
								popupWindow.dismiss();
								dialog.dismiss();
								
							}
						});
				builder.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								popupWindow.dismiss();
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			 switch (requestCode) {
			
			// returned from the editor started by the edit button
			case 21:
				if (data != null && data.getExtras() != null) {
					dayVO = (DayVO) data.getExtras().getSerializable("dayVO");
					// A result with no dayVO extra leaves the old record and the displayed values
					// unchanged.
					if(dayVO!=null){
						initData();
					}
				}
				break;
			}
		}
	}
}
