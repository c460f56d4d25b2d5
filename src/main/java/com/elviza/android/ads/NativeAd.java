package com.elviza.android.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

/**
 * A native ad of a placement, shown in this view in the chosen template. BannerAd loads one to
 * compete with its 300x250 ad.
 */
public class NativeAd extends FrameLayout {
    private final AdLoader loader;
    private int template;
    private NativeAdListener nativeAdListener;
    private boolean destroyWhenRemoved;

    public NativeAd(Context context) {
        super(context);
        loader = new AdLoader(context);
    }

    public void setTemplate(int template) {
        this.template = template;
    }

    public void setNativeAdListener(NativeAdListener nativeAdListener) {
        this.nativeAdListener = nativeAdListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener paidEventListener) {
        loader.paidEventListener = paidEventListener;
    }

    public void loadAd(AdRequest adRequest, String placement) {
        // The template goes into the request format and is 0 unless set.
        loader.load(placement, "native?template=" + template, AdSize.NATIVE, new AdLoader.Callback() {
            @Override
            public void onLoaded(View adView) {
                // A reload replaces the previous ad view instead of adding a second one.
                removeAllViews();
                addView(adView);
                // The listener must be set before loadAd; it is called without a null check.
                nativeAdListener.onNativeAdLoaded(NativeAd.this, placement);
            }

            @Override
            public void onFailed(int errorCode) {
                nativeAdListener.onNativeAdFailed(placement, errorCode);
            }

            @Override
            public void onClicked() {
                nativeAdListener.onNativeAdClicked(placement);
            }
        });
    }

    public boolean isReady() {
        return loader.isReady();
    }

    public float getCpm() {
        return loader.getCpm();
    }

    @Nullable
    public String getWinningPartnerName() {
        return loader.getWinningPartnerName();
    }

    public void onPause() {
        loader.onPause();
    }

    public void onResume() {
        loader.onResume();
    }

    public void destroyView() {
        loader.destroy();
    }

    /**
     * Told by a banner that replaces this ad while it is shown. The banner does not destroy an ad
     * it still shows, so the ad frees itself once it is taken out of the banner.
     */
    void destroyOnceRemoved() {
        // Never cleared.
        destroyWhenRemoved = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A banner that only leaves the window still holds this ad; its parent is cleared after
        // this call when it was removed.
        if (destroyWhenRemoved) {
            // Posted so the check runs after removeView has cleared the parent. Every detach
            // checks again.
            post(() -> {
                if (getParent() == null) {
                    destroyView();
                }
            });
        }
    }
}
