/*
 * Checks PBluetooth against Robolectric's Bluetooth adapter: the listing of paired devices, a
 * round trip of bytes in each direction, the error codes before a successful open, reconnecting
 * after the link drops, and when BTDeviceSearcher collects found devices. Each test that reaches
 * the native side has its own handle, 21 or 22, so NativeSide's arrivals stay apart.
 */
package com.e1c.piodevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.e1c.nativehost.NativeSide;
import com.e1c.player.PBase64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PBluetoothTest {
    private static final String MAC = "00:11:22:33:44:55";
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The listing carries one-line Base64, so the expected values are built with lineBreaks false.
     */
    private static String b64(String text) {
        return PBase64.encodeToString(text.getBytes(StandardCharsets.UTF_8), false);
    }

    @Test
    public void availibleDevicesListsPairedDevicesInBase64() {
        BluetoothTestDevice.pair(MAC, "Printer");
        BluetoothTestDevice.pair("66:77:88:99:AA:BB", "Scanner");

        // The listing is split on ";" and compared as a set, since the bonded devices come from a
        // HashSet with no fixed order; each entry is "address:" + Base64(MAC) + "#info:" +
        // Base64(name, newline, MAC in brackets).
        assertEquals(new HashSet<>(Arrays.asList(
                "address:" + b64(MAC) + "#info:" + b64("Printer\n[" + MAC + "]"),
                "address:" + b64("66:77:88:99:AA:BB") + "#info:" + b64("Scanner\n[66:77:88:99:AA:BB]"))),
                new HashSet<>(Arrays.asList(PBluetooth.availibleDevices().split(";"))));
    }

    @Test
    public void openWriteReadAndClose() throws Exception {
        BluetoothDevice device = BluetoothTestDevice.pair(MAC, "Printer");
        PBluetooth bluetooth = new PBluetooth(activity, 21);
        assertTrue(bluetooth.open("address=" + MAC + ";flags=1"));
        BluetoothSocket socket = BluetoothTestDevice.socketOf(device);

        assertTrue(bluetooth.write("hi".getBytes(StandardCharsets.UTF_8)));
        byte[] written = new byte[2];
        // Reads the two bytes that reached the device's end of the socket.
        assertEquals(2, shadowOf(socket).getOutputStreamSink().read(written));
        shadowOf(socket).getInputStreamFeeder().write("abc".getBytes(StandardCharsets.UTF_8));
        // The fed "abc" comes back as the single message "data: abc".
        List<String> got = NativeSide.await(21, 1, 5000);
        BluetoothTestDevice.close(bluetooth, socket);

        assertEquals("hi", new String(written, StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("data: abc"), got);
        assertEquals(0, bluetooth.getState());
    }

    @Test
    public void errorPathsAndReconnectAfterLostLink() throws Exception {
        BluetoothDevice device = BluetoothTestDevice.pair(MAC, "Printer");
        PBluetooth bluetooth = new PBluetooth(activity, 22);
        // Without an address, open fails with code 100 and no writer is set up, so write fails
        // with the message below.
        assertFalse(bluetooth.open("flags=1"));
        assertEquals(100, bluetooth.getLastErrorCode());
        assertFalse(bluetooth.write(new byte[] {1}));
        assertEquals("No write operation handler", bluetooth.getLastErrorMessage());

        assertTrue(bluetooth.open("address=" + MAC + ";flags=1"));
        BluetoothSocket lost = BluetoothTestDevice.socketOf(device);
        // After the reset, socketOf makes a fresh socket, which the reconnect then picks up;
        // closing the old socket's feeder ends the first link.
        ShadowBluetoothDevice.reset();
        BluetoothSocket again = BluetoothTestDevice.socketOf(device);
        shadowOf(lost).getInputStreamFeeder().close();
        // Polls for up to 500 × 10 ms until the new socket is connected and the state is 3.
        for (int i = 0; i < 500 && !(again.isConnected() && bluetooth.getState() == 3); i++)
            Thread.sleep(10);
        boolean written = bluetooth.write("x".getBytes(StandardCharsets.UTF_8));
        int got = shadowOf(again).getOutputStreamSink().read();
        BluetoothTestDevice.close(bluetooth, again);

        assertTrue(written);
        assertEquals('x', got);
        // Neither the drop nor the reconnect sent anything to handle 22.
        assertTrue(NativeSide.arrivals(22).isEmpty());
    }

    @Test
    public void searcherCollectsFoundDevicesUntilDiscoveryFinishes() {
        BluetoothDevice paired = BluetoothTestDevice.pair(MAC, "Printer");
        BluetoothDevice found = BluetoothTestDevice.pair("66:77:88:99:AA:BB", "Scanner");
        BTDeviceSearcher searcher = new BTDeviceSearcher();
        // The 60 timeout is far longer than the test, so only ACTION_DISCOVERY_FINISHED can end
        // the search here.
        searcher.BTRequest_SearchDevices(activity, 60);

        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        // Arrives after discovery finished, so it must not be collected; the list stays at one
        // device.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, paired));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, searcher.mNewOnlineDevicesList.size());
        assertEquals("66:77:88:99:AA:BB", searcher.mNewOnlineDevicesList.get(0).mStrAddress);
        assertEquals("Scanner\n[66:77:88:99:AA:BB]", searcher.mNewOnlineDevicesList.get(0).mStrFullInfo);
        assertEquals(2, searcher.GetPairedDevices().size());
    }

    @Test
    public void searcherStopsAtTimeout() throws Exception {
        BluetoothDevice found = BluetoothTestDevice.pair(MAC, "Printer");
        BTDeviceSearcher searcher = new BTDeviceSearcher();
        // The 500 ms sleep outlasts the 0.05 timeout, so the later ACTION_FOUND is ignored.
        searcher.BTRequest_SearchDevices(activity, 0.05);
        Thread.sleep(500);

        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(searcher.mNewOnlineDevicesList.isEmpty());
    }
}
