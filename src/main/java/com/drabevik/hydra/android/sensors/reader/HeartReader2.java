/*
 * Counts periodic dips in the average brightness of camera frames and turns their spacing into a
 * beats-per-minute figure. Each pushData call averages luma over a sampling grid and chroma over
 * nine points, and uses them to decide whether a finger covers the lens, showing or hiding a
 * message through the callback and clearing state on removal. After 20 finger frames, a frame
 * darker than both neighbours by more than an adaptive threshold is timestamped as a beat.
 * updateBpmAndDeviation derives bpm and a deviation score from the beat window and steers avrBpm,
 * which getBpm and getAccuracy report.
 */
package com.drabevik.hydra.android.sensors.reader;

import android.util.Log;

import com.drabevik.hydra.android.R;
import com.drabevik.hydra.android.sensors.SensorCallback;

public class HeartReader2 extends BaseSensorReader {

	/**
	 * Average luma of the two previous non-flat frames; together with the current total they form
	 * the three-frame window used to find dips.
	 */
	private float prevLastChroma = 0;
	
	private float lastChroma = 0;
	
	private int bpm = 0;
	
	private int avrBpm = 0;
	
	private float deviation = 0;
	
	private int totalFramesReceived = 0;
	
	/**
	 * Beat times in seconds, oldest first, with peaksIndex slots in use; the window is shifted
	 * left on reaching RECOMMENDED_BEATS, so it holds at most 19 after each push.
	 */
	private double[] peaksTime = new double[RECOMMENDED_BEATS + 1];
	
	private float[] peaksChroma = new float[RECOMMENDED_BEATS + 1];
	
	private int peaksIndex = 0;
	
	/**
	 * Adaptive minimum dip depth for a beat, clamped each frame to the range DIFFERENCE to 1.
	 */
	private float difference = DIFFERENCE;

	private boolean fingerOnCamera = true;
	private int frameWithFinger = 0;
	
	/**
	 * Last five dip depths: slots 0 to 3 fill through peaksDiffIndex, after which each new depth
	 * shifts the rest left and lands in slot 4.
	 */
	private float[] peaksDiff = new float[5];
	private int peaksDiffIndex = 0;

	public static final float DIFFERENCE = 0.1f;
	public static final int EDGE_U = -16;
	public static final int EDGE_V = 52;
	
	public static final int MIN_BEATS = 4;
	public static final int RECOMMENDED_BEATS = 20;
	
	/**
	 * Per-sample luma of the two previous frames, indexed by sampleIndex, so a frame needs at most
	 * 1575 samples, that is w + h up to 320.
	 */
	private int[] prevLastData = new int[75*7 * 3];
	private int[] lastData = new int[75*7 * 3];
	
	
	public HeartReader2(SensorCallback callback) {
		super(callback);
	}

	@Override
	public void pushData(byte[] data, int w, int h) {
		++totalFramesReceived;
		
		float total = 0;
		float mDiff = 0;
		
		int luma = 0;
		
		// rowStep is used as a divisor, so h must be at least 4; when w is divisible by 4, the
		// column steps land on 0, colStep, 2colStep, 3colStep and then w - 1.
		int rowStep = h / 4;
		int lastRow = h - 1;
		
		int colStep = w / 4;
		int lastCol = w - 1;
		int lastGridCol = colStep * 3;
		int wong32 = colStep - 1;
		
		int sampleIndex = 0;
		int sampleCount = (w + h) * 5 - 25;
		
		// Sample the luma plane on a grid of five rows and five columns
		for (int i = 0; i < h; i++) {
			for (int j = 0; j < w; ) {
				
				luma = data[i * w + j] & 0xff;
				total += luma;
				
				// A sample dips when its previous value is more than 0.1 below both its older
				// value and the current one; mDiff keeps the deepest such dip and is only logged.
				if (prevLastData[sampleIndex] - 0.1 > lastData[sampleIndex] &&
					lastData[sampleIndex]  < luma - 0.1) {
					float tempMDiff = Math.min(prevLastData[sampleIndex] - lastData[sampleIndex], luma - lastData[sampleIndex]);
					
					if (tempMDiff > mDiff) {
						mDiff = tempMDiff;
					}
				}
				
				prevLastData[sampleIndex] = lastData[sampleIndex];
				lastData[sampleIndex] = data[i * w + j] & 0xff;
				
				++sampleIndex;
				
				if (i % rowStep == 0 || i == lastRow || j == lastCol) {
					++j;
					continue;
				}
				
				if (j == lastGridCol) {
					j += wong32;
					continue;
				}
				
				j += colStep;
			}
		}
		
		// sampleCount counts the full rows and columns minus their 25 crossings, e.g. w=8, h=8 gives
		// 80-25=55.
		total /= sampleCount;

		// Reads the h/2 rows of w bytes after the w*h luma bytes; for even sizes the steps visit
		// columns 0, w/2, w-2 and rows 0, h/4, h/2-2, nine points, hence the division by 9. Bytes
		// are added signed, so each average lies in -128 to 127.
		int lwidth = w;
		int lheight = h / 2;
        int chromaY = h * w;
        byte[] chorma = data;
        
        int u = 0;
        int v = 0;
        
        int lwidth6 = lwidth / 2;
        int lheight6 = lheight / 2;
        int lwidth62 = lwidth6 - 2;
        int lheight62 = lheight6 - 2;
        
        // Sample the interleaved chroma plane on a grid of three rows and three columns
        for (int i = 0; i < lheight; ) {
  		   for (int j = 0; j < lwidth; ) {
        	   u += chorma[i * lwidth + chromaY + j];
        	   v += chorma[i * lwidth + chromaY + j + 1];
        	   
        	   if (j == 0) {
        		   j += lwidth6;
        		   continue;
        	   }
        	   
        	   if (j == lwidth6) {
        		   j += lwidth62;
        		   continue;
        	   }
        	   
        	   j += 2;
           }
        	
        	if (i == 0) {
        		i += lheight6;
        		continue;
        	}

        	if (i == lheight6) {
        		i += lheight62;
        		continue;
        	}
        	
        	i += 2;
         }
 		
 		u = (int) (u / 9f);
 		v = (int) (v / 9f);
 		
 		// fingerOnCamera starts true, so the first frame without a finger shows the message and
 		// clears state; callbacks fire only on a change of state.
 		if (total > 10 && u < EDGE_U && v > EDGE_V) {
 			if (!fingerOnCamera) {
 				fingerOnCamera = true;
 				callback.onSensorHideMessage();
 			}
 			
 			++frameWithFinger;
 		} else {
 			if (fingerOnCamera) {
				fingerOnCamera = false;
				clearData();
				callback.onSensorMessage(R.string.message_finger);
 			}
 		}
 		
		// Beats are looked for only after 20 finger frames in a row, since clearData resets
		// frameWithFinger.
		if (!fingerOnCamera || !(frameWithFinger >= RECOMMENDED_BEATS)) {
			return;
		}
		
		float dipDepth = 999;
		
		// A near-flat frame returns before the history shift and before onSensorUpdate, so it
		// neither moves the window nor reports.
		if (Math.abs(total - lastChroma) < 0.1) {
			return;
		}

		if (prevLastChroma - 0.1 > lastChroma && lastChroma  < total - 0.1) {
			dipDepth = Math.min(prevLastChroma - lastChroma, total - lastChroma);

			// A depth above 1.2 is replaced by the current threshold, so one jump cannot inflate
			// the average.
			if (dipDepth > 1.2f) {
				dipDepth = difference;
			}

			if (peaksDiffIndex >= 4) {
				for (int i = 0; i < 4; i++) {
					peaksDiff[i] = peaksDiff[i+1];
				}
				peaksDiff[peaksDiffIndex] = dipDepth;
			} else {
				peaksDiff[peaksDiffIndex++] = dipDepth;
			}
		}

		if (peaksDiffIndex == 4) {
			boolean hasDeepDip = false;
			float avgDiff = difference;
			
			for (int i = 0; i < 5; i++) {
				if (peaksDiff[i] > 0.2) {
					hasDeepDip = true;
				}
				avgDiff += peaksDiff[i];
			}
			
			if (hasDeepDip) {
				// Mean of the threshold and five depths, halved: threshold 0.1 with depths 0.3,
				// 0.4, 0.2, 0.5, 0.4 gives 1.9 / 6 * 0.5 = 0.158.
				avgDiff /= 6;
				
				difference = avgDiff * 0.5f;

			} else {
				difference = DIFFERENCE;
			}
		}

		if (difference > 1.0f) {
			difference = 1f;
		} else if (difference < DIFFERENCE) {
			difference = DIFFERENCE;
		}
		
		Log.e("DDDebug", "" + difference + " | " + dipDepth + " | " + mDiff);
		if (prevLastChroma - difference > lastChroma && lastChroma  < total - difference) {
			
			double time = System.currentTimeMillis() / 1000.0D;
			
			double timeDif = 0;
			
			if (peaksIndex > 0) {
				
				double lastPeakTime = peaksTime[peaksIndex - 1];
				
				timeDif = time - lastPeakTime;
				
				// A gap over 2 seconds restarts counting; the new beat is still stored at slot 0,
				// but frameWithFinger is zero again, so the next 20 frames are skipped.
				if (peaksIndex > 2 && timeDif > 2) {
					clearData();
				}
			}

			// Peaks closer than 0.4 seconds to the previous one are ignored
			if (timeDif == 0 || timeDif >= 0.4D) {
				peaksTime[peaksIndex] = time;
				peaksChroma[peaksIndex] = lastChroma;

				++peaksIndex;
				
				if (peaksIndex >= RECOMMENDED_BEATS) {
					
					for (int i = 0; i < peaksIndex -1; i++) {
						peaksTime[i] = peaksTime[i+1];
						peaksChroma[i] = peaksChroma[i+1];
					}
					
					--peaksIndex;
				}

				// updateBpmAndDeviation returns true on every path, so each accepted beat ticks.
				if (updateBpmAndDeviation()) {
					callback.onSensorTick();
				}
			}
		}
		
		prevLastChroma = lastChroma;
		lastChroma = total;
		callback.onSensorUpdate(getBpm(), getTotalFrames(), getTotalPeaks(), getAccuracy());
	}
	
	/**
	 * Needs more than MIN_BEATS beats; until then bpm and avrBpm keep their values.
	 */
	private boolean updateBpmAndDeviation() {
		
		if (peaksIndex <= MIN_BEATS) {
			return true;
		}
		
		int rangeBeats = peaksIndex;
		
		if (peaksIndex > RECOMMENDED_BEATS) {
			rangeBeats = RECOMMENDED_BEATS;
		}
		
		double prevLastTime = peaksTime[peaksIndex - rangeBeats];
		
		double span = peaksTime[peaksIndex-1]  -  prevLastTime;
		// Beats per minute from the window span: 9 beats over 6 seconds gives 60 / 6 * 8 + 1 = 81.
		bpm = (int)(60D / span * (rangeBeats-1) + 1);
		
		float tempDeviation = 0;
		
		double curPeakTime = 0;
		
		double prevDiff = 0;
		double curDiff = 0;
		
		float tempSingleDeviation = 0;

		for (int i = peaksIndex-1; i >= peaksIndex - rangeBeats; i--) {
			
			prevLastTime = curPeakTime;
			curPeakTime = peaksTime[i];
			
			if (i == peaksIndex-1) {
				continue;
			}
			
			prevDiff = curDiff;
			curDiff = prevLastTime - curPeakTime;
			
			if (i == peaksIndex-2) {
				continue;
			}
			
			// Relative change between the newer and older of two consecutive intervals, for
			// example 1.0 s then 0.8 s gives 0.2; rangeBeats-2 terms are summed.
			tempSingleDeviation = (float)Math.abs((prevDiff - curDiff) / prevDiff);
			
			tempDeviation += tempSingleDeviation;
			
		}
		
		deviation = tempDeviation / (rangeBeats-1);
		
		if (bpm != 0) {
			int difference = bpm - avrBpm;
			
			// avrBpm jumps to bpm when the beats are regular, close or first; otherwise it moves 2
			// toward bpm below 0.4 deviation, 1 below 0.65, and stays put above that.
			if (deviation < 0.2 || Math.abs(difference) < 2  || avrBpm == 0) {
				avrBpm = bpm;
			} else {
				if (deviation < 0.4) {
					if (difference > 0) {
						avrBpm = avrBpm + 2;
					} else {
						avrBpm = avrBpm - 2;
					}
					return true;
				}

				if (deviation < 0.65) {
					if (difference > 0) {
						avrBpm = avrBpm +1;
					} else {
						avrBpm = avrBpm -1;
					}
				}
			}
		}
		
		return true;
	}

	public int getBpm() {
		return avrBpm;
	}

	/**
	 * Maps deviation to 0..1: 0.3 gives (0.65 - 0.3) * 2 = 0.7; zero deviation or 0.65 and above
	 * gives 0.
	 */
	public float getAccuracy() {
		float tempDev = 0;
		
		if (deviation != 0 && deviation < 0.65f) {
			tempDev = (0.65f - deviation) * 2;
		}
		
		if (tempDev > 1) {
			tempDev = 1;
		}
		
		return tempDev;
	}
	
	public int getTotalFrames() {
		return totalFramesReceived;
	}
	
	public int getTotalPeaks() {
		return peaksIndex;
	}

	@Override
	public void clearData() {
		difference = DIFFERENCE;
		
		totalFramesReceived = 0;
		
		prevLastChroma = 0;
		lastChroma = 0;
		
		bpm = 0;
		avrBpm = 0;
		
		deviation = 0;
		
		frameWithFinger = 0;
		
		peaksIndex = 0;
		
		peaksDiffIndex = 0;
	}

}
