/*
 * Holds one history row read from a cursor whose columns follow getSQLColumns order;
 * populateValues reads by index, so the two lists must change together. Address and locale sit at
 * indexes 6 and 7, before latitude and longitude at 8 and 9. The setters patch location data in
 * memory only and never write to the database.
 */
package com.drabevik.hydra.android.db.dao;

import android.database.Cursor;

import com.drabevik.hydra.android.db.DBHelper;

public class MeasurementW {
	private long id;
	private long profileId;
	private long date;
	private int bpm;
	private int activity;
	private String seq;
	private double lat;
	private double lon;
	private String address;
	private String locale;
	private String note;

	/**
	 * Reads columns 0 to 10 by position; a cursor built from any other column list fills the wrong
	 * fields.
	 */
	public void populateValues(Cursor c) {
		id = c.getLong(0);
		profileId = c.getLong(1);
		date = c.getLong(2);
		bpm = c.getInt(3);
		activity = c.getInt(4);
		seq = c.getString(5);
		address = c.getString(6);
		locale = c.getString(7);
		lat = c.getDouble(8);
		lon = c.getDouble(9);
		note = c.getString(10);
	}

	public long getId() {
		return id;
	}

	public long getProfileId() {
		return profileId;
	}

	public long getDate() {
		return date;
	}

	public int getBpm() {
		return bpm;
	}

	public int getActivity() {
		return activity;
	}

	public String getSeq() {
		return seq;
	}

	public String getAddress() {
		return address;
	}

	public String getLocale() {
		return locale;
	}

	public double getLatitude() {
		return lat;
	}

	public double getLongitude() {
		return lon;
	}

	public String getNote() {
		return note;
	}

	public static String[] getSQLColumns() {
		// The id is aliased to _id, which keeps it at index 0 for populateValues.
		return new String[] {
			DBHelper.KEY_HISTORY_ID + " as _id",
			DBHelper.KEY_HISTORY_PROFILE_ID,
			DBHelper.KEY_HISTORY_DATE,
			DBHelper.KEY_HISTORY_BPM,
			DBHelper.KEY_HISTORY_ACTIVITY,
			DBHelper.KEY_HISTORY_PULSE_SEQ,
			DBHelper.KEY_HISTORY_ADDRESS,
			DBHelper.KEY_HISTORY_LOCALE,
			DBHelper.KEY_HISTORY_LOCATION_LAT,
			DBHelper.KEY_HISTORY_LOCATION_LON,
			DBHelper.KEY_HISTORY_NOTE
		};
	}

	public static MeasurementW extractMeasurement(Cursor c) {
		MeasurementW mw = new MeasurementW();
		mw.populateValues(c);

		return mw;
	}

	public void setLocationValues(double latitude, double longitude) {
		lat = latitude;
		lon = longitude;
	}

	public void setAddress(String addr) {
		address = addr;
	}

	public void setLocale(String loc) {
		locale = loc;
	}
}
