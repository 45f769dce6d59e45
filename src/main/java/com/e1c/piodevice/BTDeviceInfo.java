/*
 * Holds one Bluetooth device's display text and its hardware address, both set once at
 * construction.
 */
package com.e1c.piodevice;

public class BTDeviceInfo{
    String mStrFullInfo;
    String mStrAddress;

    BTDeviceInfo(String strFullInfo, String address){
        mStrFullInfo = strFullInfo;
        mStrAddress = address;
    }
}
