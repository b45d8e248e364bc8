/*
 * Drives the video screens end to end. VideoActivity lists entries, VideoAddActivity adds or edits
 * one, VideoRecordActivity records a clip, VideoSelectActivity picks one for a letter and
 * VideoSurfaceActivity plays it. The helpers share no state; each test builds its own activities.
 * The main test depends on its order: the entry it edits, picks and deletes is the one added
 * second from a local file, while the recorded one must survive the delete.
 */
package com.brarero.broodon.talk.video;

import static com.brarero.broodon.AppTestSupport.idleFor;
import static com.brarero.broodon.ShellScreens.back;
import static com.brarero.broodon.ShellScreens.confirm;
import static com.brarero.broodon.ShellScreens.follow;
import static com.brarero.broodon.ShellScreens.shows;
import static com.brarero.broodon.ShellScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.VideoView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.ShellScreens;
import com.brarero.broodon.talk.VO.VideoVO;
import com.brarero.broodon.talk.videoRecord.VideoRecordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Videos: record or choose one, describe, edit, pick for a letter, play and delete. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

	/**
	 * Down time and event time are both now, at point (10, 10) with no meta state. Sending
	 * separate down and up events lets the test hold the shoot button for a chosen time, which a
	 * click cannot do.
	 */
	private static void press(View button, int action) {
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
	}

	/** Holds the shoot button for three seconds on the recorder the add screen opens. */
	private static void record(VideoAddActivity add) {
		add.findViewById(R.id.addVideo).performClick();
		tap(add, "摄像");
		VideoRecordActivity recorder = follow(add, VideoRecordActivity.class);
		View shoot = recorder.findViewById(R.id.shoot_button);
		press(shoot, MotionEvent.ACTION_DOWN);
		// The 3000 ms between down and up is the length of the recording.
		idleFor(3000);
		press(shoot, MotionEvent.ACTION_UP);
		// A short idle lets the recorder post its result after the release.
		idleFor(100);
		assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
		assertTrue(new File(shadowOf(recorder).getResultIntent().getStringExtra("recordVideoPath")).exists());
		// Going back delivers the recorder's result to the add screen, which then shows the clip.
		back(add, recorder);
	}

	private static void describe(Activity add, String text) {
		((EditText) add.findViewById(R.id.video_desc)).setText(text);
	}

	/** The timeline entry showing the description. */
	private static View entry(Activity list, String desc) {
		// The first view showing the text is taken, and its parents are climbed until one holds
		// the edit icon, which is the whole row. If the text is not shown, get(0) throws.
		View view = ShellScreens.withText(list.getWindow().getDecorView(), desc).get(0);
		while (view.findViewById(R.id.iv_edit) == null) {
			view = (View) view.getParent();
		}
		return view;
	}

	private static int videos(Activity add) {
		// The layout holds one child besides the videos, so an empty add screen counts 0.
		return ((ViewGroup) add.findViewById(R.id.videoLayout)).getChildCount() - 1;
	}

	@Test
	public void recordChooseEditPickPlayAndDelete() throws Exception {
		VideoActivity list = Robolectric.buildActivity(VideoActivity.class).setup().get();
		tap(list, "添加视频");
		VideoAddActivity add = follow(list, VideoAddActivity.class);
		record(add);
		assertEquals(1, videos(add));
		// After one video the add button is hidden, so an entry holds at most one clip.
		assertEquals(View.GONE, add.findViewById(R.id.addVideo).getVisibility());
		describe(add, "海边");
		tap(add, "保存");
		back(list, add);
		assertTrue(shows(list, "海边"));

		// a video from the phone
		File clip = File.createTempFile("clip", ".mp4", list.getCacheDir());
		tap(list, "添加视频");
		add = follow(list, VideoAddActivity.class);
		add.findViewById(R.id.addVideo).performClick();
		tap(add, "从本地选择");
		Intent picker = shadowOf(add).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		// This delivers the file Uri as if the gallery had returned it for the pick request.
		shadowOf(add).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
		describe(add, "山顶");
		tap(add, "保存");
		back(list, add);
		assertTrue(shows(list, "山顶"));

		// Editing reopens the add screen filled with the saved description and its one video.
		entry(list, "山顶").findViewById(R.id.iv_edit).performClick();
		VideoAddActivity edit = follow(list, VideoAddActivity.class);
		assertEquals("山顶", ((EditText) edit.findViewById(R.id.video_desc)).getText().toString());
		assertEquals(1, videos(edit));
		describe(edit, "山顶日出");
		tap(edit, "保存");
		back(list, edit);
		assertTrue(shows(list, "山顶日出"));
		assertFalse(shows(list, "山顶"));

		// pick one for a letter, and play it from the picker
		VideoSelectActivity select = Robolectric.buildActivity(VideoSelectActivity.class).setup().get();
		assertEquals(View.GONE, select.findViewById(R.id.addFrameLayout).getVisibility());
		entry(select, "山顶日出").findViewById(R.id.imageView).performClick();
		VideoSurfaceActivity player = follow(select, VideoSurfaceActivity.class);
		// The player gets the picked file's own absolute path, unchanged.
		assertEquals(clip.getAbsolutePath(), player.getIntent().getStringExtra("videoPath"));
		// The VideoView is found by position, the first child of the first child of content, so a
		// change to the player's layout breaks this line.
		VideoView video = (VideoView) ((ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(clip.getAbsolutePath(), shadowOf(video).getVideoPath());
		assertTrue(video.isPlaying());
		// Tapping the description, unlike the thumbnail, picks the entry and returns it serialized
		// under "videoVO".
		tap(select, "山顶日出");
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		VideoVO picked = (VideoVO) shadowOf(select).getResultIntent().getSerializableExtra("videoVO");
		assertEquals("山顶日出", picked.getVideoDesc());
		assertEquals(clip.getAbsolutePath(), picked.getVideoPath());

		// delete it; the list screen then tells its caller that something changed
		entry(list, "山顶日出").findViewById(R.id.tv_delete).performClick();
		// confirm accepts the delete dialog; without it the entry stays.
		confirm();
		assertFalse(shows(list, "山顶日出"));
		assertTrue(shows(list, "海边"));
		tap(list, "返回");
		// After a delete, the list's back button returns isAddVideo set to true.
		assertTrue(shadowOf(list).getResultIntent().getBooleanExtra("isAddVideo", false));
	}

	@Test
	public void aClipHeldToTheLongestLengthIsKept() {
		VideoAddActivity add = Robolectric.buildActivity(VideoAddActivity.class).setup().get();
		add.findViewById(R.id.addVideo).performClick();
		tap(add, "摄像");
		VideoRecordActivity recorder = follow(add, VideoRecordActivity.class);
		View shoot = recorder.findViewById(R.id.shoot_button);
		assertEquals(View.VISIBLE, shoot.getVisibility());
		press(shoot, MotionEvent.ACTION_DOWN);
		// The button is never released, so the recorder must stop by itself and return a result
		// within 11000 ms.
		idleFor(11000);
		assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
		assertTrue(new File(shadowOf(recorder).getResultIntent().getStringExtra("recordVideoPath")).exists());
	}

	/** A gallery that finds no row for the picked video. */
	public static class EmptyGallery extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String sort) {
			// The cursor has only the DATA column and no rows, so any lookup of the picked Uri
			// comes back empty.
			return new MatrixCursor(new String[] {MediaStore.Video.Media.DATA});
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void aVideoTheGalleryCannotFindIsNotAdded() {
		// The authority "gallery" matches the content Uri the picker returns below.
		Robolectric.setupContentProvider(EmptyGallery.class, "gallery");
		VideoAddActivity add = Robolectric.buildActivity(VideoAddActivity.class).setup().get();
		assertEquals(View.VISIBLE, add.findViewById(R.id.addVideo).getVisibility());
		add.findViewById(R.id.addVideo).performClick();
		tap(add, "从本地选择");
		Intent picker = shadowOf(add).getNextStartedActivity();
		shadowOf(add).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/video/1")));
		assertEquals("视频没找到", ShadowToast.getTextOfLatestToast());
		assertEquals(0, videos(add));
	}

	@Test
	public void aDescriptionAndAVideoAreNeeded() {
		VideoAddActivity add = Robolectric.buildActivity(VideoAddActivity.class).setup().get();
		tap(add, "保存");
		// The description is checked before the video, so an empty form reports the missing text
		// first.
		assertEquals("请输入视频描述!", ShadowToast.getTextOfLatestToast());
		describe(add, "海边");
		tap(add, "保存");
		assertEquals("请至少选择一个视频!", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
	}
}
