/*
 * Drives the app through its first screens under Robolectric and saves what Main draws. Intro
 * starts as the launcher would, and a first-run folder grant dialog is answered if shown. The
 * activity Intro asked for is then started from its recorded intent, and Main's decor view is
 * drawn into a bitmap written as a PNG. Each stage idles the main looper so posted work and delays
 * run before the next step reads state.
 */
package com.lanvolio.standalone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.lanvolio.standalone.scene.Intro;
import com.lanvolio.standalone.scene.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: `mvn test -Dtest=AppLauncher`. It plays only the system's part:
 * the launcher starts Intro, the system folder picker grants target/launcher-storage, and the activity
 * that Intro opens is started. A PNG of the screen is saved under target/ and its path printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher
{
	@Test
	public void launch() throws Exception
	{
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<Intro> controller = Robolectric.buildActivity(Intro.class, launcher).setup();
		Intro intro = controller.get();
		// 200 ms of looper time lets Intro put up its grant dialog before it is looked for.
		shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);

		// first run: the folder grant is asked for; the user agrees and the picker grants a folder, its
		// result delivered between Intro's pause and resume as the system does
		if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing())
		{
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The activity Intro started after the click, expected to be the folder picker; null
			// if it started none, and then no result is delivered.
			Intent picker = shadowOf(intro).getNextStartedActivity();
			File folder = new File("target/launcher-storage").getAbsoluteFile();
			// The folder must exist before its URI is handed back as the picker's answer.
			folder.mkdirs();
			if (picker != null)
			{
				controller.pause();
				shadowOf(intro).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
				controller.resume();
			}
		}
		// One second of looper time covers the splash delay, after which Intro has asked for the
		// next activity.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

		Intent next = shadowOf(intro).getNextStartedActivity();
		// Robolectric only records started activities, so Main is built here from the intent Intro
		// recorded.
		Main main = Robolectric.buildActivity(Main.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

		View screen = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, which the qualifiers set from 360 by
		// 640 dp at xhdpi, twice that in pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png))
		{
			// PNG is lossless, so the quality argument of 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen of " + main.getCurrentScreen().getClass().getSimpleName() + ": " + png);
	}
}
