/*
 * Events a sensor reports to its owner: camera start, delayed or removed handler messages by code,
 * beat ticks, measurement updates, auto-stop, flash detection and errors.
 */
package com.drabevik.hydra.android.sensors;

public interface SensorCallback{
    void onStartCamera();
    void onSensorMessageToHandler(int what, long time);
    void onSensorRemoveMessage(int what);
    void onSensorHideMessage();
    void onSensorTick();
    void onSensorMessage(int what);
    void onSensorState(int state);
    void onSensorUpdate(int bpm, int totalFrames, int totalPeaks, float accuracy, boolean isAccurate);
    void onSensorAutoStop();
    void onFlashDetected(boolean hasFlash, int cameraFacing);
    void onSensorError();
}
