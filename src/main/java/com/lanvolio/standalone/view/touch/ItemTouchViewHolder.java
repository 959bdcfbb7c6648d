package com.lanvolio.standalone.view.touch;

/**
 * A view holder that ItemTouchCallback tells when its row is picked up and when it is let go.
 */
public interface ItemTouchViewHolder
{
	/**
	 * Called when a drag or swipe of the row starts
	 */
	void onItemSelected();

	/**
	 * Called when the row is dropped and its view is back in place
	 */
	void onItemClear();
}
