/*
 * Returns the device's Android API level from Build.VERSION.SDK_INT.
 */
package com.lanrano.helper;

import android.os.Build;

public class EnvInfo {

    public static int getOSVersion() {
        return Build.VERSION.SDK_INT;
    }
}
