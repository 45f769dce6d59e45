/*
 * Connects to a Bluetooth device by address over an RFCOMM socket and bridges it to native code
 * identified by m_CallObject. open parses the address and flags, and connect blocks on
 * socket.connect while a 10 s watchdog timer may close the socket. On success, setConnected wraps
 * the socket in ConnectedThread and starts its reader loop only when the OF_READ_ONLY bit is set;
 * each chunk read is forwarded through sendData to the native side. write sends bytes on the
 * caller's thread. A read failure while the state is not STATE_NONE reconnects to the last good
 * address; close sets STATE_NONE first so the reader treats its failure as a shutdown.
 */
package com.e1c.piodevice;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.e1c.player.PBase64;
import com.e1c.player.PError;
import com.e1c.player.PLibLoader;
import com.e1c.player.PLogger;
import com.e1c.player.PParameters;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class PBluetooth extends PIODevice {
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord; the remote device must
     * offer a service with this UUID.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * 10 000 ms, so a connect attempt is abandoned after 10 seconds.
     */
    private static final long STOP_CONNECTING_TIMEOUT_MS = 10_000;

    private final BluetoothAdapter mAdapter;

    /**
     * Set only after a successful connect, so a reconnect always targets the last address that
     * actually worked.
     */
    private String mAddress;
    /**
     * Replaced in setConnected and cleared in close; write fails with an error while it is null.
     */
    private ConnectedThread mConnectedThread = null;

    /**
     * Owns one socket and its streams; a null mmSocket doubles as the cancelled flag.
     */
    private class ConnectedThread extends Thread {
        private InputStream mmInStream = null;
        private OutputStream mmOutStream = null;
        private BluetoothSocket mmSocket = null;

        /**
         * If the socket is null or opening a stream throws, the streams stay null: run then fails
         * at once and write writes nothing.
         */
        public ConnectedThread(BluetoothSocket socket) {
            // starting Streams
            PLogger.write("ConnectedThread::init start");

            mmSocket = socket;
            try
            {
                if (mmSocket != null) {
                    mmInStream = socket.getInputStream();
                    mmOutStream = socket.getOutputStream();
                }
            }
            catch (Exception e)
            {
                PLogger.write("ConnectedThread::init: streams not created " + e.getMessage());
            }
        }

        @Override
        public void run() {
            PLogger.write("ConnectedThread::run start");

            byte[] buffer = null;

            try {
                // read and transmit data
                if (mmInStream == null) throw new IllegalStateException();
                // The 4096-byte buffer is reused on every read, and only the bytes actually read
                // are copied out; a 37-byte read produces a 37-byte part.
                buffer = new byte[4096];
                int bytes;
                // read blocks, so the loop condition alone cannot stop it; cancel closing the
                // socket makes the pending read throw and leave the loop.
                while (!isCancelled() && PBluetooth.this.getState() != STATE_NONE) {
                    // Read from the InputStream
                    bytes = mmInStream.read(buffer);
                    // End of stream is turned into an exception so it takes the same disconnect
                    // and reconnect path as an I/O error.
                    if(bytes < 0) throw new Exception("end of stream - connection lost");
                    byte[] part = Arrays.copyOfRange(buffer, 0, bytes);
                    PLogger.write("ConnectedThread::run: bluetooth data read, trying to send");

                    // send it
                    sendData(part);
                }
            }
            catch (Exception e) {
                PLogger.write("ConnectedThread::run:exeption: " + e.getMessage() + "; disconnected;");
                // The old socket is released before reconnecting so that the new connection does
                // not compete with it.
                cancel();
                if(PBluetooth.this.getState() != STATE_NONE) {
                    PLogger.write("ConnectedThread::run:exeption: try reconnect");
                    // connect refuses to run while the state is CONNECTED or CONNECTING, so the
                    // state is dropped to NONE first; connect then blocks this reader thread for
                    // up to 10 s.
                    setState(STATE_NONE);
                    connect(mAddress);
                } else {
                    PLogger.write("ConnectedThread::run:exeption: it is closing");
                }
            }
        }

        /**
         * Runs on the caller's thread, not the reader's. It returns true when the streams are
         * null, even though nothing is written.
         */
        public boolean write(byte[] buffer) {
            PLogger.write("ConnectedThread::write start");
            try {
                if (mmOutStream != null) {
                    mmOutStream.write(buffer);
                    PLogger.write("ConnectedThread::write data writen");
                }
            }
            catch (Exception e){
                PLogger.write("ConnectedThread::write::"+e.getMessage());
                return false;
            }
            PLogger.write("ConnectedThread::write end");
            return true;
        }

        /**
         * If close throws, the fields are not nulled, so isCancelled keeps returning false for
         * this thread.
         */
        public void cancel() {
            try {
                if (mmSocket != null) {
                    mmSocket.close();
                }
                mmInStream = null;
                mmOutStream = null;
                mmSocket = null;
            }
            catch (Exception e){
                PLogger.write("ConnectedThread::write:: of connect socket failed " + e.getMessage());
            }
        }

        public boolean isCancelled(){
            // стоит использовать AtomicBoolean для корректной работы в многопоточности
            return mmSocket == null;
        }
    }


    /**
     * The adapter can be null on hardware without Bluetooth; connect would then throw and report
     * the failure through setLastError.
     */
    PBluetooth(Activity activity, long CallObject)
    {
        super(activity, CallObject);
        PLogger.write("PBluetooth <init> start");
        mAddress = "";
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        PLogger.write("PBluetooth <init> end");
    }

    /**
     * Builds one entry per bonded device in the form "address:<PBase64 of address>#info:<PBase64
     * of name\n[address]>;" and concatenates the entries. It returns an empty string when there
     * are no devices or when anything throws.
     */
    public static String availibleDevices(){
        String res = "";
        PLogger.write("PBluetooth::availibleDevices start");
        try{
            Set<BTDeviceInfo> pairedDevicesSet= new HashSet<>();
            ArrayList<BTDeviceInfo> pairedDevicesList = new ArrayList<BTDeviceInfo>();
            BluetoothAdapter localAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = localAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                String str = device.getName() + "\n[" + device.getAddress() + "]";
                pairedDevicesList.add(new BTDeviceInfo(str, device.getAddress()));
            }
            // BTDeviceInfo does not override equals or hashCode, so the set merges nothing; it
            // only makes the output order follow hash order instead of bonding order.
            pairedDevicesSet.addAll(pairedDevicesList);
            for (BTDeviceInfo info : pairedDevicesSet) {
                  res += "address:" + PBase64.encodeToString(info.mStrAddress.getBytes(Charset.forName("UTF-8")), false) + "#" +
                         "info:" + PBase64.encodeToString(info.mStrFullInfo.getBytes(Charset.forName("UTF-8")), false) + ";";
            }
        }catch(Exception e){
            PLogger.write("BTDeviceSearcher::GetPairedDevices:" + e.getMessage());
        }
        PLogger.write("PBluetooth::availibleDevices: " + "GetDevicesList: " + res);
        PLogger.write("PBluetooth::availibleDevices end");
        return res;
    }

    /**
     * Called from the reader thread with each chunk read. It holds the same lock as write and
     * setConnected, and data arriving while the device is not open is dropped.
     */
    public synchronized void sendData(byte[] buffer){
        PLogger.write("PBluetooth::sendData start: " + buffer.length + "; base64: " + PBase64.encodeToString(buffer, false));
        try {
            if(isOpen() && buffer != null) {
                PBluetoothDataSend(m_CallObject, buffer);
            }
        }
        catch (Exception e){
            PLogger.write("PBluetooth::sendData: " + e.getMessage());
        }
        PLogger.write("PBluetooth::sendData end");
    }

    /**
     * The thread-exists check comes before the state check, so each failure reports its own error
     * text; the bytes go out synchronously on this thread.
     */
    public synchronized boolean write(byte[] buffer){
        PLogger.write("PBluetooth::write start: " + PBase64.encodeToString(buffer, false));
        if(mConnectedThread == null)
        {
            setLastError(PError.PVKE_UNEXPECTED, "No write operation handler");
            return false;
        }
        if(getState() != STATE_CONNECTED){
            setLastError(PError.PVKE_UNEXPECTED, "Device not connected. Write failed.");
            return false;
        }
        final boolean bSuccess = mConnectedThread.write(buffer);
        if(!bSuccess){
            setLastError(PError.PVKE_UNEXPECTED, "Write operation assidentaly failed");
        }
        PLogger.write("PBluetooth::write end");
        return bSuccess;
    }

    /**
     * While a connect is in progress this returns false; when already connected it returns true
     * without reading the new parameters. The flags are stored before the address check, so even
     * an open that fails on the address changes m_openFlags.
     */
    public boolean open(String bridgeParams) {
        PLogger.write("PBluetooth::open start:" + bridgeParams);
        if(!isValid()) {
            PLogger.write("PBluetooth::open !isValid()");
            return false;
        }

        if(getState() == STATE_CONNECTING) {
            PLogger.write("PBluetooth::open we are already connectig");
            return false;
        }
        if(getState() == STATE_CONNECTED) {
            PLogger.write("PBluetooth::open we are already connected");
            return true;
        }

        PParameters params = PParameters.fromStringList(bridgeParams);
        String address = params.getValue("address").toStringVal();
        m_openFlags = params.getValue("flags").toLong(10, 0L);
        if(address.length() == 0){
            setLastError(PError.PVKE_FORMAT, "no address specified");
            return false;
        }
        PLogger.write("PBluetooth::open: device address obtained  " + address);
        return connect(address);
    }

    /**
     * Blocks the calling thread until the socket connects, fails, or the watchdog closes it. It is
     * not synchronized; only the watchdog and setConnected take the object's lock.
     */
    public  boolean connect(String address){
        PLogger.write("PPBluetooth::connect: "+address);
        // Prevents a second concurrent attempt, including one from the reader thread's reconnect.
        if(isOpen() || getState() == STATE_CONNECTING) return false;
        setState(STATE_CONNECTING);
        boolean bSuccess = true;
        try
        {
            // Получение устройства по MAC-адресу:
            BluetoothDevice device = mAdapter.getRemoteDevice(address);

            // Создание сокета:
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(MY_UUID);

            Timer StopConnectingTimer = new Timer();

            // If socket.connect is still blocked after 10 s, closing the socket makes connect
            // throw, and the catch below resets the state to NONE.
            StopConnectingTimer.schedule(new TimerTask() {
                @Override

                public void run() {
                    synchronized(PBluetooth.this){
                        try {
                            // Закрытие сокет
                            socket.close();
                            PLogger.write("StopConnectTimerTask: stop connecting");
                        } catch (Exception e) {
                            PLogger.write("StopConnectTimerTask: " + e.getMessage());
                        }
                        // The task is one-shot, so cancelling its Timer here lets the timer thread
                        // end.
                        StopConnectingTimer.cancel();
                    }
                }
            }, STOP_CONNECTING_TIMEOUT_MS);

            // A running discovery scan competes with the connection for the radio, so it is
            // stopped before connect is called.
            mAdapter.cancelDiscovery();

            // Подключение к передающему устройству:
            socket.connect();

            // On success the watchdog is cancelled before the socket is handed over, so it cannot
            // close a live connection after this point.
            StopConnectingTimer.cancel();
            setConnected(socket);

            PLogger.write("ConnectThread::run connected");
        }
        catch (Exception e)
        {
            bSuccess = false;
            setState(STATE_NONE);
            setLastError(PError.PVKE_UNEXPECTED, e.getMessage());
            PLogger.write("PBluetooth::connect: " + e.getMessage());
        }
        // Success is decided by the final state rather than by the absence of exceptions, so any
        // path that leaves the state other than CONNECTED reports false.
        if(getState() == STATE_CONNECTED)
        {
            mAddress = address;
        }
        else bSuccess = false;
        PLogger.write("PPBluetooth::connect: end");
        return bSuccess;
    }

    /**
     * The previous thread is cancelled but not joined. Without the OF_READ_ONLY bit no reader
     * runs, and the connection is used for writing only.
     */
    public synchronized void setConnected(BluetoothSocket socket){
        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
         }
        // Start the thread to manage the connection and perform transmissions
        mConnectedThread = new ConnectedThread(socket);
        boolean analiseFlags = (m_openFlags & OF_READ_ONLY) > 0;
        if(analiseFlags) {
            PLibLoader.loadDelayed();
            mConnectedThread.start();
        }
        // The reader loop only stops on STATE_NONE, so a thread started just before this line
        // keeps running while the state is still CONNECTING.
        setState(STATE_CONNECTED);
    }

    /**
     * The state is set to NONE before cancel so that the reader's resulting read exception takes
     * the no-reconnect branch. join then waits for that thread to finish; join on a thread that
     * was never started returns at once.
     */
    public void close(){
        PLogger.write("PBluetooth::close begin");
        setState(STATE_NONE);
        if (mConnectedThread != null) {
            // Stop the read operation thread
            mConnectedThread.cancel();
            try {
                mConnectedThread.join();
            }
            catch (InterruptedException e){
            }
            mConnectedThread = null;
        }
        PLogger.write("PBluetooth::close end");
    }

    /**
     * Depends on isValid from the base class as well as the connected state.
     */
    public boolean isOpen(){
        return isValid() && getState() == STATE_CONNECTED;
    }

    //native methods
    private static native void PBluetoothDataSend(long a_CallObject, byte[] buf);
}
