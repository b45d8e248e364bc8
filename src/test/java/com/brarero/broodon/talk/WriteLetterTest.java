package com.brarero.broodon.talk;

import static com.brarero.broodon.AppTestSupport.nextStarted;
import static com.brarero.broodon.AppTestSupport.screen;
import static com.brarero.broodon.AppTestSupport.waitFor;
import static com.brarero.broodon.ShellScreens.tap;
import static com.brarero.broodon.talk.LetterSteps.conversations;
import static com.brarero.broodon.talk.LetterSteps.letters;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.changniannian.broodon.R;

import com.brarero.broodon.AccountSteps;
import com.brarero.broodon.TestContacts;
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
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;


/** Writing letters: choosing a recipient, writing and sending, the preview, the older composer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstantScroller.class)
public class WriteLetterTest extends TwoFriends {
	/**
	 * Gives each test its own folder, removed after the test, so file names can repeat across
	 * tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The invite is recognised as a showing dialog that contains a positiveButton view; other
	 * dialogs lack that view.
	 */
	private static boolean inviteShows() {
		return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton) != null;
	}

	@Test
	public void chooseARecipient() throws Exception {
		final AddressListActvity list = Robolectric.buildActivity(AddressListActvity.class).setup().get();
		final ExpandableListView friends = (ExpandableListView) list.findViewById(R.id.list);
		waitFor("the friends", () -> friends.getExpandableListAdapter() != null);
		// Flat position 1 is the row after the first header; the assertions below show that it
		// selects the friend.
		friends.performItemClick(null, 1, 0);
		list.findViewById(R.id.rl_right).performClick();
		Intent write = nextStarted(list);
		assertEquals("NianNianActivity", screen(write));
		// A friend chosen from the list opens the composer in state 0. The other tests expect 1
		// for a contact or a number without an account, and 5 for one's own number.
		assertEquals(0, write.getIntExtra("state", -1));
		assertEquals("13900000002", ((FriendVO) write.getSerializableExtra("send")).getUserTel());

		// a typed number without an account: the invite dialog first
		list.findViewById(R.id.delete).performClick();
		((TextView) list.findViewById(R.id.content)).setText("13700000003");
		// The typed number has no account, so pressing on first shows the invite and starts
		// nothing until it is confirmed.
		list.findViewById(R.id.rl_right).performClick();
		waitFor("the invite", WriteLetterTest::inviteShows);
		assertNull(nextStarted(list));
		ShellScreens.confirm();
		write = nextStarted(list);
		assertEquals("NianNianActivity", screen(write));
		// A number without an account travels in friendContent, not in userTel.
		assertEquals("13700000003", ((FriendVO) write.getSerializableExtra("send")).getFriendContent());
	}

	/**
	 * With a bitmap the file is a PNG; otherwise it holds just its own name's bytes, which is
	 * enough for uploads that are not pictures.
	 */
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

	/**
	 * Builds the composer with the same extras the address list passes for a friend: a FriendVO
	 * holding the recipient's number and id, and state 0. It then types the content.
	 */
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

	/**
	 * Only the status code is read: 200 shows the server holds the uploaded file.
	 */
	private int fetch(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/" + path).openConnection();
		return c.getResponseCode();
	}

	/** A short video on the phone whose middle frame the thumbnailer can read. */
	private File video() throws Exception {
		File video = file("clip.mp4", null);
		// The metadata gives width 64, height 48 and a duration of 2000 ms. The frame is
		// registered at 1,000,000 µs, which is 1 s, the middle of the clip.
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		return video;
	}

	@Test
	public void writeAndSendALetterWithItsFiles() throws Exception {
		File photo = file("photo.png", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		File video = video();
		File voice = file("hello.amr", null);
		File song = file("song.mp3", null);
		DeviceMedia.install(song.getPath());
		// Every media source reports a duration of 3000 ms and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

		final NianNianActivity write = writeTo(friend, "见字如面");
		attach(write, R.id.picture, "从记|记中选择", new Intent().putExtra("imageVO", new ImageVO(1, "", photo.getPath() + "&", "")));
		attach(write, R.id.video, "从手机选择", new Intent().setData(Uri.fromFile(video)));
		attach(write, R.id.voice, "从记|记中选择", new Intent().putExtra("voiceVO", (Serializable) new VoiceVO(1, "", voice.getPath(), 3, "")));
		attach(write, R.id.music, "从记|记中选择", new Intent().putExtra("musicVO", new MusicVO(1, "", song.getPath(), "", "", "")));
		// The note button starts its picker directly, with no sheet. The note's text is appended
		// to the content: the typed text plus the note's text gives the string asserted below.
		write.findViewById(R.id.note).performClick();
		shadowOf(write).receiveResult(nextStarted(write), Activity.RESULT_OK,
				new Intent().putExtra("documentVO", new DocumentVO(1, "，一切安好", "", "")));
		write.findViewById(R.id.sendButton).performClick();
		waitFor("the letter to go", write::isFinishing);

		JSONObject letter = letters(friend, me).getJSONObject(0);
		assertEquals("见字如面，一切安好", letter.getString("content"));
		// No salutation was typed, so the stored one is the recipient's number followed by a
		// colon.
		assertEquals("13900000002:", letter.getString("salutation"));
		// No time was chosen, so the letter was sent at once.
		assertEquals(1, letter.getInt("isSend"));
		String[] images = letter.getString("image").split(",");
		assertEquals(1, images.length);
		// The thumbnail sits beside the image under the same name with "thumb_" before "image0".
		assertEquals(200, fetch(images[0].replace("image0", "thumb_image0")));
		// Strips the last path segment and keeps the directory, where the video's thumbnail is
		// expected. For example, "a/b/clip.mp4" becomes "a/b/".
		String dir = letter.getString("video").replaceAll("[^/]*$", "");
		assertEquals(200, fetch(dir + "videoThumb.jpg"));
		assertEquals(200, fetch(letter.getString("voice")));
		assertEquals(200, fetch(letter.getString("music")));
		assertEquals("邓丽君", letter.getString("musicArtist"));
	}

	/** Picks the moment in the composer's date popup (seconds are dropped). */
	private static void pickTime(Activity write, int button, Calendar when) {
		write.findViewById(button).performClick();
		View sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((DatePicker) sheet.findViewById(R.id.date_picker)).updateDate(when.get(Calendar.YEAR),
				when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		// The hour and minute are set one by one; seconds are never set, so only minute precision
		// reaches the composer.
		TimePicker time = (TimePicker) sheet.findViewById(R.id.time_picker);
		time.setCurrentHour(when.get(Calendar.HOUR_OF_DAY));
		time.setCurrentMinute(when.get(Calendar.MINUTE));
		sheet.findViewById(R.id.btn_confirm).performClick();
	}

	private static Calendar minutesFromNow(int minutes) {
		Calendar when = Calendar.getInstance();
		when.add(Calendar.MINUTE, minutes);
		return when;
	}

	/** Picks a mood in the popup of the mood button: 1-3 in the first row, 4-7 in the second. */
	private static void pickMood(Activity write, int button, int mood) {
		write.findViewById(button).performClick();
		View moods = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ViewGroup row = (ViewGroup) moods.findViewById(mood <= 3 ? R.id.parent : R.id.parent1);
		// For example, mood 4 is child 0 of the second row, and mood 2 is child 1 of the first.
		row.getChildAt(mood <= 3 ? mood - 1 : mood - 4).performClick();
	}

	@Test
	public void previewThenSendFromThePreview() throws Exception {
		NianNianActivity write = writeTo(friend, "等你开心时再看");
		pickMood(write, R.id.mood, 4);
		// the back key leaves the preview without sending
		write.findViewById(R.id.rl_right).performClick();
		TalkBrowseActivity left = ShellScreens.follow(write, TalkBrowseActivity.class);
		left.onBackPressed();
		// Hands the preview's result back to the composer, which must stay open after a back
		// press.
		ShellScreens.back(write, left);
		assertFalse(write.isFinishing());
		write.findViewById(R.id.rl_right).performClick();
		final TalkBrowseActivity preview = ShellScreens.follow(write, TalkBrowseActivity.class);
		assertTrue(ShellScreens.shows(preview, "等你开心时再看"));
		preview.findViewById(R.id.sendLayout).performClick();
		waitFor("the letter to go", preview::isFinishing);
		// Sending from the preview returns a result that makes the composer finish as well.
		ShellScreens.back(write, preview);
		assertTrue(write.isFinishing());

		// a mood letter waits for the friend's mood
		JSONObject letter = letters(me, friend).getJSONObject(0);
		assertEquals("等你开心时再看", letter.getString("content"));
		assertEquals(4, letter.getInt("mood"));
		// The stored letter has no isSend field, and the friend has no conversation yet.
		assertFalse(letter.has("isSend"));
		assertEquals(0, conversations(friend).length());
	}

	@Test
	public void theOlderComposerSendsTheSameWay() throws Exception {
		final TalkActivity talk = Robolectric.buildActivity(TalkActivity.class).setup().get();
		((TextView) talk.findViewById(R.id.contactUser)).setText("13900000002");
		((TextView) talk.findViewById(R.id.salutation)).setText("小美:");
		((TextView) talk.findViewById(R.id.content)).setText("老地方见");
		((TextView) talk.findViewById(R.id.signature)).setText("阿明");
		// Ten minutes ahead passes the composer's rule that the time must lie in the future.
		Calendar when = minutesFromNow(10);
		pickTime(talk, R.id.sendDateTimeButton, when);
		talk.findViewById(R.id.sendButton).performClick();
		waitFor("the letter to go", talk::isFinishing);

		JSONObject letter = letters(me, friend).getJSONObject(0);
		assertEquals("老地方见", letter.getString("content"));
		assertEquals("阿明", letter.getString("signature"));
		// Both values are cut to whole minutes by integer division by 60000, so a chosen 12:34:56
		// matches a stored 12:34:00.
		assertEquals(when.getTimeInMillis() / 60000, letter.getLong("sendTime") / 60000);
		assertFalse(letter.has("isSend"));
	}

	@Test
	public void theComposerNeedsSalutationContentSignatureAndALaterTime() throws Exception {
		// The checks run in order and each toasts at once: content, then salutation, then
		// signature, then time. Each field is filled before the next check is provoked.
		NianNianActivity write = writeTo(friend, "");
		write.findViewById(R.id.sendButton).performClick();
		assertEquals("您还未输入内容", AccountSteps.toast());
		((TextView) write.findViewById(R.id.content)).setText("在吗");
		((TextView) write.findViewById(R.id.salutation)).setText("");
		write.findViewById(R.id.sendButton).performClick();
		assertEquals("您还未输入称呼", AccountSteps.toast());
		((TextView) write.findViewById(R.id.salutation)).setText("小美:");
		((TextView) write.findViewById(R.id.signature)).setText("");
		write.findViewById(R.id.sendButton).performClick();
		assertEquals("您还未输入署名", AccountSteps.toast());
		((TextView) write.findViewById(R.id.signature)).setText("阿明");
		// The current minute is not later than now, so the preview is refused, nothing is started
		// and nothing is stored.
		pickTime(write, R.id.time, minutesFromNow(0));
		write.findViewById(R.id.rl_right).performClick();
		assertEquals("请选择大于当前的时间", AccountSteps.toast());
		assertNull(nextStarted(write));
		assertEquals(0, letters(me, friend).length());
	}

	/** The phone's SMS service, as far as splitting a text into parts needs it. */
	@Implements(TelephonyManager.class)
	public static class SmsService {
		@Implementation
		protected static Object getSmsService() throws Exception {
			// A dynamic proxy over the hidden ISms interface answers 1 for int methods, false for
			// boolean ones and null otherwise. That is all the text splitting asks of it.
			Class<?> sms = Class.forName("com.android.internal.telephony.ISms");
			return Proxy.newProxyInstance(sms.getClassLoader(), new Class<?>[] {sms},
					(proxy, method, args) -> method.getReturnType() == int.class ? 1
							: method.getReturnType() == boolean.class ? Boolean.FALSE : null);
		}
	}

	@Test
	@Config(shadows = SmsService.class)
	public void thePreviewInvitesThePhoneItWritesTo() throws Exception {
		// The stranger is given by number only, with state 1.
		NianNianActivity write = writeToTheStranger();
		write.findViewById(R.id.rl_right).performClick();
		TalkBrowseActivity preview = ShellScreens.follow(write, TalkBrowseActivity.class);
		preview.findViewById(R.id.sendLayout).performClick();
		waitFor("the invite", WriteLetterTest::inviteShows);
		// Confirming sends the invite as SMS parts, and the letter goes only after the phone
		// reports them sent.
		inviteInTwoParts();
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// The last part went to the stranger's number.
		assertEquals("13700000003", sms.getDestinationAddress());
		waitFor("the letter to go", preview::isFinishing);
		// Exactly one letter was stored, so the preview uploaded once.
		assertEquals(1, lettersToTheStranger());
	}

	/** The composer opened for a phone number that has no account, with the letter's text typed. */
	private static NianNianActivity writeToTheStranger() {
		FriendVO stranger = new FriendVO();
		stranger.setUserName("阿强");
		stranger.setFriendContent("13700000003");
		// State 1 and the number in friendContent are what the address list passes for a number
		// without an account.
		Intent intent = new Intent().putExtra("send", stranger).putExtra("state", 1);
		NianNianActivity write = Robolectric.buildActivity(NianNianActivity.class, intent).setup().get();
		((TextView) write.findViewById(R.id.content)).setText("下载后看信");
		return write;
	}

	/** Confirms the invite with a long text that goes in two parts; the phone reports each part sent. */
	private static void inviteInTwoParts() {
		((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).setText("下载后看信，".repeat(20));
		// The 120 characters set above exceed the 70 that one part holds in UCS-2, but fit into
		// two parts of 67.
		ShellScreens.confirm();
		for (int part = 0; part < 2; part++) {
			// Each ordered broadcast reports one part sent with RESULT_OK. Idling the main looper
			// lets the receivers run before the next report.
			RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent("SENT_SMS_ACTION"), null, null, null,
					Activity.RESULT_OK, null, null);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The letters to the invited phone, once a second upload, if one was started, has had time to land. */
	private int lettersToTheStranger() throws Exception {
		// Waits one second so that a second upload, if one was started, has landed before
		// counting. The stranger has no account, so otherUserId is "0" and the number identifies
		// them.
		Thread.sleep(1000);
		return LetterSteps.call("mm/message", "selfUserId", LetterSteps.id(me), "otherUserId", "0",
				"otherTel", "13700000003", "page", "1").getJSONArray("value").length();
	}

	@Test
	@Config(shadows = SmsService.class)
	public void bothComposersInviteAndSendOnce() throws Exception {
		NianNianActivity write = writeToTheStranger();
		write.findViewById(R.id.sendButton).performClick();
		waitFor("the invite", WriteLetterTest::inviteShows);
		inviteInTwoParts();
		waitFor("the letter to go", write::isFinishing);

		TalkActivity talk = Robolectric.buildActivity(TalkActivity.class).setup().get();
		((TextView) talk.findViewById(R.id.contactUser)).setText("13700000003");
		((TextView) talk.findViewById(R.id.content)).setText("下载后看信");
		pickTime(talk, R.id.sendDateTimeButton, minutesFromNow(10));
		talk.findViewById(R.id.sendButton).performClick();
		waitFor("the invite", WriteLetterTest::inviteShows);
		inviteInTwoParts();
		waitFor("the letter to go", talk::isFinishing);
		// Two letters mean each composer sent exactly once after its invite.
		assertEquals(2, lettersToTheStranger());
	}

	/** A photo from the notes library; the tests take it off the phone before the letter goes. */
	private File attachAPhoto(Activity write) throws Exception {
		// The file is returned so the caller can delete it; a missing photo makes the send fail
		// with the first toast.
		File photo = file("photo.png", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		attach(write, R.id.picture, "从记|记中选择", new Intent().putExtra("imageVO", new ImageVO(1, "", photo.getPath() + "&", "")));
		return photo;
	}

	/** Sending fails with the toast, and the button can be pressed again. */
	private static void failsAndCanBeTriedAgain(View send, String toast) throws Exception {
		assertTrue(send.isShown());
		send.performClick();
		AccountSteps.waitForToast(toast);
		// The button is enabled again after the failure, so a second press is possible.
		assertTrue(send.isEnabled());
	}

	@Test
	public void aFailedSendCanBeTriedAgain() throws Exception {
		NianNianActivity write = writeTo(friend, "照片随信");
		assertTrue(attachAPhoto(write).delete());
		// The first failure comes from the deleted photo. With the server stopped, the second try
		// fails with the connection toast instead.
		failsAndCanBeTriedAgain(write.findViewById(R.id.sendButton), "提交失败，请与管理员联系");
		server.stop();
		failsAndCanBeTriedAgain(write.findViewById(R.id.sendButton), "连接服务器异常");
	}

	@Test
	public void theOlderComposerCanTryAgain() throws Exception {
		TalkActivity talk = Robolectric.buildActivity(TalkActivity.class).setup().get();
		((TextView) talk.findViewById(R.id.contactUser)).setText("13900000002");
		((TextView) talk.findViewById(R.id.content)).setText("照片随信");
		pickTime(talk, R.id.sendDateTimeButton, minutesFromNow(10));
		assertTrue(attachAPhoto(talk).delete());
		failsAndCanBeTriedAgain(talk.findViewById(R.id.sendButton), "提交失败，请与管理员联系");
		server.stop();
		failsAndCanBeTriedAgain(talk.findViewById(R.id.sendButton), "连接服务器异常");
	}

	@Test
	public void thePreviewCanTryAgain() throws Exception {
		NianNianActivity write = writeTo(friend, "照片随信");
		File photo = attachAPhoto(write);
		write.findViewById(R.id.rl_right).performClick();
		TalkBrowseActivity preview = ShellScreens.follow(write, TalkBrowseActivity.class);
		// The photo is deleted after the preview opens, so it is the preview's own send that
		// fails.
		assertTrue(photo.delete());
		failsAndCanBeTriedAgain(preview.findViewById(R.id.sendLayout), "提交失败，请与管理员联系");
	}

	@Test
	public void aVideoTakenOffTheLetterIsNotSent() throws Exception {
		final NianNianActivity write = writeTo(friend, "视频下次给你");
		write.findViewById(R.id.video).performClick();
		tap(write, "从手机选择");
		// A cancelled pick with no data must attach nothing; the real video is attached next.
		shadowOf(write).receiveResult(nextStarted(write), Activity.RESULT_CANCELED, null);
		attach(write, R.id.video, "从手机选择", new Intent().setData(Uri.fromFile(video())));
		ViewGroup thumbnail = (ViewGroup) ((ViewGroup) write.findViewById(R.id.videoLayout)).getChildAt(0);
		// Child 1 of the thumbnail removes the video, so the letter is stored with an empty video
		// field.
		thumbnail.getChildAt(1).performClick();
		write.findViewById(R.id.sendButton).performClick();
		waitFor("the letter to go", write::isFinishing);
		assertEquals("", letters(friend, me).getJSONObject(0).getString("video"));
	}

	@Test
	public void aTypedRecipientMustBeAMobileNumber() throws Exception {
		AddressListActvity list = Robolectric.buildActivity(AddressListActvity.class).setup().get();
		list.findViewById(R.id.rl_right).performClick();
		// Pressing on with nothing typed or chosen gives the first toast; a seven-digit number is
		// refused as invalid.
		assertEquals("您还未输入或选择联系人", AccountSteps.toast());
		((TextView) list.findViewById(R.id.content)).setText("1390000");
		list.findViewById(R.id.rl_right).performClick();
		assertEquals("您输入的手机号非法", AccountSteps.toast());
		// one's own number writes to oneself
		((TextView) list.findViewById(R.id.content)).setText("13800000001");
		list.findViewById(R.id.rl_right).performClick();
		waitFor("the composer", () -> shadowOf(list).peekNextStartedActivity() != null);
		// One's own number opens the composer in state 5.
		assertEquals(5, nextStarted(list).getIntExtra("state", -1));
		View clear = list.findViewById(R.id.delete);
		assertTrue(clear.isShown());
		clear.performClick();
		// a number with an account goes straight on
		((TextView) list.findViewById(R.id.content)).setText("13900000002");
		list.findViewById(R.id.rl_right).performClick();
		waitFor("the composer", () -> shadowOf(list).peekNextStartedActivity() != null);
		Intent write = nextStarted(list);
		assertEquals("NianNianActivity", screen(write));
		assertEquals(0, write.getIntExtra("state", -1));
	}

	@Test
	public void aRecipientFromThePhonesContacts() throws Exception {
		// Installs a single phone contact, whose number belongs to the friend's account.
		TestContacts.install(new Object[] { "小美", "13900000002" });
		final AddressListActvity list = Robolectric.buildActivity(AddressListActvity.class).setup().get();
		list.findViewById(R.id.phonelist_tv).performClick();
		// a search before any tap finds the phone's contacts
		((TextView) list.findViewById(R.id.content)).setText("小美");
		View search = list.findViewById(R.id.search);
		assertTrue(search.isShown());
		search.performClick();
		ListView found = (ListView) list.findViewById(R.id.listview);
		assertTrue(found.isShown());
		assertEquals(1, found.getAdapter().getCount());
		View clear = list.findViewById(R.id.delete);
		assertTrue(clear.isShown());
		clear.performClick();
		// After the clear, tapping the first contact row fills the content field with the
		// contact's name.
		shadowOf((ListView) list.findViewById(R.id.contactList)).performItemClick(0);
		assertEquals("小美", ((TextView) list.findViewById(R.id.content)).getText().toString());
		list.findViewById(R.id.rl_right).performClick();
		waitFor("the composer", () -> shadowOf(list).peekNextStartedActivity() != null);
		Intent write = nextStarted(list);
		// A phone contact opens the composer in state 1, with its number in friendContent, even
		// though that number has an account.
		assertEquals(1, write.getIntExtra("state", -1));
		assertEquals("13900000002", ((FriendVO) write.getSerializableExtra("send")).getFriendContent());
	}
}
