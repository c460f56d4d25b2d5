/*
 * Robolectric tests of BannerAd, run against AdServerStub, where each placement name chosen leads
 * to a different outcome: a plain ad, no fill, a winning native ad, a tie, or a backfill. Calls
 * reaching the BannerAdListener are recorded as strings and compared as lists. Because AdLoader
 * fetches on its own thread and posts back, the tests drive the main looper until an event
 * arrives. Refresh timing is driven by advancing the main looper's clock, with a short real sleep
 * for the network answer.
 */
package com.elviza.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.AdServerStub;

@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {
    /**
     * load clears this list before each request, so a test compares only the events of its latest
     * load.
     */
    private final List<String> events = new ArrayList<>();
    private final BannerAdListener listener = new BannerAdListener() {
        @Override
        public void onBannerAdLoaded(View view, String placement) {
            events.add("loaded " + placement);
        }

        @Override
        public void onBannerAdFailed(View view, String placement, int errorCode) {
            events.add("failed " + placement + " " + errorCode);
        }

        @Override
        public void onBannerAdClicked(View view, String placement) {
            events.add("clicked " + placement);
        }

        @Override
        public void onBannerAdClosed(View view, String placement) {
            events.add("closed " + placement);
        }
    };
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        AdServerStub.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ElviZaAds.init(activity, "stub-app");
    }

    /**
     * The automated test mode, adaptive banners and the app-wide paid listener are static settings
     * that would outlive the test, so each one is reset here.
     */
    @After
    public void tearDown() {
        ElviZaAds.setAutomatedTestMode(null);
        ElviZaAds.showAdaptiveBannerAdsWhenAvailable(false);
        ElviZaAds.setOnPaidEventListener(null);
    }

    /** A 300x250 banner in the activity's content view. */
    private BannerAd mrecBanner() {
        BannerAd banner = new BannerAd(activity);
        banner.setAdSize(AdSize.MEDIUM_RECTANGLE_300_250);
        banner.setBannerAdListener(listener);
        // Setting the banner as content view attaches it to the window. The paid events and the
        // refresh countdown in these tests depend on that.
        activity.setContentView(banner);
        return banner;
    }

    private void load(BannerAd banner, String placement) {
        // The list is cleared first, so the wait below ends on this load's first event and not on
        // one left over from before.
        events.clear();
        banner.loadAd(new AdRequest(activity), placement);
        // The answer comes from a background thread, so the looper is driven until the listener
        // has heard something.
        MainLooper.idleUntil(() -> !events.isEmpty());
    }

    /** Lets the refresh countdown run, then leaves time for an ad server answer to arrive. */
    private static void idleFor(int seconds) throws InterruptedException {
        // Advancing the clock runs the delayed refresh tasks. The sleep gives the fetch they start
        // time to finish and post its result, which the last idle then delivers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void xmlAttributesSetPlacementAndSizeAndLoadAtOnce() throws Exception {
        // With a placement but no size attribute, the banner keeps its 320x50 default and reports
        // nothing, even after the looper is idled.
        AttributeSet noSize = Robolectric.buildAttributeSet().addAttribute(R.attr.ElviZaAdPlacement, "plain").build();
        BannerAd waiting = new BannerAd(activity, noSize);
        waiting.setBannerAdListener(listener);
        idleFor(0);
        assertSame(AdSize.BANNER_320_50, waiting.getAdSize());
        assertTrue(events.isEmpty());

        // With both attributes, the banner loads as soon as it has a listener, and loadAd is never
        // called.
        AttributeSet mrec = Robolectric.buildAttributeSet().addAttribute(R.attr.ElviZaAdPlacement, "plain")
                .addAttribute(R.attr.ElviZaAdSize, "1").build();
        BannerAd banner = new BannerAd(activity, mrec);
        banner.setBannerAdListener(listener);
        MainLooper.idleUntil(() -> !events.isEmpty());
        assertSame(AdSize.MEDIUM_RECTANGLE_300_250, banner.getAdSize());
        assertEquals(List.of("loaded plain"), events);
    }

    @Test
    public void loadShowsTheAdOfThePlacement() {
        BannerAd banner = mrecBanner();
        load(banner, "plain");
        assertEquals(List.of("loaded plain"), events);
        WebView ad = (WebView) banner.getChildAt(0);
        assertTrue(shadowOf(ad).getLastLoadDataWithBaseURL().data.contains("Plain ad"));
        // Robolectric's default density is 1, so the 300 dp width becomes 300 px in the layout
        // params that AdLoader sets.
        assertEquals(300, ad.getLayoutParams().width);
        assertEquals("partner-plain", banner.getWinningPartnerName());
        assertEquals(1.25f, banner.getCpm(), 0);
        assertFalse(banner.isNativeAd());
        // the ad is adaptive, but counts as one only while the app shows adaptive banners
        assertFalse(banner.isAdaptiveBannerAd());
        ElviZaAds.showAdaptiveBannerAdsWhenAvailable(true);
        assertTrue(banner.isAdaptiveBannerAd());
    }

    @Test
    public void placementsWithoutAnAdFail() {
        BannerAd banner = mrecBanner();
        load(banner, "nofill");
        // A no-fill placement and an unknown one both fail with the code RESPONSE_EMPTY gives, and
        // no child is added.
        assertEquals(List.of("failed nofill 3004"), events);
        assertEquals(0, banner.getChildCount());

        load(banner, "unknown");
        assertEquals(List.of("failed unknown 3004"), events);

        // In bypass mode AdLoader never fetches and reports RESPONSE_EMPTY, so the code matches
        // the no-fill case.
        ElviZaAds.setAutomatedTestMode(ElviZaAds.AutomatedTestMode.BYPASS_ALL_ADS);
        load(banner, "plain");
        assertEquals(List.of("failed plain 3004"), events);
        ElviZaAds.setAutomatedTestMode(null);

        String domain = System.getProperty("elviza.endpoints.domain");
        // Nothing answers on port 1 of localhost, so the fetch throws an IOException. That failure
        // comes through as a different code.
        System.setProperty("elviza.endpoints.domain", "localhost:1");
        try {
            load(banner, "plain");
        } finally {
            System.setProperty("elviza.endpoints.domain", domain);
        }
        assertEquals(List.of("failed plain 3011"), events);
    }

    @Test
    public void nativeAdCompetesAndTheHigherCpmShows() throws Exception {
        List<String> sizes = new ArrayList<>();
        OnBannerAdSizeChangedListener sizeListener = (size, isNative) -> sizes.add(size.getWidth() + "x" + size.getHeight() + " " + isNative);
        BannerAd banner = mrecBanner();
        banner.setOnBannerAdSizeChangedListener(sizeListener);
        load(banner, "native-wins");
        assertEquals(List.of("loaded native-wins"), events);
        assertTrue(banner.isNativeAd());
        assertTrue(banner.getChildAt(0) instanceof NativeAd);
        // A cpm of 2.0 from the native ad beats the mrec. The banner then reports the native ad's
        // cpm and partner, and counts as adaptive even though adaptive banners are off.
        assertEquals(2.0f, banner.getCpm(), 0);
        assertEquals("partner-native", banner.getWinningPartnerName());
        assertTrue(banner.isAdaptiveBannerAd());
        assertEquals(List.of("300x250 true"), sizes);
        // a refresh's new native ad takes the place of the shown one, which is then freed
        NativeAd shown = (NativeAd) banner.getChildAt(0);
        // After 31 seconds a refresh is due, and its new native ad replaces the shown one. The
        // extra idle runs the check that NativeAd posts on detach, which destroys the old ad, so
        // isReady turns false.
        idleFor(31);
        MainLooper.idleUntil(() -> banner.getChildAt(0) != shown);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown.isReady());

        // a tie goes to the mrec
        sizes.clear();
        BannerAd tie = mrecBanner();
        tie.setOnBannerAdSizeChangedListener(sizeListener);
        // Here both ads bid 2.0, and the plain WebView ad is kept.
        load(tie, "mrec-wins");
        assertFalse(tie.isNativeAd());
        assertTrue(tie.getChildAt(0) instanceof WebView);
        assertEquals(2.0f, tie.getCpm(), 0);
        assertEquals("partner-mrec", tie.getWinningPartnerName());
        assertEquals(List.of("300x250 false"), sizes);
    }

    @Test
    public void nativeAdOfARefreshingBannerFreesItselfOnlyOnceReplaced() {
        BannerAd banner = mrecBanner();
        NativeAd nativeAd = new NativeAd(activity);
        nativeAd.setNativeAdListener(new NativeAdListener() {
            @Override
            public void onNativeAdLoaded(View nativeAdView, String placement) {
                events.add("loaded " + placement);
            }

            @Override
            public void onNativeAdFailed(String placement, int errorCode) {
            }

            @Override
            public void onNativeAdClicked(String placement) {
            }
        });
        // The native ad is placed in the banner by hand, so destroyOnceRemoved is tested apart
        // from any refresh.
        nativeAd.loadAd(new AdRequest(activity), "native-wins");
        MainLooper.idleUntil(() -> !events.isEmpty());
        banner.addView(nativeAd);
        nativeAd.destroyOnceRemoved();

        // Swapping the content view detaches the banner with the ad still inside it. The posted
        // check finds a parent, so the ad keeps its WebView.
        activity.setContentView(new View(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nativeAd.isReady());
        activity.setContentView(banner);
        // Removing the ad while attached leaves it with no parent, so the posted check calls
        // destroyView.
        banner.removeAllViews();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(nativeAd.isReady());
    }

    @Test
    public void failedMrecIsBackfilledWithASmallBanner() throws Exception {
        BannerAd banner = mrecBanner();
        load(banner, "backfill");
        assertEquals(List.of("loaded backfill"), events);
        assertTrue(banner.isSmallBannerAd());
        assertEquals("partner-small", banner.getWinningPartnerName());
        // The small backfill banner is 320 dp wide, which is 320 px at the default density.
        assertEquals(320, banner.getChildAt(0).getLayoutParams().width);

        // a refresh that gets no ad and no backfill tries again after a full interval
        View first = banner.getChildAt(0);
        String domain = System.getProperty("elviza.endpoints.domain");
        System.setProperty("elviza.endpoints.domain", "localhost:1");
        try {
            // The first idle reaches the refresh and starts a fetch that fails. The second lets
            // that failure be posted and handled.
            idleFor(31);
            idleFor(0);
        } finally {
            System.setProperty("elviza.endpoints.domain", domain);
        }
        // Only a full new interval after the failed refresh does a refresh with the endpoint
        // restored bring a new small banner.
        idleFor(31);
        MainLooper.idleUntil(() -> banner.getChildAt(0) != first);
        assertTrue(banner.isSmallBannerAd());
    }

    @Test
    public void refreshReplacesTheAdOnlyWhileCountingDown() throws Exception {
        BannerAd banner = mrecBanner();
        load(banner, "plain");
        View first = banner.getChildAt(0);
        banner.onPause();
        // While paused, even 40 seconds pass with no refresh. After resume, 31 seconds are enough.
        idleFor(40);
        assertSame(first, banner.getChildAt(0));
        banner.onResume();
        idleFor(31);
        MainLooper.idleUntil(() -> banner.getChildAt(0) != first);
        // The refresh is not reported to the listener: events still holds only the first load, and
        // the old WebView has been destroyed.
        assertEquals(List.of("loaded plain"), events);
        assertTrue(shadowOf((WebView) first).wasDestroyCalled());

        View second = banner.getChildAt(0);
        // Losing window focus halts the countdown just as pausing does.
        banner.onWindowFocusChanged(false);
        idleFor(40);
        assertSame(second, banner.getChildAt(0));
        banner.onWindowFocusChanged(true);
        idleFor(31);
        MainLooper.idleUntil(() -> banner.getChildAt(0) != second);

        View third = banner.getChildAt(0);
        // Leaving the window halts the countdown too. After reattaching, the same ad stays until
        // another full interval has passed.
        activity.setContentView(new View(activity));
        idleFor(40);
        activity.setContentView(banner);
        assertSame(third, banner.getChildAt(0));
        idleFor(31);
        MainLooper.idleUntil(() -> banner.getChildAt(0) != third);
        // loading again after a refresh is reported as the first load was
        load(banner, "plain");
        assertEquals(List.of("loaded plain"), events);

        View fourth = banner.getChildAt(0);
        // After destroyView, no refresh happens at all.
        banner.destroyView();
        idleFor(40);
        assertSame(fourth, banner.getChildAt(0));
    }

    @Test
    public void refreshWaitsUntilTheBannerIsScrolledIntoView() throws Exception {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        // The 2000 px spacer pushes the banner below the visible part of the scroll view.
        column.addView(new View(activity), new LinearLayout.LayoutParams(300, 2000));
        BannerAd banner = new BannerAd(activity);
        banner.setAdSize(AdSize.MEDIUM_RECTANGLE_300_250);
        banner.setBannerAdListener(listener);
        column.addView(banner);
        scroll.addView(column);
        activity.setContentView(scroll);
        load(banner, "plain");
        View first = banner.getChildAt(0);

        // The refresh is due, but the ad is not replaced while the banner is out of view.
        idleFor(31);
        assertSame(first, banner.getChildAt(0));
        scroll.scrollTo(0, 2000);
        // Robolectric draws no frame, so the scroll is told to the view tree's listeners here
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        MainLooper.idleUntil(() -> banner.getChildAt(0) != first);
    }

    @Test
    public void clicksClosesAndPaidEventsReachTheListeners() {
        List<String> paid = new ArrayList<>();
        // The app-wide listener and the banner's own listener both hear the payment, the banner's
        // first, matching the order in AdLoader.
        ElviZaAds.setOnPaidEventListener((placement, partner, cpm) -> paid.add("app " + placement + " " + partner + " " + cpm));
        BannerAd banner = mrecBanner();
        banner.setOnPaidEventListener((placement, partner, cpm) -> paid.add("banner " + placement + " " + partner + " " + cpm));
        load(banner, "plain");
        assertEquals(List.of("banner plain partner-plain 1.25", "app plain partner-plain 1.25"), paid);

        WebView ad = (WebView) banner.getChildAt(0);
        // The WebViewClient keeps the tap from loading in the WebView and starts an ACTION_VIEW
        // intent for the link instead.
        assertTrue(shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "https://example.com/plain"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/plain", opened.getDataString());
        // The first resume after the click is reported as the ad closing.
        banner.onPause();
        banner.onResume();
        assertEquals(List.of("loaded plain", "clicked plain", "closed plain"), events);
    }
}
