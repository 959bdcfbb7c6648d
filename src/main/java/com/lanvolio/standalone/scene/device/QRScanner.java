/*
 * Scans camera preview frames for a QR code and turns the first one that parses as a device into
 * the device being edited. onCreate registers the surface callbacks and onResume opens the camera.
 * Preview needs both the camera and the surface, so whichever of onResume and surfaceCreated comes
 * second starts it. Frames arrive one at a time in onPreviewFrame, which decodes and parses each
 * frame, then either asks for the next frame or releases the camera and finishes. onPause releases
 * the camera, so each resume opens it afresh.
 */
package com.lanvolio.standalone.scene.device;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import core.common.app.data.DeviceRegistry;
import core.common.app.data.Localizer;
import core.common.app.model.Device;
import core.common.app.util.CrashReporter;

import com.lanvolio.hcncctv.R;
import com.lanvolio.standalone.utils.BaseActivity;
import com.lanvolio.standalone.utils.QrCodeUtils;

import java.io.IOException;
import java.util.List;

/**
 * Scans the QR code that EditDevice shows (QrCodeUtils) with the camera.<br>
 * On a device code it hands the device to the editor (DeviceRegistry.setEditing) and finishes
 * with RESULT_OK; DeviceManager then opens EditDevice filled in. BACK cancels.
 */
public class QRScanner extends BaseActivity
		implements SurfaceHolder.Callback, Camera.PreviewCallback
{
	private Camera camera = null;
	private SurfaceHolder surfaceHolder = null;
	/**
	 * Size of the preview frames, read when the camera opens; decodeFrame takes every frame to be
	 * exactly this size.
	 */
	private int previewWidth;
	private int previewHeight;
	/**
	 * One reader serves every frame; decodeFrame resets it after each attempt.
	 */
	private final QRCodeReader reader = new QRCodeReader();

	/**
	 * Opens the back camera (or the first one) and asks for a preview frame.
	 *
	 * @return false when there is no camera or it cannot be opened
	 */
	private boolean openCamera()
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		int count = Camera.getNumberOfCameras();
		int cameraId = -1;
		for( int i = 0; i < count; i++ )
		{
			Camera.getCameraInfo( i, info );
			if( info.facing == Camera.CameraInfo.CAMERA_FACING_BACK )
			{
				cameraId = i;
				break;
			}
		}
		// With no back camera, camera 0 is used, and info is reloaded so the orientation below
		// uses that camera's data.
		if( ( cameraId < 0 ) && ( count > 0 ) )
		{
			cameraId = 0;
			Camera.getCameraInfo( cameraId, info );
		}
		if( cameraId < 0 )
		{
			return( false );
		}

		try
		{
			camera = Camera.open( cameraId );
		}
		catch( RuntimeException e )
		{
			// The camera is in use or failed to connect.
			return( false );
		}

		// The screen is fixed to portrait (rotation 0).
		if( info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT )
		{
			// A front camera's image is mirrored, so its orientation is counted the other way
			// round; for example an orientation of 270 gives 90.
			camera.setDisplayOrientation( ( 360 - info.orientation ) % 360 );
		}
		else
		{
			camera.setDisplayOrientation( info.orientation );
		}

		Camera.Parameters params = camera.getParameters();
		List<String> focusModes = params.getSupportedFocusModes();
		if( ( focusModes != null ) && focusModes.contains( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE ) )
		{
			params.setFocusMode( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE );
			camera.setParameters( params );
		}
		// Read after the focus change is applied; these are the dimensions the frames will carry.
		Camera.Size size = params.getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;

		// One frame at a time: the next is asked for once this one is decoded, so frames never
		// pile up on the main thread.
		camera.setOneShotPreviewCallback( this );
		return( true );
	}

	private void startPreview()
	{
		try
		{
			camera.setPreviewDisplay( surfaceHolder );
		}
		catch( IOException e )
		{
			e.printStackTrace();
			return;
		}
		camera.startPreview();
	}

	private void releaseCamera()
	{
		if( camera == null )
		{
			return;
		}
		// Clears the callback, then stops and frees the camera; camera becomes null so
		// onPreviewFrame and the lifecycle methods treat it as gone.
		camera.setPreviewCallback( null );
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	/**
	 * Finds a QR code in a preview frame (NV21: the luminance plane comes first).
	 *
	 * @return the code's text, or null when the frame holds none
	 */
	private String decodeFrame( byte[] data )
	{
		// The whole frame is searched, with no cropping and no mirroring (the last argument).
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
			data, previewWidth, previewHeight, 0, 0, previewWidth, previewHeight, false
		);
		try
		{
			Result result = reader.decode( new BinaryBitmap( new HybridBinarizer( source ) ) );
			return( result.getText() );
		}
		catch( ReaderException e )
		{
			return( null );
		}
		finally
		{
			// The reset runs on success and on failure alike, so no state carries from one frame
			// to the next.
			reader.reset();
		}
	}

	@Override
	public void onPreviewFrame( byte[] data, Camera cam )
	{
		// A frame that arrives after releaseCamera is ignored.
		if( camera == null )
		{
			return;
		}

		String text = decodeFrame( data );
		// Text that is not a single-device export counts the same as no code, because parseContent
		// gives null for it.
		Device device = ( text != null ) ? QrCodeUtils.parseContent( text ) : null;
		if( device == null )
		{
			// No code, or a code that is not a device: keep scanning.
			camera.setOneShotPreviewCallback( this );
			return;
		}

		// The camera is let go before the result is set and the activity finishes.
		releaseCamera();
		DeviceRegistry.setEditing( device );
		setResult( Activity.RESULT_OK );
		finish();
	}

	@Override
	public void surfaceCreated( SurfaceHolder holder )
	{
		surfaceHolder = holder;
		// onResume may have opened the camera before the surface existed; in that case the preview
		// starts here.
		if( camera != null )
		{
			startPreview();
		}
	}

	@Override
	public void surfaceChanged( SurfaceHolder holder, int format, int width, int height )
	{
	}

	@Override
	public void surfaceDestroyed( SurfaceHolder holder )
	{
		// The holder is dropped so that a later onResume does not start a preview on a destroyed
		// surface.
		surfaceHolder = null;
		if( camera != null )
		{
			camera.stopPreview();
		}
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_qr_scanner );
		// The display orientation set in openCamera assumes rotation 0, so the screen is held in
		// portrait.
		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

		TextView title = findViewById( R.id.title_text );
		title.setText( Localizer.get( "l10n_add_device_qr" ) );

		SurfaceView preview = findViewById( R.id.preview_surface );
		preview.getHolder().addCallback( this );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// An activity that is already ending opens no camera.
		if( isFinishing() )
		{
			return;
		}

		// Without a camera the user sees a message and the caller gets RESULT_CANCELED.
		if( !openCamera() )
		{
			CrashReporter.showToast( this, Localizer.get( "l10n_not_supprt_qr_code" ), Toast.LENGTH_SHORT );
			setResult( Activity.RESULT_CANCELED );
			finish();
			return;
		}
		// The surface may not exist yet; surfaceCreated then starts the preview.
		if( surfaceHolder != null )
		{
			startPreview();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		releaseCamera();
	}
}
