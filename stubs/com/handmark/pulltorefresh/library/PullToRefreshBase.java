// Stand-in for the handmark Android-PullToRefresh library's PullToRefreshBase (not served by
// Maven Central). A vertical layout of header, refreshable view and footer: pulling down at the
// top past the header height calls onPullDownToRefresh, pulling up at the bottom calls
// onPullUpToRefresh (as the Mode allows); onRefreshComplete hides the header/footer again.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** Which pulls start a refresh. */
	public enum Mode {
		/**
		 * No MANUAL_REFRESH_ONLY here, unlike the handmark Mode.
		 */
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean permitsPullFromStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean permitsPullFromEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** The labels of the header and footer. */
	public interface ILoadingLayout {
		void setLastUpdatedLabel(CharSequence label);

		void setPullLabel(CharSequence pullLabel);

		void setRefreshingLabel(CharSequence refreshingLabel);

		void setReleaseLabel(CharSequence releaseLabel);
	}

	private static final float FRICTION = 2.0f;
	private static final int HEADER_HEIGHT_DP = 60;

	private static final int STATE_RESET = 0;
	private static final int STATE_PULL_TO_REFRESH = 1;
	private static final int STATE_RELEASE_TO_REFRESH = 2;
	private static final int STATE_REFRESHING = 3;

	private Mode mode = Mode.PULL_FROM_START;
	private OnRefreshListener2<T> listener;
	private T refreshableView;
	private LinearLayout header;
	private LinearLayout footer;
	private TextView headerLabel;
	private TextView headerSubLabel;
	private TextView footerLabel;
	private TextView footerSubLabel;
	private int headerHeight;
	private int touchSlop;

	private int state = STATE_RESET;
	/** True while the current pull comes from the start (top), false from the end (bottom). */
	private boolean pullFromStart = true;
	private boolean beingDragged;
	private float initialY;
	private float lastY;

	private CharSequence pullLabel = "下拉刷新";
	private CharSequence releaseLabel = "松开刷新";
	private CharSequence refreshingLabel = "正在加载...";
	private CharSequence lastUpdatedLabel;

	private final ILoadingLayout loadingLayoutProxy = new ILoadingLayout() {
		@Override
		public void setLastUpdatedLabel(CharSequence label) {
			lastUpdatedLabel = label;
			updateLabels();
		}

		@Override
		public void setPullLabel(CharSequence label) {
			pullLabel = label;
			updateLabels();
		}

		@Override
		public void setRefreshingLabel(CharSequence label) {
			refreshingLabel = label;
			updateLabels();
		}

		@Override
		public void setReleaseLabel(CharSequence label) {
			releaseLabel = label;
			updateLabels();
		}
	};

	public PullToRefreshBase(Context context) {
		super(context);
		init(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/** Creates the view that scrolls and gets refreshed. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its top, so a pull down may start. */
	protected abstract boolean isReadyForPullStart();

	/** True when the refreshable view shows its bottom, so a pull up may start. */
	protected abstract boolean isReadyForPullEnd();

	private void init(Context context, AttributeSet attrs) {
		setOrientation(LinearLayout.VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerHeight = Math.round(HEADER_HEIGHT_DP * getResources().getDisplayMetrics().density);

		header = new LinearLayout(context);
		headerLabel = new TextView(context);
		headerSubLabel = new TextView(context);
		initLoadingLayout(header, headerLabel, headerSubLabel);
		footer = new LinearLayout(context);
		footerLabel = new TextView(context);
		footerSubLabel = new TextView(context);
		initLoadingLayout(footer, footerLabel, footerSubLabel);

		refreshableView = createRefreshableView(context, attrs);
		// Header and footer are always both added; the handmark library adds only those the Mode
		// lets be pulled.
		super.addView(header, -1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
		super.addView(refreshableView, -1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		super.addView(footer, -1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
		// Header and footer lie outside the visible area until pulled in.
		setPadding(0, -headerHeight, 0, -headerHeight);
		updateLabels();
	}

	private void initLoadingLayout(LinearLayout layout, TextView label, TextView subLabel) {
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		label.setGravity(Gravity.CENTER);
		subLabel.setGravity(Gravity.CENTER);
		subLabel.setVisibility(View.GONE);
		layout.addView(label);
		layout.addView(subLabel);
	}

	/** Children declared inside this view in XML go into the refreshable view. */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (refreshableView instanceof ViewGroup) {
			((ViewGroup) refreshableView).addView(child, index, params);
		} else {
			throw new UnsupportedOperationException("Refreshable View is not a ViewGroup");
		}
	}

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final ILoadingLayout getLoadingLayoutProxy() {
		return loadingLayoutProxy;
	}

	public final void setMode(Mode mode) {
		this.mode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.listener = listener;
	}

	/** Ends the refreshing state and hides the header/footer. */
	public final void onRefreshComplete() {
		if (state != STATE_RESET) {
			setState(STATE_RESET);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mode == Mode.DISABLED || state == STATE_REFRESHING) {
			return false;
		}
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			beingDragged = false;
			return false;
		}
		if (action != MotionEvent.ACTION_DOWN && beingDragged) {
			return true;
		}
		if (action == MotionEvent.ACTION_DOWN) {
			initialY = lastY = event.getY();
			beingDragged = false;
		} else if (action == MotionEvent.ACTION_MOVE) {
			float y = event.getY();
			float dy = y - lastY;
			if (Math.abs(dy) > touchSlop) {
				if (dy > 0 && mode.permitsPullFromStart() && isReadyForPullStart()) {
					lastY = y;
					beingDragged = true;
					pullFromStart = true;
				} else if (dy < 0 && mode.permitsPullFromEnd() && isReadyForPullEnd()) {
					lastY = y;
					beingDragged = true;
					pullFromStart = false;
				}
			}
		}
		return beingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mode == Mode.DISABLED || state == STATE_REFRESHING) {
			return false;
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (isReadyForPullStart() || isReadyForPullEnd()) {
				initialY = lastY = event.getY();
				return true;
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!beingDragged) {
				// The child did not take the gesture: start the pull here once past the slop.
				float dy = event.getY() - lastY;
				if (dy > touchSlop && mode.permitsPullFromStart() && isReadyForPullStart()) {
					beingDragged = true;
					pullFromStart = true;
				} else if (dy < -touchSlop && mode.permitsPullFromEnd() && isReadyForPullEnd()) {
					beingDragged = true;
					pullFromStart = false;
				}
			}
			if (beingDragged) {
				lastY = event.getY();
				pullEvent();
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (beingDragged) {
				beingDragged = false;
				if (state == STATE_RELEASE_TO_REFRESH && listener != null) {
					setState(STATE_REFRESHING);
				} else {
					setState(STATE_RESET);
				}
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	/** Moves the header/footer in with the finger (at half its speed). */
	private void pullEvent() {
		int scroll;
		if (pullFromStart) {
			scroll = Math.round(Math.min(initialY - lastY, 0) / FRICTION);
		} else {
			scroll = Math.round(Math.max(initialY - lastY, 0) / FRICTION);
		}
		scrollTo(0, scroll);
		if (scroll == 0) {
			return;
		}
		setState(Math.abs(scroll) >= headerHeight ? STATE_RELEASE_TO_REFRESH : STATE_PULL_TO_REFRESH);
	}

	private void setState(int newState) {
		state = newState;
		if (state == STATE_RESET) {
			// Jumps back at once; the handmark library scrolls back smoothly.
			scrollTo(0, 0);
		} else if (state == STATE_REFRESHING) {
			scrollTo(0, pullFromStart ? -headerHeight : headerHeight);
		}
		updateLabels();
		// The listener is called at once; the handmark library calls it after the header has
		// smoothly scrolled into place.
		if (state == STATE_REFRESHING) {
			if (pullFromStart) {
				listener.onPullDownToRefresh(this);
			} else {
				listener.onPullUpToRefresh(this);
			}
		}
	}

	private void updateLabels() {
		CharSequence label;
		if (state == STATE_REFRESHING) {
			label = refreshingLabel;
		} else if (state == STATE_RELEASE_TO_REFRESH) {
			label = releaseLabel;
		} else {
			label = pullLabel;
		}
		// Text only; the handmark loading layouts also show an arrow image and a spinner while
		// refreshing.
		headerLabel.setText(label);
		footerLabel.setText(label);
		int subVisibility = lastUpdatedLabel == null || lastUpdatedLabel.length() == 0 ? View.GONE : View.VISIBLE;
		headerSubLabel.setText(lastUpdatedLabel);
		headerSubLabel.setVisibility(subVisibility);
		footerSubLabel.setText(lastUpdatedLabel);
		footerSubLabel.setVisibility(subVisibility);
	}
}
