/*
 * Estimates heart rate from camera frames of a fingertip. Each frame from pushData is converted to
 * NV21; a sparse-grid inverted luma average becomes a raw sample, and a red-channel average
 * decides whether a finger covers the lens. Raw samples are detrended against a 10-sample moving
 * baseline and smoothed into filteredBuffer; once the baseline exists, evaluateFrame derives the
 * sensor state, detects peaks into beatDeltaBuffer, recomputes BPM and accuracy, and reports
 * through the callback. Buffer items come from the shared BufferItemFactory pool and return to it
 * when dropped, and clearData resets everything for a new measurement.
 */
package com.drabevik.hydra.android.sensors.reader;

import androidx.camera.core.ImageProxy;

import com.drabevik.hydra.android.CommonActivity;
import com.drabevik.hydra.android.sensors.SensorCallback;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.util.ArrayList;
import java.util.List;

public class HeartReader extends BaseSensorReader {

    /**
     * State codes sent to callback.onSensorState; updateSensorState tests dark first, then no
     * finger, then adjusting, and only then measuring.
     */
    public static final int STATE_NO_FINGER = 2;
    public static final int STATE_MEASURING = 3;
    public static final int STATE_ADJUSTING = 4;
    public static final int STATE_DARK = 1;

    public static final int EDGE_V = 40;
    public static final int EDGE_U = -8;

    /**
     * Assumed frames per second; hasEnoughData needs 1.5 times this, i.e. 45 filtered samples.
     */
    private static final float K_SAMPLE_RATE = 30f;
    /**
     * Only beats within 10 s of the newest filtered sample count toward the BPM average.
     */
    private static final long K_BPM_MAX_DISTANCE_MILLIS = 1000 * 10;
    private static final float K_BASELINE_LOOKBACK_FACTOR = 3;
    /**
     * Accuracy above 0.75 with more than five stored intervals makes a reading accurate; at or
     * below 0.55 it counts toward the error rule.
     */
    private static final float BS_MIN_ACCURACY = 0.75f;
    private static final float BS_ACCURACY_FAIL = 0.55f;
    /**
     * Base duration of 9 s; auto-stop and error rules also use 1.5x (13.5 s), 1.7x (15.3 s) and 2x
     * (18 s).
     */
    private static final float BS_MIN_MEASURE_DURATION = 1000 * 9;
    /**
     * 375 ms between beats equals 160 BPM; closer peaks are rejected, and shorter intervals are
     * raised to this value in the accuracy spread.
     */
    private static final float MIN_BEAT_TIME_DISTANCE = 375;
    /**
     * The raw baseline must exceed 29 for hasEnoughLight.
     */
    private static final float MIN_CHROMA_THRESHOLD = 29;
    private static final int BEAT_ACCURACY_LOOK_BACK = 5;
    /**
     * An 11-tap Hann window whose weights sum to 5, so dividing the weighted sum by
     * K_SMOOTH_RADIUS gives a weighted mean; the zero end taps contribute nothing.
     */
    private static final float[] WINDOW = new float[]{0f, 0.0954915f, 0.3454915f, 0.6545085f, 0.9045085f, 1f, 0.9045085f, 0.6545085f, 0.3454915f, 0.0954915f, 0f};

    private boolean autoStop;
    /**
     * A radius of 5 spans 2*5+1 = 11 samples, matching WINDOW's length.
     */
    private int K_SMOOTH_RADIUS = 5;
    /**
     * Zero selects the windowed smoothing branch in pushData; a positive value selects the
     * exponential branch.
     */
    private int k_buffer_filter_low_pass = 0;

    private int _state = STATE_ADJUSTING;
    /**
     * -1 means no frame yet; pushData stamps the first frame's time, and clearData resets it.
     */
    private long _measurementStartTime = -1;

    /**
     * Compared with _state so show/hide messages fire only on a state transition.
     */
    private int prevState;
    private boolean fingerOnCamera;
    private boolean hasEnoughData;
    private boolean hasAccurateReading;
    private boolean hasEnoughLight;

    private float _realBPM;
    private float _accuracy;
    /**
     * Counts consecutive frames with no finger; it resets to 0 when a finger appears, and at 150
     * (about 5 s at 30 fps) evaluateFrame forces a stop.
     */
    private int frameCounter;

    int counter = 0;

    /**
     * Number of raw samples averaged into the moving baseline; set to 10 in the constructor.
     */
    private final int baselineLength;

    private ArrayList<BufferItem> rawBuffer;
    private ArrayList<BufferItem> filteredBuffer;
    private ArrayList<BPMBufferItem> beatDeltaBuffer;

    private BufferItemFactory factory;

    public HeartReader(SensorCallback _callback) {
        super(_callback);

        factory = BufferItemFactory.getInstance();

        rawBuffer = new ArrayList<>();
        filteredBuffer = new ArrayList<>();
        beatDeltaBuffer = new ArrayList<>();

        baselineLength = (int)Math.round(Math.floor(10.0));

        // Reports the initial ADJUSTING state straight away.
        _callback.onSensorState(_state);
    }

    @Override
    public void setAutoStop(boolean stop) {
        autoStop = stop;
    }

    @Override
    public void pushData(ImageProxy image, boolean isLightTurnedOn) {
        // One timestamp is shared by the raw and filtered items of this frame, so both buffers
        // align by time.
        final long now = System.currentTimeMillis();
        int w = image.getWidth();
        int h = image.getHeight();

        byte[] nv21 = YUV_420_888toNV21(image);

        if(_measurementStartTime == -1) {
            _measurementStartTime = now;
        }

        int y = 0;
        int x;

        float color = 0;
        float luma;

        x = 0;

        // Sum the luma on a sparse grid: every h/4-th row and the last row/column fully, other rows at a few columns only
        while (y < h) {
            int colStep = w / 4;
            int rowStep = h / 4;

            // The first w*h bytes of the NV21 array are luma, so this reads the Y value at (x, y).
            luma = nv21[y * w + x] & 0xff;

            // Rows at multiples of h/4 and the last row are read pixel by pixel; other rows jump
            // by w/4 and land at columns 0, w/4, w/2, 3w/4 and w-1, so 5 samples per row.
            if (y%rowStep == 0 || y == h - 1 || x >= w - 1) {
                x++;
            } else if (x == colStep * 3) {
                x += colStep - 1;
            } else {
                x += colStep;
            }
            if (x >= w) {
                x = 0;
                y += 1;
            }
            color += luma;
        }

        // The divisor is the sample count from the grid: for 640x480 that is 5 full rows of 640
        // (3200) plus 475 rows of 5 (2375) = 5575 = (640+480)*5-25. Subtracting the mean from 255
        // makes a darker frame give a larger value.
        color = 255f - (color / ((w + h) * 5 - 25));

        boolean lastFingerState = fingerOnCamera;

        // Measured before this frame's item is added, so the state lags by one sample.
        hasEnoughData = filteredBuffer.size() >= K_SAMPLE_RATE * 1.5;

        double colorAvg = analyzeRedFromNV21(nv21, w, h);

        // A mean red value of 201 or more counts as a finger covering the lens.
        fingerOnCamera = colorAvg >= 201;

        // While the finger stays away the no-finger counter grows; when a finger first appears,
        // the counter, accuracy and all buffers restart so the reading begins at placement, though
        // _measurementStartTime is kept.
        if (!lastFingerState) {
            if (!fingerOnCamera) {
                frameCounter++;
            } else {
                frameCounter = 0;
                _accuracy = 0;

                resetBuffers();
            }
        }

        // The filtered item starts at 0 and keeps that value whenever no filter result is computed
        // below.
        BufferItem rawItem = factory.getBufferItem(now, color);
        BufferItem filteredItem = factory.getBufferItem(now, 0);

        // RAW data buffer
        if (rawBuffer.size() > 9000) {
            // Past 9000 samples (5 minutes at 30 fps) the oldest item goes back to the pool before
            // removal, keeping the buffer bounded.
            BufferItem oldBufferItem = rawBuffer.get(0);
            factory.releaseBufferItem(oldBufferItem);
            rawBuffer.remove(0);
        }

        rawBuffer.add(rawItem);

        // With fewer than 10 raw samples there is no baseline: the offset equals the value so its
        // detrended value is zero, the filtered sample stays 0, and evaluateFrame is not run.
        if (rawBuffer.size() < baselineLength) {
            rawItem.offset = rawItem.value;

            filteredBuffer.add(filteredItem);
        } else {
            // Mean of the last 10 raw values, including the current one.
            float baseline = movingAverageForBuffer(rawBuffer, baselineLength);

            rawItem.offset = baseline;

            hasEnoughLight = baseline > MIN_CHROMA_THRESHOLD;

            // Exponential branch: the new filtered value moves 15% of the way from the previous
            // filtered value toward the detrended sample; for previous 2 and detrended 4, diff is
            // -2 and the result is 2.3.
            if (k_buffer_filter_low_pass > 0) {
                float detrended = rawItem.value - baseline;

                float diff = filteredBuffer.get(filteredBuffer.size() - 1).value - detrended;
                filteredItem.value = filteredBuffer.get(filteredBuffer.size() - 1).value - (diff * 0.15f);
            } else {
                // Windowed branch: needs 11 raw samples, so with exactly 10 the filtered value
                // stays 0.
                if (rawBuffer.size() >= K_SMOOTH_RADIUS * 2 + 1) {
                    float filteredPoint = 0;

                    // ri walks the last 11 raw items oldest first while wi indexes the matching
                    // WINDOW weight; each item is detrended by its own stored baseline offset.
                    for (int ri = rawBuffer.size() - (K_SMOOTH_RADIUS * 2 + 1), wi = 0;
                         ri < rawBuffer.size(); ri++, wi++ ) {
                        if (wi == 0 || wi == WINDOW.length - 1) {
                            filteredPoint += 0;
                        } else {
                            filteredPoint += (rawBuffer.get(ri).value - rawBuffer.get(ri).offset) * WINDOW[wi];
                        }
                    }

                    filteredPoint /= K_SMOOTH_RADIUS;

                    filteredItem.value = filteredPoint;
                }
            }

            filteredBuffer.add(filteredItem);

            // Same 9000-sample cap as the raw buffer, applied after the add.
            if (filteredBuffer.size() > 9000) {
                BufferItem oldBufferItem = filteredBuffer.get(0);
                factory.releaseBufferItem(oldBufferItem);
                filteredBuffer.remove(0);
            }
            // Runs only once a baseline exists, so state, beats and callbacks all start from the
            // 10th frame.
            evaluateFrame();
        }
    }

    // Average red channel of the frame, converted from the NV21 luma and V values
    private static double analyzeRedFromNV21(byte[] data, int width, int height) {
        // NV21 holds width*height luma bytes followed by interleaved V,U pairs, one pair per 2x2
        // block of pixels.
        final int frameSize = width*height;
        int r = 0;
        for (int j = 0, yp = 0; j<height; j++) {
            // Two consecutive rows share one chroma row, so its start is frameSize plus width
            // bytes per row pair.
            int uvp = frameSize + (j>>1)*width;
            int u=0, v=0;
            for (int i = 0; i<width; i++, yp++) {
                int y = (0xff & (data[yp]))-16;
                // A new V,U pair is read on even columns and reused for the following odd column.
                if ((i&1) == 0) {
                    v = (0xff & data[uvp++])-128;
                    u = (0xff & data[uvp++])-128;
                }
                // BT.601 integer form of R = 1.164(Y-16) + 1.596(V-128), scaled by 256; adding 128
                // rounds before the shift back, then the value is clamped to 0..255.
                int r1 = 298*y + 409*v;
                r1 = (r1+128)>>8;
                r1 = r1<0 ? 0 : ((r1>255) ? 255 : r1);
                r += r1;
            }
        }
        // Mean red per pixel, in the range 0 to 255.
        return r/(double)frameSize;
    }

    /**
     * Builds an NV21 array of width*height*1.5 bytes from the three planes; i tracks the write
     * position, which ends after the luma at the chroma start.
     */
    private static byte[] YUV_420_888toNV21(ImageProxy imageProxy) {
        ByteBuffer yBuffer;

        int x, y;

        int vPixelStride;
        int vRowStride;

        int i = 0;

        int imageWidth = imageProxy.getWidth();
        int imageHeight = imageProxy.getHeight();

        int ySizeReal = imageWidth * imageHeight;
        int chromaPlaneSize = ySizeReal / 4;

        byte[] nv21Data = new byte[(ySizeReal) + (chromaPlaneSize * 2)];

        yBuffer = imageProxy.getPlanes()[0].getBuffer(); // Y
        ByteBuffer uBuffer = imageProxy.getPlanes()[1].getBuffer(); // U
        ByteBuffer vBuffer = imageProxy.getPlanes()[2].getBuffer(); // V

        if (imageProxy.getPlanes()[0].getRowStride() == imageWidth) {
            // There is NO PADDING, so we can simply copy the data
            yBuffer.get(nv21Data, 0, ySizeReal);
            i+= (ySizeReal);

        } else {
            // There IS PADDING, so the stored bytes per row must be FILTERED
            long rs = imageProxy.getPlanes()[0].getRowStride();
            // Starting at minus one row stride makes the first loop step land on position 0; each
            // row then starts a full row stride further on, so the padding bytes are skipped.
            rs = -rs;

            for (int row = 0; row < ySizeReal; row += imageWidth){

                rs += imageProxy.getPlanes()[0].getRowStride();
                ((Buffer) yBuffer).position((int) (rs));
                yBuffer.get(nv21Data,row, imageWidth);

                i+= imageWidth;
            }
        }

        vPixelStride = imageProxy.getPlanes()[2].getPixelStride();
        vRowStride = imageProxy.getPlanes()[2].getRowStride();

        // This fast path needs pixel stride 2, no row padding and U[0] equal to V[1], which is
        // what overlapping interleaved planes look like.
        if(vPixelStride == 2 && vRowStride == imageWidth && uBuffer.get(0) == vBuffer.get(1)) {
            // THE UV DATA LOOKS INTERLEAVED, BUT IS IT UVUVUVUV OR VUVUVUVU? TO FIND OUT, WE REPLACE THE 2ND BYTE OF THE V BUFFER
            byte trueSecondv = vBuffer.get(1);
            // The bitwise complement always differs from the original byte, so if U[0] now matches
            // it, U[0] and V[1] are the same memory.
            byte sabotagev = (byte) ~trueSecondv;

            try {
                vBuffer.put(1, sabotagev);

                if(uBuffer.get(0) == sabotagev){
                    // WE MODIFIED THE V WITH SABOTAGE BYTE AND NOW U IS EQUAL TO THAT BYTE. WE CAN CONCLUDE WE HAVE VUVUVUVU
                    // RESTORE BYTE TO AVOID ALTERING ORIGINAL INPUT BUFFER WE ARE READING
                    vBuffer.put(1, trueSecondv);

                    // BUFFER ARE STILL SHARING THE SAME DATA, SO IF WE DESTROY POSITION ON ONE, IT WILL BE CHANGED ON THE OTHER
                    // WE JUST NEED TO FILL THE ONLY PART THAT IS NOT DIRECTLY FILLABLE, WHICH IS THE FIRST V U WE HAVE SEEN AT POSITION 0

                    ((Buffer) vBuffer).position(0);
                    ((Buffer) uBuffer).position(0);

                    // PUT EVERYTHING IN YOUR NEW DESTINATION BUFFER
                    vBuffer.get(nv21Data, i, 1);

                    // After V[0], the U buffer from position 0 holds the rest of the interleaved
                    // VU stream, so one bulk copy completes the chroma.
                    uBuffer.get(nv21Data, i + 1, uBuffer.remaining());

                    return nv21Data;
                }

                // RESTORE BYTE TO AVOID ALTERING ORIGINAL INPUT
                vBuffer.put(1, trueSecondv);
            }catch (ReadOnlyBufferException ex){
                // THE V BUFFER CANNOT BE WRITTEN, SO NOTHING WAS CHANGED; FALL BACK TO THE HARD WAY
            }
        }

        // INTERLEAVE THE HARD WAY
        for (y = 0; y < imageHeight / 2; ++y) {
            for (x = 0; x < imageWidth / 2; ++x) {
                // Each 2x2 block writes V then U, both read at the offset computed from the V
                // plane's pixel and row strides.
                int vuPos = x * vPixelStride + y * vRowStride;
                nv21Data[i++] = vBuffer.get(vuPos);
                nv21Data[i++] = uBuffer.get(vuPos);
            }
        }

        return nv21Data;
    }

    /**
     * Mean of the value of the last lastcount items, or 0 when the buffer holds fewer.
     */
    private float movingAverageForBuffer(List<BufferItem> buffer, int lastcount) {
        int endPos = buffer.size();
        if (endPos - lastcount < 0) {
            return 0f;
        }

        float sum = 0;

        for (int i = endPos - lastcount; i < endPos; i++) {
            sum += buffer.get(i).value;
        }

        return sum / lastcount;
    }

    private void evaluateFrame() {
        // An accurate reading needs accuracy above 0.75 and at least six stored beat intervals.
        hasAccurateReading = _accuracy > BS_MIN_ACCURACY && beatDeltaBuffer.size() > BEAT_ACCURACY_LOOK_BACK;
        _state = updateSensorState();

        // Message 1 is shown only on entering NO_FINGER, and hidden only when leaving it; the
        // state itself is reported on every frame.
        if (_state == STATE_NO_FINGER && prevState != _state) {
            callback.onSensorMessage(1);
        } else if (_state != STATE_NO_FINGER && prevState != _state) {
            callback.onSensorHideMessage();
        }

        prevState = _state;

        callback.onSensorState(_state);

        // Peaks are looked for only while measuring; each accepted peak updates BPM and accuracy,
        // then ticks and reports.
        if (_state == STATE_MEASURING && checkForPulseBeat()) {
            calculateRealBPM();
            calculateAccuracy();

            emitPeak();
        }

        // After 150 consecutive no-finger frames, the last reading is reported as final and a stop
        // is requested.
        if (frameCounter >= 150) {
            callback.onSensorUpdate(Math.round(_realBPM), frameCounter, 0, Math.min(_accuracy, 1), true);
            callback.onSensorAutoStop();
        }

        // Stop when the finger is lifted after an accurate reading, after 6.3 s with accuracy of
        // 1, after 9 s with an accurate reading, or after 15.3 s with accuracy of at least 0.75.
        if (autoStop) {
            long measurementDuration = getMeasurementDuration();
            boolean fingerAudit = !fingerOnCamera && hasAccurateReading;
            boolean p1 = measurementDuration >= 6300 && _accuracy >= 1;
            boolean p2 = measurementDuration >= BS_MIN_MEASURE_DURATION && hasAccurateReading;
            boolean p3 = measurementDuration >= (BS_MIN_MEASURE_DURATION * 1.7) && _accuracy >= BS_MIN_ACCURACY;

            if (fingerAudit || p1 || p2 || p3) {
                callback.onSensorUpdate(Math.round(_realBPM), frameCounter, 0, Math.min(_accuracy, 1), true);
                callback.onSensorAutoStop();
            }

            // Error when accuracy is still at or below 0.55 after 13.5 s with the finger on, or
            // after 18 s with it off.
            if ((fingerOnCamera && _accuracy <= BS_ACCURACY_FAIL && measurementDuration >= (BS_MIN_MEASURE_DURATION * 1.5)) ||
                    (!fingerOnCamera && _accuracy <= BS_ACCURACY_FAIL && measurementDuration >= (BS_MIN_MEASURE_DURATION * 2))) {
                callback.onSensorError();
            }
        }

    }

    /**
     * Counted from the first frame since construction or clearData; putting the finger back does
     * not restart it.
     */
    private long getMeasurementDuration() {
        return System.currentTimeMillis() - _measurementStartTime;
    }

    /**
     * Ticks for the beat, then reports the rounded BPM, the no-finger frame count, 0, accuracy
     * capped at 1 and whether the reading is accurate.
     */
    private void emitPeak() {
        callback.onSensorTick();
        callback.onSensorUpdate(Math.round(_realBPM), frameCounter, 0, Math.min(_accuracy, 1), hasAccurateReading);
    }

    /**
     * Needs more than five intervals; otherwise the previous accuracy stays.
     */
    private void calculateAccuracy() {
        float meanDelta = 0;

        // meanDelta is the mean of the last five intervals (each times 0.2), each interval first
        // raised to at least 375 ms.
        if (beatDeltaBuffer.size() > BEAT_ACCURACY_LOOK_BACK) {
            int min = beatDeltaBuffer.size() - BEAT_ACCURACY_LOOK_BACK;
            int max = beatDeltaBuffer.size();

            for (int ci = min; ci < max; ci++) {
                float d = Math.max(MIN_BEAT_TIME_DISTANCE, beatDeltaBuffer.get(ci).delta);
                meanDelta += d * 0.2f;
            }

            // spread of the recent beat intervals around their mean, capped at 1000
            float std = 0;
            float deviation, maxStd = 1000;

            for (int i = min; i < max; i++) {
                deviation = Math.max(MIN_BEAT_TIME_DISTANCE, beatDeltaBuffer.get(i).delta) - meanDelta;
                std += Math.pow(deviation, 2);
            }

            std = (float)Math.sqrt(std);
            // Accuracy = 1 - spread/1000, in 0..1; intervals 800, 820, 780, 800, 800 give mean
            // 800, squared deviations summing to 800, spread about 28.3 and accuracy about 0.972.
            _accuracy = (maxStd - Math.min(maxStd, std)) / maxStd;
        }
    }

    /**
     * Needs at least five beat entries; the BPM keeps its previous value otherwise.
     */
    private void calculateRealBPM() {
        if (beatDeltaBuffer.size() < BEAT_ACCURACY_LOOK_BACK) {
            return;
        }

        float distance;
        float newBPM = 0;
        int count = 0;

        long last = filteredBuffer.get(filteredBuffer.size() - 1).time;

        // Walks from the newest beat back, skipping intervals under 375 ms (including the seeded
        // 0) and stopping at the first beat more than 10 s older than the newest filtered sample.
        for (int i = beatDeltaBuffer.size() - 1; i >= 0; i--) {
            BPMBufferItem item = beatDeltaBuffer.get(i);

            if (item.delta < MIN_BEAT_TIME_DISTANCE) {
                continue;
            }

            distance = last - item.time;

            if (distance > K_BPM_MAX_DISTANCE_MILLIS) {
                break;
            }

            newBPM += item.delta;
            count++;
        }

        // Mean interval to beats per minute: a 750 ms mean gives 80 BPM.
        newBPM = 60000 / (newBPM / count);

        // Results outside 40 to 180 BPM are discarded, keeping the last accepted value.
        if (newBPM < 40 || newBPM > 180) {
            return;
        }

        _realBPM = newBPM;
    }

    /**
     * Needs six filtered samples; reports a peak at the sample two frames back, recorded with the
     * newest sample's time.
     */
    private boolean checkForPulseBeat() {
        if (filteredBuffer.size() < 6) {
            return false;
        }

        int length = filteredBuffer.size() - 1;

        float[] diffs = new float[]{0f, 0f, 0f, 0f};

        float value = filteredBuffer.get(length - 2).value;

        // diffs[k] is the step from sample n-k-1 to n-k, so a peak at n-2 needs a positive value,
        // two rises before it and two falls after; for example 1, 2, 3, 2, 1 gives diffs -1, -1,
        // 1, 1.
        for (int i = 0; i < 4; i++) {
            diffs[i] = filteredBuffer.get(length - i).value - filteredBuffer.get(length - i - 1).value;
        }

        // is peak
        boolean isPeak = value > 0 && diffs[0] < 0 && diffs[1] < 0 && diffs[2] >= 0 && diffs[3] >= 0;

        BufferItem latest = filteredBuffer.get(filteredBuffer.size() - 1);

        // The first call seeds a zero-interval entry and returns true even without a peak, so
        // there is a reference time for later intervals.
        if (beatDeltaBuffer.size() <= 0) {
            BPMBufferItem item = factory.getBPMBufferItem(latest.time, _accuracy, 0);
            beatDeltaBuffer.add(item);

            return true;
        }

        BPMBufferItem last = beatDeltaBuffer.get(beatDeltaBuffer.size() - 1);

        // A peak less than 375 ms after the last recorded beat is ignored.
        if (isPeak && beatDeltaBuffer.size() > 0 && (latest.time - last.time) < MIN_BEAT_TIME_DISTANCE) {
            isPeak = false;
        }

        if (isPeak) {
            BPMBufferItem item = factory.getBPMBufferItem(latest.time, _accuracy,
                    (int) (latest.time - last.time));
            beatDeltaBuffer.add(item);
        }

        return isPeak;
    }

    /**
     * Checks in priority order: light, then finger, then sample count.
     */
    private int updateSensorState() {
        if (!hasEnoughLight) {
            return STATE_DARK;
        }

        if (!fingerOnCamera) {
            return STATE_NO_FINGER;
        }

        if (!hasEnoughData) {
            return STATE_ADJUSTING;
        }

        return STATE_MEASURING;
    }

    /**
     * Returns every buffered item to the shared pool before clearing the lists, so each pooled
     * object sits in at most one place.
     */
    private void resetBuffers() {
        if (rawBuffer != null) {
            for (BufferItem i : rawBuffer) {
                if (factory != null && i != null) {
                    factory.releaseBufferItem(i);
                }
            }

            rawBuffer.clear();
        }

        if (filteredBuffer != null) {
            for (BufferItem i : filteredBuffer) {
                if (factory != null && i != null) {
                    factory.releaseBufferItem(i);
                }
            }

            filteredBuffer.clear();
        }

        if (beatDeltaBuffer != null) {
            for (BPMBufferItem i : beatDeltaBuffer) {
                if (factory != null && i != null) {
                    factory.releaseBPMBufferItem(i);
                }
            }

            beatDeltaBuffer.clear();
        }
    }


    /**
     * Restores the constructor-time state so the next pushData starts a new measurement and
     * restamps its start time.
     */
    @Override
    public void clearData() {
        synchronized(this) {
            _realBPM = 0;
            _accuracy = 0;
            frameCounter = 0;

            fingerOnCamera = false;
            hasEnoughData = false;
            hasAccurateReading = false;
            hasEnoughLight = false;

            _measurementStartTime = -1;
            prevState = STATE_ADJUSTING;
            _state = STATE_ADJUSTING;

            resetBuffers();
        }
    }

    /**
     * Asks the callback to drop any pending HANDLER_MSG_HEART_READER_EVAL message.
     */
    @Override
    public void onStop() {
        callback.onSensorRemoveMessage(CommonActivity.HANDLER_MSG_HEART_READER_EVAL);
    }

    @Override
    public void onEvaluateMeasurement() {

    }

    /**
     * Destroys the shared singleton pool; this reader keeps its reference, so later frames get
     * newly constructed items and released ones are dropped.
     */
    @Override
    public void release() {
        if (factory != null) {
            factory.destroyFactory();
        }
    }

    private boolean detectFingerInFrame(int u, int v) {
        if (u < EDGE_U && v > EDGE_V) {
            return true;
        }

        if ((u < (EDGE_U - 102) && v > (EDGE_V - 130)) || (u < 0 && v > EDGE_V)) {
            return true;
        }

        if (u > -10 && v > -10) {
            return true;
        }

        return false;
    }

}
