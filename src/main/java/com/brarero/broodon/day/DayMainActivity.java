/*
 * Hosts a two-page ViewPager: the first page lists anniversaries read from the local database and
 * shows the first entry as a headline countdown. The second page shows today's Gregorian and
 * Chinese date, plus history entries fetched over HTTP for the current month and day. Tapping a
 * header or swiping updates currIndex and restyles the headers and cursors. When the editor or
 * details screen returns RESULT_OK, initData reloads the list. When this screen closes through the
 * title button or the back key, isAddDay is passed back to the caller. The history response
 * arrives on FindHistoryHandler, which holds the activity weakly and fills historyLists before
 * building the adapter.
 */
package com.brarero.broodon.day;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.changniannian.broodon.R;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brarero.broodon.base.AppContext;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.day.service.DayService;
import com.brarero.broodon.day.vo.DayVO;
import com.brarero.broodon.day.vo.HistoryVO;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.util.ChinaDate;
import com.brarero.util.CommonUtil;
import com.brarero.util.IntervalUtil;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class DayMainActivity extends BaseActivity {
	private ViewPager mPager;			// 页卡内容
	private List<View> listViews;		// Tab页面列表
	private TextView t1, t2;			// 页卡头标
	private int offset = 0;				// 动画图片偏移量
	private int currIndex = 0;			// 当前页卡编号
	private int bmpW;					// 动画图片宽度
	ListView listView;
	List<DayVO> list;
	
	ListView historyListVies;
	List<HistoryVO> historyLists;
	
	/**
	 * Set from the result extras of the editor or details screens; when true, closing this screen
	 * reports RESULT_OK with an isAddDay extra so the caller can tell that data changed.
	 */
	Boolean isAddDay = false;//判断是否创建纪念日
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_day);
		TextView textView = (TextView) findViewById(R.id.tv_top_title);
		textView.setText("日子");
		LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
		btn_title_left.setVisibility(View.VISIBLE);
		btn_title_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A result is set only when a child screen reported a change; otherwise the caller
				// receives the default cancelled result.
				if(isAddDay){
					Intent i = new Intent();
					i.putExtra("isAddDay", true);
					setResult(RESULT_OK,i);
				}
				finish();
			}
		});
		
		// Order matters: initViewPager creates listViews, listView and historyListVies, which
		// initData and the later history callback both use.
		initImageView();
		initTextView();// 初始化头标
		initViewPager();// 初始化页卡内容
		initData();//填充数据
		
		findHistory();//查询史上历史
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Only the first back event (repeat count 0) is handled, the same way as the title button,
		// and returning true consumes it; every other key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if(isAddDay){
				Intent i = new Intent();
				i.putExtra("isAddDay", true);
				setResult(RESULT_OK,i);
			}
			finish();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	public void addDay(View view){
		Intent intent = new Intent(DayMainActivity.this, DayEditorActivity.class);
		// Request code 21 is matched in onActivityResult, where the isAddDay extra decides whether
		// the list reloads.
		startActivityForResult(intent, 21);
	}

	/**
	 * 初始化头标
	 * 
	 */
	private void initTextView() {
		t1 = (TextView) findViewById(R.id.text1);
		t2 = (TextView) findViewById(R.id.text2);

		t1.setOnClickListener(new MyOnClickListener(0));
		t2.setOnClickListener(new MyOnClickListener(1));
	}

	/**
	 * 初始化ViewPager
	 * 
	 */
	private void initViewPager() {
		mPager = (ViewPager) findViewById(R.id.vPager);

		listViews = new ArrayList<View>();
		LayoutInflater mInflater = getLayoutInflater();
		// Page order fixes the indices used elsewhere: index 0 is the anniversary list and index 1
		// is the history page, matching the header listeners and onPageSelected.
		listViews.add(mInflater.inflate(R.layout.day_time_protect, null));
		listViews.add(mInflater.inflate(R.layout.day_history, null));

		mPager.setAdapter(new MyPagerAdapter(listViews));
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
		
		//0
		listView = (ListView)listViews.get(0).findViewById(R.id.listView);
		//1
		TextView today_year =(TextView) listViews.get(1).findViewById(R.id.today_year);
		TextView today_month =(TextView) listViews.get(1).findViewById(R.id.today_month);
		TextView today_date =(TextView) listViews.get(1).findViewById(R.id.today_date);
		TextView today_china_date =(TextView) listViews.get(1).findViewById(R.id.today_china_date);
		historyListVies  = (ListView) listViews.get(1).findViewById(R.id.historyListView);
		Calendar calendar=Calendar.getInstance();
		today_year.setText(calendar.get(Calendar.YEAR)+"");
		// Calendar months start at 0, so 1 is added; for example, March is returned as 2 and shown
		// as 3.
		today_month.setText((calendar.get(Calendar.MONTH) + 1)+"");
		today_date.setText(calendar.get(Calendar.DATE)+"");
		today_china_date.setText(ChinaDate.today());
	}

	private void initImageView() {
	}

	/**
	 * 页卡切换监听
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Computed once when the listener is created, from offset and bmpW at that moment; for
		 * example, offset 10 and bmpW 50 give one = 70 and two = 140.
		 */
		int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量
		int two = one * 2;// 页卡1 -> 页卡3 偏移量

		public void onPageSelected(int arg0) {
			// The start position uses the old currIndex, so it must be read before currIndex is
			// overwritten; moving from page 0 to page 1 with one = 70 translates from x 0 to x 70.
			Animation animation = new TranslateAnimation(one * currIndex, one
					* arg0, 0, 0);
			currIndex = arg0;
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			// The selected header takes the title bar color and the other turns black; only the
			// matching cursor view stays visible.
			if (currIndex == 0) {// 默认
				t1.setTextColor(getResources().getColor(R.color.titlebar_color));
				t2.setTextColor(getResources().getColor(R.color.black));
				View cursor = findViewById(R.id.cursor);
				View cursor2 = findViewById(R.id.cursor2);
				cursor.setVisibility(View.VISIBLE);
				cursor2.setVisibility(View.INVISIBLE);
			} else if (currIndex == 1) {// 历史
				t1.setTextColor(getResources().getColor(R.color.black));
				t2.setTextColor(getResources().getColor(R.color.titlebar_color));
				View cursor = findViewById(R.id.cursor);
				View cursor2 = findViewById(R.id.cursor2);
				cursor.setVisibility(View.INVISIBLE);
				cursor2.setVisibility(View.VISIBLE);
			}

		}

		public void onPageScrollStateChanged(int arg0) {
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
	};

	/**
	 * 头标点击监听
	 * 
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		public void onClick(View v) {
			// index is 0 or 1, as set in initTextView, so currIndex ends up equal to the tapped
			// page.
			mPager.setCurrentItem(index);
			if (index == 0) {
				currIndex = 0;
			} else if (index == 1) {
				currIndex = 1;
			}

		}
	};

	/**
	 * 定义适配器
	 */
	public class MyPagerAdapter extends PagerAdapter {
		/**
		 * The same pre-inflated page views are kept for the adapter's whole life; pages are
		 * attached to and detached from the pager, not recreated.
		 */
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

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(mListViews.get(arg1), 0);
			return mListViews.get(arg1);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, and restoreState ignores whatever it is given.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}
	
	/**
	 * Code 21 comes from addDay with the isAddDay extra; code 22 comes from the details screen
	 * opened in initData with the isEditDeleteDay extra. Both store the flag in isAddDay and
	 * reload the list when it is true.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK&&requestCode==21){
			Bundle extras = data.getExtras();
			isAddDay = extras.getBoolean("isAddDay");
			if(isAddDay){
				initData();//刷新界面
			}
		}else if(resultCode==RESULT_OK&&requestCode==22){
			Bundle extras = data.getExtras();
			isAddDay = extras.getBoolean("isEditDeleteDay");
			if(isAddDay){
				initData();//刷新界面
			}
		}
	}
	
	/**
	 * Rebuilds the list page from the database on each call: a new adapter and click listener,
	 * then the headline card taken from the first entry.
	 */
	private void initData(){
		AppContext appContext = (AppContext)getApplicationContext();
		list = DayService.getDayList(appContext.getDatabase(), 0);//查询所有纪念日
		listView.setAdapter(new DayAdapter(this, list));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent_detail = new Intent(DayMainActivity.this, DayDetailsActivity.class);
				Bundle bundle = new Bundle();
	            // The anonymous listener reads the list field at click time, so after a reload it
	            // indexes the latest query result.
	            bundle.putSerializable("dayVO", list.get(position));
	            intent_detail.putExtras(bundle);
				startActivityForResult(intent_detail, 22);
			}});
		//最近一个纪念日
		TextView topDayEventName = (TextView)listViews.get(0).findViewById(R.id.topDayEventName);
		TextView topDayFrom = (TextView)listViews.get(0).findViewById(R.id.topDayFrom);
		TextView topDayCount = (TextView)listViews.get(0).findViewById(R.id.topDayCount);
		TextView topDayHourCount = (TextView)listViews.get(0).findViewById(R.id.topDayHourCount);
		// The headline card is shown only when the query returns at least one entry; a null or
		// empty result hides it with GONE.
		if(list!=null&&list.size()>0){
			listViews.get(0).findViewById(R.id.topDayLayout).setVisibility(View.VISIBLE);
			DayVO day = list.get(0);
			int dayNum = IntervalUtil.daysBetween(CommonUtil.getCurrentDateTime("yyyy年MM月dd日 HH:mm"), day.getRemindDatetime(), "yyyy年MM月dd日 HH:mm");
			topDayEventName.setText(day.getUsername()+" "+day.getEventName());
			// A count of 5 shows 还有 5; a count of -3 shows 已经过去 3 in blue.
			if(dayNum>=0){
				topDayFrom.setText("还有");
				topDayCount.setText(""+dayNum);
			}else{
				topDayFrom.setText("已经过去");
				topDayCount.setText(""+(dayNum*-1));
				topDayCount.setTextColor(getResources().getColor(R.color.blue_text));
			}
			// The hour difference uses the same two timestamps and format, and only its magnitude
			// is displayed.
			long hourNum = IntervalUtil.daysBetweenHour(CommonUtil.getCurrentDateTime("yyyy年MM月dd日 HH:mm"), day.getRemindDatetime(), "yyyy年MM月dd日 HH:mm");
			if(hourNum<0)
				hourNum = hourNum * -1;
			topDayHourCount.setText(""+hourNum);
		}else{
			listViews.get(0).findViewById(R.id.topDayLayout).setVisibility(View.GONE);
		}
	}
	
	public void findHistory(){
		Date date = new Date();// 取时间  
		// The month-day string, such as 03-15, is appended directly to the request path, so the
		// server receives today's date without a year.
		SimpleDateFormat   formatter   =   new   SimpleDateFormat   ("MM-dd");  
		String  dateStr   =   formatter.format(date);  
		FindHistoryHandler handler = new FindHistoryHandler(this);
		RequestUtil requestUtil = new RequestUtil();
		String url = "https://app.example/h/findHistoryToday"+dateStr;
		// The response is delivered to FindHistoryHandler, which dismisses the loading dialog
		// before acting on the result.
		requestUtil.request(url, Request.Method.GET, null, null, handler, this);
	}
	
	private void initHistory(){
		// In the shown code, this is called only from FindHistoryHandler, after historyLists has
		// been parsed.
		historyListVies.setAdapter(new HistoryDayAdapter(this, historyLists));//加载数据
	}
	
	static class FindHistoryHandler extends Handler{
		/**
		 * The weak reference lets the activity be collected while a request is in flight;
		 * handleMessage drops messages once the activity is gone.
		 */
		WeakReference<DayMainActivity> mActivity;
		
		FindHistoryHandler(DayMainActivity activity) {
            mActivity = new WeakReference<DayMainActivity>(activity);
        }
		
		@Override
		public void handleMessage(Message msg) {
			DayMainActivity theActivity = mActivity.get();
			if (theActivity == null) return;
			theActivity.dismissLoadingDialog();
			// what is -1 for a failed connection and 1 for a received body; any other code goes to
			// the default Handler behaviour.
			switch (msg.what) {
			case -1:// 连接服务器失败
				Toast toast = Toast.makeText(theActivity, "连接服务器异常", Toast.LENGTH_SHORT);
				toast.show();
				System.out.println(msg.getData().get("response"));
				break;
			case 1:
				try {
					String response = msg.getData().get("response").toString();
					Log.i("response", response);
					JSONObject jsonObject = new JSONObject(response);
					// The body must be a JSON object with a boolean result; when that is true,
					// value holds a JSON array string that Gson parses into HistoryVO objects.
					boolean result = jsonObject.getBoolean("result");
					if(result){
						String value = jsonObject.getString("value");
						Gson gson = new Gson();
						theActivity.historyLists = gson.fromJson(value, new TypeToken<List<HistoryVO>>() {
						}.getType());
						theActivity.initHistory();
					}else{
						Toast toast1 = Toast.makeText(theActivity, "出现异常", Toast.LENGTH_SHORT);
						toast1.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					e.getMessage();
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}
}
