// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor (not served
// here); the placeholder map draws markers as dots, so the image is only named.
package com.google.android.gms.maps.model;

public class BitmapDescriptor{
    final int resourceId;

    BitmapDescriptor(int resourceId){
        this.resourceId = resourceId;
    }
}
