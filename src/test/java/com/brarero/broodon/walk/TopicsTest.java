/*
 * Robolectric tests that drive the topics tab, a topic's screen (DotDetailsActivity) and the reply
 * screen (commentsActivity) against a StandInServer started in a fresh temporary folder for each
 * test. Setup signs one user up and fakes the device: every media clip lasts 3000 ms, external
 * storage is mounted, MediaStore calls reach DeviceMedia and a camera activity answers the capture
 * intent. The reply helper posts straight to the server to seed comments before a screen loads.
 * open, replyScreen, addPhoto, recordVoice and send walk the screens in the order a user would,
 * ending with the reply screen's result going back to the topic. The tests count on topics 1 to 4
 * having no comments until seeded, and on replies to topic 99 being refused.
 */
package com.brarero.broodon.walk;

import static com.brarero.broodon.AppTestSupport.idleFor;
import static com.brarero.broodon.AppTestSupport.nextStarted;
import static com.brarero.broodon.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.InstantScroller;
import com.brarero.broodon.ShellScreens;
import com.brarero.broodon.base.AppContext;
import com.brarero.broodon.notes.document.DocumentSelectActivity;
import com.brarero.broodon.talk.BaseMainActivity;
import com.brarero.broodon.talk.service.DocumentService;
import com.brarero.broodon.util.FormFile;
import com.brarero.broodon.notes.DeviceMedia;
import com.brarero.broodon.util.HttpRequester;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/** Topics: the list and carousel, a topic's comments and like, a reply with photos, voice and a note. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstantScroller.class)
public class TopicsTest {
	/**
	 * Gives each test a new directory, deleted by JUnit afterwards, for the server's data and the
	 * test's picture files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private StandInServer server;
	/**
	 * Id of the account signed up in setup; reply() posts the seeded comments under it.
	 */
	private int me;

	@Before
	public void signedInWithACameraAndACard() throws Exception {
		server = StandInServer.start(0, folder.newFolder());
		// Set before any screen is built, so the screens' requests go to this test's server.
		System.setProperty("broodon.server", server.baseUrl());
		// Signs up through the app's own screens; only the returned user id is kept, for reply().
		me = ShellScreens.signUp("13900000008").getUsers().getUserId();
		// Every clip reports 3000 ms, which the topic shows as "00:03" and which the seek test
		// halves to 1500 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Mounted so the camera choice works; one test switches to MEDIA_REMOVED to see the
		// missing-card toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Routes content calls for the MediaStore authority to DeviceMedia.
		Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
		// Registered so the package manager finds an activity for ACTION_IMAGE_CAPTURE; addPhoto
		// then takes that intent from the started activities.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.android.camera";
		camera.activityInfo.name = "com.android.camera.Camera";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
	}

	@After
	public void stopServer() {
		// Cleared so a later test class does not reach this stopped server through a stale
		// address.
		System.clearProperty("broodon.server");
		server.stop();
	}

	/**
	 * The cast throws ClassCastException if the view is not a TextView, and a missing id gives a
	 * NullPointerException, so a wrong id fails the test right at the lookup.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/**
	 * Counts the children of a row's or the reply screen's imageLayout, which the tests read as
	 * one per attached photo.
	 */
	private static int thumbnails(View row) {
		return ((ViewGroup) row.findViewById(R.id.imageLayout)).getChildCount();
	}

	/** The topic screen, once its comments and like count are in. */
	private static DotDetailsActivity open(Intent intent) throws Exception {
		// setup() takes the screen through create, start and resume, and idleFor then runs a
		// second of queued work. The wait checks both the comment adapter and the like count,
		// since either may be filled first and the callers read both.
		final DotDetailsActivity topic = Robolectric.buildActivity(DotDetailsActivity.class, intent).setup().get();
		idleFor(1000);
		waitFor("the comments", () -> topic.commentList.getAdapter() != null && !text(topic, R.id.topic_zan).isEmpty());
		return topic;
	}

	private static DotDetailsActivity open(int topicId) throws Exception {
		return open(new Intent(RuntimeEnvironment.getApplication(), DotDetailsActivity.class).putExtra("topicId", topicId));
	}

	/** Scrolls to the bottom of the page and drags it up, for the next page. */
	private static void pullUp(PullToRefreshScrollView view) {
		ScrollView page = view.getRefreshableView();
		// Scrolling by the content's height puts the page at its bottom, so the pull-to-refresh
		// view may start a pull from the end.
		page.scrollTo(0, page.getChildAt(0).getHeight());
		long t = SystemClock.uptimeMillis();
		// All events share one time t. The finger goes from y 800 to 200 in 15 moves of 40 px. The
		// 600 px halved by the pull friction is 300 px, past the 60 dp footer at default density,
		// so the release starts loading the next page.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 800, 0));
		for (int y = 760; y >= 200; y -= 40) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 200, 0));
	}

	/** Drags the page down from its top, to reload it. */
	private static void pullDown(PullToRefreshScrollView view) {
		// At the top the view may start a pull from the start; the drag then runs from y 200 to
		// 800, the mirror of pullUp.
		view.getRefreshableView().scrollTo(0, 0);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		for (int y = 240; y <= 800; y += 40) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 800, 0));
	}

	/** A reply posted the way the topic screen posts it. */
	private void reply(int topicId, String content, FormFile... files) throws Exception {
		// The same three fields the reply screen sends; assertTrue fails the test if the post does
		// not go through.
		Map<String, String> params = new HashMap<String, String>();
		params.put("topicId", "" + topicId);
		params.put("replyContent", content);
		params.put("userId", "" + me);
		assertTrue(HttpRequester.post("http://app.example//ReplySevlet", params, files));
	}

	private static File picture(File file) throws Exception {
		// mkdirs lets the file go in a folder that does not exist yet, such as the one under the
		// reply screen's photoUri.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// A 64×48 ARGB bitmap written as PNG, a lossless format that ignores the quality of 100.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** Takes a photo ("拍照") or picks one from the album on the reply screen. */
	private static void addPhoto(commentsActivity reply, String source) throws Exception {
		// Taps the picture button, picks the source in the dialog by its text and takes the intent
		// the screen started.
		reply.findViewById(R.id.picture).performClick();
		ShellScreens.tap(reply, source);
		Intent started = nextStarted(reply);
		// The camera result carries no data, so the photo must already be written at photoUri, the
		// path the screen chose for the camera. The album result instead names a PNG in the cache
		// dir by its file Uri.
		if (source.equals("拍照")) {
			picture(new File(reply.photoUri.getPath()));
			shadowOf(reply).receiveResult(started, Activity.RESULT_OK, null);
		} else {
			File album = picture(File.createTempFile("album", ".png", reply.getCacheDir()));
			shadowOf(reply).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(album)));
		}
	}

	/** Records a voice clip with the recorder sheet. */
	private static void recordVoice(commentsActivity reply) {
		reply.findViewById(R.id.voice).performClick();
		// The recorder sheet opens as a popup window, so it is found as the application's latest
		// one.
		View sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		sheet.findViewById(R.id.record_image_btn).performClick();
		sheet.findViewById(R.id.record_image_btn).performClick();
		sheet.findViewById(R.id.complete_btn).performClick();
	}

	/** Opens the reply screen from the topic. */
	private static commentsActivity replyScreen(DotDetailsActivity topic, String text) {
		// The reply screen is taken from the intent the topic started; its text is set before any
		// attachments are added.
		topic.findViewById(R.id.clickcomment).performClick();
		commentsActivity reply = ShellScreens.follow(topic, commentsActivity.class);
		((TextView) reply.findViewById(R.id.comment_area)).setText(text);
		return reply;
	}

	/** Sends the reply and hands it back to the topic. */
	private static void send(DotDetailsActivity topic, commentsActivity reply) {
		// Tapping send finishes the reply screen with its result; back then hands that result to
		// the topic screen.
		reply.findViewById(R.id.bnt_send_comment).performClick();
		ShellScreens.back(topic, reply);
	}

	@Test
	public void theTopicsTabListsTopicsWithACarouselAndOpensThem() throws Exception {
		BaseMainActivity main = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
		// Switches the main screen to the topics tab before the list is read.
		main.findViewById(R.id.rb_walk).performClick();
		idleFor(100);
		final ListView list = (ListView) main.findViewById(R.id.listView);
		// Six rows are expected from the server's topic list.
		waitFor("the topics", () -> list.getAdapter() != null && list.getChildCount() == 6);
		View row = list.getChildAt(1);
		assertEquals("【活】", text(row, R.id.topicType));
		assertEquals("给十年后的自己写一封信", text(row, R.id.topicTitle));
		assertEquals("Broodon小编", text(row, R.id.topicInitiator));
		assertEquals("2016-03-05 10:30", text(row, R.id.topicDate));
		assertEquals("【话】", text(list.getChildAt(0), R.id.topicType));

		// Five dots, one per carousel page; only the current page's dot is enabled.
		ViewGroup dots = (ViewGroup) main.findViewById(R.id.dot_layout);
		assertEquals(5, dots.getChildCount());
		assertTrue(dots.getChildAt(0).isEnabled() && !dots.getChildAt(1).isEnabled());
		ViewPager carousel = (ViewPager) main.findViewById(R.id.viewPager);
		// The pager's items repeat the five pages, so item 6 shows page 6 mod 5 = 1 and the
		// enabled dot moves from 0 to 1.
		carousel.setCurrentItem(6, false);
		assertTrue(dots.getChildAt(1).isEnabled() && !dots.getChildAt(0).isEnabled());
		View page = ShellScreens.withText(carousel, "给十年后的自己写一封信").get(0);
		// The title's text view has no click listener of its own; walking up the parents finds the
		// page view that has one.
		while (!page.hasOnClickListeners()) {
			page = (View) page.getParent();
		}
		page.performClick();
		// That page is topic 2, passed on as the topicId extra.
		assertEquals(2, nextStarted(main).getIntExtra("topicId", 0));

		// Position 5 is the last of the six rows; its topic is opened and its title and intro
		// checked.
		shadowOf(list).performItemClick(5);
		DotDetailsActivity topic = open(nextStarted(main));
		assertEquals("一起晒晒家乡的美食", text(topic, R.id.title_comment_c));
		assertEquals("拍一张家乡的美食，说说它的故事。", text(topic, R.id.topic_top));
	}

	@Test
	public void aTopicShowsItsCommentsPageByPageAndTogglesTheLike() throws Exception {
		// Reply 1 carries one image part and one voice part, so the oldest comment has media;
		// replies 2 to 12 are text only.
		FormFile image = new FormFile("image0.jpg", picture(folder.newFile("p.jpg")), "1.image", "application/octet-stream");
		FormFile voice = new FormFile("voice1.amr", folder.newFile("v.amr"), "1.voice", "application/octet-stream");
		reply(1, "回复1", image, voice);
		for (int i = 2; i <= 12; i++) {
			reply(1, "回复" + i);
		}
		DotDetailsActivity topic = open(1);
		// countarc shows all 12 replies, but only a first page of 10 rows is listed, newest first,
		// so row 0 is floor 12.
		assertEquals("12", text(topic, R.id.countarc));
		final ListView comments = topic.commentList;
		assertEquals(10, comments.getChildCount());
		assertEquals("第12楼", text(comments.getChildAt(0), R.id.comment_floor));
		assertEquals("回复12", text(comments.getChildAt(0), R.id.comment_content));

		// Pulling up loads the next page: the 2 remaining replies bring the list to 12 rows, the
		// last being floor 1.
		pullUp((PullToRefreshScrollView) topic.findViewById(R.id.sloo));
		idleFor(1000);
		waitFor("the second page", () -> comments.getChildCount() == 12);
		View first = comments.getChildAt(11);
		assertEquals("第1楼", text(first, R.id.comment_floor));
		// One thumbnail for its image, and the voice row shows the 3000 ms clip as "00:03".
		assertEquals(1, thumbnails(first));
		assertEquals(View.VISIBLE, first.findViewById(R.id.voiceLayout).getVisibility());
		assertEquals("00:03", text(first, R.id.voiceLength));
		// Starts playback, then drags the seek bar from x 0 to half its width; half of 3000 ms is
		// 1500, checked within 300 ms.
		first.findViewById(R.id.online_play).performClick();
		SeekBar bar = (SeekBar) first.findViewById(R.id.music_progress);
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, bar.getWidth() / 2, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth() / 2, 5, 0));
		idleFor(10);
		assertEquals(1500, topic.dotAdapter.currentPlayer.mediaPlayer.getCurrentPosition(), 300);

		// The like starts at 0. The first tap makes it 1 with the pressed hand, a reopened screen
		// shows the same, and a second tap takes it back to 0 with the normal hand.
		assertEquals("0", text(topic, R.id.topic_zan));
		like(topic, "1", R.drawable.zan_icon_press_03);
		DotDetailsActivity again = open(1);
		assertEquals("1", text(again, R.id.topic_zan));
		assertEquals(R.drawable.zan_icon_press_03, shadowOf(again.zan_hand.getBackground()).getCreatedFromResId());
		like(again, "0", R.drawable.zan_icon_normal);
	}

	/** Taps the like and waits for the count and the hand it should show. */
	private static void like(final DotDetailsActivity topic, final String count, int hand) throws Exception {
		// waitFor polls until the count text matches; the hand is checked by the resource id its
		// background drawable was created from.
		topic.findViewById(R.id.zan_big).performClick();
		waitFor("the like count " + count, () -> count.equals(text(topic, R.id.topic_zan)));
		assertEquals(hand, shadowOf(topic.zan_hand.getBackground()).getCreatedFromResId());
	}

	@Test
	public void aReplyWithPhotosVoiceAndANoteShowsInTheTopic() throws Exception {
		// Saves one note in the app database, for the note picker to list at position 0.
		DocumentService.saveDocument(((AppContext) RuntimeEnvironment.getApplication()).getDatabase(), "", "我想念外婆", "2024-01-01 08:00:00");
		final DotDetailsActivity topic = open(2);
		commentsActivity reply = replyScreen(topic, "");
		// With empty text the send is refused with a toast, and the same reply screen is used on.
		reply.findViewById(R.id.bnt_send_comment).performClick();
		assertEquals("评论不能为空", ShadowToast.getTextOfLatestToast());

		// Picking the note fills the reply text with the note's content.
		reply.findViewById(R.id.note).performClick();
		DocumentSelectActivity notes = ShellScreens.follow(reply, DocumentSelectActivity.class);
		shadowOf((ListView) notes.findViewById(R.id.documentListView)).performItemClick(0);
		ShellScreens.back(reply, notes);
		assertEquals("我想念外婆", text(reply, R.id.comment_area));
		// One camera photo and one album photo, then a voice clip, all on the same reply.
		addPhoto(reply, "拍照");
		addPhoto(reply, "从相册选择");
		recordVoice(reply);
		send(topic, reply);

		// Topic 2 had no comments, so this reply is floor 1, with two thumbnails and a visible
		// voice row.
		waitFor("the reply", () -> topic.commentList.getChildCount() == 1);
		View row = topic.commentList.getChildAt(0);
		assertEquals("我想念外婆", text(row, R.id.comment_content));
		assertEquals("第1楼", text(row, R.id.comment_floor));
		assertEquals(2, thumbnails(row));
		assertEquals(View.VISIBLE, row.findViewById(R.id.voiceLayout).getVisibility());
	}

	@Test
	public void theReplyScreenTakesThreePhotosAndOneVoiceAndTheCameraNeedsACard() throws Exception {
		// Built on its own, without a topic screen, since only the reply screen's limits are
		// tested.
		commentsActivity reply = Robolectric.buildActivity(commentsActivity.class).setup().get();
		addPhoto(reply, "拍照");
		addPhoto(reply, "从相册选择");
		addPhoto(reply, "从相册选择");
		// A fourth photo is refused once three are attached.
		reply.findViewById(R.id.picture).performClick();
		assertEquals("最多选择3张图片", ShadowToast.getTextOfLatestToast());
		// A second voice clip is refused once one is recorded.
		recordVoice(reply);
		reply.findViewById(R.id.voice).performClick();
		assertEquals("只能有1段语音", ShadowToast.getTextOfLatestToast());

		// Tapping the second child of the second photo's frame removes that photo: 3 added, 1
		// removed, so the sent list later holds 2.
		ViewGroup photos = (ViewGroup) reply.findViewById(R.id.imageLayout);
		((ViewGroup) photos.getChildAt(1)).getChildAt(1).performClick();
		// With the card removed, choosing the camera only gives the missing-card toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		reply.findViewById(R.id.picture).performClick();
		ShellScreens.tap(reply, "拍照");
		assertEquals("内存卡不存在", ShadowToast.getTextOfLatestToast());
		((TextView) reply.findViewById(R.id.comment_area)).setText("两张");
		reply.findViewById(R.id.bnt_send_comment).performClick();
		// The result intent carries the photos under "imageUri" as a list whose first map holds
		// one entry per remaining photo.
		List<?> sent = (List<?>) shadowOf(reply).getResultIntent().getSerializableExtra("imageUri");
		assertEquals(2, ((Map<?, ?>) sent.get(0)).size());
	}

	@Test
	public void aSecondReplySendsOnlyItsOwnFilesAndARefusedReplySaysSo() throws Exception {
		// Topic 3 starts with no comments.
		final DotDetailsActivity topic = open(3);
		commentsActivity reply = replyScreen(topic, "有图");
		addPhoto(reply, "从相册选择");
		send(topic, reply);
		waitFor("the first reply", () -> topic.commentList.getChildCount() == 1);
		send(topic, replyScreen(topic, "没图"));
		waitFor("the second reply", () -> topic.commentList.getChildCount() == 2);
		// Newest first: the text-only second reply on row 0 has no thumbnails while the first
		// keeps its one, so the album photo is not sent again.
		assertEquals("没图", text(topic.commentList.getChildAt(0), R.id.comment_content));
		assertEquals(0, thumbnails(topic.commentList.getChildAt(0)));
		assertEquals(1, thumbnails(topic.commentList.getChildAt(1)));

		// The server refuses replies to topic 99; the screen still opens, and sending ends in the
		// "回帖失败" toast.
		DotDetailsActivity nowhere = open(99);
		send(nowhere, replyScreen(nowhere, "无处可回"));
		waitFor("the refusal", () -> "回帖失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void pullingDownReloadsTheCommentsAndALostReplySaysSo() throws Exception {
		// One reply before the screen opens and one after, so only a reload can show the second.
		reply(4, "第一条");
		final DotDetailsActivity topic = open(4);
		reply(4, "第二条");
		pullDown((PullToRefreshScrollView) topic.findViewById(R.id.sloo));
		idleFor(1000);
		// After the pull down the list has 2 rows, the newer "第二条" first and the older one as
		// floor 1.
		waitFor("the new reply", () -> topic.commentList.getChildCount() == 2);
		assertEquals("第二条", text(topic.commentList.getChildAt(0), R.id.comment_content));
		assertEquals("第1楼", text(topic.commentList.getChildAt(1), R.id.comment_floor));

		commentsActivity reply = replyScreen(topic, "断网");
		// With the server stopped the post fails: the toast appears and no dialog is left showing.
		server.stop();
		send(topic, reply);
		waitFor("the failure", () -> "回帖失败".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theKeyboardKeyAndATurnedScreenKeepTheReplyScreenWorking() throws Exception {
		// The keyboard's done action is fired on the text field; the rest of the test needs the
		// screen to keep working after it.
		ActivityController<commentsActivity> controller = Robolectric.buildActivity(commentsActivity.class).setup();
		((TextView) controller.get().findViewById(R.id.comment_area)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		controller.get().findViewById(R.id.picture).performClick();
		ShellScreens.tap(controller.get(), "拍照");
		// The camera intent is taken before recreate, and the photo is written at the old
		// instance's photoUri.
		Intent camera = nextStarted(controller.get());
		picture(new File(controller.get().photoUri.getPath()));
		commentsActivity reply = controller.recreate().get();
		// The result reaches the new instance, and its one thumbnail shows that it still knows
		// where the photo was written.
		shadowOf(reply).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(1, ((ViewGroup) reply.findViewById(R.id.imageLayout)).getChildCount());
	}
}
