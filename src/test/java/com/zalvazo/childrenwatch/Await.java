/*
 * Polls a condition on the test thread, running the main looper's due messages between polls, and
 * throws AssertionError once 15 seconds of wall time have passed.
 */
package com.zalvazo.childrenwatch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until the app's answers from the stand-in server have arrived. */
public final class Await {
    private Await() {
    }

    public static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idle runs only what is already due; the sleep gives the app's background threads
            // time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
