/*
 * Base fragment for pages shown inside the Main activity. onCreateView inflates the layout from
 * getLayoutResId. onActivityCreated then wires the title bar buttons, lets the subclass build its
 * content, raises the overlay layers and calls onSetupComplete. A main handler and an optional
 * worker thread carry messages to handleMainMessage and handleWorkerMessage; onDestroyView sets
 * destroyed and shuts both down. The title bar's select button toggles a device list dropdown,
 * which setupDeviceList fills from DeviceRegistry, over a dimmed backdrop that closes the list
 * when tapped.
 */
package com.lanvolio.standalone.utils;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanvolio.hcncctv.R;
import com.lanvolio.standalone.scene.Main;

import core.base.common.adapter.DeviceListAdapter;
import core.common.app.data.DeviceRegistry;
import core.common.app.data.Localizer;
import core.common.app.model.Device;
import core.common.app.model.OptionItem;

import java.util.List;

public abstract class BaseDeviceFragment extends Fragment {
    /**
     * Called when the device dropdown starts opening and again after it has finished closing.
     */
    public interface DeviceListListener {
        void onDeviceListShown();
        void onDeviceListHidden();
    }

    // Device selection components
    protected ViewGroup titleBarLayer = null;
    /**
     * setupDeviceList looks this up only when a subclass has not already assigned it.
     */
    protected ViewGroup deviceSelectLayer = null;
    protected DeviceListAdapter deviceAdapter = null;
    protected ListView deviceListView = null;
    protected View dimmedLayer = null;

    // Fragment components
    protected Handler mainHandler = null;
    protected Handler workerHandler = null;

    // Title bar elements
    protected ImageButton menuButton = null;
    protected ImageButton optionButton = null;
    protected ImageButton selectDeviceButton = null;
    /**
     * Optional; animateDeviceList checks it for null before each call.
     */
    protected DeviceListListener deviceListListener = null;

    protected BaseDeviceFragment parentPage = null;
    public boolean selected = false;

    /**
     * Set in onDestroyView and never cleared, so both handler callbacks drop every message from
     * then on.
     */
    protected boolean destroyed = false;
    /**
     * While true, startActivityForResult ignores further launches; only onResume clears it.
     */
    protected boolean launching = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Returns without any setup when no view was created.
        ViewGroup rootView = (ViewGroup) getView();
        if (rootView == null) {
            return;
        }

        setupTitleBar(rootView);
        setupContent(rootView);
        // Runs after setupContent, so views added by the subclass cannot cover the dropdown or the
        // title bar. The title bar is raised last and ends up on top.
        bringOverlaysToFront();
        onSetupComplete(rootView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Nothing to do
    }

    @Override
    public void onCreate(Bundle outState) {
        super.onCreate(outState);

        // Nothing to do
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;

        // When the fragment is no longer attached, the method returns here, before the views are
        // cleared and before the handlers receive message 3439.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        ActivityUtils.release(activity);

        ViewGroup rootView = (ViewGroup) getView();
        if (rootView != null) {
            rootView.removeAllViews();
        }
        // Message 3439 goes to the front of each queue, and both callbacks consume it without
        // dispatching. The worker's thread then ends.
        if (this.workerHandler != null) {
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
    public void startActivityForResult(Intent intent, int requestCode) {
        // A second launch, such as from a double tap, is dropped until onResume runs again.
        if (launching) {
            Log.i("3R_Fragment", "Avoid duplicated execute");
            return;
        }
        launching = true;
        // The flag is set before the launch, so launches stay blocked until the next onResume even
        // if this call throws.
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Launches are allowed again. The locale is reloaded only when Localizer reports it is
        // needed, and only while an activity is attached.
        launching = false;
        if (Localizer.needsReload()) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            Localizer.reload(activity.getApplication());
        }
    }

    /**
     * Uses the same packing as the activity's postMainMessage: no arguments gives a null obj, one
     * argument gives that object, and more gives the Object array. The message is dropped with a
     * printed stack trace if setupHandlers has not run.
     */
    protected void postMainMessage(int whatNum, Object... objs) {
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
     * Sets arg1, arg2 and obj exactly as given, with no packing, for callers that pass two ints
     * along with one object.
     */
    protected void postMainMessageArgs(int whatNum, int arg1, int arg2, Object obj) {
        if (this.mainHandler == null) {
            new Exception("No main handler").printStackTrace();
            return;
        }
        Message msg = Message.obtain(this.mainHandler);
        msg.what = whatNum;

        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        msg.sendToTarget();
    }

    /**
     * Packs arguments like postMainMessage but targets the worker thread. It needs
     * setupHandlers(true) to have run first; otherwise the message is dropped.
     */
    protected void postWorkerMessage(int whatNum, Object... objs) {
        if (this.workerHandler == null) {
            new Exception("No worker handler").printStackTrace();
            return;
        }
        Message msg = Message.obtain(this.workerHandler);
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
     * Worker-thread form of postMainMessageArgs; the message is likewise dropped when no worker
     * exists.
     */
    protected void postWorkerMessageArgs(int whatNum, int arg1, int arg2, Object obj) {
        if (this.workerHandler == null) {
            new Exception("No worker handler").printStackTrace();
            return;
        }
        Message msg = Message.obtain(this.workerHandler);
        msg.what = whatNum;

        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        msg.sendToTarget();
    }


    //////////////////// PROTECTED INITIAL METHODS /////////////////////////

    protected void setupHandlers(boolean needWorker) {
        // The main handler binds to the calling thread's looper, so this must run on the UI thread
        // before anything is posted. Unlike the activity, it handles no message numbers itself:
        // everything except 3439 goes to handleMainMessage.
        this.mainHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (destroyed || msg.what == 3439){
                    // Not handle message if handler had destroyed
                    return true;
                }
                handleMainMessage(msg);
                return false;
            }
        });

        if (!needWorker) {
            return;
        }
        // Worker messages run on this separate thread, so handleWorkerMessage must not touch
        // views.
        HandlerThread workerThread = new HandlerThread("Fragment_Worker");
        workerThread.start();
        this.workerHandler = new Handler(workerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (destroyed || msg.what == 3439){
                    // Not handle message if handler had destroyed
                    return true;
                }
                handleWorkerMessage(msg);
                return false;
            }
        });
    }
    protected abstract void setupContent(ViewGroup rootView);

    /**
     * Must run before the select device button is tapped, because that button's listener reads
     * deviceListView. If no context is attached, it returns after the layer lookup and leaves the
     * adapter, list and dimmed layer unset.
     */
    protected void setupDeviceList(ViewGroup rootView) {
        if (deviceSelectLayer == null) {
            deviceSelectLayer = rootView.findViewById(R.id.select_device_layer);
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        deviceAdapter = new DeviceListAdapter(context);

        // Get devices
        Device selectedDevice = DeviceRegistry.getCurrent();
        List<Device> sameProductDevices = DeviceRegistry.getDevices();
        deviceAdapter.setDevices(selectedDevice, sameProductDevices);

        // Setup device list
        deviceListView = rootView.findViewById(R.id.device_listview);
        deviceListView.setAdapter(deviceAdapter);

        // Setup dimmed layer click
        dimmedLayer = rootView.findViewById(R.id.listview_dimmed_layer);
        // Tapping the backdrop runs the close animation, which hides both the list and the
        // backdrop when it ends.
        dimmedLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateDeviceList(false);
            }
        });
    }

    protected abstract int getLayoutResId();

    /**
     * Each button is optional and gets a listener only when the layout contains it. The menu and
     * option listeners cast the host activity to Main.
     */
    protected void setupTitleBar(ViewGroup rootView) {
        // Assign default title bar layout
        titleBarLayer = rootView.findViewById(R.id.title_bar);

        // Setup bar menu button
        menuButton = rootView.findViewById(R.id.menu_btn);
        if (menuButton != null) {
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Main activity = (Main) getActivity();
                    if (activity == null) {
                        return;
                    }

                    activity.toggleSideMenu(true);
                }
            });
        }

        // Setup bar option button
        optionButton = rootView.findViewById(R.id.option_btn);
        if (optionButton != null) {
            optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Main activity = (Main) getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.toggleOptionMenu(true);
                }
            });
        }

        // Setup select device button
        selectDeviceButton = rootView.findViewById(R.id.select_device_btn);
        if (selectDeviceButton != null) {
            selectDeviceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A VISIBLE list is closed; an INVISIBLE list (the state a close leaves
                    // behind) or any other visibility is opened.
                    animateDeviceList(deviceListView.getVisibility() != View.VISIBLE);
                }
            });
        }
    }

    protected void handleMainMessage(Message msg) {
    }

    protected void handleWorkerMessage(Message msg) {
    }

    public void onBecomeVisible() {
    }

    public void onNetworkChanged(int networkType) {
    }

    /**
     * @return the page's option menu entries
     */
    public abstract List<OptionItem> getOptionItems();

    /**
     * @return Page title
     */
    public abstract String getPageTitle();

    /**
     * @return the page's place in the side menu
     */
    public int getMenuPlace() {
        // Default side menu place for pages that do not override it.
        return 0;
    }

    public int getScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    public abstract void setPageMode(int modeIndex);

    public void onPermissionResult(String permission, boolean granted) {
    }

    public boolean canReplaceWith(BaseDeviceFragment anotherPage) {
        return true;
    }

    public void onPageDetached() {
        // Nothing by default
    }

    protected void onSetupComplete(ViewGroup rootView) {
    }

    /**
     * Bring overlay layers to front
     */
    protected void bringOverlaysToFront() {
        if (deviceSelectLayer != null) {
            deviceSelectLayer.bringToFront();
        }
        if (titleBarLayer != null) {
            titleBarLayer.bringToFront();
        }
    }

    /**
     * Navigate page to others
     */
    protected BaseDeviceFragment openPage(Class<? extends BaseDeviceFragment> pageClass) {
        // newInstance needs an accessible no-argument constructor on the page class. Instantiation
        // errors are printed and null is returned, just as when the fragment is detached.
        try {
            final Main activity = (Main) getActivity();
            if (activity == null) {
                return null;
            }

            final BaseDeviceFragment newPage = pageClass.newInstance();
            activity.showScreen(newPage);

            return newPage;
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Showing and hiding both run 300 ms animations on the list and the dimmed layer together. For
     * a list 400 px tall, showing starts it at translationY -400 and slides it to 0 with
     * deceleration while the backdrop fades from 0 to 1; hiding accelerates it back to -400. The
     * shown callback fires before the slide starts, and the hidden callback fires only after it
     * ends.
     */
    protected void animateDeviceList(boolean isShown) {
        if (isShown) {
            final DecelerateInterpolator openInterpolator = new DecelerateInterpolator();
            if (deviceListListener != null) {
                deviceListListener.onDeviceListShown();
            }
            deviceListView.setTranslationY(-deviceListView.getHeight());
            deviceListView.setVisibility(View.VISIBLE);
            // The listener is reset to null because a view's animator keeps its listener between
            // animations. Without this, the hide listener from an earlier close would run when the
            // open finishes and make the list invisible again.
            deviceListView.animate()
                    .translationY(0)
                    .setDuration(300)
                    .setInterpolator(openInterpolator)
                    .setListener(null)
                    .start();
            dimmedLayer.setVisibility(View.VISIBLE);
            dimmedLayer.setAlpha(0f);
            dimmedLayer.animate()
                    .alpha(1)
                    .setDuration(300)
                    .setInterpolator(openInterpolator)
                    .start();

        } else {
            // Visibility changes wait for onAnimationEnd, so the list stays drawn while it slides
            // out.
            final AccelerateInterpolator closeInterpolator = new AccelerateInterpolator();
            deviceListView.animate()
                    .translationY(-deviceListView.getHeight())
                    .setDuration(300)
                    .setInterpolator(closeInterpolator)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            deviceListView.setVisibility(View.INVISIBLE);
                            dimmedLayer.setVisibility(View.INVISIBLE);
                            if (deviceListListener != null) {
                                deviceListListener.onDeviceListHidden();
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    })
                    .start();
            // The backdrop stays VISIBLE while it fades; the list's end listener is what sets it
            // INVISIBLE.
            dimmedLayer.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .setInterpolator(closeInterpolator)
                    .start();
        }
    }

    /**
     * Uses GONE rather than INVISIBLE so the hidden bar takes no space, and tells Main to adjust
     * its menu padding to match. Nothing changes when the fragment is detached.
     */
    protected void setTitleBarVisible(boolean visible) {
        final Main activity = (Main) getActivity();
        if (activity == null) {
            return;
        }
        titleBarLayer.setVisibility(visible ? View.VISIBLE : View.GONE);

        activity.setMenuPadding(visible);
    }

    public boolean isDeviceListVisible() {
        // False before setupDeviceList runs and after a close has finished.
        return deviceListView != null && deviceListView.getVisibility() == View.VISIBLE;
    }

    public void startWithIntent(Intent intent) {
        // Request code -1 asks for no result; the call still goes through the launching guard.
        startActivityForResult(intent, -1);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the overlay order and onSetupComplete are redone; the content is not rebuilt, so
        // onSetupComplete can run more than once for the same view.
        ViewGroup rootView = (ViewGroup) getView();
        if (rootView == null) {
            return;
        }
        bringOverlaysToFront();
        onSetupComplete(rootView);
    }
}
