/*
 * Forwards every message it receives on the given looper to AdsManager.handleMessage, so the
 * manager's handling runs on that looper's thread.
 */
package com.lanrano.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hands every message to the ads manager.
 */
class HN extends Handler {

    private final AdsManager manager;

    HN(AdsManager manager, Looper looper) {
        super(looper);
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message msg) {
        manager.handleMessage(msg);
    }
}
