/*
 * Feeds device locations to a HeartBeatLocationListener from the GPS, network and passive
 * providers. Callbacks run on a dedicated background thread rather than the caller's.
 * startLocating registers with each provider found at construction, and when GPS and network are
 * both switched off it also shows a dialog leading to the location settings. stopLocating
 * unregisters. onDestroy stops, ends the thread and drops the LocationManager, after which
 * startLocating does nothing. isLive keeps start and stop from running twice in a row.
 */
package com.drabevik.hydra.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;

@SuppressWarnings({"MissingPermission", "ResultOfMethodCallIgnored"})
public class HeartBeatLocationProvider implements LocationListener {
    
    private static final long MIN_UPDATE_INTERVAL_MS = 1000L;
    private final Context ctx;
    private boolean isLive;
    // Passed to onLocationError when none of the three providers existed at construction.
    public static final int LOCATION_ERROR_NO_PROVIDER = 1;
    private HeartBeatLocationListener listener;
    private LocationManager locationManager;
    // Looked up once in the constructor. A null entry is skipped by startLocating for the life of
    // the object.
    private LocationProvider gpsProvider, networkProvider, passiveProvider;
    // Its looper receives every location callback, so onLocationChanged and the listener run on
    // this thread, not the UI thread.
    private HandlerThread hThread;
    
    public interface HeartBeatLocationListener{
        void onNewLocation(Location location);
        void onLocationError(int error);
    }
    
    public HeartBeatLocationProvider(Context ctx, HeartBeatLocationListener listener){
        this.ctx = ctx;
        this.listener = listener;
        locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        gpsProvider = locationManager.getProvider(LocationManager.GPS_PROVIDER);
        networkProvider = locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
        passiveProvider = locationManager.getProvider(LocationManager.PASSIVE_PROVIDER);
        
        hThread = new HandlerThread("HB locator");
        hThread.start();
        new Handler(hThread.getLooper());
    }

    public void startLocating(){
        // Returns early if locating has already started, or after onDestroy has cleared
        // locationManager.
        if(isLive || locationManager == null) return;
        isLive = true;
        // The dialog only prompts. Registration below goes ahead whether or not the user enables
        // anything.
        checkProviders();

        // Each provider reports no more often than every MIN_UPDATE_INTERVAL_MS and only after at
        // least 1 metre of movement.
        if(hasLocationProvider()){
            if(gpsProvider != null)
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_UPDATE_INTERVAL_MS, 1, this, hThread.getLooper());
            if(networkProvider != null)
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_UPDATE_INTERVAL_MS, 1, this, hThread.getLooper());
            if(passiveProvider != null)
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, MIN_UPDATE_INTERVAL_MS, 1, this, hThread.getLooper());
        }else if(listener != null)
            listener.onLocationError(LOCATION_ERROR_NO_PROVIDER);
    }
    
    public void stopLocating(){
        if(!isLive) return;
        isLive = false;
        // One call unregisters this listener from every provider it was added to.
        locationManager.removeUpdates(this);
    }
    
    public void onDestroy(){
        if(isLive)
            stopLocating();

        // Quitting the looper ends the background thread, so this object cannot deliver locations
        // again.
        Looper looper = hThread.getLooper();
        if(looper != null) looper.quit();

        locationManager = null;
    }
    
    public boolean hasLocationProvider(){
        return gpsProvider != null || networkProvider != null || passiveProvider != null;
    }

    @Override
    public void onProviderDisabled(String s) {}

    @Override
    public void onProviderEnabled(String s) {}

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {}

    @Override
    public void onLocationChanged(Location location) {
        if(listener != null)
            listener.onNewLocation(location);
    }
    
    // Checks only for the location hardware feature, independent of providers or permissions.
    public static boolean hasLocationCapabilities(Context ctx){
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
    }

    private void checkProviders(){
        if(locationManager != null){
            // Only GPS and network are checked, so an enabled passive provider alone does not
            // prevent the dialog.
            if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
               !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){

                AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
                alert.setTitle(ctx.getString(R.string.location));
                alert.setMessage(ctx.getString(R.string.location_permission_explanation, ctx.getString(R.string.app_name)));
                // The positive button opens the system location settings screen through ctx, which
                // is also the dialog's context.
                alert.setPositiveButton(ctx.getString(R.string.enable), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        ctx.startActivity(intent);
                    }
                });

                alert.setNegativeButton(ctx.getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                alert.create().show();
            }
        }
    }


}
