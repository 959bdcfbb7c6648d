package com.lanvolio.standalone.view.gallery;

import android.graphics.Bitmap;

/**
 * One cell of the GalleryTableView: an image or a video of the gallery.
 */
public class GalleryItem
{
	/** Marked for deletion in edit mode. */
	public boolean selected = false;

	/** Duration label of a video ("" or null: none, e.g. an image). */
	public String durationText = null;

	/** Path relative to the storage root: "images/<date>/<file>". */
	public String path = null;

	/** Thumbnail once loaded by the table view (null until then). */
	public Bitmap thumbnail = null;
}
