/*
 * Lets the user move a friend into another friend group. onCreate reads the friend from the intent
 * and asks the server for the groups belonging to that friend's userId. ShowFriendGroupHandler
 * parses the list with Gson, and initGroup shows it with the current group marked. Tapping a row
 * stores the chosen id and name in fields and posts the change. EditFriendGroupHandler then copies
 * them into friendVO and returns it to the caller with RESULT_OK before finishing.
 */
package com.brarero.broodon.mymessage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.changniannian.broodon.R;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brarero.broodon.addressBook.friend.FriendGroupVO;
import com.brarero.broodon.addressBook.friend.FriendVO;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.broodon.util.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendGroupActivity extends BaseActivity {

    /**
     * Taken from the launching intent, which must carry extras with a friendVO entry; its group id
     * and name are changed in place on success and sent back as the result.
     */
    FriendVO friendVO;
    /**
     * Null until the first list response arrives; rows exist only after the adapter is set from
     * it, so item clicks always find it filled.
     */
    List<FriendGroupVO> groupList;
    ListView friendGroupListViews;

    /**
     * Hold the last tapped group because the edit response handler reads them; groupId is kept as
     * text and parsed back to an int there.
     */
    String groupName;
    String groupId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_group);
        friendVO = (FriendVO) getIntent().getExtras().getSerializable("friendVO");
        ((TextView) findViewById(R.id.tv_top_title)).setText("移动到分组");
        friendGroupListViews = (ListView) findViewById(R.id.friendGroupListView);
        friendGroupListViews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tap sends its own request; tapping twice before a reply overwrites groupId
                // and groupName, so the handler applies whichever row was tapped last.
                groupId = groupList.get(position).getGroupId() + "";
                groupName = groupList.get(position).getGroupName();
                EditFriendGroupHandler editFriendGroupHandler = new EditFriendGroupHandler(FriendGroupActivity.this);
                Map params = new HashMap();
                params.put("groupId", groupId);
                params.put("fId", friendVO.getfId() + "");
                RequestUtil requestUtil = new RequestUtil();
                requestUtil.request("https://app.host.example/friend/editFriendGroup", Request.Method.POST, params, null, editFriendGroupHandler, FriendGroupActivity.this);
            }
        });
        LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
        btn_title_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                defaultFinish();
            }
        });
        Map parmas = new HashMap();
        ShowFriendGroupHandler showFriendGroupHandler = new ShowFriendGroupHandler(FriendGroupActivity.this);
        // The group list is requested by the friend's userId, not by the friend's current group
        // id.
        parmas.put("userId", friendVO.getUserId() + "");
        RequestUtil requestUtil = new RequestUtil();
        requestUtil.request("https://app.host.example/friend/findFriendGroup", Request.Method.POST, parmas, null, showFriendGroupHandler, FriendGroupActivity.this);
    }

    public void initGroup() {
        // The friend's current group id, as text, is what the adapter compares each row against to
        // place the check mark.
        friendGroupListViews.setAdapter(new FriendGroupAdapter(FriendGroupActivity.this, groupList, friendVO.getGroupId() + ""));
    }

    /**
     * Both handlers are static with weak references, so a pending request does not hold a closed
     * activity; replies after it is gone are ignored.
     */
    static class ShowFriendGroupHandler extends Handler {
        WeakReference<FriendGroupActivity> mActivity;

        ShowFriendGroupHandler(FriendGroupActivity activity) {
            mActivity = new WeakReference<FriendGroupActivity>(activity);
        }

        public void handleMessage(Message msg) {
            FriendGroupActivity theActivity = mActivity.get();
            if (theActivity == null) return;

            //关闭滚动条
            theActivity.dismissLoadingDialog();

            switch (msg.what) {
                // -1 signals a connection failure; 1 carries the body under response, whose result
                // flag decides success.
                case -1:

                    ToastUtil.show(theActivity, "连接服务器异常");

                    break;
                case 1:
                    try {
                        String response = msg.getData().get("response").toString();
                        JSONObject jsonObject = new JSONObject(response);
                        Boolean result = jsonObject.getBoolean("result");
                        if (result) {
                            // groupList arrives as a JSON string value, and Gson turns it into
                            // FriendGroupVO objects through a TypeToken that keeps the generic
                            // list type.
                            String value = jsonObject.getString("groupList");
                            Gson gson = new Gson();
                            theActivity.groupList = gson.fromJson(value, new TypeToken<List<FriendGroupVO>>() {
                            }.getType());
                            theActivity.initGroup();
                        } else {
                            Toast.makeText(theActivity, "服务器异常！", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // A parse error is only logged and no adapter is set.
                        e.printStackTrace();
                    }
                    break;
            }

            //隐藏滚动条
            theActivity.hiddenRotateLoadingDataLayout();

            super.handleMessage(msg);
        }
    }

    static class EditFriendGroupHandler extends Handler {
        WeakReference<FriendGroupActivity> mActivity;

        EditFriendGroupHandler(FriendGroupActivity activity) {
            mActivity = new WeakReference<FriendGroupActivity>(activity);
        }

        public void handleMessage(Message msg) {
            FriendGroupActivity theActivity = mActivity.get();
            if (theActivity == null) return;

            //关闭滚动条
            theActivity.dismissLoadingDialog();

            switch (msg.what) {
                case -1:

                    ToastUtil.show(theActivity, "连接服务器异常");

                    break;
                case 1:
                    try {
                        String response = msg.getData().get("response").toString();
                        JSONObject jsonObject = new JSONObject(response);
                        Boolean result = jsonObject.getBoolean("result");
                        if (result) {
                            Intent intent = new Intent();
                            // parseInt succeeds because groupId was built from the numeric group
                            // id in the item click handler.
                            int gId = Integer.parseInt(theActivity.groupId);
                            theActivity.friendVO.setGroupId(gId);
                            theActivity.friendVO.setGroupName(theActivity.groupName);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("friendVO", theActivity.friendVO);
                            intent.putExtras(bundle);
                            // The result is set before finish so the caller receives the updated
                            // friendVO under the same friendVO key it passed in.
                            theActivity.setResult(Activity.RESULT_OK, intent);
                            theActivity.finish();
                            Toast.makeText(theActivity, "修改分组成功", Toast.LENGTH_SHORT).show();

                        } else {
                            Toast.makeText(theActivity, "服务器异常！", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }

            //隐藏滚动条
            theActivity.hiddenRotateLoadingDataLayout();

            super.handleMessage(msg);
        }
    }
}
