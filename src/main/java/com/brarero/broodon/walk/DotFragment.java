/*
 * Shows a topic feed screen: a swipeable banner of up to five featured topics with a row of
 * indicator dots, above a list of all topics, both inside a pull-to-refresh scroll view.
 * onCreateView inflates the layout and calls initView, which finds the pager, dot row and list and
 * sends a GET for all topics with a Dot handler as the callback. When the reply arrives, the
 * handler parses the topics, fills the list, copies the first five into the banner list and calls
 * initData to build the dots and the pager adapter. Page changes then call updateIntroAndDot to
 * light the matching dot. Tapping a banner page or a list row opens DotDetailsActivity with that
 * topic's id, image, content and title.
 */
package com.brarero.broodon.walk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.changniannian.broodon.R;

import com.android.volley.Request;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.brarero.broodon.base.BaseFragment;
import com.brarero.broodon.base.ImageLoaderSingleton;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.util.IntervalUtil;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the swipe-refresh listener for its onRefresh method, which the pull handlers below
 * also call directly.
 */
public class DotFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * These point at the text views of whichever banner page instantiateItem built last, because
     * each page it builds reassigns them.
     */
    private TextView topic_title_content, topic_title_time, topic_title_username, topic_title_title;
    private ViewPager viewPager;// 轮播图
    private LinearLayout dot_layout; // 圆点容器
    private ListView listView;

    View view;
    PullToRefreshScrollView pu;
    ScrollView scrollView;

    /**
     * Topics parsed from the server reply; null until the first successful reply, and the source
     * for both the list rows and the banner click targets.
     */
    List<TopicVO> topicList;

    /**
     * Banner entries copied from at most the first five topics, in the same order, so index i here
     * and index i in topicList are the same topic; an empty list keeps the pager at zero pages.
     */
    private ArrayList<AdVO> list = new ArrayList<AdVO>();
    SwipeRefreshLayout swipeLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_talk, container, false);
        ((TextView) view.findViewById(R.id.tv_top_title)).setText("点〡点");

        // initView must run before initListener, because the listener is set on the viewPager that
        // initView looks up.
        initView();
        initListener();

        LinearLayout btn_title_left = (LinearLayout) view.findViewById(R.id.btn_title_left);
        btn_title_left.setVisibility(View.INVISIBLE);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        scrollView.scrollTo(0, 0);
        scrollView.smoothScrollTo(0, 0);
        listView.setFocusable(false);
        pu = (PullToRefreshScrollView) view.findViewById(R.id.sloo);
        // BOTH lets a pull from the top and a pull from the bottom each fire the matching callback
        // below.
        pu.setMode(PullToRefreshBase.Mode.BOTH);
        pu.scrollTo(0, 0);
        // Captured once here, so every later pull shows the time this view was created as its
        // last-updated label, not the time of the last refresh.
        String twoInfo = DateUtils.formatDateTime(getActivity()
                        .getApplicationContext(), System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
        pu
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ScrollView> refreshView) {
                        refreshView.getLoadingLayoutProxy().setReleaseLabel(
                                "放手开始加载数据");
                        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
                                twoInfo);
                        refreshView.getLoadingLayoutProxy().setRefreshingLabel(
                                "玩命加载中......");
                        refreshView.getLoadingLayoutProxy().setPullLabel("数据加载完成!");
                        // Re-runs the view lookup and the network request, so a pull-down reloads
                        // the topics and the banner; onRefresh closes the spinner after a fixed
                        // delay whether or not the reply has come.
                        initView();
                        onRefresh();
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ScrollView> refreshView) {
                        refreshView.getLoadingLayoutProxy().setReleaseLabel(
                                "放手开始加载数据");
                        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
                                twoInfo);
                        refreshView.getLoadingLayoutProxy().setRefreshingLabel(
                                "玩命加载中......");
                        refreshView.getLoadingLayoutProxy().setPullLabel("数据加载完成!");
                        // A pull from the bottom sends no request; it only sets the page listener
                        // again before the same delayed close.
                        initListener();
                        onRefresh();
                    }
                });
        return view;
    }

    @Override
    public void onRefresh() {
        // The new Handler posts to the calling thread's looper; one second later it returns to the
        // top and ends the refresh state, a delay that does not track the request.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
                scrollView.smoothScrollTo(0, 0);
                pu.onRefreshComplete();
            }
        }, 1000);
    }

    private void initView() {
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        dot_layout = (LinearLayout) view.findViewById(R.id.dot_layout);
        listView = (ListView) view.findViewById(R.id.listView);

        // The Dot handler dismisses this dialog as its first step for every reply, whatever the
        // outcome.
        showLoadingDialog("正在加载...");

        RequestUtil requestUtil = new RequestUtil();
        String url = "https://app.walkapp.example/t/all";
        // Dot keeps only a weak reference to the fragment, so a reply that arrives after the
        // fragment is gone is dropped.
        Handler handler = new Dot(DotFragment.this);
        requestUtil.request(url, Request.Method.GET, null, null, handler, getActivity());
    }

    private void initListener() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                Log.e("Activity", "position: " + position);
                // Each newly selected page lights its own dot.
                updateIntroAndDot();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void initData() {
        // Dots are built first so that updateIntroAndDot has children to enable once the adapter
        // is set.
        initDots();
        viewPager.setAdapter(new MyPagerAdapter());
        updateIntroAndDot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to the screen resets both scroll containers to the top.
        pu.scrollTo(0, 0);
        scrollView.scrollTo(0, 0);
        scrollView.smoothScrollTo(0, 0);
    }

    // 初始化圆点
    private void initDots() {
        // This runs again after every successful reply, so without clearing, the dots from earlier
        // replies would pile up.
        dot_layout.removeAllViews();// 先移除子控件
        for (int i = 0; i < list.size(); i++) {
            View view = new View(getActivity());
            // Sizes and margins are raw pixels: each dot is 20 by 20 with 10 above it, and each
            // dot after the first has 20 on its left.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    20, 20);
            params.topMargin = 10;
            if (i != 0)
                params.leftMargin = 20;// 不是第一个点，就需要设置左间距
            view.setLayoutParams(params);

            // 设置背景
            view.setBackgroundResource(R.drawable.selector_dot);

            dot_layout.addView(view);
        }
    }

    // 更新圆点显示
    private void updateIntroAndDot() {
        if (list.isEmpty()) {
            return;
        }
        // The pager position can run up to Integer.MAX_VALUE, so the remainder maps it onto an ad;
        // with 5 ads, position 12 lights dot 2.
        int currentPage = viewPager.getCurrentItem() % list.size();// 获取当前页面

        // 更新小圆点对应显示
        for (int i = 0; i < dot_layout.getChildCount(); i++) {
            // getChildAt(int index)：根据索引位置获取对应的控件
            dot_layout.getChildAt(i).setEnabled(i == currentPage);
            // enabled的属性，孩子，为true，就会选择(selected)我们的圆点背景；反之，选择没有圆点背景（均在点的背景选择器中实现）
        }
    }

    /**
     * Formats epoch milliseconds in the default time zone; data must not be null, because it is
     * unboxed for the Date constructor.
     */
    public String date(Long data) {
        Date date = new Date(data);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        return sdf.format(date);
    }

    /**
     * Banner pages form an endless loop: each position is reduced modulo the ad count to pick an
     * ad, and each page's view is also its key.
     */
    class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {

            // Integer.MAX_VALUE pages make the banner seem endless; the count is zero while there
            // are no ads, so no page is requested.
            return list.isEmpty() ? 0 : Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = View.inflate(getActivity(), R.layout.adapter, null);
            NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.image);
            topic_title_content = (TextView) view.findViewById(R.id.topic_title_content);
            topic_title_time = (TextView) view.findViewById(R.id.topic_title_time);
            topic_title_username = (TextView) view.findViewById(R.id.topic_title_username);
            topic_title_title = (TextView) view.findViewById(R.id.topic_title_title);

            // For example, with 3 ads, positions 0, 3 and 6 all show the first ad.
            AdVO ad = list.get(position % list.size());
            // request images
            topic_title_username.setText(ad.getUsername());
            topic_title_time.setText(IntervalUtil.getInterval(ad.getTime()));
            topic_title_title.setText(ad.getTitle());
            topic_title_content.setText(ad.getContent());
            imageView.setDefaultImageResId(R.drawable.hui);
            imageView.setErrorImageResId(R.drawable.hui);
            // The image path from the topic is appended to the server base; the grey placeholder
            // shows while loading and when loading fails.
            imageView.setImageUrl("https://app.walkapp.example/" + ad.getUrlImage(), ImageLoaderSingleton.getInstance(getActivity()).getImageLoader());
            // j is also a valid index into topicList, because list was copied from the head of
            // topicList in order.
            final int j = (position % list.size());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),
                            DotDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("topicId", topicList.get(j)
                            .getTopicId());
                    bundle.putString("topicImage",
                            topicList.get(j).getTopicImage());
                    bundle.putString("topicContent",
                            topicList.get(j).getTopicContent());
                    bundle.putString("topicTitle",
                            topicList.get(j).getTopicTitle());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            // The adapter adds the page to the container itself, and destroyItem removes the same
            // view when the pager drops it.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }

    /**
     * Handles the topic request's reply: what 1 carries the server text under the response key of
     * the message data, and what -1 means the server could not be reached.
     */
    static class Dot extends Handler {
        WeakReference<DotFragment> mFragment;

        Dot(DotFragment fragment) {
            mFragment = new WeakReference<DotFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final DotFragment theFragment = mFragment.get();
            // Drops the reply if the fragment was collected or detached, since the steps below
            // need its activity and views.
            if (theFragment == null || !theFragment.isAdded()) return;
            theFragment.dismissLoadingDialog();

            switch (msg.what) {
                case 1:
                    try {
                        String response = msg.getData().get("response").toString();
                        JSONObject jsonObject = new JSONObject(response);
                        // The reply is a JSON object whose boolean result gates everything; on
                        // true, value holds the topic array, which Gson maps onto TopicVO by field
                        // name.
                        boolean result = jsonObject.getBoolean("result");

                        if (result) {
                            String value = jsonObject.getString("value");
                            Gson gson = new Gson();
                            theFragment.topicList = gson.fromJson(value, new TypeToken<List<TopicVO>>()
                            {
                            }.getType());

                            // Each successful reply sets a new adapter and click listener; a
                            // tapped row opens DotDetailsActivity with the same four extras as a
                            // banner tap.
                            theFragment.listView.setAdapter(new WalkAdapter(theFragment.getActivity(), theFragment.topicList));
                            theFragment.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    Intent intent = new Intent(theFragment.getActivity(),
                                            DotDetailsActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("topicId", theFragment.topicList.get(position)
                                            .getTopicId());
                                    bundle.putString("topicImage",
                                            theFragment.topicList.get(position).getTopicImage());
                                    bundle.putString("topicContent",
                                            theFragment.topicList.get(position).getTopicContent());
                                    bundle.putString("topicTitle",
                                            theFragment.topicList.get(position).getTopicTitle());
                                    intent.putExtras(bundle);
                                    theFragment.startActivity(intent);
                                }
                            });

                            theFragment.setListViewHeightBasedOnChildren(theFragment.listView);
                            // A new list replaces the old one, so banner entries from an earlier
                            // reply never linger.
                            theFragment.list = new ArrayList<AdVO>();
                            // At most the first five topics become banner ads: 12 topics give 5, 3
                            // give 3, and an empty array gives none, which leaves the pager with
                            // no pages.
                            if (theFragment.topicList.size() >= 5) {
                                for (int i = 0; i < 5; i++) {
                                    theFragment.list.add(new AdVO(theFragment.topicList.get(i).getTopicTitle(),
                                            theFragment.topicList.get(i).getTopicContent(),
                                            theFragment.topicList.get(i).getTopicImage(),
                                            theFragment.topicList.get(i).getTopicTime(),
                                            theFragment.topicList.get(i).getTopicUserName()));
                                }
                            } else {
                                for (int i = 0; i < theFragment.topicList.size(); i++) {
                                    theFragment.list.add(new AdVO(theFragment.topicList.get(i).getTopicTitle(),
                                            theFragment.topicList.get(i).getTopicContent(),
                                            theFragment.topicList.get(i).getTopicImage(),
                                            theFragment.topicList.get(i).getTopicTime(),
                                            theFragment.topicList.get(i).getTopicUserName()));
                                }
                            }
                            // Scrolls back to the top after the content is set, because filling
                            // the list and the pager can move the scroll view.
                            theFragment.initData();
                            theFragment.scrollView.scrollTo(0, 0);
                            theFragment.scrollView.smoothScrollTo(0, 0);
                        } else {
                            jsonObject.getString("msg");
                        }
                    } catch (JSONException e) {
                        // A malformed reply is only printed; the loading dialog was already
                        // dismissed above, so the screen stays as it was.
                        e.printStackTrace();
                    }
                    break;
                case -1:
                    // A connection failure only shows a short toast and leaves the list and banner
                    // unchanged.
                    Toast.makeText(theFragment.getActivity(), "连接服务器异常", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
