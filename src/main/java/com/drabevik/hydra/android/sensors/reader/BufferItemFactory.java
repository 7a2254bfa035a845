/*
 * Recycles BufferItem and BPMBufferItem objects through two LinkedList pools held by a lazily
 * created singleton, so per-frame buffers reuse objects instead of allocating new ones. The get
 * methods pop a pooled item and overwrite its fields, or construct one when the pool is empty or
 * gone; the release methods zero the fields and push the item back.
 */
package com.drabevik.hydra.android.sensors.reader;

import java.util.LinkedList;

class BufferItemFactory {

    private static BufferItemFactory instance;

    private LinkedList<BufferItem> pool;
    private LinkedList<BPMBufferItem> bpmpool;

    public static BufferItemFactory getInstance() {
        if (instance == null) {
            instance = new BufferItemFactory();
        }

        return instance;
    }

    private BufferItemFactory() {
        pool = new LinkedList<>();
        bpmpool = new LinkedList<>();
    }

    public BufferItem getBufferItem(long time, float value) {
        if (pool == null || pool.isEmpty()) {
            return new BufferItem(time, value);
        }

        BufferItem i = pool.pop();
        i.time = time;
        i.value = value;

        return i;
    }

    public BPMBufferItem getBPMBufferItem(long time, float accuracy, int bpmDelta) {
        if (bpmpool == null || bpmpool.isEmpty()) {
            return new BPMBufferItem(time, accuracy, bpmDelta);
        }

        BPMBufferItem i = bpmpool.pop();
        i.time = time;
        i.value = accuracy;
        i.delta = bpmDelta;

        return i;
    }

    /**
     * Once destroyFactory has nulled the pools, a released item is zeroed and then simply dropped.
     */
    public void releaseBufferItem(BufferItem item) {
        item.value = 0;
        item.time = 0;
        item.offset = 0;

        if (pool != null) {
            pool.add(item);
        }
    }

    public void releaseBPMBufferItem(BPMBufferItem item) {
        item.value = 0;
        item.time = 0;
        item.delta = 0;
        item.offset = 0;

        if (bpmpool != null) {
            bpmpool.add(item);
        }
    }

    /**
     * The next getInstance builds a fresh factory, while code still holding this one gets newly
     * constructed items on every call.
     */
    public void destroyFactory() {
        pool = null;
        bpmpool = null;
        instance = null;
    }

}
