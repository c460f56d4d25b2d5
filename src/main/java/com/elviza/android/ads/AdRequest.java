/*
 * This object carries no data: its constructor keeps nothing from the context.
 */
package com.elviza.android.ads;

import android.content.Context;

public class AdRequest {

    public AdRequest(Context context) {
    }
}
