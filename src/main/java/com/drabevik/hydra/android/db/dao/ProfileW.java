/*
 * Value holder for a profile row. The two-argument constructor, used by the default-profile
 * lookup, leaves flag, access time, record count and last date at false or 0; the full constructor
 * carries the aggregates from getProfilesInfo. Only the default flag can change after
 * construction.
 */
package com.drabevik.hydra.android.db.dao;

public class ProfileW {
	private long id;
	private String name;
	private boolean isDefault;
	private long accessed;
	private long historyRecords;
	private long lastMeasurement;
	
	public ProfileW(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public ProfileW(long id, String name, boolean isDefault,
			long accessed, long historyRecords, long lastMeasurement) {
		this.id = id;
		this.name = name;
		this.isDefault = isDefault;
		this.accessed = accessed;
		this.historyRecords = historyRecords;
		this.lastMeasurement = lastMeasurement;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	
	public boolean isDefault() {
		return isDefault;
	}
	
	public long getAccessed() {
		return accessed;
	}
	
	public long getHistoryRecords() {
		return historyRecords;
	}
	
	public void setIsDefault(boolean isDef) {
		isDefault = isDef;
	}
	
	public long getLastMeasurement() {
		return lastMeasurement;
	}
}
