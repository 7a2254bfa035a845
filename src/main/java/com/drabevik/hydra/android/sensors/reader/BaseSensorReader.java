/*
 * Base for readers that turn camera frames into sensor readings: it keeps the callback that
 * subclasses report through, and declares the frame input, auto-stop switch, stop, evaluation,
 * release and data-clearing hooks that each reader implements.
 */
package com.drabevik.hydra.android.sensors.reader;

import androidx.camera.core.ImageProxy;

import com.drabevik.hydra.android.sensors.SensorCallback;

public abstract class BaseSensorReader {

    protected SensorCallback callback;

    public BaseSensorReader(SensorCallback _callback) {

        callback = _callback;

    }

    public abstract void pushData(ImageProxy image, boolean isLightTurnedOn);

    public abstract void setAutoStop(boolean autoStop);

    public abstract void onStop();

    public abstract void onEvaluateMeasurement();

    public abstract void release();

    public abstract void clearData();

}
