/*
 * Base activity that sets a full-screen white RelativeLayout as content, records OS version flags
 * and routes work through a handler field, so subclasses can queue, cancel and post delayed
 * messages and runnables. Camera and body permission results come back as handler messages
 * carrying a Boolean. Location results go straight to onLocationPermission. Subclasses supply the
 * camera, message-display and location hooks. The handler is created in onCreate, so the send,
 * remove and post methods must not be called before it runs.
 */
package com.drabevik.hydra.android;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lanrano.helper.EnvInfo;
import com.lanrano.helper.HN;
import com.lanrano.helper.Res;
import com.lanrano.helper.ScreenInfo;
import com.drabevik.anchor.BaseActivity;

public abstract class CommonActivity extends BaseActivity implements HN.HNCallback{
    
    /**
     * Message codes passed as what. The two permission codes carry the grant result as a Boolean
     * obj.
     */
    public static final int HANDLER_MSG_CAMERA_OFF = 1000;
    public static final int HANDLER_MSG_HEART_READER_EVAL = 1001;
    public static final int HANDLER_MSG_CAMERA_ERROR_OPEN = 1002;
    public static final int HANDLER_MSG_UPDATE_LAST_MEASURE_TIME = 1003;
    public static final int HANDLER_MSG_REGISTER_BEAT = 2000;
    public static final int HANDLER_MSG_SET_CAMERA_PERMISSION = 3001;
    public static final int HANDLER_MSG_SET_BODY_PERMISSION = 3002;

    /**
     * Request codes matched in onRequestPermissionsResult. A result with any other code is
     * ignored.
     */
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 123;
    public static final int BODY_PERMISSION_REQUEST_CODE = 124;
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 125;

    /**
     * Static, so every instance shares them. Each onCreate rewrites them (OS version 23 and up, 21
     * and up), and they read false until the first onCreate runs.
     */
    private static boolean isMarsh, isLollipop;

    private Res res;
    private HN handler;
    
    protected RelativeLayout mainLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new HN(this);

        mainLayout = new BaseActivity.CustomContainer(this);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mainLayout.setBackgroundColor(Color.WHITE);
        setContentView(mainLayout);

        isMarsh = EnvInfo.getOSVersion() >= 23;
        isLollipop = EnvInfo.getOSVersion() >= 21;
    }

    public static boolean isMarsh(){
        return isMarsh;
    }

    public static boolean isLollipop(){
        return isLollipop;
    }

    public abstract boolean freezeUntilLayout();
    
    public abstract void setCameraOn();
    public abstract void showMsgInfo(int msgId, int timeToShow);
    public abstract void hideMsgInfo(boolean immediate);
    public abstract void hideMsgInfo(boolean immediate, boolean force);
    
    /**
     * Builds the Res on first call and reuses it afterwards. A tablet at dpi 240 gets 320, and one
     * at dpi 213 gets 260. A dpi 160 tablet gets 240 only when width plus height exceeds 1334:
     * 800+1280=2080 qualifies, 480+800=1280 does not and gets 0. Phones and any other dpi get 0.
     */
    public Res getRes(){
        // Tablets get a density override based on their screen
        if(res == null)
            res = new Res(this, EnvInfo.getOSVersion() > 4 && ScreenInfo.isTablet() ?
                         ((ScreenInfo.getDpi() == 160 && (int)(ScreenInfo.getWidth() + ScreenInfo.getHeight()) > 1334) ? 240 :
                         ((ScreenInfo.getDpi() == 213) ? 260 :
                         ((ScreenInfo.getDpi() == 240) ? 320 :
                         ((ScreenInfo.getDpi() == 320) ? 480 : 0))))
                         : 0);
        return res;
    }

    /**
     * Hands the built message to the handler with the given delay. A delay of 0 still defers the
     * work rather than running it inline.
     */
    public void sendMessagesToHandler(int what, Object obj, long delayMillis){
        handler.sendMessageDelayed(handler.obtainMessage(what, obj), delayMillis);
    }

    public void removeMessagesFromHandler(int message){
        handler.removeMessages(message);
    }

    public void postRunnableToHandler(Runnable runnable, long time){
        handler.postDelayed(runnable, time);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the first result is checked. An empty array, as with a cancelled request, counts as
        // denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        switch(requestCode){
            case CAMERA_PERMISSION_REQUEST_CODE : sendMessagesToHandler(HANDLER_MSG_SET_CAMERA_PERMISSION, granted, 0); break;
            case BODY_PERMISSION_REQUEST_CODE : sendMessagesToHandler(HANDLER_MSG_SET_BODY_PERMISSION, granted, 0); break;
            case LOCATION_PERMISSION_REQUEST_CODE : onLocationPermission(granted); break;
        }
    }

    protected abstract void onLocationPermission(boolean granted);
}
