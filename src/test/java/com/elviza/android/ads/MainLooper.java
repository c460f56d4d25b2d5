package com.elviza.android.ads;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until the ads' answers, which come from other threads, have arrived. */
public class MainLooper {

    /**
     * Checks the condition every 10 ms for up to 10 s. Idling the main looper between checks runs
     * the callbacks posted to it, so the condition can become true. A timeout or an interrupt
     * fails the test.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting on the main looper");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
