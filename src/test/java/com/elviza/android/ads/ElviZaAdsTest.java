/*
 * Robolectric tests of the SDK's static entry points: init keeping the activity, the GDPR status
 * read from default shared preferences, segment properties, user id and purchase total kept per
 * context, and the ad cache with expiring entries. The tests share process-wide static state, and
 * they reset fields of ElvizaMainInternal directly before the checks that depend on that state.
 */
package com.elviza.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ElviZaAdsTest {

    @Test
    public void initKeepsTheActivityAndTheGdprStatus() {
        // With the static context cleared, the status is expected to be null because there is no
        // context to read preferences from.
        ElvizaMainInternal.context = null;
        assertNull(ElviZaAds.getGDPRStatus());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ElviZaAds.init(activity, "stub-app");
        assertTrue(ElviZaAds.isInitialized());
        assertSame(activity, ElviZaAds.getActivity());

        // After init, but before any preference is written, the status is still null rather than a
        // default such as 0.
        assertNull(ElviZaAds.getGDPRStatus());
        // commit() writes synchronously, so the following read sees the value.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("IABTCF_gdprApplies", 1).commit();
        // The status is read on each call, not captured at init.
        assertEquals(Integer.valueOf(1), ElviZaAds.getGDPRStatus());
    }

    @Test
    public void segmentPropertiesAndUserDataOutliveTheStaticState() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ElviZaAds.init(activity, "stub-app");
        assertNull(ElviZaAds.getCustomSegmentProperty(activity, "tier"));
        // A delta of 0 requires exactly 0 when no total has been stored.
        assertEquals(0, ElviZaAds.getTotalInAppPurchases(activity), 0);
        ElviZaAds.setCustomSegmentProperty(activity, "tier", "gold");
        ElviZaAds.setCustomSegmentProperty(activity, "age", "30");
        ElviZaAds.setUserId(activity, "user-1");
        ElviZaAds.setTotalInAppPurchases(activity, 4.5f);

        // Nulling the static context and app id means the reads below can only succeed if the
        // values were stored and are read back through the new activity.
        ElvizaMainInternal.context = null;
        ElvizaMainInternal.applicationId = null;
        Activity later = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("gold", ElviZaAds.getCustomSegmentProperty(later, "tier"));
        JSONObject all = ElviZaAds.getAllCustomSegmentProperties(later);
        // Two distinct keys were set, so the JSON object holds exactly 2 entries.
        assertEquals(2, all.length());
        assertEquals("30", all.getString("age"));
        assertEquals("user-1", ElviZaAds.getUserId(later));
        assertEquals(4.5f, ElviZaAds.getTotalInAppPurchases(later), 0);

        // Deleting one key must leave the other key in place.
        ElviZaAds.deleteCustomSegmentProperty(later, "tier");
        assertNull(ElviZaAds.getCustomSegmentProperty(later, "tier"));
        assertEquals("30", ElviZaAds.getCustomSegmentProperty(later, "age"));
        ElviZaAds.deleteAllCustomSegmentProperties(later);
        assertEquals(0, ElviZaAds.getAllCustomSegmentProperties(later).length());
    }

    @Test
    public void clearAdCacheEmptiesTheCacheAndEntriesExpire() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Cache.putView("banner", "plain", "partner", new View(activity));
        Cache.putAdObject("banner", "plain", "partner", "kept");
        // This overload gives a lifetime of 1 ms, so sleeping 5 ms lets the entry expire. The
        // entry stored without a lifetime survives the same wait.
        Cache.putAdObject("banner", "plain", "short", "gone", 1);
        Thread.sleep(5);
        assertNull(Cache.getAdObject("banner", "plain", "short"));
        assertEquals("kept", Cache.getAdObject("banner", "plain", "partner"));

        // Clearing must empty both stores: the view count drops to 0, and ad objects and views are
        // both gone.
        ElviZaAds.clearAdCache();
        assertEquals(0, Cache.countViews());
        assertNull(Cache.getAdObject("banner", "plain", "partner"));
        assertNull(Cache.getView("banner", "plain", "partner"));
    }
}
