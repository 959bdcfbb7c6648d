package com.lanvolio.standalone.view.touch;

/**
 * Receives the moves and dismissals that ItemTouchCallback reports for a list of items.
 */
public interface ItemTouchListener {
    /**
     * Swipe-to-dismiss item
     *
     * @param position item position
     */
    void onItemDismiss(int position);

    /**
     * Called when an item is moved to other place
     *
     * @param fromPosition start position
     * @param toPosition   end position
     */
    boolean onItemMove(int fromPosition, int toPosition);
}
