package com.elviza.android.ads;

/**
 * Hears an LVDOBannerAd, with the same four calls as BannerAdListener.
 */
interface LVDOBannerAdListener extends BannerAdListener {
}
