/*
 * Draws the normal ImageView content into an offscreen layer, then paints a circle with a DST_IN
 * paint that keeps only the pixels under the circle. The image therefore appears cut to the
 * largest circle centred in the view.
 */
package org.jalronor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its image inside a circle (the largest one fitting the view). Scale
 * type, color filter and every drawable kind work as in ImageView; only the corners are cut away.
 */
public class RoundedImageView extends ImageView {
	private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RoundedImageView(Context context) {
		super(context);
		init();
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// keeps only what lies under the circle drawn with it
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		// Without a drawable, or at zero width or height, there is nothing to mask, so the plain
		// ImageView drawing is used and no layer is made.
		if (getDrawable() == null || w == 0 || h == 0) {
			super.onDraw(canvas);
			return;
		}
		// the image is drawn into its own layer, then everything outside the circle is cleared
		int saved = canvas.saveLayer(0, 0, w, h, null, Canvas.ALL_SAVE_FLAG);
		super.onDraw(canvas);
		// The circle's centre and radius come from the view size: a 200x120 view gets radius 60 at
		// (100, 60), so strips on the left and right stay empty.
		canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, maskPaint);
		// Restoring the layer composites the masked result onto the canvas. restoreToCount also
		// undoes any save that super.onDraw left open.
		canvas.restoreToCount(saved);
	}
}
