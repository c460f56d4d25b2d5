package com.elviza.android.ads;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.Reference;

import org.json.JSONObject;

/**
 * Static facade for the SDK. Settings are written straight into ElvizaStateData, and the other
 * calls are passed on to ElvizaMainInternal.
 */
public final class ElviZaAds {

    private ElviZaAds() {

    }

    static AutomatedTestMode automatedTestMode;

    /**
     * Clears all cached ads.
     */
    public static void clearAdCache() {
        Cache.clearAll();
    }

    /**
     * Sets the google family policy mode. A null setting is ignored.
     * 
     * @param setting
     *            - app, mixed, or none
     * @param onlyNonPersonalizedAds
     *            - boolean
     */
    public static void setGoogleFamilyPolicyMode(GoogleFamilyPolicyMode setting, boolean onlyNonPersonalizedAds) {
        // A null setting leaves both the mode and onlyNonPersonalizedAds unchanged, so the boolean
        // is ignored too.
        if (setting == null) { return; }

        ElvizaStateData.googleFamilyPolicyMode = setting;
        ElvizaStateData.onlyNonPersonalizedAds = onlyNonPersonalizedAds;
    }

    public static GoogleFamilyPolicyMode getGoogleFamilyPolicyMode() {
        return ElvizaStateData.googleFamilyPolicyMode;
    }

    public static boolean isOnlyNonPersonalizedAds() {
        return ElvizaStateData.onlyNonPersonalizedAds;
    }

    public static void showAdaptiveBannerAdsWhenAvailable(boolean show) {
        ElvizaStateData.showAdaptiveBannerAds = show;
    }

    public static boolean isShowAdaptiveBannerAdsWhenAvailable() {
        return ElvizaStateData.showAdaptiveBannerAds;
    }

    /**
     * Enables app open ads for the given ad unit.
     *
     * @param adUnitId
     * @param showImmediately
     * @param listener
     */
    public static void requestAppOpenAds(String adUnitId, boolean showImmediately, AppOpenAdListener listener) {
        // Only stores the settings. Nothing here loads or shows an app open ad, and a second call
        // replaces the earlier unit id and listener.
        ElvizaStateData.appOpenAdsEnabled = true;
        ElvizaStateData.appOpenAdUnitId = adUnitId;
        ElvizaStateData.appOpenAdListener = listener;
        ElvizaStateData.appOpenShowImmediately = showImmediately;
    }

    public static boolean isAppOpenAdsEnabled() {
        return ElvizaStateData.appOpenAdsEnabled;
    }

    public static AppOpenAdListener getAppOpenListener() {
        return ElvizaStateData.appOpenAdListener;
    }

    /**
     * Returns null when no activity reference was stored or when the referenced activity has been
     * collected.
     */
    public static Activity getActivity() {
        Reference<Activity> activityReference = ElvizaStateData.activityReference;
        if (activityReference != null) { return activityReference.get(); }
        return null;
    }

    /**
     * Constant names are lower case, so name() and valueOf() use "app", "mixed" and "none".
     */
    public enum GoogleFamilyPolicyMode {
        app, mixed, none
    }

    public enum AutomatedTestMode {
        BYPASS_ALL_ADS,
        LIMITED_MEDIATION
    }

    /**
     * Sets a custom segment property with the specified key.
     *
     * @param key
     *            of the property
     * @param value
     *            of the property
     * @param context
     *            context
     */
    public static void setCustomSegmentProperty(Context context, String key, String value) {
        ElvizaMainInternal.setCustomSegmentProperty(context, key, value);
    }

    /**
     * Get a custom segment value with the specified key.
     *
     * @param key
     *            of the property
     * @param context
     *            context
     */
    public static String getCustomSegmentProperty(Context context, String key) {
        return ElvizaMainInternal.getCustomSegmentProperty(context, key);
    }

    /**
     * Deletes a custom segment property set for the publisher
     * 
     * @param key
     *            of the property
     * @param context
     *            context
     */
    public static void deleteCustomSegmentProperty(Context context, String key) {
        ElvizaMainInternal.deleteCustomSegmentProperty(context, key);
    }

    /**
     * Deletes all custom segment properties set for the publisher
     *
     * @param context
     *            context
     */
    public static void deleteAllCustomSegmentProperties(Context context) {
        ElvizaMainInternal.deleteAllCustomSegmentProperties(context);
    }

    /**
     * Gets all custom segment properties set for the publisher
     *
     * @param context
     *            context
     */
    public static JSONObject getAllCustomSegmentProperties(Context context) {
        return ElvizaMainInternal.getAllCustomSegmentProperties(context);
    }

    /**
     * use this to set the totalInAppPurchases value
     * 
     * @param totalInAppPurchases
     * @param context
     *            context
     */
    public static void setTotalInAppPurchases(Context context, float totalInAppPurchases) {
        ElvizaMainInternal.setTotalInAppPurchases(context, totalInAppPurchases);
    }

    /**
     * get the totalInAppPurchase
     * 
     * @param context
     *            context
     */
    public static float getTotalInAppPurchases(Context context) {
        return ElvizaMainInternal.getTotalInAppPurchases(context);
    }

    /**
     * use this to set user id
     * 
     * @param userId
     * @param context
     *            context
     */
    public static void setUserId(Context context, String userId) {
        ElvizaMainInternal.setUserId(context, userId);
    }

    /**
     * get the user id
     * 
     * @param context
     *            context
     */
    public static String getUserId(Context context) {
        return ElvizaMainInternal.getUserId(context);
    }

    /**
     * enable or disable the orientation cache
     *
     * @param value
     * 
     */
    public static void enableOrientationCache(boolean value) {
        ElvizaStateData.orientationCacheEnabled = value;
    }

    public static boolean isOrientationCacheEnabled() {
        return ElvizaStateData.orientationCacheEnabled;
    }
    /**
     * sets the automated test mode
     *
     * @param mode
     * 
     */
    public static void setAutomatedTestMode(AutomatedTestMode mode) {
        // Stored in a package-level static field that the rest of the package reads. Null is
        // accepted.
        automatedTestMode = mode;
    }

    public static void enableLogging(boolean enable) {
        ChocolateLogger.enable(enable);
    }

    /**
     * Enables or disables ad quality test mode.
     *
     * @param enabled
     */
    public static void enableAdQualityTestMode(boolean enabled) {
        ElvizaMainInternal.enableAdQualityTestMode(enabled);
    }

    /**
     * use this to initialize the SDK
     * 
     * @param applicationId
     * @param context
     *            context
     */
    public static void init(Context context, String applicationId) {
        // Same as the three-argument form with a fresh AdRequest built from the context.
        ElvizaMainInternal.init(context, applicationId, new AdRequest(context));
    }

    /**
     * @param applicationId
     * @param context
     *            context
     * @param adRequest
     */
    public static void init(Context context, String applicationId, AdRequest adRequest) {
        // A null adRequest is replaced by a default one, so ElvizaMainInternal.init always
        // receives a request.
        ElvizaMainInternal.init(context, applicationId, adRequest != null ? adRequest : new AdRequest(context));
    }

    /**
     * a getter for checking if elviza is initialized
     * @return
     */
    public static boolean isInitialized() {
        return ElvizaMainInternal.isInitialized();
    }

    public static boolean isTestModeEnabled() {
        return ElvizaMainInternal.isTestModeEnabled();
    }

    public static void enableTestAds(boolean enabled) {
        ElvizaMainInternal.enableTestAds(enabled);
    }

    public static void setOnPaidEventListener(OnPaidEventListener onPaidEventListener) {
        ElvizaStateData.onPaidEventListener = onPaidEventListener;
    }

    /**
     * Gets current GDPR status.
     */
    public static Integer getGDPRStatus() {
        // Boxed Integer, which may be null.
        return GDPRUtil.getGDPRStatus();
    }
}
