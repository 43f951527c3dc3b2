/*
 * Hooks the host's GATT writes so tests can play the reader. A descriptor write stores its value
 * in notifyConfig, and a characteristic write copies its value to link.toReader and flushes it.
 * Both then fall through to ShadowBluetoothGatt. The statics are volatile because peer threads in
 * the tests read them while the host writes.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The host's GATT shadow, with each characteristic write also going to the reader stand-in, and
 * the value last written to a descriptor kept as the reader's notification setting.
 */
@Implements(BluetoothGatt.class)
public class ShadowReaderGatt extends ShadowBluetoothGatt {
    /**
     * Must be set before the host writes any characteristic.
     */
    static volatile ReaderLink link;
    static volatile byte[] notifyConfig;

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        notifyConfig = descriptor.getValue();
        return super.writeDescriptor(descriptor);
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        try {
            link.toReader.write(characteristic.getValue());
            link.toReader.flush();
        } catch (IOException e) {
            // A failed copy returns false without reaching super, so the host sees the write as
            // refused.
            return false;
        }
        return super.writeCharacteristic(characteristic);
    }
}
