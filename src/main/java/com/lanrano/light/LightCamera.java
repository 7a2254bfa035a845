/*
 * Drives a camera's flash as a light through the legacy Camera API. isAvailable probes the
 * parameters by reflection and on success keeps the flash and focus setters, a default focus mode
 * and a small preview size, which start, stop and the handlers then reuse. The flash is lit only
 * while a preview runs, and a preview needs a surface: setSurfaceView registers for holder
 * callbacks, and startCameraPreview does nothing until holderReady is true. Checks of Build
 * strings choose between the on and torch flash modes and decide how focus and release are
 * handled.
 */
package com.lanrano.light;

import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

import java.lang.reflect.Method;
import java.util.List;

public class LightCamera extends Light implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.AutoFocusCallback {
	private static final String
		FLASH_MODE_TORCH = "torch",
		FLASH_MODE_ON = "on",
		FLASH_MODE_OFF = "off";
	
	// use infinity if supported
	private static final String
		FOCUS_MODE_INFINITY = "infinity",
		FOCUS_MODE_AUTO = "auto"
	;
	
	/**
	 * When true, useOn always picks the on flash mode instead of torch, whatever the device checks
	 * say.
	 */
	private boolean forceOn;
	
	private Camera camera;
	private boolean isRunning;
	
	/**
	 * Found by reflection in isAvailable; setFlashMode is null when the flash mode cannot be set,
	 * and the other two stay null when unsupported.
	 */
	private Method
		setFlashMode,
		setFocusMode = null,
		cancelAutoFocus = null;
	/**
	 * Focus mode that stop restores: auto when listed, else the mode current at probe time.
	 */
	private String defaultFocusMode = null; 
	
	/**
	 * Preview size chosen in isAvailable, also passed to the surface view so both sizes match.
	 */
	private Camera.Size size = null;
	
	/**
	 * False only while waiting for an attached surface to be created; surfaceReady sets it back to
	 * true.
	 */
	private boolean holderReady = true;
	
	
	private LightSurfaceView surfaceView;
	
	/**
	 * Cache for useOn: 0 not computed yet, 1 on mode, -1 torch mode.
	 */
	private int isOnState = 0;
	
	public LightCamera(boolean forceOn, Camera cam) {
		this.forceOn = forceOn;
		camera = cam;
	}
	
	/**
	 * Returns 1 when the flash can be driven and 2 otherwise; any exception, reflection errors
	 * included, ends in 2.
	 */
	@Override
	public int isAvailable() {
		if (skipDevice())
			return 2;
		
		if (camera == null)
			return 2;
		
		try {
			final Camera cam = camera;
			
			Camera.Parameters params = cam.getParameters();
			
			
			List<String> modes;
			Method m, gsfm = Camera.Parameters.class.getMethod("getSupportedFlashModes");
			modes = (List<String>) gsfm.invoke(params);
			if (modes == null)
				return 2;
			
			setFlashMode = Camera.Parameters.class.getMethod("setFlashMode", String.class);
			try {
				final int cnt = modes.size();
				boolean hasFlashMode = false;
				// checkMode is on or torch, as useOn decides, and must be in the supported list
				// unless forceTorchMode applies.
				final String checkMode = getFlashMode();
				for (int x = 0; x < cnt; x++) {
					if (modes.get(x).equals(checkMode)) {
						hasFlashMode = true;
						break;
					}
				}
				
				if (!hasFlashMode) {
					// Forced torch is set once and switched off again; if the camera rejects it,
					// the catch clears setFlashMode and the result is 2.
					if (forceTorchMode()) {
						setFlashMode.invoke(params, checkMode);
						cam.setParameters(params);
						setFlashMode.invoke(params, FLASH_MODE_OFF);
						cam.setParameters(params);
					} else {
						setFlashMode = null;
					}
				}
			} catch (Exception e) {
				setFlashMode = null;
			}
			
			 if (setFlashMode != null) {
				 // look for focus-mode
				 if (useFocusInfinity()) {
					 try {
						 Method fm = Camera.Parameters.class.getMethod("getSupportedFocusModes");
						 modes = (List<String>) fm.invoke(params);
						 if (modes != null) {
							 final int cnt = modes.size();
							 for (int x = 0; x < cnt; x++) {
								 final String mode = modes.get(x);
								 
								 // The whole list is scanned, so infinity support and an auto
								 // default can both be found in one pass.
								 if (mode.equals(FOCUS_MODE_INFINITY))
									 setFocusMode = Camera.Parameters.class.getMethod("setFocusMode", String.class);
								 else if (mode.equals(FOCUS_MODE_AUTO))
									 defaultFocusMode = FOCUS_MODE_AUTO;
							 }
						 }
					 } catch (Exception e) {
						 setFocusMode = null;
					 }
					
					 // Without auto in the list, the mode current at probe time becomes the one
					 // stop restores.
					 if (setFocusMode != null && defaultFocusMode == null) {
						 try {
							 Method fm = Camera.Parameters.class.getMethod("getFocusMode");
							 defaultFocusMode = (String)fm.invoke(params);
						 } catch (Exception e) {
						 }
					 }
				 }
					
				 // pick the smallest preview size of at least 320 (width + height)
				 if (!isDroidBroken()) {
					 m = Camera.Parameters.class.getMethod("getSupportedPreviewSizes");
					 List<Camera.Size> sizes = (List<Camera.Size>)m.invoke(params);
					 if (sizes != null) {
						 final int cnt = sizes.size();
						 for (int x = 0; x < cnt; x++) {
							 Camera.Size checkSize = sizes.get(x);
							 int checkSizeSum = checkSize.width + checkSize.height;
							 // The first size seeds the choice, and only a smaller sum of at least
							 // 320 replaces it. Example: 640x480, 176x144, 320x240 have sums 1120,
							 // 320 and 560, so 176x144 is kept. A first entry with a sum under 320
							 // is never replaced.
							 if (size == null || (checkSizeSum < size.width + size.height && checkSizeSum >= 320))
								 size = checkSize;
						 }
					 }
				 }
				 
				 try {
					 cancelAutoFocus = Camera.class.getMethod("cancelAutoFocus");
				 } catch (Exception e) {
				 }
				 
				 // Falls back to the current preview size, so size is set whenever 1 is returned.
				 if (size == null)
					 size = cam.getParameters().getPreviewSize();
				 
				 camera = cam;
				 return 1;
			 }
		} catch (Exception e) {
		}
		
		return 2;
	}
	
	@Override
	public boolean usesSurfaceView() {
		return true;
	}
	
	@Override
	public boolean hasCameraStart() {
		return true;
	}
	
	@Override
	public boolean hasCameraRelease() {
		return true;
	}
	
	@Override
	public boolean isOn() {
		return isRunning;
	}
	
	@Override
	public void start() {
		super.start();
		// The probe is rerun on every start; isRunning is set first so that a surface ready later
		// still starts the preview through surfaceReady.
		if (isAvailable() == 1 && !isRunning) {
			isRunning = true;
			startCameraPreview();
		}
	}
	
	@Override
	public void stop() {
		if (isRunning && camera != null) {
			// Cleared first so that pending autoFocusContinueHandler messages do nothing and
			// autoFocusStopHandler may release.
			isRunning = false;
			
			super.stop();
			
			Camera.Parameters params;
			try {
				params = camera.getParameters();
			} catch (Exception e) {
				return;
			}
			
			try {
				// Where the continue workaround applies, the flash mode is set back to on rather
				// than off, and focus returns to defaultFocusMode.
				if (useAutoFocusContinue())
					setFlashMode.invoke(params, getFlashMode());
				else
					setFlashMode.invoke(params, FLASH_MODE_OFF);
				
				if (setFocusMode != null && defaultFocusMode != null)
					setFocusMode.invoke(params, defaultFocusMode);
				
				camera.setParameters(params);
			} catch (Exception e) {
			}
			
			// On the devices matched by useAutoFocusStop the preview keeps running and a focus
			// pass runs instead; otherwise autofocus is cancelled in on mode and the preview
			// stopped.
			if (useAutoFocusStop()) {
				camera.autoFocus(this);
			} else {
				if (cancelAutoFocus != null && useOn()) {
					try {
						cancelAutoFocus.invoke(camera);
					} catch (Exception e) {
					}
				}
				camera.stopPreview();
			}
		}
	}
	
	@Override
	public void release() {
		stop();
		
		if (camera != null) {
			// Here release waits 50 ms through autoFocusStopHandler, which frees the camera only
			// if the light was not restarted meanwhile.
			if (useAutoFocusStop()) {
				autoFocusStopHandler.sendEmptyMessageDelayed(1, 50);
			} else {
				camera.release();
				camera = null;
			}
		}
	}
	
	@Override
	public void setSurfaceView(LightSurfaceView newSurfaceView) {
		// On the device matched by isStreak the surface is ignored and the preview may start at
		// once.
		if (isStreak()) {
			surfaceReady();
		} else {
			// Passing the same view again does nothing, which avoids registering the callback
			// twice.
			if (newSurfaceView == surfaceView)
				return;
			
			if (surfaceView != null)
				surfaceView.getHolder().removeCallback(this);
			
			surfaceView = newSurfaceView;
			
			if (newSurfaceView == null) {
				surfaceReady();
			} else {
				// Until surfaceCreated fires, startCameraPreview returns early.
				holderReady = false;
				SurfaceHolder holder = surfaceView.getHolder();
				if (size != null)
					surfaceView.setSize(size.width, size.height);
				holder.addCallback(this);
			}
		}
	}
	
	private void startCameraPreview() {
		if (camera == null || !holderReady)
			return;

		if (surfaceView != null)
			camera.stopPreview();
		
		Camera.Parameters params = camera.getParameters();
		if (size != null)
			params.setPreviewSize(size.width, size.height);
		try {
			setFlashMode.invoke(params, getFlashMode());
			if (setFocusMode != null)
				setFocusMode.invoke(params, FOCUS_MODE_INFINITY);
			camera.setParameters(params);
		} catch (Exception e) {
		}
		
		if (surfaceView != null) {
			try {
				// The display is cleared before startPreview and the holder attached after it; a
				// failure of either step is ignored.
				camera.setPreviewDisplay(null);
			} catch (Exception e) {
			}
		}
		
		camera.startPreview();
		
		if (surfaceView != null) {
			try {
				camera.setPreviewDisplay(surfaceView.getHolder());
			} catch (Exception e) {
			}
		}
		
		// In on mode a focus pass is triggered, and where the continue workaround applies
		// autoFocusContinueHandler switches the flash off 100 ms later.
		if (useOn()) {
			camera.autoFocus(this);
			if (useAutoFocusContinue())
				autoFocusContinueHandler.sendEmptyMessageDelayed(0, 100);
		}
	}
	
	private String getFlashMode() {
		return useOn() ? FLASH_MODE_ON : FLASH_MODE_TORCH;
	}
	
	/**
	 * Marks the holder ready and starts the preview if start ran while waiting for the surface.
	 */
	private void surfaceReady() {
		holderReady = true;
		if (camera != null) {
			try {
				if (isRunning)
					startCameraPreview();
			} catch (Exception e) {
			}
		}
	}
	
	public void onPreviewFrame(byte[] data, Camera camera) {
	}
	
	public void onAutoFocus(boolean success, Camera camera) {
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady();
	}
	
	public void surfaceDestroyed(SurfaceHolder holder) {
		// With holderReady false, startCameraPreview skips until a new surface is created.
		holderReady = false;
		
		if (camera == null)
			return;
	}
	
	private Handler autoFocusContinueHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			// Both handlers run on the main looper; a message arriving after stop or release finds
			// the guard and returns.
			if (camera == null || !isRunning)
				return;
			
			Camera.Parameters params = camera.getParameters();
			
			try {
				setFlashMode.invoke(params, LightCamera.FLASH_MODE_OFF);
				camera.setParameters(params);
			} catch (Exception e) {
			}
		}
	};
	
	private Handler autoFocusStopHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (camera == null || isRunning)
				return;
			
			camera.release();
			camera = null;
		}
	};
	
	private boolean isDroidBroken() {
		return false;
	}
	
	private boolean isStreak() {
		return Build.DEVICE.equals("qsd8250_surf") && getOSVersion() < 8;
	}
	
	/**
	 * These device checks compare Build fields with fixed strings and feed useOn and the
	 * workaround checks.
	 */
	private boolean isGalaxyTab() {
		final String d = Build.DEVICE;
		
		return
			Build.MODEL.equals("GALAXY_Tab")				||
			Build.PRODUCT.equals("GALAXY_Tab")				||
			d.contains("GT-P1000")							||
			d.contains("GT-P1010")							||
			d.contains("SHW-M180")							||
			d.equals("SCH-I800")							||
			d.equals("SPH-P100")							||
			d.equals("SGH-I987")							||
			d.equals("SC-01C")								||
			d.equals("SGH-T849")
		;
	}
	
	private boolean isGalaxyS() {
		final String d = Build.DEVICE;
		
		return
			d.equals("SPH-D700")							||
			d.equals("SCH-I400")							||
			d.equals("SCH-I500")							||
			d.equals("SCH-I510")							||
			d.equals("SCH-I909")							||
			d.equals("SGH-I997")
		;
	}
	
	private boolean isAlly() {
		final String d = Build.DEVICE, m = Build.MODEL;
		
		return
			d.contains("aloha")								||
			d.equalsIgnoreCase("apex")						||
			d.equals("US740")								||
			m.equalsIgnoreCase("apex")						||
			m.equals("US740")
		;
	}
	
	private boolean isLG() {
		final String m = Build.MODEL;
			
		return m.equals("VS910 4G")
		;
	}
	
	
	private boolean useOn() {
		// forceOn is tested before the cache; otherwise the device checks run once and their
		// result is kept in isOnState.
		if (forceOn || isOnState == 1)
			return true;
		
		if (isOnState == -1)
			return false;
		
		boolean isOn = false;
		final String model = Build.MODEL;
		
		isOn = isGalaxyTab() || isAlly() || isLG() || model.equals("T-01C") || (model.equals("IS04") && Light.getManufacturer().equals("TOSHIBA"));

		isOnState = isOn ? 1 : -1;
		return isOn;
	}
	
	private boolean skipDevice() {
		final String model = Build.MODEL;
		
		return
			model.equals("MB525")						||
			model.equalsIgnoreCase("milestone")			||
			model.equals("XT701")						||
			model.equals("XT711")						||
			model.equals("XT720")						||
			model.equals("MB300")						||
			model.equals("ME600")
		;
	}
	
	/**
	 * Torch is forced only outside on mode and only for devices in the isGalaxyS list.
	 */
	private boolean forceTorchMode() {
		if (useOn())
			return false;
		
		return isGalaxyS();
	}
	
	/**
	 * Applies only in on mode and only when the manufacturer matches a fixed string, ignoring
	 * case.
	 */
	private boolean useAutoFocusContinue() {
		if (!useOn())
			return false;
		
		return Light.getManufacturer().equalsIgnoreCase("samsung");
	}
	
	private boolean useAutoFocusStop() {
		if (!useOn())
			return false;
		
		return isAlly();
	}
	
	/**
	 * Infinity focus is turned off for devices matched by isLG; every other device gets Light's
	 * answer.
	 */
	public boolean useFocusInfinity() {
		if (isLG())
			return false;
		
		return super.useFocusInfinity();
	}
}
