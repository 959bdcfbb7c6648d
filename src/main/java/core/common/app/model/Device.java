/*
 * Holds one DVR's saved settings and runtime connection state as public fields, plus helpers for
 * its login. Stored logins are sealed with AES-GCM: encode puts a fresh random 12-byte IV in front
 * of the ciphertext and Base64-encodes both, decode splits them apart, and crypt runs the cipher
 * in either direction. saveLogin seals the fields in place before handing the device to DeviceDb.
 * getUserId and getPassword unseal only when both encrypted and autoLogin are set. nextCredential
 * steps through the logins tried after a refusal, using the private credential counter.
 */
package core.common.app.model;

import android.util.Base64;

import core.common.app.data.DeviceDb;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A DVR the app knows: what is saved for it (DeviceDb) and its connection state while the app runs.
 * <p>
 * userId and password hold the login as stored. With {@link #encrypted} set they are kept
 * AES-encrypted under the app's own key (Base64 of IV + ciphertext), so an export or QR code of the
 * stored form is read back by the app on another phone; {@link #getUserId()} and
 * {@link #getPassword()} give the plain values back for the login. Without it they are plain.
 */
public class Device
{
	/** The app's own key for stored logins. */
	private static final SecretKeySpec LOGIN_KEY = new SecretKeySpec(
		"lanvolio.hcncctv".getBytes(StandardCharsets.US_ASCII), "AES");
	/**
	 * GCM needs no padding. Its 128-bit tag is appended to the ciphertext, so decoding altered
	 * text fails instead of giving wrong text.
	 */
	private static final String LOGIN_CIPHER = "AES/GCM/NoPadding";
	/**
	 * encode and decode both split the stored bytes at this length.
	 */
	private static final int IV_LENGTH = 12;

	// saved settings
	/** Identity of a saved device; 0 = not saved yet. */
	public int index = 0;
	/** Place in the device list (1 = first). */
	public int position = 0;
	public String name = "";
	/** IP address or host name, or the MagicIP name with useMagicIp. */
	public String address = "";
	public int port = 0;
	public boolean useMagicIp = false;
	public boolean eventRecordOnly = false;
	public boolean enhancedSearch = false;
	public boolean highresChannel = false;
	/** The login is stored with the device. */
	public boolean autoLogin = false;
	/** The stored login is encrypted. */
	public boolean encrypted = false;
	public String userId = "";
	public String password = "";
	/** Display order of the channels: channelSort[slot] = channel. */
	public int[] channelSort = new int[32];

	// connection state
	public boolean liveConnected = false;
	public boolean playConnected = false;
	/** The live / playback side was closed on purpose. */
	public boolean liveClosed = false;
	public boolean playClosed = false;
	public boolean liveLoading = false;
	public boolean playLoading = false;
	/** 0 IP connection, 1 punch-through, 2 UDP proxy. */
	public int connectionType = 0;
	public String errorMessage = null;
	/** Error of the last failed connect; 24, 25 and 26 are refused logins. */
	public int errorCode = 0;
	public int channelCount = 0;
	/** Stream handles the DVR layer gave for the live and playback sides (0 = none). */
	public long liveHandle = 0;
	public long playHandle = 0;
	/** Channel the speaker plays, -1 = speaker off. */
	public int audioChannel = -1;
	public boolean alarmOn = false;
	public boolean panicOn = false;
	public boolean iframeOn = false;

	/** Login the fields hold: 0 = the device's own login, 1 = the default empty login. */
	private int credential = 0;

	public Device()
	{
		// Field initialisers run before the constructor body, so channelSort already has its 32
		// slots here.
		resetChannelSort();
	}

	/**
	 * The plain user ID. Only a stored login (autoLogin) is kept encrypted; one typed for a device
	 * without it stays plain.
	 */
	public String getUserId()
	{
		// Both flags are needed: with encrypted set but not autoLogin, the fields hold a typed
		// plain login.
		return encrypted && autoLogin ? decode(userId) : userId;
	}

	/**
	 * The plain password.
	 */
	public String getPassword()
	{
		return encrypted && autoLogin ? decode(password) : password;
	}

	public void encryptUserId()
	{
		userId = encode(userId);
	}

	public void encryptPassword()
	{
		password = encode(password);
	}

	/**
	 * Readies a stored device for comparing with input: missing texts become empty and the name
	 * loses surrounding blanks, as EditDevice stores it. The login stays as stored.
	 */
	public void prepare()
	{
		if (name == null)
			name = "";
		// The null check has to come first, since trim on null would throw.
		name = name.trim();
		if (address == null)
			address = "";
	}

	public void copyFrom(Device other)
	{
		index = other.index;
		position = other.position;
		name = other.name;
		address = other.address;
		port = other.port;
		useMagicIp = other.useMagicIp;
		eventRecordOnly = other.eventRecordOnly;
		enhancedSearch = other.enhancedSearch;
		highresChannel = other.highresChannel;
		autoLogin = other.autoLogin;
		encrypted = other.encrypted;
		userId = other.userId;
		password = other.password;
		// The array is cloned so that reordering this copy's channels leaves other's order alone;
		// every other field is a primitive or an immutable String.
		channelSort = other.channelSort.clone();

		liveConnected = other.liveConnected;
		playConnected = other.playConnected;
		liveClosed = other.liveClosed;
		playClosed = other.playClosed;
		liveLoading = other.liveLoading;
		playLoading = other.playLoading;
		connectionType = other.connectionType;
		errorMessage = other.errorMessage;
		errorCode = other.errorCode;
		channelCount = other.channelCount;
		liveHandle = other.liveHandle;
		playHandle = other.playHandle;
		audioChannel = other.audioChannel;
		alarmOn = other.alarmOn;
		panicOn = other.panicOn;
		iframeOn = other.iframeOn;
		// credential is copied too, so a copy continues the same login round.
		credential = other.credential;
	}

	/**
	 * Stores the login now in userId / password with the device (encrypted if the device is
	 * encrypted).
	 */
	public void saveLogin()
	{
		// The fields are sealed in place, so after this call they hold Base64 text.
		if (encrypted)
		{
			encryptUserId();
			encryptPassword();
		}
		DeviceDb.save(this);
	}

	/**
	 * Switches to the next login to try after a refused one: the device's own login is followed by
	 * the default empty login. False when none is left; the next round starts over.
	 */
	public boolean nextCredential()
	{
		// A round has two steps. At credential 0, the call moves to 1, clears the login and
		// returns true. The next call, at 1, resets to 0 and returns false, leaving the fields as
		// they are.
		if (credential >= 1)
		{
			credential = 0;
			return false;
		}
		credential++;
		userId = "";
		password = "";
		return true;
	}

	/**
	 * Channels in their own order: slot n shows channel n.
	 */
	public void resetChannelSort()
	{
		for (int i = 0; i < channelSort.length; i++)
			channelSort[i] = i;
	}

	private static String encode(String value)
	{
		// Null and empty values pass through unsealed, and decode passes them back the same way,
		// so an absent login stays empty.
		if (value == null || value.isEmpty())
			return value;
		byte[] iv = new byte[IV_LENGTH];
		// A fresh random IV on every call keeps GCM from reusing an IV under the same key, and
		// makes two encodings of one password differ.
		new SecureRandom().nextBytes(iv);
		byte[] sealed = crypt(Cipher.ENCRYPT_MODE, iv, value.getBytes(StandardCharsets.UTF_8));
		// The stored bytes are the IV followed by ciphertext and tag; copyOf allocates the full
		// length with the IV already in front. A 5-byte password gives 12 + 5 + 16 = 33 bytes,
		// which is 44 Base64 characters.
		byte[] bytes = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
		System.arraycopy(sealed, 0, bytes, IV_LENGTH, sealed.length);
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	private static String decode(String value)
	{
		if (value == null || value.isEmpty())
			return value;
		// NO_WRAP matches encode. Text that isn't Base64 makes Base64.decode throw
		// IllegalArgumentException.
		byte[] bytes = Base64.decode(value, Base64.NO_WRAP);
		// The first 12 bytes are the IV and the rest is ciphertext plus tag, mirroring encode.
		byte[] plain = crypt(Cipher.DECRYPT_MODE, Arrays.copyOf(bytes, IV_LENGTH),
			Arrays.copyOfRange(bytes, IV_LENGTH, bytes.length));
		return new String(plain, StandardCharsets.UTF_8);
	}

	private static byte[] crypt(int mode, byte[] iv, byte[] data)
	{
		try
		{
			// A new Cipher is made per call, since a Cipher instance holds state between init and
			// doFinal.
			Cipher cipher = Cipher.getInstance(LOGIN_CIPHER);
			cipher.init(mode, LOGIN_KEY, new GCMParameterSpec(128, iv));
			return cipher.doFinal(data);
		}
		catch (GeneralSecurityException e)
		{
			// Checked failures, including a tag mismatch on altered text, become an unchecked
			// IllegalStateException, so getUserId and getPassword can throw.
			throw new IllegalStateException(e);
		}
	}
}
