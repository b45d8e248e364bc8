/*
 * Edits the signed-in user's profile on MydatasActivity and saves it. Each save reopens a fresh
 * activity to prove that the values are read back from the stored user. pickBirthday drives the
 * birthday popup, and save submits, waits for the screen to finish, and returns the stored user.
 * The avatar tests pick an image with RegisterActivityTest.pickAvatar. They check the path the
 * server returns, then fetch the image and its thumbnail over HTTP, and finally stop the server to
 * make the upload fail.
 */
package com.brarero.broodon.mydatas;

import static com.brarero.broodon.AccountSteps.clickText;
import static com.brarero.broodon.AccountSteps.signUpAndLogIn;
import static com.brarero.broodon.AccountSteps.startServer;
import static com.brarero.broodon.AccountSteps.stopServer;
import static com.brarero.broodon.AccountSteps.type;
import static com.brarero.broodon.AccountSteps.waitForToast;
import static com.brarero.broodon.AppTestSupport.waitFor;
import static com.brarero.broodon.register.RegisterActivityTest.pickAvatar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.login.UserUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.StandInServer;

/** Editing the profile (u/update) and the avatar upload (UserUploadServlet). */
@RunWith(RobolectricTestRunner.class)
public class MydatasActivityTest {
	private StandInServer server;

	@Before
	public void start() throws Exception {
		server = startServer();
		signUpAndLogIn("13800000061", "secret1");
	}

	@After
	public void stop() {
		stopServer(server);
	}

	private static String text(MydatasActivity screen, int id) {
		// Reads the current text of any TextView on the screen by id.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Picks 1990-05-20 in the birthday popup, on the lunar tab when asked. */
	private static void pickBirthday(MydatasActivity screen, boolean lunar) {
		// The click goes to the parent row of the birthday label. That row opens a PopupWindow,
		// which is then fetched as the application's latest popup.
		assertTrue(((View) screen.findViewById(R.id.tv_remindDatetime).getParent()).performClick());
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		if (lunar) {
			popup.findViewById(R.id.tab_lunar).performClick();
		}
		((DatePicker) popup.findViewById(R.id.date_picker)).updateDate(1990, 4, 20);
		popup.findViewById(R.id.btn_confirm).performClick();
	}

	private static UserAndExtendsVO save(final MydatasActivity screen) throws Exception {
		View label = screen.findViewById(R.id.tv_title_right);
		assertTrue(label.isShown());
		assertTrue(label.performClick());
		// A save counts as done only when the screen finishes. If a save never finishes, waitFor
		// gives up with this description.
		waitFor("the profile to be saved", () -> screen.isFinishing());
		return UserUtil.getUser(RuntimeEnvironment.getApplication());
	}

	@Test
	public void nicknameSexAndBirthdaysAreSaved() throws Exception {
		MydatasActivity screen = Robolectric.buildActivity(MydatasActivity.class).setup().get();
		assertEquals("男", text(screen, R.id.sexType));
		// Masking with TYPE_MASK_CLASS drops the variation flags, so only the input class of the
		// email field is compared.
		assertEquals(InputType.TYPE_CLASS_TEXT,
				((TextView) screen.findViewById(R.id.email)).getInputType() & InputType.TYPE_MASK_CLASS);
		type(screen, R.id.userNicName2, "小念");
		// The sex row's parent opens a chooser, and clickText picks the option by its text
		// anywhere in the window.
		assertTrue(((View) screen.findViewById(R.id.sexType).getParent()).performClick());
		clickText(screen.getWindow().getDecorView(), "女");
		pickBirthday(screen, false);
		assertEquals("1990-05-20", text(screen, R.id.tv_remindDatetime));
		UserAndExtendsVO user = save(screen);
		assertEquals("小念", user.getUsers().getUserNicename());
		assertEquals(0, user.getUsers().getUserSex());
		assertEquals("1990-05-20", user.getUserExtends().getUserExtBirthday());
		assertEquals(Integer.valueOf(0), user.getUserExtends().getUserExtBirthdayType());

		screen = Robolectric.buildActivity(MydatasActivity.class).setup().get();
		assertEquals("女", text(screen, R.id.sexType));
		assertEquals("1990-05-20", text(screen, R.id.tv_remindDatetime));
		// On the lunar tab the same date is shown with the lunar prefix. The save keeps the plain
		// date and adds the lunar text as a separate field.
		pickBirthday(screen, true);
		String lunar = text(screen, R.id.tv_remindDatetime);
		assertTrue(lunar, lunar.startsWith("农历1990年"));
		user = save(screen);
		assertEquals(Integer.valueOf(1), user.getUserExtends().getUserExtBirthdayType());
		assertEquals(lunar, user.getUserExtends().getUserExtLunarBirthday());
		assertEquals("1990-05-20", user.getUserExtends().getUserExtBirthday());

		screen = Robolectric.buildActivity(MydatasActivity.class).setup().get();
		assertEquals(lunar, text(screen, R.id.tv_remindDatetime));
		// After a lunar save, reopening shows the lunar text and makes tv_lunar visible. The
		// nickname saved in the first round also appears in userNicName.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_lunar).getVisibility());
		assertEquals("小念", text(screen, R.id.userNicName));
	}

	@Test
	public void avatarUploadIsStoredAndBecomesUserImage() throws Exception {
		MydatasActivity screen = Robolectric.buildActivity(MydatasActivity.class).setup().get();
		pickAvatar(screen, R.id.userImg);
		type(screen, R.id.userNicName2, "小念");
		String image = save(screen).getUsers().getUserImage();
		// The saved user image is the server's relative path under uploadFiles/userInfo/, and the
		// same path is returned to the caller in "userImageUrl".
		assertTrue(image, image.startsWith("uploadFiles/userInfo/"));
		assertEquals(image, shadowOf(screen).getResultIntent().getStringExtra("userImageUrl"));
		assertEquals("小念", UserUtil.getUser(RuntimeEnvironment.getApplication()).getUsers().getUserNicename());
		int userId = UserUtil.getUser(RuntimeEnvironment.getApplication()).getUsers().getUserId();
		// The user id is appended straight after getUser with no separator, matching how the
		// server's route is called elsewhere in these tests.
		try (InputStream in = new URL(server.baseUrl() + "/u/getUser" + userId).openStream()) {
			JSONObject users = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
					.getJSONObject("value").getJSONObject("users");
			assertEquals(image, users.getString("userImage"));
		}
		// The thumbnail is looked up as thumb_ plus the stored file name. Equal bytes show that
		// the server stores the thumbnail with the same content as the full image.
		String name = image.substring("uploadFiles/userInfo/".length());
		try (InputStream full = new URL(server.baseUrl() + "/" + image).openStream();
				InputStream thumb = new URL(server.baseUrl() + "/uploadFiles/userInfo/thumb_" + name).openStream()) {
			assertArrayEquals(full.readAllBytes(), thumb.readAllBytes());
		}
	}

	@Test
	public void failedAvatarUploadIsReported() throws Exception {
		MydatasActivity screen = Robolectric.buildActivity(MydatasActivity.class).setup().get();
		pickAvatar(screen, R.id.userImg);
		// The server is stopped after the avatar is picked, so the upload fails, a toast reports
		// it, and the screen stays open.
		server.stop();
		View label = screen.findViewById(R.id.tv_title_right);
		assertTrue(label.isShown());
		assertTrue(label.performClick());
		waitForToast("提交失败，请与管理员联系");
		assertFalse(screen.isFinishing());
	}
}
