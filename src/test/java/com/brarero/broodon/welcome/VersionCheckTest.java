/*
 * Tests the welcome screen's version check against a StandInServer whose latest release each test
 * may set. Setup marks the first run as done, so with no newer release the splash goes on to
 * login. launch builds the screen and gives it window focus, and next and updateDialog poll until
 * the splash moves on or the prompt shows. A newer version asks first; a forced one, marked "|x",
 * offers only 升级 and downloads the APK to external storage before starting an installer; a missing
 * APK ends in a "下载失败" toast.
 */
package com.brarero.broodon.welcome;

import static com.brarero.broodon.AccountSteps.clickText;
import static com.brarero.broodon.AccountSteps.findText;
import static com.brarero.broodon.AccountSteps.startServer;
import static com.brarero.broodon.AccountSteps.stopServer;
import static com.brarero.broodon.AccountSteps.waitForToast;
import static com.brarero.broodon.AppTestSupport.idleFor;
import static com.brarero.broodon.AppTestSupport.nextStarted;
import static com.brarero.broodon.AppTestSupport.screen;
import static com.brarero.broodon.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import standin.StandInServer;

/** The start's version check against the server's latest release. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
	private StandInServer server;
	private WelcomeActivity welcome;

	@Before
	public void start() throws Exception {
		server = startServer();
		// FIRST_RUN false skips the lead pages, so the splash's next screen is login unless an
		// update prompt stops it.
		RuntimeEnvironment.getApplication().getSharedPreferences(WelcomeActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(WelcomeActivity.FIRST_RUN, false).commit();
	}

	@After
	public void stop() {
		stopServer(server);
	}

	private void launch() {
		welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Focus is given by hand right after setup, as a shown window would get it.
		welcome.onWindowFocusChanged(true);
	}

	/** The screen the splash goes on to. */
	private String next() throws Exception {
		final Intent[] next = new Intent[1];
		// Each poll runs 2 s of queued work and then takes the next started activity; the
		// one-element array lets the lambda hand it out.
		waitFor("the splash to move on", () -> {
			idleFor(2000);
			return (next[0] = nextStarted(welcome)) != null;
		});
		return screen(next[0]);
	}

	/** Waits for the update prompt and returns its view. */
	private View updateDialog() throws Exception {
		waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void sameVersionGoesOnToLogin() throws Exception {
		launch();
		assertEquals("LoginActivity", next());
		// The server's release matches the app's 1.0.23, so no dialog is ever made.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void newerVersionAsksAndIgnoreGoesOn() throws Exception {
		// One version above the app's 1.0.23; the three bytes are never downloaded, since the
		// prompt is ignored.
		server.setRelease("1.0.24", new byte[] { 1, 2, 3 });
		launch();
		View dialog = updateDialog();
		assertEquals("发现新版本:1.0.24,当前版本:1.0.23, 是否更新?",
				((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
		clickText(dialog, "忽略");
		assertEquals("LoginActivity", next());
	}

	@Test
	public void forcedUpdateOnlyUpgradesAndDownloadsTheApk() throws Exception {
		// 5000 bytes of i cast to byte, so the values cycle every 256; the saved file must match
		// byte for byte.
		byte[] apk = new byte[5000];
		for (int i = 0; i < apk.length; i++) {
			apk[i] = (byte) i;
		}
		server.setRelease("1.0.24|x", apk);
		launch();
		View dialog = updateDialog();
		assertNull(findText(dialog, "忽略"));
		clickText(dialog, "升级");
		// Taken right after the tap as the progress dialog; it is read again once the installer
		// starts and must show 100%.
		Dialog progress = ShadowDialog.getLatestDialog();
		final Intent[] install = new Intent[1];
		waitFor("the download", () -> (install[0] = nextStarted(welcome)) != null);
		View progressView = progress.getWindow().getDecorView();
		assertEquals("100%", ((TextView) progressView.findViewById(R.id.schedule)).getText().toString());
		// Saved under external storage with the version in its name; the install intent is
		// ACTION_VIEW on that same path.
		File file = new File(Environment.getExternalStorageDirectory(), "niannain_android_1.0.24.apk");
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals(file.getPath(), install[0].getData().getPath());
	}

	@Test
	public void aFailedDownloadSaysSoAndStartsNoInstaller() throws Exception {
		// A null APK makes the download after the forced prompt fail.
		server.setRelease("1.0.24|x", null);
		launch();
		clickText(updateDialog(), "升级");
		waitForToast("下载失败");
		assertNull(nextStarted(welcome));
	}
}
