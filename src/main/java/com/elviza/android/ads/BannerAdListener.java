package com.elviza.android.ads;

import android.view.View;

/**
 * Hears a BannerAd's ad. The view is the BannerAd or the ad's own view, and null on failure.
 */
public interface BannerAdListener {
    void onBannerAdLoaded(View view, String placement);

    void onBannerAdFailed(View view, String placement, int errorCode);

    /**
     * For an LVDOBannerAd, the close follows on the first resume after a click.
     */
    void onBannerAdClicked(View view, String placement);

    void onBannerAdClosed(View view, String placement);
}
