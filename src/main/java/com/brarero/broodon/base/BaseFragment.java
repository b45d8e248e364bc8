/*
 * Gives tab fragments the loading dialog and list sizing of BaseActivity. The dialog is posted to
 * the host activity's UI thread, and sizing delegates to BaseActivity.sizeToChildren.
 */
package com.brarero.broodon.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.widget.ListView;

/**
 * Base of the tab fragments: loading dialog and list sizing inside a ScrollView.
 */
public class BaseFragment extends Fragment {

	private ProgressDialog loadingDialog;

	/**
	 * Shows a modal loading dialog with the given text; may be called from any thread.
	 */
	public void showLoadingDialog(final String message) {
		final Activity activity = getActivity();
		// A detached fragment has no activity to host a dialog, so the call is dropped.
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activity.isFinishing()) {
					return;
				}
				if (loadingDialog == null) {
					loadingDialog = new ProgressDialog(activity);
					loadingDialog.setCanceledOnTouchOutside(false);
				}
				loadingDialog.setMessage(message);
				loadingDialog.show();
			}
		});
	}

	/**
	 * Closes the loading dialog if one is showing; may be called from any thread.
	 */
	public void dismissLoadingDialog() {
		Activity activity = getActivity();
		Runnable dismiss = new Runnable() {
			@Override
			public void run() {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}
		};
		// Without an activity, the dismiss runs at once on the calling thread instead of being
		// skipped.
		if (activity != null) {
			activity.runOnUiThread(dismiss);
		} else {
			dismiss.run();
		}
	}

	/**
	 * Sets the list's height to the sum of its rows so it shows fully inside a ScrollView.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		BaseActivity.sizeToChildren(listView);
	}
}
