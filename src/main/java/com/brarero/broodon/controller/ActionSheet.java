/*
 * Shows a bottom sheet of option buttons as a fragment that has no view of its own. Builder packs
 * the titles and the outside-tap flag into arguments, creates the fragment and calls show. show
 * adds the fragment to the back stack and runs the transaction at once. onCreateView builds the
 * sheet in code and attaches it straight to the activity's decor view, and onDestroyView detaches
 * it again. Every click and every allowed outside tap goes through dismiss, which pops the back
 * stack; the listener then receives onDismiss with isCancel, which only an other-button click
 * turns false.
 */
package com.brarero.broodon.controller;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.changniannian.broodon.R;

/**
 * A sheet of buttons sliding over the bottom of the current activity: the "other" buttons, then a
 * cancel button. Built with {@link #createBuilder}; its look comes from the ActionSheet attributes
 * of the activity theme (style ActionSheetStyleIOS7, set with setTheme before showing).
 */
public class ActionSheet extends Fragment implements View.OnClickListener {

	/**
	 * Argument keys: Builder.show writes them, and createView and the background tap read them
	 * back through getArguments.
	 */
	private static final String ARG_CANCEL_BUTTON_TITLE = "cancel_button_title";
	private static final String ARG_OTHER_BUTTON_TITLES = "other_button_titles";
	private static final String ARG_CANCELABLE_ONTOUCHOUTSIDE = "cancelable_ontouchoutside";
	private static final String TAG = "actionSheet";
	/** Id of the cancel button; other button i has id CANCEL_BUTTON_ID + 1 + i. */
	private static final int CANCEL_BUTTON_ID = 100;

	private ActionSheetListener mListener;
	private ViewGroup mGroup;
	private View mView;
	/**
	 * True while the sheet is not showing. show returns early unless this is true and dismiss
	 * returns early unless it is false, so a repeated call does nothing.
	 */
	private boolean mDismissed = true;
	/**
	 * Stays true for the cancel button, an outside tap or a back-key pop. Only an other-button
	 * click clears it, and nothing sets it back, so each instance reports a single outcome.
	 */
	private boolean isCancel = true;

	public interface ActionSheetListener {
		void onDismiss(ActionSheet actionSheet, boolean isCancel);

		void onOtherButtonClick(ActionSheet actionSheet, int index);
	}

	public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
		return new Builder(context, fragmentManager);
	}

	public void setActionSheetListener(ActionSheetListener listener) {
		mListener = listener;
	}

	private void show(FragmentManager manager) {
		if (!mDismissed) {
			return;
		}
		mDismissed = false;
		FragmentTransaction ft = manager.beginTransaction();
		ft.add(this, TAG);
		// Because the add is on the back stack, both dismiss and the back key remove the fragment
		// by popping it.
		ft.addToBackStack(null);
		ft.commit();
		// Running the add now means onCreateView has already attached the sheet by the time
		// Builder.show returns.
		manager.executePendingTransactions();
	}

	private void dismiss() {
		if (mDismissed) {
			return;
		}
		mDismissed = true;
		// Popping undoes the add transaction, which destroys the fragment's view and so reaches
		// onDestroyView.
		getFragmentManager().popBackStack();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = createView();
		// The sheet goes on the window's decor view, so it lies over all of the activity's
		// content.
		mGroup = (ViewGroup) getActivity().getWindow().getDecorView();
		mGroup.addView(mView);
		// The base Fragment returns null here, so the fragment adds nothing to the container.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		if (mGroup != null && mView != null) {
			// The view is removed before the listener runs, so the sheet is already gone when
			// onDismiss is called.
			mGroup.removeView(mView);
		}
		super.onDestroyView();
		if (mListener != null) {
			mListener.onDismiss(this, isCancel);
		}
	}

	/**
	 * A dimmed full-screen layer (a tap on it cancels when allowed) holding the button panel at
	 * the bottom.
	 */
	private View createView() {
		Context context = getActivity();
		FrameLayout parent = new FrameLayout(context);
		parent.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		View bg = new View(context);
		bg.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Alpha 136 of 255 dims the activity behind the sheet to roughly half.
		bg.setBackgroundColor(Color.argb(136, 0, 0, 0));
		bg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is false unless the builder set it, in which case a tap on the dimmed
				// area does nothing.
				if (getArguments().getBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE)) {
					dismiss();
				}
			}
		});
		parent.addView(bg);

		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		panelParams.gravity = Gravity.BOTTOM;
		panel.setLayoutParams(panelParams);
		parent.addView(panel);

		// Reads the ActionSheet attributes from the activity's theme; when no such style is set,
		// every value below falls back to its default.
		TypedArray a = context.getTheme().obtainStyledAttributes(null, R.styleable.ActionSheet, 0, 0);
		float density = context.getResources().getDisplayMetrics().density;
		Drawable background = getDrawable(a, R.styleable.ActionSheet_actionSheetBackground);
		Drawable cancelBackground = getDrawable(a, R.styleable.ActionSheet_cancelButtonBackground);
		Drawable topBackground = getDrawable(a, R.styleable.ActionSheet_otherButtonTopBackground);
		Drawable middleBackground = getDrawable(a, R.styleable.ActionSheet_otherButtonMiddleBackground);
		Drawable bottomBackground = getDrawable(a, R.styleable.ActionSheet_otherButtonBottomBackground);
		Drawable singleBackground = getDrawable(a, R.styleable.ActionSheet_otherButtonSingleBackground);
		int cancelTextColor = a.getColor(R.styleable.ActionSheet_cancelButtonTextColor, Color.BLACK);
		int otherTextColor = a.getColor(R.styleable.ActionSheet_otherButtonTextColor, Color.BLACK);
		// Defaults are given in dp and multiplied by density; for example, 10 dp at density 3
		// gives 30 px of padding. getDimension returns pixels, which is why the text size is
		// applied with COMPLEX_UNIT_PX.
		int padding = (int) a.getDimension(R.styleable.ActionSheet_actionSheetPadding, 10 * density);
		int spacing = (int) a.getDimension(R.styleable.ActionSheet_otherButtonSpacing, 0);
		int cancelMarginTop = (int) a.getDimension(R.styleable.ActionSheet_cancelButtonMarginTop, 8 * density);
		float textSize = a.getDimension(R.styleable.ActionSheet_actionSheetTextSize, 16 * density);
		// A TypedArray must not be read after recycle, so every value is pulled out before this
		// line.
		a.recycle();

		panel.setBackground(background);
		panel.setPadding(padding, padding, padding, padding);

		String[] titles = getArguments().getStringArray(ARG_OTHER_BUTTON_TITLES);
		if (titles != null) {
			for (int i = 0; i < titles.length; i++) {
				Button button = new Button(context);
				// Ids start just above the cancel id. With titles {A, B, C}, B gets 102 and
				// onClick reports index 102 - 100 - 1 = 1.
				button.setId(CANCEL_BUTTON_ID + 1 + i);
				button.setOnClickListener(this);
				button.setText(titles[i]);
				button.setTextColor(otherTextColor);
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				// The background follows the button's position. One title uses the single
				// drawable; two use top then bottom; three use top, middle, bottom.
				if (titles.length == 1) {
					button.setBackground(singleBackground);
				} else if (i == 0) {
					button.setBackground(topBackground);
				} else if (i == titles.length - 1) {
					button.setBackground(bottomBackground);
				} else {
					button.setBackground(middleBackground);
				}
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// spacing goes only between other buttons and never above the first one.
				if (i > 0) {
					params.topMargin = spacing;
				}
				panel.addView(button, params);
			}
		}

		Button cancel = new Button(context);
		cancel.setId(CANCEL_BUTTON_ID);
		cancel.setOnClickListener(this);
		cancel.setText(getArguments().getString(ARG_CANCEL_BUTTON_TITLE));
		cancel.setTextColor(cancelTextColor);
		cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		cancel.setTypeface(Typeface.DEFAULT_BOLD);
		cancel.setBackground(cancelBackground);
		LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// cancelMarginTop sets the cancel button apart from the other buttons, even when there are
		// none.
		cancelParams.topMargin = cancelMarginTop;
		panel.addView(cancel, cancelParams);
		return parent;
	}

	/** The theme's drawable or colour for the attribute; white when the theme lacks it. */
	private Drawable getDrawable(TypedArray a, int index) {
		Drawable drawable = a.getDrawable(index);
		return drawable != null ? drawable : new ColorDrawable(Color.WHITE);
	}

	@Override
	public void onClick(View v) {
		// Any id other than the cancel id belongs to an other button, and its index is recovered
		// from the id. onOtherButtonClick runs before dismiss, so it always comes before
		// onDismiss(false).
		if (v.getId() != CANCEL_BUTTON_ID) {
			isCancel = false;
			if (mListener != null) {
				mListener.onOtherButtonClick(this, v.getId() - CANCEL_BUTTON_ID - 1);
			}
		}
		dismiss();
	}

	/**
	 * Collects options only; nothing is shown until show, and every call to show makes a new
	 * ActionSheet.
	 */
	public static class Builder {

		private Context mContext;
		private FragmentManager mFragmentManager;
		private String mCancelButtonTitle;
		private String[] mOtherButtonTitles;
		private boolean mCancelableOnTouchOutside;
		private ActionSheetListener mListener;

		private Builder(Context context, FragmentManager fragmentManager) {
			mContext = context;
			mFragmentManager = fragmentManager;
		}

		public Builder setCancelButtonTitle(String title) {
			mCancelButtonTitle = title;
			return this;
		}

		public Builder setOtherButtonTitles(String... titles) {
			mOtherButtonTitles = titles;
			return this;
		}

		public Builder setCancelableOnTouchOutside(boolean cancelable) {
			mCancelableOnTouchOutside = cancelable;
			return this;
		}

		public Builder setListener(ActionSheetListener listener) {
			mListener = listener;
			return this;
		}

		public ActionSheet show() {
			Bundle bundle = new Bundle();
			bundle.putString(ARG_CANCEL_BUTTON_TITLE, mCancelButtonTitle);
			// Null titles give a sheet that holds only the cancel button.
			bundle.putStringArray(ARG_OTHER_BUTTON_TITLES, mOtherButtonTitles);
			bundle.putBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE, mCancelableOnTouchOutside);
			// Fragment.instantiate sets the bundle as the fragment's arguments for createView to
			// read. The listener is not in the bundle, so it is set directly on the instance.
			ActionSheet actionSheet = (ActionSheet) Fragment.instantiate(mContext,
					ActionSheet.class.getName(), bundle);
			actionSheet.setActionSheetListener(mListener);
			actionSheet.show(mFragmentManager);
			return actionSheet;
		}
	}
}
