/*
 * Shows four privacy switches for a user and sends each change to the server. onCreate takes the
 * user and extension data from the userAndExtendsVO1 extra, or from UserUtil when the intent has
 * no extras. It copies the four flags into int fields, reading null as 0, then draws each switch
 * and wires a click listener. Each click flips its flag between 0 and 1, redraws the switch, and
 * calls the matching update method. That method posts userId and the new flag through RequestUtil,
 * with a MyHandler to report the reply. The local flag is changed before the request and is left
 * as is whatever the server answers.
 */
package com.brarero.broodon.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.changniannian.broodon.R;

import com.android.volley.Request;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.login.UserExtendsVO;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.login.UserVO;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.broodon.util.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountProtectionActivity extends BaseActivity {

    /**
     * One instance is shared by all four update methods.
     */
    RequestUtil requestUtil = new RequestUtil();
    private UserVO user;
    /**
     * After onCreate, the four flags hold 0, 1 or the server's value. Each one is sent to the
     * server in its string form.
     */
    private int hideSelf;
    private int strangerMsg;
    private int strangerData;
    private int friendData;
    private UserAndExtendsVO UserAndExtendsVO1;
    private UserExtendsVO UserExtendsVO;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_protection);

        Bundle bundle = getIntent().getExtras();

        // AccountSecurityActivity supplies these extras after its getUser call; without extras,
        // the locally stored user is used instead.
        if (bundle != null) {

            UserAndExtendsVO1 = (UserAndExtendsVO) bundle.getSerializable("userAndExtendsVO1");
            UserExtendsVO = UserAndExtendsVO1.getUserExtends();
            user = UserAndExtendsVO1.getUsers();
        } else {
            UserExtendsVO = UserUtil.getUser(this).getUserExtends();
            user = UserUtil.getUser(this).getUsers();
        }

        // A missing server value counts as 0, which showImage draws as switch_on.
        if (UserExtendsVO.getUserExtHideSelf() == null) {
            hideSelf = 0;
        } else {
            hideSelf = UserExtendsVO.getUserExtHideSelf();
        }

        if(UserExtendsVO.getUserExtStrangerMsg()==null){
            strangerMsg=0;
        }else{
            strangerMsg = UserExtendsVO.getUserExtStrangerMsg();
        }

        if (UserExtendsVO.getUserExtFriendData() == null) {
            friendData = 0;
        } else {
            friendData = UserExtendsVO.getUserExtFriendData();
        }

        if (UserExtendsVO.getUserExtStrangerData() == null) {
            strangerData = 0;
        } else {
            strangerData = UserExtendsVO.getUserExtStrangerData();
        }

        ((TextView) findViewById(R.id.tv_top_title)).setText("帐户保护");
        LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
        btn_title_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                defaultFinish();
            }
        });

        final ImageView friend_check_data = (ImageView) findViewById(R.id.friend_check_data);
        showImage(friend_check_data,friendData);

        final ImageView open_data = (ImageView) findViewById(R.id.open_data);
        showImage(open_data,strangerData);

        final ImageView rece_message = (ImageView) findViewById(R.id.rece_message);
        showImage(rece_message,strangerMsg);

        final ImageView allow_verification = (ImageView) findViewById(R.id.allow_verification);
        showImage(allow_verification,hideSelf);

        friend_check_data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Any value other than 1, including 0, becomes 1, and 1 becomes 0.
                if (friendData!=1) {
                    friendData = 1;

                }else{
                    friendData = 0;
                }
                // The switch is redrawn before the request is sent, so the image changes without
                // waiting for the server.
                showImage(friend_check_data,friendData);
                updateFriendData();
            }
        });

        open_data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (strangerData!=1) {
                    strangerData = 1;

                }else{
                    strangerData = 0;
                }
                showImage(open_data,strangerData);
                updateStrangerData();
            }
        });

        rece_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (strangerMsg!=1) {
                    strangerMsg = 1;

                }else{
                    strangerMsg = 0;
                }
                showImage(rece_message,strangerMsg);
                updateStrangerMsg();
            }
        });

        allow_verification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (hideSelf!=1) {
                    hideSelf = 1;

                }else{
                    hideSelf = 0;
                }
                showImage(allow_verification,hideSelf);
                updateHideSelf();
            }
        });
    }

    /**
     * Maps a flag to its image: 1 shows switch_off and every other value shows switch_on.
     */
    public void showImage(ImageView imageView,int Data){

        if (Data !=1) {
            imageView.setImageResource(R.drawable.switch_on);
        } else {
            imageView.setImageResource(R.drawable.switch_off);

        }
    }

    /**
     * Posts userId and friendData as form parameters; the reply goes to a new MyHandler that holds
     * this activity only weakly.
     */
    public void updateFriendData() {

        String url = "https://app.remote.example/u/updateFriendData";
        Map<String, String> prams = new HashMap<String, String>();
        MyHandler UpdateFriendData = new MyHandler(AccountProtectionActivity.this);

        prams.put("userId", user.getUserId() + "");
        prams.put("friendData", friendData + "");
        requestUtil.request(url, Request.Method.POST, prams, null, UpdateFriendData, this);
    }

    public void updateStrangerMsg() {

        String url = "https://app.remote.example/u/updateStrangerMsg";
        Map<String, String> prams = new HashMap<String, String>();
        MyHandler UpdateStrangerMsg = new MyHandler(AccountProtectionActivity.this);

        prams.put("userId", user.getUserId() + "");
        prams.put("strangerMsg", strangerMsg + "");
        requestUtil.request(url, Request.Method.POST, prams, null, UpdateStrangerMsg, this);
    }

    public void updateStrangerData() {

        String url = "https://app.remote.example/u/updateStrangerData";
        Map<String, String> prams = new HashMap<String, String>();
        MyHandler UpdateStrangerData = new MyHandler(AccountProtectionActivity.this);

        prams.put("userId", user.getUserId() + "");
        prams.put("strangerData", strangerData + "");
        requestUtil.request(url, Request.Method.POST, prams, null, UpdateStrangerData, this);
    }

    public void updateHideSelf() {

        String url = "https://app.remote.example/u/updateHideSelf";
        Map<String, String> prams = new HashMap<String, String>();
        MyHandler UpdateHideSelf = new MyHandler(AccountProtectionActivity.this);

        prams.put("userId", user.getUserId() + "");
        prams.put("hideSelf", hideSelf + "");
        requestUtil.request(url, Request.Method.POST, prams, null, UpdateHideSelf, this);
    }

    /**
     * Handles replies for all four update requests. what -1 shows a connection error toast. what 1
     * parses the JSON reply and shows its msg only when result is false. Any other what only
     * clears the loading views.
     */
    static class MyHandler extends Handler {


        // 创建弱引用，防止内存泄露
        WeakReference<AccountProtectionActivity> mActivity;

        MyHandler(AccountProtectionActivity activity) {
            mActivity = new WeakReference<AccountProtectionActivity>(activity);
        }

        public void handleMessage(Message msg) {

            final AccountProtectionActivity theActivity = mActivity.get();
            // The reply is dropped if the activity has already been collected.
            if (theActivity == null) return;
            theActivity.dismissLoadingDialog();
            switch (msg.what) {
                case -1:
                    Toast toast = Toast.makeText(theActivity, "连接服务器异常", Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                case 1:
                    try {
                        // A reply missing result, or missing msg when result is false, raises
                        // JSONException, which is only printed, so no toast appears.
                        String response = msg.getData().get("response").toString();//返回的数据
                        JSONObject jsonObject = new JSONObject(response);
                        boolean result = jsonObject.getBoolean("result");

                        if (!result) {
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
            // Runs for every what value, so the loading layout is hidden after errors too.
            theActivity.hiddenRotateLoadingDataLayout();
            super.handleMessage(msg);
        }

    }
}
