/*
 * Averages heart rate readings, keyed to each reading's accuracy scaled by 7 and rounded. Readings
 * first fill a nine-value buffer. Once it is full, the buffer seeds a window of up to 30 values,
 * which then takes only readings at that same level. A zero reading clears all state.
 */
package com.drabevik.hydra.android.misc;

public class HeartRateDataAggregator {
	
	/**
	 * Integer division makes this 3.
	 */
	public static final int MIDDLE_ACCURACY = Math.round(7 / 2);
	public static final int MAX_ACCURACY = 7;

	public static final int MIN_VALUES_FOR_KEY = 9;
	public static final int MAX_VALUES_FOR_KEY = 30;

	private int lastAccuracy = 0;
	private int accuracy = MIDDLE_ACCURACY;
	private int[] values = new int[MAX_VALUES_FOR_KEY + 1];
	private int valuesIndex = 0;
	private int[] buffer = new int[MIN_VALUES_FOR_KEY];
	private int bufferIndex = 0;
		
	public void addValue(int val, float accuracy) {
		if (val == 0) {
			clearData();
		
		} else {
			// For example, accuracy 0.6 gives round(4.2) = 4, which beats the starting level 3 and
			// restarts the buffer; meanwhile the old window still answers getAverageBPM.
			int relAccuracy = Math.round(MAX_ACCURACY * accuracy);
			
			// A better accuracy level restarts collection of the initial buffer
			if (relAccuracy > MIDDLE_ACCURACY && relAccuracy > this.accuracy) {
				this.accuracy = relAccuracy;
				bufferIndex = 0;
			}
			
			int i;
			
			if (bufferIndex < MIN_VALUES_FOR_KEY) {
				buffer[bufferIndex++] = val;
			
			} else if (bufferIndex == MIN_VALUES_FOR_KEY) {
				for (i = 0; i < bufferIndex; i++) {
					values[i] = buffer[i];
				}
				
				valuesIndex = bufferIndex++;
				lastAccuracy = this.accuracy;
			}
			
			if (bufferIndex > MIN_VALUES_FOR_KEY && relAccuracy == lastAccuracy) {
				values[valuesIndex++] = val;
				
				// The array has one spare slot, so the 31st value can be written before the oldest
				// is shifted out.
				if (valuesIndex > MAX_VALUES_FOR_KEY) {
					for (i = 0; i < MAX_VALUES_FOR_KEY; i++) {
						values[i] = values[i + 1];
					}
					
					valuesIndex--;
				}
			}
		}
	}
	
	public int getAverageBPM() {
		int avgBPM = 0;
		
		if (lastAccuracy > 0) {
			for (int i = 0; i < valuesIndex; i++) {
				avgBPM += values[i];
			}
			avgBPM /= valuesIndex;
		}
		
		return avgBPM;
	}
	
	public void clearData() {
		lastAccuracy = 0;
		accuracy = MIDDLE_ACCURACY;
		valuesIndex = 0;
		bufferIndex = 0;
	}
	
}
