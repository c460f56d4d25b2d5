package com.elviza.android.ads;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A placement's mediation config with its winning ad, as the ad server answers it:
 * {"nativeAdCompete":bool, "mrecSbBackfill":bool, "nativePlacement":string, "refreshSeconds":int,
 * "ad":{"partner":string, "cpm":number, "adaptive":bool, "html":string}}.
 */
class MediationResponse {
    private final JSONObject config;
    /** The winning ad, null when the placement has none. */
    @Nullable
    final JSONObject ad;

    MediationResponse(String body) throws JSONException {
        config = new JSONObject(body);
        // null when "ad" is absent or not an object.
        ad = config.optJSONObject("ad");
    }

    boolean isNativeAdCompeteEnabled() {
        return config.optBoolean("nativeAdCompete");
    }

    boolean isMrecSbBackfillEnabled() {
        return config.optBoolean("mrecSbBackfill");
    }

    /** The placement of the competing native ad; empty when it is the banner's own. */
    String getNativePlacement() {
        return config.optString("nativePlacement");
    }

    int getRefreshSeconds() {
        // optInt returns 0 when the key is missing; optString returns "".
        return config.optInt("refreshSeconds");
    }

    String getPartnerName() {
        // The ad getters need a non-null ad. AdLoader checks that before building the view.
        return ad.optString("partner");
    }

    float getCpm() {
        // A missing or non-numeric cpm gives 0.
        return (float) ad.optDouble("cpm", 0);
    }

    boolean isAdaptive() {
        return ad.optBoolean("adaptive");
    }

    String getHtml() {
        return ad.optString("html");
    }
}
