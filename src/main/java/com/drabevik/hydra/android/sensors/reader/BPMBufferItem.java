/*
 * Beat record for the pool: time, accuracy kept in value, and the milliseconds since the previous
 * beat.
 */
package com.drabevik.hydra.android.sensors.reader;

class BPMBufferItem extends BufferItem {

    public int delta;

    public BPMBufferItem(long time, float accuracy, int delta) {
        super(time, accuracy);
        this.delta = delta;
    }

}
