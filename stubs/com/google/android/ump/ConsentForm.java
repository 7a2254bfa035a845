// Stand-in for the User Messaging Platform consent SDK (com.google.android.ump), which is not
// served here: no network; consent is not required, so forms are dismissed at once without error.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentForm {

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    ConsentForm() {}

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        // Shows nothing and never reports an error, unlike UMP, which displays the form.
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
    }
}
