/*
 * Opens HobbyActivity with no server or sign-in, checks that its top title shows the hobby text,
 * and checks that the left title button finishes it.
 */
package com.brarero.broodon.mymessage;

import static com.brarero.broodon.AccountSteps.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import cn.changniannian.broodon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The hobby page opens and closes. */
@RunWith(RobolectricTestRunner.class)
public class HobbyActivityTest {
	@Test
	public void opensWithTitleAndGoesBack() {
		HobbyActivity hobby = Robolectric.buildActivity(HobbyActivity.class).setup().get();
		assertEquals("爱好", ((TextView) hobby.findViewById(R.id.tv_top_title)).getText().toString());
		click(hobby, R.id.btn_title_left);
		assertTrue(hobby.isFinishing());
	}
}
