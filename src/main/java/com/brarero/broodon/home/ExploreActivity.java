/*
 * Lets the user pick one of seven moods, highlights the chosen icon, posts the mood with the
 * current user's id and phone, and draws the returned messages as a timeline grouped by year and
 * day. Tapping a timeline row opens a dialog with the message text, sender, recipient and any
 * images, video, voice note or music, and also reports the message as checked. Tapping an avatar
 * asks the server about the sender and opens a friend or user profile screen depending on the
 * reply. Server replies arrive on static Handler subclasses that hold the activity weakly. The
 * mood reply writes the shared list field before calling createYearLayout, so the timeline is
 * built only after a successful mood request.
 */
package com.brarero.broodon.home;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.android.volley.Request;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brarero.broodon.addressBook.FriendInfoActivity;
import com.brarero.broodon.addressBook.friend.FriendVO;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.base.CustomDialog;
import com.brarero.broodon.base.ImageLoaderSingleton;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.login.UserVO;
import com.brarero.broodon.mymessage.FriendMessageActivity;
import com.brarero.broodon.photoview.ViewPagerActivity;
import com.brarero.broodon.talk.Player;
import com.brarero.broodon.talk.TalkUtil;
import com.brarero.broodon.talk.VO.MessageVO;
import com.brarero.broodon.util.ImageUtil;
import com.brarero.broodon.util.MusicUtil;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.broodon.util.Tools;
import com.brarero.broodon.util.VideoUtil;
import com.brarero.util.CommonUtil;
import com.brarero.util.IntervalUtil;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExploreActivity extends BaseActivity {
	private ViewPager mPager;// 页卡内容
	private List<View> listViews; // Tab页面列表
	/**
	 * Messages from the last successful mood reply. It stays null until TalkBrowse fills it, and
	 * createYearLayout reads it directly, so that method runs only from the reply handler.
	 */
	List<MessageVO> list;
	/**
	 * The seven mood icons that showPic switches between small and big drawables; t1 to t7 are
	 * their labels, in the same order.
	 */
	private ImageView kongju, beishang, youchou, kaixin, sinian, jingya, fennu;
	private TextView t1, t2, t3, t4, t5, t6, t7;
	/**
	 * player plays the voice note of the open dialog and drives its seek bar; musicPlayer is
	 * created lazily on the first music play tap. The dialog's dismiss listener stops both.
	 */
	private Player player, musicPlayer;
	TextView moodText,pinlun;
	private int offset = 0;// 动画图片偏移量
	/**
	 * Index of the selected header tab, written by both the tab click listener and the page change
	 * listener.
	 */
	private int currIndex = 0;// 当前页卡编号
	private int bmpW;// 动画图片宽度
	ListView listView;
	private TextView mood_box, mood_box2;
	private SeekBar musicProgress;
	private ImageView playBtn;
	private FrameLayout framelayoutOnUp;
	/**
	 * The most recently opened message dialog. Each row tap replaces it, and onDestroy dismisses
	 * it.
	 */
	CustomDialog dialog;
	
	ImageView postImage,choice_tupian,moodtupian;
	/**
	 * Set true whenever a dialog with images opens. photoView prefixes the server base to the
	 * image paths only while it is true and then clears it, so the prefix is added once per
	 * dialog.
	 */
	Boolean flag;
	
	/**
	 * Usable image row width inside the dialog, set in showPopupWindow and divided among one to
	 * three thumbnails by createFrameLayout.
	 */
	int widthDialog;
	
	private UserVO user;
	
	/**
	 * Selected mood, 1 to 7, or 0 when none is selected. showPic highlights from it and inteDate
	 * sends it.
	 */
	int mess=0;
	
	/**
	 * When true, a back press returns RESULT_OK with an isMood extra to the caller.
	 */
	Boolean isMood=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_pager_explore);
		
		findViewById(R.id.btn_title_left).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Current user, loaded once. inteDate sends its id and phone, and both the timeline rows
		// and the dialog fall back to its names for the recipient label.
		user=UserUtil.getUser(this).getUsers();
		TextView tvTitleTop = (TextView) findViewById(R.id.tv_top_title);
		tvTitleTop.setText("探索");
		
		InitTextView();
		// Must follow setContentView, because it looks up the pager and builds the page whose mood
		// buttons show() wires.
		InitViewPager();
	}

	/**
	 * 初始化头标
	 */
	private void InitTextView() {
		mood_box = (TextView) findViewById(R.id.mood_box);
		mood_box2 = (TextView) findViewById(R.id.mood_box2);

		mood_box.setOnClickListener(new MyOnClickListener(0));
		mood_box2.setOnClickListener(new MyOnClickListener(1));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retd;
		// Only the first back event is handled, so a held key does not finish the screen
		// repeatedly. The result is set before finish() so that it is delivered to the caller.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			retd = true;
			if(isMood){
				Intent intent = new Intent();
				intent.putExtra("isMood", true);
				setResult(Activity.RESULT_OK, intent);
			}
			finish();
		} else {
			retd = super.onKeyDown(keyCode, event);
		}
		return retd;
	}

	private void InitViewPager() {
		mPager = (ViewPager) findViewById(R.id.viewExplore);

		// The pager holds a single inflated page.
		listViews = new ArrayList<View>();
		LayoutInflater mInflater = getLayoutInflater();
		listViews.add(mInflater.inflate(R.layout.exploreactivity_image, null));
		mPager.setAdapter(new MyPagerAdapter(listViews));
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());

		// Views are looked up on the inflated page rather than on the activity, because the page
		// is not yet attached when this runs.
		framelayoutOnUp = (FrameLayout) listViews.get(0).findViewById(
				R.id.framelayoutOnUp);
		show(listViews.get(0));
	}

	/**
	 * 初始化心情选择按钮
	 */
	public void show(View view) {

		kongju = (ImageView) view.findViewById(R.id.kongju);
		beishang = (ImageView) view.findViewById(R.id.beishang);
		youchou = (ImageView) view.findViewById(R.id.youchou);
		kaixin = (ImageView) view.findViewById(R.id.kaixin);
		sinian = (ImageView) view.findViewById(R.id.sinian);
		jingya = (ImageView) view.findViewById(R.id.jingya);
		fennu = (ImageView) view.findViewById(R.id.fennu);

		LinearLayout parent = (LinearLayout) view.findViewById(R.id.parent);
		t1 = (TextView) view.findViewById(R.id.t1);
		t2 = (TextView) view.findViewById(R.id.t2);
		t3 = (TextView) view.findViewById(R.id.t3);
		t4 = (TextView) view.findViewById(R.id.t4);
		t5 = (TextView) view.findViewById(R.id.t5);
		t6 = (TextView) view.findViewById(R.id.t6);
		t7 = (TextView) view.findViewById(R.id.t7);

		// mess is still 0 here, so every icon starts small with a black label.
		showPic();

		// Child i of the parent layout maps to mood i + 1. For example, tapping the third child
		// sets mess to 3 and highlights youchou. j is copied into a final variable so the
		// anonymous listener can capture it.
		for (int i = 0; i < parent.getChildCount(); i++) {
			final int j = i;
			parent.getChildAt(j).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					switch (j) {
					case 0:
						mess=1;
						break;
					case 1:
						mess=2;
						break;
					case 2:
						mess=3;
						break;
					case 3:
						mess=4;
						break;
					case 4:
						mess=5;
						break;
					case 5:
						mess=6;
						break;
					case 6:
						mess=7;
						break;

					default:
						break;
					}
					// The icon is highlighted at once, but the timeline changes only when the mood
					// reply arrives.
					showPic();
					
					inteDate(mess);
				}
			});
		}
	}

	public void showPic() {
		Animation mLitteAnimation;// 小图片放大动画
		// A single animation scales from half size to full size around the icon's center over 1000
		// ms, and only the selected icon gets it.
		mLitteAnimation = new ScaleAnimation(0.5f, 1f, 0.5f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mLitteAnimation.setDuration(1000);
		
		// Every icon is reset to its small drawable and black label first, so only the newly
		// selected one ends up highlighted.
		kongju.setImageResource(R.drawable.jk_small);
		t1.setTextColor(Color.BLACK);
		
		beishang.setImageResource(R.drawable.bs_small);
		t2.setTextColor(Color.BLACK);
		
		youchou.setImageResource(R.drawable.yc_small);
		t3.setTextColor(Color.BLACK);
		
		kaixin.setImageResource(R.drawable.kx_small);
		t4.setTextColor(Color.BLACK);
		
		sinian.setImageResource(R.drawable.sn_small);
		t5.setTextColor(Color.BLACK);
		
		jingya.setImageResource(R.drawable.jy_small);
		t6.setTextColor(Color.BLACK);
		
		fennu.setImageResource(R.drawable.fn_small);
		t7.setTextColor(Color.BLACK);
		
		// A mess of 0, or any value outside 1 to 7, leaves every icon unhighlighted.
		switch (mess) {
		case 1:
			kongju.setImageResource(R.drawable.jk_big);
			kongju.setAnimation(mLitteAnimation);
			t1.setTextColor(Color.RED);
			break;
			
		case 2:
			beishang.setImageResource(R.drawable.bs_big);
			beishang.setAnimation(mLitteAnimation);
			t2.setTextColor(Color.RED);
			break;
			
		case 3:
			youchou.setImageResource(R.drawable.yc_big);
			youchou.setAnimation(mLitteAnimation);
			t3.setTextColor(Color.RED);
			break;
			
		case 4:
			kaixin.setImageResource(R.drawable.kx_big);
			kaixin.setAnimation(mLitteAnimation);
			t4.setTextColor(Color.RED);
			break;
			
		case 5:
			sinian.setImageResource(R.drawable.sn_big);
			sinian.setAnimation(mLitteAnimation);
			t5.setTextColor(Color.RED);
			break;
			
		case 6:
			jingya.setImageResource(R.drawable.jy_big);
			jingya.setAnimation(mLitteAnimation);
			t6.setTextColor(Color.RED);
			break;
			
		case 7:
			fennu.setImageResource(R.drawable.fn_big);
			fennu.setAnimation(mLitteAnimation);
			t7.setTextColor(Color.RED);
			break;

		default:
			break;
		}
	}
	public void createYearLayout() {
		
		LinearLayout backgroundexplo = (LinearLayout) this
				.findViewById(R.id.backgroundexplo);
		LinearLayout MessageRootLayout = (LinearLayout) this
				.findViewById(R.id.MessageRootLayout);
		LinearLayout verticalLine = (LinearLayout) this.findViewById(R.id.verticalLine);
		// The timeline is shown, the empty-state background is hidden, and old rows are cleared,
		// so each new mood reply replaces the rows instead of appending to them.
		MessageRootLayout.setVisibility(View.VISIBLE);
		backgroundexplo.setVisibility(View.GONE);
		verticalLine.setVisibility(View.VISIBLE);
		MessageRootLayout.removeAllViews();

		// These hold the date of the previous message. They start at -1 so the first message
		// always gets a year header and a visible date.
		int year = -1;
		int month = -1;
		int date = -1;

		ArrayList<View> viewList = new ArrayList<View>();

		for (int i = 0; i < list.size(); i++) {
			final MessageVO messageVO = list.get(i);
			String imageDateStr;
			// Send time is preferred when it is nonzero; otherwise the creation time is used.
			if (!CommonUtil.isEmpty(messageVO.getSendTime() + "")
					&& messageVO.getSendTime() != 0) {
				// The millisecond value is formatted and then parsed back into a Date to fill the
				// Calendar. If the first pattern fails to parse, the catch block retries with the
				// year/month/day character pattern.
				imageDateStr = date(messageVO.getSendTime());
			} else {
				imageDateStr = date(messageVO.getCreateTime());
			}
			Calendar calendar = Calendar.getInstance();
			Date d;
			try {
				d = CommonUtil.formateToDate(imageDateStr,
						"yyyy-MM-dd HH:mm:ss");
				calendar.setTime(d);
			} catch (Exception e1) {
				e1.printStackTrace();
				d = CommonUtil.formateToDate(imageDateStr,
						"yyyy年MM月dd日 HH:mm:ss");
				calendar.setTime(d);
			}
			// A year header is inserted whenever the year differs from the previous message's
			// year. With messages from 2020, 2020 and 2019, headers appear before the first and
			// third rows, which assumes the list arrives ordered by time.
			if (year != calendar.get(Calendar.YEAR)) {
				View yearLayout = View.inflate(this,
						R.layout.image_browse_year_view, null);
				TextView yearTextView = (TextView) yearLayout
						.findViewById(R.id.yearTextView);
				yearTextView.setText(calendar.get(Calendar.YEAR) + "年");
				viewList.add(yearLayout);
			}

			View dayLayout = View.inflate(this,
					R.layout.message_browse_day_view, null);
			// When the month and day match the previous row, the date label and dot are hidden so
			// that only a day's first row shows them. Otherwise the spacer view is made visible.
			if (month == calendar.get(Calendar.MONTH)
					&& date == calendar.get(Calendar.DATE)) {
				TextView dateTextView = (TextView) dayLayout
						.findViewById(R.id.dateTextView);
				ImageView dateYuanImageView = (ImageView) dayLayout
						.findViewById(R.id.date_yuan);
				dateTextView.setVisibility(View.INVISIBLE);
				dateYuanImageView.setVisibility(View.INVISIBLE);
			} else {
				View emptyLinearLayout = dayLayout
						.findViewById(R.id.emptyLinearLayout);
				emptyLinearLayout.setVisibility(View.VISIBLE);
			}
			// --------
			TextView sendName = (TextView) dayLayout
					.findViewById(R.id.sendName);
			// Recipient label: the message salutation first, then the current user's friend name,
			// nickname, user name and phone, each passed through Tools.addColon. If all of them
			// are empty, the layout's default text stays.
			if (!CommonUtil.isEmpty(messageVO.getSalutation())) {
				sendName.setText(Tools.addColon(messageVO.getSalutation()));
			} else if (!CommonUtil.isEmpty(user.getFriendName())) {
				sendName.setText(Tools.addColon(user.getFriendName()));
			} else if (!CommonUtil.isEmpty(user.getUserNicename())) {
				sendName.setText(Tools.addColon(user.getUserNicename()));
			} else if (!CommonUtil.isEmpty(user.getUserName())) {
				sendName.setText(Tools.addColon(user.getUserName()));
			} else if (!CommonUtil.isEmpty(user.getUserTel())) {
				sendName.setText(Tools.addColon(user.getUserTel()));
			}
			// --------
			TextView titleTextView = (TextView) dayLayout
					.findViewById(R.id.titleTextView);
			// Title: the first non-empty value of friend name, sender nickname, sender user name
			// and sender phone.
			if (!CommonUtil.isEmpty(messageVO.getFriend_name())) {
				titleTextView.setText(messageVO.getFriend_name());
			} else if (!CommonUtil.isEmpty(messageVO.getSendUserNicename())) {
				titleTextView.setText(messageVO.getSendUserNicename());
			} else if (!CommonUtil.isEmpty(messageVO.getSendUserName())) {
				titleTextView.setText(messageVO.getSendUserName());
			} else if (!CommonUtil.isEmpty(messageVO.getSendUserTel())) {
				titleTextView.setText(messageVO.getSendUserTel());
			}

			TextView dateTextView = (TextView) dayLayout
					.findViewById(R.id.dateTextView);
			// Uses d, the Date parsed above, so the label matches the grouping date.
			String formatDate = IntervalUtil.getIntervalMonthDate(d.getTime());
			dateTextView.setText(formatDate);

			// ---------
			TextView contentGone1 = (TextView) dayLayout
					.findViewById(R.id.contentGone1);
			// The first line is indented with spaces. Content longer than 8 characters also puts
			// everything from index 8 onward into Secondline; for example, 12 characters leaves
			// the last 4 there.
			contentGone1.setText("      " + messageVO.getContent());
			if (messageVO.getContent().length() > 8) {
				TextView Secondline = (TextView) dayLayout
						.findViewById(R.id.Secondline);
				String s = messageVO.getContent().substring(8);
				Secondline.setText(s);
			}

			TextView timeTextView = (TextView) dayLayout
					.findViewById(R.id.timeTextView);
			SimpleDateFormat format = new SimpleDateFormat("HH:mm");
			timeTextView.setText(format.format(new Date(calendar
					.getTimeInMillis())));

			viewList.add(dayLayout);

			final ImageView noteThumbnail = (ImageView) dayLayout
					.findViewById(R.id.noteThumbnail1);

			if (CommonUtil.isEmpty(messageVO.getUserSex() + "")) {
				messageVO.setUserSex(0);
			}
			// The placeholder handling of the avatar depends on the sex value, so it is set to 0
			// above when CommonUtil.isEmpty reports it empty.
			ImageListener listener = ImageUtil.defoult(messageVO.getUserSex(), noteThumbnail);

			if (!CommonUtil.isEmpty(messageVO.getSendUserImage())) {
				String thumbPath = ImageUtil.getImageThumb(messageVO.getSendUserImage());
				ImageLoaderSingleton.getInstance(this).getImageLoader().get(
						thumbPath, listener);
			} else {
				ImageLoaderSingleton
						.getInstance(this)
						.getImageLoader()
						.get("https://app.diary.example/"
								+ messageVO.getSendUserImage(), listener);
			}
			// messageVO is final so both listeners capture this row's message. The avatar opens
			// the sender lookup, and the rest of the row opens the detail dialog.
			noteThumbnail.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					findFriend(messageVO);
				}

			});
			
			dayLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showPopupWindow(v,messageVO);
				}

			});
			
			postImage = (ImageView) dayLayout.findViewById(R.id.postImage);
			// Status badge: checked == 1 shows the read badge; otherwise sent == 1 shows the
			// unread badge. The next check can still override either one.
			if (messageVO.getIsCheck() != null
					&& messageVO.getIsCheck() == 1) {
				postImage.setVisibility(View.VISIBLE);
				postImage.setImageResource(R.drawable.yc_yidu);
			} else if (messageVO.getIsSend() != null
					&& messageVO.getIsSend() == 1) {
				postImage.setVisibility(View.VISIBLE);
				postImage.setImageResource(R.drawable.yc_weidu);
			}
			// The sending badge replaces any earlier badge when CommonUtil.isEmpty reports the
			// send flag text empty and the send time has already passed.
			if (CommonUtil.isEmpty(""+messageVO.getIsSend())&&(new Date().getTime()>messageVO.getSendTime())) {
				postImage.setVisibility(View.VISIBLE);
				postImage.setImageResource(R.drawable.yc_fasongzhong);
			}
			// This row's date becomes the comparison base for the next row's year header and
			// date-hiding checks.
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			date = calendar.get(Calendar.DATE);
		}

		// Rows are attached only after the whole list is built. When the list is empty, nothing is
		// added and the check below restores the empty-state background.
		for (int j = 0; j < viewList.size(); j++) {
			MessageRootLayout.addView(viewList.get(j));
		}
		if (MessageRootLayout.getChildCount() == 0) {
			backgroundexplo.setVisibility(View.VISIBLE);
			MessageRootLayout.setVisibility(View.GONE);
			verticalLine.setVisibility(View.GONE);
		}
	}
	
	private void showPopupWindow(View v,MessageVO messageVO) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each row tap builds a new dialog that can be closed with back or an outside touch.
		dialog = new CustomDialog(ExploreActivity.this, R.style.Dialog);
		dialog.setCancelable(true);// 是否可以使用返回键取消
		dialog.setCanceledOnTouchOutside(true);// 点击周围是否可取消
		// Dismissing the dialog stops both players and drops musicPlayer, so the next dialog
		// creates a fresh music player on its first play tap.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (player != null) player.stop();
				if (musicPlayer != null) musicPlayer.stop();
				musicPlayer = null;
			}
		});

		View layout = inflater.inflate(R.layout.popupwindow_message, null);
		dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setContentView(layout); 
	
		Window dialogWindow = dialog.getWindow(); 
		Display d = dialogWindow.getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高   
		WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值   
		// On a 1080 px wide display the dialog is 918 px wide, and widthDialog is 842 - 80 = 762
		// px.
		p.height = (int) (d.getHeight() * 0.8);  // 高度设置为屏幕的0.8  
		p.width = (int) (d.getWidth() * 0.85); // 宽度设置为屏幕的0.85  
		widthDialog=(int) (d.getWidth() * 0.78)-80;
		dialogWindow.setAttributes(p);  
		
		// The dialog is shown before its views are filled; all later lookups go through layout,
		// which is its content view.
		dialog.show();
		
		final View contactUserDotLine=layout.findViewById(R.id.contactUserDotLine);//发件人
		final View contentUserDotLine=layout.findViewById(R.id.contentUserDotLine);
		contactUserDotLine.setVisibility(View.VISIBLE);
		contentUserDotLine.setVisibility(View.VISIBLE);
		//内容
		final TextView noteTitle=(TextView) layout.findViewById(R.id.content);
		noteTitle.setText("　　"+messageVO.getContent());
		
		// receUser is bound to the R.id.sender view and sendUser to the R.id.receUser view. The
		// fallback chains below write to them by these variable names.
		final TextView receUser=(TextView) layout.findViewById(R.id.sender);
		final TextView sendUser=(TextView) layout.findViewById(R.id.receUser);
		// A send time of 0 means none was set, so the creation time is shown instead, in the same
		// year/month/day pattern.
		if (messageVO.getSendTime() == 0) {
			TextView sendDateTimeTextView = (TextView) layout.findViewById(R.id.sendDateTime);
			sendDateTimeTextView.setText(CommonUtil.formatDate(new Date(messageVO
					.getCreateTime()), "yyyy年MM月dd日 HH:mm"));
		} else {
			TextView sendDateTimeTextView = (TextView) layout.findViewById(R.id.sendDateTime);
			sendDateTimeTextView.setText(CommonUtil.formatDate(new Date(messageVO
					.getSendTime()), "yyyy年MM月dd日 HH:mm"));
		}
		//发信人
		if (!CommonUtil.isEmpty(messageVO.getSignature())) {
			sendUser.setText(messageVO.getSignature());
		} else if (!CommonUtil.isEmpty(messageVO.getFriend_name())) {
			sendUser.setText(messageVO.getFriend_name());
		} else if (!CommonUtil.isEmpty(messageVO.getSendUserNicename())) {
			sendUser.setText(messageVO.getSendUserNicename());
		} else if (!CommonUtil.isEmpty(messageVO.getSendUserName())) {
			sendUser.setText(messageVO.getSendUserName());
		} else if (!CommonUtil.isEmpty(messageVO.getSendUserTel())) {
			sendUser.setText(messageVO.getSendUserTel());
		}
		//收信人
		if (!CommonUtil.isEmpty(messageVO.getSalutation())) {
			receUser.setText(Tools.addColon(messageVO.getSalutation()));
		} else if (!CommonUtil.isEmpty(user.getFriendName())) {
			receUser.setText(Tools.addColon(user.getFriendName()));
		} else if (!CommonUtil.isEmpty(user.getUserNicename())) {
			receUser.setText(Tools.addColon(user.getUserNicename()));
		} else if (!CommonUtil.isEmpty(user.getUserName())) {
			receUser.setText(Tools.addColon(user.getUserName()));
		} else if (!CommonUtil.isEmpty(user.getUserTel())) {
			receUser.setText(Tools.addColon(user.getUserTel()));
		}
		// Opening the dialog reports the message as checked. A successful reply asks the home
		// screen to refresh.
		ischeck(messageVO.getMsgId());
		//获取图片信息，并加载
		final String image=messageVO.getImage();
		if(!CommonUtil.isEmpty(image)){
			LinearLayout imageDotLine=(LinearLayout) layout.findViewById(R.id.imageDotLine);//图片
			imageDotLine.setVisibility(View.VISIBLE);
			// Image paths arrive comma separated. Every thumbnail opens the same full array, and
			// flag makes photoView prefix it only on the first tap.
			final String[] images = image.split(",");
			flag=true;
			LinearLayout imageLayout = (LinearLayout) layout.findViewById(R.id.imageLayout);
			for (int i = 0; i < images.length; i++) {
				ImageView  imageView = createFrameLayout(layout, images[i], images.length);
				imageLayout.addView(imageView);
				imageView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						photoView(images, false);
					}
				});
			}
		}
		//获取视频地址
		final String vieo=messageVO.getVideo();
		if(!CommonUtil.isEmpty(vieo)){
			View videoDotLine=layout.findViewById(R.id.videoDotLine);//视频
			videoDotLine.setVisibility(View.VISIBLE);
			LinearLayout imageLayout = (LinearLayout) layout.findViewById(R.id.videoLayout);
			// The stored video path is joined to the server base before the thumbnail and player
			// intent are built.
			FrameLayout frameLayout = createVideoLayout("https://app.diary.example/"+vieo);
			imageLayout.addView(frameLayout);
		}
		//获取语音地址
		final String voice=messageVO.getVoice();
		if(!CommonUtil.isEmpty(voice)){
			LinearLayout voiceLayout=(LinearLayout) layout.findViewById(R.id.voiceLayout);
			voiceLayout.setVisibility(View.VISIBLE);
			musicProgress = (SeekBar) layout.findViewById(R.id.music_progress);
			// The voice note starts loading as soon as the dialog opens; the length label is read
			// from the player's MediaPlayer right after playUrl returns.
			player = new Player(musicProgress);
			player.playUrl("https://app.diary.example/"
					+ voice);
			musicProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());
			TextView voiceLength=(TextView) layout.findViewById(R.id.voiceLength);
			String string = MusicUtil.GetMusicTime(player.mediaPlayer);
			voiceLength.setText(string);
			playBtn = (ImageView) layout.findViewById(R.id.online_play);
			playBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Start is called on a new thread so the tap returns immediately.
							new Thread(new Runnable() {

								@Override
								public void run() {
									player.mediaPlayer.start();
								}
							}).start();
						}
					});
		}
		//获取音乐信息
		final String music=messageVO.getMusic();
		if(!CommonUtil.isEmpty(music)){
			LinearLayout musicLayout=(LinearLayout) layout.findViewById(R.id.musicLayout);
			musicLayout.setVisibility(View.VISIBLE);
			LinearLayout musicDotLine=(LinearLayout) layout.findViewById(R.id.musicDotLine);
			musicDotLine.setVisibility(View.VISIBLE);
			TextView music_author=(TextView) musicLayout.findViewById(R.id.music_author);
			TextView music_name=(TextView) musicLayout.findViewById(R.id.music_name);
			music_author.setText(messageVO.getMusicArtist());
			music_name.setText(messageVO.getMusicTitle());
			final ImageButton plays=(ImageButton) musicLayout.findViewById(R.id.bt_list_play);
			final ImageButton stop=(ImageButton) musicLayout.findViewById(R.id.bt_list_stop);
			final String finalMusicPath = "https://app.diary.example/"
					+ music;
			plays.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The first tap creates the player with no seek bar and starts it on a
					// background thread. Later taps resume the same instance until the dialog is
					// dismissed.
					if (musicPlayer == null) {
						musicPlayer = new Player(null);
						musicPlayer.playUrl(finalMusicPath);
						new Thread(new Runnable() {

							@Override
							public void run() {
								musicPlayer.play();
							}
						}).start();
					} else {
						musicPlayer.play();
					}
					plays.setVisibility(View.GONE);
					stop.setVisibility(View.VISIBLE);

				}
			});
			// The stop button only becomes visible after a play tap has created musicPlayer. It
			// pauses playback and swaps the buttons back.
			stop.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					musicPlayer.pause();
					plays.setVisibility(View.VISIBLE);
					stop.setVisibility(View.GONE);
				}
			});
		}
		
		
	}
	
	/**
	 * 图片以及图片布局创建
	 */
	private ImageView createFrameLayout(View v,final String imageUrl,int imageCount) {
		
		// Default thumbnail size comes from the addImage view's layout params in the dialog
		// layout, and is kept when there are four or more images.
		ImageView addImage=(ImageView) v.findViewById(R.id.addImage);
		int width=addImage.getLayoutParams().width;
		int height=addImage.getLayoutParams().height;
		// One to three images share widthDialog as squares; for example, 762 px with two images
		// gives two 381 px squares.
		if(imageCount==1){
			width=widthDialog;
			height=width;
		}else if(imageCount==2){
			width=widthDialog / 2;
			height=width;
		}else if (imageCount==3) {
			width=widthDialog/3;
			height=width;
		}
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ScaleType.CENTER_CROP);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				width, height);
		layoutParams.rightMargin = 10;
		imageView.setLayoutParams(layoutParams);
		// The grey drawable is shown both while loading and on error.
		ImageListener listener = ImageLoader.getImageListener(imageView,
				R.drawable.hui, R.drawable.hui);
		if (!CommonUtil.isEmpty(imageUrl)) {
			String thumbPath = ImageUtil.getImageThumb(imageUrl);
			ImageLoaderSingleton.getInstance(this).getImageLoader()
					.get(thumbPath, listener);
		} else {
			ImageLoaderSingleton.getInstance(this).getImageLoader()
					.get(imageUrl, listener);
		}
		return imageView;
	}
	/**
	 * 创建视频布局
	 */
	private FrameLayout createVideoLayout(final String fileUri) {
		// The frame is the screen width minus 40 with a 3:2 ratio; for example, 1080 px gives 1040
		// by 693.
		int width = CommonUtil.getScreenWidth(this)-40;
		int height = (int) (width / 1.5);
		Bitmap bitmap = null;
		FrameLayout frameLayout = new FrameLayout(this);
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(width,
				height);
		fl.gravity = Gravity.BOTTOM;
		frameLayout.setLayoutParams(fl);
		LinearLayout imageLinearLayout = TalkUtil.CreateThumbnail(this, bitmap,
				width, height);
		// The cover comes from the server, so it is fetched off the main thread.
		VideoUtil.showVideoThumbnail((ImageView) imageLinearLayout.getChildAt(0), fileUri, width, height);
		ImageView playImg = TalkUtil.CreatePlayImageView(this);
		frameLayout.addView(imageLinearLayout);
		frameLayout.addView(playImg);
		playImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse(fileUri);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, "video/*");
				startActivity(intent);

			}
		});
		return frameLayout;
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing here closes the dialog's window along with the activity and also fires its
		// dismiss listener, which stops both players.
		if (dialog != null) dialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void photoView(String[] imgUrls, boolean isLocalImage) {
		// The array is changed in place and is the same one every thumbnail listener captured, so
		// clearing flag keeps later taps from adding the base a second time.
		if(flag){
			for (int i = 0; i < imgUrls.length; i++) {
				imgUrls[i] = "https://app.diary.example/" + imgUrls[i];
			}
			flag=false;
		}
		Intent intent = new Intent(this, ViewPagerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putStringArray("imgUrls", imgUrls);
		bundle.putBoolean("isLocalImage", isLocalImage);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	/**
	 * Posts the sender's id and the current user's id; MyHandlerfriend chooses the profile screen
	 * from the reply.
	 */
	private void findFriend(MessageVO messageVO) {
		RequestUtil requestUtil=new RequestUtil();
		UserAndExtendsVO userAndExtendsVO = UserUtil.getUser(this);
		Map<String, String> params=new HashMap<String, String>();
		MyHandlerfriend myHandlerfriend=new MyHandlerfriend(this);
		params.put("fId", messageVO.getSendUserid()+"");
		params.put("userId", userAndExtendsVO.getUsers().getUserId()+"");
		String url = "https://app.diary.example/friend/friendWith";
		requestUtil.request(url,Request.Method.POST, params, null, myHandlerfriend, this);
	}
	/**
	 * Posts the message id to mark it checked; IsCheckHandler handles the reply.
	 */
	private void ischeck(long msgId) {
		RequestUtil requestUtil=new RequestUtil();
		Map<String,String> params=new HashMap<String, String>();
		IsCheckHandler isCheckHandler=new IsCheckHandler(this);
		params.put("msgId", msgId+"");
		String url = "https://app.diary.example/message/isCheck";
		requestUtil.request(url, Request.Method.POST, params, null, isCheckHandler, this);
	}
	/**
	 * Reply handler for the checked report. The weak reference keeps a pending request from
	 * holding a finished activity, and replies that arrive after it is gone are dropped.
	 */
	static class IsCheckHandler extends Handler {
		WeakReference<ExploreActivity> mActivity;

		IsCheckHandler(ExploreActivity activity) {
			mActivity = new WeakReference<ExploreActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ExploreActivity theActivity = mActivity.get();
			if (theActivity == null) return;
			theActivity.dismissLoadingDialog();
			JSONObject jsonObject;
			String message;
			boolean result;
			String response;
			switch (msg.what) {
			// what == 1 is the response case; any other value only falls through to super.
			case 1:
				try {
					response = msg.getData().get("response").toString();
					jsonObject = new JSONObject(response);
					result = jsonObject.getBoolean("result");
					if (result) {
						CommonUtil.UpdateHomeTalk(HomeFragment.ACTION_INTENT_TEST,theActivity);
					} else {
						message = jsonObject.getString("msg");
						ToastUtil.show(theActivity, message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	}
	/**
	 * Reply handler for the sender lookup. It uses the same weak-reference pattern and drops
	 * replies that arrive after the activity is gone.
	 */
	static class MyHandlerfriend extends Handler {
		WeakReference<ExploreActivity> mActivity;

		MyHandlerfriend(ExploreActivity activity) {
			mActivity = new WeakReference<ExploreActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ExploreActivity theActivity = mActivity.get();
			if (theActivity == null) return;
			theActivity.dismissLoadingDialog();
			JSONObject jsonObject;
			String message;
			boolean result;
			String response;
			switch (msg.what) {
			case 1:
				try {
					response = msg.getData().get("response").toString();
					jsonObject = new JSONObject(response);
					result = jsonObject.getBoolean("result");
					if (result) {
						Gson gson=new Gson();
						String value=jsonObject.getString("value");
						boolean vava=jsonObject.getBoolean("vava");
						// The vava flag decides how value is read: true means a FriendVO, which
						// opens FriendMessageActivity; false means a UserVO, which opens
						// FriendInfoActivity.
						if(vava){
							FriendVO friendVO = gson.fromJson(value, new TypeToken<FriendVO>(){}.getType());
							Intent it = new Intent(theActivity, FriendMessageActivity.class);
							Bundle bundle=new Bundle();
							bundle.putSerializable("friendVO", friendVO);
							it.putExtras(bundle);
							theActivity.startActivity(it);
						}else{
							UserVO User= gson.fromJson(value, new TypeToken<UserVO>(){}.getType());
							Intent it = new Intent(theActivity, FriendInfoActivity.class);
							Bundle bundle=new Bundle();
							bundle.putSerializable("userVO", User);
							it.putExtras(bundle);
							theActivity.startActivity(it);
						}
					} else {
						// On a false result, the server's msg text is shown as a toast.
						message = jsonObject.getString("msg");
						ToastUtil.show(theActivity, message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	}
	
	/**
	 * Posts the user's id and phone with the mood number 1 to 7; TalkBrowse rebuilds the timeline
	 * from the reply.
	 */
	public void inteDate(int mood) {

		RequestUtil requestUtil = new RequestUtil();
		String url = "https://app.diary.example/m/topMood";
		Map<String, String> prams = new HashMap<String, String>();
		TalkBrowse talkBrowse = new TalkBrowse(this);
		prams.put("userId", user.getUserId()+"");
		prams.put("userTel", user.getUserTel());
		prams.put("mood", mood+"");
		requestUtil.request(url, Request.Method.POST, prams, null,
				talkBrowse, this);
	}


	/**
	 * 网络获取数据
	 */
	static class TalkBrowse extends Handler {
		WeakReference<ExploreActivity> mActivity;

		TalkBrowse(ExploreActivity activity) {
			mActivity = new WeakReference<ExploreActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ExploreActivity theActivity = mActivity.get();
			if (theActivity == null) return;
			theActivity.dismissLoadingDialog();
			String response;
			JSONObject jsonObject;
			boolean result;
			switch (msg.what) {
			case 1:
				try {

					response = msg.getData().get("response").toString();
					jsonObject = new JSONObject(response);
					result = jsonObject.getBoolean("result");

					if (result) {
						String value = jsonObject.getString("value");
						Gson gson = new Gson();
						theActivity.list = gson.fromJson(value,
								new TypeToken<List<MessageVO>>() {
								}.getType());
						theActivity.createYearLayout();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Formats epoch milliseconds in the pattern that createYearLayout tries first when parsing
	 * back.
	 */
	public String date(Long ms) {
		Date d = new Date(ms);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(d);
	}

	/**
	 * 头标点击监听
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int position) {
			index = position;
		}

		@Override
		public void onClick(View v) {
			mPager.setCurrentItem(index);
			if (index == 0) {
				currIndex = 0;
			} else if (index == 1) {
				currIndex = 1;
			}
		}
	};

	/**
	 * 页卡切换监听
	 */
	public class MyOnPageChangeListener implements OnPageChangeListener {

		/**
		 * Both offsets are computed once, when the listener is constructed, from offset and bmpW.
		 */
		int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量
		int two = one * 2;// 页卡1 -> 页卡3 偏移量

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// The translation runs from the previous tab index to the new one; currIndex must be
			// read before it is overwritten on the next line.
			Animation animation = new TranslateAnimation(one * currIndex, one
					* arg0, 0, 0);
			currIndex = arg0;

			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);

			// The selected tab's title gets the title bar color and its cursor, and the other tab
			// turns black with its cursor hidden.
			if (currIndex == 0) {
				mood_box.setTextColor(getResources().getColor(
						R.color.titlebar_color));
				mood_box2.setTextColor(getResources()
						.getColor(R.color.black));
				View cursor=ExploreActivity.this.findViewById(R.id.cursor);
				View  cursor2= ExploreActivity.this.findViewById(R.id.cursor2);
				cursor.setVisibility(View.VISIBLE);
				cursor2.setVisibility(View.INVISIBLE);
			} else if (currIndex == 1) {
				mood_box.setTextColor(getResources().getColor(R.color.black));
				mood_box2.setTextColor(getResources().getColor(
						R.color.titlebar_color));
				View cursor=ExploreActivity.this.findViewById(R.id.cursor);
				View  cursor2= ExploreActivity.this.findViewById(R.id.cursor2);
				cursor.setVisibility(View.INVISIBLE);
				cursor2.setVisibility(View.VISIBLE);
				
			}

		}
	}

	/**
	 * 定义适配器
	 */
	public class MyPagerAdapter extends PagerAdapter {
		public List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(mListViews.get(arg1));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		/**
		 * The prebuilt page view is added to the pager and returned as its own key, which is why
		 * isViewFromObject compares by identity.
		 */
		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(mListViews.get(arg1), 0);
			return mListViews.get(arg1);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == (arg1);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager keeps no adapter state across recreation.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

	}

	// 拖动条监听，停止拖动时跳转播放位置
	class SeekBarChangeEvent implements OnSeekBarChangeListener {
		int progress;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Converts seek bar progress into milliseconds; for example, progress 50 of max 100 on
			// a 30000 ms clip gives 15000. It is stored and applied only when the touch ends.
			this.progress = progress * player.mediaPlayer.getDuration()
					/ seekBar.getMax();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// seekTo()的参数是相对与影片时间的数字，而不是与seekBar.getMax()相对的数字
			player.mediaPlayer.seekTo(progress);
		}
	}
}
