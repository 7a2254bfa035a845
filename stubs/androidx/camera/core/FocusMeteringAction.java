// Stand-in for CameraX's androidx.camera.core.FocusMeteringAction (not served here).
package androidx.camera.core;

public class FocusMeteringAction{
    public static final int FLAG_AF = 1;

    final MeteringPoint point;
    final int flags;
    final boolean autoCancel;

    FocusMeteringAction(Builder b){
        point = b.point;
        flags = b.flags;
        autoCancel = b.autoCancel;
    }

    public static class Builder{
        private final MeteringPoint point;
        private final int flags;
        private boolean autoCancel = true;

        public Builder(MeteringPoint point, int flags){
            this.point = point;
            this.flags = flags;
        }

        public Builder disableAutoCancel(){
            autoCancel = false;
            return this;
        }

        public FocusMeteringAction build(){
            return new FocusMeteringAction(this);
        }
    }
}
