/*
 * A page that lists the stored devices and lets the user open, edit, delete, reorder, add, import
 * and export them. Adding starts either from a floating button that toggles an overlay with two
 * tagged buttons, or from option menu entries that setPageMode dispatches. Both routes end in
 * openAddDevice or startQrAdd. The QR route asks Main for the camera permission;
 * onPermissionResult opens QRScanner under 26113, and an OK result from it opens EditDevice under
 * 26112. An OK result for 26112 reloads the list through refreshDeviceList, which also switches
 * menu entry 3 on or off. DeviceRegistry is the shared state: the device list, the device being
 * edited and the current device.
 */
package com.lanvolio.standalone.scene.device;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import common.vendor.sdk.api.camera.detector.CameraChecker;

import androidx.documentfile.provider.DocumentFile;

import common.app.core.adapter.DeviceAdapter;
import core.common.app.data.DeviceDb;
import core.common.app.data.DeviceRegistry;
import core.common.app.data.Localizer;
import core.common.app.util.CrashReporter;
import core.common.app.util.DebugConfig;
import core.common.app.model.Device;
import core.common.app.model.OptionItem;

import com.lanvolio.hcncctv.R;
import com.lanvolio.standalone.scene.Main;
import com.lanvolio.standalone.scene.calendar.PlayerFragment;
import com.lanvolio.standalone.utils.BaseDeviceFragment;
import com.lanvolio.standalone.utils.ExportFormat;
import com.lanvolio.standalone.utils.StorageHelper;
import com.lanvolio.standalone.view.OverlayButton;
import com.lanvolio.standalone.view.touch.ItemTouchCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 주요 기능<br>
 * <ul>
 * <li>등록 Devices 관리(편집, 삭제, 순서 변경)</li>
 * <li>Devices 에 포함된 리스트를 Export(Share) 한다.</li>
 * <li>Devices 에 포함된 리스트를 Import 한다.</li>
 * <li>EditDevice 로 이동</li>
 * <li>QR Code 를 이용하여 EditDevice 로 이동</li>
 * <li>Delete all</li>
 * </ul>
 *
 */
public class DeviceManager
		extends BaseDeviceFragment
{
	/**
	 * Starts true and is replaced in setupContent by the CameraChecker result. While it is false,
	 * startQrAdd shows a toast instead of asking for the permission, and menu entry 2 is disabled.
	 */
	private boolean cameraSupported = true;
	/**
	 * Built in setupSavedDeviceList. refreshDeviceList and setupContent call it directly, so the
	 * list must be set up before either of them runs.
	 */
	private DeviceAdapter savedDeviceAdapter;
	private OverlayButton overlayButton;
	/**
	 * Assigned after the adapter listener is set, but that listener reads it only when a drag
	 * starts, by which time setupSavedDeviceList has finished.
	 */
	private ItemTouchHelper itemTouchHelper;
	
	
	/**
	 * OverlayButton 리스너
	 *
	 */
	private class OverlayClickListener
			implements OverlayButton.OverlayListener
	{

		@Override
		public void onVisibilityChanged( boolean overlayVisible )
		{
		}

		@Override
		public void onItemSelected( final View item )
		{
			// The tags are set in setupOverlayButton: 0 is manual entry and 1 is the QR scan. Any
			// other tag is ignored.
			Integer tag = (Integer)item.getTag();
			if( tag == 0)
			{
				openAddDevice();
			}
			else if( tag == 1 )
			{
				startQrAdd();
			}
		}
		
    }
  
	/**
	 * EditDevice Page (사용자 입력) 호출
	 */
	private void openAddDevice()
	{
    	final Context cContext = getContext();
    	if( cContext == null )
    	{
    		return;
    	}
		
		// The add and edit launches differ only here: onEditRequested stores the device to edit,
		// while this path stores null. Both use request code 26112.
		DeviceRegistry.setEditing( null );
    	Intent intent = new Intent( cContext, EditDevice.class );
    	startActivityForResult( intent, 26112 );
    }
	
	
	/**
	 * Android Share 를 사용하여 Devices 목록을 Export 한다.
	 */
	private void exportDevices()
	{
    	final List<Device> collection = DeviceRegistry.getDevices();
    	final Context cContext = getContext();
    	if( cContext == null )
    	{
    		return;
    	}
		
		StorageHelper storage = DeviceRegistry.getStorage( cContext );
		// The current registry list is encoded in memory before anything is written to storage.
		byte[] exportData = ExportFormat.encode( collection );
		
		// The list always goes to the fixed name export.pion, replacing the previous export. That
		// one is removed first and the new one read back, so that a failed write is caught by the
		// exists check.
		storage.removeFile( "export.pion" );
		storage.writeFile( cContext, exportData, "export.pion" );
		DocumentFile exportFile = storage.findFile( "export.pion" );
		if( ( exportFile == null ) || ( exportFile.exists() == false ) )
		{
			if( DebugConfig.enabled )
			{
				Log.e( "3R_MngDevice", "Failed to save export list file" );
			}
			return;
		}
		
		// Only file: Uris are converted through FileProvider, using the authority package name +
		// ".provider". Uris of any other scheme are put in the share intent unchanged.
		Uri exportUri = exportFile.getUri();
		if( exportUri.toString().startsWith( "file" ) )
		{
			File exportPath = StorageHelper.toFile( exportUri.toString() );
			if( exportPath == null )
			{
				CrashReporter.showToast( 
					cContext, Localizer.get( "l10n_error" ), Toast.LENGTH_SHORT 
				);
				Log.e( "3R_MngDevice", "Failed to get export list file" );
				return;
			}
			
			// file Uri 는 FileProvider 를 통해 공유한다.
			exportUri = FileProvider.getUriForFile( 
				cContext, 
				cContext.getPackageName() + ".provider", 
				exportPath 
			);
		}
		
		Intent intent = new Intent( Intent.ACTION_SEND );
		intent.setType( "application/octet-stream" );
		intent.putExtra( Intent.EXTRA_STREAM, exportUri );
		// The stream is sent as a generic octet-stream, so the chooser offers any app that accepts
		// binary data.
		startWithIntent( Intent.createChooser( intent, Localizer.get( "l10n_share_title" ) ) );
		
	}
	
	private void startQrAdd()
	{
    	final Context cContext = getContext();
    	if( cContext == null )
    	{
    		return;
    	}
    	
    	// The host must be Main, because the permission request and the menu state go through it.
    	// Without a context or a host, nothing happens.
    	Main hostActivity = (Main)getActivity();
    	if( hostActivity == null )
    	{
    		return;
    	}
    	
    	if( cameraSupported == false )
    	{
    		CrashReporter.showToast( cContext, Localizer.get( "l10n_not_supprt_qr_code" ), Toast.LENGTH_SHORT );
    		return;
    	}
    	
    	// 카메라 권한 요청, 결과는 onPermissionResult 로 전달된다.
    	hostActivity.requestPermission( 
    		Manifest.permission.CAMERA, 
    		Localizer.get( "l10n_permission_desc_camera" ), 
    		"permissionCamera" 
    	);
		
	}
	
	private void setupOverlayButton( final ViewGroup root )
	{
		// The floating button only toggles the overlay. The actual choices are the two buttons
		// built below and handled by OverlayClickListener.
		ImageButton fab = root.findViewById( R.id.add_btn );

		@SuppressWarnings("Convert2MethodRef")
		View.OnClickListener fab_on_click = ( View v ) -> {
		    overlayButton.toggle();
		};

		fab.setOnClickListener( fab_on_click );
		
		overlayButton = root.findViewById( R.id.overlay_button );
		overlayButton.setAnchor( fab );
		overlayButton.setOnOverlayListener( new OverlayClickListener() );
		overlayButton.setUpperButtons();
		overlayButton.setIndentOffsetDp( 25 );
		overlayButton.setButtonOffsetDp( 15 );
		
		// The context check comes after the overlay is anchored and wired. With no context, the
		// overlay still toggles but has no buttons.
		Context cContext = getContext();
		if( cContext == null )
    	{
    		return;
    	}
        final Button button1 = (Button)View.inflate( 
        	cContext, 
        	R.layout.item_overlay_button, 
        	null 
        );
        final Button button2 = (Button)View.inflate( 
        	cContext, 
        	R.layout.item_overlay_button, 
        	null 
        );
		
		button1.setCompoundDrawablesRelativeWithIntrinsicBounds( 
			R.drawable.manual_light, 0, 0, 0 
		);
		button2.setCompoundDrawablesRelativeWithIntrinsicBounds( 
			R.drawable.qrcode_light, 0, 0, 0 
		);

		// These tags are what OverlayClickListener switches on. The order of the buttons passed to
		// setUpperButtons does not affect which action runs.
		button1.setTag( 0 );
		button2.setTag( 1 );
		button1.setText( Localizer.get( "l10n_add_device_manual" ) );
		button2.setText( Localizer.get( "l10n_add_device_qr" ) );
		
		overlayButton.setUpperButtons( button2, button1 );
		
	}
	
	/**
	 * Devices 목록 및 Drag 로 순서 변경 설정
	 * 
	 */
	private void setupSavedDeviceList( final ViewGroup rootLayout )
	{
		Context cContext = getContext();
    	if( cContext == null )
    	{
    		return;
    	}

    	savedDeviceAdapter = new DeviceAdapter( cContext );
    	savedDeviceAdapter.setListener( new DeviceAdapter.Listener() {
			@Override
			public void onDeviceSelected( Device device )
			{
				// The chosen device becomes the registry's current device before PlayerFragment
				// opens.
				DeviceRegistry.setCurrentDevice( device );
				openPage( PlayerFragment.class );
			}

			@Override
			public void onEditRequested( Device device )
			{
				Context ctx = getContext();
				if( ctx == null ) return;
				DeviceRegistry.setEditing( device );
				Intent intent = new Intent( ctx, EditDevice.class );
				startActivityForResult( intent, 26112 );
			}

			@Override
			public void onDeleteRequested( Device device )
			{
				confirmDeleteDevice( device );
			}

			@Override
			public void onDragStart( RecyclerView.ViewHolder viewHolder )
			{
				itemTouchHelper.startDrag( viewHolder );
			}

			@Override
			public void onDragEnded( RecyclerView.ViewHolder viewHolder )
			{
				// After a drag, the selection is cleared and every row is redrawn.
				savedDeviceAdapter.clearSelection();
				savedDeviceAdapter.notifyDataSetChanged();
			}
		});

		RecyclerView listview = rootLayout.findViewById( R.id.listview );
		listview.setHasFixedSize( true );
		listview.setLayoutManager( new LinearLayoutManager( cContext ) );
		listview.setAdapter( savedDeviceAdapter );

		// ItemTouchCallback works on the adapter. Drags begin only when the adapter calls
		// onDragStart, which passes the row to itemTouchHelper.
		ItemTouchCallback cb = new ItemTouchCallback( savedDeviceAdapter );

    	itemTouchHelper = new ItemTouchHelper( cb );
    	itemTouchHelper.attachToRecyclerView( listview );
	}
	
	/**
	 * 전체 삭제 확인 메시지 box
	 */
	private void confirmDeleteAll()
	{
		final String message = Localizer.get( "l10n_remove_all_device" );
		new AlertDialog.Builder( getActivity() ).setTitle( Localizer.get( "l10n_info" ) )
		.setMessage( message )
				.setPositiveButton( Localizer.get( "l10n_delete" ), new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialogInterface, int i )
					{
						// The stored devices are cleared first. The in-memory list is then set to
						// null, and the adapter reloads from it.
						DeviceDb.clearAll();
						DeviceRegistry.setDevices( null );
						refreshDeviceList();
						dialogInterface.dismiss();
					}
				} )
				.setNegativeButton( Localizer.get( "l10n_cancel" ), new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialogInterface, int i )
					{
						dialogInterface.dismiss();
					}
				} )
				.setCancelable( false )
				.show();
	}

	/**
	 * Device 삭제 확인 메시지 box
	 */
	private void confirmDeleteDevice( final Device device )
	{
		final String message = Localizer.getFormatted( "l10n_remove_device", device.name );
		new AlertDialog.Builder( getActivity() ).setTitle( Localizer.get( "l10n_info" ) )
				.setMessage( message )
				.setPositiveButton( Localizer.get( "l10n_delete" ), new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialogInterface, int i )
					{
						DeviceDb.removeDevice( device );
						// The in-memory list is reloaded from DeviceDb after the removal, so
						// DeviceRegistry matches the stored list before the adapter reloads.
						DeviceRegistry.setDevices( DeviceDb.loadAll() );
						refreshDeviceList();
						dialogInterface.dismiss();
					}
				} )
				.setNegativeButton( Localizer.get( "l10n_cancel" ), new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialogInterface, int i )
					{
						dialogInterface.dismiss();
					}
				} )
				.setCancelable( false )
				.show();
	}
	
	private void refreshDeviceList()
	{
		// Without a Main host, the method returns before the adapter reloads, so the list shown
		// stays as it was.
		Main hostActivity = (Main)getActivity();
    	if( hostActivity == null )
    	{
    		return;
    	}

		savedDeviceAdapter.reload();
		savedDeviceAdapter.notifyDataSetChanged();
		
		final boolean enabled = savedDeviceAdapter.hasDevices();
		// Menu item 3 has the same number as the export entry in getOptionItems. It stays disabled
		// while the list is empty.
		hostActivity.setOptionMenuItemEnabled( 3, enabled );
		
	}
	
	@Override
	protected void setupContent( final ViewGroup rootLayout )
	{
        TextView cTitle = rootLayout.findViewById( R.id.title_text );
        cTitle.setText( Localizer.get( "l10n_contents_title_device_list" ) );

		// The list must be built first, because the menu state below reads
		// savedDeviceAdapter.hasDevices.
		setupSavedDeviceList( rootLayout );
		setupOverlayButton( rootLayout );

		Main hostActivity = (Main)getActivity();
    	if( hostActivity == null )
    	{
    		return;
    	}

		hostActivity.setOptionMenuItemEnabled( 3, savedDeviceAdapter.hasDevices() );

		// 기기의 카메라 사용 가능 여부 확인
		CameraChecker checker = new CameraChecker.Builder( getActivity() ).build();
		cameraSupported = checker.isSupported();
		checker.release();

		// Entry 2 is the QR option in getOptionItems. It is disabled on devices without a usable
		// camera.
		hostActivity.setOptionMenuItemEnabled( 2, cameraSupported );
	}
    
	
	/** {@inheritDoc} */
    @Override
    protected int getLayoutResId()
    {
        return( R.layout.fragment_device_manager );
    }
    
    @Override
	public String getPageTitle() 
    {
		return( "deviceOption" );
	}
    
	@Override
    public int getMenuPlace()
    {
		return( 0 );
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		
		// 26112: Device 추가/편집/Import, 26113: QR scan
		if( requestCode == 26112 && resultCode == Activity.RESULT_OK )
		{
			refreshDeviceList();
		}
		else if( requestCode == 26113 && resultCode == Activity.RESULT_OK )
		{
			// A successful scan continues to EditDevice under 26112, so saving there ends in the
			// refresh above.
			launching = false;
			final Context cContext = getContext();
			final Intent intent = new Intent( cContext, EditDevice.class );
			startActivityForResult( intent, 26112 );
		}

	}

	/** {@inheritDoc} */
    @Override
	public List<OptionItem> getOptionItems()
    {
		// The second argument of each item is the number that setPageMode later receives.
		// Delete-all, number 5, is added only when DebugConfig.deleteAllEnabled.
		List<OptionItem> items = new ArrayList<OptionItem>();
		
		OptionItem manualItem = new OptionItem( Localizer.get( "l10n_add_device_manual" ), 1 );
		OptionItem qrItem = new OptionItem( Localizer.get( "l10n_add_device_qr" ), 2 );
		OptionItem exportItem = new OptionItem( Localizer.get( "l10n_export_device" ), 3 );
		OptionItem importItem = new OptionItem( Localizer.get( "l10n_import_device" ), 4 );
		
		items.add( manualItem );
		items.add( qrItem );
		items.add( exportItem );
		items.add( importItem );

		if( DebugConfig.deleteAllEnabled )
		{
			OptionItem deleteAllItem = new OptionItem( Localizer.get( "l10n_delete_all" ), 5 );
			items.add( deleteAllItem );
		}

        return( items );
	}
    
    
	@Override
	public void setPageMode( int mode )
	{
		final Context cContext = getContext();
    	if( cContext == null )
    	{
    		return;
    	}
    	
    	Main hostActivity = (Main)getActivity();
    	if( hostActivity == null )
    	{
    		return;
    	}

		// Modes use the same numbers as the entry ids in getOptionItems; 5 only appears when
		// DebugConfig.deleteAllEnabled. An unknown mode does nothing, but the menu is still closed
		// below.
		switch( mode )
		{
			case 1:
				openAddDevice();
				break;
			case 2:
				startQrAdd();
				break;
			case 3:
				exportDevices();
				break;

			case 4:
				
				// Import uses 26112 too, so an imported list shows up through the same refresh as
				// a manual add.
				Intent importIntent = new Intent( cContext, ImportDevice.class );
				startActivityForResult( importIntent, 26112 );
				break;
					
				
			case 5:
				confirmDeleteAll();
				break;
		}
		
		hostActivity.closeOptionMenu( true );
	}

	@Override
	public void onPermissionResult( String permission, boolean allowed )
	{
		final Context cContext = getContext();
		if( cContext == null )
    	{
    		return;
    	}
		
		// Results for any other permission are ignored.
		if( Manifest.permission.CAMERA.equals( permission ) )
		{
			if( allowed )
			{
				// The editing device is cleared before the scanner opens, the same as for a manual
				// add.
				DeviceRegistry.setEditing( null );
				Intent intent = new Intent( cContext, QRScanner.class );
		    	startActivityForResult( intent, 26113 );
			}
			else
			{
				final String msg = Localizer.get( "l10n_permission_denied" );
				CrashReporter.showToast( cContext, msg, Toast.LENGTH_SHORT );
			}
		}
	}
	
}
