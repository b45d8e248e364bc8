/*
 * Shows one topic's title, text and optional image, loads its paged comment list, its zan count
 * and the current user's top state, and uploads new replies with image and voice files. Topic data
 * comes either from a push-notification JSON extra or from plain intent extras. onRefresh starts
 * the three requests through RequestUtil after a one-second delay. Each request gets its own
 * static Handler subclass, which holds the activity weakly and updates views from the JSON
 * response. pages and listReply are shared state: initComment advances pages and
 * AppendCommentHandler grows listReply, while pull-down and a successful reply reset both. A reply
 * is written in commentsActivity, returned through onActivityResult, and posted on a worker
 * thread.
 */
package com.brarero.broodon.walk;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.changniannian.broodon.R;
import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request;
import com.android.volley.toolbox.ImageLoader;
import com.example.jpushdemo.ExampleUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.base.ImageLoaderSingleton;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.talk.VO.ReplyVO;
import com.brarero.broodon.util.FormFile;
import com.brarero.broodon.util.HttpRequester;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.util.CommonUtil;
import com.brarero.util.FileUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DotDetailsActivity extends BaseActivity {
    /**
     * Topic id sent with every request. It stays 0 if neither the push JSON nor the intent extras
     * supplied one, because Bundle.getInt defaults to 0 and the field's default is also 0.
     */
    int topicId;
    ListView commentList;
    ImageView zan_hand;
    LinearLayout zan_big;
    TextView zanTextView;
    /**
     * Shown zan count. ZanCountHandler sets it outright, and ClickZanHandler moves it by exactly
     * one per click response.
     */
    int zanCount;
    int topicIsTop;
    String topicImage = "";
    String topicContent = "";
    String topoicTitle = "";
    /**
     * Last page number requested. initComment increments it before sending, so a value of 0 means
     * the next request asks for page 1.
     */
    int pages = 0;
    ImageView imageView;
    /**
     * Upload parts built in onActivityResult and read later by the upload thread and by MyTask.
     * Its length always equals the number of image entries plus voice entries.
     */
    FormFile[] files;
    /**
     * Total comment count reported by the server. It is written into the countarc view and passed
     * to each new DotAdapter.
     */
    int count;
    DotAdapter dotAdapter;
    Button button;
    ScrollView scrollView;
    /**
     * Form fields of the reply being posted. They are rebuilt on every accepted result, so the
     * background upload reads the current reply's topicId, replyContent and userId.
     */
    Map params;
    PullToRefreshScrollView pullRefresh;

    /**
     * Each map is the first element of the list returned under the same key. Its values are file
     * paths; its keys only drive iteration.
     */
    Map<String, String> imageUri = null;
    Map<String, String> voiceUri = null;

    /**
     * All comments loaded so far across pages. It is replaced with a fresh list, not cleared,
     * whenever loading restarts from page 1.
     */
    List<ReplyVO> listReply = new ArrayList<ReplyVO>();

    /**
     * Wires the views, reads the topic, starts the first load after a delay, and sets up pull-down
     * reload and pull-up paging.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dot_details);
        commentList = (ListView) findViewById(R.id.comment);
        TextView tv_top_title = (TextView) findViewById(R.id.tv_top_title);
        imageView = (ImageView) findViewById(R.id.pictureDot);
        button = (Button) findViewById(R.id.loadingn);
        zanTextView = (TextView) findViewById(R.id.topic_zan);
        Bundle bundle = getIntent().getExtras();
        String message = bundle.getString(JPushInterface.EXTRA_EXTRA);
        // A non-empty push extra takes precedence. Otherwise the same five fields are read from
        // the intent's own keys.
        if (!ExampleUtil.isEmpty(message)) {
            JSONObject extraJson;
            try {
                extraJson = new JSONObject(message);
                if (null != extraJson && extraJson.length() > 0) {
                    // getInt and getString throw JSONException on a missing key, which the empty
                    // catch swallows. Fields after the first missing one therefore keep their
                    // defaults (0 or the empty string).
                    topicId = extraJson.getInt("topicId");
                    topicImage = extraJson.getString("topicImage");
                    topicContent = extraJson.getString("topicContent");
                    topicIsTop = extraJson.getInt("topicIsTop");
                    topoicTitle = extraJson.getString("topicTitle");
                }
            } catch (JSONException e) {

            }

        } else {
            // When a key is absent, Bundle.getInt yields 0 and getString yields null.
            topicId = bundle.getInt("topicId");
            topicImage = bundle.getString("topicImage");
            topicContent = bundle.getString("topicContent");
            topicIsTop = bundle.getInt("topicIsTop");
            topoicTitle = bundle.getString("topicTitle");
        }
        TextView topic_top = (TextView) findViewById(R.id.topic_top);
        topic_top.setText(topicContent);
        TextView title_comment_c = (TextView) findViewById(R.id.title_comment_c);
        title_comment_c.setText(topoicTitle);
        // The image is loaded only when topicImage is non-empty, and only its part before the
        // first '&' is used (see showImageView).
        if (!CommonUtil.isEmpty(topicImage)) {
            showImageView(topicImage);
        }
        scrollView = (ScrollView) findViewById(R.id.scrollView_comment);
        // Starts the comment scroll view at y=10. onRefresh and AppendCommentHandler repeat this
        // kind of scroll after each load.
        scrollView.smoothScrollTo(0, 10);
        tv_top_title.setText("点〡点");
        LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
        btn_title_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes first. If the adapter has been built and holds a current player, that
                // player's MediaPlayer is then stopped so playback does not go on after leaving.
                defaultFinish();
                if (dotAdapter != null && dotAdapter.currentPlayer != null)
                    dotAdapter.currentPlayer.mediaPlayer.stop();
            }
        });
        zan_hand = (ImageView) findViewById(R.id.zan_hand);
        zan_big = (LinearLayout) findViewById(R.id.zan_big);
        zan_big.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickzan();
            }
        });

        // Keeps the ListView from taking focus inside the enclosing scroll view.
        commentList.setFocusable(false);
        findViewById(R.id.clickcomment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DotDetailsActivity.this, commentsActivity.class);
                // Request code 30 is passed, but onActivityResult tests the result code against
                // 30. commentsActivity must therefore return 30 as its result code for a reply to
                // be posted.
                startActivityForResult(intent, 30);
            }
        });
        // This runs before pullRefresh is assigned. It works only because onRefresh defers its
        // body by one second, and by then the field below is set.
        onRefresh();
        pullRefresh = (PullToRefreshScrollView) findViewById(R.id.sloo);
        // BOTH enables pull-down, which reloads from page 1, and pull-up, which loads the next
        // page.
        pullRefresh.setMode(PullToRefreshBase.Mode.BOTH);
        // Formatted once here, so the last-updated label always shows when the activity was
        // created, not the time of the latest refresh.
        final String twoInfo = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        pullRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                refreshView.getLoadingLayoutProxy().setReleaseLabel("放手开始加载数据");
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(twoInfo);
                refreshView.getLoadingLayoutProxy().setRefreshingLabel("玩命加载中......");
                refreshView.getLoadingLayoutProxy().setPullLabel("数据加载完成!");
                // Resetting the list and the page before onRefresh makes the next initComment
                // request page 1 into an empty list.
                listReply = new ArrayList<ReplyVO>();
                pages = 0;
                onRefresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                refreshView.getLoadingLayoutProxy().setReleaseLabel("放手开始加载数据");
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(twoInfo);
                refreshView.getLoadingLayoutProxy().setRefreshingLabel("玩命加载中......");
                refreshView.getLoadingLayoutProxy().setPullLabel("数据加载完成!");
                // pages and listReply are kept, so initComment asks for pages+1 and
                // AppendCommentHandler appends that page to what is shown.
                onRefresh();
            }
        });
    }

    //在当前主线程更新UI
    public void onRefresh() {
        // new Handler() binds to the calling thread's looper; the callers here run on the main
        // thread, so the runnable may touch views. onRefreshComplete is called right after the
        // requests are issued, not when their responses arrive.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initComment();
                getzanCount();
                getTopState();
                pullRefresh.onRefreshComplete();
                scrollView.smoothScrollTo(0, 10);
                scrollView.scrollTo(0, 0);
            }
        }, 1000);
    }

    //请求获取点赞的总数
    public void getzanCount() {
        // Sends only topicId. ZanCountHandler replaces zanCount with the response's countcount.
        RequestUtil requestUtil = new RequestUtil();
        String url = "https://api.walkapp.example/t/getzan";
        Map<String, String> prams = new HashMap<String, String>();
        DotDetailsActivity.ZanCountHandler zanCountHandler = new DotDetailsActivity.ZanCountHandler(this);
        prams.put("topicId", topicId + "");
        requestUtil.request(url, Request.Method.POST, prams, null, zanCountHandler, this);
    }

    //请求点赞
    public void clickzan() {
        // Sends topicId and userId. ClickZanHandler uses the response's vava flag to decide
        // whether to add or remove one from the shown count.
        RequestUtil requestUtil = new RequestUtil();
        String url = "https://api.walkapp.example/t/updatezan";
        int userId = UserUtil.getUser(this).getUsers().getUserId();
        Map<String, String> prams = new HashMap<String, String>();
        DotDetailsActivity.ClickZanHandler clickZanHandler = new DotDetailsActivity.ClickZanHandler(this);
        prams.put("topicId", topicId + "");
        prams.put("userId", userId + "");
        requestUtil.request(url, Request.Method.POST, prams, null, clickZanHandler, this);
    }

    //请求获取顶的状态
    public void getTopState() {
        // Only sets the zan_hand icon from the response value; the count itself comes from
        // getzanCount.
        RequestUtil requestUtil = new RequestUtil();
        String url = "https://api.walkapp.example/t/getTopState";
        int userId = UserUtil.getUser(this).getUsers().getUserId();
        Map<String, String> prams = new HashMap<String, String>();
        DotDetailsActivity.TopStateHandler topStateHandler = new DotDetailsActivity.TopStateHandler(this);
        prams.put("topicId", topicId + "");
        prams.put("userId", userId + "");
        requestUtil.request(url, Request.Method.POST, prams, null, topStateHandler, this);
    }

    //获取评论列表
    public void initComment() {
        RequestUtil requestUtil = new RequestUtil();
        // Incremented before the request. After a reset to 0 the first call sends pages=1, the
        // next pull-up sends 2, and so on.
        pages++;
        String url = "https://api.walkapp.example/t/CommentByTopicIdNew";
        Map<String, String> prams = new HashMap<String, String>();
        DotDetailsActivity.AppendCommentHandler commenthandler = new DotDetailsActivity.AppendCommentHandler(this);
        prams.put("topicId", topicId + "");
        prams.put("pages", pages + "");
        commentList.setVisibility(View.VISIBLE);
        requestUtil.request(url, Request.Method.POST, prams, null, commenthandler, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A null intent skips posting entirely, but super.onActivityResult is still called at the
        // end.
        if (null != intent) {
            // Matches the result code, not requestCode.
            if (resultCode == 30) {
                params = new HashMap();
                imageUri = null;
                voiceUri = null;
                String ed = intent.getStringExtra("ed");
                int userId = UserUtil.getUser(this).getUsers().getUserId();
                params.put("topicId", "" + topicId);
                params.put("replyContent", ed + "");
                params.put("userId", userId + "");
                Bundle extra = intent.getExtras();
                int fileNum = 0;
                ArrayList<Map<String, String>> imageUris = (ArrayList<Map<String, String>>) extra.getSerializable("imageUri");
                if (null != imageUris && imageUris.size() > 0) {
                    // Only the first map in each list is used. Its entry count is added to fileNum
                    // so that the FormFile array is sized exactly.
                    imageUri = imageUris.get(0);
                    fileNum = fileNum + imageUri.size();
                }
                ArrayList<Map<String, String>> voiceUris = (ArrayList<Map<String, String>>) extra.getSerializable("voiceUri");
                if (null != voiceUris && voiceUris.size() > 0) {
                    voiceUri = voiceUris.get(0);
                    fileNum = fileNum + voiceUri.size();
                }
                // Example: 2 image entries and 1 voice entry give files of length 3, filled as
                // image0, image1, then voice2. num keeps counting across both loops, so array
                // indexes and part names never collide.
                files = new FormFile[fileNum];
                int num = 0;
                if (null != imageUri) {
                    String fileName = "image";
                    Iterator it = imageUri.keySet().iterator();
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        File file = new File(imageUri.get(key));
                        String type = FileUtil.getFileType(imageUri.get(key));
                        String name = fileName + (num) + type;
                        // The part name is the prefix, the index, and the type string
                        // FileUtil.getFileType returns for the path. The filename is the current
                        // millisecond time plus .image, sent as application/octet-stream.
                        FormFile http = new FormFile(name, file, (new Date()).getTime() + ".image", "application/octet-stream");
                        files[num] = http;
                        num = num + 1;
                    }
                }
                if (null != voiceUri) {
                    String fileName = "voice";
                    Iterator it = voiceUri.keySet().iterator();
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        File file = new File(voiceUri.get(key));
                        String type = FileUtil.getFileType(voiceUri.get(key));
                        String name = fileName + (num) + type;
                        // Same construction as the image loop, with the voice prefix and a .voice
                        // filename suffix.
                        FormFile http = new FormFile(name, file, (new Date()).getTime() + ".voice", "application/octet-stream");
                        files[num] = http;
                        num = num + 1;
                    }
                }
                // The dialog is dismissed on every outcome below: success, false result, or
                // exception.
                showLoadingDialog("正在发贴，请稍后...");
                // The multipart post is blocking network I/O, so it runs on a plain thread, since
                // Android throws NetworkOnMainThreadException for network calls on the main
                // thread. All view work returns through runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            boolean result = HttpRequester.post("https://api.walkapp.example//ReplySevlet", params, files);
                            runOnUiThread(() -> {
                            dismissLoadingDialog();
                            if (result) {
                                // On success the list and page are reset, so initComment reloads
                                // page 1 and the new reply shows up in a fresh list.
                                listReply = new ArrayList<>();
                                pages = 0;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        initComment();
                                    }
                                });
                            } else {
                                ToastUtil.show(DotDetailsActivity.this, "回帖失败");
                            }
                            });
                        } catch (Exception e) {
                            // Any exception during the upload is reported to the user the same way
                            // as a false result.
                            e.printStackTrace();
                            runOnUiThread(() -> {
                                dismissLoadingDialog();
                                ToastUtil.show(DotDetailsActivity.this, "回帖失败");
                            });
                        }
                    }
                }).start();
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void showImageView(String image) {
        // Keeps only the segment before the first '&', so a value of a.jpg&b.jpg loads a.jpg,
        // appended to the server base path.
        String path = "https://api.walkapp.example/" + image.split("&")[0];
        int width = CommonUtil.getScreenWidth(this);                //获取屏幕宽度
        // Height is two thirds of the screen width; for example, a 1080 px width gives 720 px.
        int height = (int) ((float) width / 1.5);                //高度
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(width, height);
        imageView.setLayoutParams(l);
        // The same drawable is shown while the image loads and if loading fails.
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView, R.drawable.hui, R.drawable.hui);
        ImageLoaderSingleton.getInstance(this).getImageLoader().get(path, listener);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Every focus change, including the first after layout, scrolls back near the top. The
        // scrollTo and scrollBy calls of (0, 0) reset the pull container's own offset.
        super.onWindowFocusChanged(hasFocus);
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView_comment);
        scrollView.smoothScrollTo(0, 20);
        pullRefresh.scrollTo(0, 0);
        pullRefresh.scrollBy(0, 0);
    }

    /* ---------------------------------------------子类---------------------------------------------------*/
    /**
     * 点击点赞
     */
    static class ClickZanHandler extends Handler {
        /**
         * The activity is held weakly so that a late response does not keep a destroyed activity
         * alive; handleMessage returns early when it is gone.
         */
        WeakReference<DotDetailsActivity> mActivity;

        ClickZanHandler(DotDetailsActivity activity) {
            mActivity = new WeakReference<DotDetailsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DotDetailsActivity theActivity = mActivity.get();
            if (theActivity == null) return;
            theActivity.dismissLoadingDialog();
            // Only what == 1 carries a response to parse. Any other value falls through to hiding
            // the loading layout.
            switch (msg.what) {
                case 1:
                    String response = null;
                    try {
                        response = msg.getData().get("response").toString();
                        JSONObject jsonObject = new JSONObject(response);
                        Boolean result = jsonObject.getBoolean("result");
                        if (result == true) {
                            // Example: with zanCount 5, vava true shows 6 with the pressed icon,
                            // and vava false shows 4 with the normal icon. A result of false
                            // changes nothing.
                            Boolean vava = jsonObject.getBoolean("vava");
                            if (vava == true) {
                                theActivity.zanCount += 1;
                                theActivity.zan_hand.setBackgroundResource(R.drawable.zan_icon_press_03);
                            } else {
                                theActivity.zanCount -= 1;
                                theActivity.zan_hand.setBackgroundResource(R.drawable.zan_icon_normal);
                            }
                            theActivity.zanTextView.setText(theActivity.zanCount + "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            // Runs for every message, parsed or not, so the loading layout is hidden after any
            // response.
            theActivity.hiddenRotateLoadingDataLayout();
            super.handleMessage(msg);
        }
    }

    /**
     * 获取顶的状态
     */
    static class TopStateHandler extends Handler {
        /**
         * Same weak-reference pattern as ClickZanHandler; this handler changes only the icon,
         * never the count.
         */
        WeakReference<DotDetailsActivity> mActivity;

        TopStateHandler(DotDetailsActivity activity) {
            mActivity = new WeakReference<DotDetailsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DotDetailsActivity theActivity = mActivity.get();
            if (theActivity == null) return;
            theActivity.dismissLoadingDialog();
            switch (msg.what) {
                case 1:
                    String response = null;
                    try {
                        response = msg.getData().get("response").toString();
                        JSONObject jsonObject = new JSONObject(response);
                        Boolean result = jsonObject.getBoolean("result");
                        if (result == true) {
                            // Only a value of exactly 1 selects the pressed icon; any other number
                            // selects the normal one.
                            Long value = jsonObject.getLong("value");
                            if (value == 1) {
                                theActivity.zan_hand.setBackgroundResource(R.drawable.zan_icon_press_03);
                            } else {
                                theActivity.zan_hand.setBackgroundResource(R.drawable.zan_icon_normal);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            theActivity.hiddenRotateLoadingDataLayout();
            super.handleMessage(msg);
        }
    }

    /**
     * 获取顶的总数
     */
    static class ZanCountHandler extends Handler {
        /**
         * Weakly held activity; this handler is created fresh by each getzanCount call.
         */
        WeakReference<DotDetailsActivity> mActivity;

        ZanCountHandler(DotDetailsActivity activity) {
            mActivity = new WeakReference<DotDetailsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DotDetailsActivity theActivity = mActivity.get();
            if (theActivity == null) return;
            theActivity.dismissLoadingDialog();
            switch (msg.what) {
                case 1:
                    String response = null;
                    try {
                        response = msg.getData().get("response").toString();
                        JSONObject jsonObject = new JSONObject(response);
                        // countcount is read as a long and narrowed to int, and it replaces any
                        // count changed by clicks. Unlike the other handlers, no result flag is
                        // checked here.
                        theActivity.zanCount = (int) jsonObject.getLong("countcount");
                        theActivity.zanTextView.setText(theActivity.zanCount + "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            theActivity.hiddenRotateLoadingDataLayout();
            super.handleMessage(msg);
        }
    }

    /**
     * 根据条件获取条条信息处理
     */
    static class CommentListHandler extends Handler {
        /**
         * Unlike AppendCommentHandler, this handler builds the adapter from the current response's
         * list alone, so earlier pages are not kept.
         */
        WeakReference<DotDetailsActivity> mActivity;

        CommentListHandler(DotDetailsActivity activity) {
            mActivity = new WeakReference<DotDetailsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DotDetailsActivity theActivity = mActivity.get();
            if (theActivity == null) return;
            theActivity.dismissLoadingDialog();
            switch (msg.what) {
                case 1:
                    String response = null;
                    try {
                        response = msg.getData().get("response").toString();
                        JSONObject jsonObject = new JSONObject(response);
                        Boolean result = jsonObject.getBoolean("result");
                        if (result == true) {
                            String value = jsonObject.getString("value");
                            theActivity.count = jsonObject.getInt("count");
                            TextView countarc = (TextView) theActivity.findViewById(R.id.countarc);        //条数
                            countarc.setText(theActivity.count + "");
                            Gson gson = new Gson();
                            //通过ReplyVO construct a type  转换成为List<ReplyVO>对象
                            List<ReplyVO> list = gson.fromJson(value, new TypeToken<List<ReplyVO>>() {
                            }.getType());
                            theActivity.dotAdapter = new DotAdapter(theActivity, list, theActivity.count);
                            theActivity.commentList.setAdapter(theActivity.dotAdapter);
                            theActivity.dotAdapter.notifyDataSetChanged();
                            theActivity.setListViewHeightBasedOnChildren(theActivity.commentList);
                        } else {
                            // Reading msg throws JSONException if the key is absent, and the catch
                            // below swallows it.
                            String msgReturn = jsonObject.getString("msg");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            theActivity.hiddenRotateLoadingDataLayout();
            super.handleMessage(msg);
        }
    }

    /**
     * 根据条件获取条条信息处理
     */
    static class AppendCommentHandler extends Handler {
        /**
         * The handler initComment uses, so every loaded page is appended to listReply rather than
         * replacing it.
         */
        WeakReference<DotDetailsActivity> mActivity;

        AppendCommentHandler(DotDetailsActivity activity) {
            mActivity = new WeakReference<DotDetailsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DotDetailsActivity theActivity = mActivity.get();
            if (theActivity == null) return;
            theActivity.dismissLoadingDialog();
            switch (msg.what) {
                case 1:
                    String response = null;
                    try {
                        response = msg.getData().get("response").toString();
                        JSONObject jsonObject = new JSONObject(response);
                        Boolean result = jsonObject.getBoolean("result");
                        if (result == true) {
                            String value = jsonObject.getString("value");
                            theActivity.count = jsonObject.getInt("count");
                            TextView countarc = (TextView) theActivity.findViewById(R.id.countarc);        //条数
                            countarc.setText(theActivity.count + "");
                            Gson gson = new Gson();

                            //通过ReplyVO construct a type  转换成为List<ReplyVO>对象
                            List<ReplyVO> list = gson.fromJson(value, new TypeToken<List<ReplyVO>>() {
                            }.getType());
                            // Appends to the shared list, then builds a new DotAdapter over the
                            // whole list instead of updating the old one, passing the server's
                            // total count.
                            theActivity.listReply.addAll(list);
                            theActivity.dotAdapter = new DotAdapter(theActivity, theActivity.listReply, theActivity.count);
                            theActivity.commentList.setAdapter(theActivity.dotAdapter);
                            theActivity.dotAdapter.notifyDataSetChanged();
                            // Recalculated after every adapter swap, since the row count grows
                            // with each page.
                            theActivity.setListViewHeightBasedOnChildren(theActivity.commentList);
                            theActivity.scrollView.scrollTo(0, 0);
                            theActivity.scrollView.smoothScrollTo(0, 20);
                        } else {
                            String msgReturn = jsonObject.getString("msg");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            theActivity.hiddenRotateLoadingDataLayout();
            super.handleMessage(msg);
        }
    }

    /**
     * Posts the shared params and files with HttpRequester.post2 off the main thread. The returned
     * string, null when an exception was caught, is ignored. onPostExecute calls initComment on
     * the UI thread without resetting pages, so it asks for the page after the last one loaded.
     */
    private class MyTask extends AsyncTask<Object, Integer, String> {
        @Override
        protected String doInBackground(Object... params) {
            String result = null;
            try {
                result = HttpRequester.post2("https://api.walkapp.example//t/saveRaplyOfFile", DotDetailsActivity.this.params, files);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String string) {
            super.onPostExecute(string);
            initComment();
        }
    }
}
