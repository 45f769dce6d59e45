/*
 * Checks PLibLoader's loading of missing native libraries by counting the "staticLoad: started"
 * lines that PLogger forwards to a handle. A failed load can be tried again, the delayed queue is
 * tried once and then emptied, and loadAsync runs on the UI thread only when an activity has been
 * set. PLogger's object and PLibLoader's activity are static, so every test resets them
 * afterwards.
 */
package com.e1c.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.e1c.nativehost.NativeSide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PLibLoaderTest {
    @After
    public void stopForwarding() {
        // Zero stops forwarding, so the next test's handle does not collect this test's log.
        PLogger.setObject(0);
        PLibLoader.setActivity(null);
    }

    /** How often the log that reached the native side says that the name's load was tried. */
    private static long tries(long handle, String name) {
        // Counts log lines that end with "staticLoad: started <name>".
        return NativeSide.arrivals(handle).stream().filter(s -> s.endsWith("staticLoad: started " + name)).count();
    }

    @Test
    public void missingLibraryGivesFalseAndMayBeTriedAgain() {
        PLogger.setObject(31);

        assertFalse(PLibLoader.staticLoad("no_such_lib_a"));
        // A failed load is not remembered, so both calls try again and log two starts.
        assertFalse(PLibLoader.staticLoad("no_such_lib_a"));
        assertEquals(2, tries(31, "no_such_lib_a"));
    }

    @Test
    public void loadDelayedTriesEachQueuedNameOnceAndEmptiesQueue() {
        PLogger.setObject(32);
        PLibLoader.registerForDelayedLoad("no_such_lib_b");
        PLibLoader.registerForDelayedLoad("no_such_lib_c");

        PLibLoader.loadDelayed();
        // The first call emptied the queue, so the second tries nothing, and each count stays 1.
        PLibLoader.loadDelayed();

        assertEquals(1, tries(32, "no_such_lib_b"));
        assertEquals(1, tries(32, "no_such_lib_c"));
    }

    @Test
    public void loadAsyncLoadsOnUiThreadOnlyWithActivity() throws Exception {
        PLogger.setObject(33);
        PLibLoader.loadAsync("no_such_lib_d");
        // Without an activity, nothing is posted, so idling the looper still gives no try.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, tries(33, "no_such_lib_d"));

        PLibLoader.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        Thread caller = new Thread(() -> PLibLoader.loadAsync("no_such_lib_d"));
        caller.start();
        caller.join();
        // The call from another thread only posts the load; it runs when the main looper is idled.
        assertEquals(0, tries(33, "no_such_lib_d"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tries(33, "no_such_lib_d"));
        // The try is logged, but a missing library never logs "loaded".
        assertFalse(NativeSide.arrivals(33).stream().anyMatch(s -> s.endsWith("no_such_lib_d loaded")));
    }
}
