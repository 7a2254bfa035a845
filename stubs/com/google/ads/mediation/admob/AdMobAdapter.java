// Stand-in for the AdMob adapter of the Google Mobile Ads SDK, which is not served here: it only
// keys the network extras of a request.
package com.google.ads.mediation.admob;

public class AdMobAdapter {}
