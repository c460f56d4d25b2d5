/*
 * Hosts one banner ad inside a FrameLayout and manages its loading, display and timed refresh. A
 * load goes through mainBannerAd. For 300x250 sizes, the mediation config can start a NativeAd
 * that races the mrec. The two share completedLoadCount, and whichever callback brings it to 2
 * compares CPMs and shows the winner. When the enabled options find nothing to show, a 320x50
 * small banner is loaded as backfill. A CountDownTimer, driven by lastRefreshTime, calls
 * refreshAd. Attach, detach, pause, resume and window-focus events stop or resume that timer, and
 * scroll events run a refresh that was deferred while the view was mostly off-screen.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Registered as a scroll listener on its view tree so that a refresh deferred by refreshAd can run
 * once the view scrolls back into view.
 */
public class BannerAd extends FrameLayout implements ViewTreeObserver.OnScrollChangedListener {

    private static final String LOG_TAG = "FSBannerAd";
    private OnBannerAdSizeChangedListener sizeChangedListener;

    // counts finished loads of the competing mrec and native ads; the second one decides the winner
    @NonNull
    private final AtomicInteger completedLoadCount = new AtomicInteger(0);
    /**
     * The banner whose callbacks go to mainBannerListener or the refresh listener. A successful
     * refresh replaces it with the newly loaded instance, so it may differ from the one created in
     * the constructor.
     */
    private LVDOBannerAd mainBannerAd;
    /**
     * Backfill banner, non-null only between loadSmallBannerAd and the next loadAd, refreshAd or
     * another backfill load, each of which destroys it first.
     */
    private LVDOBannerAd smallBannerAd;
    /**
     * A loaded mrec view that is either waiting for the native result (count at 1) or kept after
     * the native ad won, so the next load or refresh can replay it instead of requesting a new
     * mrec.
     */
    private View mrecView;
    /**
     * A loaded native view that is either waiting for the mrec result or kept after the mrec won,
     * so loadNativeAd can replay it while nativeAd is still ready.
     */
    private View nativeAdView;
    private AdSize adSize;
    /**
     * True while the native ad is the displayed content. It decides which ad getCpm,
     * getWinningPartnerName, onPause and onResume address.
     */
    private boolean isNativeAdShowing;

    /**
     * Records that the timer was cancelled because focus was lost, so regaining focus restarts it
     * only in that case.
     */
    private boolean hiddenByFocus;
    /**
     * This flag and the next are set only by applyMediationResponse, and only to true. Nothing in
     * this class clears them once a config response enabled them.
     */
    private boolean shouldUseNativeAd;
    private boolean shouldLoadSmallBanner;
    /**
     * Set when a refresh was due but the view was not visible. onScrollChanged consumes it.
     */
    private boolean pendingRefresh;
    /**
     * Wall-clock milliseconds when the refresh timer last started from zero. Stays 0 until the
     * first startRefreshTimer(0), which every attach or resume path reaches when it is still 0.
     */
    private long lastRefreshTime;
    private boolean isRefreshing;
    private CountDownTimer refreshTimer;
    private String placement;
    private AdRequest adRequest;
    /**
     * Placement used for native loads. It is the config's native placement, or the current
     * placement when that is empty.
     */
    private String mediationPlacement;
    private BannerAdListener bannerAdListener;
    private NativeAd nativeAd;
    private OnPaidEventListener paidEventListener;

    public BannerAd(@NonNull Context context) {
        this(context, null);
    }

    public BannerAd(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        boolean loadOnInit = false;
        // Reads the placement and size from XML attributes. With no AttributeSet the getters
        // return their defaults, so placement is null and size is -1.
        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BannerAd, 0, 0);
        try {
            placement = typedArray.getString(R.styleable.BannerAd_ElviZaAdPlacement);
            // 0, 1 and 2 select a size and request an immediate load. Any other value, including
            // the -1 default, picks 320x50 and waits for an explicit loadAd.
            int size = typedArray.getInteger(R.styleable.BannerAd_ElviZaAdSize, -1);
            switch (size) {
                case 0:
                    adSize = AdSize.BANNER_320_50;
                    loadOnInit = true;
                    break;
                case 1:
                    adSize = AdSize.MEDIUM_RECTANGLE_300_250;
                    loadOnInit = true;
                    break;
                case 2:
                    adSize = AdSize.LEADERBOARD_728_90;
                    loadOnInit = true;
                    break;
                default:
                    adSize = AdSize.BANNER_320_50;
                    break;
            }
        } catch (Throwable e) {
            ChocolateLogger.e(LOG_TAG, "BannerAd(Context context, AttributeSet attrs) failed: " + e);
            // reading the attributes failed: still load with what was read
            loadOnInit = true;
        } finally {
            // Recycled in finally so the TypedArray is returned even when a getter throws.
            typedArray.recycle();
        }

        // Runs after the try block so mainBannerAd exists even when attribute parsing failed. Many
        // methods call mainBannerAd without a null check.
        initMainBanner(context, loadOnInit);
    }

    private int getBannerAdRefreshSeconds() {
        return mainBannerAd.getBannerAdRefreshSeconds();
    }

    /**
     * Destroys every ad this view owns. The timer cancel sits outside the try, so it still happens
     * when a destroy call throws.
     */
    public void destroyView() {
        try {
            mainBannerAd.destroyView();
            if (nativeAd != null) {
                nativeAd.destroyView();
            }
            if (smallBannerAd != null) {
                smallBannerAd.destroyView();
            }
        } catch (Exception e) {
            ChocolateLogger.e(LOG_TAG, "destroyView", e);
        }
        cancelRefreshTimer();
        ChocolateLogger.i(LOG_TAG, "destroyView. refresh timer cancelled");
    }

    @Nullable
    public AdSize getAdSize() {
        return adSize;
    }

    /**
     * Reports the CPM of what is displayed, checking in order the showing native ad, a ready small
     * banner, then the main banner.
     */
    public float getCpm() {
        if (shouldUseNativeAd && isNativeAdShowing) {
            return nativeAd.getCpm();
        }
        if (shouldLoadSmallBanner && smallBannerAd != null && smallBannerAd.isReady()) {
            return smallBannerAd.getCpm();
        }
        return mainBannerAd.getCpm();
    }

    /**
     * Always reads the main banner, whatever is displayed. The mrec-vs-native contest uses it to
     * compare raw bids.
     */
    float getCpmBannerOnly() {
        return mainBannerAd.getCpm();
    }

    @Nullable
    public OnBannerAdSizeChangedListener getOnBannerAdSizeChangedListener() {
        return sizeChangedListener;
    }

    @Nullable
    public String getWinningPartnerName() {
        if (shouldUseNativeAd && isNativeAdShowing) {
            return nativeAd.getWinningPartnerName();
        }
        if (shouldLoadSmallBanner && smallBannerAd != null && smallBannerAd.isReady()) {
            return smallBannerAd.getWinningPartnerName();
        }
        return mainBannerAd.getWinningPartnerName();
    }

    /**
     * A showing native ad counts as adaptive. Otherwise the answer comes from the main banner and
     * is false when it is null.
     */
    public boolean isAdaptiveBannerAd() {
        if (shouldUseNativeAd && isNativeAdShowing) {
            return true;
        }
        return mainBannerAd != null && mainBannerAd.isAdaptive();
    }

    public boolean isNativeAd() {
        return shouldUseNativeAd && isNativeAdShowing;
    }

    public boolean isSmallBannerAd() {
        return shouldLoadSmallBanner && smallBannerAd != null && smallBannerAd.isReady();
    }

    /**
     * Starts a fresh, user-visible load. It resets the race counter and the refresh timer, leaves
     * refresh mode and drops any backfill, so callbacks from this load reach the BannerAdListener.
     */
    public void loadAd(@Nullable AdRequest adRequest, String placementOverride) {

        completedLoadCount.set(0);
        cancelRefreshTimer();
        this.adRequest = adRequest;
        this.placement = placementOverride;
        isRefreshing = false;

        releaseSmallBannerAd();

        // When a native contest is enabled and an mrec is already cached and ready, the cached
        // view is replayed through mainBannerListener. That raises the count to 1 and parks the
        // view, and a native load then settles the contest.
        if (shouldUseNativeAd && mrecView != null && mainBannerAd.isReady()) {
            ChocolateLogger.i(LOG_TAG, "loadAd.  Use cached banner ad.");
            mainBannerListener.onBannerAdLoaded(mrecView, placementOverride);
            loadNativeAd(mediationPlacement);
        } else {
            // Otherwise a real load: the config listener may turn on native competition and
            // backfill before the mrec result arrives.
            mainBannerAd.setConfigListener(configListener);
            mainBannerAd.setAdListener(mainBannerListener);
            mainBannerAd.loadAd(adRequest, placementOverride);
        }
    }

    /**
     * Same as loadAd(adRequest, null), which also overwrites the stored placement with null.
     */
    public void loadAd(AdRequest adRequest) {
        loadAd(adRequest, null);
    }

    @Override
    protected void onAttachedToWindow() {
        ChocolateLogger.i(LOG_TAG, "onAttachedToWindow");
        super.onAttachedToWindow();
        try {
            getViewTreeObserver().addOnScrollChangedListener(this);
        } catch (Throwable ignored) {
        }
        // Resumes the countdown with only the time left since lastRefreshTime. For example, a 30 s
        // interval with 12 s elapsed waits 18 s.
        startRefreshTimer(lastRefreshTime);
    }

    @Override
    protected void onDetachedFromWindow() {
        ChocolateLogger.i(LOG_TAG, "onDetachedFromWindow. refresh timer cancelled");
        super.onDetachedFromWindow();
        try {
            getViewTreeObserver().removeOnScrollChangedListener(this);
        } catch (Throwable ignored) {
        }
        // Leaving the window stops refreshes. onAttachedToWindow picks them up again from the same
        // lastRefreshTime.
        cancelRefreshTimer();
    }

    /**
     * Pauses whichever ad is displayed and stops the timer. onResume restarts it with the
     * remaining time rather than a full interval.
     */
    public void onPause() {
        try {
            if (shouldUseNativeAd && isNativeAdShowing) {
                nativeAd.onPause();
            } else {
                mainBannerAd.onPause();
            }
        } catch (Exception exception) {
            ChocolateLogger.i(LOG_TAG, "onPause", exception);
        }
        cancelRefreshTimer();
    }

    public void onResume() {
        try {
            if (shouldUseNativeAd && isNativeAdShowing) {
                nativeAd.onResume();
            } else {
                mainBannerAd.onResume();
            }
        } catch (Exception exception) {
            ChocolateLogger.e(LOG_TAG, "onResume", exception);
        }
        startRefreshTimer(lastRefreshTime);
    }

    @Override
    public void onScrollChanged() {
        try {
            // Runs a deferred refresh once the view is more than half visible. Scrolls with no
            // pending refresh do nothing.
            if (isVisibleOnScreen() && pendingRefresh) {
                pendingRefresh = false;
                refreshAd();
            }
        } catch (Throwable exception) {
            ChocolateLogger.e(LOG_TAG, "onScrollChanged: " + exception);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        ChocolateLogger.i(LOG_TAG, "onWindowFocusChanged: " + hasWindowFocus + " isVisible: " + isVisibleOnScreen());
        // Losing focus always cancels the timer. Regaining it restarts the timer only if the loss
        // was what stopped it, so it does not undo a pause or detach.
        if (hasWindowFocus) {
            if (hiddenByFocus) {
                hiddenByFocus = false;
                startRefreshTimer(lastRefreshTime);
            }
        } else {
            hiddenByFocus = true;
            cancelRefreshTimer();
        }
    }

    /**
     * Also sets the main banner's size. refreshAd and the native eligibility checks read the
     * adSize field, so both stay in step.
     */
    public void setAdSize(@Nullable AdSize size) {
        adSize = size;
        mainBannerAd.setAdSize(size);
    }

    public void setBannerAdListener(@Nullable BannerAdListener bannerAdListener) {
        this.bannerAdListener = bannerAdListener;
    }

    public void setOnBannerAdSizeChangedListener(@Nullable OnBannerAdSizeChangedListener sizeChangedListener) {
        this.sizeChangedListener = sizeChangedListener;
    }

    /**
     * Applied to the main banner now. Small, native and refresh banners created later receive the
     * stored listener at creation.
     */
    public void setOnPaidEventListener(@Nullable OnPaidEventListener paidEventListener) {
        this.paidEventListener = paidEventListener;
        mainBannerAd.setOnPaidEventListener(paidEventListener);
    }

    /**
     * Reports the displayed format in the same order as getCpm. Only the native case passes true.
     */
    private void notifyBannerSizeChanged() {
        if (sizeChangedListener == null) {
            return;
        }
        if (isNativeAd()) {
            sizeChangedListener.onBannerAdSizeChanged(AdSize.NATIVE, true);
        } else if (isSmallBannerAd()) {
            sizeChangedListener.onBannerAdSizeChanged(AdSize.BANNER_320_50, false);
        } else if (adSize != null && adSize.getWidth() == AdSize.MEDIUM_RECTANGLE_300_250.getWidth() && adSize.getHeight() == AdSize.MEDIUM_RECTANGLE_300_250.getHeight()) {
            sizeChangedListener.onBannerAdSizeChanged(AdSize.MEDIUM_RECTANGLE_300_250, false);
        } else if (adSize != null && adSize.getWidth() == AdSize.BANNER_320_50.getWidth() && adSize.getHeight() == AdSize.BANNER_320_50.getHeight()) {
            sizeChangedListener.onBannerAdSizeChanged(AdSize.BANNER_320_50, false);
        } else if (adSize != null && adSize.getWidth() == AdSize.LEADERBOARD_728_90.getWidth() && adSize.getHeight() == AdSize.LEADERBOARD_728_90.getHeight()) {
            sizeChangedListener.onBannerAdSizeChanged(AdSize.LEADERBOARD_728_90, false);
        }
    }

    /**
     * Reloads the ad on a timer. It defers while the view is not more than half visible and keeps
     * the current ad on screen until a replacement has loaded.
     */
    private void refreshAd() {
        if (!isVisibleOnScreen()) {
            ChocolateLogger.i(LOG_TAG, "refresh. not visible. do not refresh.");
            // onScrollChanged later sees this flag and calls back in once the view is visible.
            pendingRefresh = true;
            return;
        }

        // While this flag is set, the loads and failures of the backfill and native ads are not
        // forwarded, so a refresh is silent. Only loadAd clears it.
        isRefreshing = true;
        // Reset so the mrec and native callbacks of this refresh race from zero again.
        completedLoadCount.set(0);

        releaseSmallBannerAd();

        ChocolateLogger.i(LOG_TAG, "load banner ad via refresh. shouldUseNativeAd: " +
                shouldUseNativeAd + " bannerAdView: " + mrecView + " isReady: " +
                mainBannerAd.isReady() + " shouldLoadSmallBannerAd: " + shouldLoadSmallBanner);


        // Same cached-mrec replay as in loadAd, but with the stored placement and in refresh mode.
        if (shouldUseNativeAd && mrecView != null && mainBannerAd.isReady()) {
            ChocolateLogger.i(LOG_TAG, "loadAd.  Use cached banner ad.");
            mainBannerListener.onBannerAdLoaded(mrecView, placement);
            loadNativeAd(mediationPlacement);
        } else {
            // A separate banner instance is built so the shown one stays on screen and keeps its
            // listener until the new one succeeds.
            LVDOBannerAd newBannerAd = new LVDOBannerAd(getContext());
            newBannerAd.setOnPaidEventListener(paidEventListener);

            newBannerAd.setConfigListener(configListener);

            newBannerAd.setAdSize(adSize);
            newBannerAd.setAdListener(new LVDOBannerAdListener() {
                @Override
                public void onBannerAdClicked(View view, String placement) {
                    if (bannerAdListener != null) {
                        bannerAdListener.onBannerAdClicked(BannerAd.this, placement);
                    }
                }

                @Override
                public void onBannerAdClosed(View view, String placement) {
                    if (bannerAdListener != null) {
                        bannerAdListener.onBannerAdClosed(BannerAd.this, placement);
                    }
                }

                @Override
                public void onBannerAdFailed(View view, String placement, int errorCode) {
                    // The failed instance is discarded at once. mainBannerAd and the displayed
                    // view are unchanged.
                    newBannerAd.destroyView();
                    // Without a native contest, a failed refresh either falls back to the small
                    // banner or waits a full interval, and never reports the failure.
                    if (!shouldUseNativeAd && shouldLoadSmallBanner) {
                        loadSmallBannerAd();
                    } else if (!shouldUseNativeAd) {
                        startRefreshTimer(0);
                    } else {
                        mrecView = null;
                        // The refresh copy of the failure logic. It differs in never calling the
                        // BannerAdListener. If both fail and there is no backfill, the next try
                        // comes after a full interval.
                        if (completedLoadCount.incrementAndGet() == 2) {
                            if (nativeAdView == null || !nativeAd.isReady()) {
                                ChocolateLogger.i(LOG_TAG, "onBannerAdFailed (refresh). both failed.");
                                if (shouldLoadSmallBanner) {
                                    loadSmallBannerAd();
                                } else {
                                    startRefreshTimer(0);
                                }
                            } else {
                                isNativeAdShowing = true;
                                ChocolateLogger.i(LOG_TAG, "onBannerAdFailed (refresh). use native ad.");
                                if (isRefreshEnabled()) {
                                    nativeAd.destroyOnceRemoved();
                                }
                                detachFromParent(nativeAdView);
                                try {
                                    removeAllViews();
                                    addView(nativeAdView);
                                } catch (Throwable e) {
                                    ChocolateLogger.e(LOG_TAG, "onBannerAdFailed (refresh): ", e);
                                }
                                nativeAdView = null;
                                startRefreshTimer(0);
                            }
                        }
                    }
                }

                @Override
                public void onBannerAdLoaded(View view, String placement) {
                    // The component's banner is swapped only once the new one has loaded, and the
                    // previous one is then destroyed. After a failure, mainBannerAd still refers to
                    // the previous ad.
                    LVDOBannerAd previousBannerAd = mainBannerAd;
                    mainBannerAd = newBannerAd;
                    showLoadedBanner(view);
                    previousBannerAd.destroyView();
                }

            });
            // A null stored request is replaced by a new AdRequest for this refresh only. The
            // field is left unchanged.
            newBannerAd.loadAd((adRequest == null) ? new AdRequest(getContext()) : adRequest, placement);
        }
    }

    /**
     * Destroys and forgets any backfill so getCpm and isSmallBannerAd stop reporting it before the
     * next load.
     */
    private void releaseSmallBannerAd() {
        if (smallBannerAd != null) {
            smallBannerAd.destroyView();
            smallBannerAd = null;
        }
    }

    /**
     * Called by the main or refresh banner with its mediation config, which can enable native
     * competition and backfill.
     */
    private final ConfigListener configListener = this::applyMediationResponse;

    /**
     * Eligible only when the config enables it and adSize is exactly 300x250. For example, a
     * 320x50 size stays mrec-free even if the config enables competition.
     */
    private boolean isNativeAdCompeteEligible(@Nullable MediationResponse configResponse) {
        return configResponse != null && configResponse.isNativeAdCompeteEnabled() &&
                adSize != null && adSize.getWidth() == 300 && adSize.getHeight() == 250;
    }

    private boolean isMrecBackfillEligible(@Nullable MediationResponse configResponse) {
        return configResponse != null && configResponse.isMrecSbBackfillEnabled() &&
                adSize != null && adSize.getWidth() == 300 && adSize.getHeight() == 250;
    }

    /**
     * Listener for loads started by loadAd, including the cached-mrec replay. Clicks and closes
     * are reported with this view as the source.
     */
    private final LVDOBannerAdListener mainBannerListener = new LVDOBannerAdListener() {
        @Override
        public void onBannerAdClicked(View view, String placement) {
            if (bannerAdListener != null) {
                bannerAdListener.onBannerAdClicked(BannerAd.this, placement);
            }
        }

        @Override
        public void onBannerAdClosed(View view, String placement) {
            if (bannerAdListener != null) {
                bannerAdListener.onBannerAdClosed(BannerAd.this, placement);
            }
        }

        @Override
        public void onBannerAdFailed(View view, String placement, int errorCode) {
            // Without native competition there is no race: the failure goes straight to backfill,
            // or to the app when backfill is off.
            if (!shouldUseNativeAd) {
                if (shouldLoadSmallBanner) {
                    loadSmallBannerAd();
                } else if (bannerAdListener != null) {
                    bannerAdListener.onBannerAdFailed(null, placement, errorCode);
                }
            } else {
                // With competition, an mrec failure only decides the outcome when it is the second
                // result. At count 1 the later native callback handles it.
                if (completedLoadCount.incrementAndGet() == 2) {
                    if (nativeAdView == null || !nativeAd.isReady()) {
                        if (shouldLoadSmallBanner) {
                            loadSmallBannerAd();
                        } else {
                            ChocolateLogger.i(LOG_TAG, "onBannerAdFailed.  both failed.");
                            if (bannerAdListener != null) {
                                bannerAdListener.onBannerAdFailed(null, placement, errorCode);
                            }
                        }
                    } else {
                        // The mrec failed but a ready native view is parked, so the native ad is
                        // shown and the load is reported as a success.
                        isNativeAdShowing = true;
                        if (isRefreshEnabled()) {
                            nativeAd.destroyOnceRemoved();
                        }
                        detachFromParent(nativeAdView);
                        try {
                            removeAllViews();
                            addView(nativeAdView);
                        } catch (Throwable e) {
                            ChocolateLogger.e(LOG_TAG, "onBannerAdFailed.  use native ad: ", e);
                        }
                        nativeAdView = null;
                        startRefreshTimer(0);
                        if (bannerAdListener != null) {
                            bannerAdListener.onBannerAdLoaded(BannerAd.this, placement);
                        }
                        notifyBannerSizeChanged();
                    }
                }
            }
        }

        @Override
        public void onBannerAdLoaded(View view, String placement) {
            // showLoadedBanner returns false while the native result is still pending, so the
            // success is reported only once something is displayed.
            if (showLoadedBanner(view)) {
                if (bannerAdListener != null) {
                    bannerAdListener.onBannerAdLoaded(BannerAd.this, placement);
                }
            }
        }
    };

    /**
     * Backfill path. It uses the stored adRequest and placement from the last loadAd and always
     * requests 320x50.
     */
    private void loadSmallBannerAd() {
        ChocolateLogger.i(LOG_TAG, "loadSmallBannerAd...");
        if (smallBannerAd != null) {
            smallBannerAd.destroyView();
        }
        smallBannerAd = new LVDOBannerAd(getContext(), AdSize.BANNER_320_50, smallBannerListener);
        smallBannerAd.setOnPaidEventListener(paidEventListener);
        smallBannerAd.loadAd(adRequest, placement);
    }

    /**
     * Listener for the backfill banner. It reports the load as a success only outside refresh mode
     * and restarts the full interval in either case.
     */
    private final LVDOBannerAdListener smallBannerListener = new LVDOBannerAdListener() {
        @Override
        public void onBannerAdClicked(View view, String placement) {
            if (bannerAdListener != null) {
                bannerAdListener.onBannerAdClicked(view, placement);
            }
        }

        @Override
        public void onBannerAdClosed(View view, String placement) {
            if (bannerAdListener != null) {
                bannerAdListener.onBannerAdClosed(view, placement);
            }
        }

        @Override
        public void onBannerAdFailed(View view, String placement, int errorCode) {
            // A failed refresh keeps the current ad and tries again after a full interval.
            if (isRefreshing) {
                startRefreshTimer(0);
            } else if (bannerAdListener != null) {
                bannerAdListener.onBannerAdFailed(null, placement, errorCode);
            }
        }

        @Override
        public void onBannerAdLoaded(View smallBannerAdView, String placement) {
            // The loaded view is detached from any previous parent because addView rejects a child
            // that already has one.
            detachFromParent(smallBannerAdView);
            try {
                removeAllViews();
                addView(smallBannerAdView);
            } catch (Throwable e) {
                ChocolateLogger.e(LOG_TAG, "smallBannerAdListener.onBannerAdLoaded.  failed to add banner view: ", e);
            }
            ChocolateLogger.i(LOG_TAG, "smallBannerAdListener.onBannerAdLoaded. start refresh timer: " + getBannerAdRefreshSeconds() +
                    " " + getWinningPartnerName() + " smallBannerAdView: " + smallBannerAdView +
                    " smallBannerAdView.isAttachedToWindow: " + smallBannerAdView.isAttachedToWindow());
            startRefreshTimer(0);
            if (!isRefreshing && bannerAdListener != null) {
                bannerAdListener.onBannerAdLoaded(BannerAd.this, placement);
            }
            notifyBannerSizeChanged();
        }

    };

    /**
     * Shows a loaded mrec or banner view, or settles the mrec-vs-native race when native
     * competition is on. It returns false only when the view was parked to wait for the native
     * result.
     */
    private boolean showLoadedBanner(View view) {

        if (shouldUseNativeAd) {
            // The count reaching 2 here means the native side already finished (loaded or failed),
            // so this call picks the winner.
            if (completedLoadCount.incrementAndGet() == 2) {
                // A tie goes to the mrec. For example, mrec 1.20 vs native 1.20 shows the mrec,
                // and native 1.30 shows the native ad.
                if (nativeAdView == null || !nativeAd.isReady() ||
                        nativeAd.getCpm() <= getCpmBannerOnly()) {
                    // The mrec wins. Any parked native view stays in nativeAdView so a later
                    // loadNativeAd can replay it.
                    mrecView = null;
                    isNativeAdShowing = false;
                    ChocolateLogger.i(LOG_TAG, "_onBannerAdLoaded. mrec ad won. [" + getCpmBannerOnly() +
                            "] [" + nativeAd.getCpm() + "]");
                } else {
                    // The native ad wins. The mrec view is kept in mrecView for reuse on the next
                    // load or refresh, and the native ad is shown in its place.
                    this.mrecView = view;
                    isNativeAdShowing = true;
                    ChocolateLogger.i(LOG_TAG, "_onBannerAdLoaded. native ad won. [" + nativeAd.getCpm() +
                            "] [" + getCpmBannerOnly() + "]");
                    if (isRefreshEnabled()) {
                        nativeAd.destroyOnceRemoved();
                    }
                    detachFromParent(view);
                    view = nativeAd;
                    nativeAdView = null;
                }
            } else if (completedLoadCount.get() == 1) {
                ChocolateLogger.i(LOG_TAG, "_onBannerAdLoaded. native ad not complete yet");
                this.mrecView = view;
                return false;
            }
        }

        // Common display path: replace all children with the chosen view, start a full refresh
        // interval and report the size.
        detachFromParent(view);
        try {
            removeAllViews();
            addView(view);
        } catch (Throwable e) {
            ChocolateLogger.e(LOG_TAG, "_onBannerAdLoaded.  failed to add banner view: ", e);
        }
        startRefreshTimer(0);

        ChocolateLogger.i(LOG_TAG, "_onBannerAdLoaded. start refresh timer: " + getBannerAdRefreshSeconds() + " " + getWinningPartnerName() +
                " banner: " + view + " banner.isAttachedToWindow: " + view.isAttachedToWindow());
        notifyBannerSizeChanged();

        return true;
    }

    /**
     * Removes a view from its current parent so it can be added here. Failures are logged and
     * ignored.
     */
    private void detachFromParent(View view) {
        try {
            ViewParent viewParent = view.getParent();
            if (viewParent instanceof ViewGroup) {
                ((ViewGroup) viewParent).removeView(view);
            }
        } catch (Throwable e) {
            ChocolateLogger.e(LOG_TAG, "removeAllParentViews: " + e);
        }
    }

    /**
     * Receives the native side of the race. Clicks are reported, while failures and loads only act
     * on completedLoadCount.
     */
    private final NativeAdListener nativeAdListener = new NativeAdListener() {
        @Override
        public void onNativeAdClicked(String placement) {
            if (bannerAdListener != null) {
                bannerAdListener.onBannerAdClicked(BannerAd.this, placement);
            }
        }

        @Override
        public void onNativeAdFailed(String placement, int errorCode) {
            // Only the second result acts. At count 1 the mrec callback will settle the race.
            if (completedLoadCount.incrementAndGet() == 2) {
                nativeAdView = null;
                isNativeAdShowing = false;
                // No usable mrec either, so the outcome is the backfill, or a silent retry after a
                // full interval during a refresh, or a failure report.
                if (mrecView == null || !mainBannerAd.isReady()) {
                    if (shouldLoadSmallBanner) {
                        loadSmallBannerAd();
                    } else {
                        ChocolateLogger.i(LOG_TAG, "onNativeAdFailed. mrec failed. no-fill.");
                        if (isRefreshing) {
                            startRefreshTimer(0);
                        } else if (bannerAdListener != null) {
                            bannerAdListener.onBannerAdFailed(null, placement, errorCode);
                        }
                    }
                } else {
                    ChocolateLogger.i(LOG_TAG, "onNativeAdFailed. use mrec.");
                    // The count is already 2, so showLoadedBanner raises it to 3 and shows the
                    // parked mrec without another contest.
                    showLoadedBanner(mrecView);
                    if (!isRefreshing && bannerAdListener != null) {
                        bannerAdListener.onBannerAdLoaded(BannerAd.this, placement);
                    }
                    mrecView = null;
                }
            }
        }

        @Override
        public void onNativeAdLoaded(View nativeAdView, String placement) {
            if (completedLoadCount.incrementAndGet() == 2) {
                // Mirror of the test in showLoadedBanner: the mrec keeps the slot when its CPM is
                // greater than or equal to the native CPM.
                if (mrecView != null && mainBannerAd.isReady() && getCpmBannerOnly() >= nativeAd.getCpm()) {
                    isNativeAdShowing = false;
                    // The losing native view is parked for reuse instead of being destroyed.
                    BannerAd.this.nativeAdView = nativeAdView;
                    ChocolateLogger.i(LOG_TAG, "native ad loaded. mrec won. [" + getCpmBannerOnly() +
                            "] [" + nativeAd.getCpm() + "]");

                    detachFromParent(mrecView);
                    try {
                        removeAllViews();
                        addView(mrecView);
                    } catch (Throwable e) {
                        ChocolateLogger.e(LOG_TAG, "onNativeAdLoaded.  failed to add view: ", e);
                    }
                    mrecView = null;
                } else {
                    isNativeAdShowing = true;
                    ChocolateLogger.i(LOG_TAG, "native ad loaded. native ad won. [" + nativeAd.getCpm() +
                            "] [" + getCpmBannerOnly() + "]");
                    detachFromParent(nativeAdView);
                    try {
                        removeAllViews();
                        addView(nativeAdView);
                    } catch (Throwable e) {
                        ChocolateLogger.e(LOG_TAG, "onNativeAdLoaded.  failed to add view: ", e);
                    }
                    BannerAd.this.nativeAdView = null;
                }
                startRefreshTimer(0);
                if (!isRefreshing && bannerAdListener != null) {
                    bannerAdListener.onBannerAdLoaded(BannerAd.this, placement);
                }
                notifyBannerSizeChanged();
            } else {
                // First result: the native view is parked until the mrec finishes.
                BannerAd.this.nativeAdView = nativeAdView;
                ChocolateLogger.i(LOG_TAG, "native ad loaded, but waiting for mrec to complete.");
            }
        }
    };

    /**
     * Starts the native side of the race. A parked native view that is still ready is replayed
     * through the listener with the stored placement instead of loading again.
     */
    private void loadNativeAd(String placementOverride) {
        if (nativeAdView != null && nativeAd.isReady()) {
            ChocolateLogger.i(LOG_TAG, "loadNativeAd.  Use cached nativeAd.");
            nativeAdListener.onNativeAdLoaded(nativeAdView, placement);
        } else {
            // The previous native ad is destroyed, or, while it is shown, freed once taken out.
            if (nativeAd != null) {
                // A detached native ad is destroyed now. One still in a layout is left to destroy
                // itself when removed, so the visible ad is not torn down mid-display.
                if (nativeAd.getParent() == null) {
                    nativeAd.destroyView();
                } else {
                    nativeAd.destroyOnceRemoved();
                }
            }
            nativeAd = new NativeAd(getContext());
            nativeAd.setTemplate(1);
            nativeAd.setNativeAdListener(nativeAdListener);
            nativeAd.setOnPaidEventListener(paidEventListener);
            nativeAd.loadAd(adRequest, placementOverride);
        }
    }

    /**
     * Creates the main banner that every later load, refresh and CPM query relies on, and
     * optionally starts the first load.
     */
    private void initMainBanner(@NonNull Context context, boolean loadOnInit) {
        mainBannerAd = new LVDOBannerAd(context, adSize, mainBannerListener);
        if (loadOnInit) {
            // adRequest is still null during construction, so the first load always gets a new
            // AdRequest, which loadAd then stores.
            loadAd((adRequest == null) ? new AdRequest(context) : adRequest, placement);
        }
    }

    /**
     * Both options apply only to 300x250 sizes. Native loading starts here, in parallel with the
     * mrec request. An empty value from configResponse.getNativePlacement() falls back to the
     * current placement.
     */
    private void applyMediationResponse(@Nullable MediationResponse configResponse) {
        if (isNativeAdCompeteEligible(configResponse)) {
            shouldUseNativeAd = true;
            mediationPlacement = TextUtils.isEmpty(configResponse.getNativePlacement()) ? placement : configResponse.getNativePlacement();
            loadNativeAd(mediationPlacement);
        }
        if (isMrecBackfillEligible(configResponse)) {
            shouldLoadSmallBanner = true;
        }
    }

    /**
     * Refresh is on only for intervals strictly between 10 and 1000 seconds. At 10 it is off, at
     * 11 it is on, and at 1000 it is off again. The same test also decides whether a winning
     * native ad is told to destroy itself once it is replaced.
     */
    private boolean isRefreshEnabled() {
        return (getBannerAdRefreshSeconds() > 10 && getBannerAdRefreshSeconds() < 1000);
    }

    /**
     * Visible means attached and more than half displayed within the parent view. For example, 51
     * percent passes and 50 does not.
     */
    private boolean isVisibleOnScreen() {
        try {
            if (!isAttachedToWindow()) {
                ChocolateLogger.i(LOG_TAG, "isVisible: not attached to window");
                return false;
            }
            ViewParent viewParent = getParent();
            if (viewParent instanceof View) {
                View visibleView = (View) viewParent;
                int percentage = LVDOAdUtil.getViewDisplayPercentage(this, visibleView);
                return percentage > 50;
            }
            // With no View parent there is nothing to measure against, so the view counts as
            // visible.
            return true;
        } catch (Throwable exception) {
            ChocolateLogger.e(LOG_TAG, "isVisible: " + exception);
            return false;
        }
    }

    /**
     * Only stops the countdown. lastRefreshTime is left as it is so a later restart can compute
     * the remaining time.
     */
    private void cancelRefreshTimer() {
        if (refreshTimer != null) {
            ChocolateLogger.i(LOG_TAG, "cancelRefreshTimer");
            refreshTimer.cancel();
        }
    }

    /**
     * Schedules the next refreshAd. An argument of 0 starts a full interval and stamps
     * lastRefreshTime as now. Any other value is taken as an earlier start time, and only the
     * remaining time is waited.
     */
    private void startRefreshTimer(long timeLoaded) {
        if (timeLoaded == 0) {
            lastRefreshTime = System.currentTimeMillis();
        }

        cancelRefreshTimer();

        // With refresh disabled no timer runs, but a 0 argument has already updated
        // lastRefreshTime.
        if (!isRefreshEnabled()) {
            ChocolateLogger.i(LOG_TAG, "startRefreshTimer.  refresh not enabled: " + getBannerAdRefreshSeconds());
            return;
        }
        if (timeLoaded != 0) {
            timeLoaded = System.currentTimeMillis() - timeLoaded;
        }

        // Remaining delay is the interval minus elapsed time. For example, 30 s with 12000 ms
        // elapsed gives 18000 ms, and 40000 ms elapsed gives -10000.
        timeLoaded = getBannerAdRefreshSeconds() * 1000L - timeLoaded;
        ChocolateLogger.i(LOG_TAG, "startRefreshTimer.  lastRefreshTime: " + timeLoaded);

        refreshTimer = new CountDownTimer(timeLoaded, 1000) {
            @Override
            public void onFinish() {
                try {
                    ChocolateLogger.i(LOG_TAG, "startRefreshTimer finished. refresh new ad");
                    refreshAd();
                } catch (Throwable e) {
                    ChocolateLogger.e(LOG_TAG, "onFinish.  refresh failed: " + e);
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                ChocolateLogger.d(LOG_TAG, "startRefreshTimer onTick: " + millisUntilFinished);
            }
        };
        // A negative delay means the interval already passed while paused or detached, so the
        // refresh runs at once and no timer is started.
        if (timeLoaded < 0) {
            refreshAd();
        } else {
            ChocolateLogger.i(LOG_TAG, "startRefreshTimer: " + timeLoaded / 1000);
            refreshTimer.start();
        }
    }
}
