/*
 * Abstract base for views hosted by MainActivity, giving a default margin constant and typed
 * access to that activity through the view's context.
 */
package com.drabevik.hydra.android.views;

import android.content.Context;

import com.drabevik.hydra.android.MainActivity;

public abstract class BasicView extends CommonView {

    public static final int DEFAULT_MARGIN = 24;

    // *********************************************************** //

    public BasicView(Context context) {
        super(context);
    }

    // *********************************************************** //

    public MainActivity getActivity() {
        // Throws ClassCastException when the view was built with any other context.
        return((MainActivity)getContext());
    }

    // *********************************************************** //
}
