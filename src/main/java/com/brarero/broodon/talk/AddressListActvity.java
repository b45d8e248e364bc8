/*
 * Lets the user pick the contact for a new conversation, either from one of two tabbed lists
 * hosted as fragments in a ViewPager or by typing a phone number, and then opens NianNianActivity
 * for that contact. The static instance and setContentValue let other classes hand over the friend
 * groups, the phone contacts and the chosen contact. The activity keeps these in the fields
 * friendlist, contentlist, index and send. toSearch filters whichever list matches the visible
 * tab. toNext either launches at once or first asks the server whether the number is registered,
 * with CheckPhone choosing between an invite dialog and a direct launch.
 */
package com.brarero.broodon.talk;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.changniannian.broodon.R;

import com.android.volley.Request;
import com.brarero.broodon.addressBook.friend.FriendGroupVO;
import com.brarero.broodon.addressBook.friend.FriendVO;
import com.brarero.broodon.base.CustomDialog;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.talk.addresslist.FragAdapter;
import com.brarero.broodon.talk.addresslist.NianListFragment;
import com.brarero.broodon.talk.addresslist.PhoneListFragment;
import com.brarero.broodon.talk.addresslist.SearchVO;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.broodon.util.Tools;
import com.brarero.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 创建对话时选择联系人列表界面
 * 
 */
public class AddressListActvity extends FragmentActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Set in onCreate and returned by getInstance; it is null until the first onCreate and
	 * afterwards refers to the most recently created instance.
	 */
	private static AddressListActvity instance = null;

	private TextView phonelist_tv, niannian_tv, next, title;
	private ViewPager pager;

	private FragmentManager fm = getSupportFragmentManager();
	private FragAdapter adapter;
	private ArrayList<Fragment> fragments;

	/**
	 * Tracks the visible tab and picks which list toSearch scans; toSendNian passes 5 instead when
	 * the selected number is the user's own.
	 */
	private int state = 0;	//0:念念联系人 1:手机联系人
	/**
	 * Records which list setContentValue last received, unlike state, which follows the visible
	 * tab; toNext uses it to decide between launching directly and checking the number first. If
	 * one call passes both lists, index ends as 1.
	 */
	private int index = 0;	//0:念念联系人 1:手机联系人
	
	private ListView listview;//搜索列表
	private List<SearchVO> list;//搜索列表显示数据
	private AddressListAdapter sadapter;//搜索列表适配

	private ImageView niannian_iv;
	private LinearLayout back;
	private RelativeLayout rl_next;

	private ImageView phonelist_iv;
	private ImageView search;
	private ImageView delete;

	private EditText content;
	private List<FriendGroupVO> friendlist;
	private List<ContentValues> contentlist;
	/**
	 * The chosen contact, or null when nothing is chosen; the delete button and the DEL key clear
	 * it, and toNext builds one from a typed number.
	 */
	private FriendVO send;

	public static AddressListActvity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView (R.layout.activity_address_list);

		instance = this;
		init();
	}

	/**
	 * 关闭虚拟键盘
	 */
	public void hiddenKeyBoard(View view) {
		// toggleSoftInput switches the keyboard's current visibility rather than only hiding it.
		InputMethodManager imm = (InputMethodManager) getSystemService(
			      INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0,
		        InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void init() {

		pager = (ViewPager) findViewById (R.id.viewpager);
		rl_next = (RelativeLayout) findViewById(R.id.rl_right);
		search = (ImageView) findViewById(R.id.search);
		delete = (ImageView) findViewById(R.id.delete);
		phonelist_iv = (ImageView) findViewById(R.id.phonelist_iv);
		niannian_iv = (ImageView) findViewById(R.id.niannian_iv);
		content = (EditText) findViewById(R.id.content);
		listview = (ListView) findViewById(R.id.listview);

		title = (TextView) findViewById(R.id.tv_top_title);
		back = (LinearLayout) findViewById(R.id.btn_title_left);
		phonelist_tv = (TextView) findViewById (R.id.phonelist_tv);
		niannian_tv = (TextView) findViewById (R.id.niannian_tv);
		next = (TextView) findViewById (R.id.tv_right);
		next.setText("下一步");
		
		title.setText("选择联系人");

		rl_next.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toNext();
			}
		});

		back.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Tapping either tab label brings the pager back in front of any search results before
		// switching pages.
		phonelist_tv.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				pager.setVisibility(View.VISIBLE);
				listview.setVisibility(View.GONE);
				phoneList();
			}
		});

		niannian_tv.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				pager.setVisibility(View.VISIBLE);
				listview.setVisibility(View.GONE);
				niannianList();
			}
		});

		fragments = new ArrayList<Fragment> ();
		fragments.add (new NianListFragment());
		fragments.add (new PhoneListFragment());
		fm = getSupportFragmentManager();
		adapter = new FragAdapter (fm, fragments);
		pager.setAdapter (adapter);
		// A limit equal to the page count (2) keeps both list fragments alive, so switching tabs
		// does not recreate them.
		pager.setOffscreenPageLimit (fragments.size());
		pager.setCurrentItem (0);
		// Swiping pages reaches onPageSelected, which keeps state and the tab highlight in step
		// with the visible page.
		pager.setOnPageChangeListener (this);
		
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text also fires afterTextChanged below, which restores the pager
				// over the search results.
				content.setText("");
				send = null;
				delete.setVisibility(View.GONE);
			}
		});
		search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toSearch();
			}
		});
		content.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean flag=false;
				// The keyboard's Send action and a hardware Enter both run the search; event is
				// null for plain IME actions, hence the check, and returning true consumes the
				// event.
				if (actionId==EditorInfo.IME_ACTION_SEND 
						|| (event != null && event.getKeyCode()==KeyEvent.KEYCODE_ENTER)) { 
					toSearch();
					flag = true;
				} 
				return flag;
			}
		});
		content.setOnKeyListener(new View.OnKeyListener() {			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Any delete key press wipes the whole field and the selection rather than one
				// character; returning false lets the EditText still handle the key.
				if (keyCode ==KeyEvent.KEYCODE_DEL){
					content.setText("");
					send = null;
				}
				return false;
			}
		});
		content.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// An empty field hides the delete icon and returns from search results to the tab
				// pages.
				if(s.length()>0){
					delete.setVisibility(View.VISIBLE);
				}else{
					delete.setVisibility(View.GONE);
					pager.setVisibility(View.VISIBLE);
					listview.setVisibility(View.GONE);
				}
			}
		});
	}
	
	private void toNext(){
		// The three branches below are separate ifs. With a selection present, only the index test
		// decides, and a friend from list 0 with no phone number does nothing. With no selection,
		// a typed number such as 13800000000 that passes Tools.isMobileNO becomes a new FriendVO,
		// with the number as its phone, content and name, before the server check.
		if (send!=null||!CommonUtil.isEmpty(content.getText().toString().trim())) {
			if (send!=null&&!CommonUtil.isEmpty(send.getUserTel())&&index==0) {
				toSendNian();
			}
			if (send!=null&&!CommonUtil.isEmpty(send.getFriendContent())&&index==1) {
				RequestUtil requestUtil;
				Handler checkPhone;
				String url;
				requestUtil = new RequestUtil();
				checkPhone = new CheckPhone();
				// For phone-list contacts, friendContent holds the number sent to the userExists
				// check; CheckPhone handles the reply.
				url = "https://app.example/userExists?userTel="
						+ send.getFriendContent() + "&userId=0";
				requestUtil.request(url, Request.Method.GET, null, null, checkPhone, this);
			}
			if (send == null) {
				String telephone = content.getText().toString().trim();
				if (Tools.isMobileNO(telephone)) {
					send = new FriendVO();
					send.setUserTel(telephone);
					send.setFriendContent(telephone);
					send.setUserName(telephone);

					RequestUtil requestUtil;
					Handler checkPhone;
					String url;
					requestUtil = new RequestUtil();
					checkPhone = new CheckPhone();
					url = "https://app.example/userExists?userTel="
							+ telephone + "&userId=0";
					requestUtil.request(url, Request.Method.GET, null, null, checkPhone, this);
				} else {
					ToastUtil.showShort(AddressListActvity.this, "您输入的手机号非法");
				}
			}
		}else{
			ToastUtil.showShort(AddressListActvity.this, "您还未输入或选择联系人");
		}
	}
	
	/**
	 * 联系人列表搜索
	 */
	public void toSearch() {
		// A fresh list and adapter are set before any checks, so old results are dropped even when
		// the keyword is empty.
		list = new ArrayList<SearchVO>();
		sadapter = new AddressListAdapter(this, list);
		listview.setAdapter(sadapter);
		String searchText = content.getText().toString();
		if (CommonUtil.isEmpty(searchText)) {
			ToastUtil.showShort(this,"请输入搜索关键字");
		} else {			
			// Scans every friend in every group and tests userName, nickname, friendContent and
			// userTel in that order, using case-sensitive substring matches. The else-if chain
			// adds a friend at most once even if several fields match, and userSign is what fills
			// the result's telephone.
			if (0 == state && friendlist != null) {
				for (int i = 0; i < friendlist.size(); i++) {
					FriendGroupVO friendGroupVO = friendlist.get(i);
					List<FriendVO> listVO = friendGroupVO.getFriendList();
					for (FriendVO friendVO : listVO) {
						SearchVO svo = new SearchVO();
						if (!CommonUtil.isEmpty(friendVO.getUserName())
								&& friendVO.getUserName().contains(searchText)) {
							svo.setUserName(Tools.getFriendName(friendVO));
							svo.setUserImage(friendVO.getUserImage());
							svo.setTelephone(friendVO.getUserSign());
							list.add(svo);
						} else if (!CommonUtil.isEmpty(friendVO.getUserNicename())
								&& friendVO.getUserNicename().contains(searchText)) {
							svo.setUserName(Tools.getFriendName(friendVO));
							svo.setUserImage(friendVO.getUserImage());
							svo.setTelephone(friendVO.getUserSign());
							list.add(svo);
						} else if (!CommonUtil.isEmpty(friendVO.getFriendContent())
								&& friendVO.getFriendContent().contains(searchText)) {
							svo.setUserName(Tools.getFriendName(friendVO));
							svo.setUserImage(friendVO.getUserImage());
							svo.setTelephone(friendVO.getUserSign());
							list.add(svo);
						} else if (!CommonUtil.isEmpty(friendVO.getUserTel())
								&& friendVO.getUserTel().contains(searchText)) {
							svo.setUserName(Tools.getFriendName(friendVO));
							svo.setUserImage(friendVO.getUserImage());
							svo.setTelephone(friendVO.getUserSign());
							list.add(svo);
						}
					}
				}
			}
			// Phone contacts are matched on their name and number values, again adding each
			// contact at most once.
			if (1 == state && contentlist != null) {
				for (ContentValues user : contentlist) {
					SearchVO svo = new SearchVO();
					if (!CommonUtil.isEmpty(user.getAsString("name"))
							&& user.getAsString("name").contains(searchText)) {
						svo.setUserName(user.getAsString("name"));
						svo.setTelephone(user.getAsString("number"));
						list.add(svo);
					} else if (!CommonUtil.isEmpty(user.getAsString("number"))
							&& user.getAsString("number").contains(searchText)) {
						svo.setUserName(user.getAsString("name"));
						svo.setTelephone(user.getAsString("number"));
						list.add(svo);
					}
				}
			}
			// Results replace the pager only when something matched; otherwise the pager stays
			// visible behind the toast, which also happens when the tab's list has not arrived
			// yet.
			if(list.size()>0){
				listview.setVisibility(View.VISIBLE);
				pager.setVisibility(View.GONE);
				sadapter.setList(list);
				sadapter.notifyDataSetChanged();	
			}else{
				ToastUtil.showShort(this,"未搜索到能匹配的数据");
			}
		}
	}
	
	public void setContentValue(FriendVO friend,List<FriendGroupVO> flist,List<ContentValues> clist){
		// Each non-null list replaces the stored one and moves index to that list's kind; a null
		// list leaves the stored one untouched.
		if (flist!=null) {
			friendlist = flist;
			index = 0;
		}
		if (clist!=null) {
			contentlist = clist;
			index = 1;
		}
		// A list that arrives while a contact is chosen keeps the choice: its check may be pending.
		if (friend == null && send != null) return;
		// Showing the delete icon here even for a null friend is undone straight away, because
		// setText("") fires afterTextChanged, which hides it again. The text shown is the bare
		// user name on the phone tab and Tools.getFriendName otherwise.
		send = friend;
		delete.setVisibility(View.VISIBLE);
		if(friend==null){
			content.setText("");
		}else if (1 == state) {
			content.setText(friend.getUserName());
		}else {			
			content.setText(Tools.getFriendName(friend));
		}
	}

	public void phoneList() {
		// Setting state before moving the pager matters. When the page really changes, ViewPager
		// calls onPageSelected, which calls back into this method once. The repeated call asks for
		// the page already current, so it stops there.
		state = 1;
		niannian_iv.setVisibility (View.INVISIBLE);
		phonelist_iv.setVisibility (View.VISIBLE);
		phonelist_tv.setTextColor (getResources().getColor (R.color.address_red) );
		niannian_tv.setTextColor (getResources().getColor (R.color.address_gray) );
		pager.setCurrentItem (1, false);
	}

	public void niannianList() {
		state = 0;
		niannian_iv.setVisibility (View.VISIBLE);
		phonelist_iv.setVisibility (View.INVISIBLE);
		phonelist_tv.setTextColor (getResources().getColor (R.color.address_gray) );
		niannian_tv.setTextColor (getResources().getColor (R.color.address_red) );
		pager.setCurrentItem (0, false);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		switch (position) {
			case 0:
				niannianList();
				break;
			case 1:
				phoneList();
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result for request code 1 closes this picker, whatever the result code.
		if (requestCode == 1) {
			finish();
		}
	}

	/**
	 * Handles the userExists reply from RequestUtil: what 1 carries the server's answer under the
	 * key "response", and what -1 reports a connection failure.
	 */
	class CheckPhone extends Handler{
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case 1:
					Object response = msg.getData().get("response");
					//0:用户手机号不存在 1:用户手机号已存在
					if ("0".equals(response)) {
						
						// An unregistered number gets a confirmation dialog explaining that an
						// invitation SMS will be sent; only the positive button launches, and it
						// also clears the typed text.
						CustomDialog.Builder builder = new CustomDialog.Builder (AddressListActvity.this);
						builder.setTitle ("系统提示");
						View niannian = LayoutInflater.from(AddressListActvity.this).inflate(R.layout.dialog_send_niannian, null);
						builder.setContentView(niannian);
						final EditText message = (EditText) niannian.findViewById(R.id.message);
						message.setText("TA还没有使用念念，操作完毕后，应用将发送一条用于好友邀请的安全短信给TA");
						builder.setPositiveButton ("确定", new DialogInterface.OnClickListener () {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								toSendNian();
								content.setText("");
								delete.setVisibility(View.GONE);
								dialog.dismiss ();
							}
						});

						builder.setNegativeButton ("取消", new DialogInterface.OnClickListener () {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss ();
							}
						});

						builder.create().show ();
						super.handleMessage (msg);
					} else if ("1".equals(response)) {
						// A registered number opens the conversation screen without a prompt.
						toSendNian();
					} else {
						Toast toast = Toast.makeText (AddressListActvity.this, "出现异常", Toast.LENGTH_SHORT);
						toast.show ();
					}
					break;
				case -1:
					Toast toast = Toast.makeText (AddressListActvity.this, "连接服务器异常", Toast.LENGTH_SHORT);
					toast.show ();
					break;
			}
		}
	}

	private void toSendNian() {
		// The local copy shadows the field so the value 5 is sent only in the intent and never
		// changes the tab state. The launch needs send to be set, because its phone number is
		// compared with the logged-in user's and the object itself is passed as a Serializable
		// extra.
		int state = this.state;
		if(UserUtil.getUser(AddressListActvity.this).getUsers().getUserTel().equals(send.getUserTel())){
			state=5;
		}
		Intent in = new Intent (AddressListActvity.this, NianNianActivity.class);
		Bundle bund = new Bundle ();
		bund.putSerializable ("send", send);
		bund.putInt("state", state);
		in.putExtras (bund);
		startActivity (in);
	}
}
