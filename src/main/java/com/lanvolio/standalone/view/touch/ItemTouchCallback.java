/*
 * Connects RecyclerView ItemTouchHelper gestures to an ItemTouchListener for drag-to-reorder and
 * swipe-to-dismiss. Grid layout managers get drag in all four directions and no swipe; other
 * layout managers get vertical drag plus start and end swipes. Both gestures stay off until the
 * public flags are set. A swiped item fades with its distance and gets its opacity back in
 * clearView. Holders that implement ItemTouchViewHolder are told when they are picked up and
 * released.
 */
package com.lanvolio.standalone.view.touch;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ItemTouchCallback extends ItemTouchHelper.Callback {

  private final ItemTouchListener listener;

  /**
   * Read by ItemTouchHelper through the overrides below; both start false, so neither long-press
   * drag nor swipe works until set.
   */
  public boolean longPressDragEnabled = false;
  public boolean swipeEnabled = false;

  public ItemTouchCallback(ItemTouchListener listener) {
    this.listener = listener;
  }

  @Override
  public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
    // Only a drag or swipe start notifies the holder; the idle state is passed to super without a
    // call, and instanceof is false for a null holder.
    if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
      if (viewHolder instanceof ItemTouchViewHolder) {
        ItemTouchViewHolder myViewHolder = (ItemTouchViewHolder) viewHolder;
        myViewHolder.onItemSelected();
      }
    }
    super.onSelectedChanged(viewHolder, actionState);
  }

  @Override
  public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    // The adapter position can be RecyclerView.NO_POSITION when the holder is no longer bound, and
    // it is passed on unchanged.
    listener.onItemDismiss(viewHolder.getAdapterPosition());
  }

  @Override
  public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    super.clearView(recyclerView, viewHolder);
    // Restores the opacity lowered in onChildDraw during a swipe.
    viewHolder.itemView.setAlpha(1.0f);
    if (viewHolder instanceof ItemTouchViewHolder) {
      ItemTouchViewHolder myViewHolder = (ItemTouchViewHolder) viewHolder;
      myViewHolder.onItemClear();
    }
  }

  @Override
  public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    // A grid allows drag in four directions and no swipe; any other layout manager drags only up
    // and down and swipes toward start or end.
    if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
      final int dragFlags = ItemTouchHelper.DOWN | ItemTouchHelper.UP | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
      final int swipeFlags = 0;
      return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }
    final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
    final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
    return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
  }

  @Override
  public boolean isItemViewSwipeEnabled() {
    return swipeEnabled;
  }

  @Override
  public boolean isLongPressDragEnabled() {
    return longPressDragEnabled;
  }

  @Override
  public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
      // Opacity falls with swipe distance: a 400-wide item at dX 100 gives 0.75, and a full-width
      // swipe gives 0. The item is moved here directly instead of through super.
      final float alpha = 1.0f - Math.abs(dX) / viewHolder.itemView.getWidth();
      viewHolder.itemView.setAlpha(alpha);
      viewHolder.itemView.setTranslationX(dX);
    } else {
      super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
  }

  @Override
  public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
    // A move between holders whose view types differ is refused, and the listener is not called.
    if (viewHolder.getItemViewType() != target.getItemViewType()) {
      return false;
    }

    // The listener's boolean result is ignored; any move between holders of the same view type
    // returns true.
    listener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    return true;
  }
}
