/*
 * Gives every screen the same helpers. There is one reusable loading dialog that any thread can
 * show or hide by posting to the UI thread. There are also an overlay hider, toast and keyboard
 * helpers, and an image viewer launcher that turns server paths into full URLs. List sizing lives
 * in a static method so BaseFragment can share it without extending Activity.
 */
package com.brarero.broodon.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import cn.changniannian.broodon.R;

import com.brarero.broodon.photoview.ViewPagerActivity;
import com.brarero.broodon.util.RequestUtil;

/**
 * Base of the app's screens: loading dialog, loading overlay, list sizing inside a ScrollView
 * and the image viewer.
 */
public class BaseActivity extends Activity {

	/** Host prefixed to the relative image paths the server returns. */
	private static final String SERVER_HOST = "https://app.example/";

	/**
	 * Created on first show and then reused, so show and dismiss always act on the same dialog.
	 */
	private ProgressDialog loadingDialog;

	/**
	 * Shows a modal loading dialog with the given text; may be called from any thread.
	 */
	public void showLoadingDialog(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A dialog shown on a finishing activity would outlive its window, so a late call
				// is dropped.
				if (isFinishing()) {
					return;
				}
				if (loadingDialog == null) {
					loadingDialog = new ProgressDialog(BaseActivity.this);
					loadingDialog.setCanceledOnTouchOutside(false);
				}
				// Setting the message every time lets a second call change the text of a dialog
				// that is already showing.
				loadingDialog.setMessage(message);
				loadingDialog.show();
			}
		});
	}

	/**
	 * Closes the loading dialog if one is showing; may be called from any thread.
	 */
	public void dismissLoadingDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The isShowing check makes extra dismiss calls do nothing.
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Hides the loading overlay (view id rotate_loading_layout) if this screen has one.
	 */
	public void hiddenRotateLoadingDataLayout() {
		// Looked up by id on each call, so on screens without the overlay it is null and nothing
		// happens.
		View layout = findViewById(R.id.rotate_loading_layout);
		if (layout != null) {
			layout.setVisibility(View.GONE);
		}
	}

	/** Closes the screen with the default transition. */
	public void defaultFinish() {
		finish();
	}

	public void showShortToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sets the list's height to the sum of its rows so it shows fully inside a ScrollView.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		sizeToChildren(listView);
	}

	/** The sizing behind setListViewHeightBasedOnChildren, shared with BaseFragment. */
	static void sizeToChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		// When the list is already laid out, its width caps each row (AT_MOST) so wrapped text
		// gets its real height. Before layout the width is 0 and rows are measured without a width
		// limit.
		int widthSpec = listView.getWidth() > 0
				? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// Passing null as convertView builds a fresh row each time, so every row is measured
			// on its own.
			View item = adapter.getView(i, null, listView);
			// An UNSPECIFIED height lets each row report its full natural height.
			item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// A list not yet attached to a parent has no LayoutParams, so its height cannot be set.
		if (params == null) {
			return;
		}
		// Dividers sit only between rows: 3 rows of 100 px with a 2 px divider give 300 + 2 × 2 =
		// 304. An empty adapter gives 0, because max keeps the divider count at zero.
		params.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
		listView.setLayoutParams(params);
	}

	/**
	 * Opens the image viewer; server images (isLocalImage false) come as relative paths and get
	 * the server host in front.
	 */
	public void photoView(String[] imgUrls, boolean isLocalImage) {
		// A new array is filled, so the caller's array is left as given.
		String[] urls = new String[imgUrls.length];
		for (int i = 0; i < imgUrls.length; i++) {
			// A server path like img/a.jpg gets SERVER_HOST in front and then goes through
			// RequestUtil.serverUrl, the same rewrite the image loader uses. Local paths pass
			// through untouched.
			urls[i] = isLocalImage ? imgUrls[i] : RequestUtil.serverUrl(SERVER_HOST + imgUrls[i]);
		}
		Intent intent = new Intent(this, ViewPagerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putStringArray("imgUrls", urls);
		bundle.putBoolean("isLocalImage", isLocalImage);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/** Pull-to-refresh setup; screens with a refresh header override it. */
	public void pushToRefresh() {
	}

	/** Hides the soft keyboard shown for the given view's window. */
	public void hiddenKeyBoard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// A null view has no window token, so the call is skipped.
		if (imm != null && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
