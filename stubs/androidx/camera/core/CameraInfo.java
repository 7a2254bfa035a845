// Stand-in for CameraX's androidx.camera.core.CameraInfo (not served here): a back camera has a
// flash unit, a front one does not.
package androidx.camera.core;

public class CameraInfo{
    private final int lensFacing;
    private final ExposureState exposure = new ExposureState();

    CameraInfo(int lensFacing){
        this.lensFacing = lensFacing;
    }

    public boolean hasFlashUnit(){
        return lensFacing==CameraSelector.LENS_FACING_BACK;
    }

    public ExposureState getExposureState(){
        return exposure;
    }
}
