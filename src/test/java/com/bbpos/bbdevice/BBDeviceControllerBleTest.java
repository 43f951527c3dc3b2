package com.bbpos.bbdevice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.bbpos.bbdevice001.ReaderStandIn;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The BLE job: connectBT to a low-energy reader (or internalFunction2 with the caller's GATT link)
 * connects GATT through the host's shadows, and the controller's requests go out on the reader's characteristic to the reader stand-in, whose
 * replies come back as notifications.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BBDeviceControllerBleTest.ReaderGatt.class)
public class BBDeviceControllerBleTest {

	/**
	 * The host's GATT, each write going to the stand-in and acknowledged, like a real stack, after the writer waits;
	 * while earlyAcks is above 0, a write is acknowledged at once, before the writer waits; while promptAcks is above 0,
	 * from the stack's thread while the write call still runs, as a binder callback can be. The reader's link
	 * module takes the link's init frame: it misses the first and answers the others with a frame of the same form
	 * (here the frame itself) in two notifications.
	 */
	@Implements(BluetoothGatt.class)
	public static class ReaderGatt extends ShadowBluetoothGatt {
		static volatile OutputStream toReader;
		static volatile int earlyAcks;
		static volatile int promptAcks;
		static volatile int initFrames;
		@RealObject
		private BluetoothGatt gatt;

		@Implementation
		@Override
		protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
			byte[] value = characteristic.getValue();
			if (value.length == 10 && value[0] == 0x55) {
				if (initFrames++ > 0) {
					for (byte[] part : new byte[][] {Arrays.copyOf(value, 4), Arrays.copyOfRange(value, 4, 10)}) {
						characteristic.setValue(part);
						getGattCallback().onCharacteristicChanged(gatt, characteristic);
					}
				}
				return true;
			}
			try {
				toReader.write(characteristic.getValue());
				toReader.flush();
			} catch (IOException e) {
				return false;
			}
			if (earlyAcks > 0) {
				earlyAcks--;
				getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
				return true;
			}
			if (promptAcks > 0) {
				promptAcks--;
				Thread ack = new Thread(() -> getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS));
				ack.setDaemon(true);
				ack.start();
				try {
					ack.join(500);
				} catch (InterruptedException e) {
				}
				return true;
			}
			final Thread writer = Thread.currentThread();
			Thread ack = new Thread(() -> {
				while (writer.getState() != Thread.State.WAITING && writer.isAlive()) {
					Thread.yield();
				}
				getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
			});
			ack.setDaemon(true);
			ack.start();
			return true;
		}
	}

	private final ListenerEvents events = new ListenerEvents();

	private Application app;
	private BluetoothDevice device;
	private PipedInputStream fromHost;
	private BBDeviceController controller;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.BBPOS", "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN");
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
		shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
		fromHost = new PipedInputStream(4096);
		ReaderGatt.toReader = new PipedOutputStream(fromHost);
		ReaderGatt.earlyAcks = 0;
		ReaderGatt.promptAcks = 0;
		ReaderGatt.initFrames = 0;
		controller = BBDeviceController.getInstance(app, events.listener());
	}

	@After
	public void tearDown() throws IOException {
		controller.disconnectBT();
		controller.releaseBBDeviceController();
		shadowOf(Looper.getMainLooper()).idle();
		ReaderGatt.toReader.close();
	}

	/**
	 * The reader offers its service on the GATT link, one characteristic written and notified, and
	 * answers through the stand-in, each reply notified to the link's callback.
	 */
	private BluetoothGattCharacteristic readerOn(final BluetoothGatt gatt) {
		BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		final BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"),
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
		data.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(data);
		final ReaderGatt shadow = Shadow.extract(gatt);
		shadow.addDiscoverableService(service);
		OutputStream notifier = new OutputStream() {
			@Override
			public void write(int b) {
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				for (int i = off; i < off + len; i += 20) {
					data.setValue(Arrays.copyOfRange(b, i, Math.min(i + 20, off + len)));
					shadow.getGattCallback().onCharacteristicChanged(gatt, data);
				}
			}
		};
		Thread reader = new Thread(new ReaderStandIn(fromHost, notifier));
		reader.setDaemon(true);
		reader.start();
		return data;
	}

	@SuppressWarnings("unchecked")
	private void assertDeviceInfo() throws InterruptedException {
		assertEquals(device, events.await("onBTConnected")[1]);
		controller.getDeviceInfo();
		Hashtable<String, String> info = (Hashtable<String, String>) events.await("onReturnDeviceInfo")[1];
		assertEquals("1.00.00", info.get("firmwareVersion"));
	}

	/**
	 * connectBT: the controller's own GATT link, services discovered, notifications on, the MTU asked, the init frame
	 * resent and answered, the session on the found characteristic, whose writer goes on after an acknowledgement that
	 * came before it waited.
	 */
	@Test
	public void deviceInfoOverBle() throws Exception {
		// the stack acknowledges the first write before the writer waits for it
		ReaderGatt.earlyAcks = 1;
		controller.connectBT(device);
		readerOn(shadowOf(device).getBluetoothGatts().get(0));
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		assertDeviceInfo();
		// the link started with its init frame, sent again when the first went unanswered
		assertEquals(2, ReaderGatt.initFrames);
		controller.disconnectBT();
		// the stack confirms the link is down
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		events.await("onBTDisconnected");
	}

	/** A link whose module never answers the init frame: sent twice, then given up after five seconds with the error. */
	@Test
	public void unansweredLinkIsGivenUp() throws Exception {
		ReaderGatt.initFrames = Integer.MIN_VALUE;
		controller.connectBT(device);
		readerOn(shadowOf(device).getBluetoothGatts().get(0));
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		assertEquals(BBDeviceController.Error.FAIL_TO_START_BT, events.await("onError")[1]);
		assertEquals(2, ReaderGatt.initFrames - Integer.MIN_VALUE);
		assertEquals(0, events.count("onBTConnected"));
	}

	/**
	 * internalFunction2: the caller's GATT link, its notifications fed into its pipe, its lock released by its write callback,
	 * the first time before the writer waits.
	 */
	@Test
	public void deviceInfoOverCallersGatt() throws Exception {
		// the stack acknowledges the first write while the write call still runs
		ReaderGatt.promptAcks = 1;
		final Object lock = new Object();
		PipedInputStream in = new PipedInputStream(4096);
		final PipedOutputStream notified = new PipedOutputStream(in);
		BluetoothGatt gatt = device.connectGatt(app, false, new BluetoothGattCallback() {
			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				synchronized (lock) {
					lock.notifyAll();
				}
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
				try {
					notified.write(c.getValue());
					notified.flush();
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		controller.internalFunction2(gatt, readerOn(gatt), in, lock);
		assertDeviceInfo();
	}

	/** Scan: a discovered reader whose name has the prefix is reported, another is not; stopping ends the scan. */
	@Test
	public void scanReportsReadersByName() throws Exception {
		shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		controller.startBTScan(new String[] {"WisePad"}, 60);
		BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:78");
		shadowOf(other).setName("Headset");
		shadowOf(device).setName("WisePad 2");
		for (BluetoothDevice found : new BluetoothDevice[] {other, device}) {
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		}
		assertEquals(Arrays.asList(device), events.await("onBTReturnScanResults")[1]);
		controller.stopBTScan();
		events.await("onBTScanStopped");
		assertEquals(1, events.count("onBTReturnScanResults"));
	}

	/**
	 * The low-energy scan beside discovery: an advert with the skipped manufacturer record is passed over, each
	 * address taken once, "WisePad 2-LE" is the "WisePad 2" already found; stopping ends the scan.
	 */
	@Test
	public void scanReportsLowEnergyReadersOnce() throws Exception {
		shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		// the adapter the controller took when it was made (it outlives a test)
		java.lang.reflect.Field field = DataHandler.class.getDeclaredField("adapter");
		field.setAccessible(true);
		BluetoothAdapter adapter = (BluetoothAdapter) field.get(DataHandler.instance);
		shadowOf(adapter).setEnabled(true);
		controller.startBTScan(new String[] {"WisePad"}, 60);
		BluetoothDevice classic = adapter.getRemoteDevice("00:11:22:33:44:78");
		shadowOf(classic).setName("WisePad 2");
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, classic));
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 250 && shadowOf(adapter).getLeScanCallbacks().isEmpty(); i++) {
			Thread.sleep(20);
		}
		BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
		shadowOf(device).setName("WisePad 2-LE");
		BluetoothDevice marked = adapter.getRemoteDevice("00:11:22:33:44:79");
		shadowOf(marked).setName("WisePad 9");
		BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:7A");
		shadowOf(other).setName("WisePad 3-LE");
		byte[] plain = {2, 1, 6};
		scan.onLeScan(device, -50, plain);
		scan.onLeScan(marked, -50, new byte[] {2, 1, 6, 14, (byte) 0xFF, 0x11, 0x22, 0x32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		scan.onLeScan(other, -50, plain);
		scan.onLeScan(other, -50, plain);
		controller.stopBTScan();
		events.await("onBTScanStopped");
		Object[][] results = events.all.stream().filter(e -> e[0].equals("onBTReturnScanResults")).toArray(Object[][]::new);
		assertEquals(2, results.length);
		assertEquals(Arrays.asList(classic, other), results[1][1]);
		assertEquals(0, shadowOf(adapter).getLeScanCallbacks().size());
	}
}
