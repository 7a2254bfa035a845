/*
 * Keeps the app's user choices and the detected measuring hardware in one private
 * SharedPreferences file named after the package. initMeasuringInterfaces probes the camera and
 * sensor services and writes the first rear and front camera ids, a flash flag per camera id and
 * the heart-rate sensor type. The getters read these back, with -1 or a fixed default when a key
 * was never written. getCameraId picks its default from that stored detection, and the flash
 * getters and setters turn a camera choice into a stored id, so their keys depend on
 * initMeasuringInterfaces having run. Every write goes through apply, which updates the in-memory
 * values at once and writes to disk later.
 */
package com.drabevik.hydra.android.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * The app's preferences. Camera choice: 1 rear, 0 front (the lens facing CameraX takes), below 0
 * the heart-rate sensor. Camera ids (for the has_flash_ keys) are the CameraManager ids, -1 if
 * absent; initMeasuringInterfaces looks them up once per activity start.
 */
public class AppSettings {
	/**
	 * Common prefix of every key, including the ones built at runtime (has_flash_, flash_,
	 * has_location, collecting_location, tut, dis).
	 */
	private static final String P = "com.drabevik.hydra.android.s.";

	private static final String KEY_SOUND = P + "sound";
	private static final String KEY_AUTO_STOP = P + "auto_stop";
	private static final String KEY_CAMERA = P + "camera";
	private static final String KEY_REAR_ID = P + "rear_id";
	private static final String KEY_FRONT_ID = P + "front_id";
	private static final String KEY_HW_SENSOR = P + "hw_sensor";

	/**
	 * Every getter and setter opens the same file, so a value saved through one method is visible
	 * to all the others.
	 */
	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	public static void savePreference(Context context, String key, boolean value) {
		getPrefs(context).edit().putBoolean(key, value).apply();
	}

	/**
	 * Only the first camera of each facing is kept: once rear or front is set, the rear < 0 or
	 * front < 0 test sends later cameras of that facing to continue. Ids are parsed as ints, so a
	 * non-numeric id throws and the catch ends the whole loop, leaving any facing not yet seen at
	 * -1. All puts go into one editor that is applied at the end, even after an exception, so what
	 * was found is still stored.
	 */
	public static void initMeasuringInterfaces(Context context) {
		SharedPreferences.Editor e = getPrefs(context).edit();
		int rear = -1, front = -1;
		CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
		try {
			for (String id : cm.getCameraIdList()) {
				CameraCharacteristics cc = cm.getCameraCharacteristics(id);
				// A camera that reports no facing is skipped and gets no flash flag.
				Integer facing = cc.get(CameraCharacteristics.LENS_FACING);
				int oId;
				if (facing == null)
					continue;
				else if (facing == CameraCharacteristics.LENS_FACING_BACK && rear < 0)
					oId = rear = Integer.parseInt(id);
				else if (facing == CameraCharacteristics.LENS_FACING_FRONT && front < 0)
					oId = front = Integer.parseInt(id);
				else
					continue;
				// The flag is keyed by the CameraManager id, so rear id 0 gives has_flash_0; a
				// missing FLASH_INFO_AVAILABLE counts as no flash.
				Boolean flash = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
				e.putBoolean(P + "has_flash_" + oId, flash != null && flash);
			}
		} catch (Exception ignored) {
			// a camera that cannot be queried is not offered
		}
		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor s = sm.getDefaultSensor(Sensor.TYPE_HEART_RATE);
		e.putInt(KEY_REAR_ID, rear);
		e.putInt(KEY_FRONT_ID, front);
		// The sensor's type or -1, so getHWSensorType >= 0 means a heart-rate sensor was found.
		e.putInt(KEY_HW_SENSOR, s == null ? -1 : s.getType());
		e.apply();
	}

	public static int getRearCameraId(Context context) {
		return getPrefs(context).getInt(KEY_REAR_ID, -1);
	}

	public static int getFrontCameraId(Context context) {
		return getPrefs(context).getInt(KEY_FRONT_ID, -1);
	}

	/** The heart-rate sensor's type, -1 when the device has none. */
	public static int getHWSensorType(Context context) {
		return getPrefs(context).getInt(KEY_HW_SENSOR, -1);
	}

	/**
	 * Default when no choice was saved: rear (1) if a rear id was found; otherwise front (0) if
	 * one was found, else the sensor (-1) if present, else still 1. For example, no rear, no front
	 * and a sensor gives -1. A saved choice always wins over this default.
	 */
	public static int getCameraId(Context context) {
		int def = 1;
		if (getRearCameraId(context) < 0) {
			if (getFrontCameraId(context) >= 0)
				def = 0;
			else if (getHWSensorType(context) >= 0)
				def = -1;
		}
		return getPrefs(context).getInt(KEY_CAMERA, def);
	}

	public static void setCameraId(Context context, int cameraId) {
		getPrefs(context).edit().putInt(KEY_CAMERA, cameraId).apply();
	}

	/**
	 * Any cameraType other than 1 maps to the front id, the sensor choice -1 included; an id that
	 * was not found is -1, so the key then ends in "_-1".
	 */
	private static int getCameraOId(Context context, int cameraType) {
		return cameraType == 1 ? getRearCameraId(context) : getFrontCameraId(context);
	}

	/**
	 * False unless initMeasuringInterfaces stored a flag for that camera's id.
	 */
	public static boolean getHasFlash(Context context, int cameraType) {
		return getPrefs(context).getBoolean(P + "has_flash_" + getCameraOId(context, cameraType), false);
	}

	/**
	 * Flash counts as on until setFlashEnabled stores a value for that camera id.
	 */
	public static boolean isFlashEnabled(Context context, int cameraType) {
		return getPrefs(context).getBoolean(P + "flash_" + getCameraOId(context, cameraType), true);
	}

	public static void setFlashEnabled(Context context, int cameraType, boolean value) {
		savePreference(context, P + "flash_" + getCameraOId(context, cameraType), value);
	}

	public static boolean getHasSound(Context context) {
		return getPrefs(context).getBoolean(KEY_SOUND, true);
	}

	public static void setHasSound(Context context, boolean value) {
		savePreference(context, KEY_SOUND, value);
	}

	public static boolean getHasAutoStop(Context context) {
		return getPrefs(context).getBoolean(KEY_AUTO_STOP, true);
	}

	public static void setHasAutoStop(Context context, boolean value) {
		savePreference(context, KEY_AUTO_STOP, value);
	}

	public static boolean getHasLocation(Context context) {
		return getPrefs(context).getBoolean(P + "has_location", false);
	}

	/** A choice made in the settings also counts as the answer to the save view's question. */
	public static void setHasLocation(Context context, boolean value) {
		getPrefs(context).edit()
			.putBoolean(P + "has_location", value)
			.putBoolean(P + "collecting_location", true)
			.apply();
	}

	/**
	 * True once the location question has been answered, here by setHasLocation or by any other
	 * writer of the key.
	 */
	public static boolean getCollectingLocationShown(Context context) {
		return getPrefs(context).getBoolean(P + "collecting_location", false);
	}

	/**
	 * Both flags read false until their keys are written.
	 */
	public static boolean hasShownTutorial(Context context) {
		return getPrefs(context).getBoolean(P + "tut", false);
	}

	public static boolean hasShownDisclaimer(Context context) {
		return getPrefs(context).getBoolean(P + "dis", false);
	}
}
