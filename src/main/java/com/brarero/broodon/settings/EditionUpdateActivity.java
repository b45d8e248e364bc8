/*
 * About screen that shows a fixed feedback line and the installed version name, with a row that
 * checks the server for a newer version. A click on that row shows a loading dialog and passes a
 * MyHandler to UpdateService.getVersionFromServer. The handler reads version and versionUrl from a
 * what 1 reply and always hands them to VersionUpdateUtil.doNewVersionUpdate, so a failed or
 * unparsed reply passes empty strings.
 */
package com.brarero.broodon.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.system.update.UpdateService;
import com.brarero.util.CommonUtil;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class EditionUpdateActivity extends BaseActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edition_update);

        ((TextView) findViewById(R.id.tv_top_title)).setText("版本更新");
        LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
        btn_title_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                defaultFinish();
            }
        });

        TextView shuang = (TextView) findViewById(R.id.shuang);
        shuang.setText("1.\"点|点\"话题：念念APP使用反馈专栏");

        final String verName = CommonUtil.getVerName(this);
        TextView version = (TextView) findViewById(R.id.version);
        version.setText("念念版本号：v" + verName);

        LinearLayout checkVersion = (LinearLayout) findViewById(R.id.checkVersion);
        checkVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadingDialog("正在检查是否有新版本...");
                UpdateService updateService = new UpdateService(EditionUpdateActivity.this);
                EditionUpdateActivity.MyHandler myHandler = new EditionUpdateActivity.MyHandler(EditionUpdateActivity.this);
                updateService.getVersionFromServer(myHandler);
            }
        });
    }

    static class MyHandler extends Handler {

        // 创建弱引用，防止内存泄露
        WeakReference<EditionUpdateActivity> mActivity;

        MyHandler(EditionUpdateActivity activity) {
            mActivity = new WeakReference<EditionUpdateActivity>(activity);
        }

        public void handleMessage(Message msg) {
            EditionUpdateActivity theActivity = mActivity.get();
            // Ignores the reply when the activity has already been collected.
            if (theActivity == null) return;
            theActivity.dismissLoadingDialog();
            // These empty defaults reach doNewVersionUpdate whenever what is not 1 or the JSON
            // lacks a field.
            String version = "", androidUserVersionUrl = "";
            switch (msg.what) {
                case -1:
                    // Connection errors are only printed; the flow still continues to the update
                    // check below.
                    System.out.println(msg.getData());
                    break;
                case 1:
                    String response = msg.getData().get("response").toString();//返回的数据
                    try {
                        JSONObject json = new JSONObject(response);
                        // If version is missing, the JSONException skips versionUrl as well, so
                        // both stay empty.
                        version = json.get("version").toString();
                        androidUserVersionUrl = json.get("versionUrl").toString();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }

            theActivity.dismissLoadingDialog();
            VersionUpdateUtil versionUpdateUtil = new VersionUpdateUtil();
            versionUpdateUtil.doNewVersionUpdate(version, androidUserVersionUrl, theActivity);
            super.handleMessage(msg);
        }
    }

}
