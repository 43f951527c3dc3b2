/*
 * Keeps one class-wide link to the payment device and turns frames received from it into
 * callbacks. The callback and the link are static, so every instance and every static helper
 * shares them. The constructor sets the callback, startConnection creates the link once, and
 * runTask starts it. stopTask tears the link down only when the caller names the link's current
 * connection state. handlePacket checks a frame's length and checksum, reports battery status from
 * the frame's status, then routes the frame by its type.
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

final class CommandSender
{
	/**
	 * Set by the constructor and shared by every instance and static method, so constructing
	 * another CommandSender replaces it for all of them.
	 */
	static PaymentEventHandler callback;
	/**
	 * Null when there is no connection; startConnection sets it, stopTask clears it, and
	 * currentState reads it.
	 */
	static CommLink                  commLink;
	private static final double[] voltageTable   = new double[] { 3.397D, 3.442D, 3.475D, 3.5D, 3.518D, 3.534D, 3.546D, 3.555D, 3.565D, 3.573D, 3.579D, 3.584D, 3.588D, 3.596D, 3.601D, 3.605D, 3.609D, 3.613D, 3.618D, 3.621D, 3.626D, 3.629D, 3.634D, 3.637D, 3.641D, 3.644D, 3.648D, 3.651D, 3.654D, 3.657D, 3.661D, 3.663D, 3.665D, 3.669D, 3.672D, 3.675D, 3.678D, 3.681D, 3.684D, 3.688D, 3.692D, 3.695D, 3.698D, 3.702D, 3.706D, 3.71D, 3.714D, 3.717D, 3.721D, 3.726D, 3.73D, 3.734D, 3.738D, 3.743D, 3.748D, 3.753D, 3.758D, 3.763D, 3.768D, 3.773D, 3.778D, 3.784D, 3.787D, 3.795D, 3.801D, 3.806D, 3.812D, 3.819D, 3.823D, 3.83D, 3.837D, 3.843D, 3.85D, 3.856D, 3.862D, 3.869D, 3.877D, 3.884D, 3.889D, 3.899D, 3.907D, 3.914D, 3.922D, 3.932D, 3.94D, 3.948D, 3.955D, 3.966D, 3.975D, 3.982D, 3.993D, 4.002D, 4.011D, 4.022D, 4.033D, 4.043D, 4.054D, 4.066D, 4.077D, 4.092D, 4.11D };
	protected static String cachedDataA  = "";
	protected static String pendingData = "";
	private static String pendingData2 = "";
	private static String cachedAddress = "";
	private static String cachedName = "";
	/**
	 * Cleared by clearLastPacket, and by handlePacket for any frame whose code is not RESPONSE
	 * unless its caller passes true.
	 */
	static Command currentCommand;
	static int retryCount;
	protected int                                     interfaceType = 0;
	protected static boolean                           isFirmwareUpdate     = false;
	protected static boolean                          busy                 = false;
	/**
	 * Makes the LOW notification fire once per run of status-1 frames; it is reset when a frame
	 * arrives with a status other than 1 or 2.
	 */
	protected static boolean                          lowBatteryWarned   = false;
	protected List<DataItem> listeners = null;
	private static boolean activeFlag                      = false;
	private static boolean abortFlag                     = false;
	private static String   deferredAmount                    = "";
	private static boolean amountDeferred                 = false;
	private static boolean                             ackReceived = false;
	private static int[]                               pendingCommands;
	private static String[] cachedParams; 
	private static String[] cachedCommands;
	private static String[]                            updatePacketList;
	private static String[]                            savedStrings;
	private static int packetIdx; 
	private static int                                 updatePacketIdx;
	private static Hashtable<Integer, String> commandTable;
	private static byte[]                              firmwareBytes;
	private static Object                              lockObject;
	private static Object                              mLock                = null;
	private static Object                              stateLock             = null;

	protected CommandSender(PaymentEventHandler callback)
	{
		CommandSender.callback = callback;
	}

	protected final void startConnection(PaymentEventHandler.ConnectionState connectionState, BluetoothSocket bluetoothSocket, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, PipedInputStream pipedInputStream, boolean channelStarted, Object starterThread, Hashtable<String, String> initialPairing, InputStream inputStream, OutputStream outputStream, PipedInputStream pings, PipedOutputStream pongs)
	{
		// An existing link is kept and every argument of this call is ignored, so stopTask must
		// succeed before a new connection can be built.
		if (commLink == null) {
			commLink = new CommLink(callback, this, connectionState, bluetoothSocket, bluetoothGatt, characteristic, pipedInputStream, channelStarted, starterThread, initialPairing, inputStream, outputStream, pings, pongs);
		}
	}

	protected static void runTask() {
		// Does nothing if startConnection has not yet created a link.
		if (commLink != null) {
			commLink.start();
		}
	}

	protected static void stopTask(PaymentEventHandler.ConnectionState paramConnectionState) {
		if (commLink == null) {
			return;
		} else if (paramConnectionState == commLink.getConnectionState()) {
			if (commLink != null) {
				commLink.stop();
				commLink = null;
			}
		} else {
			callback.reportError(PaymentEventHandler.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	protected static PaymentEventHandler.ConnectionState currentState() {
		if (commLink != null)
			return commLink.getConnectionState();
		return PaymentEventHandler.ConnectionState.NONE;
	}

	protected static void clearLastPacket()
	{
		currentCommand = null;
	}

	// Frame layout: payload length in bytes 3-4, checksum byte right after the payload.
	// Malformed or corrupted frames are answered with 15.
	protected final void handlePacket(byte[] paramArrayOfByte, boolean paramBoolean)
	{
		Command cmd;
		if (paramArrayOfByte.length > 5) {
			// The full frame is the payload length plus six: five header bytes and one checksum
			// byte. For example, bytes 3 and 4 equal to 0x00 and 0x02 give len 8, so at least 8
			// bytes are needed, the checksum covers bytes 0 to 6, and it is compared with byte 7.
			int len = ((paramArrayOfByte[3] & 0xFF) << 8 | paramArrayOfByte[4] & 0xFF) + 6;
			if (paramArrayOfByte.length >= len) {
				byte[] arrayOfByte = new byte[len - 1];
				System.arraycopy(paramArrayOfByte, 0, arrayOfByte, 0, arrayOfByte.length);
				if (Checksum.compute(arrayOfByte) == paramArrayOfByte[arrayOfByte.length]) {
					cmd = new Command(paramArrayOfByte);
					// RESPONSE frames keep the pending command, and any frame does when
					// paramBoolean is true.
					if (!(Arrays.equals(cmd.getCode(), CommandCodes.RESPONSE) || paramBoolean)) {
						currentCommand = null;
					}
					if (cmd.getStatus() == 1) {
						if (!lowBatteryWarned) {
							callback.notifyBatteryLevel(((PaymentEventHandler.BatteryLevel)null).LOW);
							lowBatteryWarned = true;
						}
					} else if (cmd.getStatus() == 2) {
						callback.notifyBatteryLevel(((PaymentEventHandler.BatteryLevel)null).CRITICALLY_LOW);
						return;
					} else {
						lowBatteryWarned = false;
					}

					// Type 15 is answered with 0 and types 11 to 13 become error reports; any
					// other non-zero type is dropped without a reply.
					if (cmd.getType() == 0) {
						dispatchCommand(cmd, paramBoolean);
						return;
					} else if (cmd.getType() == 15) {
						receiveByte((byte)0);
						return;
					} else if (cmd.getType() == 13) {
						callback.reportError(PaymentEventHandler.ErrorCode.CMD_NOT_SUPPORT, "");
						return;
					} else if (cmd.getType() == 12) {
						callback.reportError(PaymentEventHandler.ErrorCode.INPUT_INVALID, "");
						return;
					} else if (cmd.getType() == 11) {
						callback.reportError(PaymentEventHandler.ErrorCode.DEVICE_BUSY, "");
						return;
					} else {
						cmd.getType();
						return;
					}
				} else {
					receiveByte((byte)15);
					return;
				}
			} else {
				receiveByte((byte)15);
				return;
			}
		} else {
			receiveByte((byte)15);
			return;
		}
	}

}
