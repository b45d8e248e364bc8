/*
 * Checks that the first-run screen's start button opens the login screen and finishes the lead
 * screen, so back does not return to it.
 */
package com.brarero.broodon.welcome;

import static com.brarero.broodon.AccountSteps.click;
import static com.brarero.broodon.AppTestSupport.nextStarted;
import static com.brarero.broodon.AppTestSupport.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.changniannian.broodon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The first-run pages lead on to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LeadActivityTest {
	@Test
	public void leadsOnToLogin() {
		// setup() runs create, start and resume before the tap.
		LeadActivity lead = Robolectric.buildActivity(LeadActivity.class).setup().get();
		click(lead, R.id.start);
		assertEquals("LoginActivity", screen(nextStarted(lead)));
		assertTrue(lead.isFinishing());
	}
}
