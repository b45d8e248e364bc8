package com.brarero.broodon.settings;

import static com.brarero.broodon.AccountSteps.click;
import static com.brarero.broodon.AccountSteps.clickText;
import static com.brarero.broodon.AccountSteps.findText;
import static com.brarero.broodon.AccountSteps.startServer;
import static com.brarero.broodon.AccountSteps.stopServer;
import static com.brarero.broodon.AccountSteps.waitForToast;
import static com.brarero.broodon.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The version check from the settings (EditionUpdateActivity, VersionUpdateUtil). */
@RunWith(RobolectricTestRunner.class)
public class EditionUpdateActivityTest {
	private StandInServer server;
	private EditionUpdateActivity screen;

	@Before
	public void start() throws Exception {
		server = startServer();
		screen = Robolectric.buildActivity(EditionUpdateActivity.class).setup().get();
	}

	@After
	public void stop() {
		stopServer(server);
	}

	/** Checks against the given release; returns the update dialog, or null after the "latest" toast. */
	private Dialog check(String release) throws Exception {
		// The byte array is the payload served for the release. The failing-download test later
		// sets it to null.
		server.setRelease(release, new byte[] { 1 });
		// Clearing the toasts first matters because the wait below treats any shown toast as the
		// answer.
		ShadowToast.reset();
		// Remembers the dialog that was latest before the click, so an earlier check's dialog is
		// not taken for this answer.
		final Dialog before = ShadowDialog.getLatestDialog();
		click(screen, R.id.checkVersion);
		// The dialog branch also requires the upgrade text in its views, so an unrelated dialog
		// never ends the wait.
		waitFor("the answer", () -> ShadowToast.shownToastCount() > 0
				|| (ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
						&& findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "升级") != null));
		// A toast means no update was offered, and it must be the "already latest" message, not
		// some other toast.
		if (ShadowToast.shownToastCount() > 0) {
			assertEquals("亲，已经是最新版了！", ShadowToast.getTextOfLatestToast());
			return null;
		}
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void sameVersionIsLatestAndNewerOneOffersUpdate() throws Exception {
		// The installed version shown is 1.0.23, and every expected outcome compares against it.
		// For example, 1.0.24 is newer and gives the dialog, while 1.0.22 is older and gives the
		// toast.
		assertEquals("念念版本号：v1.0.23", ((TextView) screen.findViewById(R.id.version)).getText().toString());
		assertNull(check("1.0.23"));

		Dialog dialog = check("1.0.24");
		View window = dialog.getWindow().getDecorView();
		assertEquals("发现新版本:1.0.24,当前版本:1.0.23, 是否更新?",
				((TextView) window.findViewById(R.id.dialog_message)).getText().toString());
		// Ignoring closes the dialog without starting a download.
		clickText(window, "忽略");
		assertFalse(dialog.isShowing());
	}

	@Test
	public void versionRules() throws Exception {
		assertNull(check("1.0.22"));
		// The same version with the suffix still gives the toast, so the suffix alone does not
		// bring up the dialog.
		assertNull(check("1.0.23|x"));
		Dialog forced = check("1.0.24|x");
		assertNotNull(forced);
		// For a newer suffixed release, the dialog's button2 is not visible.
		assertTrue(forced.getWindow().getDecorView().findViewById(R.id.button2).getVisibility() != View.VISIBLE);
	}

	@Test
	public void aFailedDownloadSaysSoAndStartsNoInstaller() throws Exception {
		Dialog dialog = check("1.0.24");
		// The payload is removed only after the dialog is shown, so the check still succeeds but
		// the download started by the upgrade click gets nothing. The test then expects the
		// failure toast and no started installer.
		server.setRelease("1.0.24", null);
		clickText(dialog.getWindow().getDecorView(), "升级");
		waitForToast("下载失败");
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
