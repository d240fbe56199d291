package com.mivotro.dragview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Handles dragging and pinch-scaling of an ImageView inside a DragLayer.
 */

public class DragActivity implements View.OnLongClickListener,
View.OnClickListener, View.OnTouchListener {
	public void toast(String msg) {
	}
	public void trace(String msg) {
	}
	private boolean mLongClickStartsDrag = true; // If true, it takes a long click to start the drag operation.
	private static final int CHANGE_TOUCH_MODE_MENU_ID = 1;
	public ImageView image;
	private DragLayer mDragLayer; // The ViewGroup within which an object can be dragged.
	private DragController mDragController; // Object that sends out drag-related events during the drag operations.
	private int bmpWidth, bmpHeight;
	public static final boolean Debugging = false;
	Context context;
	private Bitmap bitmap;
	/**
	 * setupViews must run before any touch or scale event, since drawMatrix reads the image and
	 * bitmap it sets.
	 */
	public DragActivity(Context context) {
		this.context=context;
		mDragController = new DragController(context);
		scaleGestureDetector = new ScaleGestureDetector(context,new simpleOnScaleGestureListener());
	}
	public class simpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	    @Override
	    public boolean onScale(ScaleGestureDetector detector) {

	        // The factor multiplies the running scale, so two gestures of 2.0 give 4.0, still
	        // inside the clamp.
	        curScale *= detector.getScaleFactor();

	        // Don't let the object get too small or too large.
	        curScale = Math.max(0.1f, Math.min(curScale, 5.0f));
	        // Each step rebuilds the scaled bitmap: a 200x100 bitmap at scale 1.5 becomes 300x150.
	        drawMatrix();
	        return true;
	    }
	    @Override
	    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector){
	        return true;
	    }

	    @Override
	    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector){
	        super.onScaleEnd(scaleGestureDetector);
	    }
	}


	/**
	 * Called when the user clicks on an item.
	 */
	public void onClick(View v) {

		if (mLongClickStartsDrag) {
			// Tell the user that it takes a long click to start dragging.
			toast("Press and hold to drag an image.");
		} 
	}

	/**
	 * Called when our view is long clicked. If mLongClickStartsDrag is True
	 * drag operation starts here.
	 */
	public boolean onLongClick(View v) {
		if (mLongClickStartsDrag) {
			// Make sure we are still in touch mode since
			// this method gets called when long-clicking on items when in non-touch
			// mode as well.
			if (v.isInTouchMode()) {
				return startDrag(v);
			} else {
				toast("isInTouchMode returned false. Try touching the view again.");
			}
		}
		// Returning false leaves the long click unconsumed when no drag was started.
		return false;
	}

	/**
	 * Called on a touch event. Move events are passed to the scale detector;
	 * when the touch ends, the view's current position is remembered.
	 */
	
	 private int top = 0;
	 private int left = 0;
	 private ScaleGestureDetector scaleGestureDetector;
	 private float curScale = 1f;
	 
	 public boolean onTouch(View v, MotionEvent ev) {
		 // Always returns false, so the click and long-click listeners still receive the events.
		 final int action = ev.getAction();

		 // Scaling is driven only by move events; down and up events never reach the detector.
		 if(action == MotionEvent.ACTION_MOVE){
		     scaleGestureDetector.onTouchEvent(ev);
		 }
		if (action == MotionEvent.ACTION_UP) {

		    // The last position is kept so a later resize leaves the image where it was dropped.
		    top = v.getTop();
		    left = v.getLeft();
		}
		return false;
	}


	/**
	 * Starts a drag and drop operation on the passed in view
	 * through the DragController.
	 * 
	 * @param v The view that was clicked.
	 */
	public boolean startDrag(View v) {
		mDragController.startDrag (v, mDragLayer, v,
				DragController.DRAG_ACTION_MOVE);
		return true;
	}


	/**
	 * Preload data AND set up the button event listeners for all of the
	 * views of interest.
	 */
	public void setupViews(DragLayer draglayer, ImageView iv, Bitmap bitmap) {
		bmpWidth = bitmap.getWidth();
		bmpHeight = bitmap.getHeight();
		mDragLayer = draglayer;
		mDragLayer.setDragController (mDragController);
		mDragController.addDropTarget (mDragLayer);
		image=iv;
		this.bitmap=bitmap;
		// Set up the DragSource ImageView.
		iv.setOnClickListener (this);
		iv.setOnLongClickListener (this);
		iv.setOnTouchListener (this);
		drawMatrix();
	}

	private void drawMatrix() {
		// Sizes are truncated toward zero, and the image keeps left and top as its origin.
		int height=(int)(bmpHeight*curScale);
		int width=(int) (bmpWidth*curScale);
		 resizedBitmap = Bitmap.createScaledBitmap(
	                bitmap, width, height, false);
		image.setLayoutParams(new MyAbsoluteLayout.LayoutParams(resizedBitmap.getWidth(), resizedBitmap.getHeight(),
				left, top));
		Log.d("drawMatrix",height+" "+width);
		
		image.setImageBitmap(resizedBitmap);
	}
	Bitmap resizedBitmap;
	public Bitmap getBitmap()
	{
		// Null until setupViews has called drawMatrix.
		return resizedBitmap;
	}
}
