package com.mivotro.dragview;

/**
 * Interface for a view that can take a view dropped by a DragController.
 */
public interface DropTarget {

	/**
	 * Handles a drop.
	 * 
	 * @param source The DragSource the drag started from.
	 * @param x The drop point's x on the screen.
	 * @param y The drop point's y on the screen.
	 * @param xOffset How far right of the dragged view's left edge the touch was.
	 * @param yOffset How far below the dragged view's top edge the touch was.
	 * @param dragInfo The object given to startDrag, here the dragged view.
	 * @return Whether the target took the drop; false if the point is outside it.
	 */
	boolean onDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);
}
