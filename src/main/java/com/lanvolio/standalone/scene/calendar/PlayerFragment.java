/*
 * Shows live video and recorded playback from the current DVR device, with connection handling,
 * record search, capture, recording, PTZ and talk around it. DeviceEventListener receives
 * DraManager events and acts only for the device that DeviceRegistry reports as current.
 * StreamDataListener receives decoded frames and updates the render view and timeline. The field
 * playTimestamp selects the mode: null is live, otherwise it holds the playback date and time used
 * by playback restarts and seeks. Timers run as main-handler messages, such as the delayed first
 * connect, reconnect retries, control auto-hide and record-search refresh. Capture and saving
 * recordings run on the worker handler and post their results back.
 */
package com.lanvolio.standalone.scene.calendar;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.lanvolio.hcncctv.R;
import com.lanvolio.standalone.dra.Dra2JniLib;
import com.lanvolio.standalone.dra.DraListener;
import com.lanvolio.standalone.dra.DraManager;
import com.lanvolio.standalone.scene.Main;
import com.lanvolio.standalone.utils.AudioRecorder;
import com.lanvolio.standalone.utils.BaseDeviceFragment;
import com.lanvolio.standalone.utils.DSActivity;
import com.lanvolio.standalone.utils.DialogUtils;
import com.lanvolio.standalone.utils.StorageHelper;
import com.lanvolio.standalone.view.OverlayButton;
import com.lanvolio.standalone.view.RenderListener;
import com.lanvolio.standalone.view.RenderView;
import com.lanvolio.standalone.view.TimelineView;
import com.lanvolio.standalone.view.channel.ChannelFrame;
import com.lanvolio.standalone.view.layout.ChannelLayout;
import com.lanvolio.standalone.view.layout.ListLayout;
import com.lanvolio.standalone.view.layout.PagedGridLayout;
import com.lanvolio.standalone.view.layout.SingleChannelLayout;

import core.common.app.data.DeviceRegistry;
import core.common.app.data.DeviceDb;
import core.common.app.data.Localizer;
import core.common.app.data.PrefsHelper;
import core.base.app.model.ChannelStatus;
import core.common.app.model.Device;
import core.common.app.model.OptionItem;
import core.common.app.net.NetworkMonitor;
import core.common.app.util.BitmapUtils;
import core.common.app.util.CrashReporter;
import core.common.app.util.DebugConfig;
import core.common.app.util.FileUtils;
import core.common.app.util.PermissionHelper;
import core.base.app.util.SlideMenuController;
import core.common.app.util.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * DVR 재생을 위한 기능과 화면을 제공하는 페이지.
 */
public class PlayerFragment extends BaseDeviceFragment {
	/**
	 * Half-width, in pixels, of the neutral zone around the touch start for PTZ gestures: 50 dp
	 * converted once when the class loads, so 100 px on a screen with density 2. Swipes and drags
	 * that stay inside it send code 100 with depth 0, the same call setPtzOn makes when PTZ input
	 * ends.
	 */
	private static final int PTZ_DEAD_ZONE_PX = (int)CrashReporter.dpToPx(50.0F);

	/**
	 * Shared connection manager, taken from DraManager.getInstance() in setupContent. It stays
	 * null until then, so listeners and lifecycle methods rely on setupContent having run first.
	 */
	private DraManager draManager = null;
	private RenderView renderView;
	private TimelineView timelineView;
	private SeekBar playRateSlider;
	private ViewGroup connectionProgressLayer, recordingProgressLayer, disconnectLayer;
	private View ptzControlLayer, bottomMenuHandleLayer;
	private SlideMenuController bottomSlidingHelper;
	private ViewGroup controlButtonLayer, bottomControlLayer;
	private ImageButton subMenuButton, subOptionButton, liveButton, menuRaiseDownButton;
	private TextView selectDeviceText, toastText;
	private CheckBox lockCheckBox;
	private Button viewerButton, ptzButton, captureButton, recordButton, liveAlarmButton,
		talkButton, speakerButton, panicButton, iframeButton, posButton, osdButton, calendarButton;
	private OverlayButton overlayButton;
	private OverlayMenuListener overlayListener;
	/**
	 * Only one message or login dialog is kept: each new one dismisses the previous before
	 * replacing it. timeSelectDialog is non-null only while the record chooser is open, and
	 * onDayRecordsFound checks this before restarting a stream.
	 */
	private AlertDialog messageDialog = null, timeSelectDialog;
	/**
	 * Non-null while the date popup is open. It is used by showCalendar as a double-tap guard and
	 * by onBecomeVisible to close the popup first.
	 */
	private CalendarPopup calendarPopup = null;
	/**
	 * Microphone source for talk, started and stopped only through setAudioOn.
	 */
	private AudioRecorder audioRecorder = new AudioRecorder();
	/**
	 * Automatic retries left. It is set to 5 on each successful connection and decremented by each
	 * 58375 retry. Device switches, onPause, network loss, startup and stale-device cleanup set it
	 * to 0, so those disconnects schedule no retry.
	 */
	private int reconnectCount = 0;
	/**
	 * -1 until the first setPlayMode call. getPageTitle and getOptionItems read it, and the
	 * play-rate slider sends speeds only while it is 1.
	 */
	private int playMode = -1;	// 0 for live, 1 for DVR
	/**
	 * Null means live viewing. Otherwise it holds the playback position as year, month, day, hour,
	 * minute and second in indices 0 to 5, as built by TimeUtils.toDateFields.
	 * timelineView.saveTimeTo writes the timeline's time back into it before actions that restart
	 * a stream.
	 */
	private int[] playTimestamp = null;
	/**
	 * Which of the selected day's records onRecordDaysFound asks for. A newly confirmed date
	 * resets it to 0, and the time-select dialog sets it to the chosen row.
	 */
	private int recordIndex = 0;
	/**
	 * Mirrors whether the control menu is open; setControlMenuOpen also persists it as
	 * playControlOpen.
	 */
	private boolean menuOpen = true;
	/**
	 * Storage permission results are shared by capture and recording. This is true after
	 * startRecording and false after captureFrame, and onActivityResult and onPermissionResult use
	 * it to pick which one continues.
	 */
	private boolean pendingRecording = false;
	/**
	 * True selects PagedGridLayout and false selects ListLayout for the multi-channel view; the
	 * value is persisted as viewerTypeClassic.
	 */
	private boolean viewerClassic = false;
	/**
	 * Talk state: true while the AudioRecorder is sending microphone data to the device.
	 */
	private boolean audioActive = false;
	/**
	 * Set by the 58368 startup message. Until then onNetworkChanged is ignored and onResume does
	 * not connect.
	 */
	private boolean startupDone = false;

	/**
	 * Non-null from the start of a recording until saveRecordedFiles has copied its files: it is
	 * the temporary folder under the external cache directory that the device writes into. Layout
	 * changes, flings, the calendar and page changes check it and stop the recording first.
	 */
	private String recordFolder = null;
	/**
	 * Bitmask of the channels visible when recording began. onTouchEnd stops the recording once
	 * the new visible mask shares no bit with it.
	 */
	private int recordChannelFlags = 0;

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_player;
	}

	@Override
	public int getScreenOrientation() {
		return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
	}

	@Override
	public int getMenuPlace() {
		return 1;
	}

	/**
	 * Before any stream starts, playMode is -1, so the playback title is returned.
	 */
	@Override
	public String getPageTitle() {
		if(0 == playMode)
			return "liveOption";
		else
			return "playOption";
	}

//region  On Devices

	/**
	 * DraManager 에서 제공하는 장비 이벤트 리스너
	 */
	private class DeviceEventListener implements DraListener {
		/**
		 * Each callback here returns once the fragment is destroyed, and otherwise acts only when
		 * the event's device index matches the current device. The shared manager can still report
		 * events for devices that are no longer shown.
		 */
		@Override
		public void onDeviceNameReceived(final Device device) {
			if(destroyed)
				return;
			Device activeDevice = DeviceRegistry.getCurrent();
			if(null != activeDevice && activeDevice.index == device.index)
				selectDeviceText.setText(device.name);
			else if(DebugConfig.verbose)
				Log.v("3R_Player", "[Device name] Device not matched, ignore");
		}

		@Override
		public void onSensorDetected(final Device device, int sensorMask) {
			if(destroyed)
				return;
			Device activeDevice = DeviceRegistry.getCurrent();
			if(null != activeDevice && activeDevice.index == device.index) {
				;
			} else if(DebugConfig.verbose)
				Log.v("3R_Player", "[Sensor detected] Device not matched, ignore");
		}

		/**
		 * A stop of recording posts 43297 to the worker handler, which runs saveRecordedFiles. The
		 * device is not compared with the current one here; saveRecordedFiles returns at once if
		 * recordFolder is already null.
		 */
		@Override
		public void onRecordingChanged(final Device device, boolean recording) {
			if(destroyed)
				return;
			if(!recording)
				postWorkerMessage(43297);
		}

		@Override
		public void onEndOfStream(final Device device) {
			if(destroyed)
				return;
			final Context context = getContext();
			if(null == context)
				return;
			Device activeDevice = DeviceRegistry.getCurrent();
			if(null != activeDevice && activeDevice.index == device.index) {
				CrashReporter.showToast(context, Localizer.get("l10n_finish_to_play"), Toast.LENGTH_SHORT);
				// Progress 8 is the zero-speed slider position (see getPlaySpeed), so the slider
				// shows pause. setProgress also fires the slider listener, which in playback mode
				// sends speed 0 to the device.
				playRateSlider.setProgress(8);
			} else if(DebugConfig.verbose)
				Log.v("3R_Player", "[End of stream] Device not matched, ignore");
		}

		/**
		 * Hides the progress overlay, disables controls and asks for credentials. OK in that
		 * dialog stores them on the device and connects again.
		 */
		@Override
		public void onLoginRequired(final Device device) {
			if(DebugConfig.verbose)
				Log.i("3R_Player", "[CONN] " + device.name + " device has no connection info, requested");
			if(destroyed)
				return;
			Device activeDevice = DeviceRegistry.getCurrent();
			if(null != activeDevice && activeDevice.index == device.index) {
				connectionProgressLayer.setVisibility(View.GONE);
				updateControls(false);
				showLoginDialog(device);
			} else if(DebugConfig.verbose)
				Log.v("3R_Player", "[Request connect info] Device not matched, ignore");
		}

		@Override
		public void onPosText(final Device device, boolean live, final int channel, final String posText) {
			if(destroyed)
				return;
			Device activeDevice = DeviceRegistry.getCurrent();
			if(null != activeDevice && activeDevice.index == device.index) {
				if(live && null == playTimestamp)
					renderView.setPosText(channel, posText);
				else if(!live && null != playTimestamp)
					renderView.setPosText(channel, posText);
			} else if(DebugConfig.verbose)
				Log.v("3R_Player", "[POS] Device not matched, ignore");
		}

		@Override
		public void onAlarmChanged(final Device device) {
			if(destroyed)
				return;
			Device activeDevice = DeviceRegistry.getCurrent();
			if(null != activeDevice && activeDevice.index == device.index) {
				updateControls(true);
			} else if(DebugConfig.verbose)
				Log.v("3R_Player", "[Alarm] Device not matched, ignore");
		}

		@Override
		public void onDeviceDisconnected(final Device device) {
			if(DebugConfig.verbose)
				Log.i("3R_Player", "[CONN] " + device.name + " device disconnected");
			else if(DebugConfig.autoLogin) {
				Log.v("3R_Player", device.name + " disconnected");
				connectionProgressLayer.setVisibility(View.GONE);
			}
			if(destroyed)
				return;
			Device activeDevice = DeviceRegistry.getCurrent();
			if(null != activeDevice && activeDevice.index == device.index) {
				// Both streams are down. If the network is gone, checkNetworkConnected has already
				// shown the disconnected state. Otherwise, unless liveClosed or playClosed is set,
				// the disconnected layer appears and a retry follows in 500 ms while retries
				// remain.
				if(!device.liveConnected && !device.playConnected) {
					// 장비에 완전히 접속되지 않음
					if(!checkNetworkConnected())
						connectionProgressLayer.setVisibility(View.GONE);
					else if(!device.liveClosed && !device.playClosed) {
						resetToDisconnected();
						connectionProgressLayer.setVisibility(View.GONE);
						if(reconnectCount > 0)
							mainHandler.sendEmptyMessageDelayed(58375, 500);
					}
				} else {
					// 라이브와 플레이백 중 하나만 접속되는 경우
					Log.w("3R_Player", "[CONN] Partial connection: " + (device.liveConnected ? "live" : "play") + " only");
					// One stream is still up, so this is treated as a fresh connection, which
					// restarts streaming on the side that remains.
					onDeviceConnected(device);
				}
			} else if(DebugConfig.verbose)
				Log.v("3R_Player", "[Disconnected] Device not matched, ignore");
		}

		@Override
		public void onDeviceConnected(final Device device) {
			if(DebugConfig.verbose)
				Log.i("3R_Player", "[CONN] " + device.name + " device connected");
			if(destroyed)
				return;
			Device activeDevice = DeviceRegistry.getCurrent();
			if(null != activeDevice && activeDevice.index == device.index) {
				if(DebugConfig.verbose) {
					String connectionText = null;
					int connectionType = device.connectionType;
					// Verbose builds show the connection type in place of the device name; types
					// other than 0 to 2 set the label to null.
					if(connectionType == 0)
						connectionText = "IP connection";
					else if(connectionType == 1)
						connectionText = "Punch-through";
					else if(connectionType == 2)
						connectionText = "UDP proxy";
					selectDeviceText.setText(connectionText);
				}
				// A successful connection allows up to five automatic reconnect attempts after
				// later failures, each a 58375 message that decrements this.
				reconnectCount = 5;
				optionButton.setEnabled(true);
				connectionProgressLayer.setVisibility(View.GONE);
				// Re-applies the current mode so that the option menu and control buttons are
				// rebuilt for the connected device before the stream restarts.
				setPlayMode(playMode);
				updateControls(true);
				// Picks live or playback from playTimestamp, so the reconnect after onPause
				// resumes at the saved playback time.
				startConnectedStream();
			} else {
				if(DebugConfig.verbose)
					Log.v("3R_Player", "[Connected] Device not matched, disconnect");
				// A connection that completes for a device that is no longer current is closed so
				// that it does not keep streaming.
				draManager.disconnect(device);
			}
		}

		@Override
		public void onMotionDetected(final Device device, int channelFlag) {
			if(destroyed)
				return;
			Device activeDevice = DeviceRegistry.getCurrent();
			if(null != activeDevice && activeDevice.index == device.index) {
				;
			} else if(DebugConfig.verbose)
				Log.v("3R_Player", "[Motion detected] Device not matched, ignore");
		}

		@Override
		public void onDeviceConnecting(final Device device) {
			if(DebugConfig.verbose)
				Log.i("3R_Player", "[CONN] " + device.name + " device connecting");
			final Context context = getContext();
			if(null == context)
				return;

			// 선택된 장비 정보 업데이트
			DeviceRegistry.setCurrentDevice(device);
			PrefsHelper.getPreferences(context).edit()
				.putInt("latestDeviceIndex", device.index).apply();

			// 레이아웃 업데이트
			connectionProgressLayer.setVisibility(View.VISIBLE);
			// startConnectedStream returns early while the device reports liveLoading or
			// playLoading. Otherwise it restarts only a side that is already connected.
			startConnectedStream();
			updateControls(false);
			hideDisconnectLayer();
			selectDeviceText.setText(device.name);

			// 장비 목록 업데이트
			optionButton.setEnabled(false);
			List<Device> devices = DeviceRegistry.getDevices();
			deviceAdapter.clearItems();
			deviceAdapter.setDevices(device, devices);
			deviceAdapter.notifyDataSetChanged();
			// The device selector is hidden when at most one device exists, since there is nothing
			// to switch to.
			selectDeviceButton.setVisibility(devices.size() <= 1 ? View.INVISIBLE : View.VISIBLE);
		}

		@Override
		public void onDeviceConnectFailed(final Device device) {
			if(DebugConfig.verbose)
				Log.i("3R_Player", "[CONN] " + device.name + " device connect failed");
			if(destroyed)
				return;
			final Main activity = (Main)getActivity();
			if(null == activity)
				return;
			Device activeDevice = DeviceRegistry.getCurrent();
			if(null != activeDevice && activeDevice.index == device.index) {
				connectionProgressLayer.setVisibility(View.GONE);
				String errorDesc = device.errorMessage;
				int errorCode = device.errorCode;
				// Login-type errors first try the next stored credential when autoLogin is on:
				// unknown id, wrong password, or full sessions. That retry uses 58372, which
				// connects without spending a reconnect attempt.
				if(errorCode == Dra2JniLib.ERROR_UNKNOWN_ID
					|| errorCode == Dra2JniLib.ERROR_WRONG_PASSWORD
					|| errorCode == Dra2JniLib.ERROR_SESSIONS_FULL) {
					if(DebugConfig.autoLogin && device.nextCredential()) {
						mainHandler.sendEmptyMessageDelayed(58372, 500);
						Log.v("3R_Player", "Retry to connect");
						return;
					}
					errorDesc = Localizer.get("l10n_failed_to_connect_login");
				} else if(null == errorDesc || errorDesc.isEmpty())
					errorDesc = Localizer.get("l10n_failed_to_connect_device");

				// While retries remain, a 58375 retry is scheduled in 500 ms and no error is
				// shown. Once they are used up, the alert appears, the view resets and the
				// device's credentials are cleared.
				if(reconnectCount > 0)
					mainHandler.sendEmptyMessageDelayed(58375, 500);
				else {
					if(null != messageDialog)
						messageDialog.dismiss();
					messageDialog = DialogUtils.showAlert(activity, Localizer.get("l10n_error"), errorDesc);
					updateControls(false);
					resetToDisconnected();
					device.userId = null;
					device.password = null;
				}
			} else if(DebugConfig.verbose)
				Log.v("3R_Player", "[Connect failed] Device not matched, ignore");
		}

		@Override
		public void onDeviceDisconnecting(final Device device) {
			if(DebugConfig.verbose)
				Log.i("3R_Player", "[CONN] " + device.name + " device disconnecting");
			final Main activity = (Main)getActivity();
			if(null == activity)
				return;

			// Credentials are dropped on every disconnect, for any device, unless autoLogin keeps
			// them for retries.
			if(!DebugConfig.autoLogin) {
				device.userId = null;
				device.password = null;
			}
			Device activeDevice = DeviceRegistry.getCurrent();
			if(null != activeDevice && activeDevice.index == device.index) {
				optionButton.setEnabled(false);
				// Teardown for the shown device. An active recording is stopped first so that its
				// files are still saved. Then layouts, channel counts and timeline are emptied,
				// and PTZ and talk are switched off.
				if(null != recordFolder)
					stopRecordingIfActive();
				setRenderModule(-1);
				renderView.setChannelCount(0);
				timelineView.setChannelCount(0);
				timelineView.clear();
				if(renderView.ptzEnabled)
					setPtzOn(false);
				if(audioActive)
					setAudioOn(false);
				liveAlarmButton.setSelected(false);
				activity.setOptionMenuItemSelected(4, false);
				updateControls(false);
			} else if(DebugConfig.verbose)
				Log.v("3R_Player", "[Disconnecting] Device not matched, ignore");
		}

		@Override
		public void onRecordDaysFound(final Device device) {
			if(destroyed)
				return;
			Device activeDevice = DeviceRegistry.getCurrent();
			if(null == activeDevice || activeDevice.index != device.index) {
				if(DebugConfig.verbose)
					Log.v("3R_Player", "[Search DI] Device not matched, ignore");
				return;
			}
			// The search date is the playback date, or today while live. recordIndex, chosen in
			// the time-select dialog, picks which of that day's records is searched.
			int[] date = playTimestamp;
			if(null == date)
				date = TimeUtils.toDateFields(System.currentTimeMillis());
			draManager.searchDayRecords(activeDevice, date[0], date[1], date[2], recordIndex);
		}

		@Override
		public void onDayRecordsFound(final Device device) {
			if(destroyed)
				return;
			Device activeDevice = DeviceRegistry.getCurrent();
			if(null != activeDevice && activeDevice.index == device.index) {
				connectionProgressLayer.setVisibility(View.GONE);

				setPlayMode(playMode);
				updateControls(true);
				// The calendar and the record dialog stop streaming and restart it when they
				// close, so they are not restarted here, nor is a stream that records. Playback
				// goes on from the timeline's position.
				if(null == calendarPopup && null == timeSelectDialog && null == recordFolder) {
					if(null != playTimestamp)
						timelineView.saveTimeTo(playTimestamp);
					startConnectedStream();
				}

				// Each channel's record and event lists go into the timeline row with the same
				// index.
				ChannelStatus[] statusList = draManager.getChannelStatus(activeDevice);
				if(null == statusList)
					return;
				for(int i = 0; i < statusList.length; ++i) {
					ChannelStatus status = statusList[i];
					timelineView.setRecords(i, status.getRecords());
					timelineView.setEvents(i, status.getEvents());
				}

				// Each arrival here while showing today replaces any pending 58371 message with
				// one due 10 seconds later, which calls searchRecords. Today's timeline stays
				// refreshed as long as results keep arriving.
				if(isLiveToday()) {
					mainHandler.removeMessages(58371);
					mainHandler.sendEmptyMessageDelayed(58371, 10000);
				}
			} else if(DebugConfig.verbose)
				Log.v("3R_Player", "[Search REI] Device not matched, ignore");
		}

		@Override
		public void onVideoLoss(final Device device, int channelFlag) {
			if(destroyed)
				return;
			Device activeDevice = DeviceRegistry.getCurrent();
			if(null != activeDevice && activeDevice.index == device.index) {
				// channelFlag has one bit per channel, and bit i set selects channel i. A flag of
				// 0b101 selects channels 0 and 2. Only the first getChannelCount() bits are
				// checked.
				int count = renderView.getChannelCount();
				for(int i = 0; i < count; ++i) {
					if(0 != (1 << i & channelFlag))
						renderView.selectChannel(i);
				}
			} else if(DebugConfig.verbose)
				Log.v("3R_Player", "[Video loss] Device not matched, ignore");
		}

		@Override
		public void onDeviceError(final Device device, int errorCode) {
			if(DebugConfig.verbose)
				Log.i("3R_Player", "[CONN] " + device.name + " device disconnected by error: " + errorCode);
			if(destroyed)
				return;
			Device activeDevice = DeviceRegistry.getCurrent();
			if(null != activeDevice && activeDevice.index == device.index) {
				// 장비에 완전히 접속되지 않음
				if(!device.liveConnected && !device.playConnected) {
					renderView.clearChannelSelection();
					stopAllControls();
					connectionProgressLayer.setVisibility(View.GONE);
					resetToDisconnected();
					if(reconnectCount > 0)
						mainHandler.sendEmptyMessageDelayed(58375, 500);
				} else {
					// 라이브와 플레이백 중 하나만 접속되는 경우
					Log.w("3R_Player", "[CONN] Partial connection: " + (device.liveConnected ? "live" : "play") + " only");
					onDeviceConnected(device);
				}
			} else if(DebugConfig.verbose)
				Log.v("3R_Player", "[Disconnect by error] Device not matched, ignore");
		}
	}
//endregion

//region  On Streams
	/**
	 * 장비로부터 입력 스트림 이벤트를 수신하기 위한 데이터 콜백 객체
	 */
	private class StreamDataListener implements Dra2JniLib.FrameCallback {
		@SuppressLint("WrongThread")
		@Override
		public void onLiveFrame(long handle, int year, int month, int day,
								int hour, int minute, int second, int millisecond,
								int channel, int width, int height,
								boolean keyFrame) {
			// A live frame whose handle does not belong to the current device comes from a stale
			// stream. If that device still has live open, 58381 asks the main handler to
			// disconnect it. The frame is dropped either way.
			Device device = DeviceRegistry.findLiveDevice(handle);
			if(device != DeviceRegistry.getCurrent()) {
				if(null != device && !device.liveClosed)
					postMainMessage(58381, device);
				return;
			}

			// Stream size and on-screen time are stored per channel, then a redraw is requested.
			renderView.setStreamInfo(channel, width, height);
			renderView.setChannelTime(channel, hour, minute, second);
			renderView.requestRender();
		}

		@SuppressLint("WrongThread")
		@Override
		public void onPlaybackFrame(long handle, int year, int month, int day,
									int hour, int minute, int second,
									int millisecond, int channel, int width,
									int height, boolean keyFrame) {
			Device device = DeviceRegistry.findPlayDevice(handle);
			if(device != DeviceRegistry.getCurrent()) {
				if(null != device && !device.playClosed)
					postMainMessage(58381, device);
				return;
			}

			// Non-key frames still reach the render view below. Only key frames move the timeline,
			// and only when their date matches the playback date.
			if(!keyFrame) {
				if(DebugConfig.verbose)
					Log.w("3R_Player", "Not a key frame, ignore");
			} else {
				// Read once: the main thread clears playTimestamp when it goes live.
				final int[] timestamp = playTimestamp;
				if(null == timestamp) {
					if(DebugConfig.verbose)
						Log.w("3R_Player", "Invalid action. timestamp is null.");
					return;
				}

				if(timestamp[0] != year
					|| timestamp[1] != month
					|| timestamp[2] != day) {
					if(DebugConfig.verbose)
						Log.w("3R_Player", String.format(Locale.getDefault(),
							"Invalid action. timestamp not matched: %04d-%02d-%02d vs %04d-%02d-%02d",
							timestamp[0], timestamp[1], timestamp[2],
							year, month, day));
					return;
				}
				// timestamp[5] holds the saved seconds, and the timeline moves only when the
				// frame's second differs. After a seek to 10:00:05, a frame stamped 10:00:05
				// leaves the timeline where setTime put it.
				if(timestamp[5] != second)
					timelineView.updateTime(hour, minute, second);
			}

			renderView.setStreamInfo(channel, width, height);
			renderView.setChannelTime(channel, hour, minute, second);
			renderView.requestRender();
		}

	}
//endregion

//region  On Activities

	@Override
	public void onNetworkChanged(int networkType) {
		// Ignored until the delayed startup connect has run. On loss, retries are zeroed before
		// disconnecting so that no retry loop starts. On return, the current device is connected
		// again.
		if(!startupDone)
			return;
		Device device = DeviceRegistry.getCurrent();
		if(NetworkMonitor.isDisconnected()) {
			reconnectCount = 0;
			draManager.disconnect(device);
			resetToDisconnected();
		} else {
			hideDisconnectLayer();
			draManager.connect(device);
		}
	}

	@Override
	protected void setupContent(final ViewGroup contentUI) {
		// Binding order matters. bindOverlayButton anchors to viewerButton, which
		// bindControlButtons creates. updateViewerLabels and scheduleControlHide need the render
		// view, overlay button and lock checkbox already bound.
		setupHandlers(true);
		bindRenderView(contentUI);
		bindTimeline(contentUI);
		bindControlButtons(contentUI);
		bindConnectionLayers(contentUI);
		bindPlayRateControls(contentUI);
		bindOverlayButton(contentUI);
		setupDeviceList(contentUI);
		bindBottomMenu(contentUI);
		bindTitleTexts(contentUI);
		updateViewerLabels();
		scheduleControlHide();
		// The first connection happens 200 ms later in the main handler, which also sets
		// startupDone. Until then network changes and resumes do not connect.
		mainHandler.sendEmptyMessageDelayed(58368, 200);

		// The manager listener and the frame listener are installed after the views are bound, so
		// callbacks arrive only once views exist; onDestroyView removes both.
		draManager = DraManager.getInstance();
		draManager.setListener(new DeviceEventListener());
		Dra2JniLib.setStreamListener(new StreamDataListener());
	}

	// region  UI Setup
	private void bindRenderView(final ViewGroup contentUI) {
		final Main activity = (Main)getActivity();
		if(null == activity)
			return;

		SharedPreferences prefs = PrefsHelper.getPreferences(activity);
		// Layout settings come from preferences: the column count (default 3), the header flag
		// from viewerOsdLetterBox, and the layout type from viewerTypeClassic.
		int channelColumn = prefs.getInt("viewerColumnCount", 3);
		boolean stretch = prefs.getBoolean("viewerOsdLetterBox", false);
		ChannelLayout layout;
		viewerClassic = prefs.getBoolean("viewerTypeClassic", false);
		if(viewerClassic)
			layout = new PagedGridLayout();
		else
			layout = new ListLayout();
		layout.setColumns(channelColumn);
		layout.setHasHeader(stretch);

		renderView = contentUI.findViewById(R.id.renderview);
		renderView.setRenderModule(layout);
		renderView.setOnRenderListener(new RenderListener(activity) {
			@Override
			public void onSwipeVertical(float dist, int maskFlags) {
				Device activeDevice = DeviceRegistry.getCurrent();
				if(dist > PTZ_DEAD_ZONE_PX)
					draManager.sendPtz(activeDevice, maskFlags, 4, 1);
				else if(dist < -PTZ_DEAD_ZONE_PX)
					draManager.sendPtz(activeDevice, maskFlags, 5, 1);
				else
					draManager.sendPtz(activeDevice, maskFlags, 100, 0);
			}

			@Override
			public void onIdle() {
			}

			@Override
			public void onChannelChanged(int lowIndex, int lowChannel, int highChannel) {
				Device activeDevice = DeviceRegistry.getCurrent();
				int audioChannel = (null != activeDevice)? activeDevice.audioChannel: -1;
				// Audio follows the selected channel only when audio is already on (audioChannel
				// above -1) and points to a different channel.
				if(highChannel > -1 && audioChannel > -1 && audioChannel != highChannel)
					draManager.setAudioChannel(activeDevice, highChannel);
				// Selecting a channel reopens the control menu, unless the lock checkbox pins it.
				if(highChannel >= 0 && !lockCheckBox.isChecked())
					setControlMenuOpen(true, true);		// open now
			}

			@Override
			public void onSortChanged(int[] channelSort) {
				Device currentDevice = DeviceRegistry.getCurrent();
				if(null == currentDevice)
					return;
				// Copies exactly 32 sort entries into the device and saves it, so both arrays must
				// hold at least 32 entries or arraycopy throws.
				System.arraycopy(channelSort, 0, currentDevice.channelSort, 0, 32);
				DeviceDb.save(currentDevice);
			}

			@Override
			public void onTouchEnd(int maskFlags) {
				// Recorded 0b0011 with a new mask of 0b1100 gives 0, so the recording stops. A
				// mask sharing any recorded channel keeps it running.
				if(null != recordFolder && 0 ==(recordChannelFlags & maskFlags))
					stopRecordingIfActive();


				Device activeDevice = DeviceRegistry.getCurrent();
				int audioChannel = (null != activeDevice)? activeDevice.audioChannel: -1;
				int highChannel = renderView.getSelectedChannel();
				if (highChannel > -1 && audioChannel > -1 && audioChannel != highChannel)
					draManager.setAudioChannel(activeDevice, highChannel);
				draManager.updateChannelMask(activeDevice, 0, maskFlags);
			}

			@Override
			public void onDrag(float distX, float distY, int maskFlags) {
				float dist = (float)Math.sqrt(distX * distX + distY * distY);
				// Drag strength is the distance past the dead zone, in dp, times 0.02, capped at 7
				// and rounded up. With density 2 and a 100 px zone, a 400 px drag gives
				// (400-100)/2*0.02 = 3, so depth 3.
				float ratio = (dist - PTZ_DEAD_ZONE_PX) / CrashReporter.getDensity() * 0.02f;
				if (ratio > 7f)
					ratio = 7f;
				int depth = (int)Math.ceil(ratio);
				Device activeDevice = DeviceRegistry.getCurrent();
				// The dead zone on each axis splits the drag into a 3x3 grid. Left column sends
				// 10, 0, 12 from top to bottom; right column 11, 1, 13; middle column 2 above and
				// 3 below. The centre cell sends 100 with depth 0.
				if(distX < -PTZ_DEAD_ZONE_PX) {
					if(distY < -PTZ_DEAD_ZONE_PX)
						draManager.sendPtz(activeDevice, maskFlags, 10, depth);
					else if(distY > PTZ_DEAD_ZONE_PX)
						draManager.sendPtz(activeDevice, maskFlags, 12, depth);
					else draManager.sendPtz(activeDevice, maskFlags, 0, depth);
				} else if(distX > PTZ_DEAD_ZONE_PX) {
					if(distY < -PTZ_DEAD_ZONE_PX)
						draManager.sendPtz(activeDevice, maskFlags, 11, depth);
					else if(distY > PTZ_DEAD_ZONE_PX)
						draManager.sendPtz(activeDevice, maskFlags, 13, depth);
					else draManager.sendPtz(activeDevice, maskFlags, 1, depth);
				} else {
					if(distY < -PTZ_DEAD_ZONE_PX)
						draManager.sendPtz(activeDevice, maskFlags, 2, depth);
					else if(distY > PTZ_DEAD_ZONE_PX)
						draManager.sendPtz(activeDevice, maskFlags, 3, depth);
					else draManager.sendPtz(activeDevice, maskFlags, 100, 0);
				}
			}

			@Override
			public void onDragEnd(int maskFlags) {
				Device activeDevice = DeviceRegistry.getCurrent();
				// Releasing a drag sends code 100 with depth 0 for the masked channels.
				draManager.sendPtz(activeDevice, maskFlags, 100, 0);
			}

			@Override
			public void onDoubleClick(int lowIndex, int lowChannel, int highChannel) {
				if(DebugConfig.verbose)
					Log.v("3R_Player", "Double clicked, change view: " + highChannel);
				changeHighChannel(highChannel);
			}

			@Override
			public void onFling(boolean next) {
				if(null != recordFolder)
					stopRecordingIfActive();

				if(null == renderView) {
					Log.e("3R_Player", "Fling, no renderView: ASSERT!");
					return;
				} else if(null == deviceAdapter) {
					Log.e("3R_Player", "Fling, no deviceAdapter: ASSERT!");
					return;
				}

				int nextChannel;
				// With a channel selected, a fling steps selectedIndex by one and wraps. With 4
				// channels, next from index 3 goes to 0, and previous from 0 goes to 3. A missing
				// frame at the new index cancels the fling.
				if(renderView.hasChannelSelection()) {
					nextChannel = renderView.selectedIndex + (next? 1: -1);
					if(nextChannel < 0)
						nextChannel = renderView.getChannelCount() - 1;
					else if(nextChannel >= renderView.getChannelCount())
						nextChannel = 0;
					if(null == renderView.getChannelFrame(nextChannel))
						return;
					renderView.selectedIndex = nextChannel;
					renderView.clearChannelSelection();

					Device activeDevice = DeviceRegistry.getCurrent();
					int audioChannel = (null != activeDevice)? activeDevice.audioChannel: -1;
					nextChannel = renderView.getSelectedChannel();
					if(nextChannel > -1 && audioChannel > -1 && audioChannel != nextChannel)
						draManager.setAudioChannel(activeDevice, nextChannel);

					// The view switches to single-channel on the new channel, and the stream
					// restarts with the new flags in the mode that playTimestamp selects.
					setRenderModule(renderView.getSelectedChannel());
					if(DebugConfig.verbose)
						Log.v("3R_Player", "Fling, change channel");

					if(null == playTimestamp)
						startLiveStream(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
					else
						startPlaybackStream(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
				} else {
					// Change current device
					Device activeDevice = DeviceRegistry.getCurrent();
					Device nextDevice = next? DeviceRegistry.getNext(activeDevice):
						DeviceRegistry.getPrevious(activeDevice);
					if(null != nextDevice) {
						if(DebugConfig.verbose)
							Log.v("3R_Player", "Fling, change DVR: " + nextDevice.name);

						playTimestamp = null;
						reconnectCount = 0;
						switchDevice(nextDevice);
					}
				}
			}
		});
		contentUI.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			int lastWidth = 0, lastHeight = 0;
			boolean first = true;
			@Override
			public void onGlobalLayout() {
				// Runs on every layout pass but acts only when the bottom layer's size changes.
				// The slide distance is the part of that layer below its handle, so the closed
				// menu leaves only the handle showing.
				if(lastWidth != bottomControlLayer.getWidth() || lastHeight != bottomControlLayer.getHeight()) {
					if(null != bottomSlidingHelper)
						bottomSlidingHelper.setSlideDistance(bottomControlLayer.getHeight() - bottomMenuHandleLayer.getHeight());

					lastWidth = bottomControlLayer.getWidth();
					lastHeight = bottomControlLayer.getHeight();
					renderView.requestRender();

					final Context context = getContext();
					if(null == context)
						return;
					// On the first size change, a pinned menu that was saved closed is closed
					// again. setControlMenuOpen translates by the measured heights, which are only
					// known at this point.
					if(first) {
						first = false;
						// apply last menu state
						SharedPreferences prefs = PrefsHelper.getPreferences(context);
						boolean checked = prefs.getBoolean("playControlPin", false);
						boolean opened = prefs.getBoolean("playControlOpen", true);
						if(checked && !opened && menuOpen)
							setControlMenuOpen(false, true);
					}
				}
			}
		});
	}

	private void bindTimeline(final ViewGroup contentUI) {
		timelineView = contentUI.findViewById(R.id.timeline_view);
		timelineView.setOnTimelineListener(new TimelineView.TimelineListener() {
			@Override
			public void onScrub(int position) {
				Device activeDevice = DeviceRegistry.getCurrent();
				if(null == activeDevice || !activeDevice.playConnected) {
					Log.v("3R_Player", "Device not connected");
					return;
				}

				int hours = position / 3600;
				position -= hours * 3600;
				int min = position / 60;
				int sec = position - min * 60;
				String scrubTime = String.format(Locale.getDefault(),
					"%02d:%02d:%02d", hours, min, sec);
				showToast(scrubTime);
			}

			@Override
			public void onSeek(int position) {
				Device activeDevice = DeviceRegistry.getCurrent();
				if(null == activeDevice || !activeDevice.playConnected) {
					Log.v("3R_Player", "Device not connected");
					return;
				}

				if(DebugConfig.verbose)
					Log.v("3R_Player", "play stream " + position + " position");
				// A seek first returns to the multi-channel view.
				renderView.clearChannelSelection();
				seekToPosition(position);
			}

			@Override
			public void onTouchChanged(boolean touching) {
				// The auto-hide timer stops while the timeline is touched and restarts on release.
				if(touching) {
					mainHandler.removeMessages(58369);
				} else
					scheduleControlHide();
			}
		});
	}

	private void bindControlButtons(final ViewGroup contentUI) {
		final Context context = getContext();
		if(null == context)
			return;

		HorizontalScrollView scrollView =
			contentUI.findViewById(R.id.scroll_view);
		// View.setOnScrollChangeListener exists from API 23, so on older versions scrolling the
		// button row does not postpone the hide.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
				@Override
				public void onScrollChange(View v, int scrollX, int scrollY,
										   int oldScrollX, int oldScrollY) {
					scheduleControlHide();
				}
			});
		}
		controlButtonLayer = contentUI.findViewById(R.id.control_button_layer);
		controlButtonLayer.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				scheduleControlHide();
				// Each touch on the button row restarts the hide timer, and returning false lets
				// the touch reach the buttons as clicks.
				return false;	// allow click
			}
		});

		// Each control button is inflated from the same item layout and kept in a field.
		// rebuildControlButtons later adds the buttons to controlButtonLayer in the order of the
		// activity's menu ids.
		ptzButton = (Button)View.inflate(context, R.layout.item_control_button, null);
		ptzButton.setCompoundDrawablesWithIntrinsicBounds(
			0, R.drawable.play_control_ptz, 0, 0);
		ptzButton.setText(Localizer.get("l10n_ptz_control"));
		ptzButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Device activeDevice = DeviceRegistry.getCurrent();
				// Like the other device buttons, this one only logs unless the current device's
				// live side is connected.
				if(null == activeDevice || !activeDevice.liveConnected) {
					Log.v("3R_Player", "Device not connected");
					return;
				}

				setPtzOn(!renderView.ptzEnabled);
				scheduleControlHide();
			}
		});
		captureButton = (Button)View.inflate(context, R.layout.item_control_button, null);
		captureButton.setCompoundDrawablesWithIntrinsicBounds(
			0, R.drawable.play_control_capture, 0, 0);
		captureButton.setText(Localizer.get("l10n_capture"));
		captureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Device activeDevice = DeviceRegistry.getCurrent();
				if(null == activeDevice || !activeDevice.liveConnected) {
					Log.v("3R_Player", "Device not connected");
					return;
				}

				captureFrame();
				scheduleControlHide();
			}
		});
		recordButton = (Button)View.inflate(context, R.layout.item_control_button, null);
		recordButton.setCompoundDrawablesWithIntrinsicBounds(
			0, R.drawable.play_control_record, 0, 0);
		recordButton.setText(Localizer.get("l10n_record"));
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Device activeDevice = DeviceRegistry.getCurrent();
				if(null == activeDevice || !activeDevice.liveConnected) {
					Log.v("3R_Player", "Device not connected");
					return;
				}

				if(null != recordFolder)
					stopRecordingIfActive();
				else
					startRecording();
				scheduleControlHide();
			}
		});
		liveAlarmButton = (Button)View.inflate(context, R.layout.item_control_button, null);
		liveAlarmButton.setCompoundDrawablesWithIntrinsicBounds(
			0, R.drawable.play_control_alert, 0, 0);
		liveAlarmButton.setText(Localizer.get("l10n_alarm"));
		liveAlarmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Device activeDevice = DeviceRegistry.getCurrent();
				if(null == activeDevice || !activeDevice.liveConnected) {
					Log.v("3R_Player", "Device not connected");
					return;
				}

				// Toggles from the device's current alarmOn. The button's selected state is
				// refreshed when onAlarmChanged calls updateControls.
				boolean status = !activeDevice.alarmOn;
				draManager.setAlarm(activeDevice, status);
				scheduleControlHide();
			}
		});
		talkButton = (Button)View.inflate(context, R.layout.item_control_button, null);
		talkButton.setCompoundDrawablesWithIntrinsicBounds(
			0, R.drawable.play_control_talk, 0, 0);
		talkButton.setText(Localizer.get("l10n_talk"));
		talkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Device activeDevice = DeviceRegistry.getCurrent();
				if(null == activeDevice || !activeDevice.liveConnected) {
					Log.v("3R_Player", "Device not connected");
					return;
				}

				// Turning talk on goes through the RECORD_AUDIO request, and onPermissionResult
				// calls setAudioOn(true) once it is granted.
				if(!audioActive)
					requestAudioPermission();
				else setAudioOn(false);
				scheduleControlHide();
			}
		});
		speakerButton = (Button)View.inflate(context, R.layout.item_control_button, null);
		speakerButton.setCompoundDrawablesWithIntrinsicBounds(
			0, R.drawable.play_control_speaker, 0, 0);
		speakerButton.setText(Localizer.get("l10n_speaker"));
		speakerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Device activeDevice = DeviceRegistry.getCurrent();
				if(null == activeDevice || !activeDevice.liveConnected) {
					Log.v("3R_Player", "Device not connected");
					return;
				}

				// Routes device audio to the selected channel; setSpeakerOn then reads
				// audioChannel back for the button state.
				setSpeakerOn(renderView.getSelectedChannel());
				scheduleControlHide();
			}
		});
		panicButton = (Button)View.inflate(context, R.layout.item_control_button, null);
		panicButton.setCompoundDrawablesWithIntrinsicBounds(
			0, R.drawable.play_control_panic, 0, 0);
		panicButton.setText(Localizer.get("l10n_panic"));
		panicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Device activeDevice = DeviceRegistry.getCurrent();
				if(null == activeDevice || !activeDevice.liveConnected) {
					Log.v("3R_Player", "Device not connected");
					return;
				}

				setPanicOn(!activeDevice.panicOn);
				scheduleControlHide();
			}
		});
		iframeButton = (Button)View.inflate(context, R.layout.item_control_button, null);
		iframeButton.setCompoundDrawablesWithIntrinsicBounds(
			0, R.drawable.play_control_iframe, 0, 0);
		iframeButton.setText(Localizer.get("l10n_iframe"));
		iframeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Device activeDevice = DeviceRegistry.getCurrent();
				if(null == activeDevice || !activeDevice.liveConnected) {
					Log.v("3R_Player", "Device not connected");
					return;
				}

				setIframeOn(!activeDevice.iframeOn);
				scheduleControlHide();
			}
		});
		posButton = (Button)View.inflate(context, R.layout.item_control_button, null);
		posButton.setCompoundDrawablesWithIntrinsicBounds(
			0, R.drawable.play_control_pos, 0, 0);
		posButton.setText(Localizer.get("l10n_pos"));
		posButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// POS and OSD are display toggles on the render view. The matching option menu
				// entry mirrors each one: 22 here, 24 for OSD.
				renderView.posVisible = !renderView.posVisible;
				renderView.requestRender();
				posButton.setSelected(renderView.posVisible);
				final Main activity = (Main)getActivity();
				if(null == activity)
					return;
				activity.setOptionMenuItemSelected(22, renderView.posVisible);
				scheduleControlHide();
			}
		});
		osdButton = (Button)View.inflate(context, R.layout.item_control_button, null);
		osdButton.setCompoundDrawablesWithIntrinsicBounds(
			0, R.drawable.play_control_osd, 0, 0);
		osdButton.setText(Localizer.get("l10n_osd"));
		osdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				renderView.osdVisible = !renderView.osdVisible;
				renderView.requestRender();
				osdButton.setSelected(renderView.osdVisible);
				final Main activity = (Main)getActivity();
				if(null == activity)
					return;
				activity.setOptionMenuItemSelected(24, renderView.osdVisible);
				scheduleControlHide();
			}
		});

		viewerButton = (Button)View.inflate(context, R.layout.item_control_button, null);
		viewerButton.setCompoundDrawablesWithIntrinsicBounds(
			0, R.drawable.play_control_viewer, 0, 0);
		viewerButton.setText(Localizer.get("l10n_viewer"));
		viewerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				overlayButton.show();
				scheduleControlHide();
			}
		});
		calendarButton = contentUI.findViewById(R.id.calendar_btn);
		calendarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Device activeDevice = DeviceRegistry.getCurrent();
				if(null == activeDevice || !activeDevice.liveConnected) {
					Log.v("3R_Player", "Device not connected");
					return;
				}
				showCalendar();
			}
		});
		liveButton = contentUI.findViewById(R.id.live_btn);
		liveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// change from Playback to current
				Device activeDevice = DeviceRegistry.getCurrent();
				if(null == activeDevice || !activeDevice.liveConnected) {
					Log.v("3R_Player", "Device not connected");
					return;
				}
				if(DebugConfig.verbose)
					Log.v("3R_Player", "Live button activated");

				// When already live, the timeline moves to its end (24:00:00). In playback, a date
				// other than today first reloads the timeline and record search through
				// startPlayback; then live starts on the current channel flags.
				if(null == playTimestamp)
					timelineView.setTime(24, 0, 0);
				else {
					if(!isLiveToday())
						startPlayback();
					renderView.clearChannelSelection();
					startLiveStream(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
				}
			}
		});
	}

	private void bindConnectionLayers(final ViewGroup contentUI) {
		disconnectLayer = contentUI.findViewById(R.id.disconnect_message_layer);
		TextView messageText = disconnectLayer.findViewById(R.id.diconnect_message_text);
		messageText.setText(Localizer.get("l10n_device_disconnected"));
		Button reconnectButton = disconnectLayer.findViewById(R.id.reconnect_button);
		reconnectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Manual reconnect hides the disconnected layer and connects the current device
				// without touching the retry count.
				hideDisconnectLayer();
				Device activeDevice = DeviceRegistry.getCurrent();
				draManager.connect(activeDevice);
			}
		});

		connectionProgressLayer = contentUI.findViewById(R.id.connection_progress_layer);
		messageText = connectionProgressLayer.findViewById(R.id.progress_message);
		messageText.setText(Localizer.get("l10n_connect_to_device"));

		recordingProgressLayer = contentUI.findViewById(R.id.recording_progress_layer);
		messageText = recordingProgressLayer.findViewById(R.id.progress_rec_message);
		messageText.setText(Localizer.get("l10n_save_record_file"));
	}

	private void bindPlayRateControls(final ViewGroup contentUI) {
		playRateSlider = contentUI.findViewById(R.id.playrate_slider);

		playRateSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Device activeDevice = DeviceRegistry.getCurrent();
				if (null == activeDevice || !activeDevice.playConnected) {
					Log.v("3R_Player", "Device not connected");
					return;
				}

				// Speeds reach the device only in playback mode; startLiveStream disables the
				// slider and sets it to 11. Pause (progress 8) is shown as two bars instead of
				// x0.0.
				if (playMode == 1) {
					double multiplier = getPlaySpeed();

					// 컨트롤러에서 배속 설정
					if (multiplier == 0.0)
						showToast("\u275a\u275a");
					else
						showToast(String.format(Locale.getDefault(), "x%.1f", multiplier));
					draManager.setPlaySpeed(activeDevice, multiplier);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Touching the slider stops the auto-hide timer, and releasing it restarts the
				// timer.
				mainHandler.removeMessages(58369);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				scheduleControlHide();
			}
		});

		TextView textView = contentUI.findViewById(R.id.playrate_min_text);
		textView.setText(Localizer.get("l10n_x-32"));
		textView = contentUI.findViewById(R.id.playrate_slow_text);
		textView.setText(Localizer.get("l10n_x-4"));
		textView = contentUI.findViewById(R.id.playrate_rew_text);
		textView.setText(Localizer.get("l10n_x-1"));
		textView = contentUI.findViewById(R.id.playrate_play_text);
		textView.setText(Localizer.get("l10n_x1"));
		textView = contentUI.findViewById(R.id.playrate_fast_text);
		textView.setText(Localizer.get("l10n_x4"));
		textView = contentUI.findViewById(R.id.playrate_max_text);
		textView.setText(Localizer.get("l10n_x32"));
		toastText = contentUI.findViewById(R.id.toast_text);

		ptzControlLayer = contentUI.findViewById(R.id.ptz_control_layer);
	}

	private void bindOverlayButton(final ViewGroup contentUI) {
		final Context context = getContext();
		if(null == context)
			return;

		overlayListener = new OverlayMenuListener();
		overlayButton = contentUI.findViewById(R.id.overlay_button);
		// The anchor is viewerButton, so this must run after bindControlButtons.
		overlayButton.setAnchor(viewerButton);
		overlayButton.setOnOverlayListener(overlayListener);
		overlayButton.setIndentOffsetDp(10);

		Button scrollButton, classicButton, columns6Button, columns5Button, columns4Button, columns3Button, columns2Button, columns1Button;
		columns1Button = (Button)View.inflate(context, R.layout.item_overlay_button, null);
		columns2Button = (Button)View.inflate(context, R.layout.item_overlay_button, null);
		columns3Button = (Button)View.inflate(context, R.layout.item_overlay_button, null);
		columns4Button = (Button)View.inflate(context, R.layout.item_overlay_button, null);
		columns5Button = (Button)View.inflate(context, R.layout.item_overlay_button, null);
		columns6Button = (Button)View.inflate(context, R.layout.item_overlay_button, null);
		classicButton = (Button)View.inflate(context, R.layout.item_overlay_button, null);
		scrollButton = (Button)View.inflate(context, R.layout.item_overlay_button, null);
		columns1Button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_1by1_light, 0, 0, 0);
		columns2Button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_2by2_light, 0, 0, 0);
		columns3Button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_3by3_light, 0, 0, 0);
		columns4Button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_4by4_light, 0, 0, 0);
		columns5Button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_5by5_light, 0, 0, 0);
		columns6Button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_6by6_light, 0, 0, 0);
		classicButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_classic_light, 0, 0, 0);
		scrollButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_scroll_light, 0, 0, 0);

		// Tags drive OverlayMenuListener.onItemSelected. Digits are column counts parsed with
		// TimeUtils.parseInt. "c" picks the classic grid and "s" the scroll list.
		columns1Button.setTag("1");
		columns2Button.setTag("2");
		columns3Button.setTag("3");
		columns4Button.setTag("4");
		columns5Button.setTag("5");
		columns6Button.setTag("6");
		classicButton.setTag("c");
		scrollButton.setTag("s");
		classicButton.setText(Localizer.get("l10n_viewer_classic"));
		scrollButton.setText(Localizer.get("l10n_viewer_scroll"));

		// Upper buttons run from 6 columns down to 1. updateViewerLabels fills its labels in the
		// same order, index 0 for 6 and index 5 for 1.
		overlayButton.setUpperButtons(columns6Button, columns5Button, columns4Button, columns3Button, columns2Button, columns1Button);
		overlayButton.setLowerButtons(classicButton, scrollButton);
	}

	private void bindBottomMenu(final ViewGroup contentUI) {
		final Main activity = (Main)getActivity();
		if(null == activity)
			return;

		SharedPreferences prefs = PrefsHelper.getPreferences(activity);
		boolean checked = prefs.getBoolean("playControlPin", false);
		boolean opened = prefs.getBoolean("playControlOpen", true);

		menuRaiseDownButton = contentUI.findViewById(R.id.menu_raise_down_btn);
		// The raise/lower button and the lock checkbox start from the saved playControlOpen and
		// playControlPin values.
		menuRaiseDownButton.setSelected(opened);
		menuRaiseDownButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setControlMenuOpen(!menuOpen, true);
			}
		});
		lockCheckBox = contentUI.findViewById(R.id.menu_lock_checkbox);
		lockCheckBox.setChecked(checked);
		lockCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				Context context = getContext();
				if(null == context)
					return;
				PrefsHelper.getPreferences(context).edit()
					.putBoolean("playControlPin", checked)
					.apply();
				scheduleControlHide();
			}
		});

		selectDeviceText = contentUI.findViewById(R.id.select_device_text);

		bottomControlLayer = contentUI.findViewById(R.id.bottom_control_layer);
		bottomControlLayer.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				int lastHeight = 0;
				@Override
				public void onGlobalLayout() {
					// When the layer's height changes, updateBottomLayout snaps it to the open or
					// closed offset for the new height.
					if(lastHeight != bottomControlLayer.getHeight()) {
						lastHeight = bottomControlLayer.getHeight();
						updateBottomLayout();
					}
				}
			});

		bottomSlidingHelper = new SlideMenuController(activity);
		bottomSlidingHelper.setSnapEnabled(true);
		bottomSlidingHelper.setTarget(bottomControlLayer);
		bottomSlidingHelper.setListener(new SlideMenuController.SlideListener() {
			@Override
			public void onSlideEnd(boolean closed) {
				// A closed menu pauses the timeline. The controller has already moved the layer,
				// so setControlMenuOpen is called without animation.
				if(closed)
					timelineView.pause();
				setControlMenuOpen(!closed, false);
			}

			@Override
			public void onSlideStart() {
				// The timeline resumes as soon as a slide starts, so it draws while the menu
				// moves.
				timelineView.resume();
			}

			@Override
			public void onTouchChanged(boolean released) {
				// The hide timer restarts when a touch on the menu begins.
				if(!released)
					scheduleControlHide();
			}
		});

		bottomMenuHandleLayer = contentUI.findViewById(R.id.bottom_menu_handle_layer);
	}

	private void bindTitleTexts(final ViewGroup contentUI) {
		TextView titleText = contentUI.findViewById(R.id.title_text);
		titleText.setText(Localizer.get("l10n_contents_title_player"));
		Button reconnectButton = contentUI.findViewById(R.id.reconnect_button);
		reconnectButton.setText(Localizer.get("l10n_reconnect"));
	}

	@Override
	protected void setupDeviceList(ViewGroup contentUI) {
		super.setupDeviceList(contentUI);
		deviceListListener = new DeviceListListener() {
			@Override
			public void onDeviceListShown() {
				// The title bar is dimmed while the device list covers the page and turns black
				// again when the list hides.
				titleBarLayer.setBackgroundResource(R.color.dim_mid);
			}
			@Override
			public void onDeviceListHidden() {
				titleBarLayer.setBackgroundResource(R.color.black);
			}
		};

		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Tapping the device already shown does nothing. Another device drops the playback
				// time so that it opens live, and retries are reset before switching.
				Device currentDevice = DeviceRegistry.getCurrent();
				Device nextDevice = (Device)deviceAdapter.getItem(position);
				if(null != nextDevice && null != currentDevice
					&& nextDevice.index == currentDevice.index)
					return;
				// 다른 장치로 전환: DVR이 가진 시간 정보를 삭제한다.
				playTimestamp = null;

				reconnectCount = 0;
				switchDevice(nextDevice);
				animateDeviceList(false);
			}
		});
		deviceAdapter.reload();

		subMenuButton = contentUI.findViewById(R.id.sub_menu_btn);
		subMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// In landscape the title bar is hidden, so these buttons forward clicks to its
				// menu and option buttons; onSetupComplete makes them visible.
				menuButton.performClick();
			}
		});
		subOptionButton = contentUI.findViewById(R.id.sub_option_btn);
		subOptionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				optionButton.performClick();
			}
		});
	}
	//endregion //region  UI Setup

	@Override
	public void onResume() {
		super.onResume();

		// The timeline resumes only when the menu is open, matching the pause made when the menu
		// slides closed. A connect happens only after startup and with the network up; otherwise
		// the progress overlay is hidden.
		renderView.onResume();
		if(menuOpen)
			timelineView.resume();
		if(startupDone && checkNetworkConnected()) {
			Device activeDevice = DeviceRegistry.getCurrent();
			draManager.connect(activeDevice);
		} else
			connectionProgressLayer.setVisibility(View.GONE);
	}

	@Override
	public void onPause() {
		super.onPause();

		renderView.onPause();
		timelineView.pause();
		// The current playback time is saved here, so the reconnect in onResume continues from it
		// through startConnectedStream.
		if(null != playTimestamp)
			timelineView.saveTimeTo(playTimestamp);
		// Set to 0 so that the disconnect below does not schedule automatic retries, and a retry
		// already scheduled is dropped; onResume connects again.
		reconnectCount = 0;
		mainHandler.removeMessages(58375);
		mainHandler.removeMessages(58372);

		// 장치 스트리밍 종료
		Device activeDevice = DeviceRegistry.getCurrent();
		draManager.disconnect(activeDevice);
		setPtzOn(false);
		// setAudioOn(false) stops the AudioRecorder while the page is paused.
		setAudioOn(false);
	}

	public void requestFlushDevice() {
		Device activeDevice = DeviceRegistry.getCurrent();
		draManager.flush(activeDevice);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Clears the current device's credentials and removes both listeners, so later device
		// events and frames no longer reach this fragment.
		Device activeDevice = DeviceRegistry.getCurrent();
		if(null != activeDevice) {
			activeDevice.userId = null;
			activeDevice.password = null;
		}

		draManager.setListener(null);
		Dra2JniLib.setStreamListener(null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result of the storage folder picker started by showPermissionDialog. On success,
		// pendingRecording decides whether recording continues or a capture of the currently
		// visible channels is posted.
		if(requestCode == StorageHelper.REQUEST_TREE_ACCESS) {
			final Context context = getContext();
			if(null == context)
				return;

			StorageHelper helper = DeviceRegistry.getStorage(context);
			if(helper.handleSafResult(context, requestCode, resultCode, data)) {
				if(pendingRecording)
					checkStorageAndStartRecording();
				else
					postWorkerMessageArgs(43296, 0, 0,
						renderView.getVisibleChannels());
			} else {
				CrashReporter.showToast(context, Localizer.get("l10n_permission_denied"), Toast.LENGTH_SHORT);
				Log.w("3R_Player", "Write external storage permission denied");
			}
		}
	}

	@Override
	protected void handleWorkerMessage(Message msg) {
		// Runs on the worker handler. 43296 saves captured frames and 43297 copies recorded files,
		// and both post results back to the main handler under the same codes.
		switch(msg.what) {
		case 43296:
			captureFrames(msg);
			break;
		case 43297:
			saveRecordedFiles();
			break;
		default:
			break;
		}
	}

	@Override
	protected void handleMainMessage(Message msg) {
		if(destroyed)
			return;

		final Main activity = (Main)getActivity();
		if(null == activity)
			return;

		Device activeDevice = DeviceRegistry.getCurrent();
		switch(msg.what) {
		// 58368 is the delayed startup connect posted by setupContent. It connects the current
		// device, or reports that none exists. Then startupDone lets network changes and resumes
		// connect.
		case 58368:
			if(null != activeDevice) {
				if(DebugConfig.verbose)
					Log.v("3R_Player", "Show current DVR live");

				reconnectCount = 0;
				switchDevice(activeDevice);
			} else {
				if(DebugConfig.verbose)
					Log.e("3R_Player", "No selected device");
				if(null != messageDialog)
					messageDialog.dismiss();
				messageDialog = DialogUtils.showAlert(activity, Localizer.get("l10n_error"),
					Localizer.get("l10n_no_device"));
			}
			startupDone = true;
			break;
		// 58369 is the auto-hide timer set by scheduleControlHide; a pinned menu stays open.
		case 58369:
			if(!lockCheckBox.isChecked())
				setControlMenuOpen(false, true);
			break;
		// 58375 is an automatic retry and spends one attempt. 58372 retries with the next
		// credential without spending one. Both connect the current device.
		case 58375:
			--reconnectCount;
			// fall through
		case 58372:
			draManager.connect(activeDevice);
			break;
		// 58371 refreshes the record search while today is shown (see onDayRecordsFound).
		case 58371:
			draManager.searchRecords(activeDevice);
			break;
		case 43297:
			handleRecordResult(msg);
			break;
		case 43296:
			handleCaptureResult(msg);
			break;
		// 58370 fades out the in-page toast 2 seconds after showToast.
		case 58370:
			showToast(null);
			break;
		// 58381 comes from the frame callbacks for a device that is not current. The device is
		// disconnected if either stream is still open, with retries zeroed so that this disconnect
		// schedules none.
		case 58381:
			final Device checkDevice = (Device)msg.obj;
			if(null != checkDevice && (!checkDevice.liveClosed || !checkDevice.playClosed)) {
				reconnectCount = 0;
				draManager.disconnect(checkDevice);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onPermissionResult(String permission, boolean granted) {
		// Below Android Q, storage permission arrives here instead of onActivityResult, with the
		// same choice between recording and capture.
		if("android.permission.WRITE_EXTERNAL_STORAGE".equals(permission)) {
			if(granted) {
				if (pendingRecording)
					checkStorageAndStartRecording();
				else
					postWorkerMessageArgs(43296, 0, 0,
						renderView.getVisibleChannels());
			} else
				Log.w("3R_Player", "Write external storage permission denied");
		}
		if("android.permission.RECORD_AUDIO".equals(permission)) {
			if(granted)
				setAudioOn(true);
			else
				Log.w("3R_Player", "Record audio permission denied");
		}
	}

	@Override
	public void onBecomeVisible() {
		// Backs out one step per call, in this order: close the calendar, hide the device list,
		// hide the overlay menu, then leave the channel selection. isDeviceListVisible reports the
		// last three.
		final Main mainActivity = (Main) getActivity();
		if (null == mainActivity)
			return;

		if (null != calendarPopup) {
			calendarPopup.dismiss(mainActivity);
			return;
		} else if (null != deviceListView
			&& deviceListView.getVisibility() == View.VISIBLE) {
			animateDeviceList(false);
			return;
		} else if (overlayButton.getVisibility() == View.VISIBLE) {
			overlayButton.hide();
			return;
		} else if (renderView.hasChannelSelection()) {
			// 채널 선택 상태 유지하며 스트리밍 재시작
			Device activeDevice = DeviceRegistry.getCurrent();
			// Restarts the stream with the current flags before returning to the multi-channel
			// layout, then clears the selection so that the next BACK goes on.
			if(null == playTimestamp)
				draManager.startLive(activeDevice, renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
			else
				draManager.startPlayback(activeDevice, renderView.getHighChannelFlag(),
					renderView.getLowChannelFlag(), playTimestamp, getPlaySpeed());
			setRenderModule(-1);
			renderView.clearChannelSelection();
		}
	}

	@Override
	public boolean isDeviceListVisible() {
		// True while any state that onBecomeVisible would close is showing, except the calendar
		// popup.
		return (null != deviceListView && deviceListView.getVisibility() == View.VISIBLE)
			|| overlayButton.getVisibility() == View.VISIBLE
			|| renderView.hasChannelSelection();
	}

	@Override
	protected void animateDeviceList(boolean show) {
		super.animateDeviceList(show);

		// The auto-hide timer is paused while the device list is open.
		if(show)
			mainHandler.removeMessages(58369);
		else
			scheduleControlHide();
	}

	@Override
	public List<OptionItem> getOptionItems() {
		// Device entries appear only while live is connected: eleven in live mode and ten in
		// playback, where play controls replace PTZ, talk, record, alarm and panic. The three
		// viewer entries are always added. Each number is an action id for setPageMode, and a
		// boolean is the entry's selected state.
		Device activeDevice = DeviceRegistry.getCurrent();
		List<OptionItem> items = new ArrayList<>();

		if(null != activeDevice && activeDevice.liveConnected) {
			if(0 == playMode) {
				items.add(new OptionItem(Localizer.get("l10n_calendar"), 1));
				items.add(new OptionItem(Localizer.get("l10n_ptz_control"), 21, renderView.ptzEnabled));
				items.add(new OptionItem(Localizer.get("l10n_speaker"), 23));
				items.add(new OptionItem(Localizer.get("l10n_talk"), 5));
				items.add(new OptionItem(Localizer.get("l10n_osd"), 24));
				items.add(new OptionItem(Localizer.get("l10n_capture"), 2));
				items.add(new OptionItem(Localizer.get("l10n_record"), 3, null != recordFolder));
				items.add(new OptionItem(Localizer.get("l10n_iframe"), 7, activeDevice.iframeOn));
				items.add(new OptionItem(Localizer.get("l10n_alarm"), 4, activeDevice.alarmOn));
				items.add(new OptionItem(Localizer.get("l10n_panic"), 6, activeDevice.panicOn));
				items.add(new OptionItem(Localizer.get("l10n_pos"), 22, renderView.posVisible));
			} else if(1 == playMode) {
				items.add(new OptionItem(Localizer.get("l10n_calendar"), 1));
				items.add(new OptionItem(Localizer.get("l10n_speaker"), 23));
				items.add(new OptionItem(Localizer.get("l10n_osd"), 24));
				items.add(new OptionItem(Localizer.get("l10n_capture"), 2));
				items.add(new OptionItem(Localizer.get("l10n_iframe"), 7, activeDevice.iframeOn));
				items.add(new OptionItem(Localizer.get("l10n_pos"), 22, renderView.posVisible));
				items.add(new OptionItem(Localizer.get("l10n_play"), 17));
				items.add(new OptionItem(Localizer.get("l10n_pause"), 18));
				items.add(new OptionItem(Localizer.get("l10n_fast_forward"), 20));
				items.add(new OptionItem(Localizer.get("l10n_fast_rewind"), 19));
			}
		} else
			Log.v("3R_Player", "Device not connected");

		items.add(new OptionItem(Localizer.get("l10n_viewer_classic"), 9));
		items.add(new OptionItem(Localizer.get("l10n_viewer_scroll"), 10));
		items.add(new OptionItem(Localizer.get("l10n_reset_channel_sort"), 25));

		return items;
	}

	@Override
	public void setPageMode(int action) {
		final Device activeDevice = DeviceRegistry.getCurrent();
		// Play-control actions set the speed and move the slider to the matching getPlaySpeed
		// position: 11 is x1, 8 is 0, 0 is -32 and 16 is +32. Several actions click the matching
		// control button so that they share its connection check.
		switch(action) {
		case 1:
			showCalendar();
			break;
		case 17:
			draManager.setPlaySpeed(activeDevice, 1.0);
			playRateSlider.setProgress(11);		// default(x1)
			break;
		case 18:
			draManager.setPlaySpeed(activeDevice, 0.0);
			playRateSlider.setProgress(8);
			break;
		case 19:
			draManager.setPlaySpeed(activeDevice, -32.0);
			playRateSlider.setProgress(0);
			break;
		case 20:
			draManager.setPlaySpeed(activeDevice, 32.0);
			playRateSlider.setProgress(16);
			break;
		case 21:
			setPtzOn(!renderView.ptzEnabled);
			break;
		case 5:
			if(!audioActive)
				requestAudioPermission();
			else setAudioOn(false);
			break;
		case 23:
			speakerButton.performClick();
			break;
		case 25:
			resetChannelSort();
			break;

		case 2:
			captureFrame();
			break;
		case 3:
			recordButton.performClick();
			break;
		case 4:
			liveAlarmButton.performClick();
			break;
		case 7:
			iframeButton.performClick();
			break;
		case 6:
			panicButton.performClick();
			break;
		case 24:
			osdButton.performClick();
			break;
		case 22:
			posButton.performClick();
			break;

		case 9:
			overlayListener.switchToClassic();
			break;
		case 10:
			overlayListener.switchToScroll();
			break;
		default:
			break;
		}

		// The option menu is closed after any action, including unknown ones.
		final Main activity = (Main)getActivity();
		if(null != activity)
			activity.closeOptionMenu(true);
	}

	@Override
	protected void onSetupComplete(final ViewGroup contentUI) {
		final Activity activity = (Main)getActivity();
		if(null == activity)
			return;

		// Landscape hides the title bar and goes fullscreen with the forwarding menu buttons
		// shown. Portrait restores the title bar and hides them.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setTitleBarVisible(false);
			subMenuButton.setVisibility(View.VISIBLE);
			subOptionButton.setVisibility(View.VISIBLE);
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			setTitleBarVisible(true);
			subMenuButton.setVisibility(View.GONE);
			subOptionButton.setVisibility(View.GONE);
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		overlayButton.hide();
	}

	@Override
	public boolean canReplaceWith(BaseDeviceFragment nextPage) {
		// While recording, the page change is postponed. The target is kept in parentPage and
		// recording is stopped, and handleRecordResult shows that page once the files are saved.
		if(null != recordFolder) {
			parentPage = nextPage;
			stopRecordingIfActive();
			return false;
		}
		return true;
	}
//endregion

//region  Internal Helpers

	/*
	 * 네트워크 연결을 확인한 뒤 이전 장비의 연결을 끊고 지정한 장비에 접속한다.
	 */
	private void switchDevice(Device device) {
		// Without network, only the disconnected state shows. The old device is disconnected only
		// when its index differs, then the target connects; DeviceRegistry's current device
		// changes in onDeviceConnecting.
		if(!checkNetworkConnected())
			return;

		hideDisconnectLayer();
		Device activeDevice = DeviceRegistry.getCurrent();
		if(null != activeDevice && null != device
			&& activeDevice.index != device.index)
			draManager.disconnect(activeDevice);
		draManager.connect(device);
	}

	private boolean checkNetworkConnected() {
		final Context context = getContext();
		if(null == context)
			return false;

		// On a lost network this also shows a toast and the disconnected layer, so callers only
		// need the return value.
		if(NetworkMonitor.isDisconnected()) {
			CrashReporter.showToast(context, Localizer.get("l10n_network_disconnected"), Toast.LENGTH_SHORT);
			resetToDisconnected();
			return false;
		}
		return true;
	}

	private void hideDisconnectLayer() {
		disconnectLayer.setVisibility(View.GONE);
	}

	private void updateDateLabel() {
		String dateText;
		// The calendar button shows the year on one line and month-day below it, for today while
		// live or for the playback date otherwise.
		if(null == playTimestamp) {
			int[] currentTimestamp =
				TimeUtils.toDateFields(System.currentTimeMillis());
			dateText = String.format(Locale.getDefault(), "%04d\n%02d-%02d",
				currentTimestamp[0], currentTimestamp[1], currentTimestamp[2]);
		} else
			dateText = String.format(Locale.getDefault(), "%04d\n%02d-%02d",
				playTimestamp[0], playTimestamp[1], playTimestamp[2]);
		calendarButton.setText(dateText);
	}

	private void updateViewerLabels() {
		final ChannelLayout layout = renderView.getRenderModule();
		// Labels index 0 belongs to the 6-column button and index 5 to 1 column, matching
		// setUpperButtons. Other layout types, such as SingleChannelLayout, leave every label
		// null.
		String[] labels = new String[6];
		if (layout instanceof PagedGridLayout) {
			labels[5] = Localizer.get("l10n_viewer_1x1");
			labels[4] = Localizer.get("l10n_viewer_2x2");
			labels[3] = Localizer.get("l10n_viewer_3x3");
			labels[2] = Localizer.get("l10n_viewer_4x4");
			labels[1] = Localizer.get("l10n_viewer_5x5");
			labels[0] = Localizer.get("l10n_viewer_6x6");
		} else if (layout instanceof ListLayout) {
			labels[5] = Localizer.get("l10n_viewer_1");
			labels[4] = Localizer.get("l10n_viewer_2");
			labels[3] = Localizer.get("l10n_viewer_3");
			labels[2] = Localizer.get("l10n_viewer_4");
			labels[1] = Localizer.get("l10n_viewer_5");
			labels[0] = Localizer.get("l10n_viewer_6");
		}
		overlayButton.setLabels(labels);
	}

	private void setPlayMode(int playMode) {
		Main activity = (Main)getActivity();
		if(null == activity)
			return;

		// Stored before refreshing, so getOptionItems and getPageTitle see the new mode when the
		// menu and buttons are rebuilt.
		this.playMode = playMode;

		activity.refreshOptionMenu();
		rebuildControlButtons();
	}

	/**
	 * Opens or closes player controls
	 *
	 * @param animate true to also move the bottom control layer
	 */
	private void setControlMenuOpen(boolean open, boolean animate) {
		// The title bar animates on every call, but the bottom layer only when animate is true,
		// since after a slide gesture the controller has already placed it. Closing moves the
		// layer down by its height minus the handle, leaving the handle visible.
		menuOpen = open;
		menuRaiseDownButton.setSelected(open);

		Context context = getContext();
		if(null != context)
			PrefsHelper.getPreferences(context).edit()
				.putBoolean("playControlOpen", open).apply();

		if(open) {
			DecelerateInterpolator interpolator = new DecelerateInterpolator();
			titleBarLayer.animate().translationY(0).setDuration(300).setInterpolator(interpolator).start();
			if(animate)
				bottomControlLayer.animate().translationY(0).setDuration(300)
					.setInterpolator(interpolator).start();
			if(DebugConfig.verbose)
				Log.i("3R_Player", "timeline resume by overlay menu");
			timelineView.resume();
			scheduleControlHide();
		} else {
			AccelerateInterpolator interpolator = new AccelerateInterpolator();
			titleBarLayer.animate().translationY(-titleBarLayer.getHeight()).setDuration(300)
				.setInterpolator(interpolator).start();
			if(animate)
				bottomControlLayer.animate().translationY(
					bottomControlLayer.getHeight() - bottomMenuHandleLayer.getHeight()).setDuration(300)
					.setInterpolator(interpolator).start();
		}
	}

	private void updateBottomLayout() {
		// A running animation is cancelled so it cannot overwrite the snapped position.
		bottomControlLayer.animate().cancel();
		if(menuOpen)
			bottomControlLayer.setTranslationY(0);
		else
			bottomControlLayer.setTranslationY(
				bottomControlLayer.getHeight() - bottomMenuHandleLayer.getHeight());
	}

	private void scheduleControlHide() {
		// Any pending hide is dropped first, so each call restarts the 3 s countdown; with the
		// lock checked, none is scheduled.
		mainHandler.removeMessages(58369);
		if(!lockCheckBox.isChecked())
			mainHandler.sendEmptyMessageDelayed(58369, 3000);
	}

	/**
	 * Clears statuses of joystick and audio, and disables controls
	 */
	private void stopAllControls() {
		setPtzOn(false);
		setAudioOn(false);
		updateControls(false);
	}

	private void resetToDisconnected() {
		// Through setRenderModule this also stops an active recording, before channels are emptied
		// and the reconnect layer appears.
		setRenderModule(-1);
		renderView.setChannelCount(0);
		timelineView.setChannelCount(0);
		timelineView.clear();
		disconnectLayer.setVisibility(View.VISIBLE);
	}

	private boolean isLiveToday() {
		// True while live, or when the playback year, month and day equal today's.
		if(null == playTimestamp)
			return true;
		int[] currentTimestamp = TimeUtils.toDateFields(System.currentTimeMillis());
		return currentTimestamp[0] == playTimestamp[0]
			&& currentTimestamp[1] == playTimestamp[1]
			&& currentTimestamp[2] == playTimestamp[2];
	}

	private void rebuildControlButtons() {
		final Main activity = (Main)getActivity();
		if(null == activity)
			return;

		List<Integer> menuIds = activity.getOptionMenuIds();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);

		// viewerButton comes first. Each menu id then adds its button in the activity's order, and
		// ids without a button here, such as 1 for the calendar, are skipped.
		controlButtonLayer.removeAllViews();
		controlButtonLayer.addView(viewerButton, params);

		for(int id: menuIds) {
			View view = null;
			switch(id) {
			case 21:
				view = ptzButton;
				break;
			case 2:
				view = captureButton;
				break;
			case 3:
				view = recordButton;
				break;
			case 4:
				view = liveAlarmButton;
				break;
			case 5:
				view = talkButton;
				break;
			case 23:
				view = speakerButton;
				break;
			case 6:
				view = panicButton;
				break;
			case 7:
				view = iframeButton;
				break;
			case 22:
				view = posButton;
				break;
			case 24:
				view = osdButton;
				break;
			case 8:
				view = viewerButton;
				break;
			}
			if(null == view)
				continue;

			controlButtonLayer.addView(view, params);
		}
	}

	private void setChannelNames(int count) {
		Device activeDevice = DeviceRegistry.getCurrent();
		for(int i = 0; i < count; ++i) {
			String channelName = draManager.getChannelName(activeDevice, i);
			// Missing or empty names fall back to one-based labels, so channel 0 becomes "CH 1".
			if(null == channelName || channelName.isEmpty())
				channelName = "CH " + (i + 1);
			renderView.setChannelName(i, channelName);
		}
	}

	private void setRenderModule(int viewChannel) {
		// viewChannel below 0 picks the multi-channel layout that viewerClassic selects, and 0 or
		// more picks SingleChannelLayout. A new layout is created only when the type changes, and
		// it copies the current layout's state.
		if(null != recordFolder)
			stopRecordingIfActive();

		// Saved before the layout changes, so the playback position survives the stream restart
		// that callers usually make next.
		if(null != playTimestamp)
			timelineView.saveTimeTo(playTimestamp);

		ChannelLayout selectedLayout = null;
		ChannelLayout currentLayout = renderView.getRenderModule();
		if(viewChannel < 0) {
			if(viewerClassic && !(currentLayout instanceof PagedGridLayout))
				selectedLayout = new PagedGridLayout();
			else if(!viewerClassic && !(currentLayout instanceof ListLayout))
				selectedLayout = new ListLayout();
		} else if(!(currentLayout instanceof SingleChannelLayout))
			selectedLayout = new SingleChannelLayout(viewerClassic);

		if(null != selectedLayout) {
			if(null != currentLayout)
				selectedLayout.copyFrom(currentLayout);
			renderView.setRenderModule(selectedLayout);
		}

		// Set on every call; -1 turns the high-resolution channel off for the multi-channel view.
		renderView.setHighResChannel(viewChannel);
	}

	/**
	 * change current viewer mode
	 * @param viewChannel the channel to be displayed on full-screen or -1 to show all channels
	 */
	private void changeHighChannel(int viewChannel) {
		if(null != recordFolder)
			stopRecordingIfActive();

		Device activeDevice = DeviceRegistry.getCurrent();
		// On devices without exactly 4 channels, the chosen channel is selected inside the
		// multi-channel layout. On 4-channel devices, or for -1, the selection is cleared and
		// viewChannel goes to setRenderModule. Channel 2 on a 16-channel device stays in the grid,
		// selected; on a 4-channel device it gets the single-channel layout.
		if (viewChannel >= 0
			&& (null == activeDevice || activeDevice.channelCount != 4))
			renderView.selectChannel(viewChannel);
		else renderView.clearChannelSelection();

		setRenderModule(renderView.hasChannelSelection()? -1: viewChannel);

		if(null == playTimestamp)
			startLiveStream(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
		else
			startPlaybackStream(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
	}

	/**
	 * 라이브 연결을 시작한다.
	 *
	 * @param maskFlags 대상 채널 번호
	 * @param singleFlags 대상 채널 번호
	 */
	private void startLiveStream(int maskFlags, int singleFlags) {
		if(DebugConfig.verbose)
			Log.v("3R_Player", "Start live stream: " + maskFlags + ", " + singleFlags);
		// Clearing playTimestamp first makes later checks treat the page as live, including
		// frames, isLiveToday and setPtzOn. The slider is reset to 11 (x1) and disabled, and the
		// live button is disabled.
		playTimestamp = null;
		updateDateLabel();
		setPlayMode(0);
		updateControls(true);

		timelineView.setTime(24, 0, 0);
		playRateSlider.setProgress(11);	// set base velocity
		playRateSlider.setEnabled(false);
		liveButton.setEnabled(false);
		ptzControlLayer.setVisibility(View.GONE);

		Device activeDevice = DeviceRegistry.getCurrent();
		draManager.startLive(activeDevice, maskFlags, singleFlags);

		if(singleFlags > 0)
			showToast("LIVE");
	}

	/**
	 * 장비 연결 상태에 따라 라이브 또는 재생 스트림을 시작한다.
	 */
	private void startConnectedStream() {
		Device activeDevice = DeviceRegistry.getCurrent();
		if(null != activeDevice && (activeDevice.liveLoading || activeDevice.playLoading)) {
			return;
		}

		// 녹화 중이면 저장
		if(null != recordFolder)
			stopRecordingIfActive();

		// Both branches load channel names, sort order and counts from the device before starting,
		// so a new device draws its own channels.
		if(null == playTimestamp) {
			if(null != activeDevice && activeDevice.liveConnected) {
				int channelCount = activeDevice.channelCount;
				setChannelNames(channelCount);
				renderView.setSort(activeDevice.channelSort);
				renderView.setChannelCount(channelCount);
				timelineView.setChannelCount(channelCount);
				startLiveStream(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
			}
		} else {
			if(null != activeDevice && activeDevice.playConnected) {
				int channelCount = activeDevice.channelCount;
				setChannelNames(channelCount);
				renderView.setSort(activeDevice.channelSort);
				renderView.setChannelCount(channelCount);
				timelineView.setChannelCount(channelCount);
				startPlaybackStream(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
			}
		}
	}

	private double getPlaySpeed() {
		// The distance from 8, minus one, is an exponent on 0.25, and the sign follows the side.
		// Progress 11 gives 0.25*2^2 = x1; 16 gives x32; 9 gives x0.25; 7 gives -0.25; 0 gives
		// -32; 8 gives 0.
		int deltaStep = playRateSlider.getProgress() - 8;
		if (deltaStep < 0)
			deltaStep = -deltaStep;
		deltaStep -= 1;
		double multiplier = .25 * Math.pow(2, deltaStep);
		if (playRateSlider.getProgress() == 8)
			multiplier = 0.0;
		else if (playRateSlider.getProgress() < 8)
			multiplier = -multiplier;
		return multiplier;
	}

	/**
	 * 타임라인에서 선택한 위치(초)로 재생 위치를 옮긴다.
	 * 라이브 중이었다면 오늘 날짜로 재생을 시작한다.
	 */
	private void seekToPosition(int position) {
		boolean fromLive;
		// From live, playTimestamp becomes today's date and a playback stream starts. In playback,
		// only the time fields change and the device seeks. A position of 3725 sets hour 1, minute
		// 2 and second 5.
		if(null == playTimestamp) {
			playTimestamp = TimeUtils.toDateFields(System.currentTimeMillis());
			fromLive = true;
		} else
			fromLive = false;

		playTimestamp[3] = position / 3600;
		int rest = position - playTimestamp[3] * 3600;
		playTimestamp[4] = rest / 60;
		playTimestamp[5] = rest - playTimestamp[4] * 60;
		showToast(String.format(Locale.getDefault(), "%02d:%02d:%02d",
			playTimestamp[3], playTimestamp[4], playTimestamp[5]));

		if(fromLive)
			startPlaybackStream(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
		else {
			Device activeDevice = DeviceRegistry.getCurrent();
			draManager.seek(activeDevice, playTimestamp);
			timelineView.setTime(playTimestamp[3], playTimestamp[4], playTimestamp[5]);
		}

		// A seek while paused at progress 8 moves the slider to x1.
		if(playRateSlider.getProgress() == 8)
			playRateSlider.setProgress(11);
	}

	/*
	 * 선택된 날짜로 타임라인과 재생 정보를 초기화한다.
	 */
	private void startPlayback() {
		final Main activity = (Main)getActivity();
		if(null == activity)
			return;

		// The stream is stopped and searchRecords started. The device answers through
		// onRecordDaysFound, which searches the day's records with recordIndex. onDayRecordsFound
		// then restarts the stream at playTimestamp unless a popup, dialog or recording is open.
		timelineView.clear();
		if (null == playTimestamp) {
			timelineView.setTime(24, 0, 0);
			if(DebugConfig.verbose) {
				Log.v("3R_Player", "Change playback date, live");
				Log.i("3R_Player", "timeline set to 24h");
			}
		} else {
			timelineView.setTime(
				playTimestamp[3],
				playTimestamp[4],
				playTimestamp[5]
			);
			if(DebugConfig.verbose) {
				Log.v("3R_Player", "Change playback date: " + playTimestamp[0] + "-" + playTimestamp[1] + "-" + playTimestamp[2]);
				Log.i("3R_Player", "timeline set to " + playTimestamp[3] + ":" + playTimestamp[4] + ":" + playTimestamp[5]);
			}
		}

		updateControls(true);
		liveButton.setEnabled(null != playTimestamp);
		// PTZ (menu item 21) is enabled only while live.
		activity.setOptionMenuItemEnabled(21, null == playTimestamp);	// PTZ
		Device activeDevice = DeviceRegistry.getCurrent();

		mainHandler.removeMessages(58371);
		draManager.stopStreaming(activeDevice);
		draManager.searchRecords(activeDevice);

		if(null != playTimestamp)
			draManager.seek(activeDevice, playTimestamp);

		updateDateLabel();
	}

	private void showCalendar() {
		final Main activity = (Main)getActivity();
		if(null == activity)
			return;

		// Returns while a popup is open, so repeated taps make only one.
		if(null != calendarPopup)
			return;		// 연타 방지

		if(null != playTimestamp)
			timelineView.saveTimeTo(playTimestamp);

		int[] initialDate = playTimestamp;
		if(null == initialDate)
			initialDate = TimeUtils.toDateFields(System.currentTimeMillis());

		// 녹화 중이면 저장하기
		if(null != recordFolder)
			stopRecordingIfActive();

		Device activeDevice = DeviceRegistry.getCurrent();
		// Streaming stops while the popup is open, and onCancel and onConfirm restart it.
		draManager.stopStreaming(activeDevice);

		if(renderView.hasChannelSelection())
			setRenderModule(-1);

		// 재생할 날짜를 선택하는 팝업 표시
		calendarPopup = new CalendarPopup(activity, initialDate, new CalendarPopup.SelectionListener() {
			@Override
			public void onCancel() {
				final Main activity = (Main)getActivity();
				if(null == activity)
					return;

				// 장비의 현재 상태로 스트리밍 재시작
				startConnectedStream();
				calendarPopup.dismiss(activity);
				calendarPopup = null;
			}

			@Override
			public void onConfirm(int[] date, int recordCount) {
				final Main activity = (Main)getActivity();
				if(null == activity)
					return;
				// With no records the popup stays open after the toast, so another date can be
				// picked.
				if(recordCount < 1) {
					CrashReporter.showToast(activity, Localizer.get("l10n_no_record_data"), Toast.LENGTH_SHORT);
					return;
				}
				// 날짜가 변경되었으면 재생 시작위치로 초기화
				if(null != date) {
					playTimestamp = date;
					recordIndex = 0;
					if (recordCount > 1)
						showTimeSelectDialog(recordCount);
					startPlayback();
				} else startConnectedStream();
				if(playRateSlider.getProgress() == 8)
					playRateSlider.setProgress(11);	// do not set pause mode
				calendarPopup.dismiss(activity);
				calendarPopup = null;
			}
		});
	}

	/**
	 * Shows a dialog to choose one of several records on the selected date
	 * @param count Amount of records to be selected
	 */
	private void showTimeSelectDialog(int count) {
		final Main activity = (Main)getActivity();
		if(null == activity)
			return;

		ArrayAdapter<String> adapter = new ArrayAdapter<>(
			activity, R.layout.item_simple_text);
		for (int i = 0; i < count; ++i)
			adapter.add(Localizer.get("l10n_record_index") + " " + (i + 1));

		ListView listView = new ListView(activity);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setSelector(R.color.gray_dd);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The chosen index is used by the next day record search in onRecordDaysFound.
				recordIndex = position;
				startPlayback();
				timeSelectDialog.dismiss();
				timeSelectDialog = null;
			}
		});
		timeSelectDialog = new AlertDialog.Builder(activity).setView(listView)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the chooser keeps recordIndex at 0 and searches again.
                        startPlayback();
                        timeSelectDialog.dismiss();
                        timeSelectDialog = null;
                    }
                }).setCancelable(true).show();
	}

	/**
	 * 유저에게 로그인을 요청한다.
	 */
	private void showLoginDialog(final Device device) {
		final Main activity = (Main)getActivity();
		if(null == activity)
			return;

		View inputView = View.inflate(activity, R.layout.popup_login, null);
		final EditText idInput = inputView.findViewById(R.id.id_input);
		final EditText pwInput = inputView.findViewById(R.id.pw_input);
		idInput.setHint(Localizer.get("l10n_id"));
		pwInput.setHint(Localizer.get("l10n_password"));

		// DVR 로그인
		if(null != messageDialog)
			messageDialog.dismiss();
		messageDialog = new AlertDialog.Builder(activity)
			.setTitle(device.name)
			.setMessage(Localizer.get("l10n_input_id_and_password"))
			.setView(inputView)
			.setPositiveButton(Localizer.get("l10n_okay"),
 				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Credentials go on the device passed in and are saved only when its
						// autoLogin is set. Cancel leaves the view disconnected, and the dialog
						// cannot be dismissed any other way.
						device.userId = idInput.getText().toString();
						device.password = pwInput.getText().toString();
						if(device.autoLogin)
							device.saveLogin();
						Device activeDevice = DeviceRegistry.getCurrent();
						draManager.connect(activeDevice);
						dialog.dismiss();
					}
				})
			.setNegativeButton(Localizer.get("l10n_cancel"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						resetToDisconnected();
						dialog.dismiss();
					}
				}).setCancelable(false).show();
	}

	private void startRecording() {
		final DSActivity activity = (Main)getActivity();
		if(null == activity)
			return;

		StorageHelper helper = DeviceRegistry.getStorage(activity);
		// Below Android Q the runtime storage permission is requested. From Q on, a granted
		// document tree is required, requested through showPermissionDialog when missing.
		pendingRecording = true;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			activity.requestPermission("android.permission.WRITE_EXTERNAL_STORAGE",
				Localizer.get("l10n_permission_desc_recording"), "permissionStorage");
		else if(helper.hasTreeAccess())
			checkStorageAndStartRecording();
		else showPermissionDialog();
	}

	private void stopRecordingIfActive() {
		if(null == recordFolder)
			return;

		// Only asks the device to stop. recordFolder stays set until the device reports the stop
		// and saveRecordedFiles finishes, and handleRecordResult hides this overlay.
		recordingProgressLayer.setVisibility(View.VISIBLE);
		Device activeDevice = DeviceRegistry.getCurrent();
		draManager.stopRecording(activeDevice);
	}

	/**
	 * 저장 공간을 확인하고 임시 폴더에 녹화를 시작한다.
	 */
	private void checkStorageAndStartRecording() {
		final Main activity = (Main)getActivity();
		if(null == activity)
			return;

		long freeSpace = FileUtils.getFreeSpace();
		// Requires 3*1024*1024*100 = 314,572,800 bytes (300 MiB) free; the product still fits in
		// an int.
		if(freeSpace < 3 * 1024 * 1024 * 100) {
			Log.w("3R_Player", "Not enough space for recording: " + freeSpace + " byte(s)");
			if(null != messageDialog)
				messageDialog.dismiss();
			messageDialog = DialogUtils.showAlert(activity, Localizer.get("l10n_warning"),
				Localizer.get("l10n_not_enough_space"));
			return;
		}

		File saveFolder = activity.getExternalCacheDir();
		if(null != saveFolder && saveFolder.exists()) {
			long time = System.currentTimeMillis();
			// The temporary folder is named by the current time in milliseconds. A null or missing
			// cache directory starts nothing and shows no message.
			recordFolder = saveFolder.getAbsolutePath() + File.separator + time;
			recordChannelFlags = renderView.getVisibleChannelFlags();

			File recordFolderRef = new File(recordFolder);
			if(!recordFolderRef.exists()) {
				if(recordFolderRef.mkdirs()) {
					if(DebugConfig.verbose)
						Log.v("3R_Player", "Create new save folder");
				} else {
					Log.e("3R_Player", "Failed to create save folder");
					recordFolder = null;
					recordChannelFlags = 0;
					return;
				}
			}

			Device activeDevice = DeviceRegistry.getCurrent();
			boolean result = draManager.startRecording(activeDevice, recordFolder);
			// On failure the state is cleared so that the record button and menu entry do not show
			// as active.
			if(result) {
				recordButton.setSelected(true);
				activity.setOptionMenuItemSelected(3, true);
			} else {
				recordFolder = null;
				recordChannelFlags = 0;
				recordButton.setSelected(false);
				activity.setOptionMenuItemSelected(3, false);
			}
		}
	}

	/**
	 * 저장소 접근 권한이 필요함을 알리고 권한을 요청한다.
	 */
	private void showPermissionDialog() {
		final Main activity = (Main)getActivity();
		if(null == activity)
			return;

		new AlertDialog.Builder(activity)
			.setTitle(Localizer.get("l10n_permission_title"))
			.setMessage(Localizer.get("l10n_permission_saf"))
			.setPositiveButton(Localizer.get("l10n_okay"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Context context = getContext();
						if(null == context)
							return;
						// The fragment is passed so that the picker's result comes back to
						// onActivityResult.
						DeviceRegistry.getStorage(context).requestSafAccess(PlayerFragment.this);
						dialog.dismiss();
					}
				}).setCancelable(false).show();
	}

	/**
	 * 컨트롤 버튼과 옵션 메뉴의 상태를 갱신한다.
	 *
	 * @param enabled 버튼 활성화 여부
	 */
	private void updateControls(boolean enabled) {
		final Main activity = (Main)getActivity();
		if(null == activity)
			return;

		// Syncs each control button and its option menu entry with the current state. enabled
		// changes only whether buttons can be pressed, so selected states stay current even while
		// disconnected.
		Device activeDevice = DeviceRegistry.getCurrent();

		int res = viewerClassic? R.drawable.play_control_viewer_classic:
			R.drawable.play_control_viewer_scroll;
		viewerButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, res, 0, 0);
		viewerButton.setEnabled(enabled);
		ptzButton.setSelected(renderView.ptzEnabled);
		ptzButton.setEnabled(enabled);
		activity.setOptionMenuItemSelected(21, renderView.ptzEnabled);
		captureButton.setEnabled(enabled);

		recordButton.setSelected(null != recordFolder);
		recordButton.setEnabled(enabled);
		activity.setOptionMenuItemSelected(3, null != recordFolder);
		liveAlarmButton.setSelected(null != activeDevice && activeDevice.alarmOn);
		liveAlarmButton.setEnabled(enabled);
		activity.setOptionMenuItemSelected(4, null != activeDevice && activeDevice.alarmOn);
		talkButton.setSelected(audioActive);
		talkButton.setEnabled(enabled);
		activity.setOptionMenuItemSelected(5, audioActive);
		speakerButton.setSelected(null != activeDevice && activeDevice.audioChannel > -1);
		speakerButton.setEnabled(enabled);
		activity.setOptionMenuItemSelected(23, null != activeDevice && activeDevice.audioChannel > -1);
		panicButton.setSelected(null != activeDevice && activeDevice.panicOn);
		panicButton.setEnabled(enabled);
		activity.setOptionMenuItemSelected(6, null != activeDevice && activeDevice.panicOn);
		iframeButton.setSelected(null != activeDevice && activeDevice.iframeOn);
		iframeButton.setEnabled(enabled);
		activity.setOptionMenuItemSelected(7, null != activeDevice && activeDevice.iframeOn);
		posButton.setSelected(renderView.posVisible);
		posButton.setEnabled(enabled);
		activity.setOptionMenuItemSelected(22, renderView.posVisible);
		osdButton.setSelected(renderView.osdVisible);
		osdButton.setEnabled(enabled);
		activity.setOptionMenuItemSelected(24, renderView.osdVisible);
		calendarButton.setEnabled(enabled);
	}

	/**
	 * Shows toast with the message
	 *
	 * @param message text to show, or null to hide the toast
	 */
	private void showToast(String message) {
		// A null message fades the text out over 300 ms and then hides it.
		if(null == message) {
			toastText.animate().alpha(0).setDuration(300).setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) { }

				@Override
				public void onAnimationEnd(Animator animation) {
					toastText.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationCancel(Animator animation) { }

				@Override
				public void onAnimationRepeat(Animator animation) { }
			}).start();
			return;
		}

		// schedule hiding after 2 seconds
		toastText.animate().cancel();
		toastText.setAlpha(1);
		toastText.setText(message);
		toastText.setVisibility(View.VISIBLE);
		mainHandler.removeMessages(58370);
		mainHandler.sendEmptyMessageDelayed(58370, 2000);
	}

	/**
	 * 장비가 가진 녹화 파일을 특정 시간부터 재생하기 위해 호출한다.
	 *
	 * @param maskFlags 대상 채널 플래그
	 * @param singleFlags 대상 채널 플래그
	 */
	private void startPlaybackStream(int maskFlags, int singleFlags) {
		// Requires a non-null playTimestamp, whose time fields set the timeline and the start
		// point. PTZ and talk are turned off, and playback starts at the slider's current speed
		// from getPlaySpeed.
		if(null != recordFolder)
			stopRecordingIfActive();

		setPtzOn(false);
		setAudioOn(false);

		setPlayMode(1);
		updateControls(true);

		timelineView.setTime(
			playTimestamp[3],
			playTimestamp[4],
			playTimestamp[5]
		);
		playRateSlider.setEnabled(true);
		liveButton.setEnabled(true);
		ptzControlLayer.setVisibility(View.GONE);

		Device activeDevice = DeviceRegistry.getCurrent();
		draManager.startPlayback(activeDevice, maskFlags, singleFlags,
			playTimestamp, getPlaySpeed());

		if(singleFlags > 0) {
			showToast(String.format(Locale.getDefault(), "%02d:%02d:%02d",
				playTimestamp[3], playTimestamp[4], playTimestamp[5]));
		}
	}

	/**
	 * 화면에 보이는 채널의 프레임을 저장하도록 요청한다.
	 * 저장소 권한이 없으면 권한을 먼저 요청한다.
	 */
	private void captureFrame() {
		DSActivity activity = (Main)getActivity();
		if(null == activity)
			return;

		// Frames are taken as they are visible now. When permission must be asked first, the
		// result handlers read getVisibleChannels again at that time.
		StorageHelper helper = DeviceRegistry.getStorage(activity);
		ChannelFrame[] channelFrames =
			renderView.getVisibleChannels();
		if(null == channelFrames) {
			Log.w("3R_Player", "No frame for capture");
			CrashReporter.showToast(activity, Localizer.get("l10n_no_frame_data"), Toast.LENGTH_SHORT);
			return;
		}

		pendingRecording = false;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			activity.requestPermission("android.permission.WRITE_EXTERNAL_STORAGE",
				Localizer.get("l10n_permission_desc_capture"), "permissionStorage");
		else if(helper.hasTreeAccess()) {
			postWorkerMessageArgs(43296, 0, 0, channelFrames);
		} else showPermissionDialog();
	}

	/**
	 * 임시 폴더에 녹화된 파일들을 저장소로 옮기고 썸네일을 만든다.
	 */
	private void saveRecordedFiles() {
		final Context context = getContext();
		if(null == context)
			return;
		if(null == recordFolder)
			return;

		// Runs on the worker handler. Files go to images/yyyy-MM-dd/ for today through the
		// StorageHelper, prefixed with the device name in brackets, and empty files are skipped.
		List<String> fileNames = new ArrayList<>();
		Device activeDevice = DeviceRegistry.getCurrent();
		String devicePrefix = "";
		if (null != activeDevice)
			devicePrefix = "[" + activeDevice.name + "] ";
		int[] todayTimestamp = TimeUtils.toDateFields(System.currentTimeMillis());
		String saveFolder = "images/" + String.format(Locale.getDefault(),
			"%04d-%02d-%02d", todayTimestamp[0], todayTimestamp[1], todayTimestamp[2]);

		StorageHelper helper = DeviceRegistry.getStorage(context);

		File recordDir = new File(recordFolder);
		File[] files = recordDir.listFiles();
		if(null != files) {
			for (File file: files) {
				if(!file.exists() || file.length() <= 0)
					continue;

				// 파일 이름에서 특수문자 제거
				String fileName = devicePrefix + BitmapUtils.getFileName(file.getAbsolutePath());
				// Strips backslash, slash, colon, asterisk, question mark, double quote, angle
				// brackets and bar from the name.
				fileName = fileName.replaceAll("[\\\\/:*?\"<>|]", "");
				String filePath = saveFolder + File.separator + fileName;
				if(helper.copyFile(context, file, filePath)) {
					fileNames.add(filePath);

					Bitmap thumb = ThumbnailUtils.createVideoThumbnail(
						file.getAbsolutePath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
					if (null != thumb) {
						// Thumbnails of copied files are scaled to 480x270 and stored in DeviceDb
						// under the saved path.
						Bitmap scaledBitmap = BitmapUtils.scale(thumb, 480, 270, 17923);
						if(null == scaledBitmap)
							Log.w("3R_Player", "Failed to scale thumbnail");
						else DeviceDb.saveThumbnail(filePath, scaledBitmap);
					} else Log.w("3R_Player", "Failed to load thumbnail from file: " + saveFolder);
				}
			}
		}

		// The temporary folder is deleted and the recording state cleared whether or not each copy
		// succeeded. Only the copied files' paths reach handleRecordResult.
		FileUtils.deleteRecursively(recordFolder);
		recordFolder = null;
		recordChannelFlags = 0;

		postMainMessageArgs(43297, 0, 0, fileNames);
	}

	/**
	 * 프레임이 수신된 채널을 저장한다.
	 * 복수 채널 저장을 고려하여 각 프레임별 저장 결과를 메인 스레드로 통지한다.
	 *
	 * @param msg 저장할 채널 프레임 목록
	 */
	private void captureFrames(final Message msg) {
		// Worker side of a capture. Each frame with a positive size gets an ARGB bitmap filled by
		// Dra2JniLib.captureFrame and saved as a jpg under images/<date>/. Each saved file posts
		// its path to the main handler, and a final message carries the saved count in arg1.
		final Context context = getContext();
		if(null == context)
			return;

		Device device = DeviceRegistry.getCurrent();
		if(null == device) {
			Log.w("3R_Player", "Failed to capture frame: no device");
			postMainMessage(43296);
			return;
		}

		ChannelFrame[] channelFrames = (ChannelFrame[])msg.obj;
		if(null == channelFrames) {
			Log.w("3R_Player", "Failed to capture frame: no frame");
			postMainMessage(43296);
			return;
		}

		StorageHelper helper = DeviceRegistry.getStorage(context);
		int channelCount = channelFrames.length;
		int frameCount = 0;
		for(ChannelFrame frame: channelFrames) {
			if(frame.width < 1 || frame.height < 1)
				continue;
			Bitmap bitmap = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888);
			if(null == bitmap)
				continue;

			Dra2JniLib.captureFrame(bitmap, frame.channel);
			int[] frameTimestamp = TimeUtils.toDateFields(System.currentTimeMillis());
			// Channel numbers in file names are one-based, so channel 0 is "ch1"; timeString packs
			// year to second with no separators.
			String channelName = "ch" + (frame.channel + 1);
			String dateString = String.format(Locale.getDefault(), "%04d-%02d-%02d",
				frameTimestamp[0], frameTimestamp[1], frameTimestamp[2]);
			String timeString = String.format(Locale.getDefault(), "%04d%02d%02d%02d%02d%02d",
				frameTimestamp[0], frameTimestamp[1], frameTimestamp[2],
				frameTimestamp[3], frameTimestamp[4], frameTimestamp[5]);
			String saveFolder = "images/" + dateString + File.separator;
			String fileName = "[" + device.name + "] " + channelName + "_" + timeString + ".jpg";
			fileName = fileName.replaceAll("[\\\\/:*?\"<>|]", "");

			String saveFile = saveFolder + fileName;
			if(helper.saveImage(context, bitmap, saveFile)) {
				++frameCount;
				// With several frames, the text shows progress, such as " (2 / 4)"; with one frame
				// it is empty.
				String progressText = (channelCount < 2)? "":
					(" (" + frameCount + " / " + channelCount + ")");
				postMainMessage(43296, saveFile, progressText);

				Bitmap scaledBitmap = BitmapUtils.scale(bitmap, 480, 270, 17923);
				if(null != scaledBitmap) {
					DeviceDb.saveThumbnail(saveFile, scaledBitmap);
					scaledBitmap.recycle();
				}

				bitmap.recycle();
			}
		}

		postMainMessageArgs(43296, frameCount, 0, null);
	}

	/**
	 * 이미지 저장 결과 처리
	 * 저장된 파일 정보가 있으면 파일을 알리고, 없으면 저장된 개수에 따라 결과를 표시한다.
	 *
	 * @param msg 저장된 파일 정보 또는 저장된 개수
	 */
	private void handleCaptureResult(final Message msg) {
		if(destroyed)
			return;
		final Context context = getContext();
		if(null == context)
			return;

		// Two kinds of 43296 messages arrive. Per-file ones carry an object array whose first
		// element is the saved path, used for media notification. The final one has a null obj,
		// and its arg1 count picks the success or failure toast.
		Object[] savedInfo = (Object[])msg.obj;
		int savedCount = msg.arg1;
		if(null != savedInfo) {
			String savedFile = (String)savedInfo[0];
			DocumentFile info = DeviceRegistry.getStorage(context).findFile(savedFile);
			if(null != info)
				PermissionHelper.notifyFileSaved(context, info);
			return;
		}

		if(savedCount > 0)
			CrashReporter.showToast(context, Localizer.get("l10n_image_save_succeed"), Toast.LENGTH_SHORT);
		else
			CrashReporter.showToast(context, Localizer.get("l10n_image_save_failed"), Toast.LENGTH_SHORT);
	}

	/**
	 * 녹화 결과 업데이트
	 *
	 * @param msg 파일 이름 리스트
	 */
	private void handleRecordResult(final Message msg) {
		if(destroyed)
			return;
		final Main activity = (Main)getActivity();
		if(null == activity)
			return;

		// Ends the saving overlay and announces each saved file. The toast depends on whether any
		// copy succeeded, and a page change postponed by canReplaceWith completes here.
		recordingProgressLayer.setVisibility(View.GONE);

		@SuppressWarnings("unchecked") List<String> savedFiles =
			(List<String>) msg.obj;

		StorageHelper helper = DeviceRegistry.getStorage(activity);
		for(String file: savedFiles) {
			DocumentFile info = helper.findFile(file);
			if (null != info)
				PermissionHelper.notifyFileSaved(activity, info);
		}

		recordButton.setSelected(false);
		activity.setOptionMenuItemSelected(3, false);
		if(savedFiles.isEmpty())
			CrashReporter.showToast(activity, Localizer.get("l10n_failed_to_record"), Toast.LENGTH_SHORT);
		else CrashReporter.showToast(activity, Localizer.get("l10n_succeed_to_record"), Toast.LENGTH_SHORT);

		if(null != parentPage)
			activity.showScreen(parentPage);
	}

	private void requestAudioPermission() {
		final DSActivity activity = (Main)getActivity();
		if(null == activity)
			return;

		// The answer arrives in onPermissionResult, which turns talk on when granted.
		activity.requestPermission("android.permission.RECORD_AUDIO",
			Localizer.get("l10n_permission_desc_audio"), "permissionAudio");
	}

	//region  Device APIs
	private void setIframeOn(boolean enabled) {
		final Main activity = (Main)getActivity();
		if(null == activity)
			return;

		Device activeDevice = DeviceRegistry.getCurrent();
		// The button and menu state take the requested value; nothing is read back from the
		// device. setPanicOn below works the same way.
		draManager.setIframe(activeDevice, enabled);
		iframeButton.setSelected(enabled);
		activity.setOptionMenuItemSelected(7, enabled);
	}

	private void resetChannelSort() {
		Device currentDevice = DeviceRegistry.getCurrent();
		if(null == currentDevice)
			return;
		// Resets the device's sort and the view's sort, then saves the device.
		currentDevice.resetChannelSort();

		renderView.resetSort();

		DeviceDb.save(currentDevice);
	}

	private void setPanicOn(boolean enabled) {
		final Main activity = (Main)getActivity();
		if(null == activity)
			return;

		Device activeDevice = DeviceRegistry.getCurrent();
		draManager.setPanic(activeDevice, enabled);
		panicButton.setSelected(enabled);
		activity.setOptionMenuItemSelected(6, enabled);
	}

	private void setPtzOn(boolean enabled) {
		final Main activity = (Main)getActivity();
		if(null == activity)
			return;

		// PTZ can be on only while live. Turning it on shows the control hint layer and fades it
		// out over 3 s. Turning it off sends code 100 with depth 0 to the selected channel's bit.
		renderView.ptzEnabled = (null == playTimestamp) && enabled;
		if(renderView.ptzEnabled) {
			ptzControlLayer.setAlpha(1);
			ptzControlLayer.setVisibility(View.VISIBLE);
			ptzControlLayer.animate().setDuration(3000)
				.setInterpolator(new AccelerateInterpolator())
				.alpha(0)
				.start();
		} else {
			// 입력을 중지한다
			Device activeDevice = DeviceRegistry.getCurrent();
			draManager.sendPtz(activeDevice, 1 << renderView.getSelectedChannel(), 100 ,0);
			ptzControlLayer.setVisibility(View.GONE);
		}
		ptzButton.setSelected(renderView.ptzEnabled);
		activity.setOptionMenuItemSelected(21, renderView.ptzEnabled);
	}

	private void setSpeakerOn(int channel) {
		final Main activity = (Main)getActivity();
		if(null == activity)
			return;

		Device activeDevice = DeviceRegistry.getCurrent();
		if(null == activeDevice)
			return;

		draManager.setAudioChannel(activeDevice, channel);
		// The state is read back from the device after the call, rather than taken from the
		// requested channel.
		boolean enabled = (activeDevice.audioChannel > -1);
		speakerButton.setSelected(enabled);
		activity.setOptionMenuItemSelected(23, enabled);
	}

	private void setAudioOn(boolean enabled) {
		final Main activity = (Main)getActivity();
		if(null == activity)
			return;

		audioActive = enabled;
		if(enabled) {
			// Each captured chunk goes to the channel selected at that moment, so changing the
			// selection during talk moves the audio.
			audioRecorder.start(8000, 1024, new AudioRecorder.AudioListener() {
				@Override
				public void onAudioData(byte[] stream, int length) {
					Device activeDevice = DeviceRegistry.getCurrent();
					draManager.sendAudio(activeDevice, renderView.getSelectedChannel(), stream, length);
				}

				@Override
				public void onError(int errorCode) {
					Log.e("3R_Player", "Audio read error: " + errorCode);
				}
			});
		} else audioRecorder.stop();
		talkButton.setSelected(audioActive);
		activity.setOptionMenuItemSelected(5, audioActive);
	}

//endregion

	// Overlay button selection handler
	private class OverlayMenuListener implements OverlayButton.OverlayListener {
		/**
		 * Acts only when the layout is not already a paged grid. It persists the choice and copies
		 * the current layout into a new PagedGridLayout. setRenderModule(-1) then drops the
		 * high-resolution channel and stops any recording.
		 */
		private void switchToClassic() {
			final Context context = getContext();
			if(null == context)
				return;
			final SharedPreferences prefs = PrefsHelper.getPreferences(context);

			ChannelLayout currentLayout = renderView.getRenderModule();
			if(null != currentLayout && !(currentLayout instanceof PagedGridLayout)) {
				viewerClassic = true;
				prefs.edit().putBoolean("viewerTypeClassic", true).apply();

				ChannelLayout gridLayout = new PagedGridLayout();
				gridLayout.copyFrom(currentLayout);
				renderView.setRenderModule(gridLayout);
				renderView.resetLayout();
				renderView.requestRender();
				updateViewerLabels();
				setRenderModule(-1);
			}
		}

		private void switchToScroll() {
			final Context context = getContext();
			if(null == context)
				return;
			final SharedPreferences prefs = PrefsHelper.getPreferences(context);

			ChannelLayout currentLayout = renderView.getRenderModule();
			if(null != currentLayout && !(currentLayout instanceof ListLayout)) {
				viewerClassic = false;
				prefs.edit().putBoolean("viewerTypeClassic", false).apply();

				ChannelLayout listLayout = new ListLayout();
				listLayout.copyFrom(currentLayout);
				renderView.setRenderModule(listLayout);
				renderView.resetLayout();
				renderView.requestRender();
				updateViewerLabels();
				setRenderModule(-1);
			}
		}

		private void setColumns(int columns) {
			final Context context = getContext();
			if(null == context)
				return;
			final SharedPreferences prefs = PrefsHelper.getPreferences(context);

			ChannelLayout currentLayout = renderView.getRenderModule();
			if(null == currentLayout)
				return;
			if(columns < 1)
				return;

			// One column in the paged grid shows the selected frame's channel through
			// changeHighChannel. In the single-channel layout, more than one column sets the count
			// and returns to all channels, and one column does nothing. Otherwise the count is
			// persisted and the layout redrawn.
			if(columns == 1 && currentLayout instanceof PagedGridLayout) {
				ChannelFrame selectedFrame =
					renderView.getChannelFrame(renderView.selectedIndex);
				if(null != selectedFrame)
					changeHighChannel(selectedFrame.channel);
			} else if(currentLayout instanceof SingleChannelLayout) {
				if(columns > 1) {
					currentLayout.setColumns(columns);
					changeHighChannel(-1);
				}
			} else {
				prefs.edit().putInt("viewerColumnCount", columns).apply();
				currentLayout.setColumns(columns);
				currentLayout.setDirty(true);
				renderView.requestRender();
			}
		}

		@Override
		public void onItemSelected(View view) {
			final String tag = (String)view.getTag();
			if(null != recordFolder)
				stopRecordingIfActive();

			switch(tag) {
			case "c":
				switchToClassic();
				break;
			case "s":
				switchToScroll();
				break;
			default:
				setColumns(TimeUtils.parseInt(tag, 1));
				break;
			}
		}

		@Override
		public void onVisibilityChanged(boolean shown) {
			// The auto-hide timer pauses while the overlay menu is shown and restarts when it
			// hides.
			if(shown)
				mainHandler.removeMessages(58369);
			else
				scheduleControlHide();
		}
	}
//endregion
}
