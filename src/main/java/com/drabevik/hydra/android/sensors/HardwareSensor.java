/*
 * Turns one Android hardware sensor, chosen by type, into a heartbeat source for a SensorCallback.
 * start registers the listener and resets all state; stop unregisters it and cancels pending beat
 * messages. On API 20+ heart-rate sensors each value is a BPM. Beats are then generated by delayed
 * HANDLER_MSG_REGISTER_BEAT messages, which return through onHNMessage and reschedule themselves
 * every 60000/BPM ms. For other sensors, each event is one beat, scored by how steady the gap
 * between events is. Optional auto-stop fires after a run of good beats.
 */
package com.drabevik.hydra.android.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Message;

import com.drabevik.hydra.android.CommonActivity;
import com.lanrano.helper.EnvInfo;

public class HardwareSensor implements SensorEventListener{
    private SensorManager sensorManager;
    /**
     * Chooses the BPM path over the event-per-beat path.
     */
    private final boolean isNewSensor;
    private final SensorCallback callback;
    private Sensor sensor;
    
    private boolean autoStop = false, isStarted = false;
    /**
     * Milliseconds on the event-per-beat path; -1 means no earlier event.
     */
    private long lastInterval = -1, lastTime = -1;
    private int excellentBeats = 0;
    /**
     * 0 to 1, set by onAccuracyChanged.
     */
    private float accuracy = 0f;
    
    private int currentBPM = 0;
    /**
     * Period of the beat messages and time of the last tick; -1 until a positive BPM arrives.
     */
    private long forceBPMInterval = -1, lastBPMTime = -1;
    
    public HardwareSensor(Context context, SensorCallback callback, int sensorType){
        this.callback = callback;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Null when the device lacks this sensor type, and start then returns false.
        sensor = sensorManager.getDefaultSensor(sensorType);
        isNewSensor = EnvInfo.getOSVersion()>=Build.VERSION_CODES.KITKAT_WATCH
        && sensorType==Sensor.TYPE_HEART_RATE;
    }
    
    public void setAutoStop(boolean val){
        autoStop = val;
    }
    
    public boolean start(){
        if(sensor==null
        || isStarted)
            return false;
        
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        
        // Cleared on every start so one session's timing and counts do not carry into the next.
        lastTime = -1;
        lastInterval = -1;
        excellentBeats = 0;
        accuracy = 0;
        currentBPM = 0;
        forceBPMInterval = -1;
        lastBPMTime = -1;
        isStarted = true;
        return true;
    }
    
    public void stop(){
        if(!isStarted)
            return;

        isStarted = false;
        sensorManager.unregisterListener(this);
        // Removes any pending beat message so no tick arrives after stopping.
        callback.onSensorRemoveMessage(CommonActivity.HANDLER_MSG_REGISTER_BEAT);
    }
    
    //SENSOR LISTENER
    @Override
    public void onSensorChanged(SensorEvent event){
        if(event.values==null
        || event.values.length<=0)
            return;
        
        if(event.values[0]<0)
            return;
        
        if(isNewSensor){
            onSensorChangedNew(event);
        }else{
            onSensorChangedOld(event);
        }
    }
    
    private void onSensorChangedNew(SensorEvent event){
        // Rounds to the nearest BPM: 72.6 gives 73.
        final int bpm = (int)(event.values[0] + .5f);

        // Only a changed BPM resets the beat schedule; a repeated value leaves the pending message
        // running.
        if(bpm!=currentBPM){
            callback.onSensorRemoveMessage(CommonActivity.HANDLER_MSG_REGISTER_BEAT);
            currentBPM = bpm;
            callback.onSensorUpdate(bpm, 0, 0, accuracy, false);

            if(currentBPM>0){
                final long now = System.currentTimeMillis();
                // For example, 75 BPM gives an 800 ms interval.
                long forcedInterval, delay = forcedInterval = 60000 / currentBPM;
                long nextTickTime = lastBPMTime + forcedInterval;

                forceBPMInterval = forcedInterval;

                // If no tick has happened yet, or a full interval has passed, tick now and wait
                // one interval. Otherwise wait the rest: a tick 300 ms ago at 800 ms gives 500 ms,
                // which keeps the beat phase.
                if(lastBPMTime<0 || nextTickTime<=now){
                    callback.onSensorTick();
                    lastBPMTime = now;
                }else{
                    delay = nextTickTime - now;
                }

                callback.onSensorMessageToHandler(CommonActivity.HANDLER_MSG_REGISTER_BEAT, delay);
            }
        }
    }

    private void onSensorChangedOld(SensorEvent event){
        int bpm = (int)(event.values[0] + .5f);
        final long now = System.currentTimeMillis();
        int confidence = 0;
            
        // The first two events score 0; from the third event on, each gap is compared with the one
        // before.
        if(lastTime<=0){
            confidence = 0;
        }else{
            final long diff = now - lastTime;
            if(lastInterval<=0){
                confidence = 0;
            }else{
                final long difftime = Math.abs(lastInterval - diff);
                    
                // Previous gap 800 ms, now 1000: 200 ≤ 500, so confidence 1. Previous gap 800, now
                // 400: 400 > 200, so 0.
                if(difftime > (diff * .5f)){
                    confidence = 0;
                }else{
                    confidence = 1;
                }
            }
                
            lastInterval = diff;
        }
        lastTime = now;
            
        if(autoStop){
            // Confidence is only 0 or 1, so this tests for 1. The fourth steady beat in a row
            // stops the sensor, and that event gives no tick.
            if(confidence>.85f){
                excellentBeats++;
            }else{
                excellentBeats = 0;
            }
                
            if(excellentBeats>3){
                callback.onSensorAutoStop();
                return;
            }
        }
            
        callback.onSensorTick();
        callback.onSensorUpdate(bpm, 0, 0, confidence, false);
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int iacc){
        // Status values map to 1/3, 2/3 and 1 for 1, 2 and 3; zero or negative gives 0.
        accuracy = iacc>0 ? iacc / 3f : 0f;
    }
    
    //HANDLER MSG
    public boolean onHNMessage(Message msg, int what){
        // Handles only beat messages while started and returns true when it does. It reschedules
        // first, so the beats keep a fixed period.
        if(msg.what==CommonActivity.HANDLER_MSG_REGISTER_BEAT
        && isStarted){
            if(forceBPMInterval>0){
                callback.onSensorMessageToHandler(CommonActivity.HANDLER_MSG_REGISTER_BEAT,
                        forceBPMInterval);
            }
            lastBPMTime = System.currentTimeMillis();
            if(autoStop){
                // Only statuses 2 and 3 (2/3 and 1) pass. The sixth good beat in a row stops the
                // sensor instead of ticking.
                if(accuracy>.6f){
                    excellentBeats++;
                }else{
                    excellentBeats = 0;
                }

                if(excellentBeats>5){
                    callback.onSensorAutoStop();
                }else{
                    callback.onSensorTick();
                }
            }else{
                callback.onSensorTick();
            }
            return true;
        }
        return false;
    }
}
