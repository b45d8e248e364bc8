/*
 * Shows a profile screen for one user and lets the logged-in user send that user a friend request.
 * onCreate takes the user id from a JPush custom-message JSON extra or from a plain "sendUserId"
 * extra, stores it in sendUserId, and then calls findFriend. findFriend and addFriend each send a
 * request through RequestUtil and pass it their own static Handler. Each Handler holds the
 * activity only weakly and ignores a reply once the activity is gone. GetUserHandler parses the
 * reply into userAndExtendsVO and fills the layout, while AddFriendHandler only shows the server's
 * message.
 */
package com.brarero.broodon.talk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.changniannian.broodon.R;
import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request;
import com.example.jpushdemo.ExampleUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brarero.broodon.addressBook.friend.FriendVO;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.base.ImageLoaderSingleton;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.photoview.ViewPagerActivity;
import com.brarero.broodon.util.ImageUtil;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.util.CommonUtil;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowseCheckFriendActivity extends BaseActivity {
    /**
     * Filled by GetUserHandler on a successful lookup and null until then; the avatar click
     * listener that reads it is attached only after it is assigned.
     */
    UserAndExtendsVO userAndExtendsVO;
    CircleNetworkImageView userImg;
    /**
     * Id of the profile being viewed. It starts empty and stays empty if the JPush extra fails to
     * parse. It is used both in the lookup URL and as targetUserId in the friend request.
     */
    String sendUserId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_friend);
        Bundle bundle = getIntent().getExtras();
        //从intent取出自定义消息内容
        String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
        ((TextView) findViewById(R.id.tv_top_title)).setText("好友信息");
        // A non-empty JPush extra takes priority; the plain "sendUserId" extra is read only when
        // that extra is absent or empty.
        if (!ExampleUtil.isEmpty(extras)) {
            try {
                JSONObject extraJson = new JSONObject(extras);
                // getString throws JSONException when the key is missing; the catch below only
                // prints it and leaves sendUserId unchanged.
                if (null != extraJson && extraJson.length() > 0) {
                    sendUserId = extraJson.getString("sendUserId");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            sendUserId = bundle.getString("sendUserId");
        }
        // Runs with whatever sendUserId was resolved above, including an empty one.
        findFriend();
        LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
        btn_title_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A friend request can be sent before the lookup reply arrives, since addFriend needs only
        // sendUserId and the logged-in user.
        findViewById(R.id.addFriend).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addFriend();
            }
        });

    }


    /**
     * 根据用户id查询好友的基本信息
     */
    public void findFriend() {
        RequestUtil requestUtil = new RequestUtil();
        GetUserHandler getUserHandler = new GetUserHandler(this);
        // The id is appended directly onto the "u/getUser" path. The GET is sent with no
        // parameter map.
        requestUtil.request("https://app.host.example/"
                + "u/getUser" + sendUserId, Request.Method.GET, null, null, getUserHandler, this);
    }

    /**
     * Receives the lookup reply. A message with what 1 carries the body under "response", -1 shows
     * a connection-error toast, and any other code only clears the loading state.
     */
    static class GetUserHandler extends Handler {
        WeakReference<BrowseCheckFriendActivity> mActivity;

        GetUserHandler(BrowseCheckFriendActivity activity) {
            mActivity = new WeakReference<BrowseCheckFriendActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final BrowseCheckFriendActivity theActivity = mActivity.get();
            if (theActivity == null) return;
            // Runs before the switch, so the dialog closes whatever the outcome.
            theActivity.dismissLoadingDialog();
            switch (msg.what) {
                case 1:
                    String response = msg.getData().get("response").toString();
                    final JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(response);
                        // A false result shows a generic server-error toast; a missing key or
                        // malformed JSON is only printed by the catch.
                        boolean result = jsonObject.getBoolean("result");
                        String value;
                        Gson gson;
                        if (result) {
                            value = jsonObject.getString("value");
                            gson = new Gson();
                            // The value field is itself a JSON string holding the user and its
                            // extended fields, which Gson maps into a UserAndExtendsVO.
                            theActivity.userAndExtendsVO = gson.fromJson(value, new TypeToken<UserAndExtendsVO>() {
                            }.getType());
                            theActivity.userImg = (CircleNetworkImageView) theActivity.findViewById(R.id.userImg);
                            // With an image path, ImageUtil.getImageThumb supplies the URL;
                            // without one, only the host prefix is requested. The setImageUrl call
                            // further down sets this view's URL again.
                            if (!CommonUtil.isEmpty(theActivity.userAndExtendsVO.getUsers().getUserImage())) {
                                String thumbPath = ImageUtil.getImageThumb(theActivity.userAndExtendsVO.getUsers().getUserImage());
                                theActivity.userImg.setImageUrl(thumbPath, ImageLoaderSingleton.getInstance(theActivity).getImageLoader());
                            } else {
                                theActivity.userImg.setImageUrl("https://app.host.example/" + theActivity.userAndExtendsVO.getUsers().getUserImage(), ImageLoaderSingleton.getInstance(theActivity).getImageLoader());
                            }
                            ImageView isShiming = (ImageView) theActivity.findViewById(R.id.isShiming);
                            TextView userNicName = (TextView) theActivity.findViewById(R.id.userNiceName);
                            ImageView userSex = (ImageView) theActivity.findViewById(R.id.userSex);
                            TextView userAge = (TextView) theActivity.findViewById(R.id.userAge);
                            TextView userName = (TextView) theActivity.findViewById(R.id.userName);
                            TextView friend_phone = (TextView) theActivity.findViewById(R.id.friend_phone);
                            TextView friend_sign = (TextView) theActivity.findViewById(R.id.friend_sign);
                            theActivity.userImg.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A tap opens the full-size image, not the thumbnail, in
                                    // ViewPagerActivity through photoView; nothing happens when
                                    // the user has no image.
                                    if (!CommonUtil.isEmpty(theActivity.userAndExtendsVO.getUsers().getUserImage())) {
                                        final String[] s = {"https://app.host.example/" + theActivity.userAndExtendsVO.getUsers().getUserImage()};
                                        theActivity.photoView(s, false);
                                    }
                                }
                            });
                            friend_phone.setText(theActivity.userAndExtendsVO.getUsers().getUserTel());
                            friend_sign.setText(theActivity.userAndExtendsVO.getUsers().getUserSign());
                            if (!CommonUtil.isEmpty(theActivity.userAndExtendsVO.getUsers().getUserName())) {
                                userName.setText(theActivity.userAndExtendsVO.getUsers().getUserName());
                            } else {
                                userName.setText("");
                            }
                            if (!CommonUtil.isEmpty(theActivity.userAndExtendsVO.getUsers().getUserNicename())) {
                                userNicName.setText(theActivity.userAndExtendsVO.getUsers().getUserNicename());
                            } else {
                                userNicName.setText("");
                            }
                            if (Integer.valueOf(theActivity.userAndExtendsVO.getUsers().getUserIsCert()) != null) {
                                // 0 hides the certification badge and any other value shows it;
                                // INVISIBLE keeps the badge's space in the layout.
                                if (theActivity.userAndExtendsVO.getUsers().getUserIsCert() == 0) {
                                    isShiming.setVisibility(View.INVISIBLE);
                                } else {
                                    isShiming.setVisibility(View.VISIBLE);
                                }
                            }
                            if (Integer.valueOf(theActivity.userAndExtendsVO.getUsers().getUserSex()) != null) {
                                // 1 selects the male icon and 0 the female one; other values leave
                                // the drawable from the layout.
                                if (theActivity.userAndExtendsVO.getUsers().getUserSex() == 1) {
                                    userSex.setImageDrawable(theActivity.getResources().getDrawable(R.drawable.ziliao_man_icon));
                                } else if (theActivity.userAndExtendsVO.getUsers().getUserSex() == 0) {
                                    userSex.setImageDrawable(theActivity.getResources().getDrawable(R.drawable.female));
                                }
                            }
                            // The birthday must be in yyyy-MM-dd form; a string that does not
                            // parse is printed and the age text is left unchanged.
                            if (theActivity.userAndExtendsVO.getUserExtends().getUserExtBirthday() != null && !"".equals(theActivity.userAndExtendsVO.getUserExtends().getUserExtBirthday())) {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                try {
                                    Date date = sdf.parse(theActivity.userAndExtendsVO.getUserExtends().getUserExtBirthday());
                                    if (date != null && !"".equals(date)) {
                                        // Elapsed milliseconds become whole 365-day years,
                                        // truncated. Example: a birthday 3652 days ago gives
                                        // 3652*86400000 ms, then /1000/24/60/60 = 3652 days, then
                                        // /365 = 10.
                                        Long age = (new Date().getTime() - date.getTime()) / 1000 / 24 / 60 / 60 / 365;
                                        userAge.setText(age + "");
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The default and error images are set before the final setImageUrl so
                            // that they apply to that load.
                            theActivity.userImg.setDefaultImageResId(R.drawable.list_thumbnail_loading_ss_male2);
                            theActivity.userImg.setErrorImageResId(R.drawable.list_thumbnail_loading_ss_male2);
                            if (!CommonUtil.isEmpty(theActivity.userAndExtendsVO.getUsers().getUserImage())) {
                                // Builds a thumbnail URL from the part after
                                // "uploadFiles/userInfo/". Example: "uploadFiles/userInfo/a.jpg"
                                // gives hou "a.jpg", and the host prefix plus
                                // "uploadFiles/userInfo/thumb_a.jpg" is loaded.
                                String hou = theActivity.userAndExtendsVO.getUsers().getUserImage().split("uploadFiles/userInfo/")[1];
                                theActivity.userImg.setImageUrl("https://app.host.example/" + "uploadFiles/userInfo/thumb_" + hou, ImageLoaderSingleton.getInstance(theActivity).getImageLoader());
                            } else {
                                theActivity.userImg.setImageUrl("https://app.host.example/" + theActivity.userAndExtendsVO.getUsers().getUserImage(), ImageLoaderSingleton.getInstance(theActivity).getImageLoader());
                            }
                        } else {
                            Toast.makeText(theActivity, "服务器异常！", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case -1:
                    ToastUtil.show(theActivity, "连接服务器异常");
                    break;
                default:
                    break;
            }
            // Also reached for -1 and unknown codes; only the early return for a collected
            // activity skips it.
            theActivity.hiddenRotateLoadingDataLayout();
            super.handleMessage(msg);
        }
    }


    /**
     * Posts a friend request from the logged-in user (selfUserId) to the displayed user
     * (targetUserId) as a form map by POST. The loading dialog opened here is dismissed in
     * AddFriendHandler.
     */
    public void addFriend() {
        showLoadingDialog("请稍后...");
        RequestUtil requestUtil = new RequestUtil();
        String url = "https://app.host.example/" + "friend/addFriend";
        // UserUtil.getUser is dereferenced directly, so a logged-in user must already be stored
        // when this runs.
        int userId = UserUtil.getUser(this).getUsers().getUserId();
        AddFriendHandler addFriendHandler = new AddFriendHandler(this);
        Map<String, String> map = new HashMap<String, String>();
        map.put("selfUserId", userId + "");
        map.put("targetUserId", sendUserId + "");
        requestUtil.request(url, Request.Method.POST, map, null,
                addFriendHandler, this);
    }

    /**
     * Receives the friend-request reply and, like GetUserHandler, ignores it once the activity is
     * collected. It does not touch the rotate loading layout.
     */
    static class AddFriendHandler extends Handler {
        AddFriendHandler(BrowseCheckFriendActivity activity) {
            mActivity = new WeakReference<BrowseCheckFriendActivity>(activity);
        }

        WeakReference<BrowseCheckFriendActivity> mActivity;

        @Override
        public void handleMessage(Message msg) {
            final BrowseCheckFriendActivity theActivity = mActivity.get();
            if (theActivity == null) return;
            theActivity.dismissLoadingDialog();
            switch (msg.what) {
                case 1:
                    String response = msg.getData().get("response").toString();
                    JSONObject json;

                    Log.i("response", response);

                    try {
                        json = new JSONObject(response);
                        // On success, msg is shown only when value is a non-empty string that Gson
                        // turns into a non-null FriendVO. On failure, msg is always shown. A
                        // missing msg key throws, and the catch only prints it.
                        Boolean result = json.getBoolean("result");
                        if (result) {
                            String data = json.get("value").toString();
                            if (!CommonUtil.isEmpty(data)) {
                                Gson gson = new Gson();
                                FriendVO friendVO = gson.fromJson(data, new TypeToken<FriendVO>() {
                                }.getType());
                                if (friendVO != null) {
                                    theActivity.showShortToast(json.get("msg").toString());
                                }
                            }
                        } else {
                            theActivity.showShortToast(json.get("msg").toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case -1:
                    // A failed request shows nothing to the user; the message data is only
                    // printed.
                    System.out.println(msg.getData());
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }

    }


    @Override
    public void photoView(String[] imgUrls, boolean isLocalImage) {
        Intent intent = new Intent(this, ViewPagerActivity.class);
        Bundle bundle = new Bundle();
        // ViewPagerActivity receives the URLs under "imgUrls" and the flag under "isLocalImage".
        bundle.putStringArray("imgUrls", imgUrls);

        bundle.putBoolean("isLocalImage", isLocalImage);
        intent.putExtras(bundle);
        startActivity(intent);
    }

}
