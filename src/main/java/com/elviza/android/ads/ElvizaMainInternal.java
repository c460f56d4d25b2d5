/*
 * init stores the application context and the app id in static fields that the package reads;
 * AdLoader uses applicationId to build its URLs. isInitialized checks only the context. The test
 * flags are plain static booleans. Custom segments live in one preferences file, and the user id
 * and purchase total live in another. Each write is applied asynchronously.
 */
package com.elviza.android.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * What ElviZaAds passes on. The custom segment properties, the user id and the in-app purchases
 * are kept in the app's SharedPreferences, so they outlive the process.
 */
class ElvizaMainInternal {
    private static final String PREFERENCES = "elviza_ads";
    private static final String SEGMENT_PREFERENCES = "elviza_custom_segments";
    private static final String USER_ID = "user_id";
    private static final String TOTAL_IN_APP_PURCHASES = "total_in_app_purchases";

    static Context context;
    static String applicationId;
    private static boolean testModeEnabled;
    private static boolean adQualityTestModeEnabled;

    static void init(Context context, String applicationId, AdRequest adRequest) {
        // Only the application context is stored, so the static field never holds an Activity.
        ElvizaMainInternal.context = context.getApplicationContext();
        ElvizaMainInternal.applicationId = applicationId;
        // The Activity is held weakly, so keeping it here does not stop it from being collected.
        if (context instanceof Activity) {
            ElvizaStateData.activityReference = new WeakReference<>((Activity) context);
        }
    }

    static boolean isInitialized() {
        return context != null;
    }

    static void enableTestAds(boolean enabled) {
        testModeEnabled = enabled;
    }

    static boolean isTestModeEnabled() {
        return testModeEnabled;
    }

    static void enableAdQualityTestMode(boolean enabled) {
        adQualityTestModeEnabled = enabled;
    }

    private static SharedPreferences segments(Context context) {
        return context.getSharedPreferences(SEGMENT_PREFERENCES, Context.MODE_PRIVATE);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    static void setCustomSegmentProperty(Context context, String key, String value) {
        // apply makes the value readable at once in this process and writes it to disk in the
        // background.
        segments(context).edit().putString(key, value).apply();
    }

    static String getCustomSegmentProperty(Context context, String key) {
        // The result is null when the key was never set or has been deleted.
        return segments(context).getString(key, null);
    }

    static void deleteCustomSegmentProperty(Context context, String key) {
        segments(context).edit().remove(key).apply();
    }

    static void deleteAllCustomSegmentProperties(Context context) {
        // clear empties only the segments file. The user id and the purchase total live in the
        // other file and are kept.
        segments(context).edit().clear().apply();
    }

    static JSONObject getAllCustomSegmentProperties(Context context) {
        // Every entry in the segments file becomes one member of the JSON object. The result is
        // empty when none is set.
        return new JSONObject(segments(context).getAll());
    }

    static void setUserId(Context context, String userId) {
        preferences(context).edit().putString(USER_ID, userId).apply();
    }

    static String getUserId(Context context) {
        return preferences(context).getString(USER_ID, null);
    }

    static void setTotalInAppPurchases(Context context, float totalInAppPurchases) {
        preferences(context).edit().putFloat(TOTAL_IN_APP_PURCHASES, totalInAppPurchases).apply();
    }

    static float getTotalInAppPurchases(Context context) {
        // The result is 0 when no total has ever been stored.
        return preferences(context).getFloat(TOTAL_IN_APP_PURCHASES, 0);
    }
}
