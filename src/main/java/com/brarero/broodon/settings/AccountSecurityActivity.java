/*
 * Account security menu whose three rows open the password update, account protection and phone
 * binding screens. The protection row does not open its screen directly: getuser first fetches the
 * current user with extensions from the server. The AccountSecurity handler turns a successful
 * reply into a UserAndExtendsVO and starts AccountProtectionActivity with it as the
 * userAndExtendsVO1 extra. A rejected reply shows the server's msg, and a connection failure shows
 * a fixed toast.
 */
package com.brarero.broodon.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.mymessage.PhoneBindingActivity;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.broodon.util.ToastUtil;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSecurityActivity extends BaseActivity {

    /**
     * Holds the last user fetched by getuser, which is also passed on as the extra.
     */
    UserAndExtendsVO userAndExtendsVO1;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_security);

        ((TextView) findViewById(R.id.tv_top_title)).setText("帐户安全");
        LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
        btn_title_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                defaultFinish();
            }
        });

        LinearLayout toPasswordUpdate = (LinearLayout) findViewById(R.id.toPasswordUpdate);
        toPasswordUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountSecurityActivity.this, PasswordUpdateActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout toAccountProtection = (LinearLayout) findViewById(R.id.toAccountProtection);
        toAccountProtection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Fetches user data from the server so the protection screen starts from the
               // server's flags rather than the stored user.
               getuser();

            }
        });

        LinearLayout bingingPhone = (LinearLayout) findViewById(R.id.ll_binging_phone);
        bingingPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountSecurityActivity.this, PhoneBindingActivity.class);
                startActivity(intent);
            }
        });
    }

    public void getuser() {

        RequestUtil requestUtil = new RequestUtil();
        AccountSecurity accountSecurity = new AccountSecurity(AccountSecurityActivity.this);

        // The stored user's id is appended to the path, and the GET carries no parameters.
        requestUtil.request("https://app.remote.example/u/getUser" + UserUtil.getUser(this).getUsers().getUserId(), Request.Method.GET, null, null, accountSecurity, this);
    }

    static class AccountSecurity extends Handler {

        // 创建弱引用，防止内存泄露
        WeakReference<AccountSecurityActivity> mActivity;

        AccountSecurity(AccountSecurityActivity activity) {

            mActivity = new WeakReference<AccountSecurityActivity>(activity);

        }

        public void handleMessage(Message msg) {

            AccountSecurityActivity theActivity = mActivity.get(); // 通过弱引用获取活动对象
            // Drops the reply if the activity has already been collected.
            if (theActivity == null) return;
            theActivity.dismissLoadingDialog();
            switch (msg.what) {
                case 1:
                    try {
                        String response = msg.getData().get("response").toString();//返回的数据
                        //解析返回的数据
                        JSONObject jsonObject = new JSONObject(response);
                        boolean result = jsonObject.getBoolean("result");

                        if (result) {
                            // value holds the user JSON as a string, which Gson maps onto
                            // UserAndExtendsVO through the TypeToken type.
                            String value = jsonObject.getString("value");
                            Gson gson = new Gson();
                            theActivity.userAndExtendsVO1 = gson.fromJson(value, new TypeToken<UserAndExtendsVO>() {
                            }.getType());


                            Intent intent = new Intent(theActivity, AccountProtectionActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("userAndExtendsVO1", theActivity.userAndExtendsVO1);
                            intent.putExtras(bundle);
                            theActivity.startActivity(intent);

                        } else {
                            String msg1 = jsonObject.getString("msg");
                            ToastUtil.show(theActivity, msg1);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case -1:
                    ToastUtil.show(theActivity, "连接服务器异常");
                    break;
            }
            // Runs after every case, including unlisted what values, so the loading layout is
            // always hidden.
            theActivity.hiddenRotateLoadingDataLayout();
            super.handleMessage(msg);
        }
    }
}
