/*
 * Shows the message history between the logged-in user and one other user as a scrolling list of
 * left- and right-aligned rows, and lets the user filter, open, delete or recall a message. Data
 * flows from inteDate, which POSTs the current page to the server, into the TalkBrowse handler,
 * which appends the page to listMessage and has createYearLayout rebuild every row; the filter
 * menu in showPic rebuilds from a filtered copy in listt instead. Tapping a row's selfUser view
 * opens showPopupWindow with the message text, images, video, voice and music, and a long press
 * opens showDialog with delete and recall. Those actions go through delete, back_Poepele and
 * ischeck, all answered by MyHandler1. Network replies arrive on static Handler classes that hold
 * the activity weakly, so a reply that comes after the activity is collected is dropped. postImage
 * must point at the row being built when show runs, and dialog and popupWindow always hold the
 * most recently opened window.
 */
package com.brarero.broodon.talk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.android.volley.Request;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.brarero.broodon.addressBook.FriendInfoActivity;
import com.brarero.broodon.addressBook.friend.FriendVO;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.base.CustomDialog;
import com.brarero.broodon.base.ImageLoaderSingleton;
import com.brarero.broodon.home.HomeFragment;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.login.UserVO;
import com.brarero.broodon.mymessage.FriendMessageActivity;
import com.brarero.broodon.photoview.ViewPagerActivity;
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

/**
 * Needs the extras bundle to carry the other party as a serializable UserVO under "otherUser", and
 * needs a logged-in user from UserUtil; both are read once in onCreate and then used by every
 * request and every row.
 */
public class TalkMessageBrowForNew extends BaseActivity {
    LinearLayout MessageRootLayout;
    Context context;
    ImageView more;
    /**
     * The logged-in user, loaded in onCreate; compared with each message's sender id to decide row
     * alignment, status icons and name labels.
     */
    UserVO User;
    /**
     * The other party of the conversation, taken from the intent; an id of 0 marks someone without
     * an account.
     */
    UserVO userVO;
    /**
     * Shows a year: createYearLayout writes the year of each row it builds, so it ends on the last
     * row's year, and selectTime overwrites it with the picked year.
     */
    TextView yearTextView;
    /**
     * Holds the current filter label; TalkBrowse resets it to the all label after every successful
     * load, and the dismiss listener in showPic reads it to choose the filter.
     */
    TextView rightText;
    TextView sendName;
    ListView brows_list;
    /**
     * Status icon of the row most recently built; show writes to whatever view this points at, so
     * it has to be reassigned before each call.
     */
    ImageView postImage;
    /**
     * Most recently opened CustomDialog; selectTime, showPic and showPopupWindow each replace it,
     * and their button handlers dismiss whichever dialog is stored here when the click happens.
     */
    CustomDialog dialog;
    PullToRefreshScrollView pu;
    /**
     * Long-press menu from showDialog; its buttons close it through this field.
     */
    PopupWindow popupWindow;
    PopupWindow pwMyPopWindow;
    /**
     * Next page to request; starts at 1 and only advances when a page returns at least one
     * message, so an empty page is requested again on the next pull.
     */
    int page = 1;
    /**
     * Every message loaded so far, in arrival order; pages are appended, never replaced, and a
     * confirmed delete removes that entry.
     */
    List<MessageVO> listMessage = new ArrayList<MessageVO>();
    /**
     * Scratch list refilled by the filter in showPic, so that listMessage keeps the full history.
     */
    List<MessageVO> listt = new ArrayList<MessageVO>();
    /**
     * Player for the music attachment; created on the first play tap, then stopped and cleared
     * when the detail dialog closes.
     */
    private Player musicPlayer;
    private ImageView playBtn;
    private SeekBar musicProgress;
    /**
     * Width budget for image tiles in the detail dialog; showPopupWindow sets it before
     * createFrameLayout reads it.
     */
    int widthDialog;
    /**
     * True while the current image array still holds server-relative paths; photoView prefixes
     * them once and then clears it.
     */
    Boolean flag;
    /**
     * Player for the voice clip shown after a video tap; its mediaPlayer is what
     * SeekBarChangeEvent reads and seeks.
     */
    private Player player;
    /**
     * Static, so the map built by Tools.getName is shared by every instance of this activity; its
     * send and receive entries are read back when opening the chat screen.
     */
    static HashMap<String, String> name = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.talkmessagebrowfornew);
        // context is this activity; dialogs, image loaders and intents all use it.
        context = this;

        // Same UpdateHomeTalk call that follows every successful read, delete or recall request.
        CommonUtil.UpdateHomeTalk(HomeFragment.ACTION_INTENT_TEST, this);

        // getExtras must not be null here, because the other party is read from it straight away.
        Bundle bundle = getIntent().getExtras();
        User = UserUtil.getUser(this).getUsers();
        userVO = (UserVO) bundle.getSerializable("otherUser");


        ImageView noteThumbnailOther = (ImageView) findViewById(R.id.noteThumbnailOther);
        // Each avatar gets a listener from ImageUtil.defoult keyed on the user's sex; a non-empty
        // image path loads its thumbnail, otherwise the server base plus the path is requested.
        ImageLoader.ImageListener listener = ImageUtil.defoult(userVO.getUserSex(), noteThumbnailOther);
        if(!CommonUtil.isEmpty(userVO.getUserImage())) {
            String thumbPath = ImageUtil.getImageThumb(userVO.getUserImage());
            ImageLoaderSingleton.getInstance(this).getImageLoader().get(thumbPath, listener);
        } else {
            ImageLoaderSingleton.getInstance(this).getImageLoader().get("https://server.example/" + userVO.getUserImage(),listener);
        }
        ImageView noteThumbnailSelf = (ImageView) findViewById(R.id.noteThumbnailSelf);
         listener = ImageUtil.defoult(User.getUserSex(), noteThumbnailSelf);
        if(!CommonUtil.isEmpty(User.getUserImage())) {
            String thumbPath = ImageUtil.getImageThumb(User.getUserImage());
            ImageLoaderSingleton.getInstance(this).getImageLoader().get(thumbPath, listener);
        } else {
            ImageLoaderSingleton.getInstance(this).getImageLoader().get("https://server.example/" + User.getUserImage(), listener);
        }

        noteThumbnailOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An id of 0 marks a recipient without an account, so there is no profile to look
                // up and only a toast is shown.
                if(0 == userVO.getUserId()){
                    ToastUtil.show(context,"对方没有注册！"); }else{
                findFriend(userVO);
            }
            }
        });
        noteThumbnailSelf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The own avatar runs the same lookup with the logged-in user as the target, so
                // fId and userId carry the same id.
                findFriend(User);
            }
        });

        LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
        btn_title_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
//		跳转到聊天界面
        findViewById(R.id.layout_title_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilds the static name map from the loaded messages before every jump, so the
                // chat screen gets names that match the current history.
                name = Tools.getName(TalkMessageBrowForNew.this,listMessage,userVO);
                Intent it = new Intent(TalkMessageBrowForNew.this, NianNianActivity.class);
                FriendVO send = new FriendVO();
                send.setUserTel(userVO.getUserTel());
                send.setFriendId(userVO.getUserId());
                // state defaults to 3 and becomes 5 when the other party's phone equals the
                // logged-in user's. It becomes 0, overriding 5, whenever the name map does not
                // hold exactly two entries; in that case the name from Tools.getUserName goes
                // along as friend content. Example: a two-entry map with different phones keeps 3.
                int state = 3;
                if (UserUtil.getUser(TalkMessageBrowForNew.this).getUsers().getUserTel().equals(userVO.getUserTel()))
                    state = 5;
                if(2 != name.size()) {
                    state = 0;
                    send.setFriendContent(Tools.getUserName(userVO));
                }
                Bundle bund = new Bundle();
                bund.putSerializable("send", send);
                bund.putInt("state", state);
                // receive and senduser come straight from the map; either is null when
                // Tools.getName did not add that key.
                bund.putString("receive", name.get("receive"));
                bund.putString("senduser", name.get("send"));
                it.putExtras(bund);
                startActivity(it);
            }
        });
        // Requests page 1; the reply is handled by TalkBrowse, which appends it and rebuilds the
        // rows.
        inteDate();
        pu = (PullToRefreshScrollView) findViewById(R.id.sloo);
        // BOTH lets the user pull from the top or the bottom; both directions run the same
        // onRefresh, which loads the next page rather than reloading from page 1.
        pu.setMode(PullToRefreshBase.Mode.BOTH);
        // Formatted once here, so the last-updated label keeps showing the time the screen was
        // opened, not the time of the latest pull.
        String twoInfo = DateUtils.formatDateTime(getApplicationContext(),
                System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        pu.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                refreshView.getLoadingLayoutProxy().setReleaseLabel("放手开始加载数据");
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(twoInfo);
                refreshView.getLoadingLayoutProxy().setRefreshingLabel("玩命加载中......");
                refreshView.getLoadingLayoutProxy().setPullLabel("数据加载完成!");
                onRefresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> pullToRefreshBase) {
                pullToRefreshBase.getLoadingLayoutProxy().setReleaseLabel("放手开始加载数据");
                pullToRefreshBase.getLoadingLayoutProxy().setLastUpdatedLabel(twoInfo);
                pullToRefreshBase.getLoadingLayoutProxy().setRefreshingLabel("玩命加载中......");
                pullToRefreshBase.getLoadingLayoutProxy().setPullLabel("数据加载完成!");
                onRefresh();
            }
        });
        yearTextView = (TextView) findViewById(R.id.yearTextView);
        more = (ImageView) findViewById(R.id.more);
        rightText = (TextView) findViewById(R.id.rightText);
        // The filter area opens the menu from showPic and swaps the more icon to its pressed
        // image; the menu's dismiss listener restores it.
        findViewById(R.id.rightAll).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPic();
                    more.setImageResource(R.drawable.more_press);
            }
        });
    }

    public void selectDate(View v) {
        selectTime(v);
    }

    /**
     * Waits one second, then issues the next page request and ends the refresh animation at once;
     * the animation stops before the reply arrives, and the rows are rebuilt only when TalkBrowse
     * gets that reply.
     */
    public void onRefresh() {
        // new Handler() binds to the calling thread's looper, which is the UI thread when a pull
        // callback calls this.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                inteDate();
                pu.onRefreshComplete();
            }
        }, 1000);
    }

    /**
     * Shows the loading dialog, which TalkBrowse dismisses on any reply, then POSTs both users'
     * ids and phones with the current page number.
     */
    public void inteDate() {
        showLoadingDialog("正在加载，请稍后...");
        RequestUtil requestUtil = new RequestUtil();
        String url = "https://server.example/mm/message";
        Map<String, String> prams = new HashMap<String, String>();
        TalkBrowse talkBrowse = new TalkBrowse(this);
        prams.put("selfUserId", User.getUserId() + "");
        prams.put("selfTel", User.getUserTel());
        prams.put("otherUserId", userVO.getUserId() + "");
        prams.put("otherTel", userVO.getUserTel());
        prams.put("page", page + "");
        requestUtil.request(url, Request.Method.POST, prams, null, talkBrowse, this);
    }

    /**
     * Static with a WeakReference, so a queued reply does not keep a finished activity alive; once
     * the activity is collected, its replies are ignored.
     */
    static class TalkBrowse extends Handler{
        WeakReference<TalkMessageBrowForNew> mActivity;
        TalkBrowse(TalkMessageBrowForNew activity){
            mActivity = new WeakReference<TalkMessageBrowForNew>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TalkMessageBrowForNew theActivity = mActivity.get();
            if (theActivity == null) return;
            theActivity.dismissLoadingDialog();
            // Only what == 1 carries a response body; any other code just leaves the loading
            // dialog closed.
            switch (msg.what) {
                case 1:
                    try {
                        String response = msg.getData().get("response").toString();
                        JSONObject jsonObject = new JSONObject(response);
                        boolean result = jsonObject.getBoolean("result");
                        if (result) {
                            String value = jsonObject.getString("value");
                            Gson gson = new Gson();
                            // Gson maps the value string, a JSON array, onto MessageVO objects
                            // through the TypeToken's generic type.
                            List<MessageVO> list = gson.fromJson(value, new TypeToken<List<MessageVO>>() {
                            }.getType());
                            // An empty page changes nothing and leaves page as it is; a non-empty
                            // one is appended, and the whole layout is rebuilt from listMessage,
                            // not just the new rows. Example: two pages of 10 give 20 rows, and
                            // page moves from 1 to 3.
                            if(list.size()>0) {
                                theActivity.listMessage.addAll(list);
                                theActivity.createYearLayout(theActivity.listMessage);
                                theActivity.page++;
                            }
                            // Any filter chosen earlier is dropped, since the rows were just
                            // rebuilt from the full list.
                            theActivity.rightText.setText("全部");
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
     * Clears the root layout and inflates one row per message in list order, so every call redraws
     * the whole history; the rows are attached to the layout only after the loop finishes.
     */
    public void createYearLayout(List<MessageVO> list) {
        MessageRootLayout = (LinearLayout) findViewById(R.id.MessageRootLayout);
        MessageRootLayout.setFocusable(false);
        MessageRootLayout.removeAllViews();
        ArrayList<View> viewList = new ArrayList<View>();
        Date d = null;

        Calendar calendar = Calendar.getInstance();
        String messageDateStr = null;
        if (list.size() != 0) {
            for (int i = 0; i < list.size(); i++) {
                final int finalI = i;
                final MessageVO messageVO= list.get(i);

                // sendTime wins when it is non-zero; otherwise createTime dates the row. The
                // chosen milliseconds go through date() as a yyyy-MM-dd HH:mm:ss string and are
                // parsed back into d and calendar.
                if (!CommonUtil.isEmpty(messageVO.getSendTime() + "") && messageVO.getSendTime() != 0) {
                    messageDateStr = date(messageVO.getSendTime());
                } else
                    messageDateStr = date(messageVO.getCreateTime());

                // The first pattern matches what date() produces; if parsing fails, the second
                // pattern, with year, month and day markers, is tried.
                try {
                    d = CommonUtil.formateToDate(messageDateStr, "yyyy-MM-dd HH:mm:ss");
                    calendar.setTime(d);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    d = CommonUtil.formateToDate(messageDateStr, "yyyy年MM月dd日 HH:mm:ss");
                    calendar.setTime(d);
                }

                // Overwritten for every row, so after the loop it shows the year of the last
                // message in the list.
                yearTextView.setText(calendar.get(Calendar.YEAR) + "年");
                View dayLayout;
                // Own messages use the _right row layout and all others the _left one.
                if (messageVO.getSendUserid()==UserUtil.getUser(this).getUsers().getUserId()) {
                    dayLayout = View.inflate(this, R.layout.message_browse_day_view_of_new_right, null);
                } else {
                    dayLayout = View.inflate(this, R.layout.message_browse_day_view_of_new_left, null);
                }
                if (userVO.getUserId()==0){
                }

                    // Own messages are marked read locally. For every other message a read-receipt
                    // request is sent, and this repeats on each rebuild, including filter changes.
                    if (messageVO.getSendUserid()==User.getUserId())
                        messageVO.setIsCheck(1);
                else ischeck(messageVO.getMsgId());
                // sendName is a field, but it only ever refers to the row being built.
                sendName = (TextView) dayLayout.findViewById(R.id.sendName);
//              设置发送（接收）方以及时间通过调用Tools方法

                if (messageVO.getReceivePhone().equals(userVO.getUserTel()) && messageVO.getSendUserid() == User.getUserId()) {
                    if (!CommonUtil.isEmpty(messageVO.getSalutation())) {
                        sendName.setText(Tools.addColon(messageVO.getSalutation()));
                    } else if (!CommonUtil.isEmpty(userVO.getFriendName())) {
                        sendName.setText(Tools.addColon(userVO.getFriendName()));
                    } else if (!CommonUtil.isEmpty(userVO.getUserNicename())) {
                        sendName.setText(Tools.addColon(userVO.getUserNicename()));
                    } else if (!CommonUtil.isEmpty(userVO.getUserName())) {
                        sendName.setText(Tools.addColon(userVO.getUserName()));
                    } else if (!CommonUtil.isEmpty(userVO.getUserTel())) {
                        sendName.setText(Tools.addColon(userVO.getUserTel()));
                    }
                } else {
                    if (!CommonUtil.isEmpty(messageVO.getSalutation())) {
                        sendName.setText(Tools.addColon(messageVO.getSalutation()));
                    } else if (!CommonUtil.isEmpty(User.getFriendName())) {
                        sendName.setText(Tools.addColon(User.getFriendName()));
                    } else if (!CommonUtil.isEmpty(User.getUserNicename())) {
                        sendName.setText(Tools.addColon(User.getUserNicename()));
                    } else if (!CommonUtil.isEmpty(User.getUserName())) {
                        sendName.setText(Tools.addColon(User.getUserName()));
                    } else if (!CommonUtil.isEmpty(User.getUserTel())) {
                        sendName.setText(Tools.addColon(User.getUserTel()));
                    }

                }
                TextView dateTextView = (TextView) dayLayout.findViewById(R.id.dateTextView);
                // IntervalUtil turns the row's time into the date label; the HH:mm time is set
                // separately below.
                String formatDate = IntervalUtil.getIntervalMonthDate(d.getTime());
                dateTextView.setText(formatDate);
                TextView contentGone = (TextView) dayLayout.findViewById(R.id.contentGone);


                // The leading spaces indent the first line of the full text.
                contentGone.setText("      " + messageVO.getContent());

                // Content longer than eight characters also puts the part from index 8 onward into
                // Secondline; for a ten-character message that is its last two characters. Shorter
                // content leaves Secondline as inflated.
                if (messageVO.getContent().length() > 8) {
                    TextView Secondline = (TextView) dayLayout.findViewById(R.id.Secondline);
                    String s = messageVO.getContent().substring(8);
                    Secondline.setText(s);
                }
                TextView timeTextView = (TextView) dayLayout.findViewById(R.id.timeTextView);
                SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                // calendar still holds the time parsed for this row, so this shows its hour and
                // minute.
                timeTextView.setText(format.format(new Date(calendar.getTimeInMillis())));
                viewList.add(dayLayout);
                // Each listener captures its own messageVO and index, so it acts on the row it was
                // attached to even though the loop moves on.
                dayLayout.findViewById(R.id.selfUser).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPopupWindow(v,messageVO);
                    }
                });
                dayLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showDialog(v,messageVO, finalI);
                        return true;
                    }
                });
                //撤回 已读 未读 发送中 的状态展示
                postImage = (ImageView) dayLayout.findViewById(R.id.postImage);
                // show paints onto postImage, which was just pointed at this row's image view;
                // calling it before that assignment would mark the previous row.
                show(messageVO);
                int yeardai = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
            }
            // Rows are attached in one pass, after all of them have been built.
            for (int j = 0; j < viewList.size(); j++) {
                MessageRootLayout.addView(viewList.get(j));
            }
        }
    }

    /**
     * Picks the status icon for postImage by running five checks in order; a later match replaces
     * the icon set by an earlier one, and when none matches the view keeps its inflated visibility
     * and image. Example: an own message with isSend 1 and isCheck 0 first gets the unread icon,
     * which the delivered check then replaces.
     */
    public void show(MessageVO messageVO) {
        if (messageVO.getIsCheck() != null) { //已读
            if (messageVO.getIsCheck().intValue() == 1) {
                postImage.setVisibility(View.VISIBLE);
                postImage.setImageResource(R.drawable.yc_yidu);
            }
        }
        if (!CommonUtil.isEmpty(messageVO.getIsSend() + "")) {
            if (messageVO.getIsSend().intValue() == 1)
                if (!CommonUtil.isEmpty(messageVO.getIsCheck() + "")) { //未读
                    if (messageVO.getIsCheck().intValue() == 0) {
                        postImage.setVisibility(View.VISIBLE);
                        postImage.setImageResource(R.drawable.yc_weidu);
                    }
                }
        }
        // A message with neither a send flag nor a cancel flag counts as still sending.
        if (CommonUtil.isEmpty(messageVO.getIsSend() + "") && CommonUtil.isEmpty(messageVO.getIsCancel() + "")) { //发送中
            postImage.setVisibility(View.VISIBLE);
            postImage.setImageResource(R.drawable.yc_fasongzhong);
        }
        // For own messages with isSend 1 and an isCheck value present, the delivered icon replaces
        // read or unread. Such messages therefore always end on delivered, because the recalled
        // check below only applies when there is no send flag.
        if (messageVO.getSendUserid() == User.getUserId()) {  //已送达
            if(!CommonUtil.isEmpty(messageVO.getIsSend() + "")){
                if (messageVO.getIsSend().intValue() == 1)
                    if(!CommonUtil.isEmpty(messageVO.getIsCheck() + "")){
                            postImage.setVisibility(View.VISIBLE);
                            postImage.setImageResource(R.drawable.yc_yisongda);
                    }
            }
        }
        //已撤回
        if (CommonUtil.isEmpty(messageVO.getIsSend()+"")) {
            // Recalled is checked last, but only for messages without a send flag and with
            // isCancel 1.
            if(!CommonUtil.isEmpty(messageVO.getIsCancel()+"")){
                if (messageVO.getIsCancel().intValue() == 1) {
                    postImage.setVisibility(View.VISIBLE);
                    postImage.setImageResource(R.drawable.yc_yichehui);
                }
            }
        }
    }

    /**
     * Offers the current year and the two before it, read from the clock when the dialog opens;
     * picking one only changes yearTextView and does not filter or reload the rows.
     */
    public void selectTime(View v) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        dialog = new CustomDialog(this, R.style.Dialog);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        View layout = inflater.inflate(R.layout.talkrightall,
                null);
        dialog.addContentView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(layout);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Moves the dialog window 100 pixels from its default vertical position.
        lp.y = -100;
        dialogWindow.setAttributes(lp);
        dialog.show();
        // Reuses the talkrightall layout of the filter menu, with its three buttons relabelled as
        // years Y, Y-1 and Y-2.
        final Button all = (Button) layout.findViewById(R.id.all);
        final Button sending = (Button) layout.findViewById(R.id.sending);
        final Button wd = (Button) layout.findViewById(R.id.wd);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        all.setText(calendar.get(Calendar.YEAR) + "年");
        sending.setText(calendar.get(Calendar.YEAR) - 1 + "年");
        wd.setText(calendar.get(Calendar.YEAR) - 2 + "年");
        all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismss();
                yearTextView.setText(all.getText());
            }
        });
        sending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismss();
                yearTextView.setText(sending.getText());
            }
        });
        wd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismss();
                yearTextView.setText(wd.getText());
            }
        });
    }

    /**
     * Opens the filter menu. Each button stores its label in rightText and closes the menu; the
     * dismiss listener then applies the filter named by rightText.
     */
    public void showPic() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        dialog = new CustomDialog(this, R.style.Dialog);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        View layout = inflater.inflate(R.layout.talkrightall,
                null);
        dialog.addContentView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(layout);
        // Filtering always starts from listMessage and fills listt, so switching filters never
        // loses rows; a label other than the three known ones leaves the rows as they are.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                more.setImageResource(R.drawable.more);
                if ("全部".equals(rightText.getText())) {
                    listt.clear();
                    listt.addAll(listMessage);
                    createYearLayout(listt);
                } else if ("未读".equals(rightText.getText())) {
                    listt.clear();
                    for (int i=0;i<listMessage.size();i++) {
                        if (!CommonUtil.isEmpty(listMessage.get(i).getIsSend() + ""))  //未读
                            if (!CommonUtil.isEmpty(listMessage.get(i).getIsCheck() + ""))
                                if (listMessage.get(i).getIsSend().intValue() == 1)
                                    if (listMessage.get(i).getIsCheck().intValue() == 0)
                                     listt.add(listMessage.get(i));
                    }
                    createYearLayout(listt);
                } else if ("发送中".equals(rightText.getText())) {
                    listt.clear();
                    for (int i = 0; i < listMessage.size(); i++) {
                        if (CommonUtil.isEmpty(listMessage.get(i).getIsSend()+"")||listMessage.get(i).getIsSend().intValue() != 1) //发送中
                            if(listMessage.get(i).getIsCheck().intValue() != 1||
                                CommonUtil.isEmpty(listMessage.get(i).getIsCancel()+""))
                                    listt.add(listMessage.get(i));
                    }
                    createYearLayout(listt);
                }
            }
        });
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.y = -100;
        dialogWindow.setAttributes(lp);
        dialog.show();
        // The ids all, sending and wd map to the all, sending and unread filters respectively.
        layout.findViewById(R.id.all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismss();
                rightText.setText("全部");
            }
        });
        layout.findViewById(R.id.sending).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismss();
                rightText.setText("发送中");
            }
        });
        layout.findViewById(R.id.wd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismss();
                rightText.setText("未读");
            }
        });


    }

    private void sendCondition(String tel) {

        RequestUtil requestUtil = new RequestUtil();
        UserAndExtendsVO userVO1 = UserUtil.getUser(this);
        Map<String, String> params = new HashMap<String, String>();
        MyHandlerfriend myHandlerfriend = new MyHandlerfriend(this);
        params.put("fId", userVO.getUserId() + "");
        params.put("userId", userVO1.getUsers().getUserId()+"");
        String url = "https://server.example/friend/friendWith";
        requestUtil.request(url, Request.Method.POST, params, null, myHandlerfriend, this);

    }
    /**
     * POSTs the target's id as fId and the logged-in user's id as userId; MyHandlerfriend decides
     * from the reply which screen opens.
     */
    private void findFriend(UserVO userVO){
        RequestUtil requestUtil = new RequestUtil();
        UserAndExtendsVO userVO1 = UserUtil.getUser(this);
        Map<String, String> params = new HashMap<String, String>();
        MyHandlerfriend myHandlerfriend = new MyHandlerfriend(this);
        params.put("fId", userVO.getUserId() + "");
        params.put("userId", userVO1.getUsers().getUserId()+"");
        String url = "https://server.example/friend/friendWith";
        requestUtil.request(url, Request.Method.POST, params, null, myHandlerfriend, this);
    }
    /**
     * Routes the profile-lookup reply. A true vava flag means value is a FriendVO and opens
     * FriendMessageActivity; otherwise value is a UserVO and opens FriendInfoActivity. A false
     * result shows the server's msg text.
     */
    static class MyHandlerfriend extends Handler {

        WeakReference<TalkMessageBrowForNew> mActivity;

        MyHandlerfriend(TalkMessageBrowForNew activity) {
            mActivity = new WeakReference<TalkMessageBrowForNew>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TalkMessageBrowForNew theActivity = mActivity.get();
            if (theActivity == null) return;
            switch (msg.what) {
                case 1:
                    try {
                        String response = msg.getData().get("response").toString();
                        JSONObject jsonObject = new JSONObject(response);
                        boolean result = jsonObject.getBoolean("result");
                        UserVO User;
                        if (result) {
                            Gson gson = new Gson();
                            String value = jsonObject.getString("value");
                            boolean vava = jsonObject.getBoolean("vava");
                            if (vava) {
                                FriendVO friendVO = gson.fromJson(value, new TypeToken<FriendVO>(){}.getType());
                                //跳转
                                Intent it = new Intent(theActivity, FriendMessageActivity.class);
                                Bundle bundle =new Bundle();
                                bundle.putSerializable("friendVO", friendVO);
                                it.putExtras(bundle);
                                theActivity.startActivity(it);
                            }else {
                                User = gson.fromJson(value, new TypeToken<UserVO>(){}.getType());
                                //跳转，传用户
                                Intent it = new Intent(theActivity,FriendInfoActivity.class);
                                Bundle bundle =new Bundle();
                                bundle.putSerializable("userVO", User);
                                it.putExtras(bundle);
                                theActivity.startActivity(it);
                            }
                        } else {
                            String message = jsonObject.getString("msg");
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
     * Builds the detail dialog for one message: its text, both names and times, and whichever of
     * images, video with voice, and music are present. Closing it stops both players and runs show
     * for this message.
     */
    private void showPopupWindow(View v, final MessageVO messageVO) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        // Closes any loading dialog still showing so it does not sit over the detail view.
        dismissLoadingDialog();
        dialog = new CustomDialog(context, R.style.Dialog);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        final View layout = inflater.inflate(R.layout.popupwindow_message,
                null);
        dialog.addContentView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(layout);
        // Players are stopped and cleared on close, so audio does not outlive the dialog and the
        // next opening creates fresh ones.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(musicPlayer!=null){
                    musicPlayer.stop();
                    musicPlayer = null;
                }
                if(player!=null){
                    player.stop();
                    player = null;
                }
                show(messageVO);
            }
        });
        Window dialogWindow = dialog.getWindow();
        WindowManager m = dialogWindow.getWindowManager();
        Display d = m.getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        // The dialog takes 80% of the screen height and 85% of its width, and widthDialog is 78%
        // of the width minus 80. Example: a 1080-pixel-wide screen gives a 918-pixel dialog and a
        // widthDialog of 842 - 80 = 762.
        p.height = (int) (d.getHeight() * 0.8); // 高度设置为屏幕的0.8
        p.width = (int) (d.getWidth() * 0.85); // 宽度设置为屏幕的0.85
        widthDialog = (int) (d.getWidth() * 0.78)-80; // 图片区域宽度
        dialogWindow.setAttributes(p);
        dialog.show();
        LinearLayout contactUserDotLine = (LinearLayout) layout.findViewById(R.id.contactUserDotLine);
        LinearLayout contentUserDotLine = (LinearLayout) layout.findViewById(R.id.contentUserDotLine);
        contactUserDotLine.setVisibility(View.VISIBLE);
        contentUserDotLine.setVisibility(View.VISIBLE);

        TextView noteTitle = (TextView) layout.findViewById(R.id.content);
        noteTitle.setText("　　" + messageVO.getContent());
        TextView receUser = (TextView) layout.findViewById(R.id.receUser);
        TextView sendUser = (TextView) layout.findViewById(R.id.sender);
        TextView sendDateTimeTextView = (TextView) layout.findViewById(R.id.sendDateTime);
        // The receive time always comes from sendTime; the send time, from createTime, is shown
        // only on own messages.
        sendDateTimeTextView.setText("接收时间：" + CommonUtil.formatDate(new Date(messageVO.getSendTime()), "yyyy年MM月dd日 HH:mm"));
        if (User.getUserId() == messageVO.getSendUserid()) {
            TextView CreateDateTimeTextView = (TextView) layout.findViewById(R.id.createDateTime);
            CreateDateTimeTextView.setVisibility(View.VISIBLE);
            CreateDateTimeTextView.setText("发送时间：" + CommonUtil.formatDate(new Date(messageVO.getCreateTime()), "yyyy年MM月dd日 HH:mm"));
        }
        String send;
        String receive;
        // Same direction test as the row labels: for an own message to the other party, the
        // salutation goes with the other party and the signature with the logged-in user;
        // otherwise the roles swap.
        if (messageVO.getReceivePhone().equals(userVO.getUserTel()) && messageVO.getSendUserid()==User.getUserId()) {
            send = Tools.getCall(messageVO.getSalutation(), userVO);
            receive = Tools.getCall(messageVO.getSignature(), User);
        } else {
            send = Tools.getCall(messageVO.getSalutation(), User);
            receive = Tools.getCall(messageVO.getSignature(), userVO);
        }
        sendUser.setText(Tools.addColon(send));
        receUser.setText(Tools.reduceColon(receive));

        String image = messageVO.getImage();
        if (!CommonUtil.isEmpty(image)) {
            LinearLayout imageDotLine = (LinearLayout) layout.findViewById(R.id.imageDotLine);
            imageDotLine.setVisibility(View.VISIBLE);
            // The image field is a comma-separated list of server-relative paths. flag is set so
            // photoView adds the server base exactly once, because every tile's listener passes
            // this same array object, and the first viewing rewrites it in place.
            final String[] images = image.split(",");
            flag  = true;
            LinearLayout imageLayout = (LinearLayout) layout.findViewById(R.id.imageLayout);
            for (int i = 0; i < images.length; i++) {
                // Tile size depends on the total image count, through createFrameLayout.
                ImageView imageView = createFrameLayout(layout, images[i], images.length);
                imageLayout.addView(imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    photoView(images,false);
                    }
                });
            }
        }
        // A video first shows only its thumbnail; tapping it hides that preview and builds the
        // playable frame, and the voice clip, if any, is set up in the same tap.
        final String video = messageVO.getVideo();
        if (!CommonUtil.isEmpty(video)) {
            ImageView imageView = (ImageView) layout.findViewById(R.id.imageView);
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView, R.drawable.hui, R.drawable.hui);
            String thumbPath = ImageUtil.getImageVideoThumb(video);
            ImageLoaderSingleton.getInstance(context).getImageLoader().get(thumbPath, listener);

            final RelativeLayout reVideo = (RelativeLayout) layout.findViewById(R.id.reVideo);
            reVideo.setVisibility(View.VISIBLE);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reVideo.setVisibility(View.GONE);
                    View videoDotLine = layout.findViewById(R.id.videoDotLine);
                    videoDotLine.setVisibility(View.VISIBLE);
                    LinearLayout imageLayout = (LinearLayout) layout.findViewById(R.id.videoLayout);
                   //界面加载
                    FrameLayout frameLayout = createVideoLayout("https://server.example/" + video);
                    imageLayout.addView(frameLayout);
                    String voice = messageVO.getVoice();
                    if (!CommonUtil.isEmpty(voice)) {
                        LinearLayout voiceLayout = (LinearLayout) layout.findViewById(R.id.voiceLayout);
                        voiceLayout.setVisibility(View.VISIBLE);
                        musicProgress = (SeekBar)layout.findViewById(R.id.music_progress);
                        // The voice player is bound to the seek bar; SeekBarChangeEvent reads
                        // player.mediaPlayer to convert positions.
                        player = new Player(musicProgress);
                        player.playUrl("https://server.example/"+voice);
                        musicProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());
                        TextView voiceLength = (TextView) layout.findViewById(R.id.voiceLength);
                        voiceLength.setText(MusicUtil.GetMusicTime(player.mediaPlayer));
                        playBtn = (ImageView)layout.findViewById(R.id.online_play);
                        playBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The play button starts voice playback from a background thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        player.mediaPlayer.start();
                                    }
                                }).start();

                            }
                        });
                    }
                }
            });

        }
        final String music = messageVO.getMusic();
        if (!CommonUtil.isEmpty(music)) {
            LinearLayout musicLayout = (LinearLayout) layout.findViewById(R.id.musicLayout);
            musicLayout.setVisibility(View.VISIBLE);
            LinearLayout musicDotLine = (LinearLayout) layout.findViewById(R.id.musicDotLine);
            musicDotLine.setVisibility(View.VISIBLE);
            TextView music_author = (TextView) musicLayout.findViewById(R.id.music_author);
            TextView music_name = (TextView) musicLayout.findViewById(R.id.music_name);
            music_author.setText(messageVO.getMusicArtist());
            music_name.setText(messageVO.getMusicTitle());
            final ImageButton plays = (ImageButton) musicLayout.findViewById(R.id.bt_list_play);
            final ImageButton stop = (ImageButton) musicLayout.findViewById(R.id.bt_list_stop);
            final String finalMusicPath = "https://server.example/" + music;
            plays.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The music player is created on the first tap and reused afterwards, so later
                    // taps resume it through play(); only the first start runs on a background
                    // thread. Either way the play button is swapped for the stop button.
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
            stop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Pause only: the player stays in musicPlayer, so the next play tap resumes
                    // it.
                    musicPlayer.pause();
                    plays.setVisibility(View.VISIBLE);
                    stop.setVisibility(View.GONE);
                }
            });
        }

    }
    // 拖动条拖动后跳转播放位置
    class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
        /**
         * Target position in milliseconds, updated on every progress change and applied only when
         * the user lets go.
         */
        int progress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Scales seek bar progress to the track as progress × duration ÷ max, computed in long
            // so the product cannot overflow int. Example: progress 25 of max 100 on a 200000 ms
            // track gives 50000 ms.
            this.progress = (int) ((long) progress * player.mediaPlayer.getDuration()
                    / seekBar.getMax());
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

    // 长按消息弹出删除/撤回菜单
    private void showDialog(View view,MessageVO messageVO,int position) {

        // Builds the long-press menu: delete is always offered, recall only under the condition
        // below.
        View contentView = LayoutInflater.from(context).inflate(
                R.layout.popupwindow, null);

        final Button button1 = (Button) contentView.findViewById(R.id.popbutton1);
        Button button = (Button) contentView.findViewById(R.id.back);
        button1.setText("是否删除消息");
        // Both times are cut to whole minutes. Recall appears only when the send minute is still
        // ahead of the current minute and isCheck is empty or anything but 1. Example: an unread
        // message scheduled five minutes ahead gets the recall button.
        long t = messageVO.getSendTime()/(60*1000);
        long t1 = new Date().getTime()/(60*1000);
        if ((t > t1) && (CommonUtil.isEmpty(messageVO.getIsCheck() + "")||
                messageVO.getIsCheck().intValue() == 0||
                messageVO.getIsCheck().intValue() != 1)) {
            button.setVisibility(View.VISIBLE);
        }

        // Each button hands off to its confirmation dialog and closes the menu through the
        // popupWindow field.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert_back(view, messageVO);
                popupWindow.dismiss();
            }

        });
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert(view, messageVO, position);
                popupWindow.dismiss();
            }

        });

        // Anchors the menu at the row's screen position: own messages put it at the row's right
        // edge (x plus its measured width), others at its left edge, both level with the row's
        // top.
        int[] location = new int[2];
        view.getLocationOnScreen(location);//获取view在屏幕上的坐标位置

        int popupWidth = view.getMeasuredWidth();
        int popupHeight = view.getMeasuredHeight();

        popupWindow = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        if (messageVO.getSendUserid() == User.getUserId())
        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, (location[0] + popupWidth ), location[1]);
        else
        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, (location[0] ), location[1]);

    }



    /**
     * Sizes a square tile from widthDialog: one image takes the whole width, two take half each
     * and three a third each; with more than three the tile keeps the current size of the addImage
     * view. Example: a widthDialog of 762 gives 381-pixel tiles for two images.
     */
    private ImageView createFrameLayout(View v, String imageUrl, int imageCount) {
        ImageView addImage = (ImageView) v.findViewById(R.id.addImage);
        int width = addImage.getWidth();
        int height = addImage.getHeight();
        if (imageCount == 1) {
            width = widthDialog;
            height = widthDialog;
        } else if (imageCount == 2) {
            width = widthDialog / 2;
            height = widthDialog / 2;
        } else if (imageCount == 3) {
            width = widthDialog / 3;
            height = widthDialog / 3;
        }

        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        // The 10-pixel right margin separates tiles in the row.
        layoutParams.rightMargin = 10;
        imageView.setLayoutParams(layoutParams);
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView, R.drawable.hui, R.drawable.hui);
        // Non-empty paths load the thumbnail from ImageUtil.getImageThumb; the hui drawable is
        // shown while loading and on error.
        if (!CommonUtil.isEmpty(imageUrl)) {
            String thumbPath = ImageUtil.getImageThumb(imageUrl);
            ImageLoaderSingleton.getInstance(context).getImageLoader().get(thumbPath, listener);
        } else {
            ImageLoaderSingleton.getInstance(context).getImageLoader().get(imageUrl, listener);
        }
        return imageView;
    }


    /**
     * Builds a frame sized to the screen width minus 40 at a 3:2 ratio, with the thumbnail layer
     * underneath and the play button on top. Example: a 1080-pixel-wide screen gives 1040 × 693.
     */
    private FrameLayout createVideoLayout(final String fileUri) {
        int width = CommonUtil.getScreenWidth(context) - 40;
        int height = (int) (width / 1.5F);
        Bitmap  bitmap = null; // the frame is read off the UI thread below
        FrameLayout frameLayout = new FrameLayout(context);
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(width, height);
        fl.gravity = Gravity.BOTTOM;
        frameLayout.setLayoutParams(fl);
        LinearLayout imageLinearLayout = TalkUtil.CreateThumbnail(context, bitmap, width, height);
        // VideoUtil fills in the thumbnail on the first child of the thumbnail layout.
        VideoUtil.showVideoThumbnail((ImageView) imageLinearLayout.getChildAt(0), fileUri, width, height);
        // 创建播放按钮
        ImageView playImg = TalkUtil.CreatePlayImageView(context);
        // 将视频缩略图和播放按钮放在一个帧布局里面
        frameLayout.addView(imageLinearLayout);
        frameLayout.addView(playImg);
        playImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(fileUri);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "video/*");
                context.startActivity(intent);
            }
        });

        return frameLayout;
    }

    /**
     * Prefixes the server base onto every path in place the first time it runs for the current
     * dialog's images, then opens the pager on that array.
     */
    @Override
    public void photoView(String[] imgUrls, boolean isLocalImage) {
        if (flag) {
            for (int i = 0; i < imgUrls.length; i++) {
                imgUrls[i] = "https://server.example/" + imgUrls[i];
            }
            flag = false;
        }
        Intent intent = new Intent(context, ViewPagerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArray("imgUrls", imgUrls);
        bundle.putBoolean("isLocalImage", isLocalImage);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Reports one received message as read by its id; the reply goes to MyHandler1.
     */
    private void ischeck(long msgId){
        RequestUtil requestUtil = new RequestUtil();
        Map<String, String> params = new HashMap<String, String>();
        MyHandler1 myHandler1 = new MyHandler1(this);
        String url = "https://server.example/message/isCheck";
        params.put("msgId", msgId+"");
        requestUtil.request(url, Request.Method.POST, params, null, myHandler1, context);
    }
    /**
     * Deletes one message by id for the logged-in user. It also sends the sender's id, the
     * message's receivePhone as sendUserTel and the logged-in user's phone as receiveUserTel.
     */
    private void delete(MessageVO messageVO){
        RequestUtil requestUtil = new RequestUtil();
        Map<String, String> params = new HashMap<String, String>();
        MyHandler1 myHandler1 = new MyHandler1(this);
        String url = "https://server.example/message/delete";
        params.put("msgId", messageVO.getMsgId()+"");
        params.put("userId", UserUtil.getUser(context).getUsers().getUserId()+"");
        params.put("sendId", messageVO.getSendUserid()+"");
        params.put("sendUserTel", messageVO.getReceivePhone());
        params.put("receiveUserTel", UserUtil.getUser(context).getUsers().getUserTel());
        requestUtil.request(url, Request.Method.POST, params, null, myHandler1, context);
    }
    /**
     * Shared reply handler for read, delete and recall requests: success only calls
     * UpdateHomeTalk, failure shows the server's msg, and no row is changed here.
     */
    static class MyHandler1 extends Handler {
        WeakReference<TalkMessageBrowForNew> mActivity;
        @Override
        public void handleMessage(Message msg) {
            TalkMessageBrowForNew theActivity = mActivity.get();
            if (theActivity == null) return;
            switch (msg.what) {
                case 1:
                    try {
                        String response = msg.getData().get("response").toString();
                        JSONObject jsonObject = new JSONObject(response);
                        boolean result = jsonObject.getBoolean("result");
                        if (result) {
                            CommonUtil.UpdateHomeTalk(HomeFragment.ACTION_INTENT_TEST, theActivity.context);
                        } else {
                            String message = jsonObject.getString("msg");
                            ToastUtil.show(theActivity.context, message);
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
        MyHandler1( TalkMessageBrowForNew activity){mActivity = new WeakReference<TalkMessageBrowForNew>(activity);}
    }
    //    撤回消息
    public void back_Poepele(final MessageVO messageVO) {
        // Marks the local copy recalled only while its send minute is still in the future, the
        // same window showDialog uses. The recall request is sent either way, and the row keeps
        // its icon until the list is rebuilt.
        long t = messageVO.getSendTime()/(60*1000);
        long t1 = new Date().getTime()/(60*1000);
        if(t>t1 ) {
            messageVO.setIsCancel(1); //定为撤回
        }

        RequestUtil requestUtil = new RequestUtil();
        final UserVO user = UserUtil.getUser(context).getUsers();
        String url = "https://server.example/message/back";
        Map<String, String> prams = new HashMap<String, String>();
        MyHandler1 myHandler1 = new MyHandler1(this);
        prams.put("msgId", messageVO.getMsgId()+"");
        prams.put("userId", user.getUserId() + "");
        requestUtil.request(url, Request.Method.POST, prams, null, myHandler1, context);
    }

     // 删除
    public void alert(View view,final MessageVO messageVO, final int position) {
        // On confirm, the delete request goes out and the row is removed from listMessage and from
        // the layout at once, without waiting for the server reply.
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setTitle("删除消息");
        builder.setMessage("确定要删除消息吗？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                delete(messageVO);
                CommonUtil.UpdateHomeTalk(HomeFragment.ACTION_INTENT_TEST, context);
                dialog.dismiss();
                listMessage.remove(messageVO);
                MessageRootLayout.removeView(view);
            }

        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    // 撤回
    public void alert_back(View view,final MessageVO messageVO) {
        // On confirm, back_Poepele sends the recall; the rows are not rebuilt here.
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setTitle("撤回消息");
        builder.setMessage("确定要撤回消息吗？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                back_Poepele(messageVO);
                CommonUtil.UpdateHomeTalk(HomeFragment.ACTION_INTENT_TEST, context);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 根据时间生成 yyyy-MM-dd HH:mm:ss
     */
    public String date(Long ms) {
        // Formats in the device's default time zone to the second; createYearLayout parses this
        // string back.
        Date d = new Date(ms);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(d);
    }
}
