package com.elviza.android.ads;

public interface OnBannerAdSizeChangedListener {
    /**
     * @param isNativeAd true while a native ad shows, in the size AdSize.NATIVE
     */
    void onBannerAdSizeChanged(AdSize adSize, boolean isNativeAd);
}
