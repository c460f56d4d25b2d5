package com.elviza.android.ads;

import androidx.annotation.Nullable;

/**
 * Told a placement's mediation config before its ad is reported; null when no config came.
 */
interface ConfigListener {
    /**
     * Called on the main thread, even when the fetch failed.
     */
    void onConfig(@Nullable MediationResponse response);
}
