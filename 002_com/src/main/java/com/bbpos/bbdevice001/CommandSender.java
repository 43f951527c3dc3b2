/*
 * Manages one shared device link and turns incoming device frames into controller callbacks. All
 * session state is static, so every instance shares one CommLink, one controller and one pending
 * command. startSession creates the link only if none exists, and endSession closes it only when
 * the caller names the link's own channel type. processFrame checks a frame's length and checksum,
 * builds a Command from it and tracks battery warnings. It then passes successful results to
 * handleResponse and maps device error codes to controller callbacks.
 */
package com.bbpos.bbdevice001;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

final class CommandSender {

    private static final double[] voltageTable = {3.397D, 3.442D, 3.475D, 3.5D, 3.518D, 3.534D, 3.546D, 3.555D, 3.565D, 3.573D, 3.579D, 3.584D, 3.588D, 3.596D, 3.601D, 3.605D, 3.609D, 3.613D, 3.618D, 3.621D, 3.626D, 3.629D, 3.634D, 3.637D, 3.641D, 3.644D, 3.648D, 3.651D, 3.654D, 3.657D, 3.661D, 3.663D, 3.665D, 3.669D, 3.672D, 3.675D, 3.678D, 3.681D, 3.684D, 3.688D, 3.692D, 3.695D, 3.698D, 3.702D, 3.706D, 3.71D, 3.714D, 3.717D, 3.721D, 3.726D, 3.73D, 3.734D, 3.738D, 3.743D, 3.748D, 3.753D, 3.758D, 3.763D, 3.768D, 3.773D, 3.778D, 3.784D, 3.787D, 3.795D, 3.801D, 3.806D, 3.812D, 3.819D, 3.823D, 3.83D, 3.837D, 3.843D, 3.85D, 3.856D, 3.862D, 3.869D, 3.877D, 3.884D, 3.889D, 3.899D, 3.907D, 3.914D, 3.922D, 3.932D, 3.94D, 3.948D, 3.955D, 3.966D, 3.975D, 3.982D, 3.993D, 4.002D, 4.011D, 4.022D, 4.033D, 4.043D, 4.054D, 4.066D, 4.077D, 4.092D, 4.11D};
    /**
     * Set by the constructor, so each new instance replaces the controller used by all static
     * methods.
     */
    static DeviceController controller;
    static CommLink commLink;
    protected static String currentStatus = "";
    protected static String pendingData = "";
    protected static int lastStatusCode = -1;
    protected static int retryCount;
    private static String dataBuffer = "";
    private static String lastResponseName = "";
    private static String lastPayloadText = "";
    static Command pendingCommand;
    static int packetCounter;
    protected static boolean isReady = false;
    protected static boolean awaitingSessionStatus = false;
    protected static boolean lowBatteryWarned = false;
    private static boolean cardReadPending = false;
    private static boolean amountSent = false;
    private static String lastErrorText = "";
    private static boolean amountDeferred = false;
    private static boolean collectingResponses = false;
    private static int[] tagIds;
    private static String[] commandNames2;
    private static String[] keyData;
    private static String[] errorNames;
    private static String[] commandNames;
    private static int count;
    private static int index;
    private static Hashtable<Integer, String> errorMessages;
    private static byte[] firmwareImage;
    private static Object lockObjectOne;
    private static Object lastResult;
    private static Object lockObjectThree;
    protected int chainState = 0;
    protected List<PendingRequest> pendingCommands = null;

    protected CommandSender(DeviceController controller) {
        CommandSender.controller = controller;
    }

    protected final void startSession(DeviceController.ChannelType channelType, BluetoothSocket bluetoothSocket, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, PipedInputStream pipedInputStream, boolean enableLog, Object controller, Hashtable<String, String> hashtable, InputStream is, OutputStream os, PipedInputStream pipedInputStream2, PipedOutputStream pipedOutputStream2) {
        // Only the first call builds a link; while one exists, later calls ignore all their
        // arguments.
        if (commLink == null) {
            commLink = new CommLink(CommandSender.controller, this, channelType, bluetoothSocket, bluetoothGatt, bluetoothGattCharacteristic, pipedInputStream, enableLog, controller, hashtable, is, os, pipedInputStream2, pipedOutputStream2);
        }

    }

    protected static void interruptSession() {
        if (commLink != null) {
            commLink.interrupt();
        }

    }

    protected static void endSession(DeviceController.ChannelType channelType) {
        if (commLink == null) {
            return;
        }
        // A mismatched channel type leaves the link open and reports
        // INVALID_FUNCTION_IN_CURRENT_MODE instead. A null link returns without any callback.
        if (channelType == commLink.getChannelType()) {
            if (commLink != null) {
                commLink.close();
                commLink = null;
            }
        } else {
            controller.onError(DeviceController.ErrorCode2.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    protected static DeviceController.ChannelType getState() {
        // Reports NONE whenever no session is open.
        return commLink != null ? commLink.getChannelType() : DeviceController.ChannelType.NONE;
    }

    protected static void clearPacket() {
        pendingCommand = null;
    }

    // Frame: 5-byte header (payload length in bytes 3-4), payload, then one checksum byte
    protected final void processFrame(byte[] packet, boolean bypassRetry) {
        // A frame of five bytes or fewer has no room for a payload and is reported with code 15 at
        // the end.
        if (packet.length > 5) {
            // The payload length is big-endian in header bytes 3 and 4. For example, 0x01 0x02
            // gives 258.
            int length = ((packet[3] & 255) << 8) + (packet[4] & 255);
            // The frame needs the 5-byte header, the payload and one checksum byte. Any bytes past
            // length + 6 are ignored.
            if (packet.length >= length + 6) {
                byte[] crcInput = new byte[length + 5];
                System.arraycopy(packet, 0, crcInput, 0, crcInput.length);
                // The checksum covers header plus payload and is compared with the byte right
                // after them. For length 2, bytes 0 to 6 are summed and checked against byte 7.
                if (Checksums.calculate(crcInput) == packet[crcInput.length]) {
                    Command cmd = new Command(packet);
                    // The pending command survives a keep-pending reply or a bypassRetry call.
                    // Every other valid frame clears it.
                    if (!Arrays.equals(cmd.getCommandCode(), CommandCodes.KEEP_PENDING_CODE) && !bypassRetry) {
                        pendingCommand = null;
                    }

                    // Status 1 warns only once, until a frame with another status resets the flag.
                    // Status 2 reports critical on every frame and stops processing before the
                    // result code is read.
                    if (cmd.getBatteryStatus() == 1) {
                        if (!lowBatteryWarned) {
                            // The constants are static, so reaching them through a typed null does
                            // not dereference it.
                            controller.onBatteryLow(((DeviceController.BatteryLevel)null).LOW);
                            lowBatteryWarned = true;
                        }
                    } else if (cmd.getBatteryStatus() == 2) {
                        controller.onBatteryLow(((DeviceController.BatteryLevel)null).CRITICALLY_LOW);
                        return;
                    } else {
                        lowBatteryWarned = false;
                    }

                    // Only result 0 reaches handleResponse. Result 15 is passed on as response
                    // code 0, and 11, 12 and 13 become DEVICE_BUSY, INPUT_INVALID and
                    // CMD_NOT_SUPPORT. Any other code produces no callback.
                    if (cmd.getResultCode() == 0) {
                        this.handleResponse(cmd, bypassRetry);
                    } else if (cmd.getResultCode() == 15) {
                        onResponseCode((byte)0);
                    } else if (cmd.getResultCode() == 13) {
                        controller.onError(DeviceController.ErrorCode2.CMD_NOT_SUPPORT, "");
                    } else if (cmd.getResultCode() == 12) {
                        controller.onError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                    } else if (cmd.getResultCode() == 11) {
                        controller.onError(DeviceController.ErrorCode2.DEVICE_BUSY, "");
                    } else {
                        cmd.getResultCode();
                    }
                } else {
                    // A checksum mismatch is reported the same way as a short frame, with response
                    // code 15.
                    onResponseCode((byte)15);
                }
            } else {
                onResponseCode((byte)15);
            }
        } else {
            onResponseCode((byte)15);
        }

    }

}
