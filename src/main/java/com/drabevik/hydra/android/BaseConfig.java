/*
 * Holds the shared ad unit ID and the config start-up callback.
 */
package com.drabevik.hydra.android;

abstract class BaseConfig {

    protected static final String ADMOB_ID = "ca-app-pub-0000000000000000/0000000000";

    public interface ConfigInit {
        void onInited();
    }
}
