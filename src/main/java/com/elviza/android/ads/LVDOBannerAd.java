package com.elviza.android.ads;

import android.content.Context;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * One banner ad of a placement and size, fetched from the ad server. It is not a view: its
 * listener is handed the ad's view to show.
 */
class LVDOBannerAd {
    private final AdLoader loader;
    private AdSize adSize;
    private LVDOBannerAdListener adListener;
    private String placement;
    private boolean clicked;

    LVDOBannerAd(Context context) {
        // One loader for the ad's life. After destroyView no load reports anything.
        loader = new AdLoader(context);
    }

    LVDOBannerAd(Context context, AdSize adSize, LVDOBannerAdListener adListener) {
        this(context);
        this.adSize = adSize;
        this.adListener = adListener;
    }

    void setAdListener(LVDOBannerAdListener adListener) {
        this.adListener = adListener;
    }

    void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /** Sets the listener told the placement's mediation config before the ad is reported. */
    void setConfigListener(ConfigListener configListener) {
        loader.configListener = configListener;
    }

    void setOnPaidEventListener(OnPaidEventListener paidEventListener) {
        loader.paidEventListener = paidEventListener;
    }

    void loadAd(AdRequest adRequest, String placement) {
        this.placement = placement;
        // setAdSize and an ad listener must be set before loadAd. The format for 300x250 is
        // "300x250".
        loader.load(placement, adSize.getWidth() + "x" + adSize.getHeight(), adSize, new AdLoader.Callback() {
            @Override
            public void onLoaded(View adView) {
                adListener.onBannerAdLoaded(adView, placement);
            }

            @Override
            public void onFailed(int errorCode) {
                adListener.onBannerAdFailed(null, placement, errorCode);
            }

            @Override
            public void onClicked() {
                // Marks that the next onResume reports a close.
                clicked = true;
                adListener.onBannerAdClicked(loader.adView, placement);
            }
        });
    }

    boolean isReady() {
        return loader.isReady();
    }

    /** The loaded ad's CPM, 0 without one. */
    float getCpm() {
        return loader.getCpm();
    }

    /** True for an adaptive ad, while the app shows adaptive banners. */
    boolean isAdaptive() {
        // False when no ad is loaded.
        return ElvizaStateData.showAdaptiveBannerAds && loader.loaded != null && loader.loaded.isAdaptive();
    }

    @Nullable
    String getWinningPartnerName() {
        return loader.getWinningPartnerName();
    }

    /** The config's refresh interval, 0 before any config. */
    int getBannerAdRefreshSeconds() {
        return loader.config != null ? loader.config.getRefreshSeconds() : 0;
    }

    void onPause() {
        loader.onPause();
    }

    /** The first resume after a click is the return from the ad, its close. */
    void onResume() {
        loader.onResume();
        if (clicked) {
            clicked = false;
            // adView is null once the loader is destroyed.
            adListener.onBannerAdClosed(loader.adView, placement);
        }
    }

    void destroyView() {
        loader.destroy();
    }
}
