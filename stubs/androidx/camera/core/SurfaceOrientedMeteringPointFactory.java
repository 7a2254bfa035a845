// Stand-in for CameraX's androidx.camera.core.SurfaceOrientedMeteringPointFactory (not served
// here): maps a point on a width x height surface to normalized coordinates.
package androidx.camera.core;

public class SurfaceOrientedMeteringPointFactory extends MeteringPointFactory{
    private final float width, height;

    public SurfaceOrientedMeteringPointFactory(float width, float height){
        this.width = width;
        this.height = height;
    }

    @Override
    public MeteringPoint createPoint(float x, float y){
        return new MeteringPoint(x/width, y/height);
    }
}
