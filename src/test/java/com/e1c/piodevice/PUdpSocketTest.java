/*
 * Checks PUdpSocket's BROADCAST address on a faked Wi-Fi lease. The broadcast reaches a peer, the
 * peer's reply reaches the native side, and the endpoint is the lease's broadcast address. Without
 * a lease, or with an address other than BROADCAST, open fails and the state stays STATE_NONE.
 */
package com.e1c.piodevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.e1c.nativehost.NativeSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PUdpSocketTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A loopback lease, 127.0.0.1/8, packed low byte first as DhcpInfo does. */
    static void giveLoopbackLease(Context context) {
        DhcpInfo lease = new DhcpInfo();
        lease.ipAddress = 0x0100007F;
        lease.netmask = 0x000000FF;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(lease);
    }

    @Test
    public void broadcastReachesPeerAndReplyReachesNativeSide() throws Exception {
        giveLoopbackLease(activity);
        try (DatagramSocket peer = new DatagramSocket(null)) {
            // Reuse has to be set before bind; binding to the wildcard lets the peer receive the
            // broadcast.
            peer.setReuseAddress(true);
            peer.bind(new InetSocketAddress(0));
            // Makes receive fail after 5 s instead of hanging if no datagram comes.
            peer.setSoTimeout(5000);
            PUdpSocket udp = new PUdpSocket(activity, 51);
            assertTrue(udp.open("address=BROADCAST;port=" + peer.getLocalPort() + ";flags=1"));

            assertTrue(udp.write("ping".getBytes(StandardCharsets.UTF_8)));
            DatagramPacket packet = new DatagramPacket(new byte[100], 100);
            peer.receive(packet);
            // Replies to the packet's source, which is PUdpSocket's own socket.
            peer.send(new DatagramPacket("pong".getBytes(StandardCharsets.UTF_8), 4, packet.getSocketAddress()));
            NativeSide.await(51, 1, 5000);
            udp.close();

            assertEquals("ping", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            assertEquals(new InetSocketAddress("127.255.255.255", peer.getLocalPort()), udp.getEndpointAddress());
            assertEquals(Arrays.asList("data: pong"), NativeSide.arrivals(51));
        }
    }

    @Test
    public void noLeaseOrOtherAddressFails() {
        PUdpSocket udp = new PUdpSocket(activity, 52);
        // No lease has been given yet, so BROADCAST cannot be opened.
        assertFalse(udp.open("address=BROADCAST;port=9;flags=1"));

        giveLoopbackLease(activity);
        // Even with a lease, a plain address is refused.
        assertFalse(udp.open("address=127.0.0.1;port=9;flags=1"));
        assertEquals(PIODevice.STATE_NONE, udp.getState());
    }
}
