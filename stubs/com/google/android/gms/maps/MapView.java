// Stand-in for Google Maps' com.google.android.gms.maps.MapView (not served here): a plain light
// green placeholder with each marker drawn as a dot and its title, placed around the camera
// target at the camera's zoom (256 px world, no projection).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapView extends FrameLayout{
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context){
        super(context);
        setWillNotDraw(false);
        setBackgroundColor(0xffd4ebc4);
        paint.setTextSize(12*context.getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Lifecycle calls do nothing here; Google Maps' MapView needs them forwarded to load and
     * release the map.
     */
    public void onCreate(Bundle savedInstanceState){
    }

    public void onResume(){
    }

    public void onPause(){
    }

    public void onDestroy(){
    }

    public void getMapAsync(final OnMapReadyCallback callback){
        new Handler(Looper.getMainLooper()).post(new Runnable(){
            @Override
            public void run(){
                callback.onMapReady(map);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas){
        final CameraPosition cam = map.getCameraPosition();
        // Linear degrees-to-pixels scale, not Google Maps' Web Mercator, so latitude is spaced
        // like longitude.
        final double pxPerDegree = 256*Math.pow(2, cam.zoom)/360;
        final float r = paint.getTextSize()/2;
        for(MarkerOptions m : map.getMarkers()){
            final float x = (float) (getWidth()/2f
                    + (m.getPosition().longitude - cam.target.longitude)*pxPerDegree);
            final float y = (float) (getHeight()/2f
                    - (m.getPosition().latitude - cam.target.latitude)*pxPerDegree);
            paint.setColor(Color.RED);
            canvas.drawCircle(x, y, r, paint);
            if(m.getTitle()!=null){
                paint.setColor(Color.DKGRAY);
                canvas.drawText(m.getTitle(), x + 2*r, y + r, paint);
            }
        }
    }
}
