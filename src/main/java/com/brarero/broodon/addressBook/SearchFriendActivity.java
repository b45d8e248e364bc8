/*
 * Searches for users by a free-text condition and lists the matches; tapping a match opens
 * FriendInfoActivity for that user. onCreate wires the views and may search at once from a
 * "friend_name" extra. After that, each non-empty edit calls search(), which posts the text to the
 * server. MyHandler parses the reply, stores the users in the list field and calls binderListData,
 * which installs a new MyAdapter. The item click listener reads that same list field, so the
 * handler must write it before binding. AddFriendHandler and addFriendSucess return a FriendVO to
 * the calling screen through setResult.
 */
package com.brarero.broodon.addressBook;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.android.volley.Request;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brarero.broodon.addressBook.friend.FriendVO;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.base.ImageLoaderSingleton;
import com.brarero.broodon.login.UserVO;
import com.brarero.broodon.util.ImageUtil;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.util.CommonUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索好友页面
 */
public class SearchFriendActivity extends BaseActivity {

	/**
	 * The text here is read again by every search() call, so the request always carries the box's
	 * current contents.
	 */
	EditText editText;
	ListView listView;
	// 查询后的结果集
	List<UserVO> list;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_friend);

		View titleRightLayout = findViewById(R.id.layout_title_right);
		titleRightLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchFriendActivity.this.finish();
			}
		});
		
		Intent intent = getIntent();
		// This extra is optional; when it is present and non-empty it becomes the first query.
		String friend_name =  intent.getStringExtra("friend_name");
		
		
		LinearLayout addphone = (LinearLayout) findViewById(R.id.addphone);
		addphone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				phoneSearch(v);
			}
		});
		editText = (EditText) findViewById(R.id.search_editText);
		editText.setFocusable(true);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		// This runs before the TextWatcher below is attached, so setText does not fire a second
		// search; only the explicit search() call sends a request.
		if(!CommonUtil.isEmpty(friend_name)){
			editText.setText(friend_name);
			search();
		}
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {
				// Empty text sends no request and leaves the current list on screen, including
				// after the clear button is pressed.
				if(!CommonUtil.isEmpty(s.toString())){
					search();
				}
			}
		});
		
		ImageView clearImageView = (ImageView)findViewById(R.id.clearImageView);
		clearImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.setText("");
			}
		});
	}
	
	
	public void phoneSearch(View view) {
		Intent intent = new Intent(this, AddressSearchPhone.class);
		startActivity(intent);
	}

	/**
	 * A non-empty query is sent as the "condition" POST field and the reply reaches MyHandler.
	 * Empty text binds an empty adapter instead.
	 */
	public void search() {
		if(!CommonUtil.isEmpty(editText.getText().toString())){
			RequestUtil requestUtil = new RequestUtil();
			String url = "https://app.demo-server.example/friend/findFriendByCondition";
			// A new handler per request holds the activity only weakly, so a reply that arrives
			// after the activity is collected is dropped at its null check.
			MyHandler myHandler = new MyHandler(this);
			Map<String, String> map = new HashMap<String, String>();
			map.put("condition", editText.getText().toString());
			requestUtil.request(url, Request.Method.POST, map, null, myHandler, this);
		}else{
			binderListData(new ArrayList<UserVO>());
		}
	}
	
	/**
	 * A new adapter is built on every call, so the rows always show userList. Clicks are resolved
	 * against the list field, which MyHandler sets before it calls this method.
	 */
	public void binderListData(List<UserVO> userList) {
		listView = (ListView)findViewById(R.id.search_list_view);
		listView.setAdapter(new MyAdapter(userList));
		listView.setVisibility(View.VISIBLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

				// The size check ignores a position outside the list field, for example when an
				// empty adapter was bound while the field still held an older result.
				if (list != null && list.size() > position) {
					UserVO userVO = list.get(position);
					addFriend(userVO);
				}
				
			}
			
		});
		
	}
	
	/**
	 * The user is passed as a Serializable under the key "userVO"; the receiving screen must read
	 * that key.
	 */
	public void addFriend(UserVO userVO) {
		Intent intent = new Intent(this, FriendInfoActivity.class);
		Bundle b = new Bundle();
        b.putSerializable("userVO", userVO);
        intent.putExtras(b);
		startActivity(intent); 
	}

	/**
	 * Holds a row's child views as the row's tag, so a recycled row skips findViewById.
	 */
	public static class ViewHolder {
		NetworkImageView item_image;
		TextView item_text;
		TextView item_detail_text;
	}
	
	/**
	 * The adapter only ever reads the list it was constructed with; new results need a new
	 * adapter.
	 */
	class MyAdapter extends BaseAdapter {

		List<UserVO> userList;
		public MyAdapter(List<UserVO> userList) {
			this.userList = userList;
		}

		@Override
		public int getCount() {
			return userList.size();
		}

		@Override
		public Object getItem(int position) {
			return getView(position, null, null);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled, so every view in the holder is set again below on each bind.
			if (convertView == null) {
				convertView = LayoutInflater.from(SearchFriendActivity.this).inflate(R.layout.address_book_child_item, null);
				holder = new ViewHolder();
				holder.item_image = (NetworkImageView) convertView.findViewById(R.id.item_image);
				holder.item_text = (TextView) convertView.findViewById(R.id.item_text);
				holder.item_detail_text = (TextView) convertView.findViewById(R.id.item_detail_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			UserVO userVO = userList.get(position);
			// Placeholder and error images are reset on every bind so a recycled row does not keep
			// the previous user's settings.
			holder.item_image.setDefaultImageResId(R.drawable.list_thumbnail_loading_ss_male2);
			holder.item_image.setErrorImageResId(R.drawable.list_thumbnail_loading_ss_male2);
			// A non-empty image path is turned into a thumbnail address by
			// ImageUtil.getImageThumb. Otherwise the server base address is prefixed to the value.
			if(!CommonUtil.isEmpty(userVO.getUserImage())){
				String thumbPath = ImageUtil.getImageThumb(userVO.getUserImage());
				holder.item_image.setImageUrl(thumbPath, ImageLoaderSingleton.getInstance(SearchFriendActivity.this).getImageLoader());
			}else{
				holder.item_image.setImageUrl("https://app.demo-server.example/"+userVO.getUserImage(), ImageLoaderSingleton.getInstance(SearchFriendActivity.this).getImageLoader());
			}
			
			
			// The nickname takes priority over the user name. When both are empty, the text view
			// is not written.
			if(!CommonUtil.isEmpty(userVO.getUserNicename())){
				holder.item_text.setText(""+userVO.getUserNicename());
			}else if(!CommonUtil.isEmpty(userVO.getUserName())){
				holder.item_text.setText(""+userVO.getUserName());
			}
			
			if(!CommonUtil.isEmpty(userVO.getUserSign())){
				holder.item_detail_text.setText(userVO.getUserSign());
				// 复用的列表项可能之前被隐藏
				holder.item_detail_text.setVisibility(View.VISIBLE);
			}else{
				holder.item_detail_text.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
	
	/**
	 * Handles replies from search(): a "what" of -1 is printed, 1 carries the response body, and
	 * anything else is ignored.
	 */
	static class MyHandler extends Handler {

		WeakReference<SearchFriendActivity> mActivity;

		MyHandler(SearchFriendActivity activity) {
			mActivity = new WeakReference<SearchFriendActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SearchFriendActivity theActivity = mActivity.get();
			if (theActivity == null) return;
			switch (msg.what) {
			case -1:
				System.out.println(msg.getData());
				break;
			case 1:
				// RequestUtil puts the body under the "response" key of the message data.
				String response = msg.getData().get("response").toString();
				try {
					JSONObject json = new JSONObject(response);
					String result = json.get("result").toString();
					// The result is compared as a string, so both a JSON boolean true and the
					// string "true" count as success.
					if("true".equals(result)){
						String data = json.get("value").toString();
						// An empty "value" leaves the list and the no-data layout unchanged.
						if(!CommonUtil.isEmpty(data)){
							Gson gson = new Gson();
							theActivity.list = gson.fromJson(data, new TypeToken<List<UserVO>>() {}.getType());
							// A reply of "[]" takes the else branch: noneData is shown and an
							// empty adapter is bound. One or more users hide noneData.
							if(theActivity.list != null && theActivity.list.size() > 0){
								LinearLayout noneData = (LinearLayout) theActivity.findViewById(R.id.noneData);
								noneData.setVisibility(View.GONE);
								theActivity.binderListData(theActivity.list);
							}else{
								LinearLayout noneData = (LinearLayout) theActivity.findViewById(R.id.noneData);
								noneData.setVisibility(View.VISIBLE);
								theActivity.binderListData(new ArrayList<UserVO>());
							}
						}
					}else{
						// On failure, the server's "msg" text is shown as a toast.
						theActivity.showShortToast(json.get("msg").toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	}

	/**
	 * Dismisses the loading dialog for every message first. On success it parses "value" as one
	 * FriendVO and hands it to addFriendSucess.
	 */
	static class AddFriendHandler extends Handler {

	    WeakReference<SearchFriendActivity> mActivity;

	    AddFriendHandler(SearchFriendActivity activity) {
	      mActivity =new WeakReference<SearchFriendActivity>(activity);
	    }
	    @Override
	    public void handleMessage(Message msg) {
	    	SearchFriendActivity theActivity = mActivity.get();
	    	if (theActivity == null) return;
	    	theActivity.dismissLoadingDialog();
	        switch (msg.what) {
	            case -1:
	            	System.out.println(msg.getData());
	            	break;
	            case 1:
	                String response = msg.getData().get("response").toString();
	                Log.i("response",response);
	                try {
	                    JSONObject json = new JSONObject(response);
	                    // With org.json, getBoolean accepts a boolean or the strings
	                    // "true"/"false". Any other value throws, and the catch below logs it.
	                    Boolean result = json.getBoolean("result");
	                    if(result){
	                    	String data = json.get("value").toString();
							if(!CommonUtil.isEmpty(data)){
								Gson gson = new Gson();
								FriendVO friendVO = gson.fromJson(data, new TypeToken<FriendVO>() {}.getType());
								if(friendVO!=null){
									theActivity.addFriendSucess(friendVO);
								}
								
							}
	                    }else{
	                    	theActivity.showShortToast(json.get("msg").toString());
	                    }
	                    
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                }
	                break;
	           default:
	                break;
	        }
	        super.handleMessage(msg);
	    }
	}
	
	/**
	 * Returns the friend under the key "friendVO" with RESULT_OK and closes the screen, so the
	 * launching activity receives it in its result callback.
	 */
	private void addFriendSucess(FriendVO friendVO) {
		Intent intent = new Intent();
		intent.putExtra("friendVO", friendVO);
    	setResult(RESULT_OK, intent );
		finish();
	}
	
}
