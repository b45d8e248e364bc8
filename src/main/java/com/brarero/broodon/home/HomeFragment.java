/*
 * Shows the signed-in user's conversation list on the home screen, first from a cached server
 * response and then from a fresh request. onCreateView wires the pull-to-refresh frame, replays
 * the cache through initdata and schedules an automatic refresh whose handler calls initTalk.
 * Responses come back on the TalkTop3 and DeleteTalkHandler handlers, which write the shared
 * static list and cachedResponse and rebuild the adapter. A long press picks a row into userVO for
 * delete_Poepele, and a local broadcast receiver re-runs initTalk when its action arrives.
 */
package com.brarero.broodon.home;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.changniannian.broodon.R;
import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.example.jpushdemo.ExampleUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brarero.broodon.base.BaseFragment;
import com.brarero.broodon.base.ImageLoaderSingleton;
import com.brarero.broodon.login.LoginActivity;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.login.UserVO;
import com.brarero.broodon.mymessage.MymessageActivity;
import com.brarero.broodon.talk.TalkAdapter;
import com.brarero.broodon.talk.TalkMessageBrow;
import com.brarero.broodon.talk.TalkMessageBrowForNew;
import com.brarero.broodon.util.ImageUtil;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.broodon.util.SharedPreferencesSava;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.util.CommonUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment
{
	ListView talkListView;
	Button button;
	TalkAdapter talkAdapter;
	View view;
	PopupWindow popupWindow;
	/**
	 * Starts at 0 and is handed to every TalkAdapter built here.
	 */
	int count = 0;
	private UserVO userVO;
	/**
	 * Static, so the list survives fragment instances; it is replaced wholesale by each parsed
	 * response, never edited in place.
	 */
	private static List<UserVO> list = null;
	private String image = null;
	PtrClassicFrameLayout ptrFrame = null;
	public static String ACTION_INTENT_RECEIVER = "com.brarero.broadcast.receiver";
	public static String ACTION_INTENT_TEST = "com.brarero.broadcase.test";
	BroadcastReceiver mItemViewListClickReceiver = null;
	/**
	 * Raw JSON of the last conversation-list response, persisted per user ID under the "list" key;
	 * an empty string means nothing to replay.
	 */
	private static String cachedResponse = "";

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.fragment_home, container, false);
		talkListView = (ListView) view.findViewById(R.id.talkListView);
		button = (Button) view.findViewById(R.id.loadingn);

		// Reset before the cache is read so the adapter never sees a list from an earlier instance
		// if the cache is empty.
		list = new ArrayList<UserVO>();
		UserAndExtendsVO stored = UserUtil.getUser(getActivity());
		// Without a stored user the cache lookup is skipped, because its key is built from the
		// user ID.
		cachedResponse = stored == null ? "" : SharedPreferencesSava.getInstance().getStringValue(getActivity(), stored.getUsers().getUserId() + "", "list");
		// Must run before the delayed autoRefresh and before initdata below, since both
		// dereference ptrFrame, which is only assigned inside pushToRefresh.
		pushToRefresh();
		// Delayed so the frame is laid out before autoRefresh triggers onRefreshBegin, which
		// replays the cache and then calls initTalk.
		ptrFrame.postDelayed(new Runnable()
		{
			@Override public void run()
			{
				ptrFrame.autoRefresh();
			}
		}, 100);
		ImageView img = (ImageView) view.findViewById(R.id.img);
		img.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View arg0)
			{
				Intent intent = new Intent(getActivity(), MymessageActivity.class);
				startActivityForResult(intent, 26);
			}
		});
		// Replays the cache at once so the list shows before the network round trip finishes.
		if (!CommonUtil.isEmpty(cachedResponse))
		{
			initdata(cachedResponse);
		}
		// Registered once per created view; onDestroyView unregisters it, so the two must stay
		// paired.
		registerMessageReceiver();

		view.findViewById(R.id.seach_home).setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				seach_home(v);
			}
		});
		view.findViewById(R.id.tansuo).setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				tansuo(v);
			}
		});

		return view;
	}

	private void init()
	{
		// Builds a new adapter over the static list each time instead of updating an existing one.
		talkAdapter = new TalkAdapter(getActivity(), list, count);
		talkListView.setAdapter(talkAdapter);
		talkListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The selected UserVO travels to TalkMessageBrow as the "otherUser" extra.
				bundle.putSerializable("otherUser", talkAdapter.getItem(position));
				intent.putExtras(bundle);
				intent.setClass(getActivity(), TalkMessageBrow.class);
				startActivity(intent);
				// Clears every pending push notification, not only the one for this conversation.
				JPushInterface.clearAllNotifications(getActivity());

			}
		});
		talkListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{

				// Remembered for delete_Poepele, which reads userVO when the popup's button is
				// pressed, so the long press must come first.
				userVO = talkAdapter.getItem(position);
				showPopupWindow(view);
				// Returning true consumes the press so the short-click listener does not also
				// fire.
				return true;
			}
		});

	}

	/**
	 * Looks up the frame again on every call, which lets onResume re-run it after the view is
	 * recreated.
	 */
	public void pushToRefresh()
	{
		ptrFrame = (PtrClassicFrameLayout) view.findViewById(R.id.fragment_rotate_header_with_view_group_frame);
		ptrFrame.setPtrHandler(new PtrHandler()
		{
			@Override public void onRefreshBegin(PtrFrameLayout frame)
			{
				// Each pull first redraws from the last cached response, then asks the server for
				// a fresh one.
				if (!CommonUtil.isEmpty(cachedResponse))
				{
					initdata(cachedResponse);
				}
				initTalk();
			}

			@Override public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header)
			{
				// Refresh is only allowed when the list is scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});
		ptrFrame.setLastUpdateTimeRelateObject(this);
		ptrFrame.setResistance(1.7f);
		ptrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
		ptrFrame.setDurationToClose(200);
		ptrFrame.setDurationToCloseHeader(1000);
		// false makes the refresh start on release rather than as soon as the pull distance is
		// reached.
		ptrFrame.setPullToRefresh(false);
		ptrFrame.setKeepHeaderWhenRefresh(true);

	}

	private void initTalk()
	{
		RequestUtil requestUtil = new RequestUtil();
		UserAndExtendsVO stored = UserUtil.getUser(getActivity());
		UserVO user = stored == null ? null : stored.getUsers();

		// With no stored user the session is treated as lost: a toast, the login screen, and the
		// stored user cleared.
		if (user == null)
		{
			ToastUtil.show(getActivity(), "登录失效，请重新登录!");
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			getActivity().startActivity(intent);
			UserUtil.removeUser(getActivity());
		}
		else
		{
			int userId = user.getUserId();
			String url = "https://app.broodapp.example/m/top";
			Map<String, String> prams = new HashMap<String, String>();
			TalkTop3 talkTop3 = new TalkTop3(this);
			try
			{
				prams.put("userId", "" + userId);
				prams.put("userTel", user.getUserTel());
				prams.put("udid", ExampleUtil.getImei(getActivity(), ""));
				// The reply is delivered to TalkTop3; the catch only logs, so a failure here
				// leaves the refresh header spinning until another call completes it.
				requestUtil.request(url, Request.Method.POST, prams, null, talkTop3, getActivity());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Depends on userVO having been set by a long press and on a stored user being present.
	 */
	public void delete_Poepele()
	{
		RequestUtil requestUtil = new RequestUtil();
		UserVO user = UserUtil.getUser(getActivity()).getUsers();
		String url = "https://app.broodapp.example/m/delete_Poepele";
		Map<String, String> prams = new HashMap<String, String>();
		// The handler holds the fragment weakly, so a late reply cannot keep a destroyed fragment
		// alive.
		DeleteTalkHandler deleteTalkHandler = new DeleteTalkHandler(this);
		prams.put("selfUserId", "" + user.getUserId());
		prams.put("selfTel", user.getUserTel());
		prams.put("otherUserId", "" + userVO.getUserId());
		prams.put("otherTel", userVO.getUserTel());
		requestUtil.request(url, Request.Method.POST, prams, null, deleteTalkHandler, getActivity());
	}

	public void initdata(String response)
	{
		try
		{
			// Expects an object with a boolean "result" and, when true, a JSON array string in
			// "value" that Gson maps to UserVO items.
			JSONObject jsonObject = new JSONObject(response);
			boolean result = jsonObject.getBoolean("result");
			if (result)
			{
				String value = jsonObject.getString("value");
				Gson gson = new Gson();
				list = gson.fromJson(value, new TypeToken<List<UserVO>>()
				{
				}.getType());
				// A non-empty list hides the empty-state background and shows the frame; an empty
				// one does the opposite.
				if (list.size() > 0)
				{
					view.findViewById(R.id.home_background).setVisibility(View.GONE);
					ptrFrame.setVisibility(View.VISIBLE);
					init();
					// Sizes the list view to its rows after the adapter is set, since the height
					// is measured from the adapter's children.
					setListViewHeightBasedOnChildren(talkListView);

				}
				else
				{
					view.findViewById(R.id.home_background).setVisibility(View.VISIBLE);
					ptrFrame.setVisibility(View.GONE);

				}

			}
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		// Runs even when result is false or parsing failed, so the refresh header always closes.
		if (ptrFrame != null)
		{
			ptrFrame.refreshComplete();
		}
	}

	private void showPopupWindow(View view)
	{
		// 一个自定义的布局，作为显示的内容
		View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.popupwindow, null);
		// 设置按钮的点击事件
		Button button = (Button) contentView.findViewById(R.id.popbutton1);
		button.setText("删除聊天");
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				delete_Poepele();
			}
		});
		// Screen coordinates of the pressed row, used to place the popup just above it.
		int[] location = new int[2];
		// 获取控件的坐标
		view.getLocationOnScreen(location);
		int popupWidth = view.getMeasuredWidth();
		int popupHeight = view.getMeasuredHeight();
		popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// For a row at screen y 600 that is 1080 wide and 120 tall, the popup is placed at x 440
		// and y 480, so it opens just above the row.
		popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, popupWidth / 2 - 100, location[1] - popupHeight);
	}

	/**
	 * Receives the delete reply; only what 1 is parsed, and any other value just dismisses the
	 * loading dialog.
	 */
	static class DeleteTalkHandler extends Handler
	{
		WeakReference<HomeFragment> mFragment;

		DeleteTalkHandler(HomeFragment fragment)
		{
			mFragment = new WeakReference<HomeFragment>(fragment);

		}

		@Override public void handleMessage(Message msg)
		{
			HomeFragment theFragment = mFragment.get();
			// Drops replies that arrive after the fragment is gone or detached, so later calls
			// never touch a missing activity.
			if (theFragment == null || !theFragment.isAdded()) return;
			theFragment.dismissLoadingDialog();
			switch (msg.what)
			{
				case 1:
					try
					{
						String response = msg.getData().get("response").toString();
						JSONObject jsonObject = new JSONObject(response);
						boolean result = jsonObject.getBoolean("result");
						if (result)
						{
							theFragment.popupWindow.dismiss();
							// On success the popup closes and ACTION_INTENT_TEST is passed on, the
							// action the receiver registered in this fragment reacts to by
							// reloading via initTalk.
							CommonUtil.UpdateHomeTalk(ACTION_INTENT_TEST, theFragment.getActivity());
						}
						else
						{
							String message = jsonObject.getString("msg");
							ToastUtil.show(theFragment.getActivity(), message);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					break;
			}
			super.handleMessage(msg);
		}
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	/**
	 * 处理会话列表请求的返回结果，缓存并刷新列表
	 */
	static class TalkTop3 extends Handler
	{
		WeakReference<HomeFragment> mFragment;

		TalkTop3(HomeFragment fragment)
		{
			mFragment = new WeakReference<HomeFragment>(fragment);

		}

		/**
		 * Unlike initdata, this path caches the reply and installs its own listeners, with item
		 * clicks opening TalkMessageBrowForNew.
		 */
		@Override public void handleMessage(Message msg)
		{
			final HomeFragment theFragment = mFragment.get();
			if (theFragment == null || !theFragment.isAdded()) return;
			theFragment.dismissLoadingDialog();// 取消进度条
			switch (msg.what)
			{
				case 1:
					try
					{
						String response = msg.getData().get("response").toString();
						// The raw reply is saved before it is parsed, so a refusal or malformed
						// body is cached too and replayed by initdata on the next launch or pull.
						SharedPreferencesSava.getInstance().savaStringValue(theFragment.getActivity(), UserUtil.getUser(theFragment.getActivity()).getUsers().getUserId() + "", "list", response);
						// Keeps the in-memory copy equal to the saved one, so the next pull
						// replays this exact response.
						cachedResponse = response;
						JSONObject jsonObject = new JSONObject(response);
						boolean result = jsonObject.getBoolean("result");
						if (result)
						{
							String value = jsonObject.getString("value");
							Gson gson = new Gson();
							list = gson.fromJson(value, new TypeToken<List<UserVO>>()
							{
							}.getType());
							if (list.size() > 0)
							{
								theFragment.view.findViewById(R.id.home_background).setVisibility(View.GONE);
								theFragment.ptrFrame.setVisibility(View.VISIBLE);

								theFragment.talkAdapter = new TalkAdapter(theFragment.getActivity(), list, theFragment.count);
								theFragment.talkListView.setAdapter(theFragment.talkAdapter);
								theFragment.talkListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
								{
									@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
									{
										Intent intent = new Intent();
										Bundle bundle = new Bundle();
										bundle.putSerializable("otherUser", theFragment.talkAdapter.getItem(position));
										intent.putExtras(bundle);
										intent.setClass(theFragment.getActivity(), TalkMessageBrowForNew.class);
										theFragment.startActivity(intent);
										JPushInterface.clearAllNotifications(theFragment.getActivity());
									}
								});
								theFragment.talkListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
								{
									@Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
									{
										theFragment.userVO = theFragment.talkAdapter.getItem(position);
										theFragment.showPopupWindow(view);
										return true;
									}
								});
								theFragment.setListViewHeightBasedOnChildren(theFragment.talkListView);
							}
							else
							{
								theFragment.view.findViewById(R.id.home_background).setVisibility(View.VISIBLE);
								theFragment.ptrFrame.setVisibility(View.GONE);

							}

						}
						else
						{
							// A false result shows the server's message; confirming clears the
							// stored user and opens login.
							String message = jsonObject.getString("msg");
							AlertDialog.Builder builder = new AlertDialog.Builder(theFragment.getActivity());
							builder.setTitle("提示").setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener()
							{
								@Override public void onClick(DialogInterface dialog, int which)
								{
									UserUtil.removeUser(theFragment.getActivity());
									Intent intent = new Intent(theFragment.getActivity(), LoginActivity.class);
									theFragment.startActivity(intent);
								}
							}).show();
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					break;
			}
			// Completes the refresh whatever msg.what was, so the header never stays open after a
			// reply.
			if (theFragment.ptrFrame != null)
			{
				theFragment.ptrFrame.refreshComplete();
			}
			super.handleMessage(msg);
		}
	}

	public void seach_home(View view)
	{
		Intent it = new Intent(getActivity(), SearchActivity.class);
		startActivity(it);
	}

	public void tansuo(View view)
	{
		Intent intent = new Intent(getActivity(), ExploreActivity.class);
		startActivity(intent);
	}

	public void registerMessageReceiver()
	{
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_INTENT_TEST);
		mItemViewListClickReceiver = new BroadcastReceiver()
		{
			@Override public void onReceive(Context context, Intent intent)
			{

				initTalk();

			}
		};
		// A local broadcast, so only senders within this app process reach the receiver.
		broadcastManager.registerReceiver(mItemViewListClickReceiver, intentFilter);
	}

	@Override public void onResume()
	{
		super.onResume();
		try
		{
			// Re-binds the pull handler and the ptrFrame reference each time the fragment returns
			// to the foreground.
			pushToRefresh();
			UserAndExtendsVO userAndExtendsVO = UserUtil.getUser(getActivity());
			if (userAndExtendsVO == null || userAndExtendsVO.getUsers() == null)
			{
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
			else
			{
				// The image field remembers the last avatar path, so the avatar is only fetched
				// again when no path is remembered yet or the stored one has changed.
				if (userAndExtendsVO.getUsers().getUserImage() != null)
				{
					if (CommonUtil.isEmpty(image))
					{
						NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.img);
						ImageLoader.ImageListener listener = ImageUtil.defoult(userAndExtendsVO.getUsers().getUserSex(), imageView);
						// A non-empty path is loaded as its thumbnail; otherwise the path is
						// joined to the app host.
						if (!CommonUtil.isEmpty(userAndExtendsVO.getUsers().getUserImage()))
						{
							String thumbPath = ImageUtil.getImageThumb(userAndExtendsVO.getUsers().getUserImage());
							ImageLoaderSingleton.getInstance(getActivity()).getImageLoader().get(thumbPath, listener);
						}
						else
						{
							ImageLoaderSingleton.getInstance(getActivity()).getImageLoader().get("https://app.broodapp.example/" + userAndExtendsVO.getUsers().getUserImage(), listener);
						}
					}
					else if (!userAndExtendsVO.getUsers().getUserImage().equals(image))
					{
						NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.img);
						ImageLoader.ImageListener listener = ImageUtil.defoult(userAndExtendsVO.getUsers().getUserSex(), imageView);
						if (!CommonUtil.isEmpty(userAndExtendsVO.getUsers().getUserImage()))
						{
							String thumbPath = ImageUtil.getImageThumb(userAndExtendsVO.getUsers().getUserImage());
							ImageLoaderSingleton.getInstance(getActivity()).getImageLoader().get(thumbPath, listener);
						}
						else
						{
							ImageLoaderSingleton.getInstance(getActivity()).getImageLoader().get("https://app.broodapp.example/" + userAndExtendsVO.getUsers().getUserImage(), listener);
						}
					}
				}
				// Recorded after the load so the next onResume can compare against it.
				image = userAndExtendsVO.getUsers().getUserImage();

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	@Override public void onDestroyView()
	{
		try
		{
			// Null only if the view was destroyed before registerMessageReceiver ran; failures
			// while unregistering are logged and do not block super.onDestroyView.
			if (mItemViewListClickReceiver != null)
			{
				LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mItemViewListClickReceiver);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		super.onDestroyView();
	}
}
