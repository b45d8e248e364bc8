package com.brarero.broodon.talk;

import static com.brarero.broodon.AppTestSupport.nextStarted;
import static com.brarero.broodon.AppTestSupport.screen;
import static com.brarero.broodon.AppTestSupport.waitFor;
import static com.brarero.broodon.ShellScreens.tap;
import static com.brarero.broodon.talk.LetterSteps.befriend;
import static com.brarero.broodon.talk.LetterSteps.letters;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.AccountSteps;
import com.brarero.broodon.InstantScroller;
import com.brarero.broodon.ShellScreens;
import com.brarero.broodon.addressBook.friend.FriendVO;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.notes.DeviceMedia;
import com.brarero.broodon.talk.VO.DocumentVO;
import com.brarero.broodon.talk.VO.ImageVO;
import com.brarero.broodon.talk.VO.MusicVO;
import com.brarero.broodon.talk.VO.VoiceVO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

import standin.StandInServer;

/** Letters a-d: choosing a recipient, writing and sending, the preview, the older composer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstantScroller.class)
public class WriteLetterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private StandInServer server;
	private UserAndExtendsVO friend;
	private UserAndExtendsVO me;

	@Before
	public void twoFriends() throws Exception {
		server = AccountSteps.startServer();
		friend = ShellScreens.signUp("13900000002");
		me = ShellScreens.signUp("13800000001");
		befriend(me, friend);
	}

	@After
	public void stopServer() {
		AccountSteps.stopServer(server);
	}

	private static boolean inviteShows() {
		return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton) != null;
	}

	@Test
	public void chooseARecipient() throws Exception {
		final AddressListActvity list = Robolectric.buildActivity(AddressListActvity.class).setup().get();
		final ExpandableListView friends = (ExpandableListView) list.findViewById(R.id.list);
		waitFor("the friends", () -> friends.getExpandableListAdapter() != null);
		friends.performItemClick(null, 1, 0);
		list.findViewById(R.id.rl_right).performClick();
		Intent write = nextStarted(list);
		assertEquals("NianNianActivity", screen(write));
		assertEquals(0, write.getIntExtra("state", -1));
		assertEquals("13900000002", ((FriendVO) write.getSerializableExtra("send")).getUserTel());

		// a typed number without an account: the invite dialog first
		list.findViewById(R.id.delete).performClick();
		((TextView) list.findViewById(R.id.content)).setText("13700000003");
		list.findViewById(R.id.rl_right).performClick();
		waitFor("the invite", WriteLetterTest::inviteShows);
		assertNull(nextStarted(list));
		ShellScreens.confirm();
		write = nextStarted(list);
		assertEquals("NianNianActivity", screen(write));
		assertEquals("13700000003", ((FriendVO) write.getSerializableExtra("send")).getFriendContent());
	}

	private File file(String name, Bitmap picture) throws Exception {
		File file = new File(folder.newFolder(), name);
		FileOutputStream out = new FileOutputStream(file);
		if (picture != null) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		} else {
			out.write(name.getBytes());
		}
		out.close();
		return file;
	}

	private NianNianActivity writeTo(UserAndExtendsVO to, String content) {
		FriendVO send = new FriendVO();
		send.setUserTel(to.getUsers().getUserTel());
		send.setFriendId(to.getUsers().getUserId());
		Intent intent = new Intent().putExtra("send", send).putExtra("state", 0);
		NianNianActivity write = Robolectric.buildActivity(NianNianActivity.class, intent).setup().get();
		((TextView) write.findViewById(R.id.content)).setText(content);
		return write;
	}

	/** Taps the media button, chooses the sheet's entry and hands back what the picker returns. */
	private static Intent attach(Activity write, int button, String choice, Intent result) {
		write.findViewById(button).performClick();
		tap(write, choice);
		Intent pick = nextStarted(write);
		shadowOf(write).receiveResult(pick, Activity.RESULT_OK, result);
		return pick;
	}

	private int fetch(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/" + path).openConnection();
		return c.getResponseCode();
	}

	@Test
	public void writeAndSendALetterWithItsFiles() throws Exception {
		Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		File photo = file("photo.png", frame);
		File video = file("clip.mp4", null);
		File voice = file("hello.amr", null);
		File song = file("song.mp3", null);
		DeviceMedia.install(song.getPath());
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1000000, frame);

		final NianNianActivity write = writeTo(friend, "见字如面");
		attach(write, R.id.picture, "从记|记中选择", new Intent().putExtra("imageVO", new ImageVO(1, "", photo.getPath() + "&", "")));
		attach(write, R.id.video, "从手机选择", new Intent().setData(Uri.fromFile(video)));
		attach(write, R.id.voice, "从记|记中选择", new Intent().putExtra("voiceVO", (Serializable) new VoiceVO(1, "", voice.getPath(), 3, "")));
		attach(write, R.id.music, "从记|记中选择", new Intent().putExtra("musicVO", new MusicVO(1, "", song.getPath(), "", "", "")));
		write.findViewById(R.id.note).performClick();
		shadowOf(write).receiveResult(nextStarted(write), Activity.RESULT_OK,
				new Intent().putExtra("documentVO", new DocumentVO(1, "，一切安好", "", "")));
		write.findViewById(R.id.sendButton).performClick();
		waitFor("the letter to go", write::isFinishing);

		JSONObject letter = letters(friend, me).getJSONObject(0);
		assertEquals("见字如面，一切安好", letter.getString("content"));
		assertEquals("13900000002:", letter.getString("salutation"));
		assertEquals(1, letter.getInt("isSend"));
		String[] images = letter.getString("image").split(",");
		assertEquals(1, images.length);
		assertEquals(200, fetch(images[0].replace("image0", "thumb_image0")));
		String dir = letter.getString("video").replaceAll("[^/]*$", "");
		assertEquals(200, fetch(dir + "videoThumb.jpg"));
		assertEquals(200, fetch(letter.getString("voice")));
		assertEquals(200, fetch(letter.getString("music")));
		assertEquals("邓丽君", letter.getString("musicArtist"));
	}
}
