package com.lanvolio.standalone.scene.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import core.common.app.data.DeviceRegistry;
import core.common.app.data.DeviceDb;
import core.common.app.data.Localizer;
import core.common.app.model.Device;
import core.common.app.util.TimeUtils;
import core.common.app.util.CrashReporter;
import core.common.app.util.DebugConfig;
import core.common.app.util.PermissionHelper;

import com.lanvolio.hcncctv.R;
import com.lanvolio.standalone.utils.BaseActivity;
import com.lanvolio.standalone.utils.DialogUtils;
import com.lanvolio.standalone.utils.QrCodeUtils;

import java.util.List;

public class EditDevice extends BaseActivity
{
	/** 장치편집용 Device오브젝트 */
	private Device device = new Device();

	/** 장치이름 입력칸 */
	private EditText nameInput;

	/** 장치주소 입력칸 */
	private EditText addressInput;
	/**
	 * setMagicIpEnabled switches this label between the IP address text and the MagicIP name text.
	 */
	private TextView addressLabel;

	/** 포트번호 입력칸 */
	private EditText portInput;

	/** ID 입력칸 */
	private EditText idInput;

	/** 비번 입력칸 */
	private EditText passwordInput;

	/** MagicIP검사놀이단추 */
	private CheckBox magicIpCheck;
	
	/** 사건기록만 감시하기 검사놀이단추 */
	private CheckBox eventRecordCheck;
	
	/** 개선된 검색모드 검사놀이단추 */
	private CheckBox advSearchCheck;

	/** 고해상도 채널 검사놀이단추 */
	private CheckBox highres1divCheck;
	
	/** auto login */
	private CheckBox autoLoginCheck;

	/** 비번암호화 */
	private CheckBox cryptoCheck;

	/** 입력칸의 비번이 저장된 암호화비번이면 true, 아니면 false */
	private boolean storedPasswordShown = false;

	/**
	 * 로그인정보 항목 설정
	 */
	@SuppressLint("CutPasteId")
	private void setupLoginSection()
	{
		// login정보칠판 설정
		TextView tv = findViewById(R.id.login_section_text);
		tv.setText(Localizer.get("l10n_login_info"));

		// ID입력칸 설정
		View idLayer = findViewById(R.id.id_layer);
		tv = idLayer.findViewById(R.id.label_text);
		tv.setText(Localizer.get("l10n_id"));
		idInput = idLayer.findViewById(R.id.input);
		idInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
		// ID and password are only filled in for a device with auto login on. Otherwise both start
		// empty.
		if(device.autoLogin) {
			idInput.setText(device.getUserId());
		}

		// 비밀번호입력칸 설정
		View pwdLayer = findViewById(R.id.password_layer);
		tv = pwdLayer.findViewById(R.id.label_text);
		tv.setText(Localizer.get("l10n_password"));

		// 비번label을 오래 누르기한경우 debug일때 비번채우기 수행
		tv.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				if(DebugConfig.enabled) {
					// If the field still holds the stored encrypted password, the watcher empties
					// it right after this fill.
					fillSpecialChars();
				}
				return false;
			}
		});

		passwordInput = pwdLayer.findViewById(R.id.input);
		// The flag is only set together with the stored password, so true means the field still
		// holds the stored encrypted value.
		if(device.autoLogin) {
			passwordInput.setText(device.password);
			storedPasswordShown = device.encrypted;
		}
		// Added after setText above, so filling in the stored password does not trigger it.
		passwordInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// 암호화된 비번을 수정하면 입력칸을 비우고 안내한다. (한번만)
				if(storedPasswordShown) {

					// Reset before setText("") because that call fires this watcher again. With
					// the flag already false, the second call does nothing.
					storedPasswordShown = false;

					// 비번이 있을때에만 비운다.
					if(passwordInput.getText().length() > 0) {
						passwordInput.setText("");
						DialogUtils.showAlert(EditDevice.this, Localizer.get("l10n_info"),
								Localizer.get("l10n_modify_encrypt_pass"));
					}

				}
			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});
	}//end of setupLoginSection

	/**
	 * 기타설정항목 설정
	 */
	@SuppressLint("CutPasteId")
	private void setupOptionSection()
	{
		// option label 설정
		TextView tv = findViewById(R.id.option_section_text);
		tv.setText(Localizer.get("l10n_options"));

		// event기록만 감시 설정
		View eventRecordLayer = findViewById(R.id.event_record_layer);
		tv = eventRecordLayer.findViewById(R.id.label_text);
		tv.setText(Localizer.get("l10n_event_record_only"));
		eventRecordCheck = eventRecordLayer.findViewById(R.id.checkbox);
		eventRecordCheck.setChecked(device.eventRecordOnly);

		// 개선된 검색모드 설정
		View advSearchLayer = findViewById(R.id.adv_search_layer);
		tv = advSearchLayer.findViewById(R.id.label_text);
		tv.setText(Localizer.get("l10n_enhanced_search"));
		advSearchCheck = advSearchLayer.findViewById(R.id.checkbox);
		advSearchCheck.setChecked(device.enhancedSearch);

		// 고해상도 채널 설정
		View layer = findViewById(R.id.highres_1div_layer);
		tv = layer.findViewById(R.id.label_text);
		tv.setText(Localizer.get("l10n_highres_channel"));
		highres1divCheck = layer.findViewById(R.id.checkbox);
		highres1divCheck.setChecked(device.highresChannel);
		
		// auto login 설정
		layer = findViewById(R.id.auto_login_layer);
		tv = layer.findViewById(R.id.label_text);
		tv.setText(Localizer.get("l10n_auto_login"));
		autoLoginCheck = layer.findViewById(R.id.checkbox);
		// setChecked runs before the listener is attached, so it does not fire here. onCreate
		// applies the initial state with setLoginEnabled.
		autoLoginCheck.setChecked(device.autoLogin);

		autoLoginCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				setLoginEnabled(isChecked);
			}
		});

		// 비번암호화 설정
		layer = findViewById(R.id.crypto_layer);
		tv = layer.findViewById(R.id.label_text);
		tv.setText(Localizer.get("l10n_encryption"));
		cryptoCheck = layer.findViewById(R.id.checkbox);
		// Checked when encryption is on by default or the device was saved encrypted.
		cryptoCheck.setChecked(DeviceRegistry.isEncryptionDefault(this) || device.encrypted);

		// Otherwise the row keeps the visibility the layout gives it.
		if(DeviceRegistry.isEncryptionOptionVisible(this)) {
			layer.setVisibility(View.VISIBLE);
		}
		
		cryptoCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// 암호화를 끄면 암호화된 비번을 비우고 안내한다.
				if(!isChecked) {

					// Only a stored encrypted password is cleared. A password typed in this
					// session is kept.
					if(storedPasswordShown) {

						storedPasswordShown = false;

						// 비번이 있을때에만 비운다.
						if(passwordInput.getText().length() > 0) {
							passwordInput.setText("");
							DialogUtils.showAlert(EditDevice.this, Localizer.get("l10n_info"),
									Localizer.get("l10n_decrypt_password"));
						}

					}

				}
			}
		});
	}//end of setupOptionSection

	/**
	 * QR코드표식을 설정한다.
	 */
	private void setupQrSection()
	{
		TextView tv = findViewById(R.id.qr_section_text);
		tv.setText(Localizer.get("l10n_qr_export"));

		ImageView imageView = findViewById(R.id.qr_code_image);
		// Number 0 means the device has not been saved yet, and it gets no QR code.
		if(device.index > 0) {
			// 180dp converted to pixels, used for both sides of a square image.
			int size = (int)CrashReporter.dpToPx(180.0F);
			imageView.setImageBitmap(QrCodeUtils.createBitmap(QrCodeUtils.buildContent(device), size, size));
		}
		else {
			// 새 장치에는 QR코드를 보여주지 않는다.
			tv.setVisibility(View.GONE);
			imageView.setVisibility(View.GONE);
		}
	}

	/**
	 * 서버정보 항목 설정
	 */
	@SuppressLint("CutPasteId")
	private void setupServerSection()
	{
		// 서버칠판 설정
		TextView tv = findViewById(R.id.server_section_text);
		tv.setText(Localizer.get("l10n_server_info"));

		// 서버이름 입력칸 설정		
		View deviceNameLayer = findViewById(R.id.device_name_layer);
		tv = deviceNameLayer.findViewById(R.id.label_text);
		tv.setText(Localizer.get("l10n_name"));
		nameInput = deviceNameLayer.findViewById(R.id.input);
		nameInput.setText(device.name);
		nameInput.setHint(Localizer.get("l10n_input_required"));
		nameInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
		
		// MagicIP선택란 설정
		View magicIpLayer = findViewById(R.id.magic_ip_layer);
		tv = magicIpLayer.findViewById(R.id.label_text);
		tv.setText(Localizer.get("l10n_magic_ip"));
		magicIpCheck = magicIpLayer.findViewById(R.id.checkbox);
		magicIpCheck.setChecked(device.useMagicIp);

		magicIpCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				setMagicIpEnabled(isChecked);
			}
		});

		// 서버주소입력칸 설정
		View addressLayer = findViewById(R.id.address_layer);
		addressLabel = addressLayer.findViewById(R.id.label_text);
		addressInput = addressLayer.findViewById(R.id.input);
		addressInput.setText(device.address);
		addressInput.setHint(Localizer.get("l10n_input_required"));
		addressInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);

		// 포트입력칸 설정
		View portLayer = findViewById(R.id.port_layer);
		tv = portLayer.findViewById(R.id.label_text);
		tv.setText(Localizer.get("l10n_port"));
		portInput = portLayer.findViewById(R.id.input);
		portInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		// A MagicIP device shows an empty port field. A port of 0 or less is never shown.
		if(device.port > 0 && !device.useMagicIp) {
			portInput.setText(String.valueOf(device.port));
		}
	}

	/**
	 * 제목칠판과 닫기/저장단추 설정
	 */
	private void setupHeader()
	{
		TextView title = findViewById(R.id.title_text);
		if(device.index > 0) {
			// 장치편집
			title.setText(Localizer.get("l10n_edit_device"));
		}
		else {
			// 장치등록
			title.setText(Localizer.get("l10n_add_device"));
		}

		// 닫기/저장단추 눌렀을때 동작
		ImageButton button = findViewById(R.id.close_btn);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 저장하지 않고 이전창으로 넘어감
				finish();
			}
		});

		button = findViewById(R.id.save_btn);
		// Order matters here. collectInput writes the fields into device and only fails on a bad
		// port; the later checks read those values. A failed check leaves device changed but
		// unsaved, and the next tap collects everything again.
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 입력검사
				if(!collectInput()) {
					// 포트번호가 제대로 입력되지 않았음
					showAlert(Localizer.get("l10n_info"), Localizer.get("l10n_invalid_device_port"));
					return;
				}
				// 입력검사
				if(hasMissingFields())
					return;
				// 입력검사
				if(isNameDuplicated())
					return;
				// 장치정보 저장
				boolean result = saveDevice();
				// On failure the screen stays open with the input kept.
				if(result) {
					finish();
				}
			}
		});
	}

	/**
	 * 장치정보를 추가/편집한다.
	 *
	 * @return 성공하였는가?
	 */
	private boolean saveDevice()
	{
		// A new device (number 0) gets the next number and also uses it as its list order.
		if(device.index == 0) {
			// 새 장치이면 장치번호를 발생시킨다.
			device.index = DeviceDb.nextIndex();
			device.position = device.index;
		}

		// On success, the device list in DeviceRegistry is reloaded from DeviceDb so later name
		// checks include this device.
		if(!DeviceDb.save(device)) {
			// 저장실패
			CrashReporter.showToast(getBaseContext(), Localizer.get("l10n_failed_to_save_device"), Toast.LENGTH_SHORT);
			return false;
		}

		// 저장된 장치목록을 다시 설정한다.
		DeviceRegistry.setDevices(DeviceDb.loadAll());

		// 결과를 OK로 돌려준다.
		setResult(Activity.RESULT_OK);
		return true;
	}

	/**
	 * 비번줄에 특수문자들을 채운다. (debug용)
	 */
	private void fillSpecialChars()
	{
		passwordInput.setText("`~!@#$%^&*()_+|-=,./<>?;':[]{}");
	}

	/**
	 * 자동로그인과 관련한 입력칸들을 틀기(활성화)/끄기(비활성화)한다.
	 *
	 * @param enabled 틀기면 true, 끄기면 false
	 */
	private void setLoginEnabled(boolean enabled)
	{
		// 사용자 ID, PWD 관련 추가
		if(enabled) {
			// The hints say the ID is required and the password optional, matching
			// hasMissingFields, which only checks the ID.
			idInput.setHint(Localizer.get("l10n_input_required"));
			passwordInput.setHint(Localizer.get("l10n_input_optional"));
		}
		else {
			idInput.setHint(null);
			passwordInput.setHint(null);
		}
		
		idInput.setEnabled(enabled);
		passwordInput.setEnabled(enabled);
	}

	/**
	 * MagicIP과 관련한  view들을 틀기(활성화)/끄기(비활성화)한다.
	 *
	 * @param enabled 틀기면 true, 끄기면 false
	 */
	private void setMagicIpEnabled(boolean enabled)
	{
		if(enabled) {
			addressLabel.setText(Localizer.get("l10n_magic_ip_name"));
			portInput.setHint(null);
			// The port is disabled for MagicIP because collectInput does not check it then.
			portInput.setEnabled(false);
		}
		else {
			addressLabel.setText(Localizer.get("l10n_ip_address"));
			portInput.setHint(Localizer.get("l10n_input_required"));
			portInput.setEnabled(true);
		}
	}

	/**
	 * 입력칸들의 값을 장치정보에 기록한다.
	 *
	 * @return 포트번호가 잘못되였을때 false, 아니면 true
	 */
	private boolean collectInput()
	{
		// 사용자 선택항목으로 얻는다.
		boolean useMagicIP = magicIpCheck.isChecked();
		// A non-numeric entry yields -1. Without MagicIP, anything outside 1 to 65535 fails, so
		// "70000" is rejected. With MagicIP the parsed value is stored unchecked.
		int port = TimeUtils.parseInt(portInput.getText().toString(), -1);

		// MagicIP가 아니고 포트번호가 범위밖이면 false를 돌려준다.
		if(!useMagicIP && (port < 1 || port > 65535)) {
			return false;
		}

		// 화면에 현시된 정보값들을 device에 기록한다.
		device.useMagicIp = useMagicIP;
		device.eventRecordOnly = eventRecordCheck.isChecked();
		device.enhancedSearch = advSearchCheck.isChecked();
		device.highresChannel = highres1divCheck.isChecked();
		device.autoLogin = autoLoginCheck.isChecked();
		device.encrypted = cryptoCheck.isChecked();

		// 서버명, 주소, 포트
		device.name = nameInput.getText().toString().trim();
		device.address = addressInput.getText().toString().trim();
		device.port = port;

		// ID, PWD
		if(device.autoLogin) {
			// The ID is trimmed, but the password is kept exactly as typed, spaces included.
			device.userId = idInput.getText().toString().trim();
			device.password = passwordInput.getText().toString();
		}
		else {
			// 자동 login이 아니면 비운다.
			device.userId = "";
			// Without auto login, neither the ID nor the password is stored.
			device.password = "";
		}

		// 암호화 처리
		if(device.encrypted) {
			// The ID is encrypted on every save. The password is only encrypted when it is not
			// already the stored encrypted value, so it is never encrypted twice.
			device.encryptUserId();

			// 입력칸의 비번이 이미 암호화된 비번이 아닐때에만 처리한다.
			if(!storedPasswordShown) {
				device.encryptPassword();
			}
		}

		return true;
	}

	/**
	 * 장치이름이 다른 장치이름과 중복되는가 검사한다.
	 *
	 * @return 이름이 없거나 중복되면 true, 아니면 false
	 */
	private boolean isNameDuplicated()
	{
		// After collectInput the name is trimmed and non-null, and hasMissingFields runs first. A
		// null name is still treated as a clash.
		if(device.name == null) {
			return true;
		}
		List<Device> devices = DeviceRegistry.getDevices();
		String deviceName = device.name;

		// The comparison ignores case, so "Cam1" and "cam1" clash. The device being edited is
		// skipped by its own number.
		for (Device item : devices) {
			item.prepare();

			// 장치이름이 같은 경우 중복된다고 돌려준다.
			// 장치편집일때에는 자신과 같은 이름이므로 장치번호가 다른 경우에만 처리한다.
			if(deviceName.equalsIgnoreCase(item.name) && device.index != item.index) {
				CrashReporter.showToast(getBaseContext(), Localizer.get("l10n_device_name_duplicated"), Toast.LENGTH_SHORT);
				return true;
			}
		}

		return false;
	}

	/**
	 * 장치에 대한 필수입력안된 항목이 있는가를 검사한다.
	 *
	 * @return 있으면 true, 없으면 false
	 */
	private boolean hasMissingFields()
	{
		// 필수항목 빈값 검사
		if(device.name == null || device.name.isEmpty()) {
			// 장치 이름이 없음
			CrashReporter.showToast(getBaseContext(), Localizer.get("l10n_no_device_name"), Toast.LENGTH_SHORT);
			return true;
		}

		if(device.address == null || device.address.isEmpty()) {
			// 장치 address가 없음
			CrashReporter.showToast(getBaseContext(), Localizer.get("l10n_no_device_address"), Toast.LENGTH_SHORT);
			return true;
		}

		// Only reached with MagicIP off, after collectInput's range check.
		if(!device.useMagicIp && device.port < 1) {
			// 장치 port가 없음
			CrashReporter.showToast(getBaseContext(), Localizer.get("l10n_no_device_port"), Toast.LENGTH_SHORT);
			return true;
		}

		if(device.autoLogin) {
			if(device.userId == null || device.userId.isEmpty()) {
				// ID가 없음
				CrashReporter.showToast(getBaseContext(), Localizer.get("l10n_no_device_id"), Toast.LENGTH_SHORT);
				return true;
			}
		}

		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_device);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		PermissionHelper.setStatusBar(this, R.color.indicator_color_light);

		// Edit을 위한 장치정보를 얻는다.
		Device editedDevice = DeviceRegistry.getEditingDevice();
		// Cleared right away so the handoff is used only once. The next open without one starts a
		// new device.
		DeviceRegistry.setEditing(null);
		
		if(editedDevice != null) {
			device.copyFrom(editedDevice);
		}

		// The sections must be set up first because the two calls below use their views. Those
		// calls are needed because each checkbox was set before its listener was attached, so no
		// listener fired.
		setupHeader();
		setupServerSection();
		setupLoginSection();
		setupOptionSection();
		setupQrSection();
		setMagicIpEnabled(device.useMagicIp);
		setLoginEnabled(device.autoLogin);
	}

}
