/*
 * These static fields are shared by the whole process and hold Java defaults, false or null, until
 * set. AdLoader reads onPaidEventListener after an ad's own listener, and ElvizaMainInternal.init
 * writes activityReference.
 */
package com.elviza.android.ads;

import android.app.Activity;

import java.lang.ref.Reference;

/**
 * The SDK's settings for the process, written and read by ElviZaAds.
 */
class ElvizaStateData {
    static ElviZaAds.GoogleFamilyPolicyMode googleFamilyPolicyMode;
    static boolean onlyNonPersonalizedAds;
    static boolean showAdaptiveBannerAds;
    static boolean appOpenAdsEnabled;
    static String appOpenAdUnitId;
    static AppOpenAdListener appOpenAdListener;
    static boolean appOpenShowImmediately;
    static Reference<Activity> activityReference;
    static boolean orientationCacheEnabled;
    static OnPaidEventListener onPaidEventListener;
}
