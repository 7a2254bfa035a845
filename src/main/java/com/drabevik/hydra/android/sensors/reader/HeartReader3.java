/*
 * Reads one luma byte per frame at a fixed point, a quarter of the width in from the right and a
 * third of the height down, and fires onSensorTick whenever it differs from the previous non-zero
 * reading, logging each value.
 */
package com.drabevik.hydra.android.sensors.reader;

import android.util.Log;

import com.drabevik.hydra.android.sensors.SensorCallback;

public class HeartReader3 extends BaseSensorReader {

	private static final int POSITION_LEFT = 1;
	private static final int POSITION_RIGHT = 2;
	private static final int POSITION_BLEFT = 3;
	private static final int POSITION_BRIGHT = 4;
	private static final int POSITION_CENTER = 5;
	
	private float lastAvg = 0;
	
	public HeartReader3(SensorCallback callback) {
		super(callback);
	}

	@Override
	public void pushData(byte[] data, int w, int h) {
		float avg = getYByte(data, w, h, POSITION_RIGHT);

		// A zero reading counts as unset, so it never ticks and does not replace lastAvg.
		if (lastAvg == 0 || lastAvg != avg) {
			if (lastAvg != 0) {
				callback.onSensorTick();
			}

			lastAvg = avg;
		}
		
		Log.e("EEEEEEEEEEEEEEEEEE", "" + avg);
		
	}

	@Override
	public void clearData() {
		
	}
	
	/**
	 * Returns the raw signed byte, so luma above 127 comes out negative; an unknown place returns
	 * 0.
	 */
	private byte getYByte(byte[] data, int w, int h, int place) {
		byte valueOfY = 0;
		
		int xInset = w / 4;
		int yInset = h / 3;
		
		switch (place) {
		case POSITION_LEFT:
			valueOfY = data[yInset * w + xInset];
			break;
		case POSITION_RIGHT:
			valueOfY = data[yInset * w + (w - xInset)];
			break;
		case POSITION_BLEFT:
			valueOfY = data[(h - yInset) * w + xInset];
			break;
		case POSITION_BRIGHT:
			valueOfY = data[(h - yInset) * w + (w - xInset)];
			break;
		case POSITION_CENTER:
			valueOfY = data[((h / 2) - 1) * w + (w / 2)];
			break;
		}
		
		return valueOfY;
	}
}
