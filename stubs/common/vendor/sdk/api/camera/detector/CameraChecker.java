/*
 * Stand-in for the vendor SDK's camera check (common.vendor.sdk.api.camera.detector.CameraChecker),
 * which is not served. It answers from the PackageManager: a camera of any facing counts.
 */
package common.vendor.sdk.api.camera.detector;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether the device has a camera usable for QR scanning.
 */
public class CameraChecker
{
	private Context context;

	private CameraChecker( Context context )
	{
		this.context = context;
	}

	/**
	 * @return true when the device reports a camera (front or back)
	 */
	public boolean isSupported()
	{
		return( context.getPackageManager().hasSystemFeature( PackageManager.FEATURE_CAMERA_ANY ) );
	}

	/**
	 * Drops the held context; the checker is not used afterwards.
	 */
	public void release()
	{
		context = null;
	}

	public static class Builder
	{
		private final Activity activity;

		public Builder( Activity activity )
		{
			this.activity = activity;
		}

		public CameraChecker build()
		{
			return( new CameraChecker( activity.getApplicationContext() ) );
		}
	}
}
