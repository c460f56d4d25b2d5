package com.elviza.android.ads;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class GDPRUtil {
    private static final String GDPR_APPLIES = "IABTCF_gdprApplies";

    /**
     * The IAB TCF value that the consent tool writes to the default SharedPreferences of the
     * context given to init; null while it is not set, or before init.
     */
    static Integer getGDPRStatus() {
        if (ElvizaMainInternal.context == null) {
            return null;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ElvizaMainInternal.context);
        // The contains check keeps "unset" apart from a stored 0, which a default of 0 alone would
        // merge.
        return preferences.contains(GDPR_APPLIES) ? preferences.getInt(GDPR_APPLIES, 0) : null;
    }
}
