/*
 * Adapts the AdColony mediation network to the shared ad base class, passing the
 * non-personalized-ads flag into the mediation adapter's GDPR app options.
 */
package com.lanrano.ads;

import android.content.Context;
import android.os.Handler;

import com.adcolony.sdk.AdColonyAppOptions;
import com.google.ads.mediation.adcolony.AdColonyMediationAdapter;

public class AdColony extends BaseAd {

    public AdColony(Context context, AdsInfo adsInfo, Handler handler) {
        super(context, adsInfo, handler);
    }

    @Override
    public void setNPA(boolean npa) {
        AdColonyAppOptions ad_options = AdColonyMediationAdapter.getAppOptions();
        ad_options.setPrivacyFrameworkRequired("GDPR", true);
        // Maps npa true to consent "0" and false to "1".
        ad_options.setPrivacyConsentString("GDPR", npa ? "0" : "1");
    }

    @Override
    public boolean isAvailable() {
        // Always reports true, without asking the AdColony SDK.
        return true;
    }
}
