// Stand-in for CameraX's androidx.camera.core.resolutionselector.ResolutionSelector (not served
// here); the stand-in camera has one output size, so the choices are taken and not used.
package androidx.camera.core.resolutionselector;

public class ResolutionSelector{
    public static final int PREFER_CAPTURE_RATE_OVER_HIGHER_RESOLUTION = 0;

    public static class Builder{
        public Builder setResolutionStrategy(ResolutionStrategy strategy){
            return this;
        }

        public Builder setAllowedResolutionMode(int mode){
            return this;
        }

        public ResolutionSelector build(){
            return new ResolutionSelector();
        }
    }
}
