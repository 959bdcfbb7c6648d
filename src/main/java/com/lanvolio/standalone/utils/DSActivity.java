/*
 * Base activity that ties each screen to the application session, blocks touches and repeat
 * launches while another activity is being started, and routes permission prompts through a
 * main-thread handler. Subclasses call initHandlers, optionally with a worker thread, before
 * anything uses sendMessage. The main handler handles the reserved codes itself and passes every
 * other message to handleMainMessage. The worker handler passes its messages to
 * handleWorkerMessage. The busy flag is set in startActivityForResult and cleared in
 * onActivityResult and onResume. onCreate and onResume schedule a restart when the session or
 * application data is missing, and onDestroy releases the session and sends a finalize message to
 * both handlers.
 */
package com.lanvolio.standalone.utils;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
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

import androidx.fragment.app.FragmentActivity;

import com.lanvolio.standalone.scene.Intro;
import core.common.app.data.Localizer;
import core.common.app.data.PrefsHelper;
import core.common.app.util.CrashReporter;
import core.common.app.util.PermissionHelper;
import core.common.app.util.DebugConfig;

public abstract class DSActivity extends FragmentActivity {
    private static final String TAG = "DS_Activity";

    // Message types handled by the main handler
    private static final int MSG_REQUEST_PERMISSION = 18;
    private static final int MSG_REQUEST_APP_SETTINGS = 19;
    /**
     * Like 18 and 19, this code is caught by the main handler callback, so subclass codes must
     * differ from all three or they never reach handleMainMessage.
     */
    private static final int MSG_FINALIZE = 3439;

    // Request code of permission requests
    private static final int PERMISSION_REQUEST_CODE = PermissionHelper.REQUEST_CODE;

    protected DSApplication application = null;
    protected Handler mainHandler = null;
    protected Handler workerHandler = null;
    /**
     * Set only by the settings dialog's positive button and read in its dismiss listener, so
     * settings open after the dialog has closed.
     */
    private boolean pendingSettings = false;
    /**
     * Guards restartApp so one activity schedules at most one restart alarm.
     */
    private boolean restarting = false;
    /**
     * True from a started launch until onActivityResult or onResume; while true, touches are
     * swallowed and further launches are ignored.
     */
    protected boolean busy = false;

    protected abstract void onAppReady();
    protected abstract void onPermissionResult(String permission, boolean success);
    protected abstract void handleMainMessage(Message msg);
    protected void handleWorkerMessage(Message msg) {}

    /**
     * With no args obj is null, with one arg it is that object, and with more it is the Object[]
     * itself, e.g. sendMessage(5, "a", 2) gives obj {"a", 2}. Without initHandlers the message is
     * dropped after a stack trace is printed.
     */
    public void sendMessage(int msgType, Object... args) {
        if (mainHandler == null) {
            new Exception("No main handler").printStackTrace();
        } else {
            Message msg = Message.obtain(mainHandler);
            msg.what = msgType;
            if (args == null || args.length < 1) msg.obj = null;
            else if (args.length == 1) msg.obj = args[0];
            else msg.obj = args;
            msg.sendToTarget();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (busy) {
            Log.i(TAG, "Touch disabled");
            // Returning true marks the event consumed, so no view receives it.
            return true;
        }
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception ex) {
            // An exception during dispatch is swallowed and the event is reported as consumed.
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        busy = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            application = (DSApplication) getApplication();
            // If the cast fails, the exception is reported and application stays null, and later
            // null checks skip the session calls.
            if (!application.acquireSession()) {
                Log.e(TAG, "Invalid state!!");
                restartApp();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.report(getApplicationContext());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with acquireSession in onCreate.
        if (application != null) application.releaseSession();

        if (workerHandler != null) {
            Message msg = Message.obtain();
            msg.what = MSG_FINALIZE;
            // Queued at the front so it is processed next. Both handler callbacks consume it
            // without passing it on. The worker's thread then ends.
            workerHandler.sendMessageAtFrontOfQueue(msg);
            // quitSafely ends the looper after messages already due have run, so the finalize
            // message is consumed and the HandlerThread stops.
            workerHandler.getLooper().quitSafely();
        }
        if (mainHandler != null) {
            Message msg = Message.obtain();
            msg.what = MSG_FINALIZE;
            // The main looper is never quit here; its callback just consumes this message.
            mainHandler.sendMessageAtFrontOfQueue(msg);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Taking the shorter length avoids indexing past either array; empty arrays, as on a
            // cancelled request, produce no callbacks.
            int n = Math.min(permissions.length, grantResults.length);
            String permission;
            int granted;
            for (int i = 0; i < n; i++) {
                permission = permissions[i];
                granted = grantResults[i];
                if (DebugConfig.enabled) Log.i(TAG, permission + " permission " + (granted == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
                onPermissionResult(permission, granted == PackageManager.PERMISSION_GRANTED);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also clears busy for launches that return no result, such as startActivity with request
        // code -1.
        busy = false;
        if (application != null) {
            if (!application.hasData()) {
                Log.e(TAG, "Static variable may removed, forced restart app!");
                // Returning skips activity tracking and the localizer reload for this resume.
                restartApp();
                return;
            }
            application.trackActivity(this);
        }

        if (Localizer.needsReload()) {
            Localizer.reload(getApplication());
            // Runs after the reload so the subclass rebuilds its text in the new language.
            onAppReady();
        }
    }

    /**
     * The preference flag under key records whether a request was ever sent. State 0 is treated as
     * granted at once. Otherwise the first call sends a plain request, a later call with state 1
     * shows the rationale and then requests again, and any other state offers the settings screen
     * instead.
     */
    public void requestPermission(String permission, String rationale, String key) {
        SharedPreferences prefs = PrefsHelper.getPreferences(getBaseContext());
        boolean requested = prefs.getBoolean(key, false);
        int state = PermissionHelper.checkPermission(this, permission);
        if (state == 0) {
            onPermissionResult(permission, true);
        } else {
            if (!requested) {
                //not requested before
                prefs.edit().putBoolean(key, true).apply();
                //request with no rationale
                sendMessage(MSG_REQUEST_PERMISSION, permission);
            }else {
                //show rationale
                if (state == 1){
                    showRationaleDialog(permission, rationale);
                }else {
                    showSettingsDialog(permission, rationale);
                }
            }
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Routing through startActivityForResult applies the busy guard; a negative request code
        // delivers no result, so busy clears only in onResume.
        startActivityForResult(intent, -1);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (busy) {
            Log.i(TAG, "Avoid duplicated execute");
            return;
        }
        super.startActivityForResult(intent, requestCode);
        // Set after super, so a launch that throws leaves busy false.
        busy = true;
    }

    /**
     * Handler(Callback) binds to the calling thread's looper, so this must run on the main thread,
     * typically in onCreate.
     */
    protected void initHandlers(boolean workerThread) {
        mainHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // After destruction every message is consumed unhandled.
                if (isDestroyed()) return true;
                switch (msg.what) {
                    case MSG_FINALIZE:
                        return true;
                    case MSG_REQUEST_PERMISSION:
                        String permission = (String) msg.obj;
                        PermissionHelper.requestPermission(DSActivity.this, permission);
                        break;
                    case MSG_REQUEST_APP_SETTINGS:
                        openAppSettings();
                        break;
                    default:
                        handleMainMessage(msg);
                        break;
                }
                return false;
            }
        });
        if (workerThread) {
            HandlerThread thread = new HandlerThread("Fragment_Worker");
            thread.start();
            workerHandler = new Handler(thread.getLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // Drops messages after destruction and consumes the finalize message.
                    if (!isDestroyed() && msg.what != MSG_FINALIZE) {
                        handleWorkerMessage(msg);
                    } else return true;
                    return false;
                }
            });
        }
    }

    public void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // Goes through the overridden startActivity, so it is ignored while busy and sets busy
        // itself.
        startActivity(intent);
    }

    private void showSettingsDialog(final String permission, String message) {
        // Reset so a flag left from an earlier dialog cannot open settings.
        pendingSettings = false;
        new AlertDialog.Builder(this)
                .setTitle(Localizer.get("l10n_permission_title"))
                .setMessage(message)
                .setPositiveButton(Localizer.get("l10n_to_setting"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        pendingSettings = true;
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(Localizer.get("l10n_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Dismiss fires for either button and for a back-press cancel; settings
                        // open only after the positive button.
                        if (pendingSettings) sendMessage(MSG_REQUEST_APP_SETTINGS, permission);
                    }
                })
                .show();
    }
    private void showRationaleDialog(final String permission, String message) {
        new AlertDialog.Builder(this)
                .setTitle(Localizer.get("l10n_permission_title"))
                .setMessage(message)
                .setPositiveButton(Localizer.get("l10n_okay"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Any dismissal, including back, leads to the system request.
                        sendMessage(MSG_REQUEST_PERMISSION, permission);
                    }
                })
                .show();
    }

    /**
     * Schedules Intro about 500 ms ahead with an RTC alarm and then exits the process.
     * FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code. With no
     * AlarmManager nothing is scheduled and no exit happens, but restarting stays true.
     */
    public void restartApp() {
        if (restarting) return;
        restarting = true;
        if (DebugConfig.enabled) Log.w(TAG, "Forced restart application!");
        Intent intent = new Intent(getApplicationContext(), Intro.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 14,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pendingIntent);
            if (application != null) application.exitApp(this);
            else System.exit(0);
        }
    }
}
