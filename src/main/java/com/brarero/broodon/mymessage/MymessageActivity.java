/*
 * Shows the signed-in user's profile screen. Each time the screen is created or resumed it fetches
 * the user record from the server and caches it through UserUtil. It then fills in the name,
 * nickname, certification badge, sex icon, age, power, level, experience bar and avatar. Network
 * replies arrive on the UpdateUser and AccountSecurity handlers, which hold the activity weakly,
 * write into its fields and then call back into it. The real-name row starts a second fetch whose
 * reply opens the certification screen with request code 29. onActivityResult uses codes 13 and 29
 * to update the avatar and badge without a refetch, and the other rows just launch related
 * screens.
 */
package com.brarero.broodon.mymessage;

import android.content.DialogInterface;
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.base.CustomDialog;
import com.brarero.broodon.base.ImageLoaderSingleton;
import com.brarero.broodon.day.DayMainActivity;
import com.brarero.broodon.login.LoginActivity;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.mydatas.MydatasActivity;
import com.brarero.broodon.mydatas.RealNameAuthenticationActivity;
import com.brarero.broodon.photoview.ViewPagerActivity;
import com.brarero.broodon.progressbar.TextRoundCornerProgressBar;
import com.brarero.broodon.settings.AccountSecurityActivity;
import com.brarero.broodon.settings.EditionUpdateActivity;
import com.brarero.broodon.talk.CircleNetworkImageView;
import com.brarero.broodon.task.TaskActivity;
import com.brarero.broodon.util.ImageUtil;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.util.CommonUtil;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MymessageActivity extends BaseActivity {
    CircleNetworkImageView imageView;//用户头像标签
    /**
     * Set only by the two handlers from the server's value object; while it is null, initdate
     * opens LoginActivity instead of drawing the profile.
     */
    UserAndExtendsVO userAndExtendsVO;//用户对象
    ImageView isShiming;//实名认证标志
    LinearLayout ll_recharge;//充值布局
    /**
     * Taken from the max key of a successful getUser reply and used as the progress bar's ceiling;
     * it stays 0 until such a reply arrives.
     */
    int max = 0;//等级总和
    TextRoundCornerProgressBar progressbar;//等级进度条
    LinearLayout shimingrenzheng;//实名认证布局
    TextView textrenzhen;//实名认证文字
    String telephone = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mymessage);
        // init looks up views and starts the first user request, so the layout must be set before
        // it runs.
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        ((TextView) findViewById(R.id.tv_top_title)).setText("\u4e2a\u4eba\u4fe1\u606f");
        //返回按钮
        LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
        btn_title_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports RESULT_OK to the screen that started this one before closing.
                setResult(RESULT_OK);
                finish();
            }
        });

        //实名认证
        shimingrenzheng = (LinearLayout) findViewById(R.id.shimingrenzheng);
        shimingrenzheng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fetches a fresh user record before the certification screen is opened; the reply
                // is handled in AccountSecurity.
                getuser();
            }
        });

        //充值布局的点击事件，跳转到充值页面
        ll_recharge = (LinearLayout) findViewById(R.id.ll_recharge);
        ll_recharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MymessageActivity.this, RechargeActivity.class);
                startActivity(intent);
            }
        });

        //请求服务器获取用户信息
        updateUser();


    }

    /**
     * 初始化赋值
     */
    public void initdate() {

        // 设置显示个人信息
        if (userAndExtendsVO != null && userAndExtendsVO.getUsers()!=null) {
            // 昵称信息
            TextView userName = (TextView) findViewById(R.id.userName);
            // 用户图像
            ImageView userImg = (ImageView) findViewById(R.id.userImg);
            // 实名认证
            isShiming = (ImageView) findViewById(R.id.isShiming);
            // 用户性别
            final ImageView userSex = (ImageView) findViewById(R.id.userSex);
            // 用户年龄
            final TextView userAge = (TextView) findViewById(R.id.userAge);
            // 别名
            final TextView userNicName = (TextView) findViewById(R.id.userNicName);
            // 能量值
            TextView userPower = (TextView) findViewById(R.id.userPower);
            // 等级进度条
            progressbar = (TextRoundCornerProgressBar) findViewById(R.id.progressbar);
            //等级数字
            TextView LV = (TextView) findViewById(R.id.Lv);

            userName.setText(userAndExtendsVO.getUsers().getUserName());
            userNicName.setText(userAndExtendsVO.getUsers().getUserNicename());

            //实名认证标志显示或者隐藏,如果userIsCert=0的时候隐藏
            textrenzhen = (TextView) findViewById(R.id.textrenzhen);
            if(Integer.valueOf(userAndExtendsVO.getUsers().getUserIsCert()) !=null) {
                // A certification flag of 0 hides both the badge image and its label; any other
                // value shows both.
                if (userAndExtendsVO.getUsers().getUserIsCert() == 0) {
                    isShiming.setVisibility(View.INVISIBLE);
                    textrenzhen.setVisibility(View.INVISIBLE);
                } else {
                    isShiming.setVisibility(View.VISIBLE);
                    textrenzhen.setVisibility(View.VISIBLE);
                }
            }

            //判断性别，1为男，0为女
            if(userAndExtendsVO.getUserExtends() !=null) {
                if (Integer.valueOf(userAndExtendsVO.getUsers().getUserSex())!=null) {
                    // Sex 1 picks the male icon and 0 the female icon; any other value leaves the
                    // image the layout already holds.
                    if (userAndExtendsVO.getUsers().getUserSex() == 1) {
                        userSex.setImageDrawable(getResources().getDrawable(R.drawable.ziliao_man_icon));

                    } else if (userAndExtendsVO.getUsers().getUserSex() == 0) {
                        userSex.setImageDrawable(getResources().getDrawable(R.drawable.female));
                    }
                }
            }

            //计算年龄
            if(userAndExtendsVO.getUserExtends() !=null) {
                // Age is computed only when the extension record holds a non-empty birthday in
                // yyyy-MM-dd form; otherwise the age view keeps its current text.
                if (userAndExtendsVO.getUserExtends().getUserExtBirthday() != null && !("").equals(userAndExtendsVO.getUserExtends().getUserExtBirthday())) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");//初始化SimpleDateFormat
                    Date date = null;


                    try {
                        date = sdf.parse(userAndExtendsVO.getUserExtends().getUserExtBirthday());//将字符串转换成日期date
                        if (date != null && !("").equals(date)) {
                            Date dateNow = new Date();//获取当前时间

                            // Elapsed whole seconds between the birthday and now.
                            Long longTime = (dateNow.getTime() - date.getTime()) / 1000;

                            //根据时间差换算年
                            Long age = (longTime / 86400 / 365);

                            // Years are counted as whole 365-day blocks, so a gap of 9000 days
                            // gives 9000 / 365 = 24; a birthday in the future gives a negative
                            // value, which is shown as 0.
                            if (age > 0) {

                                userAge.setText(age + "");
                            } else {
                                userAge.setText(0 + "");

                            }

                        }
                    } catch (ParseException e1) {
                        // An unparsable birthday only logs the trace and leaves the age view
                        // unchanged.
                        e1.printStackTrace();
                    }

                }
            }


            int lvv = userAndExtendsVO.getUsers().getUserLvl();
            final int exp = userAndExtendsVO.getUsers().getUserExp();
            userPower.setText(userAndExtendsVO.getUsers().getUserPower() + "");
            LV.setText("Lv " + lvv + "");
            // Experience is drawn against max from the reply, and the label reads exp/max, so 120
            // experience with a max of 300 shows "120/300".
            progressbar.setProgress(exp);
            progressbar.setMax(max);

            progressbar.setProgressText(exp + "/" + max);


            // Searches inside the view that already carries the userImg id, so the lookup returns
            // that same view, typed as CircleNetworkImageView.
            imageView = (CircleNetworkImageView) userImg.findViewById(R.id.userImg);
            // The full-size URL is the server prefix plus the stored image path, wrapped in a
            // one-element array because the viewer takes a list.
            final String s[] = {"https://app.host.example/" + userAndExtendsVO.getUsers().getUserImage()};
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping opens the viewer only when the user has an image path.
                    if(!CommonUtil.isEmpty(userAndExtendsVO.getUsers().getUserImage())) {
                        photoView(s, false);
                    }
                }
            });
            try {
                // The sex-based fallback image is set before loading, so a failed thumbnail load
                // shows it; any exception here skips only the avatar.
                ImageUtil.setDefaultErrorImage(userAndExtendsVO.getUsers().getUserSex(), imageView);
                String userImgUrl = userAndExtendsVO.getUsers().getUserImage();
                String thumbPath = ImageUtil.getImageThumb(userImgUrl);
                // Loads the thumbnail path from ImageUtil through the shared Volley image loader.
                imageView.setImageUrl(thumbPath, ImageLoaderSingleton.getInstance(this).getImageLoader());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            // Without user data this screen cannot draw, so the login screen is opened on top of
            // it.
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }


    }

    /**
     * 个人资料
     * @param view
     */
    public void onclickto_mydatas(View view) {

        Intent intent = new Intent(MymessageActivity.this, MydatasActivity.class);
        // Request code 13 lets onActivityResult swap in a new avatar when the profile screen
        // reports one.
        startActivityForResult(intent, 13);
    }

    /**
     * 调转到任务中心页面
     * @param view
     */
    public void onclickto_task(View view) {

        Intent intent = new Intent(MymessageActivity.this, TaskActivity.class);
        startActivity(intent);

    }




    /**
     * 获取用户信息
     */
     public void updateUser() {

        RequestUtil requestUtil = new RequestUtil();
        // The user id comes from the cached user in UserUtil, so a stored login must exist; the id
        // is appended directly after the path.
        String address = "https://app.host.example/"+"u/getUser" + UserUtil.getUser(this).getUsers().getUserId();
        UpdateUser updateUserHandler = new UpdateUser(this);
        // The reply is delivered to UpdateUser, which stores it and calls initdate.
        requestUtil.request(address, Request.Method.GET, null, null, updateUserHandler,this);

    }


    /**
     * 获取用户信息的回调
     */
    static class UpdateUser extends Handler{
        /**
         * Held weakly so that a pending request does not keep a closed activity alive; if the
         * activity has been collected, handleMessage returns at once.
         */
        WeakReference<MymessageActivity> mActivity ;
        UpdateUser(MymessageActivity activity){
            mActivity = new WeakReference<MymessageActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            final MymessageActivity theActivity = mActivity.get();
            if (theActivity == null) return;
            theActivity.dismissLoadingDialog();
            // Code 1 carries the server reply under the response key; every other code goes to
            // Handler's default handling and leaves the screen untouched.
            switch (msg.what) {

                case 1:

                    try {
                        String responseString = msg.getData().get("response").toString();
                        JSONObject json = new JSONObject(responseString);
                        boolean result = json.getBoolean("result");
                        // max and the record are replaced only when result is true, but a false
                        // result still reaches initdate. initdate then redraws from the record
                        // already held, or opens login if there is none.
                        if (result) {

                            theActivity.max = json.getInt("max");
                            String value = json.getString("value");
                            Gson gson = new Gson();

                            theActivity.userAndExtendsVO = gson.fromJson(value, new TypeToken<UserAndExtendsVO>() {
                            }.getType());
                            // Caches the fresh record so that later UserUtil.getUser calls see it.
                            UserUtil.saveUser(theActivity, theActivity.userAndExtendsVO);// 更新用户信息的时候放到缓存里

                        }
                        //不管请求结果对错都显示信息
                        theActivity.initdate();
                    } catch (JSONException e) {
                        // A malformed reply skips initdate, so the screen stays as it was.
                        e.printStackTrace();
                    }
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
        }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that come back without an Intent are ignored.
        if (data != null) {
            // 更改头像
            if (resultCode == RESULT_OK && requestCode == 13) {
                // Code 13 with isAddUserImage true loads the new avatar by URL without refetching;
                // imageView is assigned in initdate, so that must have run first.
                Boolean isAddUserImage = data.getExtras().getBoolean("isAddUserImage");
                if (isAddUserImage) {
                    String imageUrl = data.getExtras().getString("userImageUrl");
                    imageView.setImageUrl("https://app.host.example/" + imageUrl, ImageLoaderSingleton.getInstance(this).getImageLoader());
                }
            }
            //实名认证隐藏或显示
            if(resultCode == RESULT_OK && requestCode==29){
                // Code 29 carries IsCert from the certification screen and shows or hides the
                // badge and its label directly.
                Boolean  IsCert= data.getExtras().getBoolean("IsCert");
                if(IsCert){
                   isShiming.setVisibility(View.VISIBLE);
                    textrenzhen.setVisibility(View.VISIBLE);
                }else{
                   isShiming.setVisibility(View.INVISIBLE);
                    textrenzhen.setVisibility(View.INVISIBLE);
                }

            }
        }
    }

    public void hobby(View view) {

        Intent intent = new Intent(MymessageActivity.this, HobbyActivity.class);
            startActivity(intent);
    }
    /**
     * 账号安全--个人账号密码信息
     */
    public void safety(View view) {

        Intent intent = new Intent(MymessageActivity.this, AccountSecurityActivity.class);

        startActivity(intent);
    }
    /**
     * 关于我们--应用版本更新
     *
     * @param view
     */
    public void ofOur(View view) {

        Intent intent = new Intent(MymessageActivity.this, EditionUpdateActivity.class);
        startActivity(intent);
    }
    /**
     * 时光守卫者
     */
    public void timeguardian(View view){
        Intent intent = new Intent(MymessageActivity.this,DayMainActivity.class);
        startActivityForResult(intent, 14);
    }

    /**
     * 安全退出系统
     */
    public void loginOut(View view) {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle("\u9000\u51fa\u767b\u5f55");
        builder.setMessage("\u786e\u5b9a\u8981\u9000\u51fa\u767b\u5f55\u5417\uff1f");
        builder.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Clears the cached user before returning to login; CLEAR_TOP finishes the
                // activities above an existing LoginActivity in the task.
                UserUtil.removeUser(MymessageActivity.this);
                // 返回登录界面
                Intent i = new Intent(MymessageActivity.this, LoginActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });
        builder.setNegativeButton("\u53d6\u6d88", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void photoView(String[] imgUrls, boolean isLocalImage) {
        // Passes the URL array, and whether the URLs are local files, to the full-screen viewer.
        Intent intent = new Intent(this, ViewPagerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArray("imgUrls", imgUrls);
        bundle.putBoolean("isLocalImage", isLocalImage);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Sends the same request as updateUser, but the reply goes to AccountSecurity, which opens the
     * certification screen instead of redrawing.
     */
    public void getuser() {
        RequestUtil requestUtil = new RequestUtil();
        String address = "https://app.host.example/"+"u/getUser" + UserUtil.getUser(this).getUsers().getUserId();
        AccountSecurity accountSecu = new AccountSecurity(this);
        requestUtil.request(address, Request.Method.GET, null, null, accountSecu,this);
    }

    static class AccountSecurity extends Handler {
        WeakReference<MymessageActivity> mActivity;
        AccountSecurity(MymessageActivity activity){
            mActivity = new WeakReference<MymessageActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            final MymessageActivity theActivity = mActivity.get();
            if (theActivity == null) return;
            theActivity.dismissLoadingDialog();
            // -1 marks a failed connection and shows a toast; 1 carries the reply; other codes do
            // nothing here.
            switch (msg.what) {
                case -1:
                    ToastUtil.show(theActivity, "\u8fde\u63a5\u670d\u52a1\u5668\u5f02\u5e38");
                    break;
                //成功回调
                case 1:
                    String responseString;
                    try {
                        responseString = msg.getData().get("response").toString();
                        JSONObject json = new JSONObject(responseString);
                        boolean result = json.getBoolean("result");
                        if (result) {
                            String value = json.getString("value");
                            Gson gson = new Gson();
                            // Replaces the activity's record without caching it, then hands it to
                            // the certification screen as a serializable extra.
                            theActivity.userAndExtendsVO = gson.fromJson(value, new TypeToken<UserAndExtendsVO>() {
                            }.getType());
                            // 完成实名认证
                            Intent intent = new Intent(theActivity, RealNameAuthenticationActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("userAndExtendsVO1", theActivity.userAndExtendsVO);
                            intent.putExtras(bundle);
                            // Request code 29 routes that screen's IsCert result to
                            // onActivityResult.
                            theActivity.startActivityForResult(intent, 29);
                        } else {
                            // When result is false, the server's msg text is shown and no screen
                            // opens.
                            String message = json.getString("msg");
                            ToastUtil.show(theActivity, message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
            // Runs after every code, errors included, so the loading layout is hidden in all
            // cases.
            theActivity.hiddenRotateLoadingDataLayout();
            super.handleMessage(msg);

        }

    }

    /**
     * 页面返回时刷新用户信息
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Every return to this screen refetches the user, so edits made on other screens show up;
        // init also rebinds the listeners and issues its own request.
        updateUser();
        init();
}
}
