/*
 * Pairs a history list UI holder, fixed at construction, with the measurement it shows; the
 * measurement can be replaced later.
 */
package com.drabevik.hydra.android;

import com.drabevik.hydra.android.db.dao.MeasurementW;
import com.drabevik.hydra.android.views.HistoryView;

public class TagHolder {
	private HistoryView.HistoryAdapter.HistoryUIHolder UIHolder;
	private MeasurementW measurementW;

	public TagHolder(HistoryView.HistoryAdapter.HistoryUIHolder UIHolder,
			MeasurementW measurementW) {
		super();
		this.UIHolder = UIHolder;
		this.measurementW = measurementW;
	}

	public HistoryView.HistoryAdapter.HistoryUIHolder getUIHolder() {
		return UIHolder;
	}

	public MeasurementW getMeasurementW() {
		return measurementW;
	}

	/**
	 * Only the measurement can be swapped; the UI holder keeps the reference given to the
	 * constructor.
	 */
	public void setMeasurement(MeasurementW measurementW) {
		this.measurementW = measurementW;
	}
}
