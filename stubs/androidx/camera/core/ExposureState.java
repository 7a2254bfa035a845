// Stand-in for CameraX's androidx.camera.core.ExposureState (not served here).
package androidx.camera.core;

import android.util.Range;

public class ExposureState{
    private final Range<Integer> range = new Range<>(-12, 12);

    /**
     * Always true here; CameraX reports the device's real support.
     */
    public boolean isExposureCompensationSupported(){
        return true;
    }

    public Range<Integer> getExposureCompensationRange(){
        return range;
    }
}
