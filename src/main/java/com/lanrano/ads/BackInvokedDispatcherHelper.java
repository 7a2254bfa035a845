/*
 * Returns the activity's back-invoked dispatcher, an API that exists from Android 13 (TIRAMISU)
 * onwards.
 */
package com.lanrano.ads;

import android.annotation.TargetApi;
import android.os.Build;
import android.window.OnBackInvokedDispatcher;

import com.drabevik.anchor.BaseActivity;

@TargetApi(Build.VERSION_CODES.TIRAMISU)
public final class BackInvokedDispatcherHelper {

    public static OnBackInvokedDispatcher dispatcher(BaseActivity activity) {
        return activity.getOnBackInvokedDispatcher();
    }
}
