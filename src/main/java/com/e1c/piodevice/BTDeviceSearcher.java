/*
 * Runs a timed Bluetooth discovery and collects the devices it finds. BTRequest_SearchDevices
 * resets the result list, tries to switch the adapter on, registers two receivers on the given
 * activity and schedules a stop timer. Each found-device broadcast appends one entry to
 * mNewOnlineDevicesList. Either the discovery-finished broadcast or the timer ends the search
 * through NotifyClientAndFinish, which cancels the timer and unregisters both receivers.
 * GetPairedDevices separately lists bonded devices in the same "name\n[address]" display format.
 */
package com.e1c.piodevice;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.e1c.player.PLogger;

import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BTDeviceSearcher{
    /**
     * Replaced by a fresh list on every search request, so a caller holding the old list keeps the
     * previous results.
     */
    ArrayList<BTDeviceInfo> mNewOnlineDevicesList = null;
    /**
     * Needed again in NotifyClientAndFinish to unregister the receivers, so it must be the same
     * activity that registered them.
     */
    Activity mActivity = null;
    private final BluetoothAdapter mAdapter;
    private Timer mStopDiscoveringTimer;
    private StopDiscoveringTimerTask mStopDiscoveringTimerTask;
    private DiscoveryResulReceiver mDiscoveryResult;
    private SearchFinishReceiver mSearchFinish;

    public  BTDeviceSearcher() {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * dTimeout is in seconds; for example 12.5 becomes a 12500 ms timer. With no adapter at all,
     * the search ends at once with an empty list, and no receivers or timer are created.
     */
    void BTRequest_SearchDevices(Activity activity, double dTimeout){
        mNewOnlineDevicesList = new ArrayList<BTDeviceInfo>();
        mActivity = activity;
        if(mAdapter == null){
            NotifyClientAndFinish(false);
            return;
        }
        // The enable request only launches the system dialog and does not wait for the user's
        // answer, so the adapter is checked again just below.
        if(!mAdapter.isEnabled()){
            //it is disabled
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mActivity.startActivityForResult(enableBtIntent, 0);
        }
        if(!mAdapter.isEnabled()) {
            // enable() is asynchronous, so the calling thread is blocked for 3.6 s to give the
            // radio time to come up; whether it did is not checked.
            mAdapter.enable();
            try {
                Thread.sleep(3600);
            } catch (Exception ignored) {
            }
        }

        mDiscoveryResult = new DiscoveryResulReceiver();
        mSearchFinish = new SearchFinishReceiver();

        // Register the BroadcastReceiver
        mActivity.registerReceiver(mDiscoveryResult,
                new IntentFilter(BluetoothDevice.ACTION_FOUND));
        mActivity.registerReceiver(mSearchFinish,
                new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        // A discovery that is already running is reused rather than restarted, so its results
        // still arrive through the receivers registered above.
        if(!mAdapter.isDiscovering()){
            mAdapter.startDiscovery();
        }

        //set timer for search stop
        mStopDiscoveringTimer = new Timer();
        mStopDiscoveringTimerTask = new StopDiscoveringTimerTask();
        // The cast truncates fractions of a millisecond; a negative timeout makes Timer.schedule
        // throw IllegalArgumentException after the receivers are already registered.
        mStopDiscoveringTimer.schedule(mStopDiscoveringTimerTask, (long)(dTimeout*1000));
    }

    public ArrayList<BTDeviceInfo> GetPairedDevices(){
        ArrayList<BTDeviceInfo> res = new ArrayList<BTDeviceInfo>();
        try{
            // With no adapter this call throws; the exception is logged and an empty list is
            // returned.
            Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                String str = device.getName() + "\n[" + device.getAddress() + "]";
                res.add(new BTDeviceInfo(str, device.getAddress()));
            }
        }catch(Exception e){
            PLogger.write("BTDeviceSearcher::GetPairedDevices:" + e.getMessage());
        }
        return res;
    }

    // finish search and release resources
    synchronized void NotifyClientAndFinish(boolean bClientReply) {
        // Synchronized because it is reached from the timer thread and from a broadcast callback,
        // possibly both. The null checks make a second call skip the timer and receiver cleanup.
        if(mStopDiscoveringTimer != null){
            mStopDiscoveringTimer.cancel();
            mStopDiscoveringTimer = null;
        }

        if(mSearchFinish != null) {
            mActivity.unregisterReceiver(mSearchFinish);
            mSearchFinish = null;
        }
        if(mDiscoveryResult != null) {
            mActivity.unregisterReceiver(mDiscoveryResult);
            mDiscoveryResult = null;
        }

        // false marks a failed search and empties the list; true keeps whatever was collected so
        // far.
        if(!bClientReply){
            mNewOnlineDevicesList.clear();
        }
    }

    /**
     * Runs on the Timer's own background thread, not on the activity's main thread.
     */
    class StopDiscoveringTimerTask extends TimerTask{
        public void run() {
            NotifyClientAndFinish(true);
        }
    }

    // The BroadcastReceiver that collects discovered devices
    private class DiscoveryResulReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the BluetoothDevice object from the Intent
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // When discovery found a device
            if (device != null) {
                // ACTION_FOUND can report a device more than once, and each report adds its own
                // entry here.
                String str = device.getName() + "\n[" + device.getAddress() + "]";
                BTDeviceInfo devEl = new BTDeviceInfo(str, device.getAddress());
                mNewOnlineDevicesList.add(devEl);
            }

        }
    }

    /**
     * Discovery can finish before the timeout; this ends the search early with the results kept.
     */
    private class SearchFinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When discovery is finished
            NotifyClientAndFinish(true);
        }
    }
}
