/*
 * Checks rebinding a logged-in account to another phone. Each test first signs up and logs in
 * 13800000031 on a new server. askCode then opens the binding screen from account security, checks
 * that it shows the old phone, and requests a code for the new one. One test takes the success
 * path: the locally stored user now carries the new phone, and only the new phone can log in. The
 * other test checks three refusals in order (same phone, wrong code, wrong password) and then
 * checks that the stored phone is unchanged.
 */
package com.brarero.broodon.mymessage;

import static com.brarero.broodon.AccountSteps.click;
import static com.brarero.broodon.AccountSteps.logIn;
import static com.brarero.broodon.AccountSteps.signUpAndLogIn;
import static com.brarero.broodon.AccountSteps.startServer;
import static com.brarero.broodon.AccountSteps.stopServer;
import static com.brarero.broodon.AccountSteps.toast;
import static com.brarero.broodon.AccountSteps.type;
import static com.brarero.broodon.AccountSteps.waitForToast;
import static com.brarero.broodon.AppTestSupport.nextStarted;
import static com.brarero.broodon.AppTestSupport.screen;
import static com.brarero.broodon.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.settings.AccountSecurityActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Binding the account to a new phone. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBindingActivityTest {
	private StandInServer server;

	@Before
	public void start() throws Exception {
		server = startServer();
		// This number is what the binding screen must show as the old phone, and the refusal test
		// types it back in as the "new" phone.
		signUpAndLogIn("13800000031", "secret1");
	}

	@After
	public void stop() {
		stopServer(server);
	}

	/** Opens the screen from account security, types the new phone and asks for its code. */
	private PhoneBindingActivity askCode(String phone) throws Exception {
		AccountSecurityActivity security = Robolectric.buildActivity(AccountSecurityActivity.class).setup().get();
		click(security, R.id.ll_binging_phone);
		Intent intent = nextStarted(security);
		assertEquals("PhoneBindingActivity", screen(intent));
		// Built from the intent that account security actually started, so any extras it put there
		// reach the binding screen.
		PhoneBindingActivity binding = Robolectric.buildActivity(PhoneBindingActivity.class, intent).setup().get();
		assertEquals("13800000031", ((TextView) binding.findViewById(R.id.old_phone)).getText().toString());
		type(binding, R.id.userPhone, phone);
		final TextView getCode = (TextView) binding.findViewById(R.id.getCheckCode);
		click(binding, R.id.getCheckCode);
		waitFor("the code", () -> getCode.getText().toString().endsWith("秒后可重发"));
		return binding;
	}

	@Test
	public void codeAndPasswordChangeThePhone() throws Exception {
		PhoneBindingActivity binding = askCode("13800000032");
		type(binding, R.id.checkCode, server.lastCheckCode("13800000032"));
		type(binding, R.id.checkPassword, "secret1");
		click(binding, R.id.layout_title_right);
		waitForToast("手机号绑定成功");
		assertTrue(binding.isFinishing());
		// Reads UserUtil's stored user, not the server, so this proves the local copy was updated
		// too.
		assertEquals("13800000032", UserUtil.getUser(RuntimeEnvironment.getApplication()).getUsers().getUserTel());

		assertTrue(logIn("13800000032", "secret1").isFinishing());
		// The old phone no longer logs in: the binding replaced it rather than adding a second
		// number.
		assertFalse(logIn("13800000031", "secret1").isFinishing());
	}

	@Test
	public void samePhoneWrongCodeAndWrongPasswordAreRefused() throws Exception {
		PhoneBindingActivity binding = askCode("13800000033");
		// The code field is still empty, and the phone is switched back to the account's own
		// number after the code was requested for 33.
		type(binding, R.id.checkPassword, "secret1");
		type(binding, R.id.userPhone, "13800000031");
		click(binding, R.id.layout_title_right);
		// toast() is read right after the click with no waiting, so this refusal must be raised on
		// the click itself, before any request.
		assertEquals("请输入新的手机号码", toast());

		type(binding, R.id.userPhone, "13800000033");
		// Appending "1" makes the entry differ from the issued code; this refusal is also read at
		// once, so it too comes from the click.
		type(binding, R.id.checkCode, server.lastCheckCode("13800000033") + "1");
		click(binding, R.id.layout_title_right);
		assertEquals("输入验证码错误", toast());

		type(binding, R.id.checkCode, server.lastCheckCode("13800000033"));
		type(binding, R.id.checkPassword, "secret2");
		click(binding, R.id.layout_title_right);
		// Only the password check needs the server, hence waitForToast here while the two refusals
		// above are read directly.
		waitForToast("密码错误");
		assertFalse(binding.isFinishing());
		// After all three refusals the stored user keeps the original phone.
		assertEquals("13800000031", UserUtil.getUser(RuntimeEnvironment.getApplication()).getUsers().getUserTel());
	}
}
