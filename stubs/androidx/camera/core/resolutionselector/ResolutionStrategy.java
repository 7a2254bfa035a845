// Stand-in for CameraX's androidx.camera.core.resolutionselector.ResolutionStrategy (not served
// here); the stand-in camera has one output size, so the strategy is taken and not used.
package androidx.camera.core.resolutionselector;

import android.util.Size;

public class ResolutionStrategy{
    public static final int FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER = 3;

    public ResolutionStrategy(Size boundSize, int fallbackRule){
    }
}
