/*
 * Shows one talk message loaded from the server. onCreate reads the message id, sender id, sender
 * and friend name, either from the JSON extra of a JPush notification or from plain intent extras,
 * and then initData posts them to the browse endpoint. MyHandler receives the reply, parses its
 * value into messageVO with Gson and calls initView. initView fills the labels and adds image,
 * video, voice and music sections only for fields that are non-empty. messageVO stays null until
 * that reply arrives, and onDestroy stops whichever of the two players were created.
 */
package com.brarero.broodon.talk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.changniannian.broodon.R;
import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request;
import com.android.volley.toolbox.ImageLoader;
import com.example.jpushdemo.ExampleUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brarero.broodon.addressBook.friend.FriendVO;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.base.ImageLoaderSingleton;
import com.brarero.broodon.home.HomeFragment;
import com.brarero.broodon.login.LoginActivity;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.talk.VO.MessageVO;
import com.brarero.broodon.util.ImageUtil;
import com.brarero.broodon.util.MusicUtil;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.broodon.util.VideoUtil;
import com.brarero.util.CommonUtil;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkMessageBrowseActivity extends BaseActivity {

    /**
     * These identify the message and its sender. They are set once in onCreate, and msgId and
     * sendUserId are sent as request parameters.
     */
    String sender;
    String sendUserId;
    String friend_name;    //对方备注名
    String msgId;
    /**
     * Plays the voice clip. It is created in initView only when the message has a voice field, and
     * the seek bar listener and play button use it.
     */
    private Player player;
    /**
     * Plays the attached music. It is created on the first tap of the play button and then reused
     * for later play and pause taps.
     */
    private Player musicPlayer;
    private SeekBar musicProgress;
    private ImageView playBtn;

    TextView contactUserTextView;
    /**
     * Set by MyHandler from the server reply and null before then, which the profile click checks.
     */
    MessageVO messageVO;
    private PopupWindow popupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_message_browse);

        // The launching intent must carry extras, because getString is called on this bundle with
        // no null check.
        Bundle bundle = this.getIntent().getExtras();
        String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
        // A JPush notification carries the four values as a JSON string under EXTRA_EXTRA.
        // Otherwise the launching screen puts them straight into the bundle.
        if (!ExampleUtil.isEmpty(extras)) {
            try {
                JSONObject extraJson = new JSONObject(extras);
                if (extraJson != null && extraJson.length() > 0) {
                    // getString throws when a key is missing. The keys are read in this order, so
                    // those after the missing one stay null and the exception is only printed.
                    msgId = extraJson.getString("msgId");
                    sendUserId = extraJson.getString("sendUserId");
                    sender = extraJson.getString("sender");
                    friend_name = extraJson.getString("friend_name");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // The same four keys come from the bundle here, and any that are absent stay null.
            msgId = bundle.getString("msgId");
            sender = bundle.getString("sender");
            sendUserId = bundle.getString("sendUserId");
            friend_name = bundle.getString("friend_name");
        }


        LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
        btn_title_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                TalkMessageBrowseActivity.this.finish();
            }
        });

        /**
         * 点击打开个人信息
         */
        LinearLayout btn_title_right = (LinearLayout) findViewById(R.id.layout_title_right);
        btn_title_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Ignores taps made before the browse reply has filled messageVO.
                if (messageVO == null) return;
                TextView textView = (TextView) findViewById(R.id.sender);
                Intent intent = new Intent(TalkMessageBrowseActivity.this, NianNianActivity.class);
                // The state passed to NianNianActivity is 3 by default and 5 when the sender's
                // phone equals the logged-in user's phone. getSendUserTel must not be null for
                // this comparison.
                int state = 3;
                String tel = messageVO.getSendUserTel();
                if(tel.equals(UserUtil.getUser(TalkMessageBrowseActivity.this).getUsers().getUserTel())){
                    state = 5;
                }
                FriendVO send = new FriendVO();
                send.setUserTel(tel);
                // The long sender id is narrowed to int for FriendVO, so ids outside the int range
                // would wrap.
                long id = messageVO.getSendUserid();
                send.setFriendId((int)id);
                Bundle bund = new Bundle();
                bund.putSerializable("send",send);
                bund.putInt("state",state);
                bund.putString("receive",messageVO.getSignature());
                bund.putString("senduser",messageVO.getSalutation());
                intent.putExtras(bund);
                TalkMessageBrowseActivity.this.startActivity(intent);
                // Finishing here removes this screen from the back stack, so going back from the
                // profile skips it.
                TalkMessageBrowseActivity.this.finish();
            }
        });

        //加载数据
        initData();
    }

    /**
     * Without a logged-in user, this opens LoginActivity and returns before the loading dialog, so
     * no request is made and this screen stays open underneath.
     */
    private void initData() {

        UserAndExtendsVO userVO = UserUtil.getUser(this);
        if (userVO == null || userVO.getUsers() == null) {
            Intent intent = new Intent(this, LoginActivity.class);
            TalkMessageBrowseActivity.this.startActivity(intent);
            return;
        }

        // MyHandler dismisses this dialog whatever reply code arrives.
        showLoadingDialog("正在加载，请稍后...");

        RequestUtil requestUtil = new RequestUtil();
        Map<String, String> params = new HashMap<String, String>();
        // The user id becomes a string through concatenation. msgId and sendUserId may be null if
        // the launch extras lacked them.
        params.put("userId", userVO.getUsers().getUserId() + "");
        params.put("msgId", msgId);
        params.put("sendUserId", sendUserId);

        String url = "https://app.talkhost.example/message/browseMsg";
        // The handler cases show the protocol RequestUtil follows: what 1 carries the reply JSON
        // under the response key, and what -1 marks a failed connection.
        MyHandler handler = new MyHandler(this);
        requestUtil.request(url, Request.Method.POST, params, null, handler, this);
    }


    /**
     * Handles replies to the delete and back requests. When result is true, it broadcasts
     * HomeFragment.ACTION_INTENT_TEST through CommonUtil so the home talk list refreshes;
     * otherwise it shows the server's msg text. The activity is held weakly, and the reply is
     * dropped once the activity is gone. A what of -1 gets no toast here.
     */
    static class MyHandler1 extends Handler {

        WeakReference<TalkMessageBrowseActivity> mActivity;

        MyHandler1(TalkMessageBrowseActivity activity) {
            mActivity = new WeakReference<TalkMessageBrowseActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TalkMessageBrowseActivity theActivity = mActivity.get();
            if (theActivity == null) return;
            theActivity.dismissLoadingDialog();
            switch (msg.what) {
                case 1:
                    try {
                        // Expects the reply JSON under the response key of the message data. Only
                        // JSONException is caught around the parsing.
                        String response = msg.getData().get("response").toString();
                        JSONObject jsonObject = new JSONObject(response);
                        // getBoolean throws if result is absent. Control then falls to the catch,
                        // and no toast is shown.
                        Boolean result = jsonObject.getBoolean("result");
                        if (result) {
                            //删除成功刷新好友列表
                            CommonUtil.UpdateHomeTalk(HomeFragment.ACTION_INTENT_TEST, theActivity);
                        } else {
                            String message = jsonObject.getString("msg");
                            ToastUtil.show(theActivity, message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            theActivity.dismissLoadingDialog();
            super.handleMessage(msg);
        }
    }

    /**
     * Handles the browse reply and holds the activity weakly, as MyHandler1 does. On success it
     * fills messageVO, builds the view and broadcasts a talk refresh.
     */
    static class MyHandler extends Handler {

        WeakReference<TalkMessageBrowseActivity> mActivity;

        MyHandler(TalkMessageBrowseActivity activity) {
            mActivity = new WeakReference<TalkMessageBrowseActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TalkMessageBrowseActivity theActivity = mActivity.get();
            if (theActivity == null) return;
            switch (msg.what) {
                case 1:
                    try {
                        String response = msg.getData().get("response").toString();
                        JSONObject jsonObject = new JSONObject(response);
                        Boolean result = jsonObject.getBoolean("result");
                        if (result) {

                            // value holds the message object as a JSON string, which Gson maps
                            // onto MessageVO.
                            String value = jsonObject.getString("value");
                            Gson gson = new Gson();
                            theActivity.messageVO = gson.fromJson(value,
                                    new TypeToken<MessageVO>() {
                                    }.getType());

                            // initView must run only after messageVO is assigned, because every
                            // section reads it.
                            theActivity.initView();
                            //刷新消息页面
                            TalkUtil.sendTalkBroadcast(theActivity);
                        } else {
                            String message = jsonObject.getString("msg");
                            ToastUtil.show(theActivity, message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // A connection failure shows an error toast, and the dialog is still dismissed
                // below.
                case -1:
                    ToastUtil.show(theActivity, "连接服务器异常");
                    break;
            }
            // Runs for every reply code, including any the switch does not handle.
            theActivity.dismissLoadingDialog();
            super.handleMessage(msg);
        }
    }

    /**
     * Posts only msgId to the delete-send endpoint, and MyHandler1 handles the reply.
     */
    private void deleteSend() {
        RequestUtil requestUtil = new RequestUtil();
        Map<String, String> params = new HashMap<String, String>();
        MyHandler1 handler = new MyHandler1(this);
        params.put("msgId", msgId);

        String url = "https://app.talkhost.example/message/deleteSend";
        requestUtil.request(url, Request.Method.POST, params, null, handler, this);
    }

    /**
     * Same as deleteSend but aimed at the delete-receive endpoint.
     */
    private void deleteReceive() {
        RequestUtil requestUtil = new RequestUtil();
        Map<String, String> params = new HashMap<String, String>();
        MyHandler1 handler = new MyHandler1(this);
        params.put("msgId", msgId);

        String url = "https://app.talkhost.example/message/deleteReceive";
        requestUtil.request(url, Request.Method.POST, params, null, handler, this);
    }

    /**
     * Posts msgId and the current user's id. Unlike initData, there is no login check, so getUser
     * must return a user with users set.
     */
    private void back() {
        RequestUtil requestUtil = new RequestUtil();
        UserAndExtendsVO userVO = UserUtil.getUser(this);
        Map<String, String> params = new HashMap<String, String>();
        MyHandler1 handler = new MyHandler1(this);
        params.put("msgId", msgId);
        params.put("userId", userVO.getUsers().getUserId() + "");

        String url = "https://app.talkhost.example/message/back";
        requestUtil.request(url, Request.Method.POST, params, null, handler, this);
    }

    /**
     * Fills the static layout from messageVO, and each media section stays hidden unless its field
     * is non-empty. Images and video are appended to their layouts, so calling this a second time
     * would add them again.
     */
    private void initView() {

        // 左边是否需要虚线
        View contactUserDotLine = findViewById(R.id.contactUserDotLine);
        // 左边是否需要虚线
        View contentUserDotLine = findViewById(R.id.contentUserDotLine);
        contactUserDotLine.setVisibility(View.VISIBLE);
        contentUserDotLine.setVisibility(View.VISIBLE);

        // 联系人
        contactUserTextView = (TextView) findViewById(R.id.contactUser);
        // 发送时间
        TextView view = (TextView) findViewById(R.id.sendDateTime);
        // 创建时间
        TextView createDateTimeTextView = (TextView) findViewById(R.id.createDateTime);
        // 简单内容
        TextView contentTextView = (TextView) findViewById(R.id.content);

        // Contact label order: the salutation is set first, then a non-empty receive nickname,
        // name or phone overrides it, checked in that order. For example, with a salutation and a
        // name but no nickname, the name is shown.
        if (!CommonUtil.isEmpty(messageVO.getSalutation())) {
            contactUserTextView.setText(messageVO.getSalutation());
        }
        if (!CommonUtil.isEmpty(messageVO.getReceiveUserNicename())) {
            contactUserTextView.setText(messageVO.getReceiveUserNicename());
        } else if (!CommonUtil.isEmpty(messageVO.getReceiveUserName())) {
            contactUserTextView.setText(messageVO.getReceiveUserName());
        } else if (!CommonUtil.isEmpty(messageVO.getReceiveUserTel())) {
            contactUserTextView.setText(messageVO.getReceiveUserTel());
        }

        TextView tv_top_title = (TextView) findViewById(R.id.tv_top_title);
        // The title copies whatever the contact label ended with. If every field was empty, that
        // is the layout's default text.
        tv_top_title.setText(contactUserTextView.getText());

        contactUserTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }

        });

        // getCreateTime is passed to new Date as a millisecond timestamp.
        createDateTimeTextView
                .setText("触发时间："
                        + CommonUtil.formatDate(
                        new Date(messageVO.getCreateTime()),
                        "yyyy年MM月dd日 HH:mm"));

        // 内容
        contentTextView.setText(messageVO.getContent());

        TextView senderTextView = (TextView) findViewById(R.id.sender);
        // Sender label order: signature, then friend_name from the launch extras, then sender
        // nickname, name and phone. The first non-empty one wins.
        if (!CommonUtil.isEmpty(messageVO.getSignature())) {
            senderTextView.setText(messageVO.getSignature());
        } else if (!CommonUtil.isEmpty(friend_name)) {
            senderTextView.setText(friend_name);
        } else if (!CommonUtil.isEmpty(messageVO.getSendUserNicename())) {
            senderTextView.setText(messageVO.getSendUserNicename());
        } else if (!CommonUtil.isEmpty(messageVO.getSendUserName())) {
            senderTextView.setText(messageVO.getSendUserName());
        } else if (!CommonUtil.isEmpty(messageVO.getSendUserTel())) {
            senderTextView.setText(messageVO.getSendUserTel());
        }

        ImageView postImage = (ImageView) findViewById(R.id.postImage);

        // The read mark takes priority over the sent mark. If neither flag equals 1, the postmark
        // keeps whatever visibility the layout gives it.
        if (messageVO.getIsCheck() != null && messageVO.getIsCheck().intValue() == 1) {
            postImage.setVisibility(View.VISIBLE);
            postImage.setImageResource(R.drawable.postmark_readed);
        } else if (messageVO.getIsSend() != null && messageVO.getIsSend().intValue() == 1) {
            postImage.setVisibility(View.VISIBLE);
            postImage.setImageResource(R.drawable.postmark_sended);
        }

        String image = messageVO.getImage();
        // image is a comma-separated list of paths. Each path becomes its own view in imageLayout,
        // and tapping any of them opens the whole array.
        if (!CommonUtil.isEmpty(image)) {
            LinearLayout imageDotLine = (LinearLayout) findViewById(R.id.imageDotLine);
            //显示虚线
            imageDotLine.setVisibility(View.VISIBLE);
            //加载图片。
            final String[] images = image.split(",");
            LinearLayout imageLayout = (LinearLayout) findViewById(R.id.imageLayout);
            for (int i = 0; i < images.length; i++) {
                // The total count is passed so that one, two or three images share the row width
                // equally.
                ImageView imageView = createFrameLayout(images[i], images.length);
                imageLayout.addView(imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        photoView(images, false);
                    }
                });
            }
        }

        String vieo = messageVO.getVideo();
        if (!CommonUtil.isEmpty(vieo)) {
            View videoDotLine = findViewById(R.id.videoDotLine);
            //显示虚线
            videoDotLine.setVisibility(View.VISIBLE);
            //加载视频。
            LinearLayout imageLayout = (LinearLayout) findViewById(R.id.videoLayout);
            // The relative video path is appended to the server base URL and later handed to an
            // external video viewer.
            final String fileUri = "https://app.talkhost.example/" + vieo;
            FrameLayout frameLayout = createVideoLayout(fileUri);
            imageLayout.addView(frameLayout);
        }


        String voice = messageVO.getVoice();
        if (!CommonUtil.isEmpty(voice)) {
            LinearLayout voiceLayout = (LinearLayout) findViewById(R.id.voiceLayout);
            //显示
            voiceLayout.setVisibility(View.VISIBLE);
            musicProgress = (SeekBar) findViewById(R.id.music_progress);
            player = new Player(musicProgress);
            // The voice player is created and given its URL as soon as the view is built, before
            // any tap. The play button only calls start.
            player.playUrl("https://app.talkhost.example/" + voice);
            musicProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());

            //语音长度
            TextView voiceLength = (TextView) findViewById(R.id.voiceLength);
            // The length label reads player.mediaPlayer directly after playUrl.
            voiceLength.setText(MusicUtil.GetMusicTime((player.mediaPlayer)));

            playBtn = (ImageView) findViewById(R.id.online_play);

            playBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap calls start from a new background thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            player.mediaPlayer.start(); //播放
                        }
                    }).start();
                }
            });
        }

        String music = messageVO.getMusic();
        if (!CommonUtil.isEmpty(music)) {
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.musicLayout);
            musicLayout.setVisibility(View.VISIBLE);

            LinearLayout musicDotLine = (LinearLayout) findViewById(R.id.musicDotLine);
            //显示虚线
            musicDotLine.setVisibility(View.VISIBLE);

            TextView music_author = (TextView) musicLayout.findViewById(R.id.music_author);
            TextView music_name = (TextView) musicLayout.findViewById(R.id.music_name);
            music_author.setText(messageVO.getMusicArtist());
            music_name.setText(messageVO.getMusicTitle());

            final ImageButton plays = (ImageButton) musicLayout.findViewById(R.id.bt_list_play);
            final ImageButton stop = (ImageButton) musicLayout.findViewById(R.id.bt_list_stop);

            //显示
            final String finalMusicPath = "https://app.talkhost.example/" + music;
            plays.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first tap creates the music player with no seek bar and loads the URL.
                    // Later taps call play on the same instance.
                    if (musicPlayer == null) {
                        musicPlayer = new Player(null);
                        musicPlayer.playUrl(finalMusicPath);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                musicPlayer.play(); //播放
                            }
                        }).start();
                    } else {
                        musicPlayer.play();
                    }
                    // Swaps the buttons so that only one of play and stop shows at a time.
                    plays.setVisibility(View.GONE);
                    stop.setVisibility(View.VISIBLE);
                }
            });
            stop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stop only pauses, so the next play tap reuses the same Player.
                    musicPlayer.pause();
                    plays.setVisibility(View.VISIBLE);
                    stop.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * 构建图片ImageView。
     *
     * @param imageUrl 图片路径
     * @return 图片ImageView
     */
    private ImageView createFrameLayout(String imageUrl, int imageCount) {
        // 图片宽度
        ImageView addImage = (ImageView) findViewById(R.id.addImage);
        // The size starts from addImage's current size, which is used only for four or more images
        // and is 0 if that view has not been laid out. One, two or three images split the screen
        // width minus 40 into equal squares. For example, on a 1080-pixel screen with two images,
        // (1080 - 40) / 2 = 520, so each image is 520 by 520.
        int width = addImage.getWidth();
        int height = addImage.getHeight();
        if (imageCount == 1) {
            width = CommonUtil.getScreenWidth(this) - 40;
            height = width;
        } else if (imageCount == 2) {
            width = CommonUtil.getScreenWidth(this) - 40;
            width = width / 2;
            height = width;
        } else if (imageCount == 3) {
            width = CommonUtil.getScreenWidth(this) - 40;
            width = width / 3;
            height = width;
        }
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        layoutParams.rightMargin = 10;
        imageView.setLayoutParams(layoutParams);

        // The same drawable is shown while loading and on error.
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView,
                R.drawable.list_thumbnail_loading_ss_male2,
                R.drawable.list_thumbnail_loading_ss_male2);

        // A non-empty URL is swapped for the thumbnail path from ImageUtil, while an empty one is
        // requested as is.
        if (!CommonUtil.isEmpty(imageUrl)) {
            String thumbPath = ImageUtil.getImageThumb(imageUrl);
            ImageLoaderSingleton.getInstance(this).getImageLoader().get(thumbPath,
                    listener);
        } else {
            ImageLoaderSingleton.getInstance(this).getImageLoader().get(imageUrl,
                    listener);
        }
        return imageView;
    }

    /**
     * 构建视频FrameLayout。
     */
    private FrameLayout createVideoLayout(final String fileUri) {

        // The frame is the screen width minus 40, at a 3:2 ratio. For example, 1080 gives 1040
        // wide and 1040 / 1.5 = 693.33, which the int cast truncates to 693.
        int width = CommonUtil.getScreenWidth(this) - 40;
        int height = (int) (width / 1.5);
        // 加载图片
        Bitmap bitmap = null; // the frame is read off the UI thread below
        FrameLayout frameLayout = new FrameLayout(this);
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(width,
                height);
        fl.gravity = Gravity.BOTTOM;
        frameLayout.setLayoutParams(fl);
        LinearLayout imageLinearLayout = TalkUtil.CreateThumbnail(
                TalkMessageBrowseActivity.this, bitmap, width, height);
        // getChildAt(0) is the ImageView that CreateThumbnail puts inside its LinearLayout, its
        // only child. VideoUtil fills it from the video URL.
        VideoUtil.showVideoThumbnail((ImageView) imageLinearLayout.getChildAt(0), fileUri, width, height);

        ImageView playImg = TalkUtil
                .CreatePlayImageView(TalkMessageBrowseActivity.this);


        // The play icon is added after the thumbnail so it draws on top, centred by its
        // FrameLayout params.
        frameLayout.addView(imageLinearLayout);
        frameLayout.addView(playImg);

        playImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(fileUri);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "video/*");
                TalkMessageBrowseActivity.this.startActivity(intent);
            }
        });

        return frameLayout;
    }

    /**
     * 销毁的时候。
     */
    @Override
    protected void onDestroy() {
        // Both players are stopped and cleared, so neither keeps playing after the screen is
        // destroyed.
        super.onDestroy();
        if (player != null) {
            player.stop();
            player = null;
        }
        if (musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer = null;
        }
    }

    /**
     * Converts seek bar positions into milliseconds of the voice clip and seeks only when the
     * touch ends.
     */
    class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
        int progress;

        /**
         * Scales progress to milliseconds. For example, progress 50 of max 100 on a 60000 ms clip
         * stores 50 * 60000 / 100 = 30000. Multiplying first keeps integer precision, and
         * programmatic changes are stored too, because fromUser is not checked.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // When the progress value has changed.
            this.progress = progress * player.mediaPlayer.getDuration()
                    / seekBar.getMax();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seeks to the value last stored by onProgressChanged.
            player.mediaPlayer.seekTo(progress);
        }

    }
}
