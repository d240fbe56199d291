package org.taptwo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for taptwo's CircleFlowIndicator (not served by any registry), written from this
 * project's calls: a view usable from XML drawing a row of dots, one per page of its ViewFlow,
 * the current page's filled.
 */
public class CircleFlowIndicator extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private int count;
	private int current;

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		radius = 4 * context.getResources().getDisplayMetrics().density;
		// Fixed white here, ignoring the XML color attributes the library reads.
		paint.setColor(Color.WHITE);
	}

	/** Called by ViewFlow when its pages or its current page change. */
	void update(int count, int current) {
		// Set only when a page settles; the library's active dot also moves with the scroll.
		this.count = count;
		this.current = current;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize((int) (count * radius * 4 + getPaddingLeft() + getPaddingRight()), widthMeasureSpec),
				resolveSize((int) (radius * 2 + getPaddingTop() + getPaddingBottom()) + 1, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float start = (getWidth() - count * radius * 4) / 2 + radius * 2;
		for (int i = 0; i < count; i++) {
			paint.setStyle(i == current ? Paint.Style.FILL : Paint.Style.STROKE);
			canvas.drawCircle(start + i * radius * 4, getHeight() / 2f, radius, paint);
		}
	}
}
