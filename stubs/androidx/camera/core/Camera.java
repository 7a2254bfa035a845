// Stand-in for CameraX's androidx.camera.core.Camera (not served here); the camera that
// ProcessCameraProvider.bindToLifecycle returns.
package androidx.camera.core;

public class Camera{
    private final CameraControl control = new CameraControl();
    private final CameraInfo info;

    public Camera(CameraSelector selector){
        info = new CameraInfo(selector.lensFacing);
    }

    public CameraControl getCameraControl(){
        return control;
    }

    public CameraInfo getCameraInfo(){
        return info;
    }
}
