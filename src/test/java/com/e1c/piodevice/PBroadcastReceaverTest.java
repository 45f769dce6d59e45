/*
 * Checks that PBroadcastReceaver registers for its action and category, sends each matching intent
 * to the native side as XML until it is closed, and reports a distinct error code for each bad
 * parameter string and for a second open. Handles 61 and 62 keep the two tests' arrivals apart.
 */
package com.e1c.piodevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.e1c.nativehost.NativeSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PBroadcastReceaverTest {
    private static final String ACTION = "com.e1c.test.ACTION";
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private void broadcast(String text) {
        // The extra is named "text"; the main looper is idled because broadcasts are delivered
        // only when it runs.
        activity.sendBroadcast(new Intent(ACTION).addCategory("cat").putExtra("text", text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void broadcastReachesNativeSideAsXmlUntilClose() {
        PBroadcastReceaver receiver = new PBroadcastReceaver(activity, 61);
        // "none" never appears in the intent, so its field must come out with an empty value.
        assertTrue(receiver.open("action_name=" + ACTION + ";action_category_name=cat;fields=text(9),none(9)"));
        // Robolectric delivers by action alone; Android also needs the intent's category in the filter.
        Intent categorized = new Intent(ACTION).addCategory("cat");
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.getIntentFilter().match(null, categorized, false, "test") >= 0));
        broadcast("hello");
        receiver.close();
        // Sent after close, so it must not produce a second arrival.
        broadcast("late");

        List<String> got = NativeSide.arrivals(61);
        assertEquals(1, got.size());
        String xml = got.get(0);
        assertTrue(xml, xml.contains("<action name=\"" + ACTION + "\"><category name=\"cat\"/><fields>"));
        // The extra's value arrives Base64-encoded.
        assertTrue(xml, xml.contains("<field key=\"text\" value=\"aGVsbG8=\"/>"));
        assertTrue(xml, xml.contains("<field key=\"none\" value=\"\"/>"));
    }

    @Test
    public void badParametersAndSecondOpenGiveErrorCodes() {
        PBroadcastReceaver receiver = new PBroadcastReceaver(activity, 62);
        // A key with no "=" is a format error; either key alone, without the other, leaves the
        // receiver not initialized.
        assertFalse(receiver.open("action_name"));
        assertEquals(PBroadcastReceaver.ERR_BAD_FORMAT, receiver.getLastErrorCode());
        assertFalse(receiver.open("fields=text(9)"));
        assertEquals(PBroadcastReceaver.ERR_NOT_INITIALIZED, receiver.getLastErrorCode());
        assertFalse(receiver.open("action_name=" + ACTION));
        assertEquals(PBroadcastReceaver.ERR_NOT_INITIALIZED, receiver.getLastErrorCode());

        assertTrue(receiver.open("action_name=" + ACTION + ";fields=text(9)"));
        // A second open on an opened receiver fails and does not disturb the first registration.
        assertFalse(receiver.open("action_name=" + ACTION + ";fields=text(9)"));
        assertEquals(PBroadcastReceaver.ERR_ALREADY_OPENED, receiver.getLastErrorCode());
        receiver.close();
    }
}
