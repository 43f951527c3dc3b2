package com.gardazo.xpos.bluetoothUtil;

/**
 * Process-wide state of the classic Bluetooth link, set by the connect thread, the socket reader
 * and the transport's broadcast receiver, and polled by the transport while it connects.
 */
public class BluetoothTools {
    public enum BluetoothConnectState {
        NOCONNECT, CONNECTING, CONNECTED, CONNECTED_FAIL, DISCONNECTED
    }

    private static volatile BluetoothConnectState connectState = BluetoothConnectState.NOCONNECT;

    public static BluetoothConnectState getConnectState() {
        return connectState;
    }

    public static void setConnectState(BluetoothConnectState state) {
        connectState = state;
    }
}
