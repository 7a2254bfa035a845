/*
 * Shows the page at PRIVACY_POLICY_URL in a full-screen WebView inside a RelativeLayout. The
 * WebView's margins keep it clear of system bars and display cutouts on API level S and up, plus a
 * fixed gap on every side. On those versions an insets listener recomputes the margins whenever
 * new insets arrive. The view-stack hooks required by BaseActivity return empty values because the
 * content is built directly in onCreate.
 */
package com.drabevik.hydra.android;

import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.lanrano.helper.ScreenInfo;
import com.drabevik.anchor.BaseActivity;
import com.drabevik.anchor.BaseView;

public class PermissionsRationaleActivity extends BaseActivity {
    
    private static final String PRIVACY_POLICY_URL = "https://www.app-vendor.example/privacypolicy.html";
    private RelativeLayout mainLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainLayout = new BaseActivity.CustomContainer(this);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                              ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(mainLayout);
        
        WebView web = new WebView(this);
        // Called with true only here, so the insets listener is attached exactly once.
        updateWebViewParams(web, true);
        web.getSettings().setJavaScriptEnabled(true);
        web.loadUrl(PRIVACY_POLICY_URL);

        mainLayout.addView(web);
    }

    /**
     * The view-stack hooks are unused here and return empty values: no initial view, no bundle, an
     * empty hierarchy and no views.
     */
    @Override
    public int getInitialView(Bundle intentExtras) { return 0; }

    @Override
    public Bundle getInitialBundle(Bundle intentExtras) {return null;}

    @Override
    protected int[] getViewsHierarchy() { return new int[0]; }

    @Override
    protected BaseView getBaseView(int viewTypeId) { return null; }

    @Override
    protected int getMaxBranchViewCount() { return 0; }

    @Override
    protected void onFirstInit(int initialViewTypeId, Bundle initialBundle) {}
    
    private void updateWebViewParams(final WebView webView, boolean addListener){
        // Fresh params on each call, so the gap below is added to the insets once rather than
        // piling up across repeated calls.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Below API level S only the fixed gap is applied.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            Window window = getWindow();
            if(window != null){
                View decorView = window.getDecorView();
                // Insets can be null, as before the window is attached. Then only the gap applies
                // until the listener recomputes.
                WindowInsets insets = decorView.getRootWindowInsets();
                if(insets != null) {
                    Insets system = insets.getInsets(WindowInsets.Type.tappableElement());

                    DisplayCutout cutout = insets.getDisplayCutout();
                    if (cutout != null) {
                        // Each side takes the larger of the tappable-element inset and the
                        // cutout's safe inset, e.g. a top inset of 24 and a cutout top of 80 gives
                        // 80.
                        params.leftMargin = Math.max(system.left, cutout.getSafeInsetLeft());
                        params.topMargin = Math.max(system.top, cutout.getSafeInsetTop());
                        params.rightMargin = Math.max(system.right, cutout.getSafeInsetRight());
                        params.bottomMargin = Math.max(system.bottom, cutout.getSafeInsetBottom());
                    } else {
                        params.leftMargin = system.left;
                        params.topMargin = system.top;
                        params.rightMargin = system.right;
                        params.bottomMargin = system.bottom;
                    }
                }
            }

            if(addListener){
                webView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                        // Recomputes with false so no second listener is set, and passes the
                        // insets on as received.
                        updateWebViewParams(webView, false);
                        return windowInsets;
                    }
                });
            }
        }

        // ScreenInfo.s(15) is added on all four sides after the insets.
        int gap = ScreenInfo.s(15);

        params.leftMargin += gap;
        params.topMargin += gap;
        params.rightMargin += gap;
        params.bottomMargin += gap;

        webView.setLayoutParams(params);
    }
}
