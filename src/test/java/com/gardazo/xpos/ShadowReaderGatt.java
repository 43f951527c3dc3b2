package com.gardazo.xpos;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** The host's GATT shadow, with each characteristic write also going to the reader stand-in. */
@Implements(BluetoothGatt.class)
public class ShadowReaderGatt extends ShadowBluetoothGatt {
    /**
     * Set by the test before connecting. It is volatile because writes come from threads other
     * than the test's.
     */
    static volatile ReaderLink link;

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        try {
            link.toReader.write(characteristic.getValue());
            link.toReader.flush();
        } catch (IOException e) {
            return false;
        }
        return super.writeCharacteristic(characteristic);
    }
}
