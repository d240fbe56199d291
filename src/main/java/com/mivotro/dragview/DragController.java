/*
 * Runs one drag at a time as a small state machine. Every ACTION_DOWN records the raw touch point,
 * and startDrag turns that point into an offset inside the chosen view and sets mDragging. MOVE
 * events then shift the view under the finger, and UP or CANCEL end the drag. The drag fields mean
 * something only while mDragging is true, and endDrag clears them before the source hears the
 * outcome. Drop targets are asked in the order they were added.
 */
package com.mivotro.dragview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Runs a drag: a DragLayer forwards its touch events here, startDrag begins dragging a view that
 * then follows the finger, and on release the view is offered to the drop targets.
 */
public class DragController {
	/** The dragged view moves to the drop point. */
	public static final int DRAG_ACTION_MOVE = 0;

	private boolean mDragging;
	private View mDragView;
	private DragSource mDragSource;
	private Object mDragInfo;

	// Screen position of the last ACTION_DOWN, and where in the dragged view it was.
	private float mMotionDownX;
	private float mMotionDownY;
	private int mTouchOffsetX;
	private int mTouchOffsetY;

	private final ArrayList<DropTarget> mDropTargets = new ArrayList<DropTarget>();
	/**
	 * A scratch buffer reused by every getLocationOnScreen call, so it is overwritten between
	 * steps and holds no lasting state.
	 */
	private final int[] mLocation = new int[2];

	public DragController(Context context) {
	}

	/**
	 * Starts dragging v unless the source refuses. The touch offset comes from the last
	 * ACTION_DOWN the DragLayer forwarded, so call it from a long click or touch handler.
	 * 
	 * @param v The view to drag; its parent places it by MyAbsoluteLayout.LayoutParams.
	 * @param source The DragSource told when the drop is over.
	 * @param dragInfo Handed to the drop target.
	 * @param dragAction DRAG_ACTION_MOVE, the only action there is.
	 */
	public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
		if (!source.allowDrag()) {
			return;
		}
		v.getLocationOnScreen(mLocation);
		// Example: a down at raw (150, 300) on a view whose screen corner is (100, 250) gives an
		// offset of (50, 50), which keeps the same point of the view under the finger.
		mTouchOffsetX = (int) mMotionDownX - mLocation[0];
		mTouchOffsetY = (int) mMotionDownY - mLocation[1];
		mDragView = v;
		mDragSource = source;
		mDragInfo = dragInfo;
		mDragging = true;
	}

	public void addDropTarget(DropTarget target) {
		mDropTargets.add(target);
	}

	/**
	 * Called by the DragLayer for every event on its way to a child. Returns true while dragging,
	 * so the layer takes the rest of the gesture from the child.
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Masking drops the pointer index bits, so multi-touch events compare equal to the plain
		// action constants.
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN) {
			mMotionDownX = ev.getRawX();
			mMotionDownY = ev.getRawY();
		} else if (mDragging && action == MotionEvent.ACTION_UP) {
			// An UP or CANCEL seen here while dragging still ends the drag, in case it arrives
			// before the layer has taken the gesture.
			drop(ev.getRawX(), ev.getRawY());
		} else if (mDragging && action == MotionEvent.ACTION_CANCEL) {
			cancelDrag();
		}
		return mDragging;
	}

	/**
	 * Called by the DragLayer for the events it takes: moves the dragged view with the finger and
	 * drops it on release. Returns false when no drag is running.
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			return false;
		}
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_MOVE) {
			View parent = (View) mDragView.getParent();
			parent.getLocationOnScreen(mLocation);
			// Converts the raw point to the parent's coordinates. With the offset (50, 50), a
			// parent at screen (0, 80) and the finger at (200, 400), the view's corner goes to
			// (150, 270).
			int left = (int) ev.getRawX() - mTouchOffsetX - mLocation[0];
			int top = (int) ev.getRawY() - mTouchOffsetY - mLocation[1];
			// Only offset for now: the next layout puts the view back until a drop target keeps
			// the new position.
			mDragView.offsetLeftAndRight(left - mDragView.getLeft());
			mDragView.offsetTopAndBottom(top - mDragView.getTop());
		} else if (action == MotionEvent.ACTION_UP) {
			drop(ev.getRawX(), ev.getRawY());
		} else if (action == MotionEvent.ACTION_CANCEL) {
			cancelDrag();
		}
		return true;
	}

	/**
	 * Offers the drop to each target in turn until one takes it; if none does, the view goes back
	 * to where its layout params place it.
	 */
	private void drop(float x, float y) {
		DropTarget accepted = null;
		for (DropTarget target : mDropTargets) {
			if (target.onDrop(mDragSource, (int) x, (int) y, mTouchOffsetX, mTouchOffsetY, mDragInfo)) {
				accepted = target;
				break;
			}
		}
		if (accepted == null) {
			mDragView.requestLayout();
		}
		// The source is saved first because endDrag nulls mDragSource. The drag is ended before
		// the callback so that the source already sees no drag running.
		DragSource source = mDragSource;
		endDrag();
		source.onDropCompleted(accepted instanceof View ? (View) accepted : null, accepted != null);
	}

	private void cancelDrag() {
		mDragView.requestLayout();
		DragSource source = mDragSource;
		endDrag();
		source.onDropCompleted(null, false);
	}

	private void endDrag() {
		mDragging = false;
		mDragView = null;
		mDragSource = null;
		mDragInfo = null;
	}
}
