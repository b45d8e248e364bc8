/*
 * Shows a full-screen, swipeable gallery of the images passed in the launching intent's extras.
 * onCreate reads the image array and the flags, builds one SamplePagerAdapter over them and
 * installs it on a HackyViewPager, which is the whole content view. For each page the adapter
 * builds a vertical layout with a "position/total" caption above a PhotoView. The image comes from
 * one of three sources: a network load with a gray placeholder, a network load with a listener
 * built from sex, or a direct decode from a file path. Tapping any image finishes the activity.
 */
package com.brarero.broodon.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.android.volley.toolbox.ImageLoader;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.base.ImageLoaderSingleton;
import com.brarero.broodon.controller.image.BitmapUtils;
import com.brarero.broodon.util.ImageUtil;
import com.brarero.util.CommonUtil;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ViewPagerActivity extends BaseActivity{

	private ViewPager mViewPager;
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // The pager is created in code and set directly as the content view, so no layout
	        // resource is involved.
	        mViewPager = new HackyViewPager(this);
	        setContentView(mViewPager);
	        
	        Bundle b = getIntent().getExtras();
	        // imgUrls must be present, because getCount and instantiateItem dereference it with no
	        // null check.
	        String [] imgUrls = b.getStringArray("imgUrls");
	        // getBoolean yields false when the key is absent, so a missing flag selects the first
	        // network branch in instantiateItem.
	        Boolean isLocalImage = b.getBoolean("isLocalImage");
	        Integer sex = b.getInt("sex");
	        // Only whether this value is empty matters: it chooses between the network load and
	        // the file decode when isLocalImage is not false.
	        String local = b.getString("islocal");
	        if(sex!=null){
	        	mViewPager.setAdapter(new SamplePagerAdapter(imgUrls,this,isLocalImage,sex,local));
	        }else{
	        	mViewPager.setAdapter(new SamplePagerAdapter(imgUrls,this,isLocalImage));
	        }
	    }

	    /**
	     * Builds pages on demand, and each page's root view doubles as its key object, so
	     * destroyItem can remove it directly. Fields that the chosen constructor does not set stay
	     * null.
	     */
	    class SamplePagerAdapter extends PagerAdapter {

	    	String [] imgUrls;
	    	Context context;
	    	Boolean isLocalImage;
	    	Integer sex;
	    	String local;
	    	
	    	
	    	SamplePagerAdapter(String[] imgUrls,Context context){
	    		this.imgUrls = imgUrls;
	    		this.context = context;
	    	}
	    	
	    	SamplePagerAdapter(String[] imgUrls,Context context,Boolean isLocalImage){
	    		this.imgUrls = imgUrls;
	    		this.context = context;
	    		this.isLocalImage = isLocalImage;
	    	}
	    	
	    	SamplePagerAdapter(String[] imgUrls,Context context,Boolean isLocalImage,Integer sex,String local){
	    		this.imgUrls = imgUrls;
	    		this.context = context;
	    		this.isLocalImage = isLocalImage;
	    		this.sex = sex;
	    		this.local = local;
	    	}
	    	
	        @Override
	        public int getCount() {
	            return imgUrls.length;
	        }

	        @Override
	        public View instantiateItem(ViewGroup container, int position) {
	        	LinearLayout ll = new LinearLayout(container.getContext());
	        	ll.setOrientation(LinearLayout.VERTICAL);
	        	LinearLayout.LayoutParams llLp = new LinearLayout.LayoutParams(ViewPager.LayoutParams.MATCH_PARENT,ViewPager.LayoutParams.MATCH_PARENT);
	        	ll.setLayoutParams(llLp);
	        	
	        	TextView tv = new TextView(container.getContext());
	        	tv.setTextColor(getResources().getColor(R.color.white));
	        	tv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
	        	// The int addition runs before the string concatenation, so the caption is
	        	// 1-based: position 0 of 5 images reads "1/5".
	        	tv.setText(position+1+"/"+imgUrls.length);
	        	tv.setTextSize(20);
	        	ll.addView(tv,ViewPager.LayoutParams.MATCH_PARENT,60);
	        	
	        	
	            PhotoView photoView = new PhotoView(container.getContext());
	           // Only an explicit false selects the default Volley listener, which uses the gray
	           // drawable for both loading and error. True or null fall through to the else
	           // branch.
	           if(isLocalImage!=null && !isLocalImage){
	        	   ImageLoader.ImageListener listener = ImageLoader.getImageListener(photoView, R.drawable.list_thumbnail_loading_gray, R.drawable.list_thumbnail_loading_gray);
                   ImageLoaderSingleton.getInstance(context).getImageLoader().get(imgUrls[position], listener);
	           }else{
	        	   // With an empty marker the image still comes from the network, through the
	        	   // listener that ImageUtil.defoult builds from sex. Otherwise the entry is
	        	   // treated as a file path and decoded synchronously on the UI thread.
	        	   if(CommonUtil.isEmpty(local)){
	        		   ImageLoader.ImageListener listener = ImageUtil.defoult(sex,photoView);
	                 ImageLoaderSingleton.getInstance(context).getImageLoader().get(imgUrls[position], listener);
	        	   }else{
	        		 Bitmap bp =   BitmapUtils.fileToBitmap(imgUrls[position]);
	        		 
	        		 photoView.setImageBitmap(bp);
	        	   }
	           }
	           
	           photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
				
				@Override
				public void onViewTap(View view, float x, float y) {
					finish();
				}
			});
	            ll.addView(photoView,ViewPager.LayoutParams.MATCH_PARENT,ViewPager.LayoutParams.MATCH_PARENT);
	            // instantiateItem must attach the page to the container itself; destroyItem
	            // reverses this by removing the same view.
	            container.addView(ll);

	            return ll;
	        }

	        @Override
	        public void destroyItem(ViewGroup container, int position, Object object) {
	            container.removeView((View) object);
	        }

	        @Override
	        public boolean isViewFromObject(View view, Object object) {
	            // This identity check works only because instantiateItem returns the view itself
	            // as the key.
	            return view == object;
	        }
	    }
}
