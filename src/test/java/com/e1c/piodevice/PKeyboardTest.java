/*
 * Checks PKeyboard's window hook: typed keys reach the native side as "string: ..." once the
 * suffix is typed, close restores the activity as the window callback, and a Base64 suffix
 * parameter replaces Enter. It also checks that open, called off the UI thread, returns only after
 * the main looper has run the hook's installation.
 */
package com.e1c.piodevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;

import com.e1c.nativehost.NativeSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PKeyboardTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Types each key as the window would: a down and an up event. */
    static void type(Activity activity, int... keyCodes) {
        for (int code : keyCodes) {
            // Only the down event adds a character; the up event checks that up events are
            // ignored.
            activity.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    @Test
    public void typedInputEndedByEnterReachesNativeSideUntilClose() {
        PKeyboard keyboard = new PKeyboard(activity, 11);
        assertTrue(keyboard.open(""));

        type(activity, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_ENTER);
        keyboard.close();
        // Typed after close, so nothing reaches handle 11, and the window callback must be the
        // activity again.
        type(activity, KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_ENTER);

        assertSame(activity, activity.getWindow().getCallback());
        assertEquals(Arrays.asList("string: abc"), NativeSide.arrivals(11));
    }

    @Test
    public void base64SuffixEndsInputInsteadOfEnter() {
        PKeyboard keyboard = new PKeyboard(activity, 12);
        // "CQ==" is a tab.
        assertTrue(keyboard.open("<parameters><parameter name=\"suffix\" data_encoding=\"base64\">CQ==</parameter></parameters>"));

        // With Tab as the suffix, Enter stays in the text as "\n", so the input is "a\nb".
        type(activity, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_TAB);
        keyboard.close();

        assertEquals(Arrays.asList("string: a\nb"), NativeSide.arrivals(12));
    }

    @Test
    public void openFromAnotherThreadWaitsForUiThread() throws Exception {
        PKeyboard keyboard = new PKeyboard(activity, 13);
        boolean[] opened = new boolean[1];
        Thread opener = new Thread(() -> opened[0] = keyboard.open(""));
        opener.start();
        // open blocks until the UI thread has run, so the main looper is idled repeatedly while
        // the opener is alive.
        while (opener.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            opener.join(10);
        }

        assertTrue(opened[0]);
        type(activity, KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_ENTER);
        // Read before close, because the keys are typed on the same thread and delivered straight
        // away.
        List<String> got = NativeSide.arrivals(13);
        keyboard.close();
        assertEquals(Arrays.asList("string: x"), got);
    }
}
