package com.elviza.android.ads;

import android.graphics.Rect;
import android.view.View;

class LVDOAdUtil {

    /**
     * The whole percentage of the view's area that lies inside the parent's visible area, 0 for a
     * view with no area. Both rects are in the parent's scrolled coordinates.
     */
    static int getViewDisplayPercentage(View view, View parent) {
        // long, so large views cannot overflow an int product.
        long area = (long) view.getWidth() * view.getHeight();
        Rect visible = new Rect();
        if (area == 0 || !parent.getLocalVisibleRect(visible)
                || !visible.intersect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom())) {
            return 0;
        }
        // Truncates: a 300x250 view with 150x250 visible gives 37500 * 100 / 75000 = 50.
        return (int) ((long) visible.width() * visible.height() * 100 / area);
    }
}
