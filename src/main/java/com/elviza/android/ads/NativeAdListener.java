/*
 * Hears a NativeAd on the main thread. onNativeAdLoaded receives the NativeAd view itself.
 */
package com.elviza.android.ads;

import android.view.View;

public interface NativeAdListener {
    void onNativeAdLoaded(View nativeAdView, String placement);

    void onNativeAdFailed(String placement, int errorCode);

    void onNativeAdClicked(String placement);
}
