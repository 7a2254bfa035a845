package com.lanrano.ads;

/**
 * One entry of the provider list: the provider class and its ad unit id. An entry without an ad
 * unit id is an empty slot.
 */
public class AdsInfo {

    /**
     * Marks the classes that may be named as providers.
     */
    public interface AdsInfoInterface {}

    public final Class<? extends AdsInfoInterface> adClass;
    public final String adUnitId;
    public final boolean isEmpty;

    public AdsInfo(Class<? extends AdsInfoInterface> adClass, String adUnitId) {
        this.adClass = adClass;
        this.adUnitId = adUnitId;
        // A null or zero-length ad unit id makes the entry an empty slot.
        this.isEmpty = adUnitId == null || adUnitId.length() == 0;
    }
}
