/*
 * Makes and reads the QR content for one device and draws content as a bitmap. buildContent and
 * parseContent both go through ExportFormat. A code therefore holds the same text as a one-device
 * export file, and parseContent accepts only that shape.
 */
package com.lanvolio.standalone.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import core.common.app.model.Device;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * QR code of a device's connection fields (EditDevice shows it, QRScanner reads it).<br>
 * The content is an export (ExportFormat) holding that one device.
 */
public class QrCodeUtils
{
	/**
	 * @return the QR text for the device
	 */
	public static String buildContent( Device device )
	{
		// Encoded to bytes and decoded again, because ExportFormat works on UTF-8 bytes.
		return( new String( ExportFormat.encode( Collections.singletonList( device ) ), StandardCharsets.UTF_8 ) );
	}

	/**
	 * Reads a QR text made by buildContent.
	 *
	 * @return an unsaved device (index 0), or null when the text is not such a code
	 */
	public static Device parseContent( String content )
	{
		List<Device> devices = ExportFormat.decode( content.getBytes( StandardCharsets.UTF_8 ) );
		// An export with no devices, or with several, is not a device code.
		if( ( devices == null ) || ( devices.size() != 1 ) )
		{
			return( null );
		}
		return( devices.get( 0 ) );
	}

	/**
	 * Draws the content as a black on white QR code.
	 *
	 * @return the bitmap, or null when the content cannot be encoded
	 */
	public static Bitmap createBitmap( String content, int width, int height )
	{
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>( EncodeHintType.class );
		// UTF-8 keeps non-ASCII characters in names and logins intact inside the code.
		hints.put( EncodeHintType.CHARACTER_SET, "UTF-8" );
		// A quiet zone one module wide around the code.
		hints.put( EncodeHintType.MARGIN, 1 );

		BitMatrix matrix;
		try
		{
			matrix = new QRCodeWriter().encode( content, BarcodeFormat.QR_CODE, width, height, hints );
		}
		catch( WriterException e )
		{
			return( null );
		}

		// The matrix size can differ from the width and height asked for, so the bitmap takes the
		// matrix's own size.
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		int[] pixels = new int[w * h];
		for( int y = 0; y < h; y++ )
		{
			for( int x = 0; x < w; x++ )
			{
				// Row-major layout: pixel (x, y) sits at y * w + x, so in a 200-wide matrix (3, 2)
				// is index 403.
				pixels[y * w + x] = matrix.get( x, y ) ? Color.BLACK : Color.WHITE;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
		bitmap.setPixels( pixels, 0, w, 0, 0, w, h );
		return( bitmap );
	}
}
