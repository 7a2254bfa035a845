package com.drabevik.hydra.android.sensors.reader;

/**
 * One sample of a reader buffer: time in millis, value, and the baseline offset it is detrended by.
 */
class BufferItem {

    public long time;
    public float value;
    /**
     * The constructor leaves this at 0 until it is set separately.
     */
    public float offset;

    public BufferItem(long time, float value) {
        this.time = time;
        this.value = value;
    }

}
