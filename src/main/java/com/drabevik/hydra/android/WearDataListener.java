/*
 * Handles data items from the Wearable data layer. "/wear_measure" items are checked and saved
 * into history unless an identical record already exists. "/req" items are answered by publishing
 * the default profile's latest measurement under "/new_measure". After the events are handled, a
 * "/wear_measure" read triggers a "/confirm" item carrying the profile id and date from the last
 * such item, plus a fresh "/new_measure" when that item's w_cal flag was set. Each getDBHelper
 * call is matched by a releaseDB in a finally block.
 */
package com.drabevik.hydra.android;

import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.drabevik.hydra.android.db.DBAccess;
import com.drabevik.hydra.android.db.DBHelper;
import com.drabevik.hydra.android.db.dao.HistoryDAO;
import com.drabevik.hydra.android.db.dao.MeasurementW;
import com.drabevik.hydra.android.db.dao.ProfileDAO;
import com.drabevik.hydra.android.db.dao.ProfileW;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class WearDataListener extends WearableListenerService {

	/**
	 * Builds its own client and publishes placeholder values when there is no default profile or
	 * measurement: pId -1, date -1, bpm 0, activity 0, seq "" and note null.
	 */
	private void sendLastMeasureToWear() {
		GoogleApiClient ga = new GoogleApiClient.Builder(this)
				.addApi(Wearable.API).build();
		// Blocks the calling thread for up to 30 seconds; if the connection fails nothing is sent,
		// but the finally block still releases and disconnects.
		ConnectionResult result = ga.blockingConnect(30, TimeUnit.SECONDS);
		DBHelper helper = DBAccess.getInstance().getDBHelper(this);
		try {
			if (result.isSuccess()) {
				ProfileW defaultProfile = ProfileDAO.getDefaultProfile(helper);
				MeasurementW lastMeasurement = null;
				if (defaultProfile != null)
					lastMeasurement = HistoryDAO.getLastMeasurement(helper,
							defaultProfile.getId());

				PutDataMapRequest dataMapRequest = PutDataMapRequest
						.create("/new_measure");
				DataMap item = dataMapRequest.getDataMap();

				item.putLong("w_pId",
						defaultProfile != null ? defaultProfile.getId() : -1l);
				item.putLong("w_date",
						lastMeasurement != null ? lastMeasurement.getDate()
								: -1l);
				item.putInt("w_bpm",
						lastMeasurement != null ? lastMeasurement.getBpm() : 0);
				item.putInt(
						"w_activity",
						lastMeasurement != null ? lastMeasurement
								.getActivity() : 0);
				item.putString("w_seq",
						lastMeasurement != null ? lastMeasurement.getSeq()
								: "");
				item.putString("w_note",
						lastMeasurement != null ? lastMeasurement.getNote()
								: null);

				// The timestamp gives each put a new value, because the data layer only reports
				// items whose content changed.
				item.putLong("t", System.currentTimeMillis());
				PutDataRequest putDataReq = dataMapRequest.asPutDataRequest();

				// Waits until the put has finished before the client is disconnected.
				Wearable.DataApi.putDataItem(ga, putDataReq).await();
			}
		} finally {
			// The DB taken above is released and the client disconnected whether or not the
			// connection succeeded.
			DBAccess.getInstance().releaseDB();
			ga.disconnect();
		}
	}

	@Override
	public void onDataChanged(DataEventBuffer dataEvents) {
		if (dataEvents == null)
			return;

		// The events are frozen into a list first, because items in the buffer become invalid once
		// it is released on the next line.
		final List<DataEvent> events = FreezableUtils
				.freezeIterable(dataEvents);
		dataEvents.release();

		// -2 marks that no "/wear_measure" item was read; keys missing from an item read as -1, so
		// any item read still counts.
		long pId = -2;
		long date = -2;
		boolean recal = false;
		try {
			DBHelper helper = DBAccess.getInstance().getDBHelper(this);
			for (DataEvent event : events) {
				// Deletion events are ignored.
				if (event.getType() == DataEvent.TYPE_CHANGED) {
					String path = event.getDataItem().getUri().getPath();
					if ("/wear_measure".equals(path)) {
						DataMap item = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();

						// The loop overwrites these values, so after it ends they hold the last
						// "/wear_measure" item. Example: an item without w_date gives date -1,
						// which skips the insert, yet -1 > -2, so a confirmation is still sent
						// with w_dates -1.
						pId = item.getLong("w_pId", -1);
						date = item.getLong("w_date", -1);
						int bpm = item.getInt("w_bpm", -1);
						int activity = item.getInt("w_activity", -1);
						String seq = item.getString("w_seq", "");
						String note = item.getString("w_note", null);
						recal = item.getBoolean("w_cal", false);

						if (date > 0 && bpm >= 0 && activity >= 0
								&& !TextUtils.isEmpty(seq)) {

							long profileId = ProfileDAO.getProfileOrDefault(
									helper, pId);
							// A negative profile id means no usable profile, so the measurement is
							// dropped.
							if (profileId >= 0) {
								// check for duplicates
								boolean dup = HistoryDAO.hasHistoryMatch(
										helper, profileId, date, bpm, activity, seq);
								// The match covers profile, date, bpm, activity and seq but not
								// the note, so a resent item is not stored twice.
								if (!dup)
									HistoryDAO.insertHistory(helper, profileId,
											date, bpm, activity, seq, null,
											note);
							}
						}
					} else if ("/req".equals(path))
						sendLastMeasureToWear();
				}
			}

		} finally {
			DBAccess.getInstance().releaseDB();
		}

		if (pId > -2 && date > -2) {
			GoogleApiClient ga = new GoogleApiClient.Builder(this)
					.addApi(Wearable.API).build();
			ConnectionResult result = ga.blockingConnect(30, TimeUnit.SECONDS);
			try {
				if (result.isSuccess()) {
					// An exception from the confirmation is caught, so the recalibration step
					// below still runs.
					try {
						PutDataMapRequest dataMapRequest = PutDataMapRequest
								.create("/confirm");
						DataMap item = dataMapRequest.getDataMap();
						item.putLong("w_pIds", pId);
						item.putLong("w_dates", date);
						item.putLong("t", System.currentTimeMillis());

						PutDataRequest putDataReq = dataMapRequest.asPutDataRequest();
						Wearable.DataApi.putDataItem(ga, putDataReq).await();
					} catch (Exception e) {
					}

					// Republishes the latest measurement on the client that is already connected.
					// Unlike sendLastMeasureToWear, a missing measurement gives an empty note here
					// instead of null.
					if (recal) {
						try {
							DBHelper helper = DBAccess.getInstance()
									.getDBHelper(this);
							ProfileW defaultProfile = ProfileDAO
									.getDefaultProfile(helper);
							MeasurementW lastMeasurement = null;
							if (defaultProfile != null)
								lastMeasurement = HistoryDAO.getLastMeasurement(
										helper, defaultProfile.getId());

							PutDataMapRequest dataMapRequest = PutDataMapRequest
									.create("/new_measure");
							DataMap item = dataMapRequest.getDataMap();

							item.putLong(
									"w_pId",
									defaultProfile != null ? defaultProfile
											.getId() : -1l);
							item.putLong(
									"w_date",
									lastMeasurement != null ? lastMeasurement
											.getDate() : -1l);
							item.putInt(
									"w_bpm",
									lastMeasurement != null ? lastMeasurement
											.getBpm() : 0);
							item.putInt(
									"w_activity",
									lastMeasurement != null ? lastMeasurement
											.getActivity() : 0);
							item.putString("w_seq",
									lastMeasurement != null ? lastMeasurement
											.getSeq() : "");
							item.putString("w_note", lastMeasurement != null ? lastMeasurement
											.getNote() : "");

							item.putLong("t", System.currentTimeMillis());
							PutDataRequest putDataReq = dataMapRequest
									.asPutDataRequest();

							Wearable.DataApi.putDataItem(ga, putDataReq)
									.await();
						} finally {
							DBAccess.getInstance().releaseDB();
						}
					}
				}
			} finally {
				ga.disconnect();
			}
		}
	}
}
