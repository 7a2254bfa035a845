/*
 * Holds the context and callback shared by every sensor and declares the start, stop and isRunning
 * contract. Preferences live in a private file whose name includes the OS version, so each OS
 * level keeps separate cached values.
 */
package com.drabevik.hydra.android.sensors;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrano.helper.EnvInfo;

public abstract class BaseSensor {
  protected Context ctx;
  protected SensorCallback callback;
  
  public BaseSensor(Context ctx, SensorCallback callback) {
    this.ctx = ctx;
    this.callback = callback;
  }

  protected SharedPreferences getPrefs() {
    return ctx.getSharedPreferences("SENSOR_PREFS_" + getOSVersion(), Context.MODE_PRIVATE);
  }

  protected int getOSVersion() {
    return EnvInfo.getOSVersion();
  }
  
  public abstract boolean start();
  public abstract boolean stop();
  public abstract boolean isRunning();
}
