package com.brarero.broodon.talk;

import com.brarero.broodon.AccountSteps;
import com.brarero.broodon.ShellScreens;
import com.brarero.broodon.login.UserAndExtendsVO;

import org.junit.After;
import org.junit.Before;

import standin.StandInServer;

/** The letters tests' start: two friends on a fresh stand-in, "me" signed in last. */
public abstract class TwoFriends {
	StandInServer server;
	UserAndExtendsVO friend;
	UserAndExtendsVO me;

	@Before
	public void twoFriends() throws Exception {
		// Runs before any screen is built, so receivers left over from earlier tests cannot fire
		// into this one.
		LetterSteps.freshBroadcasts();
		server = AccountSteps.startServer();
		friend = ShellScreens.signUp("13900000002");
		// Signing up "me" second leaves "me" as the signed-in user.
		me = ShellScreens.signUp("13800000001");
		LetterSteps.befriend(me, friend);
	}

	@After
	public void stopServer() {
		AccountSteps.stopServer(server);
	}
}
