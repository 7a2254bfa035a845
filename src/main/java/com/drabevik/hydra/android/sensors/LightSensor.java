/*
 * Captures camera preview frames with the light on and passes each frame, with its size, to a
 * HeartReader. start() and stop() do their work on a new thread and are guarded by inOperation, so
 * an overlapping call returns false. startInternal opens the camera, then picks its preview size,
 * frame rate, format and focus, and starts the preview. It can also post to surfaceInitHandler,
 * which adds a 1x1 surface view when no frames have arrived and caches that outcome in
 * preferences. A separate handler can post fixed readings every second while falseRun is set.
 */
package com.drabevik.hydra.android.sensors;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.lanrano.light.Light;
import com.lanrano.light.LightSurfaceView;
import com.drabevik.hydra.android.R;
import com.drabevik.hydra.android.sensors.reader.BaseSensorReader;
import com.drabevik.hydra.android.sensors.reader.HeartReader;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

public class LightSensor extends BaseSensor implements Camera.PreviewCallback, SurfaceHolder.Callback {
  private static final int TARGET_FPS = 10;
  private static final boolean FALSE_RUN = false;
  private static final long FALSE_RUN_CALLBACK_PERIOD = 1000;

  private static final String FOCUS_MODE_INFINITY = "infinity";
  
  private boolean falseRun = FALSE_RUN, receivedData = false;
  /**
   * Set on the calling thread and cleared by the worker thread when startInternal or stopInternal
   * finishes.
   */
  private volatile boolean inOperation = false;
  private Handler surfaceInitHandler, handler;
  private FrameLayout surfaceViewContainer;
  private LightSurfaceView surfaceView;
  private BaseSensorReader reader;
  private Camera camera;
  /**
   * Filled by setPreviewCallback. It is null when buffered callbacks are unavailable, and then
   * addBuffer does nothing.
   */
  private Method addCallbackBuffer;
  private int previewWidth, previewHeight;
  private Light light;
  
  public LightSensor(Context ctx, SensorCallback callback, FrameLayout surfaceViewContainer) {
    super(ctx, callback);
    
    // A Handler built without a looper binds to the constructing thread, so initSurfaceView runs
    // there rather than on start()'s worker thread. Message 0 adds the view without recording
    // anything, and message 1 also stores the outcome.
    surfaceInitHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          case 0:
            initSurfaceView(false);
            break;
          case 1:
            initSurfaceView(true);
            break;
        }
      }
    };
    
    handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        // While falseRun is set, each message reports fixed values and schedules the next one 1000
        // ms later. Clearing the flag ends the chain at the next message.
        if (falseRun) {
          if (callback != null) {
            callback.onSensorTick();
            callback.onSensorUpdate(72, 0, 0, 1);
          }
          
          handler.sendEmptyMessageDelayed(0, FALSE_RUN_CALLBACK_PERIOD);
        }
      }
    };

    this.surfaceViewContainer = surfaceViewContainer;
    
    reader = new HeartReader(callback);
  }
  
  @Override
  public boolean start() {
    boolean res;
    
    if (inOperation) {
      res = false;
    }
    else {
      inOperation = true;

      // The cache holds -1 when nothing is stored yet, 1 when frames only arrived with a surface
      // view, and 0 when they arrived without one. Only -1 starts the timed probe that records the
      // value.
      final int cachedSurface = getPrefs().getInt("LIGHT_SURFACE", -1);
      final boolean surfaceFlag = isFlawedTegra() || (cachedSurface == 1);
      final boolean useTimer = (cachedSurface == -1);
      
      (new Thread(new Runnable() {
        public void run() {
          startInternal(surfaceFlag, useTimer);
          inOperation = false;
        }
      })).start();
      
      res = true;
    }
    
    return res;
  }
  
  /**
   * Does nothing if a camera is already open.
   */
  public void startInternal(boolean useSurfaceView, boolean useTimer) {
    if (camera == null) {
      try {
        camera = Camera.open();
      }
      catch (Exception e) {}

      if (camera == null) {
        callback.onSensorError(ctx.getString(R.string.error_no_camera));
      }
      else {
        Camera.Parameters params = camera.getParameters();

        // Picks the supported size with the smallest width plus height that is at least 320. For
        // 160x120 (280, skipped), 176x144 (320) and 320x240 (560), it chooses 176x144. If no size
        // qualifies, the current size stays.
        try {
          Method getPreviewSizes = Camera.Parameters.class.getMethod("getSupportedPreviewSizes");
          List<Camera.Size> sizes = (List<Camera.Size>)getPreviewSizes.invoke(params);

          if (sizes != null) {
            int count = sizes.size();
            Camera.Size size, minSize = null;
            int minSum = 0, sum, w, h;

            for (int x=0; x<count; x++) {
              size = sizes.get(x);
              w = size.width;
              h = size.height;
              sum = w + h;

              if (sum < 320) {
                continue;
              }

              if (minSize == null || sum < minSum) {
                minSum = sum;
                minSize = size;
              }
            }

            if (minSize != null) {
              params.setPreviewSize(minSize.width, minSize.height);
            }
          }
        }
        catch (Exception e) {
          // When the size list cannot be read, tries 176x144 and restores the previous size if the
          // camera then reports none.
          Camera.Size size = params.getPreviewSize();

          params.setPreviewSize(176, 144);
          camera.setParameters(params);
          params = camera.getParameters();

          if (params.getPreviewSize() == null) {
            params.setPreviewSize(size.width, size.height);
            camera.setParameters(params);
            params = camera.getParameters();
          }
        }

        // Chooses the supported rate closest to TARGET_FPS, and keeps the earlier rate on a tie.
        // For 15, 7 and 30 it takes 15 (distance 5), then 7 (distance 3), and keeps 7.
        try {
          Method getFrameRates = Camera.Parameters.class.getMethod("getSupportedPreviewFrameRates");
          Method setFrameRate = Camera.Parameters.class.getMethod("setPreviewFrameRate", Integer.TYPE);
          List<Integer> rates = (List<Integer>)getFrameRates.invoke(params);

          if (rates != null) {
            int cnt = rates.size();

            if (cnt > 0) {
              int fps = 0, targetFps = TARGET_FPS;

              for(int x=0; x<cnt; x++) {
                int rate = rates.get(x);

                if(fps == 0 || Math.abs(targetFps - rate) < Math.abs(targetFps - fps)) {
                  fps = rate;
                }
              }

              if (fps > 0) {
                setFrameRate.invoke(params, fps);
              }
            }
          }
        }
        catch (Exception e) {}

        params.setPreviewFormat(ImageFormat.NV21);

        light = Light.getInstance(ctx, camera);
        
        // A missing light is reported but the camera setup continues.
        if (light == null) {
          callback.onSensorError(ctx.getString(R.string.error_no_led));
        }

        // Infinity focus is set only when the camera lists it as supported.
        if (light == null || light.useFocusInfinity()) {
          try {
            Method getFocusModes = Camera.Parameters.class.getMethod("getSupportedFocusModes");
            List<String> focusModes = (List<String>)getFocusModes.invoke(params); 

            if (focusModes != null) { 
              int cnt = focusModes.size();

              for (int i=0; i<cnt; i++) {
                String focus = focusModes.get(i);

                if (focus.equals(FOCUS_MODE_INFINITY)) {
                  Method setFocusMode = Camera.Parameters.class.getMethod("setFocusMode", String.class);
                  setFocusMode.invoke(params, FOCUS_MODE_INFINITY);
                  break;
                }
              }
            }
          }
          catch (Exception e) {}
        }

        camera.setParameters(params);

        // Reset before the preview starts so initSurfaceView can tell whether frames arrived since
        // this start.
        receivedData = false;

        if (light != null) {
          light.isAvailable(); // initializes the light

          light.setSurfaceView(null);
        }

        // Reads back the size the camera accepted, which can differ from the one requested. Buffer
        // sizes and the reader use it.
        Camera.Size sizeObj = camera.getParameters().getPreviewSize();
        previewWidth = sizeObj.width;
        previewHeight = sizeObj.height;

        // Below DONUT the preview starts only in surfaceCreated with a holder, so a surface view
        // is forced.
        if (getOSVersion() < Build.VERSION_CODES.DONUT) {
            useSurfaceView = true;
        }
        else {
          startCameraPreview(null);
        }

        if (useSurfaceView) {
          surfaceInitHandler.sendEmptyMessage(0);
        }
        else if (useTimer) {
          // The 1500 ms delay lets the preview deliver frames before initSurfaceView decides and
          // stores the result.
          surfaceInitHandler.sendEmptyMessageDelayed(1, 1500);
        }
      }
    }
  }

  /**
   * When the light must start before camera init, the camera is released, the light is started,
   * and the camera is reopened with the saved parameters.
   */
  private void startCameraPreview(SurfaceHolder holder) {
    if (camera != null) {
      Camera.Parameters cam_params = null;

      if (light != null) {
        if (light.mustStartBeforeCameraInit()) {
          cam_params = camera.getParameters();
          camera.release();
        }

        light.start();

        if (light.mustStartBeforeCameraInit()) {
          camera = Camera.open();
          camera.setParameters(cam_params);
        }
      }

      if (holder != null) {
        try {
          camera.setPreviewDisplay(holder);
        }
        catch (Exception e) {}
      }
      
      // With buffered callbacks, two frame buffers circulate: onPreviewFrame hands each filled one
      // back through addBuffer.
      if (setPreviewCallback(camera, this)) {
        int bitsPerPixel = getBitsPerPixel(camera.getParameters().getPreviewFormat());
        
        // Rounds up to whole bytes per pixel. For example, 12 bits gives (12/8+1)*8 = 16, so a
        // 176x144 frame needs 176*144*16/8 = 50688 bytes.
        if (bitsPerPixel % 8 != 0) {
          bitsPerPixel = (bitsPerPixel/8+1) * 8;
        }
        
        Camera.Parameters params = camera.getParameters();
        params.setPreviewSize(previewWidth, previewHeight);
        camera.setParameters(params);
        
        int bufSize = (previewWidth * previewHeight * bitsPerPixel) / 8;
        byte[] data;
        
        data = new byte[bufSize];
        addBuffer(camera, data);
        
        data = new byte[bufSize];
        addBuffer(camera, data);
      }
      else {
        // Without buffer support the camera supplies its own frame arrays.
        camera.setPreviewCallback(this);
      }
      
      // The preview is started here unless the light reports hasCameraStart.
      if (light == null || !light.hasCameraStart()) {
        camera.startPreview();
      }
    }
  }

  @Override
  public boolean stop() {
    boolean res;
    
    if (inOperation) {
      res = false;
    }
    else {
      inOperation = true;
    
      // The view is detached on the calling thread, and the camera is released later on the worker
      // thread.
      if (surfaceView != null) {
        surfaceView.getHolder().removeCallback(this);
        surfaceViewContainer.removeView(surfaceView);

        surfaceView = null;
      }
      
      (new Thread(new Runnable() {
        public void run() {
          stopInternal();
          inOperation = false;
        }
      })).start();
      
      res = true;
    }
    
    return res;
  }
  
  private void stopInternal() {
    // A light that does not reopen the camera is released before the camera. If it reports
    // hasCameraRelease, the camera reference is dropped without being released here. Any other
    // light is released after the camera.
    boolean realLight = (light != null && !light.mustStartBeforeCameraInit());

    if (realLight && light.hasCameraRelease()) {
      camera = null;
    }

    if (realLight) {
      light.release();
      light = null;
    }

    if (camera != null) {
      camera.setPreviewCallback(null);
      camera.release();
      camera = null;
    }

    if (light != null) {
      light.release();
      light = null;
    }

    if (reader != null) {
      reader.clearData();
    }
  }

  @Override
  public boolean isRunning() {
    // Tracks whether the camera is open, so this can be true while a stop is still in progress.
    return camera != null;
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {
    if (!receivedData) {
      receivedData = true;
    }

    reader.pushData(data, previewWidth, previewHeight);
    
    // Returns the same array to the camera's queue, and does nothing when buffers are unsupported.
    addBuffer(camera, data);
  }

  /**
   * The guard keeps a second chain of delayed messages from starting.
   */
  private void startFalseRun() {
    if (!falseRun) {
      falseRun = true;
      handler.sendEmptyMessageDelayed(0, FALSE_RUN_CALLBACK_PERIOD);
    }
  }

  private void stopFalseRun() {
    falseRun = false;
  }

  /**
   * Only the timed probe passes true. It stores 0 when frames arrived on their own, and 1 when a
   * view had to be added.
   */
  private void initSurfaceView(boolean markSurfaceFlag) {
    if (camera != null) {
      if (markSurfaceFlag) {
        SharedPreferences.Editor ed = getPrefs().edit();
        ed.putInt("LIGHT_SURFACE", receivedData ? 0 : 1);
        ed.commit();
      }
      
      if (!receivedData) {
        // no preview callback, use surface view
        surfaceView = new LightSurfaceView(ctx);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1, 1);
        surfaceView.setLayoutParams(params);
        surfaceView.setSize(previewWidth, previewHeight);
        surfaceView.getHolder().addCallback(this);
        surfaceViewContainer.addView(surfaceView);
      }
    }
  }

  /**
   * Both methods are looked up before the callback is set. If either is missing, addCallbackBuffer
   * is cleared and the caller falls back to the plain callback.
   */
  private boolean setPreviewCallback(Camera camera, Camera.PreviewCallback cb) {
    boolean ret;
    
    try {
      Method m = Camera.class.getMethod("setPreviewCallbackWithBuffer", Camera.PreviewCallback.class);
      addCallbackBuffer = Camera.class.getMethod("addCallbackBuffer", byte[].class);
      m.invoke(camera, cb);
      ret = true;
    }
    catch (Exception e) {
      addCallbackBuffer = null;
      ret = false;
    }
    
    return ret;
  }

  private boolean addBuffer(Camera camera, byte[] data) {
    boolean ret;
    
    if (addCallbackBuffer == null) {
      ret = false;
    }
    else {
      try {
        addCallbackBuffer.invoke(camera, data);
        ret = true;
      }
      catch (Exception e) {
        ret = false;
      }
    }
    
    return ret;
  }

  /**
   * Uses ImageFormat.getBitsPerPixel when it exists, otherwise the bits per pixel from
   * PixelFormat's info for the same format code.
   */
  private int getBitsPerPixel(int format) {
    int ret;
    
    try {
      Class<?> imageFormat = Class.forName("android.graphics.ImageFormat");
      Method getBitsPerPixel = imageFormat.getMethod("getBitsPerPixel", int.class);
      ret = (Integer)getBitsPerPixel.invoke(null, format);
    }
    catch (Exception e) {
      PixelFormat fmt = new PixelFormat();
      PixelFormat.getPixelFormatInfo(format, fmt);
      ret = fmt.bitsPerPixel;
    }
    
    return ret;
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // Below DONUT this is where the preview starts, deferred from startInternal. Otherwise it only
    // attaches the display to the running preview.
    if (camera != null) {
      if (getOSVersion() < Build.VERSION_CODES.DONUT) {
        startCameraPreview(holder);
      }
      else {
        try {
          camera.setPreviewDisplay(holder);
        }
        catch (Exception e) {}
      }
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {}

  /**
   * Only before HONEYCOMB is the device file checked. A true result forces the surface view in
   * start().
   */
  private boolean isFlawedTegra() {
    return (Light.getOSVersion() < Build.VERSION_CODES.HONEYCOMB) ? (new File("/dev/nvhost-ctrl")).exists() : false;
  }
}
