/*
 * Stand-in for the device handle of the vendor's 2-mode Bluetooth bridge library (no published
 * artifact). Written from its callers: a remote reader named by its address, with the bond and
 * link states that the bridge moves it through.
 */
package com.gardazo.xpos.bt2mode.dbridge;

import android.bluetooth.BluetoothSocket;

public class BluetoothDBridgeDevice {
    public enum ConnectStatus {
        STATUS_DISCONNECTED, STATUS_CONNECTING, STATUS_CONNECTED, STATUS_CONNECTFAILED
    }

    public enum BondStatus {
        STATE_BONDNONE, STATE_BONDING, STATE_BONDED, STATE_BONDFAILED, STATE_BOND_OVERTIME
    }

    private final String address;
    volatile ConnectStatus connectStatus = ConnectStatus.STATUS_DISCONNECTED;
    volatile BondStatus bondStatus = BondStatus.STATE_BONDNONE;
    volatile BluetoothSocket socket;

    private BluetoothDBridgeDevice(String address) {
        this.address = address;
    }

    public static BluetoothDBridgeDevice createDevice(String address) {
        return new BluetoothDBridgeDevice(address);
    }

    public String getAddress() {
        return address;
    }

    public ConnectStatus getConnectStatus() {
        return connectStatus;
    }

    public BondStatus getBondStatus() {
        return bondStatus;
    }

    public boolean isConnected() {
        BluetoothSocket s = socket;
        return s != null && s.isConnected();
    }
}
