/*
 * Shows the order an app uses the SDK in. It initialises first, then creates a BannerAd and sets
 * its size and listener. It then places the banner as the content view and loads the "native-wins"
 * placement last. The load and failure callbacks set answered so that a caller can poll for the
 * end of the load. The pause and resume lifecycle calls are forwarded to the banner.
 */
package com.elviza.android.ads.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.elviza.android.ads.AdRequest;
import com.elviza.android.ads.AdSize;
import com.elviza.android.ads.BannerAd;
import com.elviza.android.ads.BannerAdListener;
import com.elviza.android.ads.ElviZaAds;

/**
 * An app's part: it initialises the SDK, puts a 300x250 banner in its content view and loads a
 * placement of the ad server stand-in, printing each callback and the ad shown.
 */
public class ExampleActivity extends Activity {
    private BannerAd banner;
    /**
     * Package-private so a runner in this package can poll it. It becomes true on either a load or
     * a failure, and never on a click or a close.
     */
    boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ElviZaAds.init(this, "stub-app");
        banner = new BannerAd(this);
        banner.setAdSize(AdSize.MEDIUM_RECTANGLE_300_250);
        banner.setBannerAdListener(new BannerAdListener() {
            @Override
            public void onBannerAdLoaded(View view, String placement) {
                // The winning partner, CPM and native flag are read inside the load callback, once
                // the result is known.
                System.out.println("onBannerAdLoaded " + placement + ": " + banner.getWinningPartnerName()
                        + ", CPM " + banner.getCpm() + (banner.isNativeAd() ? ", native ad" : ", banner ad"));
                answered = true;
            }

            @Override
            public void onBannerAdFailed(View view, String placement, int errorCode) {
                System.out.println("onBannerAdFailed " + placement + ": " + errorCode);
                // A failure also ends the wait, so a polling caller does not block until it times
                // out.
                answered = true;
            }

            @Override
            public void onBannerAdClicked(View view, String placement) {
                System.out.println("onBannerAdClicked " + placement);
            }

            @Override
            public void onBannerAdClosed(View view, String placement) {
                System.out.println("onBannerAdClosed " + placement);
            }
        });
        setContentView(banner);
        // loadAd comes after the listener and size are set and the view is attached, so the
        // callbacks have a listener to reach.
        banner.loadAd(new AdRequest(this), "native-wins");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards the pause to the banner.
        banner.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the resume to the banner.
        banner.onResume();
    }
}
