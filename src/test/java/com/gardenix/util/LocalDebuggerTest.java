/*
 * Exercises the two LocalDebugger classes, in com.gardenix.util and com.gardenix.xgoogle, through
 * the same static calls. One test makes each class stall the main thread through its fragment and
 * measures the stall. The other writes system properties through one class and reads them through
 * the other, then checks which values are forwarded to Unity.
 */
package com.gardenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import testing.UnityMessages;

@RunWith(RobolectricTestRunner.class)
public class LocalDebuggerTest {
    /** Adds the fragment and lets it run until a helper interrupts the blocked main thread. */
    private static Fragment anr(Activity activity, Runnable anr) throws Exception {
        // Anr only queues the fragment; the stall happens when executePendingTransactions runs the
        // transaction below.
        anr.run();
        Thread main = Thread.currentThread();
        Thread interrupter = new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
            main.interrupt();
        });
        interrupter.start();
        long start = System.nanoTime();
        activity.getFragmentManager().executePendingTransactions();
        // The 400 ms lower bound leaves 100 ms slack under the helper's 500 ms sleep for timer
        // imprecision, while still proving the main thread was held.
        assertTrue(System.nanoTime() - start >= 400_000_000L);
        // Joining ensures the interrupt has already landed before the fragment is looked up and
        // before the next call on this thread.
        interrupter.join();
        return activity.getFragmentManager().findFragmentByTag("LocalDebugger");
    }

    @Test
    public void anrBlocksTheMainThreadInBothPackages() throws Exception {
        Activity first = Robolectric.setupActivity(Activity.class);
        LocalDebugger.Init(first);
        assertTrue(anr(first, LocalDebugger::Anr) instanceof LocalDebugger);

        Activity second = Robolectric.setupActivity(Activity.class);
        com.gardenix.xgoogle.LocalDebugger.Init(second);
        assertTrue(anr(second, com.gardenix.xgoogle.LocalDebugger::Anr) instanceof com.gardenix.xgoogle.LocalDebugger);
        // Each Anr run leaves one entry under the log tag Test, two in all.
        assertEquals(2, ShadowLog.getLogsForTag("Test").size());
    }

    @Test
    public void systemPropertiesRoundTripAndReachUnity() {
        // The nanoTime suffix gives names no earlier run has set, so the unset name below really
        // has no value.
        String name = "debug.ylempire.t" + System.nanoTime();
        LocalDebugger.setSystemProperty(name + "a", "on");
        com.gardenix.xgoogle.LocalDebugger.setSystemProperty(name + "b", "two words");
        assertEquals("on", com.gardenix.xgoogle.LocalDebugger.readSystemProperty(name + "a"));
        assertEquals("two words", LocalDebugger.readSystemProperty(name + "b"));

        LocalDebugger.checkGetSystemProperty(name + "a");
        com.gardenix.xgoogle.LocalDebugger.checkGetSystemProperty(name + "b");
        // Unset names send nothing to Unity, so only the two set values appear below, in call
        // order.
        LocalDebugger.checkGetSystemProperty(name + "unset");
        com.gardenix.xgoogle.LocalDebugger.checkGetSystemProperty(name + "unset");
        assertEquals(Arrays.asList("/Root/Sdk OnGetSystemProperty on", "/Root/Sdk OnGetSystemProperty two words"),
                UnityMessages.sent());
    }
}
