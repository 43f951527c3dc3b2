package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bbpos.bbdevice001.CalibrationListener;
import com.bbpos.codec.EmvSwipeController2;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.util.Arrays;

/**
 * The BBDeviceController class is the main class that facilitates communication with a BBPOS reader.
 */
public class BBDeviceController {
	
	// The enum for different connection mode.
	protected enum ConnectionModeInternal {NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB};
	
	// The enum for the state of the BBDeviceController.
	protected enum ConnectionState {IDLE, CONNECTING, DISCONNECTING, CONNECTED};

	/**
	 * Used only when bbdevice001Active is true, so it must be non-null whenever that flag is set.
	 */
	protected static CalibrationListener bleDriver = null;
	protected static EmvSwipeController2 audioChannel = null;
	/**
	 * In internalFunction3 and internalFunction4 this is checked before connectionMode. While it
	 * is true, those calls never reach the frame-sending path unless the audio branch takes them
	 * first.
	 */
	protected static boolean bbdevice001Active = false;
	
	/**
	 * These drivers are static, so every BBDeviceController instance shares one link and one set
	 * of drivers.
	 */
	private static AudioLinkMonitor audioDriver;
	private static DataHandler bluetoothController;
	private static ResponseHandler audioWorker;

	private boolean sessionActive = false;	
	
	// The prefix of BBPOS command
	protected static byte commandPrefix;
	
	// Notifications passed to the Bluetooth controller
	protected enum NotifyID{
		NotifyOnBTv2Disconnected,
		NotifyOnError,
	};
	

	private static Context appContext;
	/**
	 * Has no initializer, so it is null until setConnectionMode runs, and null matches none of the
	 * "== NONE" checks. Every public entry point tests this value against each mode in turn, so a
	 * new ConnectionModeInternal value needs a branch in each chain, or calls made in that mode do
	 * nothing.
	 */
	private static ConnectionModeInternal connectionMode;
	
	/**
	 * This is shared by all instances, like connectionMode. In the code here, only the CONNECTING
	 * value is ever tested, by stopUsb.
	 */
	private static ConnectionState connectionState = ConnectionState.IDLE; 
	
	private static final String TAG = BBDeviceController.class.getName();
	
	private static boolean cardDataReady = false;
	
	public void stopUsb() {
		Logger.b("[BBDeviceController] [stopUsb]");
		
		// USB stop needs API 15 or later and the USB host feature. Otherwise USB_NOT_SUPPORTED is
		// reported with an empty message. appContext must already be set, since it is read here
		// before any mode check.
		if (Build.VERSION.SDK_INT >= 15 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			
			// only if the connection is in USB mode.
			if (getConnectionModeInternal() == ConnectionModeInternal.USB) { 
				// Stopping is refused while a USB connection is still being set up.
				if (getConnectionState() == ConnectionState.CONNECTING) {
					notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is connecting.");
				} else {
					stopConnection();
				}
			} else {
				if (connectionMode == ConnectionModeInternal.AUDIO) {
					// audio is started
					notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is audio");
				} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
					// bluetooth 2 is connected
					notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is bluetooth 2.0");
				} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
					// bluetooth 4 is connected
					notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is bluetooth low energy");
				} else if (connectionMode == ConnectionModeInternal.SERIAL) {
					// serial is connected
					notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is serial");
				} else if (connectionMode == ConnectionModeInternal.NONE) {
					// no connection
					notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop USB because USB is not connected.");
				}
			}
			
		} else {
			notifyError(Error.USB_NOT_SUPPORTED, "");
		}
	}
	
	/**
	 * Start BLE/BTv2 scanning.
	 * 
	 * @param deviceNamePrefix
	 * 				An array of device names to be scanned.
	 * @param scanTimeout
	 * 				The scan timeout; negative values are treated as 0.
	 */
	public void startBTScan(String[] deviceNamePrefix, int scanTimeout) {
		// Arrays.toString(null) returns "null", so logging a null prefix array does not throw.
		Logger.b("[BBDeviceController] [startScan] deviceNamePrefix : " + Arrays.toString(deviceNamePrefix) + ", scanTimeout : " + scanTimeout);
		
		// The Bluetooth permission is checked before the location permission, so a caller missing
		// both sees only BLUETOOTH_PERMISSION_DENIED. stopBTScan uses the same order.
		if (!hasBluetoothPermission()) {
			notifyError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
			return;
		}
		
		if (!hasLocationPermission()) {
			notifyError(Error.BLUETOOTH_LOCATION_PERMISSION_DENIED, "android.permission.ACCESS_COARSE_LOCATION or android.permission.ACCESS_FINE_LOCATION is required");
			return;
		}
		
		if (connectionMode == ConnectionModeInternal.NONE) {
			// Negative timeouts are clamped, so -5 becomes 0. What 0 means is left to the
			// Bluetooth controller.
			if (scanTimeout < 0) {
				scanTimeout = 0;
			}
			
			// for all android versions
			scanBTv2(deviceNamePrefix, scanTimeout);
			
			// if android version is above 4.3
			if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			}
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			// audio is started
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			// bluetooth 2 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			// bluetooth 4 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			// serial is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			// USB is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while USB is connected");
		}
	}
	
	private void scanBTv2(String[] deviceNamePrefix, int scanTimeout) {
		if (connectionMode == ConnectionModeInternal.NONE) {
			bluetoothController.a(deviceNamePrefix, scanTimeout);
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			// audio is started
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			// bluetooth 2 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			// bluetooth 2 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			// bluetooth 4 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			// serial is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			// USB is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while USB is connected");
		}
	}
	
	
	
	/**
	 * Stop Bluetooth scanning started by {@link #startBTScan startBTScan}.
	 */
	public void stopBTScan() {
		Logger.b("[BBDeviceController] [stopScan]");

		if (!hasBluetoothPermission()) {
			notifyError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
			return;
		}
		
		if (!hasLocationPermission()) {
			notifyError(Error.BLUETOOTH_LOCATION_PERMISSION_DENIED, "android.permission.ACCESS_COARSE_LOCATION or android.permission.ACCESS_FINE_LOCATION is required");
			return;
		}
		
		// Stopping is allowed only with no link. In any other mode the call reports an error
		// instead of stopping anything.
		if (connectionMode == ConnectionModeInternal.NONE) {
			stopScanInternal();
			
			// if android version is above 4.3, BLE is supported
			if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			}
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			// audio is started
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is audio");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			// bluetooth 2 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is bluetooth 2.0");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			// bluetooth 4 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			// serial is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is serial");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			// USB is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is USB");
		}
	}
	
	private void stopScanInternal() {
		// onBT2ScanStopped is raised only after the controller call returns, whether or not a scan
		// was running.
		bluetoothController.a();
		onBT2ScanStopped();
	}

	/**
	 * Connect the device with the Bluetooth or Bluetooth low energy device.
	 * 
	 * @param bluetoothDevice
	 * 				The Bluetooth or Bluetooth low energy device to connect to.
	 */
	public void connectBT(BluetoothDevice bluetoothDevice) {
		Logger.b("[BBDeviceController] [connectBT] bluetoothDevice : " + TlvUtils.a(bluetoothDevice));
		Logger.b("[BBDeviceController] [connectBT] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);
		
		// Connecting checks only the Bluetooth permissions. Unlike scanning, it needs no location
		// permission.
		if (!hasBluetoothPermission()) {
			notifyError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
			return;
		}
		
		if (connectionMode == ConnectionModeInternal.NONE) {
			// This is the same call stopScanInternal makes, but without the onBT2ScanStopped
			// callback.
			bluetoothController.a();
			
			// if android version is above 4.3
			if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				
			}
			
			// BluetoothDevice.getType exists only from API 18, so the type switch is guarded.
			// Older devices, and devices without BLE, always connect as Bluetooth 2.0.
			if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				// check the scanned device type
				if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
					// if the device type is classic, connect as bluetooth 2.0
					connectBTv2(bluetoothDevice);
				} else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
					// if the device type is low energy, connect as bluetooth 2.0 when the controller returns a device for it
					BluetoothDevice deviceBtv2 = bluetoothController.a(bluetoothDevice);
					// Only a null result leads to a BLE connection. Any returned device is
					// connected as Bluetooth 2.0 in place of the scanned one.
					if (deviceBtv2 == null) {
						// otherwise connect as bluetooth low energy
						connectBLE(bluetoothDevice);
					} else {
						connectBTv2(deviceBtv2);
					}
				} else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
					// if the device type is dual, connect as bluetooth 2.0
					connectBTv2(bluetoothDevice);
				} else {
					// if the device type is unknown, connect as bluetooth 2.0
					connectBTv2(bluetoothDevice);
				}
			} else {
				// else, connect as bluetooth 2.0
				connectBTv2(bluetoothDevice);
			}
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			// audio is started
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			// bluetooth 2 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			// bluetooth 4 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			// serial is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			// USB is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while USB is connected");
		}
	}
	
	private void connectBTv2(BluetoothDevice device) {
		if (connectionMode == ConnectionModeInternal.NONE) {
			// The mode is set before the controller is called, so a second connect request made
			// while this one is in progress hits the BLUETOOTH_2 branch and is rejected. Here the
			// mode means the link was started, not that it is established.
			setConnectionMode(ConnectionModeInternal.BLUETOOTH_2);
			bluetoothController.b(device);
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			// audio is started
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			// bluetooth 2 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 again while bluetooth is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			// bluetooth 4 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			// serial is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while USB is connected");
		}
	}
	
	/**
	 * Internal function, for development purposes.
	 * 
	 * @param bluetoothDevice
	 * 				The Bluetooth device to connect to.
	 * @param bluetoothSocket
	 * 				The Bluetooth socket to connect to.
	 */
	public void internalFunction1(BluetoothDevice bluetoothDevice, BluetoothSocket bluetoothSocket) {
		Logger.a("[BBDeviceController] [internalFunction1] bluetoothDevice : " + bluetoothDevice + ", bluetoothSocket : " + bluetoothSocket);
		
		if (connectionMode == ConnectionModeInternal.NONE) {
			setConnectionMode(ConnectionModeInternal.BLUETOOTH_2);
			// This hands an already opened socket to the controller. The mode checks and the early
			// switch to BLUETOOTH_2 are the same as in connectBTv2.
			bluetoothController.a(bluetoothDevice, bluetoothSocket);
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			// audio is started
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			// bluetooth 2 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			// bluetooth 4 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			// serial is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			// USB is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while USB is connected");
		}
	}
	
	/**
	 * Disconnect bluetooth or Bluetooth low energy device.
	 */
	public void disconnectBT() {
		Logger.b("[BBDeviceController] [disconnectBT]");

		if (!hasBluetoothPermission()) {
			notifyError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
			return;
		}
		
		// Routing follows the current mode, not the device type. BLUETOOTH_4 takes the BLE path
		// only on API 18 or later with the BLE feature, and otherwise returns without reporting
		// anything.
		if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			disconnectBTv2();
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			// audio is started
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is audio");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			// bluetooth 4 is connected
			if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				disconnectBluetoothLe();
			}
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			// serial is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is serial");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			// USB is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is USB");
		} else {
			// This branch is reached for NONE and for a mode that was never set.
			notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot disconnect bluetooth because bluetooth is not connected.");
		}
	}
	
	private void disconnectBTv2() {
		if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			// When bbdevice001 is active, bleDriver.ai and then bleDriver.am run while the mode
			// still reads BLUETOOTH_2, before the disconnect notification.
			if (bbdevice001Active == true) {
				bleDriver.ai();
				bleDriver.am();
			}
			
			bluetoothController.b(NotifyID.NotifyOnBTv2Disconnected);
			// The mode is reset to NONE last. Only after this can startBTScan and connectBT run
			// again.
			setConnectionMode(ConnectionModeInternal.NONE);
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			// audio is started
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is audio");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			// bluetooth 4 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			// serial is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is serial");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			// USB is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is USB");
		} else {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop BTv2 because blutooth 2.0 is not connected.");
		}
	}
	
	@Deprecated
	private void connectBLE(BluetoothDevice device) {
		if (connectionMode == ConnectionModeInternal.NONE) {
			if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				// As on the Bluetooth 2.0 path, the mode is set before the controller calls, so
				// overlapping connect requests are rejected. bluetoothController.b runs before
				// c(device).
				setConnectionMode(ConnectionModeInternal.BLUETOOTH_4);
				bluetoothController.b();
				bluetoothController.c(device);
			} else {
				notifyError(Error.BTV4_NOT_SUPPORTED, "");
			}
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			// audio is started
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			// bluetooth 2 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			// bluetooth 4 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy again while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			// serial is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			// USB is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while USB is connected");
		}
	}
	
	/**
	 * Internal function, for development purposes.
	 * 
	 * @param bluetoothGatt
	 * 				The Bluetooth gatt.
	 * @param bluetoothGattCharacteristic
	 * 				The Bluetooth gatt characteristic.
	 * @param myPipedInputStream
	 * 				The piped input stream.
	 * @param mSignalBackChannelRead
	 * 				The lock object.
	 */
	public void internalFunction2(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, PipedInputStream myPipedInputStream, Object mSignalBackChannelRead) {
		Logger.a("[BBDeviceController] [internalFunction2] bluetoothGatt : " + bluetoothGatt + ", bluetoothGattCharacteristic : " + bluetoothGattCharacteristic + ", myPipedInputStream : " + myPipedInputStream + ", lock : " + mSignalBackChannelRead);
		
		if (connectionMode == ConnectionModeInternal.NONE) {
			if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				setConnectionMode(ConnectionModeInternal.BLUETOOTH_4);
				// This works like connectBLE but uses the caller's GATT, characteristic, stream
				// and lock, and makes no b() call first.
				bluetoothController.a(bluetoothGatt, bluetoothGattCharacteristic, myPipedInputStream, mSignalBackChannelRead);
			} else {
				notifyError(Error.BTV4_NOT_SUPPORTED, "");
			}
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			// audio is started
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			// bluetooth 2 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			// bluetooth 4 is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy again while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			// serial is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			// USB is connected
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while USB is connected");
		}
	}

	/**
	 * Internal function, for development purposes.
	 * 
	 * @param commands
	 * 				The command as a hex string.
	 */
	public void internalFunction3(String commands) {
		Logger.a("[BBDeviceController] [internalFunction3] command : " + commands);
		
		// Dispatch order matters. The audio channel wins, then the bbdevice001 driver, and only
		// when neither applies is the command framed and sent here.
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.l(commands);
			return;
		}
		if (bbdevice001Active == true) {
			bleDriver.x(commands);
			return;
		}

		if (connectionMode == ConnectionModeInternal.AUDIO) {
			if (!audioDriver.a()) {
				notifyNoAudioDeviceDetected();
				return;
			}
		}
		
		// Null and empty strings are both rejected as INPUT_INVALID before the hex check runs.
		// Only the hex check supplies a message.
		if (commands != null && !commands.equals("")) {
			if (!TlvUtils.b(commands)) {
				notifyError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}

			// The payload is commandPrefix followed by the bytes HexUtil2.a returns, so two
			// returned bytes give a 3-byte payload inside a frame of type 0x90.
			// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the prefix is always
			// one byte.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(commandPrefix);
			byte[] commands2 = HexUtil2.a(commands);
			out.write(commands2, 0, commands2.length);
			
			// A false return from sendCommand is reported as DEVICE_BUSY and the command is not
			// retried.
			if (!sendCommand(new CommandFrame((byte) 0x90, out.toByteArray()))) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		} else {
			notifyError(Error.INPUT_INVALID, "");
		}
	}

	/**
	 * Internal function, for development purposes.
	 */
	public void internalFunction4() {
		Logger.a("[BBDeviceController] [internalFunction4]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioChannel.x();
			return;
		}
		if (bbdevice001Active == true) {
			bleDriver.aj();
			return;
		}

		if (connectionMode == ConnectionModeInternal.AUDIO) {
			if (!audioDriver.a()) {
				notifyNoAudioDeviceDetected();
				return;
			}
		}
		
		audioWorker.a();
		// This is set before the frame is sent and stays true whether or not sendCommand accepts
		// it, because the return value is not checked here.
		cardDataReady = true;
		
		// The frame of type 0x08 carries only the single prefix byte.
		sendCommand(new CommandFrame((byte) 0x08, new byte[]{commandPrefix}));
	}

}
