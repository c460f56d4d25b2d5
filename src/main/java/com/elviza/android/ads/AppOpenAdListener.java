package com.elviza.android.ads;

/**
 * Kept by ElviZaAds.requestAppOpenAds. Nothing in the SDK loads or shows an app open ad, so it is
 * never called.
 */
public interface AppOpenAdListener {
}
