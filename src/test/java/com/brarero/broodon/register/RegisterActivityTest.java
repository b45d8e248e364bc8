/*
 * Drives registration under Robolectric against a StandInServer that is started before each test
 * and stopped after it. RegisterActivity asks for an SMS code and checks the code and passwords;
 * CompleteDatesActivity then takes a number name, sex, optional email and avatar, and finishes the
 * account. Screens are chained by taking each started intent and building the next activity from
 * it, because Robolectric does not start activities on its own. The happy path ends by logging in
 * and comparing the server's stored avatar bytes with the picked file, while the other tests check
 * each validation toast and the resend countdown. pickAvatar and cancelCamera are public and
 * static so other tests can drive an avatar view the same way.
 */
package com.brarero.broodon.register;

import static com.brarero.broodon.AccountSteps.click;
import static com.brarero.broodon.AccountSteps.clickText;
import static com.brarero.broodon.AccountSteps.logIn;
import static com.brarero.broodon.AccountSteps.signUp;
import static com.brarero.broodon.AccountSteps.startServer;
import static com.brarero.broodon.AccountSteps.stopServer;
import static com.brarero.broodon.AccountSteps.toast;
import static com.brarero.broodon.AccountSteps.type;
import static com.brarero.broodon.AccountSteps.waitForToast;
import static com.brarero.broodon.AppTestSupport.idleFor;
import static com.brarero.broodon.AppTestSupport.nextStarted;
import static com.brarero.broodon.AppTestSupport.screen;
import static com.brarero.broodon.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.login.LoginActivity;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.login.UserVO;
import com.brarero.broodon.notes.DeviceMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import standin.StandInServer;

/** Registering (RegisterActivity, then CompleteDatesActivity). */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
	private StandInServer server;

	@Before
	public void start() throws Exception {
		server = startServer();
	}

	@After
	public void stop() {
		stopServer(server);
	}

	/** Types the phone and asks for the SMS code; returns the screen once the code has come. */
	private RegisterActivity askCode(Intent intent, String phone) throws Exception {
		// intent may be null for a screen opened without extras. The wait ends on the countdown
		// text ending in 秒后可重发; callers then read the issued code with lastCheckCode straight
		// away.
		final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		type(register, R.id.userPhone, phone);
		final TextView getCode = (TextView) register.findViewById(R.id.getCheckCode);
		click(register, R.id.getCheckCode);
		waitFor("the code", () -> getCode.getText().toString().endsWith("秒后可重发"));
		return register;
	}

	@Test
	public void newAccountWithAvatarCanLogIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.register);
		Intent toRegister = nextStarted(login);
		assertEquals("RegisterActivity", screen(toRegister));

		RegisterActivity register = askCode(toRegister, "13800000002");
		// The code is read back from the server's record for this phone, not from an SMS.
		type(register, R.id.checkCode, server.lastCheckCode("13800000002"));
		type(register, R.id.passwordEditText, "secret1");
		type(register, R.id.passwordAgain, "secret1");
		click(register, R.id.btn_next);
		Intent toComplete = nextStarted(register);
		assertEquals("CompleteDatesActivity", screen(toComplete));

		CompleteDatesActivity complete = Robolectric.buildActivity(CompleteDatesActivity.class, toComplete).setup().get();
		type(complete, R.id.loginNameEditText, "nian2024");
		// Choosing woman here is what the later check of sex 0 verifies.
		click(complete, R.id.woman);
		File avatar = pickAvatar(complete, R.id.userImgFrame);
		// Backing out of the camera after picking from the album must leave the picked avatar in
		// place, as the byte comparison at the end shows.
		cancelCamera(complete, R.id.userImgFrame);
		click(complete, R.id.btn_finish);
		waitForToast("注册成功");
		// A successful finish shows the 注册成功 toast and returns to LoginActivity.
		assertEquals("LoginActivity", screen(nextStarted(complete)));

		assertTrue(logIn("13800000002", "secret1").isFinishing());
		UserVO user = UserUtil.getUser(RuntimeEnvironment.getApplication()).getUsers();
		assertEquals("nian2024", user.getUserName());
		assertEquals(0, user.getUserSex());
		// The image path is relative to the server root, under uploadFiles/userInfo/. It is
		// therefore fetched as baseUrl plus a slash plus the path, and must match the picked PNG
		// byte for byte.
		assertTrue(user.getUserImage(), user.getUserImage().startsWith("uploadFiles/userInfo/"));
		try (InputStream in = new URL(server.baseUrl() + "/" + user.getUserImage()).openStream()) {
			assertArrayEquals(Files.readAllBytes(avatar.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void registeredPhoneGetsServerMessage() throws Exception {
		// signUp registers this phone first, so asking for a code again gets the server's refusal
		// as a toast, and no code is issued.
		signUp("13800000003", "secret1");
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.userPhone, "13800000003");
		click(register, R.id.getCheckCode);
		waitForToast("该手机号已注册");
		assertNull(server.lastCheckCode("13800000003"));
	}

	@Test
	public void screenChecksCodePhoneAndPasswords() throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// The number has 10 digits, one short, and is refused with the length toast.
		type(register, R.id.userPhone, "1380000000");
		click(register, R.id.getCheckCode);
		assertEquals("手机号码长度不正确", toast());

		// A valid number follows, and its code is then tried with a 1 appended so that it cannot
		// match.
		register = askCode(null, "13800000004");
		String code = server.lastCheckCode("13800000004");
		type(register, R.id.checkCode, code + "1");
		type(register, R.id.passwordEditText, "secret1");
		type(register, R.id.passwordAgain, "secret1");
		click(register, R.id.btn_next);
		assertEquals("输入验证码错误", toast());

		// With the right code, the checks run in turn: mismatched passwords fail first, then
		// matching passwords of 5 characters fail the six-character minimum.
		type(register, R.id.checkCode, code);
		type(register, R.id.passwordAgain, "secret2");
		click(register, R.id.btn_next);
		assertEquals("两次密码不一致", toast());

		type(register, R.id.passwordEditText, "12345");
		type(register, R.id.passwordAgain, "12345");
		click(register, R.id.btn_next);
		assertEquals("密码长度小于6位", toast());

		type(register, R.id.passwordEditText, "secret1");
		type(register, R.id.passwordAgain, "secret1");
		// Changing the phone after the code was sent to 13800000004 is refused with 请重新获取验证码, so a
		// code stays tied to the number it was sent to. No next screen opens after any of these
		// failures.
		type(register, R.id.userPhone, "13800000005");
		click(register, R.id.btn_next);
		assertEquals("请重新获取验证码", toast());
		assertNull(nextStarted(register));
	}

	@Test
	public void completeDataChecksNumberNameAndEmail() throws Exception {
		// The phone and password arrive as extras, as RegisterActivity would pass them, so this
		// screen is tested on its own.
		Intent intent = new Intent().putExtra("userPhone", "13800000006").putExtra("userPwd", "secret1");
		CompleteDatesActivity complete = Robolectric.buildActivity(CompleteDatesActivity.class, intent).setup().get();
		// The number name nian1 is refused with the length toast.
		type(complete, R.id.loginNameEditText, "nian1");
		click(complete, R.id.btn_finish);
		assertEquals("念念号长度不能小于5位", toast());

		type(complete, R.id.loginNameEditText, "nian2024");
		type(complete, R.id.r_email, "nian@");
		click(complete, R.id.btn_finish);
		assertEquals("邮箱格式不对", toast());
		// A failed email check leaves the finish button enabled for another try and starts
		// nothing.
		assertTrue(complete.findViewById(R.id.btn_finish).isEnabled());
		assertNull(nextStarted(complete));
	}

	@Test
	public void termsPageOpensFromRegistration() {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// tiaokuan opens ClauseActivity, whose title reads 使用条款 and whose left title button closes
		// it.
		click(register, R.id.tiaokuan);
		Intent intent = nextStarted(register);
		assertEquals("ClauseActivity", screen(intent));
		ClauseActivity clause = Robolectric.buildActivity(ClauseActivity.class, intent).setup().get();
		assertEquals("使用条款", ((TextView) clause.findViewById(R.id.tv_top_title)).getText().toString());
		click(clause, R.id.btn_title_left);
		assertTrue(clause.isFinishing());
	}

	@Test
	public void resendButtonCountsDown() throws Exception {
		RegisterActivity register = askCode(null, "13800000007");
		TextView getCode = (TextView) register.findViewById(R.id.getCheckCode);
		assertFalse(getCode.isEnabled());
		// After 20 s of idle clock the button reads 40秒后可重发, so the countdown starts from 60.
		// Another 40 s brings it to 重新发送 and enables it again.
		idleFor(20000);
		assertEquals("40秒后可重发", getCode.getText().toString());
		idleFor(40000);
		assertEquals("重新发送", getCode.getText().toString());
		assertTrue(getCode.isEnabled());
	}

	/** Opens the camera through the avatar view's action sheet and backs out of it. */
	public static void cancelCamera(Activity activity, int avatarView) {
		// Marks external storage as mounted and installs DeviceMedia with no file before the
		// capture intent is offered.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DeviceMedia.install(null);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera";
		camera.activityInfo.name = "camera.Take";
		// Robolectric's package manager resolves only intents registered with it, so a camera
		// entry is added for ACTION_IMAGE_CAPTURE before the sheet's 拍照 item is tapped.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		click(activity, avatarView);
		clickText(activity.getWindow().getDecorView(), "拍照");
		Intent take = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
		// The camera is answered with RESULT_CANCELED and no data, which is the path taken when
		// the user backs out.
		shadowOf(activity).receiveResult(take, Activity.RESULT_CANCELED, null);
	}

	/** Picks a 30x20 PNG from the album through the action sheet the avatar view opens. */
	public static File pickAvatar(Activity activity, int avatarView) throws Exception {
		// The PNG goes to a temp file and is returned, so the caller can compare it with what the
		// server later stores.
		File png = File.createTempFile("avatar", ".png");
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		ResolveInfo album = new ResolveInfo();
		album.activityInfo = new ActivityInfo();
		album.activityInfo.packageName = "album";
		album.activityInfo.name = "album.Pick";
		// The pick intent must match ACTION_PICK on the external images URI exactly for this album
		// entry to resolve it.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), album);
		click(activity, avatarView);
		clickText(activity.getWindow().getDecorView(), "从相册选择");
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The album answers with a file URI to the temp PNG, which the avatar view is expected to
		// take as the chosen image.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		return png;
	}
}
