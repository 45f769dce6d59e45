package com.e1c.nativehost;

import com.e1c.piodevice.PBluetooth;
import com.e1c.piodevice.PBroadcastReceaver;
import com.e1c.piodevice.PKeyboard;
import com.e1c.piodevice.PTcpSocket;
import com.e1c.piodevice.PUdpSocket;
import com.e1c.player.PLogger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native host's side of the add-in (the host is not in this repo). The nested
 * Robolectric shadows replace the classes' native methods; listed in robolectric.properties, they
 * apply to every Robolectric run. Each arrival is recorded per call-object handle, in order, as
 * "kind: value" (data bytes read as UTF-8), and printed on one line, line breaks shown as \r and \n.
 */
public final class NativeSide {
    private static final Map<Long, List<String>> arrivals = new HashMap<>();

    private NativeSide() {
    }

    static synchronized void arrive(long handle, String kind, String value) {
        arrivals.computeIfAbsent(handle, h -> new ArrayList<>()).add(kind + ": " + value);
        System.out.println("native side [" + handle + "] " + kind + ": " + value.replace("\r", "\\r").replace("\n", "\\n"));
        NativeSide.class.notifyAll();
    }

    static void arrive(long handle, byte[] data) {
        arrive(handle, "data", new String(data, StandardCharsets.UTF_8));
    }

    /** What reached the handle so far, in order. */
    public static synchronized List<String> arrivals(long handle) {
        return new ArrayList<>(arrivals.getOrDefault(handle, new ArrayList<>()));
    }

    /** Waits up to timeoutMs for at least count arrivals at the handle, then returns them all. */
    public static synchronized List<String> await(long handle, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (arrivals(handle).size() < count && System.currentTimeMillis() < end)
            NativeSide.class.wait(Math.max(1, end - System.currentTimeMillis()));
        return arrivals(handle);
    }

    @Implements(PLogger.class)
    public static class Logger {
        @Implementation
        protected static void PLoggerWrite(long object, String message) {
            arrive(object, "log", message);
        }
    }

    @Implements(PTcpSocket.class)
    public static class TcpSocket {
        @Implementation
        protected static void PTcpSocketStoreData(long callObject, byte[] value) {
            arrive(callObject, value);
        }

        @Implementation
        protected static void PTcpSocketStoreError(long callObject, int code, String text) {
            arrive(callObject, "error", code + " " + text);
        }
    }

    @Implements(PUdpSocket.class)
    public static class UdpSocket {
        @Implementation
        protected static void PUdpSocketStoreData(long callObject, byte[] value) {
            arrive(callObject, value);
        }

        @Implementation
        protected static void PUdpSocketStoreError(long callObject, int code, String text) {
            arrive(callObject, "error", code + " " + text);
        }
    }

    @Implements(PBluetooth.class)
    public static class Bluetooth {
        @Implementation
        protected static void PBluetoothDataSend(long callObject, byte[] buf) {
            arrive(callObject, buf);
        }
    }

    @Implements(PBroadcastReceaver.class)
    public static class BroadcastReceaver {
        @Implementation
        protected static void PBroadcastReceaverSendString(long callObject, String data) {
            arrive(callObject, "string", data);
        }
    }

    @Implements(PKeyboard.class)
    public static class Keyboard {
        @Implementation
        protected static void PKeyboardDataSend(long callObject, String value) {
            arrive(callObject, "string", value);
        }
    }
}
