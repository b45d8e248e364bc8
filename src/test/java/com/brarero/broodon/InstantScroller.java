/*
 * A Robolectric shadow for Scroller that keeps the real scrolling code but makes every
 * five-argument startScroll take zero time. The call is passed through the reflector straight to
 * the real method with duration 0.
 */
package com.brarero.broodon;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.Scroller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test shadow: scroll animations end at once. The test's clock stands still while the main looper
 * drains, so a pull-to-refresh header that re-posts itself until its Scroller finishes (ultra-ptr's
 * autoRefresh) would otherwise never finish.
 */
@Implements(Scroller.class)
public class InstantScroller {
	/**
	 * Robolectric injects the Scroller instance this shadow belongs to.
	 */
	@RealObject
	private Scroller realScroller;

	@Implementation
	protected void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// Only the duration changes. The start and distance pass through, so the scroll ends at
		// the same place, just at once.
		reflector(ScrollerReflector.class, realScroller).startScroll(startX, startY, dx, dy, 0);
	}

	@ForType(Scroller.class)
	interface ScrollerReflector {
		@Direct
		void startScroll(int startX, int startY, int dx, int dy, int duration);
	}
}
