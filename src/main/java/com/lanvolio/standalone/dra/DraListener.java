package com.lanvolio.standalone.dra;

import core.common.app.model.Device;

/**
 * Callbacks for device events. Each call carries the affected Device; the int arguments are an
 * error code, a channel or a channel mask, as their names say.
 */
public interface DraListener
{
	void onDeviceAdded(Device device);

	void onDeviceIndexChanged(Device device, int sensorMask);

	void onDeviceEnabledChanged(Device device, boolean enabled);

	void onDeviceRemoved(Device device);

	void onDeviceUpdated(Device device);

	void onDeviceResult(Device device, boolean live, int channel, String posText);

	void onDeviceFocused(Device device);

	void onDeviceConnected(Device device);

	void onDeviceSaved(Device device);

	void onDeviceProgressMask(Device device, int videoLossMask);

	void onDeviceDeleted(Device device);

	void onDeviceSelected(Device device);

	void onDeviceLoaded(Device device);

	void onDeviceStarted(Device device);

	void onDeviceStopped(Device device);

	void onMotionDetected(Device device, int motionMask);

	void onDeviceError(Device device, int errorCode);
}
