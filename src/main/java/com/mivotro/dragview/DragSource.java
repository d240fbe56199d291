package com.mivotro.dragview;

import android.view.View;

/**
 * Interface to indicate that a view wants to be able to be dragged
 * within a DragLayer.
 */
public interface DragSource {

   /**
     * Set the DragController which manages the drag.
     * 
     * @param dragger The DragController which manages the drag.
     */
    void setDragController(DragController dragger);

    /**
    * A callback to inform the source that the drop has completed.
    */
    void onDropCompleted(View target, boolean success);
    
    
    /**
     * Lets a source report whether it may be dragged at this moment.
     */
    boolean allowDrag();
    
    
}
