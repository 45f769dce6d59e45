package com.e1c.piodevice;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Paired devices on Robolectric's adapter, and the device's end of the socket PBluetooth opened. */
class BluetoothTestDevice {
    static BluetoothDevice pair(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    /** Robolectric hands every caller the same socket until ShadowBluetoothDevice.reset(): the one PBluetooth opened. */
    static BluetoothSocket socketOf(BluetoothDevice device) throws Exception {
        return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /** Closes PBluetooth; the device's end is closed too once the state is 0, so the reader stops. */
    static void close(PBluetooth bluetooth, BluetoothSocket socket) throws Exception {
        Thread closer = new Thread(bluetooth::close);
        closer.start();
        while (bluetooth.getState() != 0)
            Thread.sleep(5);
        shadowOf(socket).getInputStreamFeeder().close();
        closer.join();
    }
}
