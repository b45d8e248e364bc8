/*
 * Binds a list of MessageVO chat messages into rows of the talk_message layout, using the self
 * side or the other side of that layout depending on whether the sender id equals the logged-in
 * user's id, and fills in a relative time, a display name, an avatar and a status icon. Tapping a
 * row opens a CustomDialog with the full text, images, video, voice and music. A long press opens
 * a PopupWindow offering delete or recall, and each choice is confirmed by a second dialog. Server
 * calls go through RequestUtil to static Handler subclasses that hold the adapter through a
 * WeakReference, so a response that arrives after the adapter is collected is dropped. The detail
 * dialog sets widthDialog before any image thumbnail is sized from it, and the player fields last
 * only until that dialog is dismissed.
 */
package com.brarero.broodon.talk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.android.volley.Request;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brarero.broodon.addressBook.FriendInfoActivity;
import com.brarero.broodon.addressBook.friend.FriendVO;
import com.brarero.broodon.base.CustomDialog;
import com.brarero.broodon.base.ImageLoaderSingleton;
import com.brarero.broodon.home.HomeFragment;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.login.UserVO;
import com.brarero.broodon.mymessage.FriendMessageActivity;
import com.brarero.broodon.photoview.ViewPagerActivity;
import com.brarero.broodon.talk.VO.MessageVO;
import com.brarero.broodon.util.ImageUtil;
import com.brarero.broodon.util.MusicUtil;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.broodon.util.Tools;
import com.brarero.broodon.util.VideoUtil;
import com.brarero.util.CommonUtil;
import com.brarero.util.IntervalUtil;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkMessageAdapter extends BaseAdapter{

	/**
	 * Must be a TalkMessageBrow at runtime, because the row click casts it to that type to show
	 * and dismiss the loading dialog.
	 */
	Context context;
	/**
	 * Backing list shared with the caller; the delete confirmation removes entries from it
	 * directly before refreshing.
	 */
	List<MessageVO> list;
	/**
	 * The user whose avatar and profile are shown for messages not sent by the logged-in user;
	 * getView reads it on every bind.
	 */
	UserVO userVO;
	/**
	 * Both constructors set this to false, and while it stays false getView re-runs ChoiceView on
	 * every bind, so recycled rows switch sides correctly.
	 */
	boolean falg;
	/**
	 * Usable image width inside the detail dialog, computed from the display width just before
	 * that dialog lays out its images.
	 */
	int widthDialog;
	CustomDialog dialog;
	/**
	 * Logged-in user, read once in the constructor; getView, ChoiceView and the detail dialog
	 * compare sender ids against it.
	 */
	UserVO currentUser;
	/**
	 * Set to true when a detail dialog with images opens; photoView then prefixes the host onto
	 * the shared url array once and clears it, so later taps do not prefix again.
	 */
	Boolean flagg;

	/**
	 * Kept in a field so the popup's button listeners can dismiss the window they belong to.
	 */
	PopupWindow popupWindow;
	/*
	 * 音乐播放器
	 */
	private Player musicPlayer;
	
	private SeekBar musicProgress;

	/**
	 * Voice player created when a video is opened in the detail dialog; SeekBarChangeEvent and the
	 * dismiss listener both reach it through this field.
	 */
	private Player player;
	private ImageView playBtn;

	/**
	 * Leaves userVO and currentUser null, while getView dereferences both, so rows can only be
	 * bound after the three-argument constructor.
	 */
	public TalkMessageAdapter(Context context,List<MessageVO> list) {
		super();
		this.context = context;
		this.list = list;
		falg = false;
	}
	
		/**
		 * Reads the logged-in user once at construction; a later change of user is not picked up
		 * by this adapter.
		 */
		public TalkMessageAdapter(Context context, List<MessageVO> list,
			UserVO userVO) {
		super();
		this.userVO = userVO;
		this.context = context;
		this.list = list;
		falg = false;
		currentUser  = UserUtil.getUser(context).getUsers();
	}

		@Override
	public int getCount() {
		return list.size();
	}

	
	@Override
	public MessageVO getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so ids shift when an item is removed from the list.
		return position;
	}
	
	
	/**
	 * Reports one message as checked by posting its msgId to the isCheck endpoint; MyHandler1
	 * handles the reply and, on success, refreshes the list.
	 */
	private void ischeck(long msgId){
		RequestUtil requestUtil = new RequestUtil();
		Map<String, String> params = new HashMap<String, String>();
		MyHandler1 myHandler1 = new MyHandler1(this);
		
		params.put("msgId", msgId+"");
		
		String url = "https://app.example/message/isCheck";
		
		requestUtil.request(url, Request.Method.POST, params, null, myHandler1, context);
	}
	
	/**
	 * 删除一条消息
	 */
	private void deleteAlone(MessageVO messageVO){
		
		// Posts the message id, the logged-in user's id and the sender's id to deleteAlone; the
		// local list is changed separately by the confirmation dialog in alert.
		RequestUtil requestUtil = new RequestUtil();
		Map<String, String> params = new HashMap<String, String>();
		MyHandler1 myHandler1 = new MyHandler1(this);
		
			params.put("msgId", messageVO.getMsgId()+"");
			params.put("userId", UserUtil.getUser(context).getUsers().getUserId()+"");
			params.put("sendId", messageVO.getSendUserid()+"");
		String url = "https://app.example/message/deleteAlone";
		
		requestUtil.request(url, Request.Method.POST, params, null, myHandler1, context);
	}


	/**
	 * Uses the ViewHolder pattern: the holder rides on the view's tag, so a recycled view keeps
	 * its cached lookups between binds.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {

			holder = new ViewHolder();
			// Only noteDate is looked up here, because every other row field depends on which side
			// the message sits on, and ChoiceView sets those.
			convertView = View.inflate(context,R.layout.talk_message, null);
			holder.noteDate = (TextView) convertView.findViewById(R.id.timeDate);

			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}
		
		final MessageVO messageVO = getItem(position);
		if(!falg){
			ChoiceView(messageVO,convertView,holder);
		}

		// Shows the send time as an interval text from IntervalUtil, not as a full date.
		holder.noteDate.setText(IntervalUtil.getInterval(messageVO.getSendTime()));
		holder.contentgone.setText("    "+messageVO.getContent());
		holder.postImage=(ImageView) convertView.findViewById(R.id.postImage);

		final View finalConvertView = convertView;
		// An outgoing message to this contact (receiver phone equals userVO's phone and the sender
		// is the logged-in user) takes its name from messageVO's salutation, then userVO's friend
		// name, nickname, user name and phone. Any other message runs the same chain on
		// currentUser. For example, an empty salutation with a friend name of "A" shows "A". If
		// every field is empty the text is not set, so a recycled row keeps its earlier name.
		if(messageVO.getReceivePhone().equals(userVO.getUserTel())&&messageVO.getSendUserid()==currentUser.getUserId()){
			if(!CommonUtil.isEmpty(messageVO.getSalutation())){
				holder.sendName.setText(messageVO.getSalutation());
			}else if(!CommonUtil.isEmpty(userVO.getFriendName())){
				holder.sendName.setText(userVO.getFriendName());
			}else if(!CommonUtil.isEmpty(userVO.getUserNicename())){
				holder.sendName.setText(userVO.getUserNicename());
			}else if(!CommonUtil.isEmpty(userVO.getUserName())){
				holder.sendName.setText(userVO.getUserName());
			}else if(!CommonUtil.isEmpty(userVO.getUserTel())){
				holder.sendName.setText(userVO.getUserTel());
			}
			
		}else{
			if(!CommonUtil.isEmpty(messageVO.getSalutation())){
				holder.sendName.setText(messageVO.getSalutation());
			}else if(!CommonUtil.isEmpty(currentUser.getFriendName())){
				holder.sendName.setText(currentUser.getFriendName());
			}else if(!CommonUtil.isEmpty(currentUser.getUserNicename())){
				holder.sendName.setText(currentUser.getUserNicename());
			}else if(!CommonUtil.isEmpty(currentUser.getUserName())){
				holder.sendName.setText(currentUser.getUserName());
			}else if(!CommonUtil.isEmpty(currentUser.getUserTel())){
				holder.sendName.setText(currentUser.getUserTel());
			}
		}
		
		// A message from someone else is reported as checked each time its row is bound, not only
		// the first time.
		if(!(messageVO.getSendUserid() == currentUser.getUserId())){
			if(!(messageVO.getSendUserid() == currentUser.getUserId())){
				ischeck(messageVO.getMsgId());
			}
		}
		
		// Final copy of the holder so the anonymous click listener can capture it.
		final ViewHolder holder1 = holder;
		// A tap shows the loading dialog, marks the item checked locally so the status icon
		// changes when the dialog is dismissed, and then opens the detail dialog, which dismisses
		// the loading dialog.
		holder.gone.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				((TalkMessageBrow) context).showLoadingDialog("正在加载，请稍后...");
				list.get(position).setIsCheck(1);
				showPopupWindow(v, holder1, messageVO, userVO, finalConvertView);
			}
		});
		
		// Returning true consumes the long press, so the ordinary click and its detail dialog do
		// not also fire.
		holder.gone.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showPopupWindow(v,messageVO,position);
				return true;
			}

		});


     return convertView;
	}		

	
	/**
	 * 根据是来自自己还是对方分别显示
	 */
	public void ChoiceView(final MessageVO messageVO,View convertView,final ViewHolder holder){
		// A message from the logged-in user uses the selfUser block, whose view ids end in 1, and
		// the other side is hidden. Otherwise the otherUser block is used. Holder fields are
		// reassigned on every call, because a recycled row can switch sides.
		if(messageVO.getSendUserid() == UserUtil.getUser(context).getUsers().getUserId()){
			convertView.findViewById(R.id.selfUser).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.otherUser).setVisibility(View.GONE);
			holder.noteThumbnail=(ImageView) convertView.findViewById(R.id.noteThumbnail1);
			holder.contentgone=(TextView) convertView.findViewById(R.id.contentGone1);
			holder.gone=(LinearLayout) convertView.findViewById(R.id.gone1);
			holder.postImage=(ImageView) convertView.findViewById(R.id.postImage1);
			holder.sendName = (TextView) convertView.findViewById(R.id.sendName1);
			if(CommonUtil.isEmpty(""+currentUser.getUserSex())){
				messageVO.setUserSex(0);
			}
			// 初始化图片框
			ImageLoader.ImageListener listener = ImageUtil.defoult(currentUser.getUserSex(), holder.noteThumbnail);
			// A stored image path is turned into a thumbnail path by ImageUtil before it is
			// loaded, and the listener from ImageUtil.defoult fills the avatar view.
			if(!CommonUtil.isEmpty(currentUser.getUserImage())){
				// 获取缩小后的头像路径，通过ImageLoader获取图片。
				String thumbPath = ImageUtil.getImageThumb(currentUser.getUserImage());
				ImageLoaderSingleton.getInstance(context).getImageLoader().get(thumbPath, listener);
			} else {
				ImageLoaderSingleton.getInstance(context).getImageLoader().get("https://app.example/" + currentUser.getUserImage(), listener);
			}
			
			// Tapping your own avatar looks up the logged-in user's relationship with itself
			// through findFriend.
			holder.noteThumbnail.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					findFriend(currentUser);
				}
			});
			
		}else{
			convertView.findViewById(R.id.selfUser).setVisibility(View.GONE);
			convertView.findViewById(R.id.otherUser).setVisibility(View.VISIBLE);
			holder.noteThumbnail=(ImageView) convertView.findViewById(R.id.noteThumbnail);
			holder.contentgone=(TextView) convertView.findViewById(R.id.contentGone);
			holder.gone=(LinearLayout) convertView.findViewById(R.id.gone);
			holder.postImage=(ImageView) convertView.findViewById(R.id.postImage);
			holder.sendName = (TextView) convertView.findViewById(R.id.sendName);
			if(CommonUtil.isEmpty(""+messageVO.getUserSex())){
				userVO.setUserSex(0);
			}
			if(CommonUtil.isEmpty(""+messageVO.getUserSex())){
				userVO.setUserSex(0);
			}
			// 初始化图片框
			ImageLoader.ImageListener listener = ImageUtil.defoult(userVO.getUserSex(), holder.noteThumbnail);
			// For the other side, the avatar and its tap target come from userVO, not from the
			// message's own fields.
			if(!CommonUtil.isEmpty(userVO.getUserImage())){
				// 获取缩小后的头像路径，通过ImageLoader获取图片。
				String thumbPath = ImageUtil.getImageThumb(userVO.getUserImage());
				ImageLoaderSingleton.getInstance(context).getImageLoader().get(thumbPath, listener);
			} else {
				ImageLoaderSingleton.getInstance(context).getImageLoader().get("https://app.example/" + userVO.getUserImage(), listener);
			}
			
			holder.noteThumbnail.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					findFriend(userVO);
				}
			});
		}
		
			// The checks run in sequence and each one may overwrite the icon set by an earlier
			// one. For example, an own message with isSend 1 and isCheck 1 first gets the read
			// icon, and then the check below replaces it with the delivered icon. No branch hides
			// postImage, so a recycled row keeps its earlier visibility when no branch matches.
			if(messageVO.getIsCheck()!=null && messageVO.getIsCheck()==1){
				holder.postImage.setVisibility(View.VISIBLE);
				holder.postImage.setImageResource(R.drawable.yc_yidu);
			}else if(messageVO.getIsSend()!=null && messageVO.getIsSend()==1 && messageVO.getIsCheck()!=null && messageVO.getIsCheck()==0){
				holder.postImage.setVisibility(View.VISIBLE);
				holder.postImage.setImageResource(R.drawable.yc_weidu);
			}
			if(CommonUtil.isEmpty(""+messageVO.getIsSend())){
				holder.postImage.setVisibility(View.VISIBLE);
				holder.postImage.setImageResource(R.drawable.yc_fasongzhong);
			}
			if(messageVO.getSendUserid() == currentUser.getUserId()){
				if(!CommonUtil.isEmpty(""+messageVO.getIsSend())){
					if(messageVO.getIsSend()==1){
						holder.postImage.setVisibility(View.VISIBLE);
						holder.postImage.setImageResource(R.drawable.yc_yisongda);
					}
				}
			}
			// The recalled icon is only considered when isSend counts as empty and isCancel equals
			// 1.
			if(CommonUtil.isEmpty(""+messageVO.getIsSend())){
				if(!CommonUtil.isEmpty(""+messageVO.getIsCancel())){
					if(messageVO.getIsCancel()==1){
						holder.postImage.setVisibility(View.VISIBLE);
						holder.postImage.setImageResource(R.drawable.yc_yichehui);
					}
				}
			}
	}
	
	/**
	 * A new SimpleDateFormat is built on each call, with the default locale and time zone; the
	 * pattern yields text such as 2024年01月05日 09:30.
	 */
	public String date(Long ms){
	    Date d = new Date(ms);
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
	    return sdf.format(d);
	}
	
	
	/***
	 * 消息长按弹出确认删除界面
	 * @param view
	 * @param messageVO
	 */
	
	private void showPopupWindow(View view,MessageVO messageVO,int position){

	    // The popup always offers delete. The recall button becomes visible only under the time
	    // check below.
	    View contentView = LayoutInflater.from(context).inflate(R.layout.popupwindow, null);
	    Button button1 = (Button)contentView.findViewById(R.id.popbutton1);
	    Button button = (Button)contentView.findViewById(R.id.back);
	    button1.setText("是否删除消息");
	    // Both times are cut to whole minutes before comparing. For example, sendTime 120000 ms
	    // gives 2 and a current time of 60000 ms gives 1, so 2 > 1 shows the recall button,
	    // provided isCheck is also empty.
	    long t = messageVO.getSendTime()/(1000*60);
	    long t1 = new Date().getTime()/(1000*60);
	    
	    if(t>t1&&CommonUtil.isEmpty(""+messageVO.getIsCheck())){
	    	button.setVisibility(View.VISIBLE);
	    }
	    
	    //设置按钮监听
	    button.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(View v) {
	        	alert_back(view,messageVO);
	            popupWindow.dismiss();
	        }
	    });
	    button1.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(View v) {
	        	alert(v,messageVO,position);
	        	popupWindow.dismiss();
	        }
	    });

	    // The popup is placed at the row's left edge, one row-height above its top on screen. For
	    // a row top of 500 px and a height of 120 px, y is 380.
	    int []location = new int[2];
	    view.getLocationOnScreen(location);

	    int viewWidth = view.getMeasuredWidth();
	    int viewHeight = view.getMeasuredHeight();

	    /**
	     * 总高度 = view距离顶部的高度 - 自定义view的高度
	     */
	    int popupHeight = viewHeight;

	    int x = location[0];
	    int y = location[1] - popupHeight ;

	    popupWindow = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
	    popupWindow.setTouchable(true);
	    popupWindow.setOutsideTouchable(true);
	    // A background drawable is set together with outside-touchable, so that touches outside
	    // the popup dismiss it.
	    popupWindow.setBackgroundDrawable(new BitmapDrawable());
	     
	    popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
	}

	
	
	/**
	 * Returns one square thumbnail view. For one to three images its side is widthDialog,
	 * widthDialog/2 or widthDialog/3; for example, widthDialog 762 with two images gives 381 by
	 * 381. For four or more images it takes addImage's current width and height instead.
	 */
	private ImageView createFrameLayout(View v,String imageUrl,int imageCount){


		ImageView addImage=(ImageView)v.findViewById(R.id.addImage);
		int width = addImage.getWidth();
		int height = addImage.getHeight();

		if(imageCount==1){
			height = widthDialog;
			width = widthDialog;
		}else if(imageCount==2){
			height = widthDialog/2;
			width = widthDialog/2;
		}else if(imageCount==3){
			height = widthDialog/3;
			width = widthDialog/3;
		}

		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
		// 设置图片的间距。
		layoutParams.rightMargin = 10;
		imageView.setLayoutParams(layoutParams);

		// The hui drawable is used both while the image loads and when loading fails.
		ImageListener listener = ImageLoader.getImageListener(imageView, R.drawable.hui, R.drawable.hui);
		if(!CommonUtil.isEmpty(imageUrl)){
			// 获取缩小后的图片的路径，通过ImageLoader获取图片。
			String thumbPath = ImageUtil.getImageThumb(imageUrl);
			ImageLoaderSingleton.getInstance(context).getImageLoader().get(thumbPath, listener);
		} else {
			ImageLoaderSingleton.getInstance(context).getImageLoader().get(imageUrl, listener);
		}


		return imageView;
	}


	/**
	 * Width is the screen width minus 40 and height is width divided by 1.5; a 1080 px screen
	 * gives 1040 by 693.
	 */
	private FrameLayout createVideoLayout(final String fileUri){
		int width =CommonUtil.getScreenWidth(context)-40;
		int height = (int)((float)width/1.5);
		Bitmap bitmap = null; // the frame is read off the UI thread below
		FrameLayout frameLayout = new FrameLayout(context);

		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(width, height);
		fl.gravity=Gravity.BOTTOM;

		frameLayout.setLayoutParams(fl);

		LinearLayout imageLinearLayout = TalkUtil.CreateThumbnail(context, bitmap, width, height);		
		VideoUtil.showVideoThumbnail((ImageView) imageLinearLayout.getChildAt(0), fileUri, width, height);
		ImageView playImg = TalkUtil.CreatePlayImageView(context);

		frameLayout.addView(imageLinearLayout);
		frameLayout.addView(playImg);
		
		playImg.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Uri uri=Uri.parse(fileUri);
	        	Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
	        	intent.setDataAndType(uri, "video/*");
	        	context.startActivity(intent);			
			}
		});

		return frameLayout;
	}
	
	/**
	 * The host is prefixed into the caller's array in place, so the same array held by every
	 * thumbnail listener already contains full urls after the first tap.
	 */
	public void photoView(String [] imgUrls,boolean isLocalImage){
		if(flagg){
			for (int i = 0; i < imgUrls.length; i++) {
				imgUrls[i] = "https://app.example/"+imgUrls[i];
			}
			flagg=false;
		}
		Intent intent = new Intent(context,ViewPagerActivity.class);
		Bundle bundle=new Bundle();			
		
		bundle.putStringArray("imgUrls", imgUrls);
		bundle.putBoolean("isLocalImage",isLocalImage);
		
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	/**
	 * Opens the detail dialog for one message. It sizes the window, sets widthDialog, binds the
	 * text, names and times, and then adds optional image, video/voice and music sections, each
	 * shown only when its field is non-empty.
	 */
	private void showPopupWindow(View v,final ViewHolder holder,final MessageVO messageVO,UserVO userVO,View convertView){
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		((TalkMessageBrow)context).dismissLoadingDialog();
		
		
		// The dialog is cancelable by back press and by touching outside it, and both of these
		// reach the dismiss listener below.
		dialog=new CustomDialog(context, R.style.Dialog);
	    dialog.setCancelable(true);
	    dialog.setCanceledOnTouchOutside(true);
		View layout = inflater.inflate(R.layout.popupwindow_message,null);
		
		dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setContentView(layout);
		// On dismiss, the row is bound again so the status icon picks up the isCheck set by the
		// click, and the dialog's music and voice players are released.
		dialog.setOnDismissListener(new OnDismissListener() {
		    public void onDismiss(DialogInterface arg0) {
		    	ChoiceView(messageVO,convertView,holder);
		    	if(musicPlayer!=null){
		    		musicPlayer.stop();
		    		musicPlayer = null;
		    	}
		    	if(player!=null){
		    		player.stop();
		    		player = null;
		    	}
		    }
		});
		// The window takes 80% of the display height and 85% of its width. widthDialog is 78% of
		// the width minus 80, so a 1080 px display gives 842 - 80 = 762.
		Window dialogWindow = dialog.getWindow();
		WindowManager m = dialogWindow.getWindowManager();
		Display d = m.getDefaultDisplay();  //为获取屏幕宽

		android.view.WindowManager.LayoutParams p = dialogWindow
				.getAttributes();
		p.height = (int) (d.getHeight() * 0.8);    //高度设置为屏幕的0.8
		p.width = (int) (d.getWidth() * 0.85);    //宽度设置为屏幕的0.85
		widthDialog = (int) (d.getWidth() * 0.78)-80;

		dialogWindow.setAttributes(p);

		// The views are found in the inflated layout object, so binding them after show still
		// updates the visible dialog.
		dialog.show();
		// Dialog views are stored in the row's holder fields; these fields are used only by the
		// dialog, so the row's own views are not replaced.
		holder.contactUserDotLine = layout.findViewById(R.id.contactUserDotLine);
		holder.contentUserDotLine = layout.findViewById(R.id.contentUserDotLine);
		holder.contactUserDotLine.setVisibility(View.VISIBLE);
		holder.contentUserDotLine.setVisibility(View.VISIBLE);
	    
		holder.noteTitle=(TextView) layout.findViewById(R.id.content);
		holder.noteTitle.setText("　　"+messageVO.getContent());
		holder.receUser=(TextView) layout.findViewById(R.id.receUser);
		holder.sendUser=(TextView) layout.findViewById(R.id.sender);
		 holder.maohao=(TextView) layout.findViewById(R.id.maohao);
		
		holder.sendDateTimeTextView = (TextView) layout.findViewById(R.id.sendDateTime);
		holder.sendDateTimeTextView.setText("接收时间："+CommonUtil.formatDate(new Date(messageVO.getSendTime()), "yyyy年MM月dd日 HH:mm"));
		
		// The creation time is shown only on the sender's own messages; everyone else sees just
		// the receive time taken from sendTime.
		if(currentUser.getUserId() == messageVO.getSendUserid()){
			holder.CreateDateTimeTextView = (TextView) layout.findViewById(R.id.createDateTime);
			holder.CreateDateTimeTextView.setVisibility(View.VISIBLE);
			holder.CreateDateTimeTextView.setText("发送时间："+CommonUtil.formatDate(new Date(messageVO.getCreateTime()), "yyyy年MM月dd日 HH:mm"));
		}
		String send;
		String receive;
		// Uses the same outgoing-to-this-contact test as getView, and swaps which of salutation
		// and signature is treated as sender and as receiver.
		if(messageVO.getReceivePhone().equals(userVO.getUserTel())&&messageVO.getSendUserid()==currentUser.getUserId()){
			send = Tools.getCall(messageVO.getSalutation(),currentUser);
			receive = Tools.getCall(messageVO.getSignature(),currentUser);
		}else{
			send = Tools.getCall(messageVO.getSignature(),currentUser);
			receive = Tools.getCall(messageVO.getSalutation(),currentUser);
		}

		holder.receUser.setText(Tools.reduceColon(receive));
		holder.sendUser.setText(Tools.addColon( send));
		holder.sendUser.setText(Tools.addColon2( send));
		String image =messageVO.getImage();
		// Image names are comma separated and each one becomes a thumbnail sized by the total
		// count. For example, "a.jpg,b.jpg" gives two views. flagg is set so that the first photo
		// tap adds the host to every name.
		if(!CommonUtil.isEmpty(image)){
			((LinearLayout)layout.findViewById(R.id.imageDotLine)).setVisibility(View.VISIBLE);
			final String[] images = image.split(",");
			flagg=true;
			
			LinearLayout imageLayout = (LinearLayout)layout.findViewById(R.id.imageLayout);
			for (int i = 0; i < images.length; i++) {
				ImageView imageView = createFrameLayout(layout,images[i],images.length);
				imageLayout.addView(imageView);
				imageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						photoView(images, false);
					}
				});
				
			}
		}
		
		
		String video =messageVO.getVideo();
		if(!CommonUtil.isEmpty(video)){
			
			// 初始化图片框
			final ImageView imageView = (ImageView) layout.findViewById(R.id.imageView);
			ImageListener listener = ImageLoader.getImageListener(imageView, R.drawable.hui, R.drawable.hui);
			// 获取缩小后的图片的路径，通过ImageLoader获取图片。
			String thumbPath = ImageUtil.getImageVideoThumb(video);
			ImageLoaderSingleton.getInstance(context).getImageLoader().get(thumbPath, listener);
			final RelativeLayout reVideo=(RelativeLayout)layout.findViewById(R.id.reVideo);
			reVideo.setVisibility(View.VISIBLE);
			
			// The first tap hides the reVideo preview, so this handler builds the playable video
			// frame and the voice section only once per dialog.
			imageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					reVideo.setVisibility(View.GONE);
					View videoDotLine = layout.findViewById(R.id.videoDotLine);
					videoDotLine.setVisibility(View.VISIBLE);
					LinearLayout imageLayout = (LinearLayout)layout.findViewById(R.id.videoLayout);
					FrameLayout frameLayout = createVideoLayout("https://app.example/" + video);
					imageLayout.addView(frameLayout);
					
					final String voice =messageVO.getVoice();
					if(!CommonUtil.isEmpty(voice)){
						LinearLayout voiceLayout = (LinearLayout)layout.findViewById(R.id.voiceLayout);
						voiceLayout.setVisibility(View.VISIBLE);						
				        musicProgress = (SeekBar) layout.findViewById(R.id.music_progress);
				        // The player goes into the field so the seek listener can reach it and the
				        // dismiss listener can stop and release it.
				        player = new Player(musicProgress);
				        player.playUrl("https://app.example/" + voice);
				        musicProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());
				        TextView voiceLength =(TextView)layout.findViewById(R.id.voiceLength);
				        voiceLength.setText(MusicUtil.GetMusicTime(player.mediaPlayer));
				         
				         playBtn=(ImageView)layout.findViewById(R.id.online_play);
				         playBtn.setOnClickListener(new OnClickListener() {
				
				             @Override
				             public void onClick(View v) {
				
				                     
				                     // Playback starts on a background thread instead of in the
				                     // click handler.
				                     new Thread(new Runnable() {
				                        
				                         @Override
									public void run() {
				                             player.mediaPlayer.start();
				                         }
				                     }).start();
				                 
				
				             }
				         });
					}
				}
			});
			
		}
		
		final String music =messageVO.getMusic();
		if(!CommonUtil.isEmpty(music)){
			LinearLayout musicLayout = (LinearLayout)layout.findViewById(R.id.musicLayout);
			musicLayout.setVisibility(View.VISIBLE);
			
			LinearLayout musicDotLine = (LinearLayout)layout.findViewById(R.id.musicDotLine);
			musicDotLine.setVisibility(View.VISIBLE);
			
			TextView music_author = (TextView)musicLayout.findViewById(R.id.music_author);
			TextView music_name = (TextView)musicLayout.findViewById(R.id.music_name);
			music_author.setText(messageVO.getMusicArtist());
			music_name.setText(messageVO.getMusicTitle());
			
			// plays and stop swap visibility on each tap, so exactly one of the two buttons is
			// shown at a time.
			final ImageButton plays=(ImageButton)musicLayout.findViewById(R.id.bt_list_play);
			final ImageButton stop=(ImageButton)musicLayout.findViewById(R.id.bt_list_stop);
			final String finalMusicPath = "https://app.example/"+music;
			
			plays.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {

					// The music player is made once on the first tap and then kept in the field.
					// Later taps in this dialog call play on that same instance; closing it releases it.
					if (musicPlayer == null) {
						musicPlayer = new Player(null);
						musicPlayer.playUrl(finalMusicPath);
						new Thread(new Runnable() {

							@Override
							public void run() {
								musicPlayer.play();
							}
						}).start();

					} else {
						musicPlayer.play();
					}
					plays.setVisibility(View.GONE);
					stop.setVisibility(View.VISIBLE);

				}
			});
			
			stop.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// This button is only visible after plays has been tapped, and plays creates
					// musicPlayer on the first tap.
					musicPlayer.pause();
					plays.setVisibility(View.VISIBLE);
					stop.setVisibility(View.GONE);
				}
			});
			
		}
		
		
	}
	
	/**
	 * Converts the bar position into milliseconds, but seeks only when the finger is lifted, using
	 * the last converted value.
	 */
	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
        int progress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            // The long multiplication avoids int overflow; with a max of 100, a duration of 200000
            // ms and progress 25, the result is 50000 ms.
            this.progress = (int) ((long) progress * player.mediaPlayer.getDuration()
                    / seekBar.getMax());
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // seekTo()的参数是相对与影片时间的数字，而不是与seekBar.getMax()相对的数字
            player.mediaPlayer.seekTo(progress);
        }
    }

	/**
	 * Holds both the row views and the detail dialog views; each field is filled only when the
	 * code path that uses it runs.
	 */
	public static class ViewHolder {
		 TextView noteDate;
		 ImageView noteThumbnail;
		 TextView noteTitle;
		 TextView receUser;
		 TextView sendUser;
		 TextView maohao;
		 ImageView postImage;
		 TextView contentgone;
		 LinearLayout gone;
		 TextView sendName;
		TextView CreateDateTimeTextView;
		TextView sendDateTimeTextView;
		View contactUserDotLine;
		View contentUserDotLine;
	 }
	
	/*
	 * 撤回消息
	 */
	public void back_Poepele(MessageVO messageVO){

		// isCancel is set to 1 locally only when the send minute is later than the current minute.
		// The recall request is posted in every case, and MyHandler1 refreshes the list on
		// success.
		long t = messageVO.getSendTime()/(1000*60);
	    
	    long t1 = new Date().getTime()/(1000*60);
	    
	    if(t>t1){
	    	messageVO.setIsCancel(1);
	    }
	    
		RequestUtil requestUtil = new RequestUtil();
		UserVO user = UserUtil.getUser(context).getUsers();
		String url =  "https://app.example/message/back";
		Map<String,String> prams = new HashMap<String,String>();
		MyHandler1 myHandler1 = new MyHandler1(this);
		prams.put("msgId", messageVO.getMsgId()+"");
		prams.put("userId", user.getUserId() +""); 
		requestUtil.request(url, Request.Method.POST, prams, null, myHandler1, context);
	}
	
	

	/**
	 * Static, and holds only a weak reference, so a pending request does not keep the adapter and
	 * its Context alive.
	 */
	static class MyHandler1 extends Handler{

		WeakReference<TalkMessageAdapter> mAdapter;

		MyHandler1(TalkMessageAdapter adapter) {
			mAdapter = new WeakReference<TalkMessageAdapter>(adapter);
		}

		@Override
		public void handleMessage(Message msg) {
			TalkMessageAdapter theAdapter = mAdapter.get();
			if (theAdapter == null) return;
			// Only what == 1 is handled. The bundle's "response" must be JSON with a boolean
			// result and a msg string, and a parse error is only printed.
			switch(msg.what){
			case 1:
				try {
					String response = msg.getData().get("response").toString();
					JSONObject jsonObject = new JSONObject(response);
					boolean result = jsonObject.getBoolean("result");
					// On success it toasts msg, broadcasts the home refresh action and re-binds
					// the rows; on failure it only toasts msg.
					if(result){
						String message = jsonObject.getString("msg");
						ToastUtil.show(theAdapter.context, message);
						CommonUtil.UpdateHomeTalk(HomeFragment.ACTION_INTENT_TEST, theAdapter.context);
						theAdapter.notifyDataSetChanged();
					}else{
						String message = jsonObject.getString("msg");
						ToastUtil.show(theAdapter.context, message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			super.handleMessage(msg);
		}
	}
	/*
	 * 
	 * 点头像弹出用户信息窗口 
	 * 
	 */
	private void findFriend(final UserVO userVO){
		// Posts the tapped user's id as fId and the logged-in user's id; MyHandlerfriend chooses
		// which profile screen opens.
		RequestUtil requestUtil = new RequestUtil();
		UserAndExtendsVO userVO1= UserUtil.getUser(context);
		Map<String, String> params = new HashMap<String, String>();
		MyHandlerfriend myHandlerfriend = new MyHandlerfriend(this);
		params.put("fId", userVO.getUserId()+"");
		params.put("userId",userVO1.getUsers().getUserId()+"");
		String url = "https://app.example/friend/friendWith";
		
		requestUtil.request(url, Request.Method.POST, params, null, myHandlerfriend, context);
	}
	/**
	 * Same weak-reference pattern as MyHandler1, but a successful reply opens a screen instead of
	 * refreshing the list.
	 */
	static class MyHandlerfriend extends Handler{

		WeakReference<TalkMessageAdapter> mAdapter;

		MyHandlerfriend(TalkMessageAdapter adapter) {
			mAdapter = new WeakReference<TalkMessageAdapter>(adapter);
		}

		@Override
		public void handleMessage(Message msg) {
			TalkMessageAdapter theAdapter = mAdapter.get();
			if (theAdapter == null) return;
			switch(msg.what){
			case 1:
				try {
					String response = msg.getData().get("response").toString();
					JSONObject jsonObject = new JSONObject(response);
					boolean result = jsonObject.getBoolean("result");
					if(result){
						Gson gson =new Gson();
						String value = jsonObject.getString("value");
						boolean vava = jsonObject.getBoolean("vava");
						
						// When vava is true, value is parsed as a FriendVO and opened in
						// FriendMessageActivity under "friendVO". Otherwise value is parsed as a
						// UserVO and opened in FriendInfoActivity under "userVO".
						if(vava){
							FriendVO friendVO= gson.fromJson(value, new TypeToken<FriendVO>(){}.getType());
							Intent it = new Intent(theAdapter.context,FriendMessageActivity.class);
							Bundle bundle = new  Bundle();
							bundle.putSerializable("friendVO", friendVO);
							it.putExtras(bundle);
							theAdapter.context.startActivity(it);
						}else{
							UserVO User= gson.fromJson(value, new TypeToken<UserVO>(){}.getType());
							Intent it = new Intent(theAdapter.context, FriendInfoActivity.class);
							Bundle bundle1 = new Bundle();
						
							bundle1.putSerializable("userVO", User);
							
							
							it.putExtras(bundle1);
							theAdapter.context.startActivity(it);
						}
					}else{
						String message = jsonObject.getString("msg");
						ToastUtil.show(theAdapter.context, message);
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
	 * On confirmation the row is removed from the list right away, without waiting for the
	 * server's reply to deleteAlone. The position is the one captured when the row was bound.
	 */
	public void alert(View view, final MessageVO messageVO,final int position) {
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setTitle("删除消息");
		builder.setMessage("确定要删除消息吗？");
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteAlone(messageVO);
						CommonUtil.UpdateHomeTalk(HomeFragment.ACTION_INTENT_TEST, context);
						dialog.dismiss();
						list.remove(position);
						TalkMessageAdapter.this.notifyDataSetChanged();
						}
				});

		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});

		builder.create().show();

	}
	
	/**
	 * Unlike alert, nothing is removed locally; the list only changes when MyHandler1 receives a
	 * successful reply to the recall request.
	 */
	public void alert_back(View view, final MessageVO messageVO) {
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setTitle("撤回消息");
		builder.setMessage("确定要撤回消息吗？");
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						back_Poepele(messageVO);
						CommonUtil.UpdateHomeTalk(HomeFragment.ACTION_INTENT_TEST, context);
						dialog.dismiss();
						}
				});

		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});

		builder.create().show();

	}
	

	
}
