/*
 * Binds a list of reply records to rows of a comment layout, showing each reply's thumbnails,
 * optional voice clip, avatar, display name, relative time and floor number. getView reuses rows
 * through ViewHolder and resets each row's images, voice section and player before filling it,
 * because a recycled row still carries the previous reply's state. Voice rows get their own Player
 * tied to the row's SeekBar, and the adapter-wide currentPlayer and playingPosition let starting
 * one clip pause the one started before it. Tapping a thumbnail hands the row's image paths,
 * prefixed with the server base, to ViewPagerActivity.
 */
package com.brarero.broodon.walk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.android.volley.toolbox.ImageLoader;
import com.brarero.broodon.base.ImageLoaderSingleton;
import com.brarero.broodon.photoview.ViewPagerActivity;
import com.brarero.broodon.talk.CircleNetworkImageView;
import com.brarero.broodon.talk.Player;
import com.brarero.broodon.talk.VO.ReplyVO;
import com.brarero.broodon.util.ImageUtil;
import com.brarero.broodon.util.MusicUtil;
import com.brarero.util.CommonUtil;
import com.brarero.util.IntervalUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The floor shown on a row is derived from count, not from the list size, so count must be kept in
 * step with the total number of replies by whoever builds the adapter.
 */
public class DotAdapter extends BaseAdapter {

    List<ReplyVO> replyList = new ArrayList<ReplyVO>();
    Context context;
    /**
     * Position of the row whose clip was last started from its play button; compared with the
     * tapped row to decide whether currentPlayer belongs to another row.
     */
    int playingPosition = 0;
    int count = 0;

    public DotAdapter(Context context, int count) {
        this.context = context;
        this.count = count;
    }

    /**
     * The list is kept by reference, so refresh appends to the caller's own list as well.
     */
    public DotAdapter(Context context, List<ReplyVO> replyList, int count) {
        this.context = context;
        this.replyList = replyList;
        this.count = count;
    }

    /**
     * Appends rather than replaces, so passing the same page twice shows its replies twice.
     */
    public void refresh(List<ReplyVO> list) {
        replyList.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return replyList.size();
    }

    @Override
    public ReplyVO getItem(int position) {
        return replyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = View.inflate(context, R.layout.comment, null);
            holder = new ViewHolder();
            holder.replyUserName = (TextView) view.findViewById(R.id.comment_username);
            holder.replyContent = (TextView) view.findViewById(R.id.comment_content);
            holder.replyDate = (TextView) view.findViewById(R.id.comment_time);
            holder.replyFloor = (TextView) view.findViewById(R.id.comment_floor);
            holder.replyUsersImage = (CircleNetworkImageView) view.findViewById(R.id.comment_image);
            holder.musicProgress = (SeekBar) view.findViewById(R.id.music_progress);
            holder.playBtn = (ImageView) view.findViewById(R.id.online_play);
            holder.voiceLength = (TextView) view.findViewById(R.id.voiceLength);
            // true means the next press on playBtn starts playback, false means it pauses. Each
            // bind sets it back to true, with a new player.
            holder.flag = true;
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Everything below overwrites state a recycled row may still hold, so no branch may skip
        // these resets.
        ReplyVO replyVO = getItem(position);

        String image = replyVO.getReplyImage();
        ((LinearLayout) view.findViewById(R.id.imageLayout)).removeAllViews();
        view.findViewById(R.id.voiceLayout).setVisibility(View.GONE);
        // Stops the clip left by the previous binding, and forgets it as the current player so a
        // later tap elsewhere does not pause a player no row shows any more.
        if (holder.player != null) holder.player.stop();
        if (holder.player == currentPlayer) currentPlayer = null;
        holder.flag = true;
        if (!CommonUtil.isEmpty(image)) {
            // The image field holds comma-separated relative paths; every thumbnail's click opens
            // the viewer on the whole set, not just the tapped one.
            final String[] images = image.split(",");
            LinearLayout imageLayout = (LinearLayout) view.findViewById(R.id.imageLayout);
            for (int i = 0; i < images.length; i++) {
                ImageView imageView = createImageView(images[i], images.length, view);
                imageLayout.addView(imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        photoView(images, false);
                    }
                });
            }
        }
        if (!CommonUtil.isEmpty(replyVO.getReplyVoice())) {
            FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.voiceLayout);
            frameLayout.setVisibility(View.VISIBLE);
            // A new Player per binding, linked to this row's SeekBar; playUrl receives the
            // relative voice path prefixed with the fixed server base.
            holder.player = new Player(holder.musicProgress);
            holder.player.playUrl("https://app.server.example/" + replyVO.getReplyVoice());
            // Listeners below must read the holder captured here, because the holder variable
            // refers to whichever row is bound when the listener is created.
            final ViewHolder capturedHolder = holder;

            //设置播放进度条的监听
            holder.musicProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // The anonymous listener forwards progress and stop-tracking events to this
                // helper, which remembers the last converted position between the two calls.
                SeekBarChangeEvent seeking = new SeekBarChangeEvent();

                class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
                    int progress;

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Converts bar units to milliseconds of the clip; the long cast keeps
                        // progress times duration from overflowing int. Example: progress 50 on a
                        // max of 100 with a 30000 ms clip gives 15000.
                        this.progress = (int) ((long) progress
                                * capturedHolder.player.mediaPlayer.getDuration() / seekBar.getMax());
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // seekTo()的参数是相对与影片时间的数字，而不是与seekBar.getMax()相对的数字
                        capturedHolder.player.mediaPlayer.seekTo(progress);
                    }
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    seeking.onProgressChanged(seekBar, i, b);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    seeking.onStopTrackingTouch(seekBar);
                }
            });
            // The length text is read from the player's MediaPlayer right after playUrl, so it
            // depends on what duration that player reports at this point.
            holder.voiceLength.setText(MusicUtil.GetMusicTime(holder.player.mediaPlayer));
            holder.playBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //这就是点击对个view，进行开启
                    if (playingPosition != position && currentPlayer != null) {
                        //说明重复播放，这里需要进行关闭其他的播放功能
                        currentPlayer.mediaPlayer.pause();
                    }
                    // flag true starts playback on a worker thread and makes this row the current
                    // player; flag false pauses it, so successive taps alternate between start and
                    // pause.
                    if (capturedHolder.flag) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                capturedHolder.player.mediaPlayer.start();
                            }
                        }).start();
                        currentPlayer = capturedHolder.player;
                        playingPosition = position;
                        capturedHolder.flag = false;
                    } else {
                        capturedHolder.player.mediaPlayer.pause();
                        capturedHolder.flag = true;
                    }
                }
            });
        }
        if (!CommonUtil.isEmpty(replyVO.getUsersImage())) {
            String thumbPath = ImageUtil.getImageThumb(replyVO.getUsersImage());
            // Missing sex is normalised to 0 before it selects the avatar listener from
            // ImageUtil.defoult.
            if (CommonUtil.isEmpty(replyVO.getUserSex() + "")) {
                replyVO.setUserSex(0);
            }
            ImageLoader.ImageListener listener = ImageUtil.defoult(replyVO.getUserSex(), holder.replyUsersImage);
            ImageLoaderSingleton.getInstance(context).getImageLoader().get(thumbPath, listener);
        }
        holder.replyContent.setText(replyVO.getReplyContent());
        // Display name falls back from nickname to user name to phone number, taking the first
        // non-empty one.
        if (!CommonUtil.isEmpty(replyVO.getUserNiceName())) {
            holder.replyUserName.setText(replyVO.getUserNiceName());
        } else if (!CommonUtil.isEmpty(replyVO.getUserName())) {
            holder.replyUserName.setText(replyVO.getUserName());
        } else {
            holder.replyUserName.setText(replyVO.getUserTel());
        }
        holder.replyDate.setText(IntervalUtil.getInterval(replyVO.getReplyTime()));
        // Floors count down from the top: with count 10, position 0 shows floor 10 and position 9
        // shows floor 1.
        int lou = count - position;
        String floor = "第" + lou + "楼";
        holder.replyFloor.setText(floor);
        return view;
    }

    public static class ViewHolder {
        ImageView replyUsersImage;
        TextView replyUserName;
        TextView replyContent;
        TextView replyDate;
        TextView replyFloor;
        /**
         * Player of the latest voice binding; it is left in place when a later binding has no
         * voice, and stopped at the next bind.
         */
        Player player;
        SeekBar musicProgress;
        ImageView playBtn;
        /**
         * Play/pause toggle for this row, reset to true on every bind.
         */
        boolean flag;
        TextView voiceLength;
    }

    /**
     * Sizes a thumbnail from the row's addImage view, then for one to three images replaces that
     * with a quarter of the screen width less 40 pixels, square; for example a 1080 px screen
     * gives 1040 / 4 = 260 px. More than three images keep addImage's current size.
     */
    private ImageView createImageView(String imageURL, int imageCount, View view) {

        ImageView addImage = (ImageView) view.findViewById(R.id.addImage);
        int width = addImage.getWidth();
        int height = addImage.getHeight();
        if (imageCount == 1) {
            int relWidth = CommonUtil.getScreenWidth(context) - 40;
            width = relWidth / 4;
            height = relWidth / 4;

        } else if (imageCount == 2) {
            int relWidth = CommonUtil.getScreenWidth(context) - 40;
            width = relWidth / 4;
            height = relWidth / 4;
        } else if (imageCount == 3) {
            int relWidth = CommonUtil.getScreenWidth(context) - 40;
            width = relWidth / 4;
            height = relWidth / 4;
        }

        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.rightMargin = 20;
        imageView.setLayoutParams(params);

        // The same drawable serves as placeholder and error image, and the thumbnail variant of
        // the path is requested only when the path is non-empty.
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView, R.drawable.hui, R.drawable.hui);
        if (!CommonUtil.isEmpty(imageURL)) {
            imageURL = ImageUtil.getImageThumb(imageURL);
            ImageLoaderSingleton.getInstance(context).getImageLoader().get(imageURL, listener);
        } else {
            ImageLoaderSingleton.getInstance(context).getImageLoader().get(imageURL, listener);
        }
        return imageView;
    }

    /**
     * Opens the pager viewer with full URLs under the keys imgUrls and isLocalImage; every entry
     * is prefixed with the server base whatever isLocalImage says.
     */
    public void photoView(String[] imgUrls, boolean isLocalImage) {
        // prefix into a copy so repeated clicks do not prefix the shared array again
        String[] fullUrls = new String[imgUrls.length];
        for (int i = 0; i < imgUrls.length; i++) {
            fullUrls[i] = "https://app.server.example/" + imgUrls[i];
        }
        Intent intent = new Intent(context, ViewPagerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArray("imgUrls", fullUrls);
        bundle.putBoolean("isLocalImage", isLocalImage);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Formats epoch milliseconds as year, month, day, hour and minute in the pattern shown,
     * creating a new formatter on each call.
     */
    public String date(Long data) {
        Date d = new Date(data);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        return sdf.format(d);
    }

    /**
     * Shared by all rows: set when a clip starts, paused when a different row starts one, and
     * cleared when the row owning it is rebound.
     */
    Player currentPlayer;
}
