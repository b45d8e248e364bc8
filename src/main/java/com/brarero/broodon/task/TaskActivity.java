/*
 * Shows the user's tasks in two lists, new-hand and daily, and sends list taps either to other
 * screens or to a sign-in request. onCreate issues a GET for the user's tasks.
 * SelectUserTaskHandler parses the reply, stores the records and calls initListView, which splits
 * them by type and attaches one adapter to each list. Until that reply succeeds, both lists stay
 * empty and dailyListAdapter stays null. Tapping the first daily row posts a sign-in, and
 * clickmark then marks the first daily record as done and refreshes that list.
 */
package com.brarero.broodon.task;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.mydatas.MydatasActivity;
import com.brarero.broodon.mydatas.RealNameAuthenticationActivity;
import com.brarero.broodon.notes.NotesActivity;
import com.brarero.broodon.talk.AddressListActvity;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.broodon.walk.DotActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskActivity extends BaseActivity {
    ListView newHandListView;
    ListView dailyListView;
    /**
     * Null until the task fetch succeeds, then replaced as a whole by the parsed reply.
     */
    List<TaskrecordVO> taskrecordVOs;
    /**
     * These two lists are the ones handed to the adapters, so changing a record in them and
     * notifying the adapter updates the shown row.
     */
    List<TaskrecordVO> newHandtaskLists=new ArrayList<>();
    List<TaskrecordVO> dailytaskLists=new ArrayList<>();
    DailyListAdapter dailyListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);
        TextView tv_title = (TextView) findViewById(R.id.tv_top_title);
        tv_title.setText("我的任务");
        newHandListView = (ListView)findViewById(R.id.newHandListView);
        dailyListView=(ListView)findViewById(R.id.dailyListView);
        TextView tv_title_left = (TextView) findViewById(R.id.tv_title_left);
        tv_title_left.setVisibility(View.VISIBLE);
        tv_title_left.setText("返回");

        LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
        btn_title_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        RequestUtil requestUtil=new RequestUtil();
        // The user's id is appended directly to the request path.
        String url="https://app.taskserver.example/task/selectUserTask"+UserUtil.getUser(TaskActivity.this).getUsers().getUserId();
        SelectUserTaskHandler handler=new SelectUserTaskHandler(TaskActivity.this);
        requestUtil.request(url, Request.Method.GET, null, null, handler, TaskActivity.this);

        newHandListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order of the new-hand records from the server. Row 0 and
                // any row past 4 do nothing.
                if(position==1){
                    Intent intent = new Intent(TaskActivity.this,MydatasActivity.class);
                    startActivity(intent);
                }else if(position==2){
                    Intent intent = new Intent(TaskActivity.this,RealNameAuthenticationActivity.class);
                    startActivity(intent);
                }else if(position==3){
                    Intent intent = new Intent(TaskActivity.this,AddressListActvity.class);
                    startActivity(intent);
                }else if(position==4){
                    Intent intent = new Intent(TaskActivity.this,NotesActivity.class);
                    startActivity(intent);
                }
            }
        });

        dailyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 is the sign-in task, which clickmark later updates through the same index
                // 0 in dailytaskLists. Rows 1 and 2 both open DotActivity, and rows 3 and 4 both
                // open AddressListActvity.
                if(position==0){
                    RequestUtil requestUtil=new RequestUtil();
                    String url="https://app.taskserver.example/task/signIn";
                    clickmark handler=new clickmark(TaskActivity.this);
                    Map<String,String> prams = new HashMap<String,String>();
                    // The id is sent as a string form parameter.
                    prams.put("userId", ""+UserUtil.getUser(TaskActivity.this).getUsers().getUserId());
                    requestUtil.request(url,Request.Method.POST,prams,null,handler,TaskActivity.this);
                }else if(position==1){
                    Intent intent = new Intent(TaskActivity.this,DotActivity.class);
                    startActivity(intent);
                }else if(position==2){
                    Intent intent = new Intent(TaskActivity.this,DotActivity.class);
                    startActivity(intent);
                }else if(position==3){
                    Intent intent = new Intent(TaskActivity.this,AddressListActvity.class);
                    startActivity(intent);
                }else if(position==4){
                    Intent intent = new Intent(TaskActivity.this,AddressListActvity.class);
                    startActivity(intent);
                }else if(position==5){
                    Intent intent = new Intent(TaskActivity.this,NotesActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * 按任务类型分组，并初始化新手任务和日常任务的列表
     */
    public void initListView() {
        //判断任务是新手任务还是日常任务
        for(TaskrecordVO t:taskrecordVOs) {


            // A type other than 1 or 2 lands in neither list, and a null type throws. The lists
            // are only appended to, so each call adds the records again on top of earlier ones.
            if (t.getTaskType().intValue() == 1) {
                newHandtaskLists.add(t);
            }
            if (t.getTaskType().intValue() == 2) {
                dailytaskLists.add(t);
            }

        }


        initNewHandTask();
        initDailyTask();

    }


    /**
     * 初始化新手任务
     */
    private void initNewHandTask() {
        newHandListView.setAdapter(new NewHandListAdapter(TaskActivity.this,newHandtaskLists));
        setListViewHeightBasedOnChildren(newHandListView);
    }

    /**
     * 初始化日常任务
     */
    private void initDailyTask() {
        // Kept in a field because clickmark needs it to refresh the daily list after a sign-in.
        dailyListAdapter=new DailyListAdapter(TaskActivity.this,dailytaskLists);
        dailyListView.setAdapter(dailyListAdapter);
        setListViewHeightBasedOnChildren(dailyListView);
    }

    /**
     * Handles the sign-in reply. The weak reference lets the screen be collected while a request
     * is pending, and a reply that arrives after that is dropped.
     */
    static class clickmark extends Handler {

        WeakReference<TaskActivity> mActivity;

        clickmark(TaskActivity activity) {
            mActivity = new WeakReference<TaskActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TaskActivity theActivity = mActivity.get();
            if (theActivity == null) return;
            // Dismissed for every reply code, including codes other than 1.
            theActivity.dismissLoadingDialog();
            String response;
            switch (msg.what) {
                case 1://成功
                    try {
                        response = msg.getData().get("response").toString();
                        JSONObject jsonObject = new JSONObject(response);
                        boolean result = jsonObject.getBoolean("result");
                        // A false result changes nothing and shows no message. Setting state 1
                        // moves the first daily record off the state 0 that DailyListAdapter shows
                        // as unfinished. This needs the task list loaded, because before that
                        // dailyListAdapter is null and the list is empty.
                        if(result) {
                            theActivity.dailytaskLists.get(0).setTaskstate(1);
                            theActivity.dailyListAdapter.notifyDataSetChanged();
                            ToastUtil.show(theActivity,"签到成功");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }


    /**
     * Handles the task-list reply. When result is true, it reads "value" as a JSON array string
     * and lets Gson build TaskrecordVO objects. The anonymous TypeToken subclass keeps the element
     * type that erasure would otherwise lose.
     */
    static class SelectUserTaskHandler extends Handler {

        WeakReference<TaskActivity> mActivity;

        SelectUserTaskHandler(TaskActivity activity) {
            mActivity = new WeakReference<TaskActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TaskActivity theActivity = mActivity.get();
            if (theActivity == null) return;
            theActivity.dismissLoadingDialog();
            String response;
            switch (msg.what) {
                case 1://成功
                    try {
                        response = msg.getData().get("response").toString();
                        JSONObject jsonObject = new JSONObject(response);
                        boolean result = jsonObject.getBoolean("result");
                        if(result) {
                            String value = jsonObject.getString("value");
                            Gson gson = new Gson();
                            theActivity.taskrecordVOs = gson.fromJson(value, new TypeToken<List<TaskrecordVO>>() {
                            }.getType());
                            theActivity.initListView();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        e.getMessage();
                    }
                    break;
            }
        }
    }


}
