// Stand-in for Google Maps' com.google.android.gms.maps.model.MarkerOptions (not served here).
package com.google.android.gms.maps.model;

/**
 * Stores only icon, position and title, unlike Google Maps, which has more options.
 */
public class MarkerOptions{
    private BitmapDescriptor icon;
    private LatLng position;
    private String title;

    public MarkerOptions icon(BitmapDescriptor icon){
        this.icon = icon;
        return this;
    }

    public MarkerOptions position(LatLng position){
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title){
        this.title = title;
        return this;
    }

    public BitmapDescriptor getIcon(){
        return icon;
    }

    public LatLng getPosition(){
        return position;
    }

    public String getTitle(){
        return title;
    }
}
