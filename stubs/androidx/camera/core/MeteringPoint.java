// Stand-in for CameraX's androidx.camera.core.MeteringPoint (not served here): a point in
// normalized 0..1 sensor coordinates.
package androidx.camera.core;

public class MeteringPoint{
    final float x, y;

    MeteringPoint(float x, float y){
        this.x = x;
        this.y = y;
    }
}
