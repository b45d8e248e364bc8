/*
 * Shows the stored images as a timeline so that one entry can be picked and handed back to the
 * caller. onCreate sets up the title bar, then initData loads the list from the database and
 * createYearLayout turns it into views; list is the state the two share. Tapping an entry's
 * thumbnail opens a full-screen viewer through photoView, and tapping its radio button ends the
 * activity with that entry as the result.
 */
package com.brarero.broodon.talk.image;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.base.AppContext;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.controller.image.BitmapUtils;
import com.brarero.broodon.photoview.ViewPagerActivity;
import com.brarero.broodon.talk.VO.ImageVO;
import com.brarero.broodon.talk.service.ImageService;
import com.brarero.util.CommonUtil;
import com.brarero.util.IntervalUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ImageSelectActivity extends BaseActivity {
	
	/**
	 * Kept in the order the service returns it; createYearLayout compares each entry only with the
	 * one before it, so the year headers and date labels follow this order.
	 */
	List<ImageVO> list=new ArrayList<ImageVO>();
    

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_image);
		
		TextView title=(TextView)this.findViewById(R.id.tv_top_title);
		title.setText("选择图片");
		
		LinearLayout btn_title_left = (LinearLayout) this.findViewById(R.id.btn_title_left);	
		btn_title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		this.findViewById(R.id.addFrameLayout).setVisibility(View.GONE);
	
		initData();		
	}

	public void createYearLayout(){
		LinearLayout imageRootLayout = (LinearLayout) findViewById(R.id.imageRootLayout);
		imageRootLayout.removeAllViews();
		// -1 matches no real calendar field, so the first entry always gets a year header and a
		// visible date label.
		int year=-1;
		int month=-1;
		int date=-1;
		ArrayList<View> viewList = new ArrayList<View>();						
		
		for(int i=0;i<list.size();i++){
			final ImageVO imageVO=list.get(i);				
			String imageDateStr = imageVO.getCreateDate();			
			Calendar calendar = Calendar.getInstance();
			Date d;
			// The dash pattern is tried first; if that throws, the string is parsed again with the
			// 年/月/日 pattern, and a failure inside the fallback is not caught here.
			try {
			    d = CommonUtil.formateToDate(imageDateStr, "yyyy-MM-dd HH:mm:ss");
			    calendar.setTime(d);
			}catch (Exception e) {
			    e.printStackTrace();
			    d = CommonUtil.formateToDate(imageDateStr, "yyyy年MM月dd日 HH:mm:ss");
			    calendar.setTime(d);
			}
			// A header goes in only when the year differs from the previous entry: entries from
			// 2021, 2021 and 2020 get headers before the first and the third.
			if (year != calendar.get(Calendar.YEAR)){
				View yearLayout = View.inflate(this,R.layout.image_browse_year_view,null);
				TextView yearTextView = (TextView) yearLayout.findViewById(R.id.yearTextView);					
				yearTextView.setText((calendar.get(Calendar.YEAR))+"年");
				viewList.add(yearLayout);							
			}
															
			View dayLayout=View.inflate(this,R.layout.image_browse_day_select,null);
			// When the month and day match the previous entry, the date label and its dot are
			// hidden; otherwise the spacer before a new day is shown. Entries at 2021-03-05 09:00
			// and 2021-03-05 14:30 both show their times, but only the first shows its date.
			if (month == calendar.get(Calendar.MONTH) && date == calendar.get(Calendar.DATE)){
				TextView dateTextView=(TextView)dayLayout.findViewById(R.id.dateTextView);
				ImageView dateYuanImageView = (ImageView)dayLayout.findViewById(R.id.date_yuan);
				dateTextView.setVisibility(View.INVISIBLE);
				dateYuanImageView.setVisibility(View.INVISIBLE);
			} else {
				View emptyLinearLayout = dayLayout.findViewById(R.id.emptyLinearLayout);
				emptyLinearLayout.setVisibility(View.VISIBLE);
			}								
					
			TextView titleTextView=(TextView)dayLayout.findViewById(R.id.titleTextView);
			titleTextView.setText(imageVO.getImageDesc());					
					
			TextView dateTextView=(TextView)dayLayout.findViewById(R.id.dateTextView);
			String formatDate = IntervalUtil.getIntervalMonthDate(d.getTime());
			dateTextView.setText(formatDate);
					
			TextView timeTextView=(TextView)dayLayout.findViewById(R.id.timeTextView);
			SimpleDateFormat format = new SimpleDateFormat("HH:mm");			
			timeTextView.setText(format.format(new Date(calendar.getTimeInMillis())));
							
			viewList.add(dayLayout);
					
			LinearLayout imageLayout =(LinearLayout)dayLayout.findViewById(R.id.imageLayout);
			// imagePath holds several paths joined by '&'; empty segments, such as one left by a
			// trailing '&', are skipped below.
			final String[] imagePathes=imageVO.getImagePath().split("&");
			
			for(int j=0;j<imagePathes.length;j++){
				String url=imagePathes[j];
				if(CommonUtil.isEmpty(url)){
					continue;
				}
				View imageThumbnail=View.inflate(this,R.layout.image_thumbnail, null);
				ImageView imageView =(ImageView)imageThumbnail.findViewById(R.id.imageView);
				imageView.setImageBitmap(BitmapUtils.getImageThumbnail(url,80,80));
				imageView.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						// The viewer receives every path of this entry, not just the one that was
						// tapped.
						photoView(imagePathes);
					}
				});
				imageLayout.addView(imageThumbnail);				
				
				// The radio button is looked up in the day view and given its handler once for
				// each non-empty path, so an entry whose paths are all empty has no selection
				// handler.
				final ImageView radioImageView = (ImageView)dayLayout.findViewById(R.id.radioImageView);
				radioImageView.setTag(i);
				radioImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						radioImageView.setImageResource(R.drawable.gs);
						Intent intent = new  Intent();
						Bundle bundle = new Bundle();
						bundle.putSerializable("imageVO", imageVO);
						intent.putExtras(bundle);
						// The caller receives the chosen entry as a serializable extra under
						// 'imageVO'.
						setResult(RESULT_OK, intent);
						finish();
					}
				});
				
			}
			year=calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			date = calendar.get(Calendar.DATE);
		}								
		for(int j=0;j<viewList.size();j++){
			imageRootLayout.addView(viewList.get(j));
		}		
	}
	
	public void initData(){									
		AppContext appContext = (AppContext) getApplicationContext();
		list =ImageService.getImageList(appContext.getDatabase());			
		createYearLayout();								
	}
	
	
	public void photoView(String[] imgUrls) {
    	// Opens the pager viewer with these paths and with flags that mark them as local files.
    	Intent intent = new Intent(ImageSelectActivity.this, ViewPagerActivity.class);
    	Bundle bundle = new Bundle();
    	bundle.putStringArray("imgUrls", imgUrls);
    	bundle.putBoolean("isLocalImage", true);
    	bundle.putString("islocal", "ture");
    	intent.putExtras(bundle);
    	startActivity(intent);            	        
	}
	
}
