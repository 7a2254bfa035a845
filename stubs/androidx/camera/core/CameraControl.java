// Stand-in for CameraX's androidx.camera.core.CameraControl (not served here): takes torch,
// exposure and focus requests and keeps them.
package androidx.camera.core;

public class CameraControl{
    private boolean torch;
    private int exposureIndex;
    private FocusMeteringAction focus;

    /**
     * No future here, unlike CameraX.
     */
    public void enableTorch(boolean on){
        torch = on;
    }

    public void setExposureCompensationIndex(int index){
        exposureIndex = index;
    }

    public void startFocusAndMetering(FocusMeteringAction action){
        focus = action;
    }
}
