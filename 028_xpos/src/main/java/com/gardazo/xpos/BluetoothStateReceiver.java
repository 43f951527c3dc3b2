/*
 * Reacts to Bluetooth adapter and ACL link broadcasts on behalf of the two-mode connection owner.
 * When the adapter turns off, the owner's connection service is terminated and dropped; other
 * adapter states are only logged. An ACL disconnect either marks the shared link state
 * disconnected and notifies the listener, or just clears addressNull. An ACL connect that arrives
 * while the owner is not connecting is reported as a new connection. Any exception discards the
 * connection service.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.gardazo.xpos.bluetooth2mode.BluetoothConnService;
import com.gardazo.xpos.bluetooth2mode.BluetoothState.LinkState;

class BluetoothStateReceiver extends BroadcastReceiver {
    final BluetoothTwoModeConnection owner;
    BluetoothStateReceiver(final BluetoothTwoModeConnection owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            // A null action makes the next equals call throw, so control goes to the catch, which
            // drops the connection service.
            String action = intent.getAction();

            PosLog.logFailure("VPosBluetooth_2mode** ON RECEIVE **" + action);
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                PosLog.logInfo("VPosBluetooth_2mode[onReceive] ACTION_STATE_CHANGED");

                // ERROR is the default when the extra is absent, and it matches no case, so
                // nothing happens.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.ERROR)) {
                    case BluetoothAdapter.STATE_OFF:
                        PosLog.logInfo("VPosBluetooth_2mode[onReceive] current state = OFF");

                        // The service is terminated before the reference is cleared, so later code
                        // in the owner sees no service.
                        if (owner.connService != null) {
                            owner.connService.terminated();
                        }
                        owner.connService = null;
                        break;

                    case BluetoothAdapter.STATE_TURNING_OFF:
                        PosLog.logInfo("VPosBluetooth_2mode[onReceive] current state = TURNING_OFF");
                        break;

                    case BluetoothAdapter.STATE_ON:
                        PosLog.logInfo("VPosBluetooth_2mode[onReceive] current state = ON");
                        break;

                    case BluetoothAdapter.STATE_TURNING_ON:
                        PosLog.logInfo("VPosBluetooth_2mode[onReceive] current state = TURNING_ON");
                        break;

                }
            } else if (action
                    .equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                Bundle bundle = intent.getExtras();
                // If the device extra is missing, the name lookup below throws and ends in the
                // catch.
                BluetoothDevice bluetoothDevice = bundle
                        .getParcelable(BluetoothDevice.EXTRA_DEVICE);
                ToastUtil.showToast(owner.getContext(),bluetoothDevice.getName()
                        + " was disconnected: " + bluetoothDevice.getAddress());
                // The listener is notified only when addressNull is clear and a connection attempt
                // is in progress. Otherwise addressNull is reset, so when it is set it suppresses
                // the notification for one disconnect only.
                if (!owner.addressNull&&owner.connecting) {
                    BluetoothConnService.setState(LinkState.DISCONNECTED);

                    if (owner.connService != null) {
                        owner.connService.disconnect(bluetoothDevice.getAddress());
                    }
                    // Without a listener the method returns here and skips setting the stop flag
                    // below.
                    if (owner.posListener == null) {
                        return;
                    }
                    PosLog.logFailure("onRequestQposDisconnected=======================================");
                    owner.posListener.onRequestQposDisconnected();
                }else{
                    owner.addressNull = false;
                }
                owner.setStopFlag(true);
                PosLog.logInfo("VPosBluetooth_2mode" + "BT connection was disconnected!"
                        + bluetoothDevice.getAddress());
            } else if (action
                    .equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                Bundle bundle = intent.getExtras();
                BluetoothDevice bluetoothDevice = bundle
                        .getParcelable(BluetoothDevice.EXTRA_DEVICE);
                // A link that appears while the owner is not connecting is either torn down with
                // the stop flag set, when there is no listener, or has its address stored before
                // the connection is reported.
                if(!owner.connecting){
                    if (owner.posListener == null) {

                        if (owner.connService != null) {
                            owner.connService.disconnect(bluetoothDevice.getAddress());
                        }
                        owner.setStopFlag(true);
                        return;
                    }
                    owner.setDeviceAddress(bluetoothDevice.getAddress());
                    owner.posListener.onRequestQposConnected();
                }
                // connecting is cleared only once the shared link state reads CONNECTED, so a
                // connect broadcast that arrives earlier leaves it set.
                if(BluetoothConnService.getState()==LinkState.CONNECTED){
                    owner.connecting = false;
                }
                PosLog.logInfo("VPosBluetooth_2mode" + "BT connection was connected!"
                        + bluetoothDevice.getAddress());
            } else {
                PosLog.logFailure("VPosBluetooth_2mode" + "another action: " + action);
            }
        }catch (Exception e){
            // Any failure, including the null cases above, drops the connection service reference
            // without terminating the service.
            owner.connService = null;
        }
    }

}
