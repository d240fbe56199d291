package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for handmark's PullToRefreshBase (not served by any registry), written from this
 * project's calls: a vertical layout with a header above the refreshable view. Pulling down while
 * the view is at its top opens the header; letting go after 60dp of pull shows "Loading..." and
 * calls the OnRefreshListener, until onRefreshComplete() closes the header.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T refreshableView;
	private final LoadingLayout header;
	private final int touchSlop;
	private final int threshold;
	private OnRefreshListener<T> onRefreshListener;
	private float downY;
	private boolean pulling;
	private boolean refreshing;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// A fixed 60dp here, where the library releases at the header's own full height.
		threshold = (int) (60 * context.getResources().getDisplayMetrics().density);
		header = new LoadingLayout(context);
		header.setVisibility(GONE);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the view shows its first item at the top, so a pull may start. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	public final LoadingLayout getLoadingLayoutProxy() {
		// Gives the header itself; the library gives a proxy over all its loading layouts.
		return header;
	}

	public final void onRefreshComplete() {
		refreshing = false;
		pulling = false;
		// Hides the header at once; the library scrolls it back smoothly.
		header.setVisibility(GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (refreshing)
			return false;
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
			pulling = false;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !pulling
				&& event.getY() - downY > touchSlop && isReadyForPull()) {
			pulling = true;
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (refreshing)
			return false;
		int pulled = (int) ((event.getY() - downY) / 2);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			return isReadyForPull();
		case MotionEvent.ACTION_MOVE:
			if (!pulling && pulled * 2 > touchSlop && isReadyForPull())
				pulling = true;
			if (pulling) {
				// The header grows by minimum height here; the library scrolls the whole layout
				// instead.
				header.setVisibility(VISIBLE);
				header.setMinimumHeight(Math.max(pulled, 0));
				header.label.setText(pulled >= threshold ? "Release to refresh" : "Pull to refresh");
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pulling && pulled >= threshold && event.getActionMasked() == MotionEvent.ACTION_UP) {
				refreshing = true;
				header.setMinimumHeight(0);
				header.label.setText("Loading...");
				if (onRefreshListener != null)
					onRefreshListener.onRefresh(this);
			} else {
				header.setVisibility(GONE);
			}
			pulling = false;
			return true;
		}
		return false;
	}

	/** The header: a state label and, when set, the last-updated label under it. */
	public static class LoadingLayout extends LinearLayout {

		final TextView label;
		private final TextView lastUpdated;

		LoadingLayout(Context context) {
			super(context);
			setOrientation(VERTICAL);
			setGravity(Gravity.CENTER);
			label = new TextView(context);
			label.setGravity(Gravity.CENTER);
			addView(label);
			lastUpdated = new TextView(context);
			lastUpdated.setGravity(Gravity.CENTER);
			lastUpdated.setVisibility(GONE);
			addView(lastUpdated);
		}

		public void setLastUpdatedLabel(CharSequence text) {
			lastUpdated.setText(text);
			lastUpdated.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
		}
	}
}
