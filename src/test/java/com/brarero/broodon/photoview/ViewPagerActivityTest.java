/*
 * Registers an account whose avatar is a 30x20 PNG uploaded through the app's HttpRequester.post2.
 * It then logs in, so the stored user carries the server's image path, and asks MydatasActivity to
 * open the image viewer for that path. The started intent is fed to a real ViewPagerActivity,
 * whose PhotoView is polled until the uploaded bitmap appears. The server is started before each
 * test and stopped after it.
 */
package com.brarero.broodon.photoview;

import static com.brarero.broodon.AccountSteps.findText;
import static com.brarero.broodon.AccountSteps.logIn;
import static com.brarero.broodon.AccountSteps.startServer;
import static com.brarero.broodon.AccountSteps.stopServer;
import static com.brarero.broodon.AppTestSupport.idleFor;
import static com.brarero.broodon.AppTestSupport.nextStarted;
import static com.brarero.broodon.AppTestSupport.screen;
import static com.brarero.broodon.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.mydatas.MydatasActivity;
import com.brarero.broodon.util.FormFile;
import com.brarero.broodon.util.HttpRequester;
import com.brarero.util.CommonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.StandInServer;
import uk.co.senab.photoview.PhotoView;

/** The image viewer shows an avatar the server keeps. */
@RunWith(RobolectricTestRunner.class)
public class ViewPagerActivityTest {
	private StandInServer server;

	@Before
	public void start() throws Exception {
		server = startServer();
	}

	@After
	public void stop() {
		stopServer(server);
	}

	@Test
	public void showsStoredAvatar() throws Exception {
		File png = File.createTempFile("avatar", ".png");
		// A plain 30x20 RGB image. Its width of 30 is what later tells the viewer's bitmap apart
		// from any other drawable.
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		Map<String, String> params = new HashMap<String, String>();
		params.put("userTel", "13800000081");
		params.put("userPwd", CommonUtil.getMd5("secret1"));
		params.put("userExtSex", "1");
		// The upload is sent as a multipart form with the PNG as its single file part, alongside
		// the phone, password hash and sex fields.
		HttpRequester.post2("http://app.example//u/saveUser2", params,
				new FormFile[] { new FormFile("1700000000000.png", png, "1700000000000", "application/octet-stream") });
		// Logging in must lead to BaseMainActivity, and only then is the saved user's image path
		// read.
		assertEquals("BaseMainActivity", screen(nextStarted(logIn("13800000081", "secret1"))));
		String avatar = UserUtil.getUser(RuntimeEnvironment.getApplication()).getUsers().getUserImage();

		MydatasActivity profile = Robolectric.buildActivity(MydatasActivity.class).setup().get();
		// Passing a one-element array is why the viewer's page indicator reads 1/1.
		profile.photoView(new String[] { avatar }, false);
		Intent intent = nextStarted(profile);
		assertEquals("ViewPagerActivity", screen(intent));
		// photoView only starts the viewer, so the captured intent is replayed into a built
		// ViewPagerActivity.
		ViewPagerActivity viewer = Robolectric.buildActivity(ViewPagerActivity.class, intent).setup().get();
		assertNotNull(findText(viewer.getWindow().getDecorView(), "1/1"));
		final PhotoView photo = findPhotoView(viewer.getWindow().getDecorView());
		// the image loader hands out its answers in batches, 100 ms after they come
		waitFor("the avatar", () -> {
			idleFor(200);
			// Only a BitmapDrawable 30 pixels wide ends the poll, so a placeholder or an empty
			// drawable keeps it going.
			Drawable d = photo.getDrawable();
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 30;
		});
	}

	private static PhotoView findPhotoView(View root) {
		// Walks the view tree depth first and returns the first PhotoView in pre-order, or null
		// when the tree holds none.
		if (root instanceof PhotoView) {
			return (PhotoView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				PhotoView found = findPhotoView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
