/*
 * Shows another user's profile screen and decides how much of it to reveal. onCreate reads the
 * target UserVO from the intent extras and posts the logged-in user's id and the target's id to
 * the friend-info endpoint through RequestUtil, with GetUserHandler as the callback.
 * GetUserHandler parses the JSON reply and stores the friend and privacy objects on the activity.
 * It then calls initView (full profile including phone) or initViewNotAllow (phone row hidden),
 * depending on a privacy flag for friends or for strangers. Both render from userVO, and both
 * route avatar taps to photoView and add-friend taps to SendFriendRequestActivity.
 */
package com.brarero.broodon.addressBook;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.android.volley.Request;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brarero.broodon.addressBook.friend.FriendVO;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.base.ImageLoaderSingleton;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.login.UserExtendsVO;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.login.UserVO;
import com.brarero.broodon.photoview.ViewPagerActivity;
import com.brarero.broodon.talk.CircleNetworkImageView;
import com.brarero.broodon.util.ImageUtil;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.util.CommonUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人资料展示
 */
public class FriendInfoActivity extends BaseActivity {
    /**
     * userName, userNiceName and sex are bound in onCreate; initViewNotAllow writes through these
     * fields, while initView looks up its own userName view.
     */
    TextView userName;
    TextView userNiceName;
    ImageView sex;
    /**
     * The target user, read from the intent; both render methods dereference it, and they only run
     * after a request that onCreate sends only when extras exist.
     */
    UserVO userVO;
    /**
     * Filled by GetUserHandler only when the reply marks the target as already a friend.
     */
    FriendVO friendVO;
    UserAndExtendsVO userAndExtendsVO;
    /**
     * Privacy flags from the reply's "userextends" object; which render method runs depends on
     * them.
     */
    UserExtendsVO userExtendsVO;
    CircleNetworkImageView userImg;
    int friendId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below.
        setContentView(R.layout.activity_friend_info);

        //head处理
        TextView t = (TextView) findViewById(R.id.tv_top_title);
        t.setText("");
        LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
        // The title bar's left button closes this screen.
        btn_title_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        sex = (ImageView) findViewById(R.id.userSex);
        userNiceName = (TextView) findViewById(R.id.userNiceName);
        userName = (TextView) findViewById(R.id.userName);
        // Without extras no request is sent, so the views keep their layout defaults.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            userVO = (UserVO) bundle.getSerializable("userVO");

            Map<String, String> p = new HashMap<String, String>();
            GetUserHandler h = new GetUserHandler(FriendInfoActivity.this);
            // Requires a logged-in user from UserUtil; numeric ids are turned into strings by
            // appending them to an empty string.
            p.put("selfUserId", UserUtil.getUser(this).getUsers().getUserId() + "");
            p.put("targetUserId", userVO.getUserId() + "");
           RequestUtil r = new RequestUtil();
            // The handler is created here in onCreate on the UI thread, so its messages are
            // handled on that thread and may touch views directly.
            r.request("https://app.service.example/friend/getFriendInfo", Request.Method.POST, p, null, h,this);

        }

    }


    /**
     * Same weak-reference callback shape as GetUserHandler; on what 1 it reads the response string
     * but renders nothing.
     */
    static class MyHandler extends Handler {
        /**
         * A weak reference lets a finished activity be collected while a reply is pending; a null
         * get() drops the message.
         */
        WeakReference<FriendInfoActivity> mActivity;

        MyHandler(FriendInfoActivity activity) {
            mActivity = new WeakReference<FriendInfoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FriendInfoActivity theActivity = mActivity.get();
            if (theActivity == null) return;
            // The loading dialog is dismissed before the branch, so it closes on failure as well
            // as success.
            theActivity.dismissLoadingDialog();
            switch (msg.what) {
                case -1:
                    System.out.println(msg.getData());
                    break;
                case 1: {
                    String response = msg.getData().get("response").toString();
                    break;
                }
            }
            super.handleMessage(msg);
        }
    }


    /**
     * 处理获取联系人数据的回调信息
     *
     */
    static class GetUserHandler extends Handler {
        WeakReference<FriendInfoActivity> mActivity;

        GetUserHandler(FriendInfoActivity activity) {
            mActivity = new WeakReference<FriendInfoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FriendInfoActivity theActivity = mActivity.get();
            if (theActivity == null) return;
            theActivity.dismissLoadingDialog();
            // what -1 is the failure path, which only logs the data; what 1 carries the body under
            // the "response" key of the message data.
            switch (msg.what) {
                case -1:
                    System.out.println(msg.getData());
                    break;
                case 1: {
                    String response = msg.getData().get("response").toString();
                    JSONObject json = null;

                    try {
                        json = new JSONObject(response);
                        // result is compared as a string, so either a JSON boolean true or the
                        // text "true" passes; anything else shows the server's msg.
                        String result = json.get("result").toString();
                        if("true".equals(result)){
                            Gson gson = new Gson();
                            // Any friendIsAdded value other than "true" is treated as a stranger.
                            String friendIsAdded = json.get("friendIsAdded").toString();
                            if("true".equals(friendIsAdded)){ //好友列表
                                String friend = json.get("friendVO").toString();
                                theActivity.friendVO= gson.fromJson(friend, new TypeToken<FriendVO>() {
                                }.getType());
                                String userextends = json.get("userextends").toString();
                                theActivity.userExtendsVO= gson.fromJson(userextends, new TypeToken<UserExtendsVO>() {
                                }.getType());
                                LinearLayout layout = (LinearLayout)theActivity.findViewById(R.id.addFriend);
                                // The target is already a friend, so the add-friend row is hidden.
                                layout.setVisibility(View.GONE);

                                // A friend-data flag of 0 shows the full profile; any other value,
                                // for example 1, takes the restricted view without the phone row.
                                if(CommonUtil.isEmpty(theActivity.userExtendsVO.getUserExtFriendData()+"")//检测好友权限
                                        || theActivity.userExtendsVO.getUserExtFriendData()==0){
                                    theActivity.initView();
                                }else {
                                    theActivity.initViewNotAllow();
                                }

                            }else{
                                // The stranger path reads the same "userextends" object but checks
                                // the stranger flag instead; the add-friend row stays visible so a
                                // request can be sent.
                                String userextends = json.get("userextends").toString();
                                theActivity.userExtendsVO= gson.fromJson(userextends, new TypeToken<UserExtendsVO>() {
                                }.getType());
                                if(CommonUtil.isEmpty(theActivity.userExtendsVO.getUserExtStrangerData()+"")//检测陌生权限
                                        || theActivity.userExtendsVO.getUserExtStrangerData()==0){
                                    theActivity.initView();
                                }else {
                                    theActivity.initViewNotAllow();
                                }
                                LinearLayout layout = (LinearLayout)theActivity.findViewById(R.id.addFriend);

                            }
                        }else{
                            // A false result surfaces the server's "msg" text as a toast and
                            // renders nothing.
                            theActivity.showShortToast(json.get("msg").toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    break;
                }
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Full render: avatar, names, phone, signature and sex icon, all from userVO.
     */
    private void initView(){
        CircleNetworkImageView userImg = (CircleNetworkImageView) findViewById(R.id.userImg);
        // The sex-based default and error image is set before the URL so something shows while
        // loading or on failure.
        ImageUtil.setDefaultErrorImage(userVO.getUserSex(), userImg);
        if (!CommonUtil.isEmpty(userVO.getUserImage())) {

            // The avatar shows a thumbnail URL, while a tap opens the full-size path under the
            // service base.
            String imgTrueUrl = ImageUtil.getImageThumb(userVO.getUserImage());
            userImg.setImageUrl(imgTrueUrl, ImageLoaderSingleton.getInstance(FriendInfoActivity.this).getImageLoader());
        } else {
            userImg.setImageUrl("https://app.service.example/" + userVO.getUserImage(), ImageLoaderSingleton.getInstance(FriendInfoActivity.this).getImageLoader());
        }

        // A tap opens the viewer with one URL, or with a single empty string when there is no
        // image; sex is passed along too.
        userImg.setOnClickListener(new View.OnClickListener() {
            //点击大图
            @Override
            public void onClick(View v) {
                if (!CommonUtil.isEmpty(userVO.getUserImage())) {
                    String[] urls = new String[]{"https://app.service.example/" + userVO.getUserImage()};
                    photoView(urls, false, userVO.getUserSex());
                } else {
                    String[] urls = new String[]{""};
                    photoView(urls, false, userVO.getUserSex());
                }
            }
        });

        TextView userName = (TextView) findViewById(R.id.userName);
        if (!CommonUtil.isEmpty(userVO.getUserName())) {
            userName.setText(userVO.getUserName());
        }

        if (!CommonUtil.isEmpty(userVO.getUserNicename())) {
            userNiceName.setText(userVO.getUserNicename());
        }

        TextView friend_phone = (TextView) findViewById(R.id.friend_phone);
        // The phone number is written only in this method; initViewNotAllow hides its row instead.
        friend_phone.setText(userVO.getUserTel());

        TextView friend_sign = (TextView) findViewById(R.id.friend_sign);
        if (!CommonUtil.isEmpty(userVO.getUserSign())) {
            friend_sign.setText(userVO.getUserSign());
        }
        // A sex of 1 picks the male icon, and every other value picks the female icon.
        if (!CommonUtil.isEmpty(userVO.getUserSex() + "")) {
            if (userVO.getUserSex() == 1) {
                sex.setImageResource(R.drawable.ziliao_man_icon);
            } else {
                sex.setImageResource(R.drawable.female);
            }
        }

        // The listener is attached on both paths, but on the friend path the row is already GONE
        // and can't be tapped.
        LinearLayout addFriend = (LinearLayout) findViewById(R.id.addFriend);
        addFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent i = new Intent(FriendInfoActivity.this, SendFriendRequestActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("userVO", userVO);
                i.putExtras(bundle);
                startActivity(i);
            }
        });
    }

    /**
     * Restricted render: same fields as initView except the phone row. The avatar is fetched
     * through the shared ImageLoader with a listener instead of setImageUrl.
     */
    private void initViewNotAllow(){

            CircleNetworkImageView userImg = (CircleNetworkImageView) findViewById(R.id.userImg);
            // With sex forced to 0 here, the icon branch below shows the female icon, matching the
            // default noted inline.
            if(CommonUtil.isEmpty(userVO.getUserSex()+""))userVO.setUserSex(0);//默认女
            // The listener comes from ImageUtil.defoult for this sex and view, and it receives the
            // loader's result for userImg.
            ImageLoader.ImageListener listener = ImageUtil.defoult(userVO.getUserSex(), userImg);
            if (!CommonUtil.isEmpty(userVO.getUserImage())) {
                String imgTrueUrl = ImageUtil.getImageThumb(userVO.getUserImage());
                ImageLoaderSingleton.getInstance(FriendInfoActivity.this).getImageLoader().get(imgTrueUrl, listener);
            } else {
                ImageLoaderSingleton.getInstance(FriendInfoActivity.this).getImageLoader().get("https://app.service.example/" + userVO.getUserImage(), listener);
            }

            userImg.setOnClickListener(new View.OnClickListener() {
                //点击大图
                @Override
                public void onClick(View v) {
                    if (!CommonUtil.isEmpty(userVO.getUserImage())) {
                        String[] urls = new String[]{"https://app.service.example/" + userVO.getUserImage()};
                        photoView(urls, false, userVO.getUserSex());
                    } else {
                        String[] urls = new String[]{""};
                        photoView(urls, false, userVO.getUserSex());
                    }
                }
            });

            if (!CommonUtil.isEmpty(userVO.getUserName())) {
                userName.setText(userVO.getUserName());
            }

            if (!CommonUtil.isEmpty(userVO.getUserNicename())) {
                userNiceName.setText(userVO.getUserNicename());
            }

            View haoma = findViewById(R.id.haoma);
            // Hiding this row is what withholds the phone number from a viewer without permission.
            haoma.setVisibility(View.GONE);

            TextView friend_sign = (TextView) findViewById(R.id.friend_sign);
            if (!CommonUtil.isEmpty(userVO.getUserSign())) {
                friend_sign.setText(userVO.getUserSign());
            }
            // Same icon rule as initView: 1 is male, anything else is female.
            if (!CommonUtil.isEmpty(userVO.getUserSex() + "")) {
                if (userVO.getUserSex() == 1) {
                    sex.setImageResource(R.drawable.ziliao_man_icon);
                } else {
                    sex.setImageResource(R.drawable.female);
                }
            }

            LinearLayout addFriend = (LinearLayout) findViewById(R.id.addFriend);
            // The add-friend button stays active here, so a viewer can send a request even when
            // details are restricted.
            addFriend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(FriendInfoActivity.this, SendFriendRequestActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("userVO", userVO);
                    i.putExtras(bundle);
                    startActivity(i);
                }
            });

    }

    /**
     * Packs the image URLs, the local-image flag and sex under "imgUrls", "isLocalImage" and "sex"
     * for ViewPagerActivity; these keys must match what that activity reads.
     */
    public void photoView(String[] imgUrls, boolean isLocalImage, int sex) {
        Intent i = new Intent(FriendInfoActivity.this, ViewPagerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArray("imgUrls", imgUrls);
        bundle.putBoolean("isLocalImage", isLocalImage);
        bundle.putInt("sex", sex);
        i.putExtras(bundle);
        startActivity(i);
    }


}
