// Stand-in for CameraX's androidx.camera.core.ImageAnalysis (not served here). While bound to a
// started lifecycle it makes a frame 30 times a second on the main looper (so frame times follow
// SystemClock) and hands it to the analyzer on the analyzer's executor. A new frame is made only
// once the last one was closed. Frames come from the static FrameSource a run or test sets; with
// none they are black.
package androidx.camera.core;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.Arrays;
import java.util.concurrent.Executor;

public class ImageAnalysis{
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1;

    /** Stand-in only: the size of every frame, the camera's smallest output. */
    public static final int FRAME_WIDTH = 176, FRAME_HEIGHT = 144;
    private static final int FPS = 30;

    /** Stand-in only: fills the frame taken at time (SystemClock.uptimeMillis). */
    public interface FrameSource{
        /**
         * y holds FRAME_WIDTH*FRAME_HEIGHT bytes row by row, u and v a quarter of that each
         * (FRAME_WIDTH/2 per row); they come filled with black (16, 128, 128).
         */
        void fill(long time, byte[] y, byte[] u, byte[] v);
    }

    private static volatile FrameSource frameSource;

    /** Stand-in only: null gives black frames. */
    public static void setFrameSource(FrameSource source){
        frameSource = source;
    }

    public interface Analyzer{
        void analyze(ImageProxy image);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Executor executor;
    private Analyzer analyzer;
    private LifecycleOwner owner;
    private long startTime;
    private int frames;
    private ImageProxy last;

    private final Runnable tick = new Runnable(){
        @Override
        public void run(){
            if(owner.getLifecycle().getCurrentState()==Lifecycle.State.DESTROYED){
                unbind();
                return;
            }
            frames++;
            handler.postAtTime(this, startTime + frames*1000L/FPS);
            if(analyzer==null || (last!=null && !last.closed)
            || !owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
                return;

            final ImageProxy frame = makeFrame(SystemClock.uptimeMillis());
            final LifecycleOwner boundTo = owner;
            last = frame;
            executor.execute(new Runnable(){
                @Override
                public void run(){
                    if(owner==boundTo)
                        analyzer.analyze(frame);
                    else
                        frame.close();
                }
            });
        }
    };

    ImageAnalysis(){
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer){
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /** Stand-in only: called by ProcessCameraProvider.bindToLifecycle. */
    public void bind(LifecycleOwner owner){
        this.owner = owner;
        startTime = SystemClock.uptimeMillis();
        frames = 0;
        last = null;
        handler.post(tick);
    }

    /** Stand-in only: called by ProcessCameraProvider.unbindAll. */
    public void unbind(){
        owner = null;
        handler.removeCallbacks(tick);
    }

    private static ImageProxy makeFrame(long time){
        final byte[] y = new byte[FRAME_WIDTH*FRAME_HEIGHT];
        final byte[] u = new byte[y.length/4], v = new byte[y.length/4];
        Arrays.fill(y, (byte) 16);
        Arrays.fill(u, (byte) 128);
        Arrays.fill(v, (byte) 128);
        final FrameSource source = frameSource;
        if(source!=null)
            source.fill(time, y, u, v);
        return new ImageProxy(FRAME_WIDTH, FRAME_HEIGHT, y, u, v);
    }

    public static class Builder{
        /**
         * Ignored: a frame due while the last is still open is always dropped, whatever the
         * strategy.
         */
        public Builder setBackpressureStrategy(int strategy){
            return this;
        }

        /**
         * Ignored: frames are always YUV_420_888, where CameraX would give RGBA_8888 if asked.
         */
        public Builder setOutputImageFormat(int format){
            return this;
        }

        /**
         * Ignored: every frame is 176x144.
         */
        public Builder setResolutionSelector(ResolutionSelector selector){
            return this;
        }

        /**
         * Ignored: frames are never rotated, where CameraX rotates them when enabled.
         */
        public Builder setOutputImageRotationEnabled(boolean enabled){
            return this;
        }

        public ImageAnalysis build(){
            return new ImageAnalysis();
        }
    }
}
