/*
 * Runs a CameraX image-analysis stream and passes each frame, with the torch state, to a reader
 * that is created on demand as a HeartReader. start loads the camera provider asynchronously; once
 * loaded, startCamera binds analysis to the activity lifecycle, locks autofocus on the centre,
 * raises exposure compensation and can turn on the torch. stop unbinds all use cases and drops the
 * reader. A non-null processCameraProvider marks a loaded or bound camera, and isStarting blocks a
 * second start while loading. The provider listener and the frame analyzer both run on the
 * context's main executor.
 */
package com.drabevik.hydra.android.sensors;

import android.content.Context;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ExposureState;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.SurfaceOrientedMeteringPointFactory;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.drabevik.hydra.android.CommonActivity;
import com.drabevik.hydra.android.sensors.reader.BaseSensorReader;
import com.drabevik.hydra.android.sensors.reader.HeartReader;

public class BaseCameraSensor{
    private ProcessCameraProvider processCameraProvider;
    /**
     * torchIsRunning travels with every frame to the reader; isStarting is true from start until
     * the provider load finishes.
     */
    private boolean torchIsRunning, isStarting;
    /**
     * Set to null by release and stopCamera, so the next getReader call builds a new HeartReader
     * with empty state.
     */
    private BaseSensorReader reader;
    private final SensorCallback callback;
    
    public BaseCameraSensor(SensorCallback callback){
        this.callback = callback;
    }
    
    /**
     * Goes through getReader, so the setting can be applied before the camera starts.
     */
    public void setAutoStop(boolean val){
        getReader().setAutoStop(val);
    }
    
    public void release(){
        reader = null;
    }

    private BaseSensorReader getReader(){
        if(reader==null)
            reader = new HeartReader(callback);
        
        return reader;
    }
    
    /**
     * Returns false and does nothing if a provider is held, a load is pending, or cameraId is
     * negative. true only means the load was scheduled; failures arrive later through the
     * callback. cameraId is passed on as the lens-facing value.
     */
    public boolean start(final Context context, final int cameraId, final boolean openFlash){
        if(processCameraProvider!=null
        || isStarting
        || cameraId<0)
            return false;

        callback.onStartCamera();
        
        final ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(context);

        // Makes a repeated start during loading return false; the finally block clears it whatever
        // the outcome.
        isStarting = true;
        future.addListener(new Runnable(){
            @Override
            public void run(){
                try{
                    processCameraProvider = future.get();
                    startCamera(context, cameraId, openFlash);
                }catch(Exception ignored){
                    // Any load or bind failure clears the provider so a later start is allowed, and
                    // tells the owner that the camera did not start.
                    processCameraProvider = null;
                    callback.onSensorError();
                }finally{
                    isStarting = false;
                }
            }
        }, ContextCompat.getMainExecutor(context));
        return true;
    }
    
    public boolean stop(){
        if(processCameraProvider==null)
            return false;
        
        stopCamera();
        processCameraProvider = null;
        return true;
    }
    
    /**
     * Needs processCameraProvider to be set already and context to be an AppCompatActivity; a
     * failed cast throws inside the try below and is reported as an open error.
     */
    void startCamera(Context context, int cameraFacing, boolean openFlash){
        final CameraSelector cs = new CameraSelector.Builder()
        .requireLensFacing(cameraFacing)
        .build();
        // A 10x10 target with the lower-then-higher fallback picks the supported size nearest that
        // tiny size, which favours low-resolution frames.
        final ResolutionSelector rs = new ResolutionSelector.Builder()
        .setResolutionStrategy(new ResolutionStrategy(new Size(10, 10),
                ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER))
        .setAllowedResolutionMode(ResolutionSelector.PREFER_CAPTURE_RATE_OVER_HIGHER_RESOLUTION)
        .build();
        
        // Keep-only-latest discards frames that arrive while the reader is busy. Rotation is off,
        // so frames stay in sensor orientation.
        final ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
        .setResolutionSelector(rs)
        .setOutputImageRotationEnabled(false)
        .build();
        
        // Reset before binding so frames analysed before the torch is switched on report false.
        torchIsRunning = false;
        imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(context), new ImageAnalysis.Analyzer(){
            @Override
            public void analyze(@NonNull ImageProxy imageProxy){
                getReader().pushData(imageProxy, torchIsRunning);
                // Each frame must be closed; under keep-only-latest no new frame is delivered
                // until this one is released.
                imageProxy.close();
            }
        });
        
        try{
            final Camera camera = processCameraProvider
            .bindToLifecycle((AppCompatActivity) context, cs, imageAnalysis);
            // On a 1x1 surface, the point (0.5, 0.5) is the centre of the frame. disableAutoCancel
            // keeps the focus lock from timing out.
            final MeteringPointFactory fac = new SurfaceOrientedMeteringPointFactory(1, 1);
            final MeteringPoint pt = fac.createPoint(.5f, .5f); 
            final FocusMeteringAction act = new FocusMeteringAction
            .Builder(pt, FocusMeteringAction.FLAG_AF)
            .disableAutoCancel()
            .build();
            camera.getCameraControl().startFocusAndMetering(act);
            
            final ExposureState exposureState = camera.getCameraInfo().getExposureState();
            // Index 2 counts in the device's compensation steps and is applied only when the range
            // includes it.
            if(exposureState.isExposureCompensationSupported()
            && exposureState.getExposureCompensationRange().contains(2)){
                camera.getCameraControl().setExposureCompensationIndex(2);
            }
            
            boolean hasFlash = false;
            if(camera.getCameraInfo().hasFlashUnit()){ 
                hasFlash = true;
                if(openFlash){
                    camera.getCameraControl().enableTorch(true);
                    torchIsRunning = true;
                }
            }
            // Reports whether a flash unit exists, whether or not the torch was turned on.
            callback.onFlashDetected(hasFlash, cameraFacing);
        }catch(Exception ignored){
            processCameraProvider = null;
            // A bind failure reports HANDLER_MSG_CAMERA_ERROR_OPEN and drops the provider.
            callback.onSensorMessageToHandler(CommonActivity.HANDLER_MSG_CAMERA_ERROR_OPEN, 0);
        }
    }
    
    /**
     * The finally block reports CAMERA_OFF even if unbindAll throws. In that case the reader is
     * kept, and the exception leaves stop before the provider is cleared.
     */
    void stopCamera(){
        try{
            processCameraProvider.unbindAll();
            reader = null;
        }finally{
            callback.onSensorMessageToHandler(CommonActivity.HANDLER_MSG_CAMERA_OFF, 0);
        }
    }
    
    /**
     * getReader creates a reader when none exists. Only HEART_READER_EVAL is forwarded; other
     * codes are ignored.
     */
    public void onMsgFromHandler(int what){
        if(getReader()==null)
            return;
        
        switch(what){
        case CommonActivity.HANDLER_MSG_HEART_READER_EVAL:
            getReader().onEvaluateMeasurement();
            break;
        }
    }
}
