/*
 * Checks that ChocolateLogger writes only while the global logging switch is on. Also checks that
 * LVDOAdUtil.getViewDisplayPercentage returns the share of a view's area that lies inside its
 * parent.
 */
package com.elviza.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    @Test
    public void loggerWritesOnlyWhileEnabled() {
        ShadowLog.clear();
        // "hidden" is logged while logging is off, so nothing may appear under the tag.
        ElviZaAds.enableLogging(false);
        ChocolateLogger.i("tag", "hidden");
        assertTrue(ShadowLog.getLogsForTag("tag").isEmpty());

        ElviZaAds.enableLogging(true);
        ChocolateLogger.e("tag", "shown", new RuntimeException());
        // Logging is turned back off so the global flag does not carry over into other tests.
        ElviZaAds.enableLogging(false);
        // Index 0 is "shown" because the earlier message was never written.
        assertEquals("shown", ShadowLog.getLogsForTag("tag").get(0).msg);
    }

    @Test
    public void displayPercentageIsTheShareInsideTheParent() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        View view = new View(parent.getContext());
        parent.addView(view);
        parent.layout(0, 0, 100, 100);

        view.layout(0, 0, 100, 100);
        assertEquals(100, LVDOAdUtil.getViewDisplayPercentage(view, parent));
        view.layout(50, 0, 150, 100);
        // The view spans x 50 to 150 and the parent spans 0 to 100, so 50 of its 100-pixel width
        // is inside, giving 50.
        assertEquals(50, LVDOAdUtil.getViewDisplayPercentage(view, parent));
        view.layout(200, 0, 300, 100);
        // The view lies wholly outside the parent, so there is no overlap and the result is 0.
        assertEquals(0, LVDOAdUtil.getViewDisplayPercentage(view, parent));
        view.layout(0, 0, 0, 0);
        // A zero-area view must give 0 rather than a share of an empty area.
        assertEquals(0, LVDOAdUtil.getViewDisplayPercentage(view, parent));
    }
}
