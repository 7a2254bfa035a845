package com.lanrano.helper;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A main-thread handler that hands each message, with its code, to its callback.
 */
public class HN extends Handler {

    public interface HNCallback {
        void onHNMessage(Message msg, int what);
    }

    private final HNCallback callback;

    public HN(HNCallback callback) {
        // Bound to the main looper, so callbacks run on the UI thread whichever thread created the
        // handler.
        super(Looper.getMainLooper());
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        // The callback gets the message code as a separate argument.
        callback.onHNMessage(msg, msg.what);
    }
}
