package com.brarero.broodon.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Helpers for driving the notes and day screens the way a user does. */
final class Screens {
	private Screens() {
	}

	/** Every view under root (root first) whose text is exactly the given text. */
	static List<View> withText(View root, String text) {
		List<View> found = new ArrayList<View>();
		collect(root, text, found);
		return found;
	}

	private static void collect(View view, String text, List<View> found) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), text, found);
			}
		}
	}

	static boolean shows(Activity activity, String text) {
		shadowOf(Looper.getMainLooper()).idle();
		return !withText(activity.getWindow().getDecorView(), text).isEmpty();
	}

	/** Taps the view showing the text, or its nearest clickable parent. */
	static void tap(Activity activity, String text) {
		List<View> views = withText(activity.getWindow().getDecorView(), text);
		assertTrue("no view shows " + text, !views.isEmpty());
		View view = views.get(0);
		while (!view.isClickable() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Opens the screen the activity started last, as the system would (focus included). */
	static <T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).peekNextStartedActivity();
		assertNotNull("nothing was started", intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T next = Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true).get();
		return next;
	}

	/** Hands the finished screen's result back to the screen that started it. */
	static void back(Activity parent, Activity child) {
		assertTrue("the screen did not close", child.isFinishing());
		Intent started = shadowOf(parent).getNextStartedActivity();
		shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** The content of the popup window shown last. */
	static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Confirms the open "确定要删除吗?" dialog. */
	static void confirm() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		dialog.findViewById(R.id.positiveButton).performClick();
	}
}
