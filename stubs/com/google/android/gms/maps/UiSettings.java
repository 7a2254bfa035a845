// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings (not served here); the
// placeholder map takes no gestures, so the setting is only kept.
package com.google.android.gms.maps;

public class UiSettings{
    private boolean gestures = true;

    public void setAllGesturesEnabled(boolean enabled){
        gestures = enabled;
    }
}
