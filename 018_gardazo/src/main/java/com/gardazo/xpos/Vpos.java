/*
 * Abstract base for a link to a payment terminal. Subclasses provide the transport through
 * readPacket, write, openDevice and close. sendCommand writes a CommandPacket. receiveCommand
 * clears the shared receive state, reads one packet on a pool thread through ReceiveTask, and
 * polls the volatile packetReceived flag until a packet arrives, the timeout ends, or needQuit or
 * cancelTrade is set. receiveCommandWaitResult2 builds on that: it keeps polling while the device
 * reports it is still busy, and it joins multi-segment replies into one packet. Firmware upgrades
 * start with loadUpgradeData or loadUpgradeDataWithHeader, then run upgrade or upgradeMp, which
 * walk upgradeData with the shared upgradeIndex and remainingLength cursor. setPosService must run
 * before receiveCommandWaitResult2 or any upgrade, because both dereference posService without a
 * check.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.gardazo.xpos.utils.ThreadPool;

import java.util.Arrays;
import java.util.Set;

public abstract class Vpos {

	/**
	 * Set by ReceiveTask on its pool or worker thread and polled by the waiting loops on the
	 * caller's thread, so it is volatile.
	 */
	private volatile boolean packetReceived = false;
	private boolean crcError = false;
	/**
	 * Any thread can set this to abort a wait. clear() resets it at the start of each receive, and
	 * the receive loops set it to true themselves when they time out.
	 */
	private volatile boolean needQuit = false;
	private int timeout = 10;
	private volatile Packet packet = null;
	private boolean updating = false;
	/**
	 * Set back to true at the end of receiveCommandWaitResult2. The early null return skips this
	 * only while cancelTrade is set.
	 */
	private boolean receiver = true;
	private boolean autoBondBeforeConnect = true;
	private int bondTime = 20;
	private Context mContext;
	private boolean writeFlag = false;
	/**
	 * Seconds added to each caller's delay in receiveCommandWaitResult2, so a delay of 10 gives a
	 * first wait of 15 seconds.
	 */
	private int waitOffset = 5;
	private CommandPacket lastCommand = null;
	private boolean usbMode = false;
	private boolean quitCommand = false;
	private int currentConnectCount = 0;
	private int connectCount = 1;
	/**
	 * Checked by the receiveCommand loop and the wait-result loop. It is not volatile, unlike
	 * needQuit.
	 */
	private boolean cancelTrade;
	/**
	 * clear() bumps this counter, and each ReceiveTask copies it when constructed. A read that
	 * finishes after a newer clear() is dropped, so a read left blocking from an earlier timed-out
	 * wait cannot satisfy the current one.
	 */
	private volatile int receiveGeneration = 0;

	protected int getConnectCount() {
		return connectCount;
	}

	protected void setConnectCount(int connectCount) {
		this.connectCount = connectCount;
	}

	private boolean removeBondFlag = true;

	protected void setRemoveBond(boolean isNeedRemoveBond) {
		removeBondFlag = isNeedRemoveBond;
	}

	protected boolean isRemoveBond() {
		return removeBondFlag;
	}

	protected int getCurrentConnectCount() {
		return currentConnectCount;
	}

	protected void setCurrentConnectCount(int whatConnectCount) {
		currentConnectCount = whatConnectCount;
	}

	protected boolean isWriteFlag() {
		return writeFlag;
	}

	protected void setWriteFlag(boolean isWrite) {
		writeFlag = isWrite;
	}

	protected Context getContext() {
		return mContext;
	}

	protected boolean isUsbMode() {
		return usbMode;
	}

	protected void setUsbMode(boolean isUsb) {
		usbMode = isUsb;
	}

	protected boolean initContext(Context context) {
		mContext = context;
		return true;
	}

	protected int getBondTime() {
		return bondTime;
	}

	protected void setBondTime(int bondtime) {
		bondTime = bondtime;
	}

	protected boolean isAutoBondBeforeConnect() {
		return autoBondBeforeConnect;
	}

	protected void setAutoBondBeforeConnect(boolean autoBondBeforeConnect) {
		this.autoBondBeforeConnect = autoBondBeforeConnect;
	}

	public boolean isReceiver() {
		return receiver;
	}

	public void setReceiver2(boolean isReceiver) {
		PosLog.logDebug("setReceiver;;;;;;;;;;;;;;;;;; " + isReceiver);
		receiver = isReceiver;
	}

	public boolean isQuitCommand() {
		return quitCommand;
	}

	public void setQuitCommand(boolean isNeedQuitCommand) {
		quitCommand = isNeedQuitCommand;
	}

	/**
	 * Setting true also sets the static CvmHandler.cancelled flag; setting false leaves that flag
	 * unchanged.
	 */
	public void setCancelTrade(boolean cancelTradeFlag) {
		PosLog.logDebug("setCancelWait;;;;;;;;;;;;;;;;;; " + cancelTradeFlag);
		cancelTrade = cancelTradeFlag;
		if(cancelTradeFlag) {
			CvmHandler.cancelled = true;
		}
	}

	/**
	 * The base class reports every address as invalid; a subclass may override this.
	 */
	public boolean checkAddress(String s) {
		return false;
	}

	public void setDefaultFlag(boolean b) {}
	protected enum UPDATE_STATE {
		/**
		 * Results of the record-driven upgrade. USBRECONNECT comes only from a USB reopen that
		 * still fails after three connection checks.
		 */
		SUCCESS, FAIL, LOWPOWER, PACKED_ERROR,AGAIN,USBRECONNECT,
	}

	protected enum UPDATE_STATE_MP {
		OK, CMD_ERROR, SIGNATURE_ERROR, FRAME_LENGTH_ERROR, DATA_FORMAT_ERROR, WRITE_VALUE_ERROR,
		UPGRADE_NOT_FINISH,FAIL ,
	}

	protected boolean isUpdate() {
		return updating;
	}

	protected void setUpdating(boolean update) {
		updating = update;
	}

	/**
	 * Resets all receive state before a new read. The generation is bumped before packet is
	 * nulled, so an older task that finishes after this point fails its generation check.
	 */
	private void clear() {
		setNeedQuit(false);
		receiveGeneration++;
		packet = null;
		setCrcError(false);
		packetReceived = false;
		receivedData = new byte[0];
	}

	public boolean isCrcError() {
		return crcError;
	}

	public void setCrcError(boolean crcError) {
		this.crcError = crcError;
	}

	public abstract boolean isConnected();

	public abstract void close();

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public boolean isNeedQuit() {
		return needQuit;
	}

	public void setNeedQuit(boolean needQuit) {
		this.needQuit = needQuit;
		PosLog.logDebug("setNeedQuit;;;;;;;;;;;;;;;;;; " + needQuit);
	}

	public String getDeviceAddress() {
		return null;
	}
	
	public abstract byte[] readPacket();

	public abstract void write(final byte[] paras);

	protected abstract void openDevice(String address);

	protected abstract String getConnectedAddress();

	protected abstract boolean checkConnection();

	protected abstract void destroy();

	protected void setAddress(String address) {};

	protected boolean audioControlFlag = true;

	protected void setAudioControl(boolean flag) {
		audioControlFlag = flag;
	}

	protected boolean getAudioControl() {
		return audioControlFlag;
	}

	protected void afterReceive() {}

	protected Set<BluetoothSocket> getConnectedSocketList() {
		return null;
	}

	protected void setOpenReceiver(boolean flag){}

	/**
	 * Raw bytes from the latest readPacket call. receiveUpgradeData returns them unchanged and
	 * receiveUpgradeSegment slices them.
	 */
	private byte[] receivedData = new byte[0];

	public boolean queryBootStatus;
	protected void setQueryBootStatus(boolean isQueryBootStatus) {
		queryBootStatus = isQueryBootStatus;
	}

	/**
	 * When true, receiveCommand accepts packets that fail the CRC check; parseResponse does not
	 * consult this flag.
	 */
	protected boolean ignoreCrc;

	/**
	 * Blocks in the subclass readPacket. An empty read is still wrapped in a Packet, which
	 * receiveCommand then treats as a reply with no content.
	 */
	private Packet receivePacket() {
		byte[] b = readPacket();
		receivedData = b;
		if(b == null || b.length == 0) {
			PosLog.logDebug("receivePacket====b == null");
		}
		Packet p = new Packet(b);
		PosLog.logInfo("p == " + p.getBytes().length);
		return p;
	}

	private void sendBytes(byte b[]) {
		write(b);
	}

	/**
	 * Clears the write and updating flags before sending and records the command as lastCommand;
	 * sendData does the same for raw bytes without recording.
	 */
	public void sendCommand(CommandPacket command) {
		setWriteFlag(false);
		setUpdating(false);
		lastCommand = command;
		sendBytes(command.getBytes());
	}

	protected void sendData(byte[] paras) {
		setWriteFlag(false);
		setUpdating(false);
		sendBytes(paras);
	}


	/**
	 * A one-shot reader: it blocks for one packet and publishes it through packet and
	 * packetReceived.
	 */
	private class ReceiveTask implements Runnable {
		/**
		 * Captured at construction, which in every caller is right after clear(), so it matches
		 * the generation of the wait that created it.
		 */
		private final int generation = receiveGeneration;

		@Override
		public void run() {
			try {
				Packet p = receivePacket();
				if (generation != receiveGeneration) {
					return;
				}
				packet = p;
				packetReceived = true;
				PosLog.logInfo("receivePacketOk111====true");
			} catch (Exception e) {
				e.printStackTrace();
				PosLog.logDebug(
						"Vpos: receivePacket Exception");
			}
		}
	}

	/**
	 * Synchronized, so only one wait runs per instance. The counter allows delay × 1000 polls of
	 * about 1 ms each (delay 15 gives 15000 polls); because sleeps can overshoot, the real wait
	 * may be longer. On timeout, quit or cancel it sets needQuit and returns null, and the pending
	 * read keeps blocking until a later clear() makes its result stale.
	 */
	private synchronized Packet2 receiveCommand(int delay) {
		Packet2 response = null;

		clear();
		ReceiveTask receivetask = new ReceiveTask();
		ThreadPool.getExecutor().execute(receivetask);
		int tie = delay * 1000;
		while (!packetReceived) {
			tie--;
			sleepMs(1);
			// With delay 0 the counter starts at 0 and drops to -1 before this check, so only a
			// packet, a quit or a cancel ends the loop.
			if ((tie == 0) || isNeedQuit() || cancelTrade) {
				PosLog.logDebug("[Vpos] receiveCommand: timeout: "
						+ isNeedQuit() + ", tie: " + tie);
				setNeedQuit(true);
				PosLog.logDebug("--------------receiveCommand-----------");
				return response;
			}
		}
		// An empty reply gets one re-check after 50 ms before null is returned.
		if (packet == null || packet.getBytes().length == 0) {
			PosLog.logDebug("[Vpos] receiveCommand: Packet no content = "+packet.getBytes().length);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(packet == null || packet.getBytes().length == 0){
				PosLog.logErrorMessage("[Vpos] receiveCommand: Packet no content2 = "+packet+" "+packet.getBytes().length);
				return response;
			}
		}
		// A CRC failure returns null with crcError set, so callers can tell a bad packet from a
		// timeout by calling isCrcError.
		if (!packet.checkCrc() && !ignoreCrc) {
			PosLog.logDebug("Vpos: read packet crc error");
			setCrcError(true);
		} else {
			response = new Packet2(packet);
			setCrcError(false);
		}
		return response;
	}

	/**
	 * Parses bytes the caller already holds, with no I/O. An empty array gives null, and the CRC
	 * is always checked here.
	 */
	protected Packet2 parseResponse(byte[] data) {
		Packet p = new Packet(data);
		Packet2 response = null;
		if (p == null || p.getBytes().length == 0)
			return response;
		if (p.checkCrc()) {
			response = new Packet2(p);
			setCrcError(false);
		} else {
			PosLog.logDebug("Vpos: read packet crc error");
			setCrcError(true);
		}
		return response;
	}

	/**
	 * Runs on the pool so the wait loop is not delayed. It turns all LEDs off, then lights blue,
	 * yellow, green and red 50 ms apart, holds them about 850 ms, and turns them all off, about
	 * 1050 ms in total.
	 */
	private void showLedForNfc() {
		ThreadPool.getExecutor().execute(
				new Thread() {
					@Override
					public void run() {
						posService.prepareLed();
						posService.getLedControl().isShowAllLed(false);
						sleepMs(50);
						posService.getLedControl().showBlue(true);
						sleepMs(50);
						posService.getLedControl().showYellow(true);
						sleepMs(50);
						posService.getLedControl().showGreen(true);
						sleepMs(50);
						posService.getLedControl().showRed(true);
						sleepMs(850);
						posService.getLedControl().isShowAllLed(false);
					}
				}
		);
	}



	/**
	 * Main blocking receive. The first wait lasts delay plus waitOffset seconds. While the reply's
	 * cmdId is 0x23 or 0x54, it sends 0x22 polls until a different reply arrives. A 0x36 reply
	 * starts segment collection, which ends in one rebuilt 0x24 packet. Most paths end by calling
	 * afterReceive and re-enabling the receiver.
	 */
	public Packet2 receiveCommandWaitResult2(int delay) {
		PosLog.logInfo("-----this is read----");
		Packet2 response = null;
		try {
			response = receiveCommand(delay + waitOffset);
			if (response == null) {
				PosLog.logDebug("[Vpos] receiveCommandWaitResult time out");
				// No first reply: the receiver is re-enabled unless the trade was cancelled, then
				// the hook runs and null is returned.
				if(response == null) {
					if(!cancelTrade) {
						setReceiver2(true);
					}
					afterReceive();
					PosLog.logErrorMessage("receiveCommandWaitResult(1)" +
							"setReceiver("+true+");");
					return response;
				}
			}
			PosLog.logDebug("uc_test: "
					+ Util.byteArray2Hex(response.getData()));
			setNeedQuit(false);
			// Poll budget shared by every pass of the busy loop. Each pass takes one unit plus a
			// full receiveCommand wait, so it limits passes more than time. A delay of 10 allows
			// 15000 passes.
			int tie = (delay+waitOffset) * 1000;

			boolean displayLEDFlag = true;
			while (response != null
					&& (response.getCmdId() == 0x23 || response.getCmdId() == 0x54) && !cancelTrade) {
				// A quit request from the service sets needQuit, which the check a few lines below
				// turns into a null result.
				if(posService.isQuitRequested()){
					setNeedQuit(true);
				}

				// The LED sequence runs only on the first 0x54 reply of this call.
				if (displayLEDFlag && response.getCmdId() == 0x54) {
					PosLog.logInfo("showLEDForNFCSuccess");
					showLedForNfc();
					displayLEDFlag = false;
				}
				if (posService.getWaitFlag()) {
					posService.setWaitFlag(true);
				} else {
					posService.setWaitFlag(false);
				}
				tie --;
				sleepMs(1);
				if (tie == 0) {
					response = null;
					break;
				}
				if (isNeedQuit()) {
					response = null;
					break;
				}
				PosLog.logInfo("11111111");
				// Sends a 0x22 poll and waits delay + 13 + waitOffset seconds for the next reply,
				// which is 28 seconds for a delay of 10.
				CommandPacket command = new CommandPacket(0x22, 0, 0, 15);
				sendCommand(command);
				response = null;
				response = receiveCommand(delay+13+waitOffset);
				// On a quit request this returns null at once, skipping afterReceive and the
				// receiver reset at the end.
				if(response == null) {
					if(posService.isQuitRequested()) {
						return null;
					}
				}
				// If no reply came and the trade was not cancelled, one more 0x22 command (last
				// argument 12) is sent. Whatever arrives within 2 seconds is returned directly,
				// also skipping the common exit.
				if (response == null && !cancelTrade) {
					command = new CommandPacket(0x22, 0, 0, 12);
					sendCommand(command);
					response = null;
					response = receiveCommand(2);
					return response;
				}
			}
			// A 0x36 reply is the first segment. Each later segment is requested with a 0x36
			// command, and the full bytes of every reply are appended. The first reply that is not
			// 0x36 ends the loop, and its bytes are appended too.
			if (response != null && response.getCmdId() == 0x36) {
				int comdCode = response.getCmd();
				int comdSubCode = response.getSubCmd();
				// Segments are appended into a 20480-byte buffer that grows as needed.
				byte[] paras = new byte[1024 * 20];
				int index = 0;
				System.arraycopy(response.getRange(0, response.length()), 0,
						paras, index, response.length());
				index += response.length();
				// Up to 15000 passes of 10 ms sleeps, plus each pass's own receive wait.
				tie = (15 * 1000);
				while (response != null && response.getCmdId() == 0x36) {
					tie--;
					sleepMs(10);
					if (tie == 0) {
						response = null;
						break;
					}
					if (isNeedQuit()) {
						response = null;
						break;
					}
					CommandPacket command = new CommandPacket(0x36, 0, 0, 15);
					sendCommand(command);
					response = null;
					response = receiveCommand((15+waitOffset));
					// A missing segment leaves response null, so the bytes collected so far are
					// dropped below.
					if (response == null) {
						break;
					}
					if (index + response.length() > paras.length)
						paras = Arrays.copyOf(paras, Math.max(index + response.length(), paras.length * 2));
					System.arraycopy(response.getRange(0, response.length()),
							0, paras, index, response.length());
					index += response.length();
				}
				// The joined bytes become a 0x24 packet carrying the first segment's cmd and
				// subcmd and a fresh CRC. It replaces the shared packet field.
				if (response != null) {
					byte[] ss = new byte[index];
					System.arraycopy(paras, 0, ss, 0, index);
					packet = new Packet(index);
					packet.setCmdId((byte) 0x24);
					packet.setCmd((byte) comdCode);
					packet.setSubCmd((byte) comdSubCode);
					packet.setTimeout((byte) 15);
					packet.setData(ss);
					packet.updateCrc();
					response = new Packet2(packet);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			PosLog.logDebug("Vpos: receiveCommandWaitResult Exception");
		}
		// Common exit: the hook runs and the receiver is re-enabled even when the trade was
		// cancelled.
		afterReceive();
		setReceiver2(true);
		PosLog.logErrorMessage("receiveCommandWaitResult(2)" );
		return response;
	}

	/**
	 * An interrupt is logged and swallowed, so the polling loops that call this keep running until
	 * their own counters or flags stop them.
	 */
	private static void sleepMs(int msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			PosLog.logDebug("Vpos sleepMs: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Upgrade cursor: bytes not yet consumed. It is kept in step with upgradeIndex, the next
	 * offset to read, while upgradeTotal stays fixed for progress reporting.
	 */
	private int remainingLength = 0;
	private byte[] upgradeData = new byte[0];
	private int upgradeIndex = 0;
	private int upgradeTotal;
	/**
	 * Dereferenced without a null check by the wait loop, the LED sequence and both upgrade paths.
	 */
	protected QPOSService posService;
	protected DspFingerPrint fingerPrintService;

	/**
	 * Drops a 32-byte header: a 1056-byte file leaves a 1024-byte image. Input shorter than 32
	 * bytes gives a negative array size and throws.
	 */
	public void loadUpgradeDataWithHeader(byte[] data) {
		int len = data.length;
		int packlen = len - 32;
		upgradeData = new byte[packlen];
		System.arraycopy(data, 32, upgradeData, 0, packlen);
		upgradeTotal = packlen;
		remainingLength = packlen;
		PosLog.logDebug("data len:" + remainingLength);
		upgradeIndex = 0; // reset the index for new upgrade
	}

	/**
	 * Keeps the caller's array itself, so later changes to it by the caller show up in the
	 * upgrade.
	 */
	public void loadUpgradeData(byte[] data) {
		int packlen = data.length;
		upgradeData = data;
		upgradeTotal = packlen;
		remainingLength = packlen;
		PosLog.logDebug("data len:" + remainingLength);
		upgradeIndex = 0; // reset the index for new upgrade
	}

	/**
	 * delayDone is reset so the boot delay before the first Bluetooth 0x11 frame runs once per
	 * upgrade. The link is always closed afterwards and reopened with an empty address only on
	 * success.
	 */
	protected UPDATE_STATE upgrade(String deviceAddress, boolean isUSb) {
		UPDATE_STATE result = UPDATE_STATE.FAIL;// assume error
		delayDone = false;
		result = upgradeProcess(null, 0, deviceAddress,isUSb);
		close();

		if (result == UPDATE_STATE.SUCCESS) {
			openDevice("");
		}
		setUpdating(false);
		return result;
	}

	/**
	 * Same wrapper as upgrade, around the MP command sequence.
	 */
	protected UPDATE_STATE_MP upgradeMp(String deviceAddress, boolean isUSb) {
		UPDATE_STATE_MP result = upgradeMpProcess(deviceAddress,isUSb);
		close();
		if (result == UPDATE_STATE_MP.OK) {
			openDevice("");
		}
		setUpdating(false);
		return result;
	}

	protected int getUpgradeProgress() {
		if (upgradeTotal == 0) {
			return 0;
		}
		// Percent of the image consumed, truncated: 512 of 2048 bytes gives 25.
		return ((int) (((float) upgradeIndex / (float) upgradeTotal) * 100));
	}

	/**
	 * Like receiveCommand, but it uses its own thread, skips CRC and cancelTrade, and returns the
	 * raw bytes. On timeout it interrupts the reader and joins it, so the timeout path lasts as
	 * long as readPacket takes to return.
	 */
	public byte[] receiveUpgradeData(int delay) {
		byte[] result = new byte[0];
		clear();
		ReceiveTask receivetask = new ReceiveTask();
		Thread receiveTaskThread = new Thread(receivetask);
		receiveTaskThread.start(); // 开始接收数据
		int tie = delay * 1000;
		while (!packetReceived) {
			tie--;
			sleepMs(1);
			if ((tie == 0) || isNeedQuit()) {
				PosLog.logDebug("[Vpos] receiveUpgradeData: timeout");
				setNeedQuit(true);
				receiveTaskThread.interrupt();
				try {
					receiveTaskThread.join();
				} catch (InterruptedException e) {
				}
				receiveTaskThread = null;
				PosLog.logDebug("[Vpos] receiveUpgradeData: timeout end");
				return result;
			}
		}
		return receivedData;
	}

	private int updateTime = 10;

	public int getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(int updatetime) {
		this.updateTime = updatetime;
	}

	/**
	 * Hex of the first two bytes of the latest MP reply; it is used only in getMpUpgradeState log
	 * lines.
	 */
	private String responseHeader;
	/**
	 * Read from the four bytes after the result code of any longer MP reply. upgradeMpProcess
	 * copies it right after the handshake, before later replies can overwrite it.
	 */
	private int maxSegmentSize;

	/**
	 * Walks upgradeData as records of 1 type byte, 2 length bytes and length value bytes,
	 * advancing by 3 + length each, so a 4-byte value moves the index by 7. Stops when
	 * remainingLength reaches exactly 0; a record that runs past the image, or a part too short
	 * for a record, gives FAIL. Unknown types are consumed and skipped. Progress is
	 * reported before each record runs.
	 */
	private UPDATE_STATE upgradeProcess(byte[] ackFrame, int frameLen,
									   String deviceAddress, boolean isUsb) {
		byte[] whole = new byte[0];
		PosLog.logWarning("Vpos UpgradeProcess " + "address: " + deviceAddress);
		do {
			if (remainingLength < 3)
				return UPDATE_STATE.FAIL;
			// The type byte is signed, so values 0x80 and above become negative, match no case and
			// are skipped.
			int type = upgradeData[upgradeIndex];
			byte[] lengthBytes = new byte[2];
			lengthBytes[0] = upgradeData[upgradeIndex + 1];
			lengthBytes[1] = upgradeData[upgradeIndex + 2];
			int length = Util.byteArrayToInt(lengthBytes);
			if (length < 0 || length > remainingLength - 3)
				return UPDATE_STATE.FAIL;
			whole = new byte[length];
			try {
				System.arraycopy(upgradeData, upgradeIndex + 3, whole, 0,
						length);
			} catch (Exception e) {
				if (e instanceof ArrayIndexOutOfBoundsException) {
				}
			}

			PosLog.logDebug("g_UpgPackDataIndex: " + upgradeIndex + "T: "
					+ type + " ,L: " + length + " ,V: "
					+ Util.byteArray2Hex(whole));
			upgradeIndex += (3 + length);
			remainingLength -= (3 + length);
			PosLog.logDebug("开始升级-----------");
			posService.onUpdateProgress(this.getUpgradeProgress());
			switch (type) {

				case 1:
					PosLog.logDebug("升级Waitting Connection ...");
					try {
						// Waits up to 5 seconds for any incoming bytes and ignores what arrives.
						receiveUpgradeData(5);
					} catch (Exception e) {
						return UPDATE_STATE.FAIL;
					}
					break;

				case 2:
					// 等待一段时间
					PosLog.logDebug(
							"休眠Thread.sleep("
									+ Util.byteArrayToInt(whole) + ")");
					try {
						// The record's value is read as an integer number of seconds: a value of 3
						// sleeps 3000 ms.
						Thread.sleep(Util.byteArrayToInt(whole) * 1000);
					} catch (InterruptedException e) {
					}
					PosLog.logDebug("----------->升级后");
					break;

				case 3:
					// 打开连接
					PosLog.logDebug("打开连接open ...");
					// Reconnect record: it waits 3 s on Bluetooth or 200 ms on USB, opens the
					// device, then checks isConnected up to three times, 500 ms apart,
					// reconnecting USB before each check.
					setUpdating(true);
					try {
						if(!isUsb){
							Thread.sleep(3000);
						}else {
							Thread.sleep(200);
						}
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					openDevice(deviceAddress);
					if(isUsb){
						posService.reconnectUsb();
					}
					boolean f = isConnected();
					PosLog.logDebug("+++++++++++++++111111111: open f = "+f);
					if(!f){
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if(isUsb){
							posService.reconnectUsb();
						}
						f = isConnected();
						PosLog.logDebug("+++++++++++++++222222222: open f = "+f);
						if(!f){
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if(isUsb){
								posService.reconnectUsb();
							}
							f = isConnected();
							PosLog.logDebug("+++++++++++++++33333333: open f = "+f);
							if(!f){
								PosLog.logWarning("+++++++++++++++4444444: open f = "+f);
								if(isUsb){
									return UPDATE_STATE.USBRECONNECT;
								}
								return UPDATE_STATE.FAIL;
							}
						}
					}
					break;

				case 4:
					// 关闭连接
					PosLog.logDebug("关闭连接open ...");
					// Disconnect record: the link is closed and reopened with an empty address.
					close();
					openDevice("");
					break;
				case 0x11:
					setUpdating(true);
					if (isUsb) {
						try {
							Thread.sleep(2L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						try {
							Thread.sleep(2L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// On Bluetooth, only the first 0x11 record of an upgrade also waits
						// bootDelaySeconds.
						if (!delayDone) {
							try {
								delayDone = true;
								Thread.sleep(bootDelaySeconds * 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					write(whole);
					try {
						// Data frame: the device has up to 50 s to reply, and byte 6 of the reply
						// must be 0. A reply that is empty or shorter than 7 bytes also ends in
						// FAIL, through the index exception being caught.
						byte[] data = receiveUpgradeData(50);

						PosLog.logDebug(" 0x11Read: " + Util.byteArray2Hex(data));
						if (data.length == 0
								|| data[6] != 0) {
							PosLog.logWarning("0x11升级失败");
							PosLog.logWarning("data legth:"+data.length);
							PosLog.logWarning("data [6]:"+data[6]);
							return UPDATE_STATE.FAIL;
						}

					} catch (Exception e) {
						PosLog.logErrorMessage(" 0x11Read ex: " + e.toString());
						return UPDATE_STATE.FAIL;
					}
					break;
				case 0x12:
					PosLog.logDebug("device will enter boot state");
					setUpdating(false);
					write(whole);
					try {
						// An empty reply is accepted here. A non-empty reply needs byte 3 equal to
						// 0x24; 0x27 maps to PACKED_ERROR and any other value to LOWPOWER.
						byte[] data = receiveUpgradeData(5);

						PosLog.logDebug(" 12Read: " + Util.byteArray2Hex(data));
						if (data.length != 0
								&& data[3] != 0x24) {
							if (data[3] == 0x27) {
								return UPDATE_STATE.PACKED_ERROR;
							}
							PosLog.logWarning("0x12电量低!");
							return UPDATE_STATE.LOWPOWER;
						}

					} catch (Exception e) {
						PosLog.logWarning("0x12升级失败 ...");
						return UPDATE_STATE.FAIL;
					}
					break;
			}
		} while (remainingLength != 0);
		if (remainingLength == 0) {
			PosLog.logDebug("升级Success!");
			return UPDATE_STATE.SUCCESS;
		} else
			return UPDATE_STATE.FAIL;
	}

	/**
	 * Runs a fixed MP sequence. First a 16-byte block is sent as a 0x21/0x90 command; then the
	 * link is reopened, followed by the handshake "0001", a 256-byte check "0002", a 32-byte
	 * "0005" block and the start command "0121". Data goes out in "0003" chunks, ending with
	 * "0122" and "0004". Any result other than OK stops the sequence.
	 */
	private UPDATE_STATE_MP upgradeMpProcess(String deviceAddress, boolean isUsb) {
		int fileLen = 0;
		byte[] whole = new byte[0];
		PosLog.logWarning("Vpos UpgradeProcess " + "address:" + deviceAddress);
		final int length2 = 16;
		whole = new byte[length2];
		try {
			System.arraycopy(upgradeData, upgradeIndex, whole, 0,
					length2);
		} catch (Exception e) {
			if (e instanceof ArrayIndexOutOfBoundsException) {
			}
		}

		PosLog.logDebug("g_UpgPackDataIndex: " + upgradeIndex
				+ " ,L: " + length2 + " ,V: " + Util.byteArray2Hex(whole));
		upgradeIndex += (length2);
		remainingLength -= (length2);
		PosLog.logDebug("MP进入升级模式");
		setUpdating(false);
		CommandPacket command = null;
		Packet2 response = null;
		command = new CommandPacket(0x21, 0x90, 10, whole);
		PosLog.logInfo("write:" + Util.byteArray2Hex(command.getBytes()));
		sendCommand(command);
		response = receiveCommandWaitResult2(10);
		if (response == null)
			return UPDATE_STATE_MP.FAIL;
		int index = 0;
		// MP reply layout: a 2-byte header, then a 1-byte result code.
		responseHeader = Util.byteArray2Hex(response.getRange(index, 2));
		index += 2;
		int resultCode = Util.byteArrayToInt(response.getRange(index, 1));
		index += 1;
		UPDATE_STATE_MP result = getMpUpgradeState(resultCode);
		if (UPDATE_STATE_MP.OK != result) {
			return result;
		}
		PosLog.logDebug("关闭连接open ...");
		close();
		openDevice("");
		try {
			if(!isUsb){
				Thread.sleep(5000);
			}else{
				Thread.sleep(500);
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		openDevice(deviceAddress);
		if(isUsb){
			posService.reconnectUsb();
		}
		boolean f = isConnected();
		PosLog.logDebug("+++++++++++++++111111111: open f = "+f);
		if(!f){
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(isUsb){
				posService.reconnectUsb();
			}
			f = isConnected();
			PosLog.logDebug("+++++++++++++++222222222: open f = "+f);
			if(!f){
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(isUsb){
					posService.reconnectUsb();
				}
				f = isConnected();
				PosLog.logDebug("+++++++++++++++33333333: open f = "+f);
				if(!f){
					PosLog.logWarning("+++++++++++++++4444444: open f = "+f);
					return UPDATE_STATE_MP.FAIL;
				}
			}
		}
		PosLog.logDebug("MP握手");
		result = sendMpCommand(5, "0001");
		fileLen = maxSegmentSize;
		PosLog.logDebug("可接收数据段大小为：" + fileLen + "字节");
		if (UPDATE_STATE_MP.OK != result) {
			return result;
		}
		if (fileLen <= 0) {
			return UPDATE_STATE_MP.FAIL;
		}
		PosLog.logDebug("MP  校验");
		final int length3 = 256;
		whole = new byte[length3];
		try {
			System.arraycopy(upgradeData, upgradeIndex, whole, 0,
					length3);
		} catch (Exception e) {
			if (e instanceof ArrayIndexOutOfBoundsException) {
			}
		}

		PosLog.logDebug("g_UpgPackDataIndex: " + upgradeIndex
				+ " ,L: " + length3 + " ,V: " + Util.byteArray2Hex(whole));
		upgradeIndex += (length3);
		remainingLength -= (length3);
		String para = "0002";
		para += Util.byteArray2Hex(whole);
		result = sendMpCommand(5, para);
		if (UPDATE_STATE_MP.OK != result) {
			return result;
		}
		PosLog.logDebug("MP  获取地址长度");
		final int length4 = 32;
		whole = new byte[length4];
		try {
			System.arraycopy(upgradeData, upgradeIndex, whole, 0,
					length4);
		} catch (Exception e) {
			if (e instanceof ArrayIndexOutOfBoundsException) {
			}
		}

		PosLog.logDebug("g_UpgPackDataIndex: " + upgradeIndex
				+ " ,L: " + length4 + " ,V: " + Util.byteArray2Hex(whole));
		upgradeIndex += (length4);
		remainingLength -= (length4);
		para = "0005";
		para += Util.byteArray2Hex(whole);
		result = sendMpCommand(5, para);
		if (UPDATE_STATE_MP.OK != result) {
			return result;
		}
		PosLog.logDebug("MP 开始下载数据");
		result = sendMpCommand(5, "0121");
		if (UPDATE_STATE_MP.OK != result) {
			return result;
		}

		PosLog.logDebug("MP 下载");
		// The chunk length goes out as at least four hex digits: 1024 becomes "400", padded to
		// "0400".
		String fileLenStr = Integer.toHexString(fileLen);
		while (fileLenStr.length() < 4) {
			fileLenStr = "0" + fileLenStr;
		}
		// Sends full chunks while at least one full chunk remains. With 2500 bytes left and
		// fileLen 1024, two chunks leave 452 bytes for the tail below, sent with length "01c4".
		do {
			whole = new byte[fileLen];
			try {
				System.arraycopy(upgradeData, upgradeIndex, whole, 0,
						fileLen);
			} catch (Exception e) {
				if (e instanceof ArrayIndexOutOfBoundsException) {
				}
			}
			upgradeIndex += (fileLen);
			remainingLength -= (fileLen);
			para = "0003";
			para += fileLenStr;
			para += Util.byteArray2Hex(whole);
			result = sendMpCommand(5, para);
			if (UPDATE_STATE_MP.OK != result) {
				return result;
			}
		} while (remainingLength / fileLen >= 1);
		if (upgradeIndex < upgradeTotal) {
			int left = upgradeTotal - upgradeIndex;

			fileLenStr = Integer.toHexString(left);
			while (fileLenStr.length() < 4) {
				fileLenStr = "0" + fileLenStr;
			}
			whole = new byte[left];
			try {
				System.arraycopy(upgradeData, upgradeIndex, whole, 0,
						left);
			} catch (Exception e) {
				if (e instanceof ArrayIndexOutOfBoundsException) {
				}
			}
			upgradeIndex += (left);
			remainingLength -= (left);
			para = "0003";
			para += fileLenStr;
			para += Util.byteArray2Hex(whole);
			result = sendMpCommand(5, para);
			if (UPDATE_STATE_MP.OK != result) {
				return result;
			}
		}

		PosLog.logDebug("MP 下载完成：" + remainingLength);
		// The finishing commands are sent only when the whole image has been consumed.
		if (remainingLength == 0) {
			PosLog.logDebug("下载MCU数据完毕");
			result = sendMpCommand(5, "0122");
			if (UPDATE_STATE_MP.OK != result) {
				return result;
			}
			PosLog.logDebug("下载完成");
			result = sendMpCommand(5, "0004");
			return result;
		} else {
			PosLog.logDebug("The length is not correct, please check");
			return UPDATE_STATE_MP.FAIL;
		}
	}

	/**
	 * The timeout argument is not used; every MP command waits through
	 * receiveCommandWaitResult2(20), a first wait of 25 seconds.
	 */
	private UPDATE_STATE_MP sendMpCommand(int timout, String para) {
		CommandPacket command;
		Packet2 response;
		command = new CommandPacket(0x21, 0x92, 5,
				Util.HexStringToByteArray(para));
		PosLog.logInfo("write:" + Util.byteArray2Hex(command.getBytes()));
		sendCommand(command);
		response = receiveCommandWaitResult2(20);
		if (response == null)
			return UPDATE_STATE_MP.FAIL;
		int index = 0;
		responseHeader = Util.byteArray2Hex(response.getRange(index, 2));
		index += 2;
		int resultCode = Util.byteArrayToInt(response.getRange(index, 1));
		index += 1;
		UPDATE_STATE_MP result = getMpUpgradeState(resultCode);
		if (index < response.length()) {
			maxSegmentSize = Util.byteArrayToInt(response.getRange(index, 4));
		}
		return result;
	}

	/**
	 * Maps result codes 0 to 6 onto the matching states; every other code gives FAIL.
	 */
	private UPDATE_STATE_MP getMpUpgradeState(int code) {
		switch (code) {
			case 0:
				PosLog.logDebug("MP Upgrade:" + responseHeader + " " + UPDATE_STATE_MP.OK);
				return UPDATE_STATE_MP.OK;
			case 1:
				PosLog.logDebug("MP Upgrade:" + responseHeader + " " + UPDATE_STATE_MP.CMD_ERROR);
				return UPDATE_STATE_MP.CMD_ERROR;
			case 2:
				PosLog.logDebug("MP Upgrade:" + responseHeader + " " + UPDATE_STATE_MP.SIGNATURE_ERROR);
				return UPDATE_STATE_MP.SIGNATURE_ERROR;
			case 3:
				PosLog.logDebug("MP Upgrade:" + responseHeader + " " + UPDATE_STATE_MP.FRAME_LENGTH_ERROR);
				return UPDATE_STATE_MP.FRAME_LENGTH_ERROR;
			case 4:
				PosLog.logDebug("MP Upgrade:" + responseHeader + " " + UPDATE_STATE_MP.DATA_FORMAT_ERROR);
				return UPDATE_STATE_MP.DATA_FORMAT_ERROR;
			case 5:
				PosLog.logDebug("MP Upgrade:" + responseHeader + " " + UPDATE_STATE_MP.WRITE_VALUE_ERROR);
				return UPDATE_STATE_MP.WRITE_VALUE_ERROR;
			case 6:
				PosLog.logDebug("MP Upgrade:" + responseHeader + " " + UPDATE_STATE_MP.UPGRADE_NOT_FINISH);
				return UPDATE_STATE_MP.UPGRADE_NOT_FINISH;
			default:
				PosLog.logDebug("MP Upgrade:" + responseHeader + " " + code);
				return UPDATE_STATE_MP.FAIL;
		}
	}

	public void setPosService(QPOSService listener) {
		posService = listener;
	}

	public void setFingerPrintService(DspFingerPrint listener) {
		fingerPrintService = listener;
	}

	protected QPOSService.BTCONNTYPE connType = QPOSService.BTCONNTYPE.AUTO;

	public void setConnType(QPOSService.BTCONNTYPE connType) {
		this.connType = connType;
	}

	/**
	 * Same wait as receiveUpgradeData, but it returns a slice starting at start, clipped to the
	 * data end. A 10-byte reply with start 4 and resultLen 10 yields 6 bytes.
	 */
	protected byte[] receiveUpgradeSegment(int delay, int start, int resultLen) {
		byte[] result = new byte[0];
		clear();
		ReceiveTask receivetask = new ReceiveTask();
		Thread receiveTaskThread = new Thread(receivetask);
		receiveTaskThread.start(); // 开始接收数据
		int tie = delay * 1000;
		while (!packetReceived) {
			tie--;
			sleepMs(1);
			if ((tie == 0) || isNeedQuit()) {
				PosLog.logDebug("[Vpos] receiveUpgradeData: timeout");
				setNeedQuit(true);
				receiveTaskThread.interrupt();
				try {
					receiveTaskThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				receiveTaskThread = null;
				PosLog.logDebug("[Vpos] receiveUpgradeData: timeout end");
				return result;
			}
		}
		if (start + resultLen > receivedData.length)
			resultLen = receivedData.length - start;
		byte[] rdata = new byte[resultLen];
		System.arraycopy(receivedData, start, rdata, 0, resultLen);
		return rdata;
	}

	/**
	 * One-shot boot delay, in seconds, before the first Bluetooth 0x11 frame; upgrade() clears
	 * delayDone at its start.
	 */
	private boolean delayDone = false;
	private int bootDelaySeconds = 0;
	void setBootDelay(int i) {
		bootDelaySeconds = i;
	}

}
