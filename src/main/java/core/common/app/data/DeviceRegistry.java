/*
 * Holds the app's device state in static fields shared by every caller: the device list, the
 * current device, the device being edited, the storage helper and the P2P server choice.
 * setDevices swaps the list contents in place, so anyone holding getDevices keeps a live view, and
 * then finds the current device again by its saved index. getNext, getPrevious and the lookups
 * match devices by index or by stream handle, not by object identity, so a reloaded list still
 * finds the same device. getStorage builds its helper on first use from the application context.
 */
package core.common.app.data;

import android.content.Context;

import com.lanvolio.hcncctv.R;
import com.lanvolio.standalone.utils.StorageHelper;

import core.common.app.model.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The devices while the app runs: the list DeviceDb loaded, the current device, the device handed
 * to the editor, the selected P2P server and the app's storage.
 */
public class DeviceRegistry
{
	/** Read from the stream threads too, so a copy-on-write list. */
	private static final List<Device> devices = new CopyOnWriteArrayList<>();
	private static Device current = null;
	private static Device editing = null;
	private static StorageHelper storage = null;
	private static int serverIndex = 0;

	public static Device getCurrent()
	{
		return current;
	}

	public static void setCurrentDevice(Device device)
	{
		current = device;
	}

	/**
	 * The list itself, in list order; never null.
	 */
	public static List<Device> getDevices()
	{
		return devices;
	}

	/**
	 * Replaces the list (null empties it). The current device becomes the new list's device with
	 * the same index, or none if it is gone.
	 */
	public static void setDevices(List<Device> list)
	{
		// The copy comes first because list may be the registry's own list (from getDevices);
		// clearing before copying would then empty both.
		List<Device> replacement = list == null ? new ArrayList<Device>() : new ArrayList<>(list);
		// clear and then addAll keep the same list object, so a reader holding it may see it empty
		// between the two steps.
		devices.clear();
		devices.addAll(replacement);

		// The current device is looked up again by index. If current has index 7, it becomes the
		// new list's object with index 7, or null if no device there has index 7.
		if (current != null)
			current = getDeviceByIndex(current.index);
	}

	/**
	 * The device whose index (saved id) is the given one, or null.
	 */
	public static Device getDeviceByIndex(int index)
	{
		for (Device d : devices)
		{
			if (d.index == index)
				return d;
		}
		return null;
	}

	/**
	 * The device after the given one; the last is followed by the first.
	 */
	public static Device getNext(Device device)
	{
		if (devices.isEmpty())
			return null;
		int i = indexOf(device);
		// indexOf gives -1 for a null or absent device, so (-1 + 1) % size picks the first device.
		// With 3 devices, position 2 gives (2 + 1) % 3 = 0.
		return devices.get((i + 1) % devices.size());
	}

	/**
	 * The device before the given one; the first is preceded by the last.
	 */
	public static Device getPrevious(Device device)
	{
		if (devices.isEmpty())
			return null;
		int i = indexOf(device);
		// An absent device counts as position 0, so its previous device is the last one. Adding
		// size before % keeps the result non-negative, e.g. (0 - 1 + 3) % 3 = 2.
		if (i < 0)
			i = 0;
		return devices.get((i - 1 + devices.size()) % devices.size());
	}

	/**
	 * The device whose live stream has this handle, or null.
	 */
	public static Device findLiveDevice(long handle)
	{
		for (Device d : devices)
		{
			// A handle of 0 means no stream; the check keeps a search for 0 from matching every
			// idle device.
			if (d.liveHandle != 0 && d.liveHandle == handle)
				return d;
		}
		return null;
	}

	/**
	 * The device whose playback stream has this handle, or null.
	 */
	public static Device findPlayDevice(long handle)
	{
		for (Device d : devices)
		{
			if (d.playHandle != 0 && d.playHandle == handle)
				return d;
		}
		return null;
	}

	/**
	 * Hands a device to EditDevice; null opens the editor on a new device.
	 */
	public static void setEditing(Device device)
	{
		editing = device;
	}

	public static Device getEditingDevice()
	{
		return editing;
	}

	public static void initStorage(Context context)
	{
		// The helper holds the application context, so it does not keep an activity alive.
		storage = new StorageHelper(context.getApplicationContext());
	}

	public static StorageHelper getStorage(Context context)
	{
		// The first caller's context creates the helper; contexts passed later are ignored.
		if (storage == null)
			initStorage(context);
		return storage;
	}

	/**
	 * Selects an entry of P2pServerList.servers (the caller keeps it under the pref p2pServerIndex).
	 */
	public static void setP2pServerIndex(int index)
	{
		serverIndex = index;
	}

	public static int getP2pServerIndex()
	{
		return serverIndex;
	}

	/**
	 * The in-memory data of the registry (the device list), which DSApplication keeps while the
	 * app's state lives.
	 */
	public static Object getCachedData()
	{
		// This is the same object getDevices returns, not a copy.
		return devices;
	}

	/**
	 * Whether a new device's login is encrypted unless the user turns it off.
	 */
	public static boolean isEncryptionDefault(Context context)
	{
		return context.getResources().getBoolean(R.bool.encryption_default);
	}

	/**
	 * Whether EditDevice offers the encryption option.
	 */
	public static boolean isEncryptionOptionVisible(Context context)
	{
		return context.getResources().getBoolean(R.bool.encryption_option_visible);
	}

	/** Position of the device in the list by its index, -1 if absent. */
	private static int indexOf(Device device)
	{
		if (device == null)
			return -1;
		for (int i = 0; i < devices.size(); i++)
		{
			// Devices are compared by saved index, not identity, so a copy made with copyFrom is
			// found at the original's position.
			if (devices.get(i).index == device.index)
				return i;
		}
		return -1;
	}
}
