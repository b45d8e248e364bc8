/*
 * Turns a mixed list of image, music, video, voice and document records into notes_cell rows, each
 * with a round thumbnail, a title and a date. getView reuses row views through a ViewHolder kept
 * in the view's tag. It picks the fields and the picture by the exact runtime class of each item.
 */
package com.brarero.broodon.notes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.controller.image.BitmapUtils;
import com.brarero.broodon.controller.image.CircleImageView;
import com.brarero.broodon.talk.VO.DocumentVO;
import com.brarero.broodon.talk.VO.ImageVO;
import com.brarero.broodon.talk.VO.MusicVO;
import com.brarero.broodon.talk.VO.VideoVO;
import com.brarero.broodon.talk.VO.VoiceVO;

import java.util.List;

public class NotesAdapter extends BaseAdapter {
	Context context;
	/**
	 * Stored as a raw List, so items come back as Object and getView tells them apart by class.
	 */
	List notesList;
	
	public NotesAdapter(Context context, List<NotesVO> notesList) {
		super();
		this.context = context;
		this.notesList = notesList;
	}

	@Override
	public int getCount() {
		return notesList.size();
	}

	@Override
	public Object getItem(int position) {
		return notesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A new row is inflated and its three views are looked up once; a reused row gets them
		// back from its tag.
		if (convertView == null) {

			// Adapter缓存机制的使用
			convertView = View.inflate(context, R.layout.notes_cell, null);
			viewHolder = new ViewHolder();

			viewHolder.noteThumbnail = (CircleImageView) convertView
					.findViewById(R.id.noteThumbnail);
			viewHolder.noteTitle = (TextView) convertView
					.findViewById(R.id.noteTitle);
			viewHolder.noteDate = (TextView) convertView
					.findViewById(R.id.noteDate);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();

		}
		Object item = getItem(position);
		// Class names are compared for equality, so only items whose class is exactly ImageVO
		// match here, not subclasses. An item that matches none of the five classes leaves a
		// reused row showing the previous item's text and picture.
		if (item.getClass().getName().equals(ImageVO.class.getName())) {
            ImageVO imageVO = (ImageVO)item;
            viewHolder.noteTitle.setText(imageVO.getImageDesc());
            viewHolder.noteDate.setText(imageVO.getCreateDate());
            try {
	            // Only the first path of an &-separated list is decoded, so "a.jpg&b.jpg" gives
	            // a.jpg. A file that cannot be decoded gives a null bitmap, and an exception is
	            // printed with the earlier picture left in place.
	            viewHolder.noteThumbnail
	            .setImageBitmap(BitmapFactory.decodeFile(imageVO.getImagePath().split("&")[0]));
            } catch (Exception e) {
            	e.printStackTrace();
			}
		}
		else if (item.getClass().getName().equals(MusicVO.class.getName()))
        {
            MusicVO musicVO = (MusicVO)item;
            viewHolder.noteTitle.setText(musicVO.getMusicDesc());
            viewHolder.noteDate.setText(musicVO.getCreateDate());
            // Music, voice and document rows use fixed drawables instead of reading a file.
            viewHolder.noteThumbnail.setImageResource(R.drawable.music_default_pic);
        }
		else if (item.getClass().getName().equals(VideoVO.class.getName()))
        {
            VideoVO videoVO = (VideoVO)item;
            viewHolder.noteTitle.setText(videoVO.getVideoDesc());
            viewHolder.noteDate.setText(videoVO.getCreateDate());
            try {
            	
	            // Builds a 90 by 90 MICRO_KIND thumbnail from the first &-separated video path; on
	            // failure it logs the error and the old picture stays.
	            Bitmap videoThumbnail = BitmapUtils.getVideoThumbnail(videoVO.getVideoPath().split("&")[0], 90, 90,  MediaStore.Images.Thumbnails.MICRO_KIND);
	            viewHolder.noteThumbnail.setImageBitmap(videoThumbnail);
            } catch (Exception e) {
            	e.printStackTrace();
            	Log.d("exception", e.getMessage());
			}
		}
		else if (item.getClass().getName().equals(VoiceVO.class.getName()))
        {
            VoiceVO voiceVO = (VoiceVO)item;
            viewHolder.noteTitle.setText(voiceVO.getVoiceDesc());
            viewHolder.noteDate.setText(voiceVO.getCreateDate());
            viewHolder.noteThumbnail.setImageResource(R.drawable.voice_default_pic);
            
        }
		else if (item.getClass().getName().equals(DocumentVO.class.getName()))
        {
            DocumentVO cocumentVO = (DocumentVO)item;
            viewHolder.noteTitle.setText(cocumentVO.getDocDesc());
            viewHolder.noteDate.setText(cocumentVO.getCreateDate());
            viewHolder.noteThumbnail.setImageResource(R.drawable.document_default_pic);
        }

		return convertView;
	}
	public static class ViewHolder {
		CircleImageView noteThumbnail;
		TextView noteTitle;		
		TextView noteDate;
	}
	
}
