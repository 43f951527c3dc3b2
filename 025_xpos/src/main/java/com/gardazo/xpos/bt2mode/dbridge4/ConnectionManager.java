/*
 * Keeps a ConnectedThread per BtConnection and one shared list of data listeners, and routes sends
 * to the thread whose device matches. connected() marks the device connected, starts its reading
 * thread, registers it, replacing any earlier entry for an equal device, and then posts handler
 * message 1. All access to the thread list goes through ConnectionList, which guards it with a
 * private lock.
 */
package com.gardazo.xpos.bt2mode.dbridge4;

import android.bluetooth.BluetoothSocket;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

final class ConnectionManager {
	private ConnectionList connections;
	private BtBridge.BridgeHandler handler;
	private ArrayList<BtBridge.BtConnectListener> receivers = new ArrayList<BtBridge.BtConnectListener>();

	public ConnectionManager(BtBridge.BridgeHandler handler) {
		this.handler = handler;
		connections = new ConnectionList();
		connections.clear();
	}

	/**
	 * Duplicates are ignored. The list exists from construction, so a thread started before any
	 * listener is added still delivers to listeners added later.
	 */
	void addReceiver(BtBridge.BtConnectListener receiver) {
		if (receivers == null) {
			receivers = new ArrayList<BtBridge.BtConnectListener>();
		}

		if (!receivers.contains(receiver)) {
			receivers.add(receiver);
		}

	}

	void removeReceiver(BtBridge.BtConnectListener receiver) {
		if (null == receivers) {
			return;
		}

		receivers.remove(receiver);
	}

	/**
	 * Cancelling closes the socket; the thread's read then fails and it reports the disconnection
	 * as message 2 itself.
	 */
	void releaseConnection(BtConnection device) {
		ConnectedThread found = connections.findConnection(device);
		BtBridge.log("try to release connection:" + found);
		if (null == found) {
			BtBridge.log("The device[" + device + "] may has been closed.");
			return;
		}

		found.cancel();
	}

	void sendData(BtConnection device, byte[] data, int length) {
		connections.sendData(device, data, length);
	}

	void connected(BluetoothSocket socket, BtConnection device) {
		if (null != device) {
			device.setConnected(true);
		}

		BtBridge.log("connected:" + device + "socket:" + socket);
		// The thread starts before it is added to the list, so data can arrive before sendData is
		// able to find it.
		ConnectedThread thread = new ConnectedThread(socket, device, handler, receivers);
		thread.start();

		connections.addConnection(thread);

		// Message 1 goes out only after the thread is registered, so a handler reacting to it can
		// already send data.
		Message msg = handler.obtainMessage(1);
		msg.obj = device;
		handler.sendMessage(msg);
		BtBridge.log("connected, after send message.");
	}

	void cancelAll() {
		connections.cancelAll();
	}

	private class ConnectionList {
		private List<ConnectedThread> threads = new ArrayList<ConnectedThread>();
		private byte[] lock = new byte[0];

		public void sendData(BtConnection device, byte[] data, int length) {
			BtBridge.log("write data in Connections:" + length);
			// A null device or data, or a non-positive length, sends nothing and reports nothing.
			if (null == device || null == data || length <= 0) {
				return;
			}

			ConnectedThread found = findConnection(device);
			if (null != found) {

				found.write(data, length);
			}
		}

		public void addConnection(ConnectedThread connection) {
			// An earlier entry for an equal device is dropped from the list before the new thread
			// is added; that earlier thread is not cancelled here.
			ConnectedThread existed = findConnection(connection.getDevice());
			if (null != existed) {
				synchronized (lock) {
					threads.remove(existed);
				}
			}

			synchronized (lock) {
				threads.add(connection);
			}
		}

		/**
		 * Returns the first thread whose device equals the argument, or null; device must be
		 * non-null.
		 */
		private ConnectedThread findConnection(BtConnection device) {
			ConnectedThread found = null;
			synchronized (lock) {
				for (ConnectedThread connection : threads) {
					if (device.equals(connection.getDevice())) {
						found = connection;
						break;
					}
				}
			}

			return found;
		}

		public void clear() {
			synchronized (lock) {
				threads.clear();
			}
		}

		public void cancelAll() {
			synchronized (lock) {
				// Each cancel closes a socket; the threads then finish on their own as their reads
				// fail.
				for (ConnectedThread which : threads) {
					if (null != which) {
						which.cancel();
					}
				}
			}
			threads.clear();
		}
	}
}
