/*
 * Shows gallery pages full screen, one at a time, and moves between them by drag, fling or
 * showPage, sliding with a ValueAnimator. offset is the horizontal shift of the pages around
 * current; drags change it directly, while settle changes current and adds page widths to offset
 * so nothing jumps, then animates offset back to 0. Pictures are loaded on one worker thread when
 * a page or its neighbour is first drawn, and releaseFarPages drops them once the page is more
 * than one away from current. decodeDocument also serves GalleryTableView's thumbnails.
 */
package com.lanvolio.standalone.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import androidx.documentfile.provider.DocumentFile;

import core.common.app.data.DeviceDb;
import core.common.app.data.DeviceRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Full-screen gallery pages (GalleryDetail), one at a time, swiped left and right.<br>
 * An image page shows the image, a video page its thumbnail with a play mark; a tap on a video
 * page is reported with Listener.onPageTapped. Pictures are loaded off the UI thread and only the
 * current page and its neighbours keep theirs.
 */
public class GalleryView extends View
{
	/**
	 * Page events of the GalleryView.
	 */
	public static abstract class Listener
	{
		/** The page at index became the current one. */
		public abstract void onPageSelected( int index );

		/** A video page was tapped at (x, y). */
		public abstract void onPageTapped( float x, float y, GalleryPage page );
	}

	/**
	 * One page: an image or a video of the gallery.
	 */
	public static class GalleryPage
	{
		/** Path relative to the storage root ("images/<date>/<file>"), or a Uri string. */
		public String path;
		/** Last modified time (ms). */
		public long timestamp;
		/**
		 * Chooses between a DeviceDb thumbnail and a file decode, draws the play mark, and decides
		 * whether a tap is reported.
		 */
		public boolean isVideo;

		/** Loaded picture (image or video thumbnail), null until loaded. */
		Bitmap bitmap = null;
		/** A load was started. */
		boolean requested = false;

		/**
		 * @return true for a video whose path is a Uri (not a file of the app's storage), played by
		 * another app
		 */
		public boolean isExternalVideo()
		{
			return( isVideo && ( Uri.parse( path ).getScheme() != null ) );
		}
	}

	private final List<GalleryPage> pages = new ArrayList<GalleryPage>();
	/**
	 * Index of the shown page; kept within the pages while any exist.
	 */
	private int current = 0;
	/** Horizontal shift of the pages in pixels (positive: moved right, the previous page shows). */
	private float offset = 0;
	private Listener listener = null;
	/**
	 * Set by onPause: touches are refused and onDraw starts no loads until onResume.
	 */
	private boolean paused = false;
	/**
	 * Set when the detector settles a horizontal fling during the current touch, so the drag snap
	 * in onTouchEvent is skipped.
	 */
	private boolean flung = false;

	private final GestureDetector gestureDetector;
	private final int minFlingVelocity;
	private ValueAnimator animator = null;
	private ExecutorService loader = null;

	private final Paint bitmapPaint = new Paint( Paint.FILTER_BITMAP_FLAG );
	private final Paint markPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
	private final RectF rect = new RectF();
	private final Path triangle = new Path();

	public GalleryView( Context context )
	{
		this( context, null );
	}

	public GalleryView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		minFlingVelocity = ViewConfiguration.get( context ).getScaledMinimumFlingVelocity();
		gestureDetector = new GestureDetector( context, new GestureListener() );
	}

	/**
	 * Decodes an image of the app's storage, downsampled by powers of two while both sides stay at
	 * least the asked size.
	 *
	 * @param path path relative to the storage root
	 * @return the bitmap, or null when the file is missing or not an image
	 */
	static Bitmap decodeDocument( Context context, String path, int reqWidth, int reqHeight )
	{
		DocumentFile file = DeviceRegistry.getStorage( context ).findFile( path );
		if( file == null )
		{
			return( null );
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions; the stream is then opened again for the real
		// decode, since the first one has been read.
		options.inJustDecodeBounds = true;
		try( InputStream in = context.getContentResolver().openInputStream( file.getUri() ) )
		{
			BitmapFactory.decodeStream( in, null, options );
		}
		catch( IOException | SecurityException e )
		{
			return( null );
		}
		if( ( options.outWidth <= 0 ) || ( options.outHeight <= 0 ) )
		{
			return( null );
		}

		int sampleSize = 1;
		// Doubles while one more halving keeps both sides at or above the request: a 4000 x 3000
		// image asked at 512 x 512 stops at 4, giving 1000 x 750, since 8 would give 500 x 375.
		while( ( options.outWidth / ( sampleSize * 2 ) >= reqWidth ) && ( options.outHeight / ( sampleSize * 2 ) >= reqHeight ) )
		{
			sampleSize *= 2;
		}

		// New options, so inJustDecodeBounds is off for the second pass.
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		try( InputStream in = context.getContentResolver().openInputStream( file.getUri() ) )
		{
			return( BitmapFactory.decodeStream( in, null, options ) );
		}
		catch( IOException | SecurityException e )
		{
			return( null );
		}
	}

	public void setOnGalleryViewListener( Listener listener )
	{
		this.listener = listener;
	}

	/**
	 * Appends an empty page; the caller fills in its fields.
	 */
	public GalleryPage addPage()
	{
		GalleryPage page = new GalleryPage();
		pages.add( page );
		return( page );
	}

	/**
	 * @return the page at index, or null when out of range
	 */
	public GalleryPage getPage( int index )
	{
		if( ( index < 0 ) || ( index >= pages.size() ) )
		{
			return( null );
		}
		return( pages.get( index ) );
	}

	/**
	 * @return the page shown, or null without pages
	 */
	public GalleryPage getCurrentPage()
	{
		return( getPage( current ) );
	}

	/**
	 * Same as getCurrentPage.
	 */
	public GalleryPage getVisiblePage()
	{
		return( getCurrentPage() );
	}

	/**
	 * Number of pages. The current page is dropped first when its file no longer exists (GalleryDetail
	 * deletes the current page's file and then asks the count); the next page takes its place.
	 */
	public int getTotalPageCount()
	{
		GalleryPage page = getCurrentPage();
		if( ( page != null ) && !page.isExternalVideo() )
		{
			// External videos are skipped here because a Uri string is not a storage path.
			DocumentFile file = DeviceRegistry.getStorage( getContext() ).findFile( page.path );
			if( ( file == null ) || !file.exists() )
			{
				// The slide is ended before the list shifts, so its final update applies to the
				// old layout.
				endAnimation();
				pages.remove( current );
				// Removing the last of 5 pages at index 4 leaves current at 3; removing the only
				// page leaves 0 with no pages, and onPageSelected is not called.
				current = Math.max( 0, Math.min( current, pages.size() - 1 ) );
				offset = 0;
				// Pages that are now more than one away lose their pictures; a new neighbour loads
				// on the next draw.
				releaseFarPages();
				if( !pages.isEmpty() && ( listener != null ) )
				{
					listener.onPageSelected( current );
				}
				invalidate();
			}
		}
		return( pages.size() );
	}

	/**
	 * Shows the page at index (clamped to the pages). It slides in when animate is set, the page is
	 * next to the current one and the view has a size; otherwise it is shown at once.
	 * Listener.onPageSelected follows.
	 */
	public void showPage( int index, boolean animate )
	{
		if( pages.isEmpty() )
		{
			return;
		}
		index = Math.max( 0, Math.min( index, pages.size() - 1 ) );

		// A running slide jumps to its end first, so offset is 0 before current changes.
		endAnimation();
		// Only a neighbouring page slides in; any other index, or a view not yet laid out, is
		// shown at once.
		if( animate && ( getWidth() > 0 ) && ( Math.abs( index - current ) == 1 ) )
		{
			settle( index );
			return;
		}

		current = index;
		offset = 0;
		releaseFarPages();
		if( listener != null )
		{
			listener.onPageSelected( current );
		}
		invalidate();
	}

	/**
	 * Stops a running slide (the page lands at once) and page loading; touches are ignored until
	 * onResume.
	 */
	public void onPause()
	{
		paused = true;
		endAnimation();
	}

	public void onResume()
	{
		paused = false;
		invalidate();
	}

	/**
	 * Makes target the current page and slides it into place from where the pages are now.
	 */
	private void settle( int target )
	{
		if( target != current )
		{
			// Keeps the picture still while current changes: with width 1000 and offset -600 after
			// a drag toward the next page, current goes up by one and offset becomes 400, which
			// then animates to 0.
			offset += ( target - current ) * getWidth();
			current = target;
			releaseFarPages();
			if( listener != null )
			{
				listener.onPageSelected( current );
			}
		}

		// Also runs when target equals current, sliding a partly dragged page back into place.
		animator = ValueAnimator.ofFloat( offset, 0 );
		animator.setDuration( 250 );
		animator.setInterpolator( new DecelerateInterpolator() );
		animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate( ValueAnimator animation )
			{
				offset = (Float)animation.getAnimatedValue();
				invalidate();
			}
		} );
		animator.start();
	}

	private void endAnimation()
	{
		if( animator != null )
		{
			// end() jumps to the final value, 0, through the update listener, unlike the cancel in
			// onDown, which leaves offset where it is.
			animator.end();
			animator = null;
		}
	}

	/**
	 * Drops the pictures of pages that are not the current one or its neighbours.
	 */
	private void releaseFarPages()
	{
		for( int i = 0; i < pages.size(); i++ )
		{
			// Keeps pictures for current - 1 to current + 1; clearing requested lets a released
			// page load again when it comes back in range.
			if( Math.abs( i - current ) > 1 )
			{
				GalleryPage page = pages.get( i );
				page.bitmap = null;
				page.requested = false;
			}
		}
	}

	private void requestLoad( final GalleryPage page )
	{
		page.requested = true;
		if( loader == null )
		{
			loader = Executors.newSingleThreadExecutor();
		}

		final Context context = getContext();
		// The view size at request time is the target for the image decode; videos use the
		// DeviceDb thumbnail instead.
		final int width = getWidth();
		final int height = getHeight();
		loader.execute( new Runnable()
		{
			@Override
			public void run()
			{
				final Bitmap bitmap = page.isVideo
					? DeviceDb.getThumbnail( page.path )
					: decodeDocument( context, page.path, width, height );
				// The result is applied on the UI thread, where onDraw reads page.bitmap.
				post( new Runnable()
				{
					@Override
					public void run()
					{
						// A page released meanwhile loads again when it comes back.
						if( page.requested )
						{
							page.bitmap = bitmap;
							invalidate();
						}
					}
				} );
			}
		} );
	}

	private void drawPage( Canvas canvas, GalleryPage page, float left )
	{
		float width = getWidth();
		float height = getHeight();

		if( page.bitmap != null )
		{
			// Fit inside the page, centred.
			float scale = Math.min( width / page.bitmap.getWidth(), height / page.bitmap.getHeight() );
			// A 2000 x 1000 bitmap in a 1000 x 2000 view gets scale 0.5 and is drawn 1000 x 500,
			// with 750 px above and below.
			float w = page.bitmap.getWidth() * scale;
			float h = page.bitmap.getHeight() * scale;
			rect.set( left + ( width - w ) / 2, ( height - h ) / 2, left + ( width + w ) / 2, ( height + h ) / 2 );
			canvas.drawBitmap( page.bitmap, null, rect, bitmapPaint );
		}

		if( page.isVideo )
		{
			// Play mark: a white triangle in a dark circle.
			float cx = left + width / 2;
			float cy = height / 2;
			// The circle's radius is a tenth of the shorter side; the triangle inside points
			// right.
			float radius = Math.min( width, height ) / 10;
			markPaint.setColor( 0x99000000 );
			canvas.drawCircle( cx, cy, radius, markPaint );
			triangle.reset();
			triangle.moveTo( cx - radius * 0.35f, cy - radius * 0.5f );
			triangle.lineTo( cx + radius * 0.55f, cy );
			triangle.lineTo( cx - radius * 0.35f, cy + radius * 0.5f );
			triangle.close();
			markPaint.setColor( Color.WHITE );
			canvas.drawPath( triangle, markPaint );
		}
	}

	@Override
	protected void onDraw( Canvas canvas )
	{
		canvas.drawColor( Color.BLACK );
		int width = getWidth();
		// Only the current page and its neighbours are visited; offset shifts all three together.
		for( int i = current - 1; i <= current + 1; i++ )
		{
			GalleryPage page = getPage( i );
			if( page == null )
			{
				continue;
			}
			// The neighbours load too, ready for a swipe.
			if( ( page.bitmap == null ) && !page.requested && !paused && ( page.path != null ) )
			{
				requestLoad( page );
			}
			float left = ( i - current ) * width + offset;
			// A page is drawn only when part of it lies in the view: with width 1000 and offset
			// 400, the previous page at -600 and the current one at 400 are drawn, the next one at
			// 1400 is not.
			if( ( left > -width ) && ( left < width ) )
			{
				drawPage( canvas, page, left );
			}
		}
	}

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		// Returning false while paused or empty lets the touch go to other views.
		if( paused || pages.isEmpty() )
		{
			return( false );
		}

		int action = event.getActionMasked();
		if( action == MotionEvent.ACTION_DOWN )
		{
			flung = false;
		}
		// The detector runs before the snap check, so a fling in this same event can set flung
		// first.
		gestureDetector.onTouchEvent( event );

		// A drag without a fling lands on the page that shows the most.
		if( ( ( action == MotionEvent.ACTION_UP ) || ( action == MotionEvent.ACTION_CANCEL ) ) && !flung && ( offset != 0 ) )
		{
			int target = current;
			// Past half a width the neighbour wins: with width 1000, offset -600 snaps to the next
			// page and -400 back to the current one.
			if( offset < -getWidth() / 2f )
			{
				target = current + 1;
			}
			else if( offset > getWidth() / 2f )
			{
				target = current - 1;
			}
			settle( target );
		}
		return( true );
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		endAnimation();
		if( loader != null )
		{
			loader.shutdownNow();
			loader = null;
		}
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDown( MotionEvent e )
		{
			// Catch a sliding page where it is.
			if( animator != null )
			{
				// cancel rather than end leaves offset where the page was caught, so the next drag
				// continues from there.
				animator.cancel();
				animator = null;
			}
			return( true );
		}

		@Override
		public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY )
		{
			// A drag to the right has negative distanceX, which raises offset and reveals the
			// previous page.
			offset -= distanceX;
			// No pages beyond the first and the last.
			if( ( current == 0 ) && ( offset > 0 ) )
			{
				offset = 0;
			}
			if( ( current == pages.size() - 1 ) && ( offset < 0 ) )
			{
				offset = 0;
			}
			invalidate();
			return( true );
		}

		@Override
		public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY )
		{
			// Mostly vertical flings are ignored; flung stays false, so the lift snaps by position
			// instead.
			if( Math.abs( velocityX ) < Math.abs( velocityY ) )
			{
				return( false );
			}

			flung = true;
			int target = current;
			// Negative velocityX is a swipe left, toward the next page; a fling too slow, or one
			// past the first or last page, settles back onto current.
			if( ( velocityX < -minFlingVelocity ) && ( current < pages.size() - 1 ) )
			{
				target = current + 1;
			}
			else if( ( velocityX > minFlingVelocity ) && ( current > 0 ) )
			{
				target = current - 1;
			}
			settle( target );
			return( true );
		}

		@Override
		public boolean onSingleTapUp( MotionEvent e )
		{
			GalleryPage page = getCurrentPage();
			// Only video pages report taps; taps on image pages are consumed without a call.
			if( ( page != null ) && page.isVideo && ( listener != null ) )
			{
				listener.onPageTapped( e.getX(), e.getY(), page );
			}
			return( true );
		}
	}
}
