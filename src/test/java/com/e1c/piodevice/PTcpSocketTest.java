/*
 * Checks PTcpSocket against a loopback server socket. Bytes travel in both directions, and a peer
 * hang-up reaches the native side as an "error: 200" message after the data and leaves the state
 * STATE_NONE. Opening without an address, or to a port with no listener, fails.
 */
package com.e1c.piodevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.e1c.nativehost.NativeSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PTcpSocketTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void writeReadAndPeerHangUpReportsError200() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            PTcpSocket tcp = new PTcpSocket(activity, 41);
            assertTrue(tcp.open("address=127.0.0.1;port=" + server.getLocalPort() + ";flags=3"));
            // Accepted after open, because the backlog lets the connection complete before accept
            // runs.
            Socket peer = server.accept();

            assertTrue(tcp.write("ping".getBytes(StandardCharsets.UTF_8)));
            byte[] got = peer.getInputStream().readNBytes(4);
            peer.getOutputStream().write("pong".getBytes(StandardCharsets.UTF_8));
            // Waiting for "pong" before closing the peer fixes the order: data first, then the
            // error.
            NativeSide.await(41, 1, 5000);
            peer.close();
            // Waits for the second message, the one the hang-up causes.
            List<String> arrived = NativeSide.await(41, 2, 5000);
            tcp.close();

            assertEquals("ping", new String(got, StandardCharsets.UTF_8));
            assertEquals("data: pong", arrived.get(0));
            assertTrue(arrived.get(1).startsWith("error: 200 "));
            assertEquals(PIODevice.STATE_NONE, tcp.getState());
        }
    }

    @Test
    public void openWithoutAddressOrToClosedPortFails() throws Exception {
        int closedPort;
        // The server is closed at once, leaving a free port number with no listener.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = server.getLocalPort();
        }
        PTcpSocket tcp = new PTcpSocket(activity, 42);

        // Fails for lack of an address; the next open fails because the connection is refused.
        assertFalse(tcp.open("port=" + closedPort + ";flags=1"));
        assertFalse(tcp.open("address=127.0.0.1;port=" + closedPort + ";flags=1"));
        assertEquals(PIODevice.STATE_NONE, tcp.getState());
    }
}
