/*
 * Joins DragController to MyAbsoluteLayout. It forwards both touch hooks to the controller and
 * always allows drags. As the drop target, it converts the screen drop point back into a child
 * position. Without a controller set, it intercepts and consumes nothing.
 */
package com.mivotro.dragview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The MyAbsoluteLayout within which its children can be dragged. It is both the drag source and
 * the drop target, and it hands its touch events to the DragController so the controller can
 * take over the gesture once a drag starts.
 */
public class DragLayer extends MyAbsoluteLayout implements DragSource, DropTarget {
	private DragController mDragController;

	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setDragController(DragController controller) {
		mDragController = controller;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mDragController != null && mDragController.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mDragController != null && mDragController.onTouchEvent(ev);
	}

	/**
	 * Any child may be dragged at any time.
	 */
	@Override
	public boolean allowDrag() {
		return true;
	}

	/**
	 * Nothing to do: onDrop has already placed the view.
	 */
	@Override
	public void onDropCompleted(View target, boolean success) {
	}

	/**
	 * Takes a drop inside this layer: the dragged view (dragInfo) keeps its new top-left corner,
	 * in its layout params and at once in getLeft and getTop.
	 */
	@Override
	public boolean onDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
		int[] location = new int[2];
		getLocationOnScreen(location);
		int localX = x - location[0];
		int localY = y - location[1];
		// The point must lie inside the layer's own bounds. A drop outside returns false, so the
		// controller asks the next target or snaps the view back.
		if (localX < 0 || localY < 0 || localX >= getWidth() || localY >= getHeight()) {
			return false;
		}
		View v = (View) dragInfo;
		// Example: with the layer at screen (0, 80), a drop at (200, 400), an offset of (50, 50)
		// and padding 10, localY is 320 and the position is (140, 260). The view is laid out at
		// (150, 270), just where onLayout would place it.
		int left = localX - xOffset - getPaddingLeft();
		int top = localY - yOffset - getPaddingTop();
		LayoutParams lp = (LayoutParams) v.getLayoutParams();
		lp.x = left;
		lp.y = top;
		v.setLayoutParams(lp);
		// Laying the view out at once stops it jumping back to its old params before the next
		// layout pass runs.
		v.layout(getPaddingLeft() + left, getPaddingTop() + top,
				getPaddingLeft() + left + v.getWidth(), getPaddingTop() + top + v.getHeight());
		return true;
	}
}
