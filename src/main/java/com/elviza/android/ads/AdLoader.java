/*
 * load builds the placement URL and fetches it on a new thread. It then posts the outcome to the
 * main looper, where deliver records it in config, loaded and adView before calling the Callback.
 * The owning ad reads those three fields directly and may set configListener and paidEventListener
 * before loading. After destroy, a flag makes every later answer be dropped unseen.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;

/**
 * Fetches a placement's mediation config with its winning ad from the ad server, off the main
 * thread, and shows the ad as a WebView of its html. LVDOBannerAd and NativeAd each load through
 * one. Results are delivered on the main thread.
 */
class AdLoader {
    private static final String LOG_TAG = "AdLoader";

    /**
     * Each call arrives on the main thread. onFailed takes the numeric form of an LVDOAdStatus
     * code. onClicked fires once for every link tapped in the ad.
     */
    interface Callback {
        void onLoaded(View adView);

        void onFailed(int errorCode);

        void onClicked();
    }

    private final Context context;
    /**
     * The owner sets these before load. While one is null, its event is skipped.
     */
    ConfigListener configListener;
    OnPaidEventListener paidEventListener;
    /** The last config answered, with or without an ad. */
    @Nullable
    MediationResponse config;
    /** The config of the ad shown in adView. */
    @Nullable
    MediationResponse loaded;
    /**
     * This is null until an ad is shown and again after destroy. isReady tests only this field.
     */
    @Nullable
    WebView adView;
    /**
     * Only destroy sets this flag, and nothing clears it. A fetch still running at destroy
     * therefore reports nothing.
     */
    private boolean destroyed;

    AdLoader(Context context) {
        this.context = context;
    }

    void load(String placement, String format, AdSize size, Callback callback) {
        // Every outcome is posted to the main looper, the bypass too. So the callbacks never run
        // inside the caller of load, and the fields are written on the main thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Here deliver gets neither an answer nor a failure, so the bypass is reported as
        // RESPONSE_EMPTY.
        if (ElviZaAds.automatedTestMode == ElviZaAds.AutomatedTestMode.BYPASS_ALL_ADS) {
            mainHandler.post(() -> deliver(null, null, placement, size, callback));
            return;
        }
        // The system property, when set, replaces the built-in domain. Tests point it at a port
        // where nothing answers, to force a failed fetch.
        String host = System.getProperty("elviza.endpoints.domain", LVDOConstants.ENDPOINTS_DOMAIN);
        String url = String.format(LVDOConstants.AD_PLACEMENT_URL_FORMAT, host, ElvizaMainInternal.applicationId, placement, format);
        // Each load starts its own thread, and nothing cancels it. A late answer is ignored only
        // through the destroyed check in deliver.
        new Thread(() -> {
            try {
                MediationResponse answer = fetch(url);
                mainHandler.post(() -> deliver(answer, null, placement, size, callback));
            } catch (JSONException e) {
                // A body that is not valid JSON counts as MALFORMED_RESPONSE. A connect or read
                // failure, including a timeout, counts as TIMEOUT and is logged.
                mainHandler.post(() -> deliver(null, LVDOConstants.LVDOAdStatus.MALFORMED_RESPONSE, placement, size, callback));
            } catch (IOException e) {
                ChocolateLogger.e(LOG_TAG, "load " + url, e);
                mainHandler.post(() -> deliver(null, LVDOConstants.LVDOAdStatus.TIMEOUT, placement, size, callback));
            }
        }).start();
    }

    /** The server's answer, or null for an HTTP error status. */
    @Nullable
    private static MediationResponse fetch(String url) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(LVDOConstants.HTTP_CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(LVDOConstants.DEFAULT_TIMEOUT_MILLIS);
        try {
            // Any status other than 200 gives a null answer with no failure. deliver then reports
            // it as RESPONSE_EMPTY, not as TIMEOUT.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    body.append(line).append('\n');
                }
            }
            return new MediationResponse(body.toString());
        } finally {
            // The disconnect is in finally, so it also runs on a non-200 status and when reading
            // throws.
            connection.disconnect();
        }
    }

    /**
     * The config listener hears the answer first, also one with no ad; then the ad is shown or
     * the failure reported. A destroyed loader reports nothing.
     */
    private void deliver(@Nullable MediationResponse answer, @Nullable LVDOConstants.LVDOAdStatus failure,
                         String placement, AdSize size, Callback callback) {
        if (destroyed) {
            return;
        }
        // A failed fetch does not replace the last config. Its refresh interval keeps applying
        // after a failure.
        if (answer != null) {
            config = answer;
        }
        if (configListener != null) {
            // The listener also hears a null answer, before the failure is reported.
            configListener.onConfig(answer);
        }
        if (answer == null || answer.ad == null) {
            LVDOConstants.LVDOAdStatus status = failure != null ? failure : LVDOConstants.LVDOAdStatus.RESPONSE_EMPTY;
            ChocolateLogger.i(LOG_TAG, "no ad for " + placement + ": " + status.getName());
            // getCode gives the status code as a string, which is parsed into the int that
            // onFailed takes.
            callback.onFailed(Integer.parseInt(status.getCode()));
            return;
        }
        // loaded is set only for an answer that has an ad. The cpm and partner getters therefore
        // describe the ad on screen, while config may be newer.
        loaded = answer;
        adView = createAdView(answer, placement, size, callback);
        callback.onLoaded(adView);
    }

    private WebView createAdView(MediationResponse answer, String placement, AdSize size, Callback callback) {
        WebView webView = new WebView(context);
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are in dp and are scaled to pixels here. For 300x250 at density 2 the result is
        // 600x500 px, and at density 1 it stays 300x250.
        webView.setLayoutParams(new FrameLayout.LayoutParams(Math.round(size.getWidth() * density), Math.round(size.getHeight() * density)));
        // A link tapped in the ad opens in the browser and is the ad's click.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // FLAG_ACTIVITY_NEW_TASK lets the intent start from a context that is not an
                // Activity. Returning true keeps the WebView from loading the page itself.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                callback.onClicked();
                return true;
            }
        });
        // The ad is paid for once, when its view first reaches a window.
        webView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                // The listener removes itself first, so detaching and reattaching the same view
                // never reports payment again.
                view.removeOnAttachStateChangeListener(this);
                if (paidEventListener != null) {
                    // The ad's own listener hears first, then the app-wide one from
                    // ElvizaStateData, both with the same placement, partner and cpm.
                    paidEventListener.onPaidEvent(placement, answer.getPartnerName(), answer.getCpm());
                }
                if (ElvizaStateData.onPaidEventListener != null) {
                    ElvizaStateData.onPaidEventListener.onPaidEvent(placement, answer.getPartnerName(), answer.getCpm());
                }
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
            }
        });
        // With a null base URL, the html is loaded as inline data.
        webView.loadDataWithBaseURL(null, answer.getHtml(), "text/html", "UTF-8", null);
        return webView;
    }

    boolean isReady() {
        return adView != null;
    }

    float getCpm() {
        // The result is 0 with no ad shown, including after destroy.
        return loaded != null ? loaded.getCpm() : 0;
    }

    @Nullable
    String getWinningPartnerName() {
        return loaded != null ? loaded.getPartnerName() : null;
    }

    void onPause() {
        if (adView != null) {
            adView.onPause();
        }
    }

    void onResume() {
        if (adView != null) {
            adView.onResume();
        }
    }

    /**
     * The flag is set first, so an answer already posted is dropped. config is kept, so its
     * refresh seconds stay readable.
     */
    void destroy() {
        destroyed = true;
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        loaded = null;
    }
}
