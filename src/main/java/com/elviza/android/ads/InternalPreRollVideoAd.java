package com.elviza.android.ads;

import java.util.Hashtable;
import java.util.Map;

class InternalPreRollVideoAd {
    /** Pre-roll video ads kept for the process, by placement. */
    private static final Map<String, Object> cache = new Hashtable<>();

    static void clearCache() {
        cache.clear();
    }
}
