/*
 * Auto-scrolling image pager that moves on one page every 4 seconds and reports short taps on a
 * page to a callback. Pages come either from local drawable ids or from image URLs, chosen by
 * isShowResImage, and both the adapter and the timer task read whichever source is active.
 * startRoll installs the adapter and page listener on its first call and posts ViewPagerTask to
 * rollHandler. The task advances currentItem and messages the handler, which shows that page and
 * calls startRoll again, forming the loop. Touches pause the loop, and detaching from the window
 * removes every pending task.
 */
package com.brarero.broodon.talk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.base.ImageLoaderSingleton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class RollViewPager extends ViewPager {

    private String TAG = "RollViewPager";
    private boolean isShowResImage = false;//是否展示本地图片
    private int[] resImageIds;//本地图片资源id
    private TextView title;
    private String[] titles;
    private ArrayList<View> dots;
    private int dot_focus_resId;
    private int dot_normal_resId;
    private ArrayList<String> uriList;//网络路径容器
    private OnPagerClickCallback onPagerClickCallback;//滚动页面点击事件回调接口
    private long start = 0;//判断点击时间
    private boolean hasSetAdapter = false;//是否设置适配器
    private Context context;

    public RollViewPager(Context context, ArrayList<View> dots, int dot_focus_resId, int dot_normal_resId, OnPagerClickCallback onPagerClickCallback) {
        super(context);
        this.context = context;
        this.dots = dots;
        this.dot_focus_resId = dot_focus_resId;
        this.dot_normal_resId = dot_normal_resId;
        this.onPagerClickCallback = onPagerClickCallback;
        // Field initializers have already built rollHandler by this point, so the task and touch
        // listener exist before startRoll can run.
        viewPagerTask = new ViewPagerTask();
        myOnTouchListener = new MyOnTouchListener();
    }

    /**
     * 设置图片路径
     *
     * @param uriList
     */
    public void setUriList(ArrayList<String> uriList) {
        isShowResImage = false;
        this.uriList = uriList;
        // Refreshes the adapter only if one is set; before the first startRoll there is nothing to
        // notify.
        if (getAdapter() != null) getAdapter().notifyDataSetChanged();
    }

    /**
     * 设置本地资源
     *
     * @param resImageIds
     */
    public void setResImageIds(int[] resImageIds) {
        isShowResImage = true;
        this.resImageIds = resImageIds;
        if (getAdapter() != null) getAdapter().notifyDataSetChanged();
    }

    /**
     * 设置标题文字
     *
     * @param title  显示标题的控件
     * @param titles 标题
     */
    public void setTitle(TextView title, String[] titles) {

        this.title = title;
        this.titles = titles;

        //初始化标题
        if (title != null && titles != null && titles.length > 0) {
            title.setText(titles[0]);
        }
    }

    public void startRoll() {
        //如果没有设置适配器，先设置适配器
        if (hasSetAdapter == false) {
            // The flag keeps later calls, from the touch listener and the handler, from replacing
            // the adapter and resetting the pager.
            hasSetAdapter = true;
            setOnPageChangeListener(new MyOnPageChangeListener());
            setAdapter(new ViewPagerAdapter());
        }
        // Each call posts one more delayed task and removes none; pending tasks are cleared on
        // ACTION_DOWN, on ACTION_MOVE and in onDetachedFromWindow.
        rollHandler.postDelayed(viewPagerTask, 4000);
    }

    /**
     * Index of the page shown or about to be shown. onPageSelected sets it, ViewPagerTask advances
     * it, and it is passed to the click callback.
     */
    private int currentItem;

    @Override
    protected void onDetachedFromWindow() {
        rollHandler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    class ViewPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // The active source must be set before startRoll, because the other one may still be
            // null.
            return isShowResImage ? resImageIds.length : uriList.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            View view = View.inflate(context, R.layout.viewpager_item, null);
            ((ViewPager) container).addView(view);


            view.setOnTouchListener(myOnTouchListener);
            com.android.volley.toolbox.NetworkImageView imageView = (com.android.volley.toolbox.NetworkImageView) view.findViewById(R.id.image);
            if (isShowResImage) {
                imageView.setImageResource(resImageIds[position]);
            } else {
                imageView.setImageUrl(uriList.get(position), ImageLoaderSingleton.getInstance(context).getImageLoader());
            }
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);

        }

    }

    interface OnPagerClickCallback {
        void onPagerClick(int position);
    }

    class MyOnPageChangeListener implements OnPageChangeListener {
        int oldPosition = 0;

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }


        @Override
        public void onPageSelected(int position) {

            currentItem = position;

            //改变标题文字
            if (title != null) {
                // When a title view is set, titles needs an entry for every page index.
                title.setText(titles[position]);
            }
            //改变选中圆点
            if (dots != null && dots.size() > 0) {
                dots.get(position).setBackgroundResource(dot_focus_resId);
                // oldPosition starts at 0, so the first selection resets dot 0 to the normal
                // image.
                dots.get(oldPosition).setBackgroundResource(dot_normal_resId);
            }

            oldPosition = position;
        }

    }



    public class MyOnTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    start = System.currentTimeMillis();
                    rollHandler.removeCallbacksAndMessages(null);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    startRoll();
                    break;
                case MotionEvent.ACTION_UP:
                    // A press of at most 2000 ms from ACTION_DOWN counts as a click, whether or
                    // not the finger moved. Example: down at t and up at t+1500 calls
                    // onPagerClick(currentItem).
                    if (System.currentTimeMillis() - start <= 2000) {
                        if (onPagerClickCallback != null) {
                            onPagerClickCallback.onPagerClick(currentItem);
                        }
                    }
                    startRoll();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Only the task is removed here; ACTION_DOWN already cleared everything, so
                    // this covers tasks posted since then.
                    rollHandler.removeCallbacks(viewPagerTask);

                    break;
            }
            // Returning true consumes the whole gesture on the page view.
            return true;
        }
    }
    static class MyHandler extends Handler {
        WeakReference<RollViewPager> mPager;

        MyHandler (RollViewPager pager) {
            mPager = new WeakReference<RollViewPager>(pager);
        }

        @Override
        public void handleMessage(Message msg) {
            final RollViewPager thePager = mPager.get();
            if (thePager == null) return;
            // setCurrentItem fires onPageSelected, which updates the title and dots; startRoll
            // then schedules the next advance.
            thePager.setCurrentItem(thePager.currentItem);
            thePager.startRoll();
        }
    }

    // 同一个Handler负责投递和移除滚动任务
    private final MyHandler rollHandler = new MyHandler(this);

    ViewPagerTask viewPagerTask;
    MyOnTouchListener myOnTouchListener;

    public class ViewPagerTask implements Runnable {
        @Override
        public void run() {
            // Wraps to the first page after the last. Example: with 3 pages, 2 becomes (2+1)%3 =
            // 0. An empty source makes this a division by zero.
            currentItem = (currentItem + 1) % (isShowResImage ? resImageIds.length : uriList.size());
            // The page change itself happens in MyHandler.handleMessage, not here.
            rollHandler.obtainMessage().sendToTarget();
        }
    }
}
