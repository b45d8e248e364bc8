/*
 * Exercises voice recording under Robolectric. A recorder sheet popped up from RecordActivity
 * writes an .amr file that RecordAddActivity describes and saves; the row is then edited, picked
 * back through RecordSelectActivity and deleted. The full-screen RecordVoiceActivity is also
 * checked, since it returns its own recording as a result. The second test covers completing
 * without a recording, cancelling a finished one, and saving with no description.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import cn.changniannian.broodon.R;

import com.brarero.broodon.ShellScreens;
import com.brarero.broodon.talk.VO.VoiceVO;
import com.brarero.broodon.talk.record.RecordActivity;
import com.brarero.broodon.talk.record.RecordAddActivity;
import com.brarero.broodon.talk.record.RecordSelectActivity;
import com.brarero.broodon.talk.record.RecordVoiceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Voice recordings. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

	@Before
	public void playerKnowsEveryFile() {
		// Any source the shadow player prepares reports 3000 ms with no preparation delay, so any
		// path, including a fresh recording, can be prepared and played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	/** Opens the recorder sheet of a list screen and returns its view. */
	private static View recorder(Activity list) {
		tap(list, "录音");
		// The sheet is looked up through ShellScreens.popup() after the tap, so this helper only
		// works on a screen whose 录音 control opens it.
		return ShellScreens.popup();
	}

	@Test
	public void recordAddEditPickAndDelete() {
		RecordActivity list = Robolectric.buildActivity(RecordActivity.class).setup().get();
		View sheet = recorder(list);
		// The first click starts recording and the second stops it. Completing only after both
		// hands a finished file to the add screen.
		sheet.findViewById(R.id.record_image_btn).performClick();
		sheet.findViewById(R.id.record_image_btn).performClick();
		sheet.findViewById(R.id.complete_btn).performClick();

		RecordAddActivity add = follow(list, RecordAddActivity.class);
		// The path travels to the add screen as the voicePath extra and must name an existing .amr
		// file.
		String path = add.getIntent().getStringExtra("voicePath");
		assertTrue(path.endsWith(".amr") && new File(path).exists());
		type(add, R.id.voice_desc, "宝宝第一声");
		tap(add, "保存");
		back(list, add);
		assertTrue(shows(list, "宝宝第一声"));

		list.findViewById(R.id.iv_edit).performClick();
		RecordAddActivity edit = follow(list, RecordAddActivity.class);
		// Editing opens the add screen prefilled with the saved description, which is then
		// replaced.
		assertEquals("宝宝第一声", ((EditText) edit.findViewById(R.id.voice_desc)).getText().toString());
		type(edit, R.id.voice_desc, "宝宝会叫妈妈");
		tap(edit, "保存");
		back(list, edit);
		assertTrue(shows(list, "宝宝会叫妈妈"));
		assertFalse(shows(list, "宝宝第一声"));

		RecordSelectActivity select = Robolectric.buildActivity(RecordSelectActivity.class).setup().get();
		select.findViewById(R.id.radioImageView).performClick();
		VoiceVO picked = (VoiceVO) shadowOf(select).getResultIntent().getSerializableExtra("voiceVO");
		// The picked VoiceVO comes back as the serializable voiceVO extra and keeps the path
		// recorded at the start.
		assertEquals(path, picked.getVoicePath());

		list.findViewById(R.id.tv_delete).performClick();
		confirm();
		assertFalse(shows(list, "宝宝会叫妈妈"));

		RecordVoiceActivity full = Robolectric.buildActivity(RecordVoiceActivity.class).setup().get();
		full.findViewById(R.id.record_image_btn).performClick();
		full.findViewById(R.id.record_image_btn).performClick();
		full.findViewById(R.id.complete_btn).performClick();
		// The full-screen recorder answers with the path as the recordVoicePath result extra
		// instead of opening an add screen.
		String fullPath = shadowOf(full).getResultIntent().getStringExtra("recordVoicePath");
		assertTrue(fullPath.endsWith(".amr") && new File(fullPath).exists());
	}

	@Test
	public void cancelDropsTheRecordingAndADescriptionIsNeeded() {
		RecordActivity list = Robolectric.buildActivity(RecordActivity.class).setup().get();
		View sheet = recorder(list);
		// Completing a sheet that never recorded starts no activity.
		sheet.findViewById(R.id.complete_btn).performClick();
		assertNull(shadowOf(list).getNextStartedActivity());

		sheet = recorder(list);
		sheet.findViewById(R.id.record_image_btn).performClick();
		sheet.findViewById(R.id.record_image_btn).performClick();
		// After one start and stop, the voice folder under external storage holds exactly one
		// file, so the earlier empty completion left none behind.
		File[] before = new File(android.os.Environment.getExternalStorageDirectory(),
				list.getPackageName() + "/voice").listFiles();
		assertEquals(1, before.length);
		// Cancelling deletes the file just recorded and, as with the empty completion, opens
		// nothing.
		sheet.findViewById(R.id.cancle_btn).performClick();
		assertFalse(before[0].exists());
		assertNull(shadowOf(list).getNextStartedActivity());

		// Built with no voicePath extra, the add screen still refuses to save without a
		// description and stays open.
		RecordAddActivity add = Robolectric.buildActivity(RecordAddActivity.class).setup().get();
		tap(add, "保存");
		assertEquals("请输入语音描述!", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
	}
}
