/*
 * Drives the music screens end to end under Robolectric, against a media store that DeviceMedia
 * fills with one song file before each test. In the main test a song is picked through the system
 * content picker, described and saved on MusicAddActivity, then played, given a new description,
 * picked back out of MusicSelectActivity and deleted from the MusicActivity list. The other tests
 * cover a picker result with no data, a save with no description, and a file URI the store does
 * not hold. The list activity stays alive across the add and edit screens, and back() returns to
 * it so its refreshed rows can be checked.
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
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import cn.changniannian.broodon.R;

import com.brarero.broodon.talk.VO.MusicVO;
import com.brarero.broodon.talk.music.MusicActivity;
import com.brarero.broodon.talk.music.MusicAddActivity;
import com.brarero.broodon.talk.music.MusicSelectActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Music from the device's media store. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
	private String songPath;

	@Before
	public void deviceHoldsASong() throws Exception {
		// Three bytes are enough to make a real file at the path handed to DeviceMedia. The picked
		// song's saved path is later compared against this path.
		File song = new File(RuntimeEnvironment.getApplication().getFilesDir(), "song.mp3");
		FileOutputStream out = new FileOutputStream(song);
		out.write(new byte[] {1, 2, 3});
		out.close();
		songPath = song.getAbsolutePath();
		DeviceMedia.install(songPath);
		// Every source the shadow player is asked to prepare reports a duration of 215000 ms with
		// no preparation delay, so playback from the list can start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(215000, 0));
	}

	@Test
	public void addPlayEditPickAndDeleteASong() {
		MusicActivity list = Robolectric.buildActivity(MusicActivity.class).setup().get();
		tap(list, "添加音乐");
		Intent picker = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		// The picker answers with an Audio media URI whose id is 7. The add screen opened from
		// this result is expected to show the installed song's title and artist.
		shadowOf(list).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "7")));

		MusicAddActivity add = follow(list, MusicAddActivity.class);
		assertTrue(shows(add, "月亮代表我的心"));
		assertTrue(shows(add, "邓丽君"));
		type(add, R.id.music_desc, "妈妈爱听");
		tap(add, "保存");
		back(list, add);
		assertTrue(shows(list, "妈妈爱听"));
		assertTrue(shows(list, "月亮代表我的心"));

		// Starting playback swaps the row's controls, so the stop button becoming visible shows
		// that the row began playing.
		list.findViewById(R.id.bt_list_play).performClick();
		assertEquals(View.VISIBLE, list.findViewById(R.id.bt_list_stop).getVisibility());

		list.findViewById(R.id.iv_edit).performClick();
		MusicAddActivity edit = follow(list, MusicAddActivity.class);
		type(edit, R.id.music_desc, "爸爸爱听");
		tap(edit, "保存");
		back(list, edit);
		assertTrue(shows(list, "爸爸爱听"));
		// The edit replaces the description instead of adding a second row.
		assertFalse(shows(list, "妈妈爱听"));

		MusicSelectActivity select = Robolectric.buildActivity(MusicSelectActivity.class).setup().get();
		select.findViewById(R.id.radioImageView).performClick();
		// The select screen hands its choice back as a serializable musicVO extra. Its path
		// matching songPath shows that the path resolved from the store URI is the one that was
		// saved.
		MusicVO picked = (MusicVO) shadowOf(select).getResultIntent().getSerializableExtra("musicVO");
		assertEquals(songPath, picked.getMusicPath());
		assertEquals("邓丽君", picked.getMusicArtist());

		list.findViewById(R.id.tv_delete).performClick();
		// Deletion waits on a confirmation dialog, and the row is gone only after confirm().
		confirm();
		assertFalse(shows(list, "爸爸爱听"));
	}

	@Test
	public void aDescriptionAndAPickedFileAreNeeded() {
		MusicActivity list = Robolectric.buildActivity(MusicActivity.class).setup().get();
		tap(list, "添加音乐");
		// A RESULT_OK with no data intent must not open the add screen. Instead a toast asks for a
		// file and nothing else is started.
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertEquals("选择音乐文件", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(list).getNextStartedActivity());

		// The add screen is built directly with a musicPath extra, skipping the picker, so the
		// empty description is the only thing left to fail.
		MusicAddActivity add = Robolectric.buildActivity(MusicAddActivity.class,
				new Intent().putExtra("musicPath", songPath)).setup().get();
		tap(add, "保存");
		assertEquals("请输入音乐描述!", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
	}

	@Test
	public void aFileTheStoreDoesNotHoldShowsNoOtherSong() {
		MusicActivity list = Robolectric.buildActivity(MusicActivity.class).setup().get();
		tap(list, "添加音乐");
		File other = new File(RuntimeEnvironment.getApplication().getFilesDir(), "other.mp3");
		// other.mp3 is never written and is not in the store, so this file URI matches nothing.
		// The asserts check that the add screen does not fall back to showing the store's only
		// song.
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(other)));
		MusicAddActivity add = follow(list, MusicAddActivity.class);
		assertFalse(shows(add, "月亮代表我的心"));
		assertFalse(shows(add, "邓丽君"));
	}
}
