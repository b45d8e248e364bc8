/*
 * Drives photo notes (a description plus up to three pictures) through the list, the add and edit
 * screen, the picker and the full-screen viewer. Before each test, DeviceMedia is installed,
 * external storage is mounted and a camera activity is registered. takePhoto answers the capture
 * intent by writing a PNG to the file behind its EXTRA_OUTPUT Uri. pickPhoto answers the album
 * intent with a file Uri to a new PNG. The tests cover the add, edit, pick and delete cycle, the
 * checks made before saving, and the three-photo limit.
 */
package com.brarero.broodon.notes;

import static com.brarero.broodon.ShellScreens.back;
import static com.brarero.broodon.ShellScreens.confirm;
import static com.brarero.broodon.ShellScreens.follow;
import static com.brarero.broodon.ShellScreens.shows;
import static com.brarero.broodon.ShellScreens.tap;
import static com.brarero.broodon.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.photoview.ViewPagerActivity;
import com.brarero.broodon.talk.VO.ImageVO;
import com.brarero.broodon.talk.image.ImageActivity;
import com.brarero.broodon.talk.image.ImageAddActivity;
import com.brarero.broodon.talk.image.ImageSelectActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Photos with a description, from the camera and the album. */
@RunWith(RobolectricTestRunner.class)
public class ImageTest {

	@Before
	public void deviceHasACameraAndACard() {
		// Only the scan bookkeeping is needed here, so no song path is given.
		DeviceMedia.install(null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// An activity is registered for ACTION_IMAGE_CAPTURE so that the capture intent resolves
		// on the test package manager.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.android.camera";
		camera.activityInfo.name = "com.android.camera.Camera";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
	}

	/**
	 * Parent directories are made first because the output path from a scan may sit in a directory
	 * that does not exist yet; the 64-pixel width is what the viewer check later reads.
	 */
	private static void writePicture(File file) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Takes a photo with the camera the add screen opens. */
	private static void takePhoto(ImageAddActivity add) throws Exception {
		add.findViewById(R.id.addImage2).performClick();
		tap(add, "拍照");
		Intent camera = shadowOf(add).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The output Uri came from DeviceMedia's scan, so fileOf gives the path the screen
		// expects, and the picture must be on disk before the result arrives.
		writePicture(DeviceMedia.fileOf((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		// No data intent: the result is delivered without one, so the screen must take the photo
		// from the output file it asked for.
		shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** Picks a photo from the album the add screen opens. */
	private static void pickPhoto(ImageAddActivity add) throws Exception {
		File picture = File.createTempFile("album", ".png", add.getCacheDir());
		writePicture(picture);
		add.findViewById(R.id.addImage2).performClick();
		tap(add, "从相册选择");
		Intent album = shadowOf(add).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, album.getAction());
		// The album answers with the picture's file Uri as the result data.
		shadowOf(add).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
	}

	/**
	 * Counts the pictures of the first entry in imageLayout; the tests keep one entry at a time.
	 */
	private static int photos(Activity screen) {
		return ((ViewGroup) screen.findViewById(R.id.imageLayout)).getChildCount();
	}

	@Test
	public void addEditPickAndDeletePhotos() throws Exception {
		ImageActivity list = Robolectric.buildActivity(ImageActivity.class).setup().get();
		tap(list, "添加图片");
		ImageAddActivity add = follow(list, ImageAddActivity.class);
		takePhoto(add);
		pickPhoto(add);
		type(add, R.id.image_desc, "春游");
		tap(add, "保存");
		back(list, add);
		assertTrue(shows(list, "春游"));
		assertEquals(2, photos(list));

		list.findViewById(R.id.iv_edit).performClick();
		ImageAddActivity edit = follow(list, ImageAddActivity.class);
		assertEquals("春游", ((EditText) edit.findViewById(R.id.image_desc)).getText().toString());
		ViewGroup upload = (ViewGroup) edit.findViewById(R.id.uploadLayout2);
		// With two saved photos the upload area holds three children.
		assertEquals(3, upload.getChildCount());
		((FrameLayout) upload.getChildAt(0)).getChildAt(1).performClick();
		type(edit, R.id.image_desc, "秋游");
		tap(edit, "保存");
		back(list, edit);
		assertTrue(shows(list, "秋游"));
		assertEquals(1, photos(list));

		ImageSelectActivity select = Robolectric.buildActivity(ImageSelectActivity.class).setup().get();
		// addFrameLayout is hidden in the picker.
		assertEquals(View.GONE, select.findViewById(R.id.addFrameLayout).getVisibility());
		View thumbnail = select.findViewById(R.id.imageView);
		assertTrue(thumbnail.isShown());
		thumbnail.performClick();
		ViewPagerActivity viewer = follow(select, ViewPagerActivity.class);
		// Walks down from the content view to the first page; its child 1 is the ImageView checked
		// for the 64-pixel bitmap.
		ViewGroup page = (ViewGroup) ((ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(64, ((BitmapDrawable) ((ImageView) page.getChildAt(1)).getDrawable()).getBitmap().getWidth());
		select.findViewById(R.id.radioImageView).performClick();
		ImageVO picked = (ImageVO) shadowOf(select).getResultIntent().getSerializableExtra("imageVO");
		assertEquals("秋游", picked.getImageDesc());
		// imagePath holds paths joined by &, and the first one must still exist on disk.
		assertTrue(new File(picked.getImagePath().split("&")[0]).exists());

		list.findViewById(R.id.tv_delete).performClick();
		confirm();
		assertFalse(shows(list, "秋游"));
	}

	@Test
	public void aDescriptionAPhotoAndACardAreNeeded() throws Exception {
		ImageAddActivity add = Robolectric.buildActivity(ImageAddActivity.class).setup().get();
		tap(add, "保存");
		// Save checks the description first, then at least one photo, and stays open on either
		// refusal.
		assertEquals("请输入照片描述!", ShadowToast.getTextOfLatestToast());
		type(add, R.id.image_desc, "春游");
		tap(add, "保存");
		assertEquals("请至少选择一张照片!", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		// Storage is removed before 拍照 is chosen, so the screen refuses with a toast instead of
		// starting the camera.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		add.findViewById(R.id.addImage2).performClick();
		tap(add, "拍照");
		assertEquals("内存卡不存在", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void atMostThreePhotos() throws Exception {
		ImageAddActivity add = Robolectric.buildActivity(ImageAddActivity.class).setup().get();
		takePhoto(add);
		pickPhoto(add);
		takePhoto(add);
		View addButton = add.findViewById(R.id.addImage2);
		// Three photos hide the add button; removing one (child 1's child 1 control) shows it
		// again.
		assertEquals(View.GONE, addButton.getVisibility());
		ViewGroup upload = (ViewGroup) add.findViewById(R.id.uploadLayout2);
		((FrameLayout) upload.getChildAt(1)).getChildAt(1).performClick();
		assertEquals(View.VISIBLE, addButton.getVisibility());
		type(add, R.id.image_desc, "三张去一张");
		tap(add, "保存");
		// A new list screen sees the saved entry with the two remaining photos.
		assertEquals(2, photos(Robolectric.buildActivity(ImageActivity.class).setup().get()));
	}
}
