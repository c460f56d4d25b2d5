/*
 * Each ad reports this once, when its view first reaches a window.
 */
package com.elviza.android.ads;

public interface OnPaidEventListener {
    void onPaidEvent(String placement, String partnerName, float cpm);
}
