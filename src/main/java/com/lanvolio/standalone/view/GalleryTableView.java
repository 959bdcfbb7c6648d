/*
 * Draws a vertically scrolling grid of square thumbnail cells grouped under section titles, and
 * turns taps, long presses, flings and pinches into scrolling, selection changes and listener
 * calls. Sections and items are gathered in pendingSections, which another thread may fill under
 * its lock. reloadData copies them into sections, the only list that layout, drawing and hit
 * testing read. layoutContent turns section sizes and the cell size into contentHeight, which
 * bounds every scroll through scrollToClamped. Missing thumbnails are requested while drawing,
 * loaded on one worker thread and handed back to the UI thread with post.
 */
package com.lanvolio.standalone.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

import core.common.app.data.DeviceDb;

import com.lanvolio.standalone.view.gallery.GalleryItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Gallery grid (GalleryFragment): sections (date folders) of square cells, setColumnCount columns,
 * scrolled vertically; a pinch changes the column count (1..6).<br>
 * Sections and items may be added from a worker thread; they show after reloadData. An item's
 * index (onItemClick) counts the items of all sections in the order they were added.
 * Thumbnails come from DeviceDb, else from the image file, loaded off the UI thread.
 */
public class GalleryTableView extends View
{
	/**
	 * Events of the GalleryTableView.
	 */
	public interface GalleryTableListener
	{
		/** A pinch changed the column count. */
		void onColumnCountChanged( int columnCount );

		/** An item was tapped outside edit mode; index counts the items of all sections. */
		void onItemClick( GalleryItem item, int index );

		/** An item was long pressed. */
		void onItemLongClick( GalleryItem item );
	}

	/**
	 * Holds a title and its items; reloadData builds fresh Section objects, so the shown lists are
	 * never the ones still being appended to.
	 */
	private static class Section
	{
		final String title;
		final List<GalleryItem> items = new ArrayList<GalleryItem>();

		Section( String title )
		{
			this.title = title;
		}
	}

	/**
	 * These limits bound both setColumnCount and the pinch in ScaleListener.
	 */
	private static final int MIN_COLUMNS = 1;
	private static final int MAX_COLUMNS = 6;
	/**
	 * Upper bound in pixels on the side asked of decodeDocument, so a one-column grid on a wide
	 * screen decodes no larger than this.
	 */
	private static final int MAX_THUMBNAIL_SIZE = 512;

	/** Filled by addSection / addItem, shown after reloadData. */
	private final List<Section> pendingSections = new ArrayList<Section>();
	/** Shown sections (UI thread). */
	private List<Section> sections = new ArrayList<Section>();

	private GalleryTableListener listener = null;
	/**
	 * Always within MIN_COLUMNS..MAX_COLUMNS, so the divisions by it in layout, drawing and hit
	 * testing never divide by zero.
	 */
	private int columnCount = 3;
	private boolean editMode = false;
	/**
	 * Total height in pixels of all headers and rows; layoutContent recomputes it when sections,
	 * width or column count change.
	 */
	private int contentHeight = 0;
	/**
	 * Product of the scale factors seen during the current pinch; reset to 1 when a pinch starts
	 * and after each column change.
	 */
	private float pinchScale = 1;

	private final float density;
	private final int headerHeight;
	private final int spacing;

	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;
	private final OverScroller scroller;

	/**
	 * Items whose thumbnail load has been queued, so repeated draws do not queue them again;
	 * emptied by clear and on detach.
	 */
	private final Set<GalleryItem> requested = new HashSet<GalleryItem>();
	/**
	 * Created by the first request and shut down on detach; a later request creates a new one.
	 */
	private ExecutorService loader = null;

	private final Paint headerPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
	private final Paint cellPaint = new Paint();
	private final Paint bitmapPaint = new Paint( Paint.FILTER_BITMAP_FLAG );
	private final Paint durationPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
	private final Paint markPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
	private final Rect srcRect = new Rect();
	private final RectF rect = new RectF();

	public GalleryTableView( Context context )
	{
		this( context, null );
	}

	public GalleryTableView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		density = getResources().getDisplayMetrics().density;
		headerHeight = (int)( 36 * density );
		spacing = (int)( 2 * density );

		headerPaint.setColor( Color.DKGRAY );
		headerPaint.setTextSize( 15 * density );
		durationPaint.setColor( Color.WHITE );
		durationPaint.setTextSize( 12 * density );
		durationPaint.setTextAlign( Paint.Align.RIGHT );

		gestureDetector = new GestureDetector( context, new GestureListener() );
		scaleDetector = new ScaleGestureDetector( context, new ScaleListener() );
		scroller = new OverScroller( context );
	}

	public void setOnGalleryListener( GalleryTableListener listener )
	{
		this.listener = listener;
	}

	/**
	 * @param count columns of the grid (kept within 1..6)
	 */
	public void setColumnCount( int count )
	{
		// Out-of-range counts are clamped rather than rejected: 0 becomes 1 and 9 becomes 6.
		count = Math.max( MIN_COLUMNS, Math.min( count, MAX_COLUMNS ) );
		// The same part of the content stays in view.
		float position = ( contentHeight > 0 ) ? (float)getScrollY() / contentHeight : 0;
		// The fraction comes from the old contentHeight, before layoutContent changes it: 1000 px
		// into 4000 px gives 0.25, and after relayout to 6000 px the view scrolls to 1500.
		columnCount = count;
		layoutContent();
		scrollToClamped( (int)( position * contentHeight ) );
		invalidate();
	}

	/**
	 * Starts a new section; the following items go into it.
	 */
	public void addSection( String title )
	{
		// Locked because addSection and addItem may run on a worker thread while reloadData or
		// clear read or empty the list on the UI thread.
		synchronized( pendingSections )
		{
			pendingSections.add( new Section( title ) );
		}
	}

	/**
	 * Appends a new item to the last section.
	 *
	 * @return the item to fill in, or null when there is no section
	 */
	public GalleryItem addItem()
	{
		synchronized( pendingSections )
		{
			// An item added before any section has nowhere to go, so the caller gets null.
			if( pendingSections.isEmpty() )
			{
				return( null );
			}
			GalleryItem item = new GalleryItem();
			pendingSections.get( pendingSections.size() - 1 ).items.add( item );
			return( item );
		}
	}

	/**
	 * @return paths of the selected items
	 */
	public List<String> getSelectedList()
	{
		// Reads the shown sections only, in display order, so items added since the last
		// reloadData are never reported.
		List<String> list = new ArrayList<String>();
		for( Section section : sections )
		{
			for( GalleryItem item : section.items )
			{
				if( item.selected )
				{
					list.add( item.path );
				}
			}
		}
		return( list );
	}

	public boolean hasSelection()
	{
		for( Section section : sections )
		{
			for( GalleryItem item : section.items )
			{
				if( item.selected )
				{
					return( true );
				}
			}
		}
		return( false );
	}

	/**
	 * In edit mode a tap toggles an item's selection; leaving edit mode clears the selection.
	 */
	public void setEditMode( boolean editing )
	{
		editMode = editing;
		// Leaving edit mode deselects every shown item, so hasSelection is false until edit mode
		// is entered again.
		if( !editing )
		{
			for( Section section : sections )
			{
				for( GalleryItem item : section.items )
				{
					item.selected = false;
				}
			}
		}
		invalidate();
	}

	/**
	 * Removes all sections and items (shown and added).
	 */
	public void clear()
	{
		synchronized( pendingSections )
		{
			pendingSections.clear();
		}
		sections = new ArrayList<Section>();
		requested.clear();
		// Stops a running fling so computeScroll does not keep scrolling over the emptied content.
		scroller.forceFinished( true );
		layoutContent();
		invalidate();
	}

	/**
	 * Shows the sections and items added so far.
	 */
	public void reloadData()
	{
		List<Section> list = new ArrayList<Section>();
		// Copies each pending section's title and item list under the lock; later addItem calls
		// change only the pending lists, so their items appear at the next reloadData. The
		// GalleryItem objects themselves are shared, not copied.
		synchronized( pendingSections )
		{
			for( Section pending : pendingSections )
			{
				Section section = new Section( pending.title );
				section.items.addAll( pending.items );
				list.add( section );
			}
		}
		sections = list;
		layoutContent();
		// The new content may be shorter than the current scroll allows, so the position is
		// clamped again.
		scrollToClamped( getScrollY() );
		invalidate();
	}

	private int getCellSize()
	{
		// Integer division: 1080 px over 3 columns gives 360. Before the first layout the width is
		// 0, so the cell is 0, which findItem and onDraw check.
		return( getWidth() / columnCount );
	}

	private void layoutContent()
	{
		int cell = getCellSize();
		int height = 0;
		for( Section section : sections )
		{
			// Rows are rounded up: 7 items in 3 columns need (7 + 2) / 3 = 3 rows. An empty
			// section still takes its header height.
			int rows = ( section.items.size() + columnCount - 1 ) / columnCount;
			height += headerHeight + rows * cell;
		}
		contentHeight = height;
	}

	private int getMaxScroll()
	{
		// Zero when the content is shorter than the view, which keeps the scroll pinned to the
		// top.
		return( Math.max( 0, contentHeight - getHeight() ) );
	}

	private void scrollToClamped( int y )
	{
		scrollTo( 0, Math.max( 0, Math.min( y, getMaxScroll() ) ) );
	}

	/**
	 * @param x view x
	 * @param y content y (view y plus scroll)
	 * @return index of the item there over all sections, or -1
	 */
	private int findItem( float x, float y )
	{
		int cell = getCellSize();
		if( cell <= 0 )
		{
			return( -1 );
		}

		// Walks the sections in display order; top is the content y where the current section
		// starts, and index counts the items of earlier sections.
		int top = 0;
		int index = 0;
		for( Section section : sections )
		{
			top += headerHeight;
			int count = section.items.size();
			int rows = ( count + columnCount - 1 ) / columnCount;
			if( ( y >= top ) && ( y < top + rows * cell ) )
			{
				int column = (int)( x / cell );
				int i = (int)( ( y - top ) / cell ) * columnCount + column;
				// The column check catches the spare pixels right of the grid: width 1000 with 3
				// columns gives 333 px cells, so x = 999 gives column 3. The count check rejects
				// the empty cells of a partly filled last row.
				if( ( column < columnCount ) && ( i < count ) )
				{
					return( index + i );
				}
				return( -1 );
			}
			top += rows * cell;
			index += count;
		}
		// A point on a header matches no section's rows and also ends here.
		return( -1 );
	}

	private GalleryItem getItem( int index )
	{
		if( index < 0 )
		{
			return( null );
		}
		// Subtracts each section's size until the index falls inside one: with sections of 3 and 4
		// items, index 5 is item 2 of the second section.
		for( Section section : sections )
		{
			if( index < section.items.size() )
			{
				return( section.items.get( index ) );
			}
			index -= section.items.size();
		}
		return( null );
	}

	private void requestThumbnail( final GalleryItem item, int cellSize )
	{
		// Marked before the task is queued, so draws made before the result arrives skip this
		// item.
		requested.add( item );
		if( loader == null )
		{
			loader = Executors.newSingleThreadExecutor();
		}

		final Context context = getContext();
		final int size = Math.min( cellSize, MAX_THUMBNAIL_SIZE );
		loader.execute( new Runnable()
		{
			@Override
			public void run()
			{
				// Runs on the loader thread: the DeviceDb thumbnail first, else a downsampled
				// decode of the file.
				Bitmap bitmap = DeviceDb.getThumbnail( item.path );
				if( bitmap == null )
				{
					bitmap = GalleryView.decodeDocument( context, item.path, size, size );
				}
				final Bitmap thumbnail = bitmap;
				// The result is stored on the UI thread, where onDraw reads item.thumbnail. A null
				// result leaves the cell grey, and since the item stays in requested it is not
				// asked for again.
				post( new Runnable()
				{
					@Override
					public void run()
					{
						item.thumbnail = thumbnail;
						invalidate();
					}
				} );
			}
		} );
	}

	private void drawItem( Canvas canvas, GalleryItem item, int left, int top, int cell )
	{
		// The cell is inset by spacing on every side, which makes the gaps between thumbnails.
		rect.set( left + spacing, top + spacing, left + cell - spacing, top + cell - spacing );

		if( item.thumbnail != null )
		{
			// Centre crop into the square cell.
			int w = item.thumbnail.getWidth();
			int h = item.thumbnail.getHeight();
			int side = Math.min( w, h );
			// For a 400 x 300 bitmap the side is 300 and the source rectangle is (50, 0, 350,
			// 300), the middle square.
			srcRect.set( ( w - side ) / 2, ( h - side ) / 2, ( w + side ) / 2, ( h + side ) / 2 );
			canvas.drawBitmap( item.thumbnail, srcRect, rect, bitmapPaint );
		}
		else
		{
			cellPaint.setColor( Color.LTGRAY );
			canvas.drawRect( rect, cellPaint );
			// Only cells being drawn ask for thumbnails, so loading follows what scrolls into
			// view; items without a path stay grey.
			if( !requested.contains( item ) && ( item.path != null ) )
			{
				requestThumbnail( item, cell );
			}
		}

		if( ( item.durationText != null ) && !item.durationText.isEmpty() )
		{
			// The dark band is 1.6 times the text size high; the right-aligned text sits 4 dp from
			// the right edge with its baseline 30% of the band above the bottom.
			float band = durationPaint.getTextSize() * 1.6f;
			cellPaint.setColor( 0x99000000 );
			canvas.drawRect( rect.left, rect.bottom - band, rect.right, rect.bottom, cellPaint );
			canvas.drawText( item.durationText, rect.right - 4 * density, rect.bottom - band * 0.3f, durationPaint );
		}

		if( editMode )
		{
			float radius = 10 * density;
			// The mark's centre is inset from the top right corner by its radius plus 4 dp.
			float cx = rect.right - radius - 4 * density;
			float cy = rect.top + radius + 4 * density;
			if( item.selected )
			{
				cellPaint.setColor( 0x553F7FFF );
				canvas.drawRect( rect, cellPaint );
				markPaint.setStyle( Paint.Style.FILL );
				markPaint.setColor( 0xFF2196F3 );
				canvas.drawCircle( cx, cy, radius, markPaint );
				// Check mark
				markPaint.setStyle( Paint.Style.STROKE );
				markPaint.setStrokeWidth( 2 * density );
				markPaint.setColor( Color.WHITE );
				canvas.drawLine( cx - radius * 0.45f, cy, cx - radius * 0.1f, cy + radius * 0.4f, markPaint );
				canvas.drawLine( cx - radius * 0.1f, cy + radius * 0.4f, cx + radius * 0.5f, cy - radius * 0.35f, markPaint );
			}
			else
			{
				markPaint.setStyle( Paint.Style.STROKE );
				markPaint.setStrokeWidth( 2 * density );
				markPaint.setColor( Color.WHITE );
				canvas.drawCircle( cx, cy, radius, markPaint );
			}
		}
	}

	@Override
	protected void onDraw( Canvas canvas )
	{
		int cell = getCellSize();
		if( cell <= 0 )
		{
			return;
		}

		// The canvas is in content coordinates (scrolled).
		int viewTop = getScrollY();
		int viewBottom = viewTop + getHeight();
		int top = 0;
		for( Section section : sections )
		{
			// A header is drawn only when it overlaps viewTop..viewBottom; cells use the same test
			// per row below.
			if( ( top < viewBottom ) && ( top + headerHeight > viewTop ) )
			{
				canvas.drawText( section.title, 12 * density, top + headerHeight * 0.68f, headerPaint );
			}
			top += headerHeight;

			int count = section.items.size();
			for( int i = 0; i < count; i++ )
			{
				int y = top + ( i / columnCount ) * cell;
				// Skipping off-screen cells also keeps thumbnail requests to what is visible.
				if( ( y < viewBottom ) && ( y + cell > viewTop ) )
				{
					drawItem( canvas, section.items.get( i ), ( i % columnCount ) * cell, y, cell );
				}
			}
			// Uses the same row rounding as layoutContent and findItem, so drawing, hit testing
			// and contentHeight agree.
			top += ( ( count + columnCount - 1 ) / columnCount ) * cell;
		}
	}

	@Override
	protected void onSizeChanged( int w, int h, int oldw, int oldh )
	{
		super.onSizeChanged( w, h, oldw, oldh );
		// A new width changes the cell size and so contentHeight, and the scroll is clamped to the
		// new range.
		layoutContent();
		scrollToClamped( getScrollY() );
	}

	@Override
	public void computeScroll()
	{
		if( scroller.computeScrollOffset() )
		{
			// Each frame moves to the scroller's position, clamped, and asks for another frame
			// until the fling ends.
			scrollToClamped( scroller.getCurrY() );
			postInvalidateOnAnimation();
		}
	}

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		// Both detectors see every event; returning true keeps the rest of the gesture coming to
		// this view.
		scaleDetector.onTouchEvent( event );
		gestureDetector.onTouchEvent( event );
		return( true );
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if( loader != null )
		{
			loader.shutdownNow();
			loader = null;
		}
		requested.clear();
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDown( MotionEvent e )
		{
			// A new touch stops a running fling where it is.
			scroller.forceFinished( true );
			return( true );
		}

		@Override
		public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY )
		{
			// Ignored during a pinch so the grid does not move while columns change; distanceY is
			// positive when the finger moves up, which scrolls the content down.
			if( !scaleDetector.isInProgress() )
			{
				scrollToClamped( getScrollY() + (int)distanceY );
			}
			return( true );
		}

		@Override
		public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY )
		{
			if( scaleDetector.isInProgress() )
			{
				return( false );
			}
			// The velocity is negated because an upward fling, whose velocity is negative, must
			// increase the scroll; the range is 0..getMaxScroll.
			scroller.fling( 0, getScrollY(), 0, (int)-velocityY, 0, 0, 0, getMaxScroll() );
			postInvalidateOnAnimation();
			return( true );
		}

		@Override
		public boolean onSingleTapUp( MotionEvent e )
		{
			// Touch y is in view coordinates, so the scroll is added to give the content y
			// findItem expects.
			int index = findItem( e.getX(), e.getY() + getScrollY() );
			GalleryItem item = getItem( index );
			if( item == null )
			{
				return( false );
			}

			if( editMode )
			{
				// In edit mode a tap only toggles selection and the listener is not called.
				item.selected = !item.selected;
				invalidate();
			}
			else if( listener != null )
			{
				listener.onItemClick( item, index );
			}
			return( true );
		}

		@Override
		public void onLongPress( MotionEvent e )
		{
			GalleryItem item = getItem( findItem( e.getX(), e.getY() + getScrollY() ) );
			if( ( item != null ) && ( listener != null ) )
			{
				listener.onItemLongClick( item );
				invalidate();
			}
		}
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScaleBegin( ScaleGestureDetector detector )
		{
			// Each pinch counts from 1, so the scale of an earlier pinch does not carry over.
			pinchScale = 1;
			return( true );
		}

		@Override
		public boolean onScale( ScaleGestureDetector detector )
		{
			// Spreading the fingers enlarges the cells (fewer columns), pinching shrinks them.
			pinchScale *= detector.getScaleFactor();
			int count = columnCount;
			// Factors multiply across events: three of 1.1 give 1.331, past 1.3, so one column
			// fewer.
			if( pinchScale > 1.3f )
			{
				count = columnCount - 1;
			}
			else if( pinchScale < 0.77f )
			{
				count = columnCount + 1;
			}

			// At the limits the new count is out of range and nothing changes; pinchScale resets
			// only on a change, so each further step needs the scale to cross a threshold again.
			if( ( count != columnCount ) && ( count >= MIN_COLUMNS ) && ( count <= MAX_COLUMNS ) )
			{
				pinchScale = 1;
				setColumnCount( count );
				if( listener != null )
				{
					listener.onColumnCountChanged( count );
				}
			}
			return( true );
		}
	}
}
