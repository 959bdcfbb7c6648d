/*
 * Application holding process-wide app state. Activities pair acquireSession and releaseSession
 * around their lifetime, and trackActivity keeps weak references to the resumed ones. exitApp
 * marks the app as ending, finishes every tracked activity and kills the process. dataReady is set
 * only by initData, so it is false in every new process until Intro runs again.
 */
package com.lanvolio.standalone.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The application. It knows whether the app's state was built in this process (Intro builds it;
 * an activity restored by the system into a new process finds it missing and restarts the app),
 * counts the open activities and ends the app.
 */
public class DSApplication extends Application
{
	/**
	 * Set in onCreate; getAppContext gives null before that.
	 */
	private static DSApplication instance = null;

	/** The state was built in this process (initData ran) and not dropped since. */
	private boolean dataReady = false;
	/** The app is ending; no new activity may start a session. */
	private boolean exiting = false;
	/** Activities between onCreate and onDestroy. */
	private int sessions = 0;
	/** Objects of the app's state, kept as long as the state lives. */
	private final List<Object> recentItems = new ArrayList<>();
	/**
	 * Weak references, so tracking never keeps a closed activity alive.
	 */
	private final List<WeakReference<Activity>> activities = new ArrayList<>();

	/**
	 * The application context, for code that has no Context at hand.
	 */
	public static Context getAppContext()
	{
		return instance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
	}

	/**
	 * Called in each activity's onCreate; false while the app is ending.
	 */
	public boolean acquireSession()
	{
		if (exiting)
			return false;
		sessions++;
		return true;
	}

	/**
	 * Called in each activity's onDestroy.
	 */
	public void releaseSession()
	{
		// The count never goes below zero, even after an unmatched call.
		if (sessions > 0)
			sessions--;
	}

	/**
	 * Whether the app's state was built in this process.
	 */
	public boolean hasData()
	{
		return dataReady;
	}

	/**
	 * Remembers a resumed activity, so exitApp can close it.
	 */
	public void trackActivity(Activity activity)
	{
		// Walks backwards so that removing an entry does not skip the next one. Dead and finishing
		// activities are dropped on the way, and an activity already tracked is not added twice.
		for (int i = activities.size() - 1; i >= 0; i--)
		{
			Activity a = activities.get(i).get();
			if (a == null || a.isFinishing())
				activities.remove(i);
			else if (a == activity)
				return;
		}
		activities.add(new WeakReference<>(activity));
	}

	/**
	 * Starts the app's state afresh (Intro).
	 */
	public void initData()
	{
		// exiting is cleared too, so the state can be built again after an exit within the same
		// process.
		recentItems.clear();
		exiting = false;
		dataReady = true;
	}

	/**
	 * Keeps an object of the app's state (the device database, the registry's data).
	 */
	public void addRecentItem(Object item)
	{
		// contains uses equals, so an object equal to one already kept is not added again; null is
		// ignored.
		if (item != null && !recentItems.contains(item))
			recentItems.add(item);
	}

	/**
	 * Ends the app: closes every tracked activity and the given one, drops the state and leaves
	 * the process.
	 */
	public void exitApp(Activity activity)
	{
		// exiting is set first, so no activity can start a session while the others are being
		// finished.
		exiting = true;
		dataReady = false;
		for (WeakReference<Activity> ref : activities)
		{
			Activity a = ref.get();
			if (a != null && !a.isFinishing())
				a.finish();
		}
		activities.clear();
		if (!activity.isFinishing())
			activity.finish();
		recentItems.clear();
		// Ends the process; nothing after this call runs.
		Process.killProcess(Process.myPid());
	}
}
