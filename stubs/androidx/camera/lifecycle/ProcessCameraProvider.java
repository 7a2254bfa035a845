// Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider (not served here): the
// process-wide provider, ready at once; binding an ImageAnalysis starts its frames.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class ProcessCameraProvider{
    private static final ProcessCameraProvider instance = new ProcessCameraProvider();

    private final List<ImageAnalysis> bound = new ArrayList<>();

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context){
        return new ListenableFuture<ProcessCameraProvider>(){
            @Override
            public void addListener(Runnable listener, Executor executor){
                executor.execute(listener);
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning){
                return false;
            }

            @Override
            public boolean isCancelled(){
                return false;
            }

            @Override
            public boolean isDone(){
                return true;
            }

            @Override
            public ProcessCameraProvider get(){
                return instance;
            }

            @Override
            public ProcessCameraProvider get(long timeout, TimeUnit unit){
                return instance;
            }
        };
    }

    /**
     * No check that the analysis is already bound to another lifecycle, which CameraX rejects with
     * IllegalArgumentException; frames start at once.
     */
    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector,
            ImageAnalysis analysis){
        analysis.bind(owner);
        bound.add(analysis);
        return new Camera(selector);
    }

    public void unbindAll(){
        for(ImageAnalysis a : bound)
            a.unbind();
        bound.clear();
    }
}
