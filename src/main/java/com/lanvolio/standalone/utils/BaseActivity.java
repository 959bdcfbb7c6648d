/*
 * Base activity that routes permission requests, app restarts and activity launches through one
 * main-thread Handler and the shared application object. setupHandlers creates the main handler,
 * and optionally a worker thread. checkPermission and its dialogs post message 16 or 17 to that
 * handler, which either requests the permission or opens settings; results then come back through
 * onRequestPermissionsResult to onPermissionResult. onCreate takes a session from DSApplication,
 * and onDestroy releases it and stops both handlers. Each launch sets touchDisabled, which
 * onResume or onActivityResult clears; until then it blocks touches and further launches.
 */
package com.lanvolio.standalone.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;

import com.lanvolio.standalone.scene.Intro;

import core.common.app.data.Localizer;
import core.common.app.data.PrefsHelper;
import core.common.app.util.CrashReporter;
import core.common.app.util.DebugConfig;
import core.common.app.util.PermissionHelper;

public abstract class BaseActivity extends Activity {
    // Application global state
    protected DSApplication app = null;

    // Activity components
    protected Handler mainHandler = null;
    /**
     * Stays null unless setupHandlers is called with true; onDestroy stops a worker only when one
     * exists.
     */
    protected Handler workerHandler = null;
    /**
     * Only the settings dialog's positive button sets this, and only its dismiss listener reads
     * it, so only that button leads to the app settings screen.
     */
    private boolean returnedFromSettings = false;
    /**
     * Nothing here clears this once it is set, so every later restartApp call returns at once.
     */
    private boolean restarting = false;

    // Activity state
    protected boolean touchDisabled = false;

    /**
     * Must run on a thread with a Looper before any postMainMessage call, because the main handler
     * binds to the calling thread's looper and postMainMessage drops messages while the handler is
     * null. Both callbacks return true for message 3439 or a destroyed activity, which stops
     * Handler from passing the message on; otherwise they dispatch and return false.
     */
    protected void setupHandlers(boolean needWorker) {
        this.mainHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (isDestroyed() || msg.what == 3439){
                    // Not handle message if handler had destroyed
                    return true;
                }
                switch (msg.what) {
                    // Posted by checkPermission and by the rationale dialog; obj is the single
                    // permission string that postMainMessage packs.
                    case 16:
                        // Show permission system dialog
                        String certainPermission = (String) msg.obj;
                        PermissionHelper.requestPermission(BaseActivity.this, certainPermission);
                        break;
                    // Posted only when the settings dialog closes through its positive button.
                    case 17:
                        // Open app settings
                        openAppSettings();
                        break;
                    // Every other what value goes to the subclass.
                    default:
                        handleMainMessage(msg);
                        break;
                }
                return false;
            }
        });
        if (!needWorker) {
            return;
        }
        HandlerThread workerThread = new HandlerThread("Activity_Worker");
        workerThread.start();
        this.workerHandler = new Handler(workerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (isDestroyed() || msg.what == 3439){
                    // Not handle message if handler had destroyed
                    return true;
                }
                handleWorkerMessage(msg);
                return false;
            }
        });
    }

    protected void handleMainMessage(Message msg) {
    }

    protected void handleWorkerMessage(Message msg) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While a launch is pending, every touch is reported as consumed, so nothing underneath
        // reacts.
        if (touchDisabled) {
            // Do not allow user click/scroll
            Log.i("DS_Activity", "Touch disabled");
            return true;
        }

        // An exception thrown while dispatching to the view hierarchy is swallowed and the event
        // is counted as handled.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * The status string is a preferences key that records whether this permission was ever
     * requested. The branches run in order. When the permission is granted, onPermissionResult is
     * called at once. When it was never requested, true is stored under the key before message 16
     * is posted, so a second call takes the later branches. Otherwise a status of 1 shows the
     * rationale, and any other status shows the settings dialog.
     */
    public void checkPermission(final String permission, String explainText, final String status) {
        SharedPreferences sharedPrefs = PrefsHelper.getPreferences(getBaseContext());

        boolean alreadyRequested = sharedPrefs.getBoolean(status, false);

        int permissionStatus = PermissionHelper.checkPermission(this, permission);

        if (permissionStatus == 0) {
            // Granted
            onPermissionResult(permission, true);
        } else if (!alreadyRequested) {
            // Never asked -> request permission
            sharedPrefs.edit().putBoolean(status, true).apply();
            postMainMessage(16, permission);
        } else if (permissionStatus == 1) {
            // Denied -> show rationale to allow user to grant permission
            showPermissionRationale(permission, explainText);
        } else {
            // Disabled by user choice-> show app settings to allow user to grant permission
            showPermissionSettingsDialog(permission, explainText);
        }
    }

    /**
     * The dismiss listener runs however the dialog closes, including through the back key, so the
     * request is posted again in every case.
     */
    private void showPermissionRationale(final String permission, String explainText) {
        new AlertDialog.Builder(this)
                .setTitle(Localizer.get("l10n_permission_title"))
                .setMessage(explainText)
                .setPositiveButton(Localizer.get("l10n_okay"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        postMainMessage(16, permission);
                    }
                })
                .show();
    }

    private void showPermissionSettingsDialog(final String permission, String explainText) {
        // Reset for each dialog so a flag left over from an earlier dialog cannot open settings.
        returnedFromSettings = false;
        new AlertDialog.Builder(this)
                .setTitle(Localizer.get("l10n_permission_title"))
                .setMessage(explainText)
                .setPositiveButton(Localizer.get("l10n_to_setting"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        returnedFromSettings = true;
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(Localizer.get("l10n_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel
                        dialog.dismiss();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (returnedFromSettings) {
                            postMainMessage(17, permission);
                        }
                    }
                })
                .show();
    }


    /**
     * Goes through the overridden startActivity, so it also sets touchDisabled until this activity
     * resumes.
     */
    public void openAppSettings() {
        // Navigate user to the app specific settings
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" +  getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }

    protected void onPermissionResult(String permission, boolean allowed) {
        // Override by child classes
    }

    /**
     * Schedules Intro to launch 500 ms from now with a one-shot RTC alarm, then ends the process
     * through the application or System.exit. Using request code 14 with FLAG_CANCEL_CURRENT
     * replaces any pending restart intent. If no AlarmManager is available, the method returns
     * without exiting, and the restarting flag keeps later calls from trying again.
     */
    public void restartApp() {
        if (restarting) {
            return;
        }
        restarting = true;

        if (DebugConfig.enabled) {
            Log.w("DS_Activity", "Forced restart application!");
        }
        Intent intent = new Intent(getApplicationContext(), Intro.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 14, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        if (mgr == null) {
            return;
        }
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pendingIntent);
        if (app != null) {
            app.exitApp(BaseActivity.this);
        } else {
            System.exit(0);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Sends every plain launch through the guarded startActivityForResult. Request code -1
        // asks for no result, so onResume is what clears touchDisabled afterwards.
        startActivityForResult(intent, -1);
    }

    /**
     * Returns the shown dialog so callers can dismiss it themselves.
     */
    public AlertDialog showAlert(String title, String text) {
        return new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(Localizer.get("l10n_okay"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    /**
     * Packs the varargs into msg.obj: no arguments gives null, one argument gives that object, and
     * more gives the whole Object array. For example, postMainMessage(16, "perm") sets obj to the
     * string, while postMainMessage(5, a, b) sets it to {a, b}. Without a main handler, the
     * message is dropped after a stack trace is printed.
     */
    public void postMainMessage(int whatNum, Object... objs) {
        if (this.mainHandler == null) {
            new Exception("No main handler").printStackTrace();
            return;
        }
        Message msg = Message.obtain(this.mainHandler);
        msg.what = whatNum;
        if (objs == null || objs.length < 1) {
            msg.obj = null;
        } else if (objs.length == 1) {
            msg.obj = objs[0];
        } else {
            msg.obj = objs;
        }
        msg.sendToTarget();
    }


    /**
    * Permission request callback
    */

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionHelper.REQUEST_CODE) {
            // Taking the shorter length keeps the loop in bounds if the arrays differ in length;
            // empty arrays from an interrupted request produce no callbacks.
            int permissionCount = Math.min(permissions.length, grantResults.length);

            for (int i = 0; i < permissionCount; i++) {
                String permission = permissions[i];
                int result = grantResults[i];

                if (DebugConfig.enabled) {
                    Log.i("DS_Activity", permission + " permission " + ((result == PackageManager.PERMISSION_GRANTED) ? "granted" : "denied"));
                }
                onPermissionResult(permission, result == PackageManager.PERMISSION_GRANTED);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Allow touching after starting activity
        touchDisabled = false;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            // The cast fails unless the application is DSApplication. Any exception here goes to
            // CrashReporter.report. A refused session restarts the app.
            this.app = (DSApplication) getApplication();
            // A refused session makes restartApp schedule a fresh start and exit.
            if (!this.app.acquireSession()) {
                Log.e("DS_Activity", "Invalid state!!");
                restartApp();
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.report(getApplicationContext());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (app != null) {
            app.releaseSession();
        }
        // Same front-of-queue 3439 message as in the fragment, ending dispatch on both handlers.
        // The worker's thread then ends.
        if (this.workerHandler != null) {
            // Obtained without a target; sendMessageAtFrontOfQueue makes the worker handler its
            // target.
            Message killMsg = Message.obtain();
            killMsg.what = 3439;
            this.workerHandler.sendMessageAtFrontOfQueue(killMsg);
            this.workerHandler.getLooper().quitSafely();
        }
        if (this.mainHandler != null) {
            Message killMsg = Message.obtain();
            killMsg.what = 3439;
            this.mainHandler.sendMessageAtFrontOfQueue(killMsg);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the launch guard set by startActivityForResult, because returning from a launched
        // activity resumes this one.
        touchDisabled = false;

        if (this.app != null) {
            // Checked before trackActivity, so an activity that triggers a restart is never
            // tracked.
            if (!app.hasData()) {
                // Application was killed by system -> start app from scratch
                Log.e("DS_Activity", "Static variable may removed, forced restart app!");
                restartApp();
                return;
            }
            app.trackActivity(this);
        }
        // onPermissionsReady is called only on resumes where the locale data had to be reloaded.
        if (Localizer.needsReload()) {
            Localizer.reload(getApplication());
            onPermissionsReady();
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (touchDisabled) {
            // Avoid duplicate click event
            Log.i("DS_Activity", "Avoid duplicated execute");
            return;
        }
        // Set once the launch has gone out, so a second tap during the transition is dropped and
        // a launch that fails leaves touches on.
        super.startActivityForResult(intent, requestCode);
        touchDisabled = true;
    }

    protected void onPermissionsReady() {
        // Implement by subclass
    }
}
