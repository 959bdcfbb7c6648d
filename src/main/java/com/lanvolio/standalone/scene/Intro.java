/*
 * Shows a splash screen while it builds the device list, then starts Main and finishes itself.
 * onResume posts two delayed messages: one marks the splash time as over, the other loads devices.
 * Devices come first from the app's own DB; when that holds nothing and no storage load was tried
 * before, they come from database files on external storage. Below Android Q that needs storage
 * permission, and from Q on it needs folder access through the Storage Access Framework. Every
 * loading path sets devicesLoaded, and Main starts only once both that flag and splashDone are
 * true, so the two can finish in either order.
 */
package com.lanvolio.standalone.scene;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import core.common.app.data.DeviceDb;
import core.common.app.data.DeviceRegistry;
import core.common.app.data.Localizer;
import core.common.app.data.PrefsHelper;
import core.common.app.data.P2pServerList;
import core.common.app.util.CrashReporter;
import core.common.app.util.DebugConfig;
import core.common.app.util.FileUtils;
import core.common.app.util.PermissionHelper;
import core.common.app.model.Device;

import com.lanvolio.hcncctv.R;
import com.lanvolio.standalone.utils.BaseActivity;
import com.lanvolio.standalone.utils.StorageHelper;

import java.io.File;
import java.util.List;
import java.util.Map;

public class Intro extends BaseActivity
{
	/**
	 * Set once the device list is settled, whether it was loaded, imported, declined or left
	 * empty; once set, handleMainMessage does not load again.
	 */
	private boolean devicesLoaded = false;
	private boolean splashDone = false;
	/**
	 * Set when the storage path begins, so the resumes caused by permission or folder-picker
	 * screens do not restart the load while it waits for an answer.
	 */
	private boolean storageCheckStarted = false;

	/**
	 * Called from every path that sets one of the two flags; it does nothing until both are set,
	 * so whichever finishes last starts Main.
	 */
	private void launchMainIfReady()
	{
		if (devicesLoaded &&
				splashDone)
		{
			List<Device> devices = DeviceRegistry.getDevices();
			SharedPreferences prefs = PrefsHelper.getPreferences(getBaseContext());
			Device latest = null;

			// select latest one
			int latestIndex = prefs.getInt("latestDeviceIndex", -1);
			// Only a stored index above zero is looked up; the default -1 and 0 fall through to
			// the first device, as does a lookup that yields null.
			if (latestIndex > 0)
			{
				latest = DeviceRegistry.getDeviceByIndex(latestIndex);
				DeviceRegistry.setCurrentDevice(latest);
			}

			// select first device
			if (latest == null && !devices.isEmpty())
			{
				DeviceRegistry.setCurrentDevice(devices.get(0));
			}

			// finish takes the splash off the back stack, so Back in Main does not return here.
			Intent it = new Intent(getBaseContext(), Main.class);
			startActivity(it);
			finish();
		}
	}

	private void checkStoragePermission()
	{
		storageCheckStarted = true;
		// The flag is written before asking, so any later start finds loadDeviceVeryFirst set:
		// hasSavedDevices then reports true even with an empty DB, and restoreLastServerIndex uses
		// a different default.
		PrefsHelper.getPreferences(getBaseContext()).edit().putBoolean("loadDeviceVeryFirst", true).apply();
		StorageHelper storage = DeviceRegistry.getStorage(getBaseContext());
		// Below Android Q the runtime write permission gives file access; from Q on, access to a
		// folder picked through the Storage Access Framework is needed instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
		{
			if (PermissionHelper.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			{
				loadDevicesFromStorage();
			}
			else
			{
				askStoragePermission();
			}
		}
		else
		{
			if (storage.hasTreeAccess())
			{
				loadDevicesFromStorage();
			}
			else
			{
				askSafAccess();
			}
		}
	}

	private void loadDevicesFromStorage()
	{
		// Without external storage the list is settled as empty and Main still starts.
		File appRoot = Environment.getExternalStorageDirectory();
		if (appRoot != null &&
				appRoot.exists())
		{
			List<Device> devices;

			// first load old db3 file
			StorageHelper storage = DeviceRegistry.getStorage(getBaseContext());
			// Sources are tried in order: the legacy DB is imported without asking, then
			// Mr.Patrol's DB only if the load_mr_patrol_db resource is true and only after the
			// user agrees.
			devices = readDevicesFromDb(storage.getLegacyDbFiles());
			if (devices != null &&
					!devices.isEmpty())
			{
				if (DebugConfig.enabled)
				{
					Log.v("3R_Intro", devices.size() + " device(s) found from old DB");
				}
				saveDevices(devices);
				devicesLoaded = true;
				launchMainIfReady();
				return;
			}

			// check if use mr.patrol db
			if (!getResources().getBoolean(R.bool.load_mr_patrol_db))
			{
				// use empty db
				if (DebugConfig.enabled)
				{
					Log.v("3R_Intro", "Empty device list");
				}
				devicesLoaded = true;
				launchMainIfReady();
				return;
			}

			// if not found, load Mr.Patrol db
			devices = readDevicesFromDb(storage.getMrPatrolDbFiles());
			if (devices != null && !devices.isEmpty())
			{
				if (DebugConfig.enabled)
				{
					Log.v("3R_Intro", devices.size() + " device(s) found from Mr.Patrol DB");
				}
				// devicesLoaded stays unset here; the dialog buttons set it, so Main waits for the
				// answer.
				askImportMrPatrol(devices);
			}
			else
			{
				if (DebugConfig.enabled)
				{
					Log.v("3R_Intro", "Empty device list");
				}
				devicesLoaded = true;
				launchMainIfReady();
			}
		}
		else
		{
			Log.w("3R_Intro", "External storage not found!");
			devicesLoaded = true;
			launchMainIfReady();
		}
	}

	private void restoreLastServerIndex()
	{
		SharedPreferences prefs = PrefsHelper.getPreferences(getBaseContext());
		// The default applies only when no index was stored: it is the last server if
		// loadDeviceVeryFirst was ever written, else the first. With three servers that is 2 or 0.
		int index = prefs.getInt("p2pServerIndex",
				prefs.contains("loadDeviceVeryFirst") ?
						P2pServerList.servers.length - 1 :
						0);
		DeviceRegistry.setP2pServerIndex(index);
	}

	/**
	 * Returns null when there are no docs, no entry named data.db3, it does not exist, or there
	 * is no cache directory. The file is copied to a cache path because DeviceDb.loadFrom reads
	 * from a path.
	 */
	private List<Device> readDevicesFromDb(DocumentFile[] docs)
	{
		if (docs == null)
			return null;

		DocumentFile dbFile = null;
		// The first entry named data.db3 is used; any later ones are ignored.
		for (DocumentFile d : docs)
		{
			if ("data.db3".equals(d.getName()))
			{
				dbFile = d;
				break;
			}
		}
		if (dbFile == null)
			return null;
		if (!dbFile.exists())
			return null;

		List<Device> devices = null;
		StorageHelper storage = DeviceRegistry.getStorage(getBaseContext());
		File cacheDir = getExternalCacheDir();
		if (cacheDir != null &&
				cacheDir.exists())
		{
			// A fixed name is reused, so each call overwrites the previous copy.
			String tempDbPath = cacheDir.getAbsolutePath() + File.separator + "temp.db";
			if (storage.copyFile(getBaseContext(), dbFile, tempDbPath))
			{
				devices = DeviceDb.loadFrom(tempDbPath);
				// The .corrupt and -journal side files are removed only when removing the copy
				// itself succeeded.
				if (FileUtils.removeFile(tempDbPath))
				{
					FileUtils.removeFile(tempDbPath + ".corrupt");
					FileUtils.removeFile(tempDbPath + "-journal");
				}
			}
		}
		return devices;
	}

	/**
	 * Also opens the device DB and puts its contents into DeviceRegistry. The result is true if
	 * devices exist or if a storage load was tried before.
	 */
	private boolean hasSavedDevices()
	{
		DeviceDb db = DeviceDb.open(getBaseContext());
		// The opened DB is handed to app only when app exists.
		if (app != null)
		{
			app.addRecentItem(db);
		}
		List<Device> devices = DeviceDb.loadAll();
		DeviceRegistry.setDevices(devices);
		boolean loadDeviceVeryFirst = PrefsHelper.getPreferences(getBaseContext()).getBoolean("loadDeviceVeryFirst", false);
		return (devices != null && !devices.isEmpty()) || loadDeviceVeryFirst;
	}

	/**
	 * Positions are 1-based, so the third device gets position 3. Each device is saved before the
	 * list is handed to DeviceRegistry.
	 */
	private void saveDevices(List<Device> devices)
	{
		for (int i = 0; i < devices.size(); i++)
		{
			Device d = devices.get(i);
			d.position = i + 1;
			DeviceDb.save(d);
		}
		DeviceRegistry.setDevices(devices);
	}

	private void askImportMrPatrol(List<Device> devices)
	{
		String title = Localizer.get("l10n_info");
		String message = Localizer.get("l10n_import_from_mr_patrol");
		// The dialog cannot be cancelled, so only its two buttons close it and each settles the
		// list; only Yes saves the found devices.
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(Localizer.get("l10n_yes"), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				saveDevices(devices);
				devicesLoaded = true;
				launchMainIfReady();
			}
		})
		.setNegativeButton(Localizer.get("l10n_no"), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				devicesLoaded = true;
				launchMainIfReady();
			}
		})
		.setCancelable(false)
		.show();
	}

	private void askStoragePermission()
	{
		String title = Localizer.get("l10n_permission_title");
		String message = Localizer.get("l10n_permission_intro_import");
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(Localizer.get("l10n_okay"), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				String desc = Localizer.get("l10n_permission_desc_import");
				// The answer arrives in onPermissionResult.
				checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, desc, "permissionStorage");
			}
		})
		.setCancelable(false)
		.show();
	}

	private void askSafAccess()
	{
		String message = Localizer.get("l10n_permission_saf");
		new AlertDialog.Builder(this)
		.setTitle(Localizer.get("l10n_permission_title"))
		.setMessage(message)
		.setPositiveButton(Localizer.get("l10n_okay"), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The answer arrives in onActivityResult under REQUEST_TREE_ACCESS.
				DeviceRegistry.getStorage(getBaseContext()).requestSafAccess(Intro.this);
				dialog.dismiss();
			}
		})
		.setCancelable(false)
		.show();
	}

	@Override
	protected void handleMainMessage(Message msg)
	{
		switch (msg.what)
		{
			// splash delay elapsed
			case 35840:
				splashDone = true;
				launchMainIfReady();
				break;

			// time to load the device list
			case 35841:
			{
				// onResume posts this on every resume, so a list that is already loaded, or whose
				// storage check has begun, is not loaded again.
				if (!devicesLoaded && !storageCheckStarted)
				{
					// hasSavedDevices also fills DeviceRegistry from the app DB, so a true result
					// needs no further load.
					if (hasSavedDevices())
					{
						devicesLoaded = true;
						launchMainIfReady();
					}
					else
						checkStoragePermission();
				}
				else
				{
					Log.v("3R_Intro", "Ignore device list");
				}
				break;
			}
		}
	}

	@Override
	protected void onPermissionResult(String permission, boolean granted)
	{
		if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission))
		{
			if (granted)
			{
				loadDevicesFromStorage();
			}
			else
			{
				// permission denied
				CrashReporter.showToast(getBaseContext(), Localizer.get("l10n_permission_denied"), Toast.LENGTH_SHORT);
				// A denial still starts Main, with whatever list DeviceRegistry already holds.
				devicesLoaded = true;
				launchMainIfReady();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes are left to the superclass.
		if (requestCode == StorageHelper.REQUEST_TREE_ACCESS)
		{
			StorageHelper storage = DeviceRegistry.getStorage(getBaseContext());
			if (storage.handleSafResult(getBaseContext(), requestCode, resultCode, data))
			{
				loadDevicesFromStorage();
			}
			else
			{
				// permission denied
				CrashReporter.showToast(getBaseContext(), Localizer.get("l10n_permission_denied"), Toast.LENGTH_SHORT);
				devicesLoaded = true;
				launchMainIfReady();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		boolean lightTitleBar = getResources().getBoolean(R.bool.intro_color_white);
		PermissionHelper.setStatusBar(this,R.color.indicator_color_intro);
		PermissionHelper.setLightStatusBar(this, lightTitleBar);
		if (app != null)
		{
			app.initData();
			app.addRecentItem(DeviceRegistry.getCachedData());
		}

		// Storage is set up here, before the loading steps call getStorage.
		DeviceRegistry.initStorage(getBaseContext());

		Map<String, String> configs = DebugConfig.loadConfig(getBaseContext());
		if (configs != null &&
				!configs.isEmpty())
		{
			CrashReporter.showToast(getBaseContext(), "DEBUG MODE ENABLED", Toast.LENGTH_LONG);
		}
		// Localizer is ready before the dialogs that read its strings, and the server index is
		// restored from preferences before handlers start.
		Localizer.init(getApplication());

		restoreLastServerIndex();
		setupHandlers(false);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Pending messages are dropped first so repeated resumes do not queue duplicates. Both
		// timers restart on each resume: the list loads after 100 ms and the splash ends after
		// 1000 ms, so Main appears no sooner than one second after the last resume, or later while
		// a dialog is waiting.
		mainHandler.removeMessages(35841);
		mainHandler.removeMessages(35840);
		mainHandler.sendEmptyMessageDelayed(35841, 100);
		mainHandler.sendEmptyMessageDelayed(35840, 1000);
	}
}
