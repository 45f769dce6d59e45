/*
 * Runs each device class once under Robolectric, in the order a host would use them: TCP to a
 * loopback echo server, UDP broadcast to an echoing peer, Bluetooth to a paired device, a device
 * search, an intent receiver and the keyboard. Every device gets its own handle, 1 to 5, so the
 * messages NativeSide collects per handle never mix. The activity is built once, given to
 * PLibLoader first, and then shared by every device. Each device is opened before it is written to
 * and closed before the next section starts.
 */
package com.e1c.piodevice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.e1c.nativehost.NativeSide;
import com.e1c.player.PLibLoader;
import com.e1c.player.PLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Plays the native host's part under Robolectric: creates each device as the host does, with one
 * call-object handle per device, and shows what reaches the native side (NativeSide prints it).
 * Run: mvn -q test -Dtest=PIODeviceExample -Dtext="hello"
 */
@RunWith(RobolectricTestRunner.class)
public class PIODeviceExample {
    /**
     * The "text" system property, or "hello" without it; its UTF-8 bytes are what every device
     * writes.
     */
    private final String text = System.getProperty("text", "hello");
    private final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void run() throws Exception {
        // PLibLoader posts its asynchronous loads to the UI thread only once it holds an activity.
        PLibLoader.setActivity(activity);
        // Forwarded log lines carry this tag, as "log: example: ...".
        PLogger.setTag("example");

        System.out.println("== PTcpSocket to a loopback echo peer");
        // Port 0 picks a free port; the backlog of 1 lets the device's connect finish before the
        // peer thread accepts it.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket peer = server.accept()) {
                    // Echoes every byte back until either end closes; the exception from that
                    // close is ignored.
                    peer.getInputStream().transferTo(peer.getOutputStream());
                } catch (Exception ignored) {
                }
            }).start();
            PTcpSocket tcp = new PTcpSocket(activity, 1);
            tcp.open("address=127.0.0.1;port=" + server.getLocalPort() + ";flags=3");
            tcp.write(bytes);
            // Waits up to 5000 ms for the first message on handle 1, which is the echo.
            NativeSide.await(1, 1, 5000);
            tcp.close();
        }

        System.out.println("== PUdpSocket to BROADCAST, a loopback peer echoes");
        PUdpSocketTest.giveLoopbackLease(activity);
        try (DatagramSocket peer = new DatagramSocket(null)) {
            // Reuse has to be set before bind to take effect.
            peer.setReuseAddress(true);
            peer.bind(new InetSocketAddress(0));
            new Thread(() -> {
                try {
                    DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
                    // After receive, the packet holds the sender's address, so send returns the
                    // datagram to the device's socket.
                    peer.receive(packet);
                    peer.send(packet);
                } catch (Exception ignored) {
                }
            }).start();
            PUdpSocket udp = new PUdpSocket(activity, 2);
            udp.open("address=BROADCAST;port=" + peer.getLocalPort() + ";flags=1");
            udp.write(bytes);
            NativeSide.await(2, 1, 5000);
            udp.close();
        }

        System.out.println("== PBluetooth with a paired device");
        BluetoothDevice device = BluetoothTestDevice.pair("00:11:22:33:44:55", "Printer");
        System.out.println("availibleDevices: " + PBluetooth.availibleDevices());
        PBluetooth bluetooth = new PBluetooth(activity, 3);
        bluetooth.open("address=00:11:22:33:44:55;flags=1");
        // This has to come after open, because it hands back the socket that open created.
        BluetoothSocket socket = BluetoothTestDevice.socketOf(device);
        bluetooth.write(bytes);
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // The sink holds what the device side received; available() bounds the read so it does not
        // block.
        System.out.println("device got: " + new String(sink.readNBytes(sink.available()), StandardCharsets.UTF_8));
        // Bytes fed here look as if the device sent them, and PBluetooth's reader passes them on
        // to handle 3.
        shadowOf(socket).getInputStreamFeeder().write(bytes);
        NativeSide.await(3, 1, 5000);
        BluetoothTestDevice.close(bluetooth, socket);

        System.out.println("== BTDeviceSearcher, one device announced");
        BTDeviceSearcher searcher = new BTDeviceSearcher();
        // The 0.5 timeout is shorter than the 600 ms sleep below, so the search has ended before
        // the list is read.
        searcher.BTRequest_SearchDevices(activity, 0.5);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Broadcasts are delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(600);
        for (BTDeviceInfo found : searcher.mNewOnlineDevicesList)
            System.out.println("found: " + found.mStrFullInfo.replace("\n", " "));

        System.out.println("== PBroadcastReceaver, the text as a string extra");
        PBroadcastReceaver receiver = new PBroadcastReceaver(activity, 4);
        // The XML sent to handle 4 carries the "text" extra Base64-encoded.
        receiver.open("action_name=com.e1c.example.TEXT;action_category_name=example;fields=text(9)");
        activity.sendBroadcast(new Intent("com.e1c.example.TEXT").putExtra("text", text));
        shadowOf(Looper.getMainLooper()).idle();
        receiver.close();

        System.out.println("== PKeyboard, the text typed and Enter");
        PKeyboard keyboard = new PKeyboard(activity, 5);
        keyboard.open("");
        // getEvents turns each character into the key events that produce it, including modifier
        // presses where needed.
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()))
            activity.getWindow().getCallback().dispatchKeyEvent(event);
        // A single down event is enough to end the input, since only down events are collected;
        // Enter yields "\n", the default suffix.
        activity.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        keyboard.close();
    }
}
