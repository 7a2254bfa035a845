// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (not served here): keeps the
// markers and camera position it is given and redraws its placeholder MapView.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap{
    public static final int MAP_TYPE_NORMAL = 1;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<MarkerOptions> markers = new ArrayList<>();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0);
    private int mapType = MAP_TYPE_NORMAL;

    GoogleMap(MapView view){
        this.view = view;
    }

    public void setMapType(int type){
        mapType = type;
    }

    public UiSettings getUiSettings(){
        return uiSettings;
    }

    /**
     * Returns nothing here; the real map returns the Marker.
     */
    public void addMarker(MarkerOptions options){
        markers.add(options);
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update){
        camera = update.position;
        view.invalidate();
    }

    public CameraPosition getCameraPosition(){
        return camera;
    }

    /** Stand-in only: the markers added so far. */
    public List<MarkerOptions> getMarkers(){
        return markers;
    }
}
