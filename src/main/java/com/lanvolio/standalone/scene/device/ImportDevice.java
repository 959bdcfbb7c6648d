/*
 * Opens the system document picker at start, reads the chosen file whole and decodes it with
 * ExportFormat. Each decoded device whose lowercased name is not already stored, or taken earlier
 * in the same file, is saved through DeviceDb, and DeviceRegistry is then reloaded from the store.
 * The activity sets its result and finishes as soon as the picker returns.
 */
package com.lanvolio.standalone.scene.device;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import core.common.app.data.DeviceDb;
import core.common.app.data.DeviceRegistry;
import core.common.app.data.Localizer;
import core.common.app.model.Device;
import core.common.app.util.CrashReporter;

import com.lanvolio.standalone.utils.BaseActivity;
import com.lanvolio.standalone.utils.ExportFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Imports devices from an export file (ExportFormat, export.pion) that the user picks.<br>
 * The devices are added to the store as new devices; one whose name is already taken (any case)
 * is skipped, as EditDevice refuses a duplicate name. RESULT_OK after an import, RESULT_CANCELED
 * when nothing was picked or the file is not an export.
 */
public class ImportDevice extends BaseActivity
{
	private static final int REQUEST_PICK_FILE = 26114;

	private static byte[] readAll( InputStream in ) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while( ( count = in.read( buffer ) ) > 0 )
		{
			out.write( buffer, 0, count );
		}
		return( out.toByteArray() );
	}

	/**
	 * Reads the file and adds its devices.
	 *
	 * @return false when the file cannot be read or is not an export
	 */
	private boolean importFile( Uri uri )
	{
		byte[] data;
		// A failure to open or read, runtime exceptions included, counts as an unreadable file.
		try( InputStream in = getContentResolver().openInputStream( uri ) )
		{
			data = readAll( in );
		}
		catch( IOException | RuntimeException e )
		{
			e.printStackTrace();
			return( false );
		}

		List<Device> imported = ExportFormat.decode( data );
		if( ( imported == null ) || imported.isEmpty() )
		{
			return( false );
		}

		// Lowercased names of the stored devices; each accepted import is added too, so of two
		// devices with the same name in one file only the first is saved.
		List<String> names = new ArrayList<String>();
		for( Device device : DeviceDb.loadAll() )
		{
			names.add( device.name.toLowerCase() );
		}

		// A failed save stops neither the loop nor the true result; it only shows one toast at the
		// end.
		boolean failed = false;
		for( Device device : imported )
		{
			if( names.contains( device.name.toLowerCase() ) )
			{
				continue;
			}
			names.add( device.name.toLowerCase() );

			// Index 0: the store gives it the next index and the last place in the list.
			if( !DeviceDb.save( device ) )
			{
				failed = true;
			}
		}

		if( failed )
		{
			CrashReporter.showToast( this, Localizer.get( "l10n_failed_to_save_device" ), Toast.LENGTH_SHORT );
		}
		// Reloaded from the store so the registry also gets the indices the store gave the new
		// devices.
		DeviceRegistry.setDevices( DeviceDb.loadAll() );
		return( true );
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// After a re-creation the picker is already open.
		if( savedInstanceState == null )
		{
			Intent intent = new Intent( Intent.ACTION_OPEN_DOCUMENT );
			intent.addCategory( Intent.CATEGORY_OPENABLE );
			intent.setType( "*/*" );
			startActivityForResult( intent, REQUEST_PICK_FILE );
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		if( requestCode != REQUEST_PICK_FILE )
		{
			return;
		}

		// A cancelled picker, or one that returns no URI, ends with RESULT_CANCELED and no toast.
		if( ( resultCode == Activity.RESULT_OK ) && ( data != null ) && ( data.getData() != null ) )
		{
			if( importFile( data.getData() ) )
			{
				setResult( Activity.RESULT_OK );
			}
			else
			{
				CrashReporter.showToast( this, Localizer.get( "l10n_error" ), Toast.LENGTH_SHORT );
				setResult( Activity.RESULT_CANCELED );
			}
		}
		else
		{
			setResult( Activity.RESULT_CANCELED );
		}
		finish();
	}
}
