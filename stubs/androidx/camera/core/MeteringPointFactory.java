// Stand-in for CameraX's androidx.camera.core.MeteringPointFactory (not served here).
package androidx.camera.core;

public abstract class MeteringPointFactory{
    public abstract MeteringPoint createPoint(float x, float y);
}
