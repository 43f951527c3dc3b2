/* Stand-in for the host payment framework ("elvevo core"): base class of its Bluetooth reader plug-ins, with only the members the plug-ins use. */
package com.elvevo.core.admin;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.elvevo.core.common.enums.DeviceEnum;

/**
 * What the host keeps for every Bluetooth plug-in: the Android context it runs in, the address of
 * the reader chosen earlier (null when none is known yet) and the kind of device the plug-in drives.
 */
public abstract class AndroidPluginBluetooth {
    public Context context;
    public String bluetoothDeviceAddress;
    public DeviceEnum deviceType;

    public AndroidPluginBluetooth(Context context) {
        this.context = context;
    }

    /**
     * Turns Bluetooth on when it is off, then has the plug-in open its Bluetooth link.
     */
    public void connectBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled()) adapter.enable();
        startBluetoothDelayed();
    }

    /** The plug-in's own start of its Bluetooth link. */
    protected abstract void startBluetoothDelayed();
}
