/*
 * Robolectric tests of checkPermission in BaseActivity, run through Probe, which records each
 * onPermissionResult call as permission=allowed. There are three cases. A granted permission is
 * reported at once, with no request. A first ask requests with code 214 and reports the answer,
 * and a later ask with the rationale flag shows a dialog. An ask repeated without the rationale
 * flag shows a dialog that opens the app's settings page.
 */
package com.lanvolio.standalone.utils;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.lanvolio.standalone.TestSupport;
import com.lanvolio.standalone.scene.Intro;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest
{
	private static final String CAMERA = Manifest.permission.CAMERA;

	public static class Probe extends BaseActivity
	{
		final List<String> results = new ArrayList<>();

		@Override
		protected void onCreate(Bundle state)
		{
			super.onCreate(state);
			setupHandlers(false);
		}

		@Override
		protected void onPermissionResult(String permission, boolean allowed)
		{
			results.add(permission + "=" + allowed);
		}
	}

	private Probe probe;
	private ShadowActivity shadow;

	@Before
	public void setUp()
	{
		TestSupport.newProcess();
		Robolectric.buildActivity(Intro.class).setup();
		probe = Robolectric.buildActivity(Probe.class).setup().get();
		shadow = shadowOf(probe);
	}

	@Test
	public void grantedReportsAtOnce()
	{
		shadowOf(probe.getApplication()).grantPermissions(CAMERA);
		probe.checkPermission(CAMERA, "why", "permCamera");
		assertEquals(List.of(CAMERA + "=true"), probe.results);
		assertNull(shadow.getLastRequestedPermission());
	}

	@Test
	public void neverAskedRequestsThenRationaleRequestsAgain()
	{
		probe.checkPermission(CAMERA, "why", "permCamera");
		TestSupport.idle(0);
		ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
		assertEquals(214, first.requestCode);
		// -1 is PackageManager.PERMISSION_DENIED, so Probe records false.
		probe.onRequestPermissionsResult(214, new String[] { CAMERA }, new int[] { -1 });
		assertEquals(List.of(CAMERA + "=false"), probe.results);

		// With the rationale flag set, the next check shows a dialog with the text given as the
		// second argument. Its positive button asks again, which gives a new request object.
		shadowOf(probe.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
		probe.checkPermission(CAMERA, "why", "permCamera");
		AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("why", shadowOf(rationale).getMessage().toString());
		rationale.getButton(BUTTON_POSITIVE).performClick();
		TestSupport.idle(0);
		assertNotSame(first, shadow.getLastRequestedPermission());
	}

	@Test
	public void askedBeforeWithoutRationaleOffersSettings()
	{
		probe.checkPermission(CAMERA, "why", "permCamera");
		TestSupport.idle(0);
		// The second check, made after a request and without the rationale flag, shows a dialog.
		// Its positive button opens the application details settings for this package.
		probe.checkPermission(CAMERA, "why", "permCamera");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
		TestSupport.idle(0);
		Intent settings = shadow.getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:" + probe.getPackageName(), settings.getDataString());
	}
}
