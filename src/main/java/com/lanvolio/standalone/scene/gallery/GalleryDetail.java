/*
 * A full-screen activity that pages through the images and videos kept in per-folder
 * subdirectories of an "images" folder in device storage. It starts at the intent's
 * "selectedIndex". onCreate wires the views, and loadImages walks the folders in descending name
 * order. addFolderPages appends png and jpg files as image pages and mp4 and avi files as video
 * pages, newest first within each folder. A tap either hands the path to an external viewer or
 * plays it in a VideoView on videoLayer, pausing the gallery; stopVideo reverses that. Delete
 * removes the visible file and its thumbnail record, sets RESULT_OK, and closes the screen once no
 * pages remain.
 */
package com.lanvolio.standalone.scene.gallery;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.documentfile.provider.DocumentFile;

import core.common.app.data.DeviceDb;
import core.common.app.data.DeviceRegistry;
import core.common.app.data.Localizer;
import core.common.app.util.DebugConfig;
import core.common.app.util.FileUtils;
import core.common.app.util.PermissionHelper;
import common.app.core.util.RegexUtils;
import core.common.app.util.TimeUtils;

import com.lanvolio.hcncctv.R;
import com.lanvolio.standalone.utils.BaseActivity;
import com.lanvolio.standalone.utils.StorageHelper;
import com.lanvolio.standalone.view.GalleryView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 전체 화면 Gallery 보기<br>
 * 
 * Intent 요청 파라미터:<br>
 *  - "selectedIndex" : 통합 Gallery 목록에서의 위치 인덱스
 */
@SuppressWarnings({ "ConstantConditions", "CanBeFinal", "Convert2Lambda" })
public class GalleryDetail extends BaseActivity
{
	private StorageHelper fileStore;
	private TextView filenameText;
	private GalleryView galleryView;
	private ViewGroup videoLayer;
	// Non-null exactly while an inline video is on screen. onKeyUp, onPause and onResume use this
	// to decide whether a video is active.
	private VideoView videoView = null;
	
	/**
	 * VideoView 이벤트
	 * Error 발생시 VideoView 닫기 
	 *
	 */
	private class VideoErrorListener
			implements MediaPlayer.OnErrorListener
	{
		
		@Override
		public boolean onError( MediaPlayer mp, int what, int extra )
		{
			// stopVideo removes the layer and resumes the gallery. Returning false reports to the
			// player that the error was not handled here.
			stopVideo();
			return( false );
		}
		
	}
	
	
	/**
	 * VideoView 이벤트
	 * 재생완료 VideoView 닫기 
	 * 
	 */
	private class VideoCompletionListener implements MediaPlayer.OnCompletionListener
	{ 
		
		@Override
		public void onCompletion( MediaPlayer mp )
		{
			stopVideo();
		}

	}
	
	/**
	 * video layer 의 touch 이벤트를 모두 소비한다.
	 * 
	 */
	public static class ConsumeTouchListener
			implements View.OnTouchListener
	{
		
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch( View v, MotionEvent event )
		{
			// Returning true consumes every touch that reaches the video layer, so none is passed
			// on to views beneath it.
			return( true );
		} 
	    
	}
	
	/**
	 * gallery page 이동 이벤트
	 *
	 */
	private class GalleryViewListener
			extends GalleryView.Listener
	{

		@Override
		public void onPageSelected( int index )
		{
			GalleryView.GalleryPage page = galleryView.getPage( index );
			if( page == null )
			{
				return;
			}
			
			//gallery page 변경시 이벤트
			String[] parts = page.path.split( File.separator );
			final String filename = parts[parts.length - 1];
			
			// This formatted page timestamp is the title used when the file name matches none of
			// the patterns in parseChannelName.
			final String strTime = TimeUtils.format( 
				page.timestamp, TimeUtils.FORMAT_DATE_TIME 
			);
			final String finalTitle = parseChannelName( filename, strTime );
			
			filenameText.setText( finalTitle );
		}

		@Override
		public void onPageTapped( float x, float y, GalleryView.GalleryPage page )
		{
			if( page.isExternalVideo() )
			{
				openExternalVideo( page.path );
			}
			else
			{
				playInlineVideo( page.path );
			}
		}
		
	}
	
    /**
	 * 동영상뷰 비디오 출력할 Layer영역 생성
	 */
	private void playInlineVideo( final String path )
    {
		// The path is resolved through storage. If the file is missing, the tap does nothing and
		// the gallery keeps running.
		final DocumentFile videoFile = fileStore.findFile( path );
		if( ( videoFile == null ) || ( videoFile.exists() == false ) )
		{
			return;
		}
		
		// The gallery is paused before the video starts. stopVideo is the matching call that
		// resumes it.
		galleryView.onPause();
		
		MediaController mController = new MediaController( this );
		
		videoView = new VideoView( getBaseContext() );
		videoView.setMediaController( mController );
		videoView.setOnCompletionListener( new VideoCompletionListener() ); 
		videoView.setOnErrorListener( new VideoErrorListener() );
		
		videoView.setVideoURI( videoFile.getUri() );
		videoView.start();
		
		mController.setAnchorView( videoView );
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, 
			FrameLayout.LayoutParams.WRAP_CONTENT
		);		
		params.gravity = Gravity.CENTER;
				
		videoLayer.addView( videoView, params );
		videoLayer.setVisibility( View.VISIBLE );
    }

	/**
	 * 동영상 Intent Open 
	 */
	private void openExternalVideo( String path )
    {
		// Unlike inline playback, the page path is parsed as a Uri directly and is not looked up
		// in storage.
		Uri intentUri = Uri.parse( path );
		
		Intent intent = new Intent( Intent.ACTION_VIEW );
		intent.setDataAndType( intentUri, "video/*" );
		
		startActivity( intent );
    }
	
	/**
	 * 이미지 / 동영상 삭제
	 */
	private void confirmDelete()
	{
		// This page only picks the video or image wording. The page actually deleted is looked up
		// again through getVisiblePage when the button is pressed.
		GalleryView.GalleryPage visiblePage = galleryView.getCurrentPage();
		if( visiblePage == null )
		{
			return;
		}
		
		final String message;
		if( visiblePage.isVideo )
		{
			message = Localizer.get( "l10n_delete_video" );
		}
		else
		{
			message = Localizer.get( "l10n_delete_image" );
		}
		
		new AlertDialog.Builder( this )
        .setTitle( Localizer.get( "l10n_info" ) )
        .setMessage( message )
        .setPositiveButton(
        	Localizer.get( "l10n_delete" ), 
        	new DialogInterface.OnClickListener() 
        {
            @Override
			public void onClick( DialogInterface dialog, int which )
            {
        		// Delete files
        		stopVideo();

        		GalleryView.GalleryPage selectedPage = galleryView.getVisiblePage();
        		if( selectedPage != null )
        		{
					// The file is removed from storage and from DeviceDb. The path is then passed
					// to PermissionHelper.notifyFileSaved if findFile still returns a file.
					fileStore.removeFile( selectedPage.path );
					DeviceDb.deleteThumbnail( selectedPage.path );
					
					DocumentFile file = fileStore.findFile( selectedPage.path );
					if( file != null )
					{
						PermissionHelper.notifyFileSaved( getBaseContext(), file );
					}
					
        			// Tell the calling activity to refresh
        			setResult( RESULT_OK );
        		}
        		
        		// Once the gallery reports no pages, the activity finishes, returning the
        		// RESULT_OK set above.
        		if( galleryView.getTotalPageCount() < 1 )
        		{
        			finish();
        		}

            	dialog.dismiss();
            }
        })
        .setNegativeButton(
        	Localizer.get( "l10n_cancel" ), 
        	new DialogInterface.OnClickListener() 
        {
            @Override
			public void onClick( DialogInterface dialog, int which )
            {
                dialog.dismiss();
            }
        })
        .setCancelable( true )
        .show();
	}
	
	/**
	 * 뒤로가기 및 다른 페이지 이동시 동영상뷰가 있을경우 제거
	 */
	private void stopVideo()
	{
		// Also safe to call when nothing is playing. The layer is still hidden and the gallery
		// resumed.
		if( videoView != null )
		{
			videoView.stopPlayback();
			videoView = null;
			videoLayer.removeAllViews();
		}
		
		videoLayer.setVisibility( View.GONE );
		
		galleryView.onResume();
	}
	
	/**
	 * 파일 이름에서 채널 / 시간 제목 생성
	 */
	private String parseChannelName( final String filename, final String timeString )
	{
		// The three patterns are tried in order, and the first match wins. The result indexes the
		// capture groups from 0. For example, "[Front] ch3_" followed by 14 digits and ".jpg"
		// gives "[Front] CH3 " plus the parsed time. The channel digits are kept as written, so
		// "ch03" gives "CH03".
		final String fileChannelFormatRegex = "^\\[(.+)] ch([0-9]{1,2})_([0-9]{14}).+"; 
		
		String[] matched = RegexUtils.match( fileChannelFormatRegex, filename, true );
		if( matched != null )
		{
			long time = TimeUtils.parse( matched[ 2 ], TimeUtils.FORMAT_FILE_TIME );
			return "["+matched[ 0 ]+"] CH"+matched[ 1 ]+" "+TimeUtils.format( 
				time, TimeUtils.FORMAT_DATE_TIME
			);
		}
		
		// Here the time part is 19 characters of digits and underscores and is parsed with
		// FORMAT_DATE_TIME, not FORMAT_FILE_TIME. The Live or Search word itself is dropped from
		// the title.
		final String livesearchFormatRegex = "^(Live|Search)_([0-9]{1,2})Ch_([0-9_]{19}).+"; 
		
		matched = RegexUtils.match( livesearchFormatRegex, filename, true );
		if( matched != null )
		{
			long time = TimeUtils.parse( matched[ 2 ], TimeUtils.FORMAT_DATE_TIME );
			return "CH"+matched[ 1 ]+" "+TimeUtils.format( 
				time, TimeUtils.FORMAT_DATE_TIME
			);
		}
		
		final String fileChannelFormatRegex2 = "^ch([0-9]{1,2})_([0-9]{14}).+"; 
		
		matched = RegexUtils.match( fileChannelFormatRegex2, filename, true );
		if( matched != null )
		{
			long time = TimeUtils.parse( matched[ 1 ], TimeUtils.FORMAT_FILE_TIME );
			return "CH"+matched[ 0 ]+" "+
				TimeUtils.format( time, TimeUtils.FORMAT_DATE_TIME );
		}
		
		// No pattern matched, so the title falls back to the page's formatted timestamp.
		return timeString;
	}
	
	/**
	 * Gallery 파일 폴더 설정
	 */
	private void addFolderPages( final DocumentFile folder )
	{
		final String folderName = folder.getName();
		// Page paths are relative to the same storage root that loadImages searched for "images".
		// Later, findFile resolves them to delete or play the file.
		final String folderPath = "images/"+folderName+"/";
		
		ArrayList<DocumentFile> fileList = new ArrayList<DocumentFile>();
		
		// Subfolders and nameless entries are skipped, so only direct files of this folder become
		// pages.
		for( DocumentFile file : folder.listFiles() )
		{
			if( file.isDirectory() )
			{
				continue;
			}
			
			final String name = file.getName();
			if( ( name == null ) || ( name.isEmpty() ) )
			{
				continue;
			}
			
			final String extension = FileUtils.extension( name );
			
			if( 
				( extension.equals( "png" ) ) ||
				( extension.equals( "jpg" ) ) ||
				( extension.equals( "mp4" ) ) ||
				( extension.equals( "avi" ) ) 
			)
			{
				fileList.add( file );
			}
		}
		
		// The comparator returns only the sign of rhs minus lhs, which puts newer files first. For
		// example, lhs modified at 200 and rhs at 100 gives -100, then -1, so lhs comes first.
		if( fileList.size() > 1 )
		{
			Collections.sort
			( 
				fileList, 
				new Comparator< DocumentFile >() 
				{
					@Override
					public int compare( DocumentFile lhs, DocumentFile rhs )
					{
						long lastmods = rhs.lastModified() - lhs.lastModified();
						if( lastmods < 0 )
						{
							return( -1 );
						}
						
						if( lastmods > 0 )
						{
							return( 1 );
						}
						
						return( 0 );
					}
				}
			);
		}
		
		
		for( DocumentFile file : fileList )
		{
			final String name = file.getName();
			if( ( name == null ) || ( name.isEmpty() ) )
			{
				continue;
			}
			
			// The second pass splits the kept files by extension into image pages and video pages.
			// The filter above means every file here matches one of the two branches.
			final String extension = FileUtils.extension( name );
			
			if( 
				( extension.equals( "png" ) ) ||
				( extension.equals( "jpg" ) ) 
			)
			{
				GalleryView.GalleryPage page = galleryView.addPage();
				page.isVideo = false;
				page.path = folderPath + name;
				page.timestamp = file.lastModified();
			}
			else if( 
				( extension.equals( "mp4" ) ) ||
				( extension.equals( "avi" ) ) 
			)
			{
				GalleryView.GalleryPage page = galleryView.addPage();
				page.isVideo = true;
				page.path = folderPath + name;
				page.timestamp = file.lastModified();
			}
		}
		
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
	    super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_gallery );
		// The user may rotate freely; the layout must handle every orientation.
		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_FULL_USER );
		PermissionHelper.setStatusBar( this, R.color.indicator_color_light );
		
		// A missing or negative index closes the screen before storage or any view is touched.
		int selectedIndex = getIntent().getIntExtra( "selectedIndex", -1 );
		if( selectedIndex < 0 )
		{
			if( DebugConfig.enabled )
			{
				Log.w( "3R_Gallery", "Invalid index" );
			}
			finish();
			return;
		}
		
		fileStore = DeviceRegistry.getStorage( getBaseContext() );
		
		TextView text = findViewById( R.id.title_text );
		text.setText( Localizer.get( "l10n_contents_title_gallery" ) );
		
        ImageButton close_btn = findViewById( R.id.close_btn );

		@SuppressWarnings("Convert2Lambda")
		View.OnClickListener close_on_click = new View.OnClickListener() 
        {
            @Override
            public void onClick( View v )
            {
                finish();
            }
        };
        
		close_btn.setOnClickListener( close_on_click );
        
        ImageButton delete_btn = findViewById( R.id.delete_btn );

		@SuppressWarnings("Convert2Lambda")
		View.OnClickListener delete_on_click = new View.OnClickListener() 
        {
            @Override
            public void onClick( View v )
            {
                confirmDelete();
            }
        };

		delete_btn.setOnClickListener( delete_on_click );
        

        
        filenameText = findViewById( R.id.filename_text );
        
		//viewlayer range touch event disable
		videoLayer = findViewById( R.id.video_player_layer );
		// While the video layer is visible, touches on it are consumed instead of paging the
		// gallery.
		videoLayer.setOnTouchListener( new GalleryDetail.ConsumeTouchListener() );
		
        galleryView = findViewById( R.id.renderview );
        galleryView.setOnGalleryViewListener( new GalleryViewListener() );
        
        // Pages must be loaded before showPage. The index counts across all folders in the order
        // loadImages adds them.
        loadImages();
        
        galleryView.showPage( selectedIndex, true );
	}
	
	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event ) 
	{
	    switch( keyCode )
	    {
	    // Back while an inline video plays closes only the video. Otherwise the event goes to the
	    // default handling, which can close the activity.
	    case KeyEvent.KEYCODE_BACK:
            // Back button
            if( videoView != null )
            {
                // Stop the player and close the video player
                stopVideo();
                return( true );
            }
            break;
            
        default:
            break;
	    }
	    
	    return( super.onKeyUp( keyCode, event ) );
	}
	
	@Override
	protected void onPause()
	{
	    super.onPause();
	    
	    galleryView.onPause();
	    
	    // The video is paused but kept, so it can be continued. onResume leaves the gallery paused
	    // while it exists.
	    if( videoView != null )
	    {
	        videoView.pause();
	    }
	}
	
	@Override
	protected void onResume()
	{
	    super.onResume();
	    
	    // 동영상 재생 중이 아닐 때만 gallery 를 재개한다.
	    if( videoView == null )
	    {
	        galleryView.onResume();
	    }
	}
	
	/**
	 * 파일 로딩
	 */
	public void loadImages()
	{
		// Without an images folder, no pages are added, and showPage is still called with the
		// requested index.
		DocumentFile galleryFolder = fileStore.findFile( "images" );
		if( ( galleryFolder == null ) || ( galleryFolder.exists() == false ) )
		{
			return;
		}
		
		ArrayList<DocumentFile> folderList = new ArrayList<DocumentFile>();
		
		for( DocumentFile folder : galleryFolder.listFiles() )
		{
			if( folder.isDirectory() )
			{
				folderList.add( folder );
			}
		}
		
		
		// Folders are ordered by descending name. If either name is null, the pair compares as
		// equal.
		Collections.sort( 
			folderList, 
			Collections.reverseOrder( 
				new Comparator< DocumentFile >() 
				{
	
					@Override
					public int compare( DocumentFile lhs, DocumentFile rhs )
					{
						String leftName = lhs.getName();
						String rightName = rhs.getName();
						if( ( leftName != null ) && ( rightName != null ) )
			            {
			            	return( leftName.compareTo( rightName ) );
			            }
						return( 0 );
					}
					
				} 
			) 
		);
		
		
		for( DocumentFile folder : folderList )
		{
			addFolderPages( folder );
		}
	}

}
