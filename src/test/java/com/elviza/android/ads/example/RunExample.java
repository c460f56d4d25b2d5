package com.elviza.android.ads.example;

import com.elviza.android.ads.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServerStub;

/** Runs the example under Robolectric against the ad server stand-in: mvn test -Dtest=RunExample */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        // This sets the endpoint domain property, so it has to run before the activity loads its
        // ad. Without any callback, the wait below fails after 10 s.
        AdServerStub.start();
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        MainLooper.idleUntil(() -> activity.answered);
    }
}
