/*
 * Tests the personal centre, MymessageActivity, reached from BaseMainActivity's avatar. Setup
 * starts the server and signs in one user, and @Config swaps in the InstantScroller shadow. The
 * first test sets a profile and certification on the server, checks the centre against the
 * server's own answer, checks which screen each row starts, and logs out. The second checks the
 * uncertified state, feeds back a certified result, and then signs in a user the server does not
 * know, which sends the centre to login.
 */
package com.brarero.broodon.mymessage;

import static com.brarero.broodon.AppTestSupport.idleFor;
import static com.brarero.broodon.AppTestSupport.nextStarted;
import static com.brarero.broodon.AppTestSupport.screen;
import static com.brarero.broodon.AppTestSupport.waitFor;
import static com.brarero.broodon.ShellScreens.confirm;
import static com.brarero.broodon.ShellScreens.follow;
import static com.brarero.broodon.ShellScreens.tap;
import static com.brarero.broodon.addressBook.FriendSteps.id;
import static com.brarero.broodon.addressBook.FriendSteps.post;
import static com.brarero.broodon.addressBook.FriendSteps.signIn;
import static com.brarero.broodon.addressBook.FriendSteps.text;
import static com.brarero.broodon.addressBook.FriendSteps.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.AccountSteps;
import com.brarero.broodon.InstantScroller;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.talk.BaseMainActivity;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import standin.StandInServer;

/** The personal centre: the profile with level and progress, its rows, logging out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstantScroller.class)
public class MymessageActivityTest {
	private StandInServer server;
	private UserAndExtendsVO me;

	@Before
	public void user01() throws Exception {
		server = AccountSteps.startServer();
		me = user("13900000001", "xm01");
		signIn(me);
	}

	@After
	public void stop() {
		AccountSteps.stopServer(server);
	}

	@Test
	public void profileRowsAndLogout() throws Exception {
		Calendar born = Calendar.getInstance();
		born.add(Calendar.YEAR, -30);
		born.add(Calendar.DAY_OF_YEAR, -100);
		// Going back 30 years and 100 days gives age 30 on any day, and userExtSex 0 is shown with
		// the female drawable.
		post("/u/update", "userId", id(me), "userName", "xm01", "userNicename", "小明", "userExtSex", "0",
				"userExtBirthday", new SimpleDateFormat("yyyy-MM-dd").format(born.getTime()));
		// Certifying before the centre opens makes the isShiming badge visible.
		post("/u/updateIsCert", "userId", id(me), "userExtRealName", "王小明", "userExtRealIdCard", "110101199001011234");
		// The server's answer supplies the power, level, experience and max values, so the
		// expected texts follow the server instead of fixed numbers.
		JSONObject answer = post("/u/getUser" + id(me));
		JSONObject users = answer.getJSONObject("value").getJSONObject("users");

		BaseMainActivity main = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
		// idleFor gives the main screen time to load before its avatar image is clicked.
		idleFor(200);
		main.findViewById(R.id.img).performClick();
		final MymessageActivity centre = follow(main, MymessageActivity.class);
		waitFor("the profile", () -> "小明".equals(text(centre, R.id.userNicName)));
		assertEquals("小明", UserUtil.getUser(centre).getUsers().getUserNicename());
		assertEquals("xm01", text(centre, R.id.userName));
		assertEquals("30", text(centre, R.id.userAge));
		assertEquals(R.drawable.female, shadowOf(((ImageView) centre.findViewById(R.id.userSex)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, centre.findViewById(R.id.isShiming).getVisibility());
		assertEquals("" + users.getInt("userPower"), text(centre, R.id.userPower));
		assertEquals("Lv " + users.getInt("userLvl"), text(centre, R.id.Lv));
		TextView progress = (TextView) ((android.view.ViewGroup) centre.findViewById(R.id.progressbar)).getChildAt(0);
		// The progress text is the first child of the progress bar and reads experience, a slash,
		// then max.
		assertEquals(users.getInt("userExp") + "/" + answer.getInt("max"), progress.getText().toString());

		// Each row pairs a label with the short class name of the screen it must start; screen
		// turns the intent into that name.
		String[][] rows = { { "小明", "MydatasActivity" }, { "充值", "RechargeActivity" }, { "我的任务", "TaskActivity" },
				{ "时光守卫者", "DayMainActivity" }, { "爱好", "HobbyActivity" }, { "账号安全", "AccountSecurityActivity" },
				{ "关于我们", "EditionUpdateActivity" } };
		for (String[] row : rows) {
			tap(centre, row[0]);
			assertEquals(row[0], row[1], screen(nextStarted(centre)));
		}
		tap(centre, "实名认证");
		final Intent[] realName = new Intent[1];
		// The real-name screen starts after an asynchronous fetch, so nextStarted is polled. The
		// array keeps the intent, because the lambda can only write to an effectively final
		// variable.
		waitFor("the real-name check", () -> "RealNameAuthenticationActivity".equals(screen(realName[0] = nextStarted(centre))));
		assertEquals("王小明", ((UserAndExtendsVO) realName[0].getSerializableExtra("userAndExtendsVO1")).getUserExtends()
				.getUserExtRealName());

		tap(centre, "退出登录");
		confirm();
		// Confirming logout clears the stored user and starts LoginActivity.
		assertNull(UserUtil.getUser(RuntimeEnvironment.getApplication()));
		assertEquals("LoginActivity", screen(nextStarted(centre)));
	}

	@Test
	public void realNameResultAndUnknownUser() throws Exception {
		final MymessageActivity centre = Robolectric.buildActivity(MymessageActivity.class).setup().get();
		waitFor("the profile", () -> "xm01".equals(text(centre, R.id.userName)));
		// For an uncertified user the badge is INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, centre.findViewById(R.id.isShiming).getVisibility());
		tap(centre, "实名认证");
		final Intent[] realName = new Intent[1];
		waitFor("the real-name check", () -> "RealNameAuthenticationActivity".equals(screen(realName[0] = nextStarted(centre))));
		// receiveResult plays the real-name screen returning IsCert true, which must show both the
		// badge and the certified text.
		shadowOf(centre).receiveResult(realName[0], Activity.RESULT_OK, new Intent().putExtra("IsCert", true));
		assertEquals(View.VISIBLE, centre.findViewById(R.id.isShiming).getVisibility());
		assertEquals(View.VISIBLE, centre.findViewById(R.id.textrenzhen).getVisibility());

		// a stored user the server does not know: log in again
		signIn(new Gson().fromJson("{\"users\":{\"userId\":999}}", UserAndExtendsVO.class));
		final MymessageActivity stale = Robolectric.buildActivity(MymessageActivity.class).setup().get();
		waitFor("the login screen", () -> "LoginActivity".equals(screen(nextStarted(stale))));
	}
}
