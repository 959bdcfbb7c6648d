/*
 * Tracks the active network through a CONNECTIVITY_ACTION receiver registered on an activity, and
 * keeps the result in the static networkType shared by all monitors. register must come first,
 * because it sets the ConnectivityManager that update reads; until then update reports -1. The
 * calls run in this order: register, then start with a handler, then unregister when the activity
 * goes away. The receiver refreshes networkType on every broadcast but posts to the handler only
 * after start has given one.
 */
package core.common.app.net;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

/**
 * Watches the network connection. The state is that of the current active network: networkType
 * is its ConnectivityManager.TYPE_* or -1 without a connection. A registered monitor posts message
 * 54784 to the started handler on every change.
 */
@SuppressWarnings("deprecation")
public class NetworkMonitor
{
	public static final int MSG_NETWORK_CHANGED = 54784;

	/** ConnectivityManager.TYPE_* of the active network, -1 = none. */
	public static int networkType = -1;

	private static ConnectivityManager connectivity = null;

	private Handler handler = null;

	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			update();
			// The state at registration arrives as a sticky broadcast; only later ones are changes.
			if (isInitialStickyBroadcast())
				return;
			if (handler != null)
				handler.sendEmptyMessage(MSG_NETWORK_CHANGED);
		}
	};

	public static NetworkMonitor register(Activity activity)
	{
		// Taken from the application context, so the static field does not hold the activity.
		connectivity = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		update();

		NetworkMonitor monitor = new NetworkMonitor();
		activity.registerReceiver(monitor.receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		return monitor;
	}

	/**
	 * Changes are posted to handler from now on.
	 */
	public void start(Handler handler)
	{
		this.handler = handler;
	}

	public void unregister(Activity activity)
	{
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not registered
		// on this activity, so this must pair with one register.
		handler = null;
		activity.unregisterReceiver(receiver);
	}

	public static boolean isWifi()
	{
		return update() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isMobile()
	{
		return update() == ConnectivityManager.TYPE_MOBILE;
	}

	public static boolean isDisconnected()
	{
		return update() == -1;
	}

	/** Reads the active network into networkType. */
	private static int update()
	{
		NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
		// An active network that is not yet connected counts as none (-1).
		networkType = (info != null && info.isConnected()) ? info.getType() : -1;
		return networkType;
	}
}
