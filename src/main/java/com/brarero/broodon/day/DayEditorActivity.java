/*
 * Creates or edits one reminder "day" record (DayVO) holding a contact, an event name, a solar or
 * lunar date and time, a remind choice and a repeat choice. Started with a "dayVO" extra, the
 * screen is prefilled from that record, and saving mutates it and writes it with
 * DayService.updateDay; without the extra, saving builds a new DayVO and inserts it with
 * DayService.saveDay. Pop-up pickers and two sub-activities only write into the on-screen fields,
 * and save reads everything back from those fields. isLunar and solarDate carry the calendar
 * choice from the date picker callbacks, or from initEditData, through to save.
 */
package com.brarero.broodon.day;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.addressBook.SelectFriendActivity;
import com.brarero.broodon.addressBook.friend.FriendVO;
import com.brarero.broodon.base.AppContext;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.day.service.DayService;
import com.brarero.broodon.day.vo.DayVO;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.util.CommonUtil;
import com.pickerview.OptionPopupWindow;

import java.util.ArrayList;
import java.util.Date;

public class DayEditorActivity extends BaseActivity {
    private ArrayList<String> remindTypeList = new ArrayList<String>();   //提醒选项
    private ArrayList<String> repeatTypeList = new ArrayList<String>();  //重复选项
    /**
     * Stays null until a contact is picked or a record is loaded, so a new day whose name was
     * typed by hand is stored with a null userid.
     */
    String friendId = null;        //联系人的Id
    /**
     * Set by whichever date callback fired last, and by initEditData; save uses it to choose
     * datetimeType 2 (lunar) or 1 (solar).
     */
    boolean isLunar = false;   //是否为农历
    /**
     * Only meaningful while isLunar is true: the solar string that matches the lunar text shown in
     * tv_remindDatetime.
     */
    String solarDate = "";  //农历对应的阳历时间
    DayVO dayVO = null;
    /**
     * True only when the activity was launched with a "dayVO" extra; save uses it to choose
     * updateDay or saveDay and the shape of the result intent.
     */
    Boolean isUpdate=false;
    EditText et_userName;  //联系人
    EditText et_eventName;  //事件名称
    TextView tv_remindDatetime;
    TextView tv_remindType;
    TextView tv_repeatType;
    ImageView tv_eidt;
    DateTimePopupWindow datetimePw;  //日期
    OptionPopupWindow remindTypePopupWindow;  //提醒选项单独的window
    OptionPopupWindow repeatTypePopupWindow;  //重复选项单独的window


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day_editor);
        ((TextView) findViewById(R.id.tv_top_title)).setText("编辑日子");
        LinearLayout button = (LinearLayout) findViewById(R.id.btn_title_left);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // With a loaded record the screen finishes with RESULT_OK; otherwise no result is
                // set and the caller receives the default cancelled result.
                if (dayVO != null) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("dayVO", dayVO);
                    DayEditorActivity.this.setResult(Activity.RESULT_OK, intent);
                    DayEditorActivity.this.finish();
                } else {
                    DayEditorActivity.this.finish();
                }
            }

        });
        // The callbacks read tv_remindDatetime only when the user picks a date, after onCreate has
        // assigned the view fields below.
        initTimePopuWindow();

        et_userName = (EditText) findViewById(R.id.et_userName);
        et_eventName = (EditText) findViewById(R.id.et_eventName);
        tv_remindDatetime = (TextView) findViewById(R.id.tv_remindDatetime);
        tv_remindType = (TextView) findViewById(R.id.tv_remindType);
        tv_repeatType = (TextView) findViewById(R.id.tv_repeatType);
        tv_eidt=(ImageView)findViewById(R.id.edit_ic);
        tv_eidt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it=new Intent(DayEditorActivity.this,ChoiceEventActivity.class);
                // Request code 25 is matched in onActivityResult, and a returned "name" fills the
                // event name field.
                startActivityForResult(it,25);
            }
        });


        Bundle bundle = this.getIntent().getExtras();
        // initEditData writes into the view fields, so this must stay after the findViewById
        // assignments above.
        if (this.getIntent().hasExtra("dayVO")) {
            dayVO = (DayVO) bundle.getSerializable("dayVO");
            initEditData(dayVO);
            isUpdate=true;
        }
        // The checks run in order and the first empty field shows its toast and stops the save;
        // the event name is not checked and may be saved empty.
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(CommonUtil.isEmpty(et_userName.getText().toString())){
                    ToastUtil.show(DayEditorActivity.this,"请填写名字");
                }else if(CommonUtil.isEmpty(tv_remindDatetime.getText().toString())){
                    ToastUtil.show(DayEditorActivity.this,"请选择日期");
                }else if(CommonUtil.isEmpty(tv_remindType.getText().toString())){
                    ToastUtil.show(DayEditorActivity.this,"请选择提醒方式");
                }else if(CommonUtil.isEmpty(tv_repeatType.getText().toString())){
                    ToastUtil.show(DayEditorActivity.this,"请选择重复方式");
                }else{
                    save(view);
                }
            }
        });
    }


    private void initTimePopuWindow() {
        datetimePw = new DateTimePopupWindow(this, true);
        datetimePw.setOnDateTimeSelectListener(new DateTimePopupWindow.OnDateTimeSelectListener() {
            @Override
            public void onDateTimeSelect(Date date) {
                // A solar pick stores the formatted text, e.g. "2024年03月05日 08:30", which save
                // later copies verbatim into remindDatetime.
                isLunar = false;
                tv_remindDatetime.setText(CommonUtil.formatDate(date, "yyyy年MM月dd日 HH:mm"));
            }

            @Override
            public void onDismiss() {

            }

            @Override
            public void onLunarDateTimeSelect(String _solarDate, String _lunarDate) {
                // A lunar pick shows the lunar string but keeps the solar equivalent in solarDate,
                // because save writes both.
                isLunar = true;
                Log.i("_solarDate", _solarDate);
                Log.i("_lunarDate", _lunarDate);
                solarDate = _solarDate;
                tv_remindDatetime.setText(_lunarDate);
            }
        });
    }

    /**
     * 显示日期时间选择
     *
     * @param v
     */
    public void selectDateTime(View v) {
        datetimePw.showAtLocation(v, Gravity.BOTTOM, 0, 0);
    }

    /**
     * 显示提醒选项
     *
     * @param v
     */
    public void selectRemindWay(View v) {
        // The list is rebuilt on each call so the popup's option index maps straight onto it, e.g.
        // option 2 gives "提前30分钟"; the label text itself, not the index, is what gets saved.
        remindTypeList.clear();
        remindTypeList.add("提前1天");
        remindTypeList.add("不提醒");
        remindTypeList.add("提前30分钟");
        remindTypeList.add("提前3小时");
        // A fresh popup is built each time; the listener is attached after showing it, which is
        // enough because a selection only comes from a later user tap.
        remindTypePopupWindow = new OptionPopupWindow(this, "设置提醒", remindTypeList);
        remindTypePopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);

        remindTypePopupWindow.setOnOptionSelectListener(new OptionPopupWindow.OnOptionSelectListener() {
            @Override
            public void onOptionSelect(int option) {
                tv_remindType.setText(remindTypeList.get(option));
            }
        });
    }

    /**
     * 显示重复选项
     *
     * @param v
     */

    public void selectRepeatWay(View v) {
        // Same index-to-label mapping as the remind list: option 0 gives "按年重复", option 1 gives
        // "不重复".
        repeatTypeList.clear();
        repeatTypeList.add("按年重复");
        repeatTypeList.add("不重复");
        repeatTypeList.add("按周重复");
        repeatTypeList.add("按月重复");
        repeatTypePopupWindow = new OptionPopupWindow(this, "设置重复", repeatTypeList);
        repeatTypePopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);

        repeatTypePopupWindow.setOnOptionSelectListener(new OptionPopupWindow.OnOptionSelectListener() {
            @Override
            public void onOptionSelect(int option) {
                tv_repeatType.setText(repeatTypeList.get(option));
            }
        });
    }



    public void save(View view) {
        AppContext appContext;
        String userName = et_userName.getText().toString();
        String eventName = et_eventName.getText().toString();
        String remindDatetime = tv_remindDatetime.getText().toString();
        String remindType = tv_remindType.getText().toString();
        String repeatType = tv_repeatType.getText().toString();
        // Null only in add mode; in update mode the object passed in by the caller is changed in
        // place.
        if(dayVO==null){
            dayVO = new DayVO();
        }

        // Lunar records keep the displayed lunar text in remindLunarDatetime and the solar
        // equivalent in remindDatetime; solar records set only remindDatetime and leave the lunar
        // field as it was.
        if (isLunar) {
            dayVO.setDatetimeType(2);
            dayVO.setRemindLunarDatetime(remindDatetime);
            dayVO.setRemindDatetime(solarDate);
        } else {
            dayVO.setDatetimeType(1);
            dayVO.setRemindDatetime(remindDatetime);
        }
        dayVO.setUserid(friendId);
        dayVO.setUsername(userName);
        dayVO.setEventName(eventName);
        dayVO.setRemindType(remindType);
        dayVO.setRepeatType(repeatType);
        // Refreshes the modification time on every save, for both inserts and updates.
        dayVO.setLastUpdateDatetime(CommonUtil.getCurrentDateTime());
        Intent intent = new Intent();
        appContext = (AppContext) getApplicationContext();
        // An update returns the changed record under "dayVO"; an insert returns only the flag
        // "isAddDay" set to true.
        if(isUpdate){
            DayService.updateDay(appContext.getDatabase(), dayVO);
            Bundle bundle = new Bundle();
            bundle.putSerializable("dayVO", dayVO);
            intent.putExtras(bundle);

        }else {
            DayService.saveDay(appContext.getDatabase(), dayVO);
            intent.putExtra("isAddDay",true);
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * 选择人员，获取id
     *
     * @param view
     */
    public void selectContact(View view) {
        Intent intent = new Intent(this, SelectFriendActivity.class);
        startActivityForResult(intent, 12);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Request code 12 comes from selectContact.
        if (requestCode == 12) {
            if (data != null && data.getExtras() != null) {
                FriendVO friendVO = (FriendVO) data.getSerializableExtra("friendVO");
                if (friendVO != null) {
                    // The id is turned into a String by concatenation; the shown name falls back
                    // from friend note, to nickname, to user name, to phone number.
                    friendId = "" + friendVO.getUserId();
                    if (!CommonUtil.isEmpty(friendVO.getFriendContent())) {
                        et_userName.setText(friendVO.getFriendContent());
                    } else if (!CommonUtil.isEmpty(friendVO.getUserNicename())) {
                        et_userName.setText(friendVO.getUserNicename());
                    } else if (!CommonUtil.isEmpty(friendVO.getUserName())) {
                        et_userName.setText(friendVO.getUserName());
                    } else {
                        et_userName.setText(friendVO.getUserTel());
                    }
                }
            }
        }else if(requestCode==25){
            if(data!=null&&data.getExtras()!=null) {
                // The value is read through getSerializableExtra and cast to String; only a
                // non-empty name replaces the current event name.
                String   name=(String)data.getSerializableExtra("name");
                if(name!=null&&!CommonUtil.isEmpty(name)){
                    et_eventName.setText(name);
                }

            }
        }
    }
    private void initEditData(final DayVO dayVO) {
        et_userName.setText(dayVO.getUsername());
        friendId=dayVO.getUserid();
        et_eventName.setText(dayVO.getEventName());
        tv_remindType.setText(dayVO.getRemindType());
        tv_repeatType.setText(dayVO.getRepeatType());
        // A datetimeType of 0 or 1 loads as solar, and any other value (save writes 2) loads as
        // lunar, restoring solarDate so that saving without a new pick writes back the same solar
        // value.
        if (dayVO.getDatetimeType() == 1 || dayVO.getDatetimeType() == 0) {
            isLunar=false;
            tv_remindDatetime.setText(dayVO.getRemindDatetime());
        } else {
            isLunar=true;
            tv_remindDatetime.setText(dayVO.getRemindLunarDatetime());
            solarDate=dayVO.getRemindDatetime();
        }
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
        String userName = et_userName.getText().toString();
        String eventName = et_eventName.getText().toString();
        String remindDatetime = tv_remindDatetime.getText().toString();
        String remindType = tv_remindType.getText().toString();
        String repeatType = tv_repeatType.getText().toString();


                if (isLunar) {
                    dayVO.setDatetimeType(2);
                    dayVO.setRemindLunarDatetime(remindDatetime);
                    dayVO.setRemindDatetime(solarDate);
                } else {
                    dayVO.setDatetimeType(1);
                    dayVO.setRemindDatetime(remindDatetime);
                    dayVO.setRemindLunarDatetime(null);
                }
                dayVO.setUserid(friendId);
                dayVO.setUsername(userName);
                dayVO.setEventName(eventName);
                dayVO.setRemindType(remindType);
                dayVO.setRepeatType(repeatType);
                dayVO.setLastUpdateDatetime(CommonUtil.getCurrentDateTime());
                AppContext appContext = (AppContext) getApplicationContext();
                    DayService.updateDay(appContext.getDatabase(), dayVO);
                Intent intent = new Intent();
                intent.putExtra("isEditDeleteDay",true);
                Bundle bundle = new Bundle();
                bundle.putSerializable("dayVO", dayVO);
                intent.putExtras(bundle);

                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

}
