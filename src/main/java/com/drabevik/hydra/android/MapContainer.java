/*
 * Wraps a MapView that shows one measurement's position as a fixed, non-interactive map with a pin
 * titled by its bpm. The owner must forward onPause, onResume and onDestroy. isLive keeps the
 * MapView's resume and pause calls paired. isPaused records the owner's last state, so the
 * asynchronous map-ready callback resumes the map only when the owner has not paused it.
 */
package com.drabevik.hydra.android;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.drabevik.hydra.android.db.dao.MeasurementW;

@SuppressWarnings({"ResultOfMethodCallIgnored"})
public class MapContainer extends FrameLayout {
    
    private MapView map;
    private boolean isLive;
    // Last state set by the owner. The map-ready callback reads it to decide whether to resume the
    // map itself.
    private boolean isPaused;

    public MapContainer(final Context ctx, Bundle savedInstance, final MeasurementW data) {
        super(ctx);

        map = new MapView(getContext());
        map.onCreate(savedInstance);
        map.getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap googleMap) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                // With gestures off, the map stays at zoom 15 on the pin. The title joins the bpm
                // number and the bpm string, e.g. 72 followed by that text.
                googleMap.getUiSettings().setAllGesturesEnabled(false);

                LatLng position = new LatLng(data.getLatitude(), data.getLongitude());
                googleMap.addMarker(new MarkerOptions()
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin))
                                        .position(position)
                                        .title(data.getBpm() + ctx.getString(R.string.bpm)));
                 googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));

                 // The isLive flag makes this harmless if the owner has already resumed the map; a
                 // map the owner has paused waits for the owner's onResume.
                 if(!isPaused)
                     onResume();
            }
        });

        map.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(map);
    }

    public void onPause(){
        isPaused = true;
        if(isLive){
            isLive = false;

            if(map != null)
                map.onPause();
        }
    }

    public void onDestroy(){
        // After this, onPause and onResume still update the flags but no longer touch the map.
        if(map != null){
            map.onDestroy();
            map = null;
        }
    }

    public void onResume(){
        isPaused = false;
        if(!isLive){
            isLive = true;
            if(map != null)
                map.onResume();
        }
    }

    public static boolean hasMaps(Context ctx){
        return true;
    }

}
