package com.lanvolio.standalone.dra;

import core.common.app.model.Device;

/**
 * Callbacks for device events. Each call carries the affected Device; the int arguments are an
 * error code, a channel or a channel mask, as their names say.
 */
public interface DraListener
{
	void onDeviceNameReceived(Device device);

	void onSensorDetected(Device device, int sensorMask);

	void onRecordingChanged(Device device, boolean recording);

	void onEndOfStream(Device device);

	void onLoginRequired(Device device);

	void onPosText(Device device, boolean live, int channel, String posText);

	void onDayRecordsFound(Device device);

	void onDeviceConnected(Device device);

	void onRecordDaysFound(Device device);

	void onVideoLoss(Device device, int videoLossMask);

	void onDeviceDisconnecting(Device device);

	void onDeviceConnecting(Device device);

	void onDeviceConnectFailed(Device device);

	void onAlarmChanged(Device device);

	void onDeviceDisconnected(Device device);

	void onMotionDetected(Device device, int motionMask);

	void onDeviceError(Device device, int errorCode);
}
