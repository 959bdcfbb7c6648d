/*
 * Shows the app's saved images and videos as a grid grouped by folder, lets the user open or
 * delete them, and handles the storage access this needs. After setupContent has the storage
 * permission or folder access it calls refreshGallery. refreshGallery clears the grid and posts a
 * worker message whose handler, loadGallery, reads each folder under "images" and fills the grid.
 * loadGallery then posts a main message, and that handler reloads the grid and shows or hides the
 * empty-state text. A confirmed delete and an OK result from the detail screen both start the same
 * refresh cycle.
 */
package com.lanvolio.standalone.scene.gallery;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import core.common.app.data.Localizer;
import core.common.app.data.DeviceDb;
import core.common.app.data.PrefsHelper;
import core.common.app.data.DeviceRegistry;
import core.common.app.model.OptionItem;
import core.common.app.util.CrashReporter;
import core.common.app.util.FileUtils;
import core.common.app.util.PermissionHelper;
import core.common.app.util.TimeUtils;

import com.lanvolio.hcncctv.R;
import com.lanvolio.standalone.scene.Main;
import com.lanvolio.standalone.utils.BaseDeviceFragment;
import com.lanvolio.standalone.utils.DSActivity;
import com.lanvolio.standalone.utils.StorageHelper;
import com.lanvolio.standalone.view.GalleryTableView;
import com.lanvolio.standalone.view.gallery.GalleryItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GalleryFragment extends BaseDeviceFragment
{
	/**
	 * Shared message code for both steps of the refresh: the worker handler treats it as "load the
	 * items" and the main handler as "loading finished".
	 */
	private static final int	GALLERY_COLLECT_ITEM	= 43264;

	private GalleryTableView	galleryView		= null;
	private TextView			emptyText		= null;
	private ImageButton			editButton		= null;
	private ImageButton			deleteButton	= null;
	private ImageButton			cancelButton	= null;

	private StorageHelper		storageHelper	= null;

	/**
	 * Receives grid events: it stores column changes, opens the detail screen on a tap and enters
	 * edit mode on a long press.
	 */
	private class GalleryListener implements GalleryTableView.GalleryTableListener
	{
		@Override
		public void onColumnCountChanged( int columnCount )
		{
			// Skips saving when the fragment is detached, because the preferences need a context.
			Context context = getContext();
			if ( context == null )
				return;

			SharedPreferences prefs = PrefsHelper.getPreferences( context );
			// Saved under the same key that setupViews reads, so the column count survives a
			// restart.
			prefs.edit().putInt( "galleryColumnCount", columnCount ).apply();
		}

		@Override
		public void onItemClick( GalleryItem item, int filteredIndex )
		{
			// Only the index within the grid's current filtered list is passed, so the detail
			// screen has to find the item by that index.
			Intent intent = new Intent( getContext(), GalleryDetail.class );
			intent.putExtra( "selectedIndex", filteredIndex );
			startActivityForResult( intent, 51200 );
		}

		@Override
		public void onItemLongClick( GalleryItem item )
		{
			// The long-pressed item starts out selected, so a delete can follow right away without
			// another tap.
			setEditMode( true );
			if ( item != null )
				item.selected = true;
		}
	}

	/**
	 * Deletes each selected entry in three places: the storage helper's record, the cached
	 * thumbnail from DeviceDb, and the document itself when findFile still resolves it. It then
	 * reloads the whole grid.
	 */
	private void deleteSelected()
	{
		if ( getContext() == null )
			return;

		List<String> selectedList = galleryView.getSelectedList();
		for ( String fileName : selectedList )
		{
			storageHelper.removeFile( fileName );
			DeviceDb.deleteThumbnail( fileName );

			DocumentFile file = storageHelper.findFile( fileName );
			if ( file != null )
				PermissionHelper.deleteDocument( getContext(), file );
		}

		refreshGallery();
	}

	/**
	 * Returns null, not an empty list, when "images" is missing, so that loadGallery can tell a
	 * missing root from one with no folders. The subfolders come back in descending name order.
	 */
	private List<DocumentFile> collectImageFolders()
	{
		DocumentFile imageRoot = storageHelper.findFile( "images" );
		if ( imageRoot == null || imageRoot.exists() == false )
			return null;

		List<DocumentFile> subDirs = new ArrayList<DocumentFile>();
		DocumentFile[] fileList = imageRoot.listFiles();
		for ( DocumentFile f : fileList )
		{
			if ( f.isDirectory() == false )
				continue;
			subDirs.add( f );
		}

		Collections.sort( subDirs, Collections.reverseOrder( new Comparator<DocumentFile>()
		{
			@Override
			public int compare( DocumentFile lhs, DocumentFile rhs )
			{
				String lName = lhs.getName();
				String rName = rhs.getName();

				// A pair with a null name counts as equal, so such folders keep no defined place
				// in the order.
				if ( lName != null && rName != null )
					return lName.compareTo( rName );

				return 0;
			}
		} ) );

		return subDirs;
	}

	/**
	 * Reads the video length from the file's metadata through its content URI. Any failure returns
	 * 0, and loadGallery then shows no duration label for that item.
	 */
	private long getVideoDuration( DocumentFile file )
	{
		long duration;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource( getContext(), file.getUri() );

			duration = TimeUtils.parseLong( retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_DURATION ) );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			return 0L;
		}
		finally
		{
			// The retriever holds a native decoder until it is released, whether or not it read.
			try
			{
				retriever.release();
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}

		// The duration is shifted onto a fixed base date so that it can be formatted as a time
		return duration + 946652400000L;
	}

	/**
	 * One image or video found while scanning; path is relative to the storage root, and duration
	 * stays 0 for images.
	 */
	private static class MediaItem extends Object implements Comparable<MediaItem>
	{
		String	path;
		long	timestamp	= 0;
		long	duration	= 0;

		@Override
		public int compareTo( MediaItem other )
		{
			// Date comparison - newest first
			long diff = other.timestamp - this.timestamp;
			// Example: this.timestamp 100 and other.timestamp 200 give diff 100 and a result of 1,
			// so the item at 100 sorts after the item at 200.
			if ( diff < 0 )
				return -1;
			if ( diff > 0 )
				return 1;
			return 0;
		}
	}

	private List<MediaItem> buildItems( DocumentFile dir )
	{
		List<MediaItem> items = new ArrayList<MediaItem>();
		String dirPath = "images/" + dir.getName() + "/";
		DocumentFile[] fileList = dir.listFiles();
		for ( DocumentFile f : fileList )
		{
			if ( f.isDirectory() == true )
				continue;

			String fileName = f.getName();
			if ( fileName == null || fileName.isEmpty() )
				continue;

			MediaItem item = null;
			String fileType = FileUtils.extension( fileName );
			if ( fileType.equals( "png" ) || fileType.equals( "jpg" ) )
			{
				item = new MediaItem();
				item.timestamp = f.lastModified();
				item.path = dirPath + fileName;
			}
			else if ( fileType.equals( "mp4" ) || fileType.equals( "avi" ) )
			{
				item = new MediaItem();
				item.timestamp = f.lastModified();
				// Opens a metadata retriever for each video, so scan time grows with the number of
				// videos.
				item.duration = getVideoDuration( f );
				item.path = dirPath + fileName;
			}

			if ( item != null )
				items.add( item );
		}

		if ( items.size() > 1 )
			Collections.sort( items );

		return items;
	}

	/**
	 * Runs from the worker message handler. It adds one section for each named, non-empty folder
	 * in the order collectImageFolders returns, with that folder's items newest first.
	 */
	private void loadGallery()
	{
		List<DocumentFile> subDirs = collectImageFolders();
		if ( subDirs == null )
		{
			// With no "images" root there is nothing to add; the completion message is still
			// posted so the main handler updates the empty-state text.
			postMainMessage( GALLERY_COLLECT_ITEM );
			return;
		}

		boolean hasItems = false;
		for ( DocumentFile dir : subDirs )
		{
			String group = dir.getName();
			if ( group == null )
				continue;

			List<MediaItem> items = buildItems( dir );
			if ( items.isEmpty() )
				continue;

			galleryView.addSection( group );
			for ( MediaItem item : items )
			{
				GalleryItem gItem = galleryView.addItem();
				// A null slot from the grid is skipped and does not count toward hasItems.
				if ( gItem == null )
					continue;

				if ( item.duration > 0 )
					gItem.durationText = TimeUtils.format( item.duration, TimeUtils.FORMAT_DURATION );
				gItem.path = item.path;

				hasItems = true;
			}
		}

		// arg1 carries the result: 1 when at least one item was added, 0 otherwise, and
		// handleMainMessage shows or hides the empty-state text from it.
		postMainMessageArgs( GALLERY_COLLECT_ITEM, hasItems ? 1 : 0, 0, null );
	}

	private void setupViews()
	{
		Context context = getContext();
		if ( context == null )
			return;

		View content = getView();
		if ( content == null )
			return;

		SharedPreferences prefs = PrefsHelper.getPreferences( context );
		// Defaults to 3 columns until onColumnCountChanged has stored a value.
		int columnCount = prefs.getInt( "galleryColumnCount", 3 );

		galleryView = content.findViewById( R.id.gallery_view );
		galleryView.setOnGalleryListener( new GalleryListener() );
		galleryView.setColumnCount( columnCount );

		editButton = content.findViewById( R.id.edit_btn );
		editButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				setEditMode( true );
			}
		} );

		deleteButton = content.findViewById( R.id.delete_btn );
		deleteButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// Opens the confirm dialog only when something is selected; otherwise a short
				// toast is shown.
				if ( galleryView.hasSelection() )
					showDeleteConfirm();
				else
				{
					Context context = getContext();
					if ( context == null )
						return;

					CrashReporter.showToast(
						context, Localizer.get( "l10n_gallery_no_selection" ),
						Toast.LENGTH_SHORT );
				}
			}
		} );

		cancelButton = content.findViewById( R.id.cancel_btn );
		cancelButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				setEditMode( false );
			}
		} );
	}

	/**
	 * Must run after setupViews and after emptyText is assigned, since it uses both. Loading
	 * continues through the worker message handler.
	 */
	private void refreshGallery()
	{
		galleryView.clear();
		emptyText.setVisibility( View.INVISIBLE );

		postWorkerMessage( GALLERY_COLLECT_ITEM );
	}

	/**
	 * Edit mode swaps the header buttons: menu and edit are hidden, and delete and cancel are
	 * shown, or the reverse.
	 */
	private void setEditMode( boolean editing )
	{
		menuButton.setVisibility( editing ? View.INVISIBLE : View.VISIBLE );
		editButton.setVisibility( editing ? View.INVISIBLE : View.VISIBLE );
		deleteButton.setVisibility( editing ? View.VISIBLE : View.INVISIBLE );
		cancelButton.setVisibility( editing ? View.VISIBLE : View.INVISIBLE );

		galleryView.setEditMode( editing );
	}

	private void showDeleteConfirm()
	{
		new AlertDialog.Builder( getActivity() ).setTitle( Localizer.get( "l10n_info" ) ).setMessage(
			Localizer.get( "l10n_delete_delete_selection" ) ).setPositiveButton( Localizer.get( "l10n_delete" ),
				new DialogInterface.OnClickListener()
				{
				@Override
				public void onClick( DialogInterface dialog, int whichButton )
				{
					// Deletes first, then leaves edit mode, so the selection is read before the
					// grid's edit state changes.
					deleteSelected();
					setEditMode( false );
					dialog.dismiss();
				}
				} ).setNegativeButton( Localizer.get( "l10n_cancel" ), new DialogInterface.OnClickListener()
				{
			@Override
			public void onClick( DialogInterface dialog, int whichButton )
			{ dialog.dismiss(); }
				} ).setCancelable( true ).show();
	}

	private void showPermissionDialog()
	{
		// Not cancelable, so the user can leave it only through the button that starts the
		// folder-access request; the result comes back in onActivityResult.
		new AlertDialog.Builder( getActivity() ).setTitle( Localizer.get( "l10n_permission_title" ) ).setMessage(
			Localizer.get( "l10n_permission_saf" ) ).setPositiveButton( Localizer.get( "l10n_okay" ),
				new DialogInterface.OnClickListener()
				{
				@Override
				public void onClick( DialogInterface dialog, int whichButton )
				{
					Context context = getContext();
					if ( context == null )
						return;

					DeviceRegistry.getStorage( context ).requestSafAccess( GalleryFragment.this );
					dialog.dismiss();
				}
				} ).setCancelable( false ).show();
	}

	@Override
	protected int getLayoutResId() { return R.layout.fragment_gallery; }

	@Override
	protected void setupContent( ViewGroup content )
	{
		// Title
		TextView title = content.findViewById( R.id.title_text );
		title.setText( Localizer.get( "l10n_contents_title_gallery" ) );

		// Empty Text
		emptyText = content.findViewById( R.id.empty_text );
		emptyText.setText( Localizer.get( "l10n_empty_gallery" ) );

		// Message Handlers
		setupHandlers( true );

		// Views
		setupViews();

		Context context = getContext();
		if ( context == null )
			return;

		storageHelper = DeviceRegistry.getStorage( context );
		// Check permission
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q )
		{
			DSActivity activity = ((Main)getActivity());
			if (activity == null)
				return;

			activity.requestPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Localizer.get( "l10n_permission_desc_gallery" ), "permissionStorage" );
		}
		else
		{
			// check if Storage Path can be used
			boolean granted = storageHelper.hasTreeAccess();
			if ( granted ) {
				refreshGallery();
			}
			else {
				showPermissionDialog();
			}
		}
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		// Matches the request code passed in onItemClick; the grid is reloaded only when the
		// detail screen returns OK.
		if ( requestCode == 51200 )
		{
			if ( resultCode == Activity.RESULT_OK )
				refreshGallery();
		}
		else if ( requestCode == StorageHelper.REQUEST_TREE_ACCESS )
		{
			Context context = getContext();
			if ( context == null )
				return;

			// The storage helper handles the returned tree grant and reports whether access is now
			// available.
			boolean permitted = storageHelper.handleSafResult( context, requestCode, resultCode, data );
			if ( permitted )
				refreshGallery();
			else
			{
				CrashReporter.showToast(
					getContext(), Localizer.get( "l10n_permission_denied" ),
					Toast.LENGTH_SHORT );
				emptyText.setVisibility( View.VISIBLE );
			}
		}
	}

	@Override
	public void onPermissionResult( String permission, boolean granted )
	{
		// Results for other permissions are ignored here.
		if ( !Manifest.permission.WRITE_EXTERNAL_STORAGE.equals( permission ) )
			return;

		if ( granted )
			refreshGallery();
		else
		{
			Context context = getContext();
			if ( context == null )
				return;

			CrashReporter.showToast( context, Localizer.get( "l10n_permission_denied" ),
				Toast.LENGTH_SHORT );
			emptyText.setVisibility( View.VISIBLE );
		}
	}

	//// messages
	@Override
	protected void handleMainMessage( Message msg )
	{
		switch ( msg.what )
		{
		case GALLERY_COLLECT_ITEM:
			// The message can arrive after the fragment has been destroyed; returning skips work
			// on views that are gone.
			if ( destroyed )
				return;

			if ( msg.arg1 > 0 )
				emptyText.setVisibility( View.GONE );
			else
				emptyText.setVisibility( View.VISIBLE );

			galleryView.reloadData();
			break;

		default:
			break;
		}
	}

	@Override
	protected void handleWorkerMessage( Message msg )
	{
		switch ( msg.what )
		{
		case GALLERY_COLLECT_ITEM:
			loadGallery();
			break;
		}
	}

	@Override
	public int getScreenOrientation() { return ActivityInfo.SCREEN_ORIENTATION_FULL_USER; }

	@Override
	public int getMenuPlace() { return 2; }

	@Override
	public List<OptionItem> getOptionItems() { return null; }

	@Override
	public String getPageTitle() { return null; }

	@Override
	public void setPageMode( int mode ) {}

}
