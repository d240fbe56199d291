package org.taptwo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Stand-in for taptwo's ViewFlow (not served by any registry), written from this project's calls:
 * a view usable from XML showing one of its adapter's views at a time, full size; a horizontal
 * swipe of a third of its width moves to the next or previous one, and the flow indicator is told.
 */
public class ViewFlow extends ViewGroup {

	private final int touchSlop;
	private int current;
	private float downX;
	private boolean dragging;
	private CircleFlowIndicator indicator;

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Shows the adapter's views from the first one. */
	public void setAdapter(Adapter adapter) {
		removeAllViews();
		// Makes every adapter view at once and does not watch the adapter for changes; the library
		// keeps only a side buffer of views and follows data changes.
		for (int i = 0; i < adapter.getCount(); i++)
			addView(adapter.getView(i, null, this));
		current = 0;
		scrollTo(0, 0);
		if (indicator != null)
			indicator.update(getChildCount(), current);
	}

	public void setFlowIndicator(CircleFlowIndicator indicator) {
		this.indicator = indicator;
		indicator.update(getChildCount(), current);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l;
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).layout(i * w, 0, (i + 1) * w, b - t);
		scrollTo(current * w, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			dragging = false;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
				&& Math.abs(event.getX() - downX) > touchSlop) {
			dragging = true;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int w = getWidth();
		float dx = event.getX() - downX;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			return true;
		case MotionEvent.ACTION_MOVE:
			scrollTo((int) (current * w - dx), 0);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dx < -w / 3f && current < getChildCount() - 1)
				current++;
			else if (dx > w / 3f && current > 0)
				current--;
			// Jumps at once; the library animates the snap and also turns pages on a fast fling.
			scrollTo(current * w, 0);
			dragging = false;
			if (indicator != null)
				indicator.update(getChildCount(), current);
			return true;
		}
		return false;
	}
}
