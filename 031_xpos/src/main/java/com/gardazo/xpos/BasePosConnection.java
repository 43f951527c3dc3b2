/*
 * Provides the shared request/reply and firmware-upgrade logic for a POS device link, while
 * subclasses supply the actual byte transport (write, read, open, close, connect). Sending goes
 * straight to write(). Receiving runs read() on a short-lived thread while the caller polls a
 * volatile done flag every millisecond, so a timeout or a setNeedQuit(true) from another thread
 * can end the wait. receiveCommandWaitResult2 builds on that single receive: it follows type-0x23
 * replies with further requests and joins type-0x36 replies into one synthesized 0x24 packet. For
 * an upgrade, setUpgradeData loads an image, then upgradeDevice walks its type-length-value
 * records, each of which tells the code to wait, sleep, reopen, close, or write a block and check
 * the reply.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.util.Arrays;
import java.util.Set;

public abstract class BasePosConnection {
	protected abstract void destroy();
	protected void onConnectAddress(String address) {}
	/**
	 * receiveDone, needQuit and packet are written by the reader thread or by other callers and
	 * read by the polling loop, which is why they are volatile. clear() resets all three before
	 * each receive.
	 */
	private volatile boolean receiveDone = false;
	private boolean crcError = false;
	private volatile boolean needQuit = false;
	private int timeout = 10;
	private volatile Packet packet = null;
	/**
	 * Set only by the 0x11 upgrade step. sendCommand, sendData, the 0x12 step and upgradeDevice
	 * clear it.
	 */
	private boolean update = false;
	/**
	 * receiveCommandWaitResult2 sets this back to true whenever it finishes.
	 */
	private boolean receiver = true;
	private boolean autoBond = true;
	private int bondTime = 20;
	private Context mContext;
	private boolean write = false;
	/**
	 * Seconds added to every wait in receiveCommandWaitResult2, so a caller's timeout of 10
	 * becomes 15 seconds for the first reply.
	 */
	private int extraTimeout = 5;
	private Command lastCommand = null;
	private boolean usb = false;
	private int whatConnectCount = 0;
	private int connectCount = 1;

	protected int getConnectCount() {
		return connectCount;
	}

	protected void setConnectCount(int mconnectCount) {
		this.connectCount = mconnectCount;
	}

	protected int getWhatConnectCount() {
		return whatConnectCount;
	}

	protected void setWhatConnectCount(int mwhatConnectCount) {
		this.whatConnectCount = mwhatConnectCount;
	}

	protected boolean isWrite() {
		return write;
	}

	protected void setWrite(boolean iswrite) {
		this.write = iswrite;
	}

	protected Context getContext() {
		return this.mContext;
	}

	protected boolean isUsb() {
		return usb;
	}

	protected void setUsb(boolean isUsb) {
		this.usb = isUsb;
	}

	protected boolean initContext(Context context) {
		this.mContext = context;
		return true;
	}

	protected int getBondTime() {
		return bondTime;
	}

	protected void setBondTime(int bondtime) {
		this.bondTime = bondtime;
	}

	public abstract void write(byte[] out);

	public abstract byte[] read();

	public abstract boolean openDevice();

	public abstract void close();

	protected abstract String getAddress();

	protected abstract boolean isReady();

	protected boolean isAutoBond() {
		return autoBond;
	}

	protected void setAutoBond(boolean autoBondBeforeConnect) {
		this.autoBond = autoBondBeforeConnect;
	}

	public boolean isReceiver() {
		return receiver;
	}

	public void setReceiver2(boolean isReceiver) {
		this.receiver = isReceiver;
	}

	protected abstract void connect(String address);

	// -----------------升级相关的ֹ-------------------------------------------
	protected static enum UpgradeResult {
		SUCCESS, FAIL, LOWPOWER, PACKED_ERROR, AGAIN, USBRECONNECT
	}

	;

	protected boolean isUpdate() {
		return update;
	}

	protected void setUpdate(boolean update) {
		this.update = update;
	}

	// --------------------------响应报文相关操作-----------------------------------------------

	private void clear() {
		// Resets shared receive state so an earlier packet, CRC flag or quit request does not
		// carry into the new wait. A setNeedQuit(true) issued before this call is therefore lost.
		setNeedQuit(false);
		packet = null;
		setCrcError(false);
		receiveDone = false;

		// Emptied so bytes from an earlier read are never taken as this read's reply.
		receivedBytes = new byte[0];
	}

	public boolean isCrcError() {
		return crcError;
	}

	public void setCrcError(boolean crcError) {
		this.crcError = crcError;
	}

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
	}

	private byte[] receivedBytes = new byte[0];

	/**
	 * Blocks in the subclass's read(). It keeps the raw bytes as receivedBytes for the upgrade
	 * path and also wraps them in a Packet for command replies.
	 */
	private Packet receivePacket() {
		Log.debug("receivePacket====");
		byte[] revjArray = read();
		receivedBytes = revjArray;

		Packet p = new Packet(revjArray);
		return p;
	}

	private void sendBytes(byte[] msg) {
		write(msg);
	}

	/**
	 * Clearing the write and update flags means any ordinary command leaves upgrade mode. The
	 * command is also kept as lastCommand.
	 */
	public void sendCommand(Command command) {
		setWrite(false);
		this.setUpdate(false);
		this.lastCommand = command;
		sendBytes(command.getBytes());
	}

	protected void sendData(byte[] paras) {
		setWrite(false);
		this.setUpdate(false);
		sendBytes(paras);
	}

	/**
	 * Runs read() off the caller's thread. Only a completed read sets receiveDone, so if read()
	 * throws, the waiter keeps polling until its timeout or a quit request.
	 */
	private class ReceiveTask implements Runnable {

		@Override
		public void run() {
			try {

				packet = receivePacket();
				receiveDone = true;

				Log.info("receivePacketOk====true");

			} catch (Exception e) {
				e.printStackTrace();
				Log.debug("Vpos: receivePacket Exception");
			}
		}
	}

	/**
	 * Waits for one reply for up to timeout seconds. Returns null on timeout, quit, an empty read
	 * or a bad CRC; only a bad CRC also sets crcError.
	 */
	private Response receiveCommand(int timeout) {
		clear();

		Response response = null;
		Thread rt = new Thread(new ReceiveTask());
		rt.start();

		// Each pass sleeps 1 ms, so timeout 15 gives 15000 passes. Scheduling adds to each sleep,
		// so the real wait is at least that long.
		int tie = timeout * 1000;
		while (!receiveDone) {
			tie--;

			sleepMs(1);
			// Reached when the countdown ran out or another thread called setNeedQuit(true).
			// needQuit is left true, the reader is interrupted, and join blocks until the reader
			// ends before null is returned.
			if (tie == 0 || isNeedQuit()) {

				Log.debug("[Vpos] receiveCommand: timeout" + ": " + isNeedQuit() + ", tie: " + tie);
				this.setNeedQuit(true);
				rt.interrupt();

				try {
					rt.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				rt = null;
				return response;

			}
		}

		if (this.packet != null) {
			// An empty read counts as no reply and leaves crcError untouched.
			if (packet.getBytes().length == 0)
				return response;
			if (packet.isCrcValid()) // check that the packet's CRC is correct
			{
				response = new Response(packet);
				setCrcError(false);
			} else {
				Log.debug("Vpos: read packet crc error");
				setCrcError(true);
			}
		}

		return response;
	}

	/**
	 * Applies the same empty and CRC checks as receiveCommand to bytes already in hand, with no
	 * thread and no wait.
	 */
	protected Response parseResponse(byte[] pack) {
		
		Response response = null;
		Packet p = new Packet(pack);
		if (p != null) {
			if (p.getBytes().length == 0)
				return response;
			if (p.isCrcValid()) // check that the packet's CRC is correct
			{
				response = new Response(p);
				setCrcError(false);
			} else {
				Log.debug("Vpos: read packet crc error");
				setCrcError(true);
			}
		}
		return response;
	}

	// 接收结果
	public Response receiveCommandWaitResult2(int timeout) {
		Response response = null;

		try {

			// The first wait includes extraTimeout: with timeout 10 it lasts 15 seconds.
			response = receiveCommand(timeout + this.extraTimeout);

			// With no first reply, the receiver flag and idle hook are reset here, because this
			// return skips the common exit at the end.
			if (response == null) {
				Log.debug("[Vpos] receiveCommandWaitResult time out");
				if (response == null) {
					setReceiver2(true);
					onReceiveIdle();
					Log.verbose("receiveCommandWaitResult(1)setReceiver(true);");
					return response;
				}
			}

			setNeedQuit(false);
			// tie limits the number of 0x23 rounds rather than timing them exactly. Each round
			// sleeps only 1 ms beyond its own receive wait, so timeout 10 allows up to 15000
			// rounds.
			int tie = (timeout + this.extraTimeout) * 1000;
			while (true) {
				if (response.getType() == 0x23) {
					tie--;

					sleepMs(1);
					if (tie == 0) {
						response = null;
						break;
					}

					if (isNeedQuit()) {
						response = null;
						break;
					}

					// Each 0x23 reply is answered with Command(0x22, 0, 0, 15), followed by a
					// longer wait of timeout + 13 + extraTimeout, which is 28 seconds for timeout
					// 10. The loop ends once a reply of another type arrives.
					Command continueReceivingCmd = new Command(0x22, 0, 0, 15);
					this.sendCommand(continueReceivingCmd);
					response = null;
					response = this.receiveCommand(timeout + 13 + this.extraTimeout);

					// If the follow-up gets no reply, Command(0x22, 0, 0, 12) is sent, and
					// whatever arrives within 2 seconds becomes the result, possibly null.
					if (response == null) {
						Command endOfSendingCmd = new Command(0x22, 0, 0, 12);
						this.sendCommand(endOfSendingCmd);
						response = null;
						response = this.receiveCommand(2);
						break;
					}
				} else {

					break;
				}
			}

			// A 0x36 reply starts a chunked transfer. Its code and subcode are kept for the
			// combined packet built at the end.
			if ((response != null) && response.getType() == 0x36) {
				int comd_Code = response.getCode();
				int comd_SubCode = response.getSubCode();
				// Chunks are gathered here, in 20480 bytes that grow as needed.
				byte[] data_all = new byte[20480];
				int index = 0;
				System.arraycopy(response.getData(0, response.length()), 0, data_all, index, response.length());
				index += response.length();

				// Allows up to 15000 rounds, each with a 10 ms sleep, one request and a wait of 15
				// + extraTimeout seconds.
				tie = 15 * 1000;
				while (true) {
					if (response.getType() == 0x36) {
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

						// Each chunk is requested with Command(0x36, 0, 0, 15). A chunk's data is
						// appended even when its type is no longer 0x36; the next type check then
						// ends the loop.
						Command continueReceivingCmd = new Command(0x36, 0, 0, 15);
						this.sendCommand(continueReceivingCmd);
						response = null;
						response = this.receiveCommand(15 + this.extraTimeout);

						if (response != null) {
							// The buffer grows to at least double: with index 20000, a 1000-byte
							// chunk needs 21000 > 20480, so the length becomes max(21000, 40960) =
							// 40960.
							if (index + response.length() > data_all.length)
								data_all = Arrays.copyOf(data_all, Math.max(index + response.length(), data_all.length * 2));
							System.arraycopy(response.getData(0, response.length()), 0, data_all, index, response.length());
							index += response.length();
						} else {
							// A missing chunk leaves response null, so the partial data is dropped
							// and null is returned.
							break;
						}
					} else {
						break;
					}
				}

				// Repackages all gathered data as one packet of type 0x24, with the first chunk's
				// code and subcode and timeout byte 0x0F, so callers see a single reply. build()
				// runs before the packet is wrapped in a Response.
				if (response != null) {
					byte[] temp = new byte[index];
					System.arraycopy(data_all, 0, temp, 0, index);
					packet = new Packet(index);
					packet.setType((byte) 0x24);
					packet.setCode((byte) comd_Code);
					packet.setSubCode((byte) comd_SubCode);
					packet.setTimeout((byte) 0x0F);

					packet.setData(temp);

					packet.build();
					response = new Response(packet);

				}
			}
		} catch (Exception e) {
			// Any exception ends the exchange with whatever response was current at that moment.
			e.printStackTrace();
			Log.debug("Vpos: receiveCommandWaitResult Exception");
		}

		// Every path except the early no-reply return reaches here, which marks the link idle and
		// ready to receive again.
		onReceiveIdle();
		setReceiver2(true);
		return response;
	}

	// 在线程中sleep,等待线程
	private static void sleepMs(int ms) {
		try {
			// An interrupt is logged and swallowed, so callers keep looping instead of stopping.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Log.debug("Vpos sleepMs: " + e.toString());
			e.printStackTrace();
		}
	}

	// --------------------------升级相关的操作---------------------

	private int remaining = 0;
	/**
	 * upgradeData, upgradeIndex and remaining form a cursor over the image. It persists between
	 * calls and only setUpgradeData rewinds it.
	 */
	private byte[] upgradeData = new byte[0];
	private int upgradeIndex = 0;
	private int upgradeLength;
	/**
	 * Must be set before a USB upgrade, because the 0x03 step calls it to request device
	 * permission.
	 */
	protected QPOSService posListener;
	protected DspFingerPrint fingerPrintListener;

	/**
	 * Keeps everything after the first 32 bytes, so a 1000-byte file gives a 968-byte record
	 * stream. The cursor and progress restart at zero.
	 */
	public void setUpgradeData(byte[] data) {
		int len = data.length;
		// the first 32 bytes are skipped
		int packlen = len - 32;
		upgradeData = new byte[packlen];
		System.arraycopy(data, 32, upgradeData, 0, packlen);

		upgradeLength = packlen;
		remaining = packlen;
		Log.debug("data len:" + remaining);
		upgradeIndex = 0;
	}

	/**
	 * Runs the records from the current cursor. Whatever the result, it then closes, calls
	 * connect("") and leaves update mode.
	 */
	protected UpgradeResult upgradeDevice(String address, boolean usbChar) {
		UpgradeResult ret = UpgradeResult.FAIL;
		ret = processUpgradePackets(null, 0, address, usbChar);
		this.close();
		this.connect("");
		this.setUpdate(false);
		return ret;
	}

	protected int getUpgradeProgress() {
		// Avoids dividing by zero before any image is loaded. With 500 of 2000 bytes consumed, the
		// result is 25.
		if (upgradeLength == 0)
			return 0;
		return (int) (((float) upgradeIndex / (float) upgradeLength) * 100);
	}
	
	/**
	 * Like receiveCommand, but returns the raw bytes of one read without CRC checks. After timeout
	 * seconds or a quit request it returns an empty array and also writes to the log file.
	 */
	public byte[] receiveUpgradeData(int timeout) {
		clear();
		byte[] data = new byte[0];

		Thread rt = new Thread(new ReceiveTask());
		rt.start();
		int tie = timeout * 1000;
		while (!receiveDone) {
			tie--;

			sleepMs(1);
			if (tie == 0 || isNeedQuit()) {

				Log.debug("[Vpos] receiveUpgradeData: timeout");
				LogFileConfig.getInstance().writeLog("[Vpos] receiveUpgradeData: timeout");
				this.setNeedQuit(true);
				rt.interrupt();

				try {
					rt.join();
				} catch (InterruptedException e) {
				}
				rt = null;

				Log.debug("[Vpos] receiveUpgradeData: timeout end");
				return data;

			}
		}

		return receivedBytes;
	}


	private int updateTime = 10;

	public int getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(int updatetime) {
		this.updateTime = updatetime;
	}

	/**
	 * Performs the records in order from the cursor and returns at the first failing step. It
	 * returns SUCCESS only when the last record ends exactly at the end of the data. Record types
	 * not handled below are skipped.
	 */
	private UpgradeResult processUpgradePackets(byte[] pAckFrame, int FrameLen, String address, boolean usbChar) {
		int T = 0;
		int L = 0;

		byte[] V = new byte[0];

		Log.warn("Vpos UpgradeProcess address: " + address);
		// each record: type (1 byte), length (2 bytes), value (length bytes)
		do {
			// Fewer than 3 bytes cannot hold a record header, so an empty image or leftover
			// trailing bytes fail.
			if (remaining < 3)
				return UpgradeResult.FAIL;
			T = upgradeData[upgradeIndex];
			byte[] cLen = new byte[2];
			cLen[0] = upgradeData[upgradeIndex + 1];
			cLen[1] = upgradeData[upgradeIndex + 2];
			// The value length comes from the next two bytes. A value running past the data is
			// rejected before the copy: with remaining 10, the largest allowed L is 7.
			L = ByteUtils.bytesToInt(cLen);
			if (L < 0 || L > remaining - 3)
				return UpgradeResult.FAIL;
			V = new byte[L];
			try {
				System.arraycopy(upgradeData, upgradeIndex + 3, V, 0, L);
			} catch (Exception ex) {
				if (ex instanceof ArrayIndexOutOfBoundsException) {
				}

			}

			Log.debug("g_UpgPackDataIndex: " + upgradeIndex + "T: " + T + " ,L: " + L + " ,V: " + ByteUtils.byteArray2Hex(V));

			// The cursor moves past the header and value before the step runs, so a failing step
			// leaves it at the next record.
			upgradeIndex += L + 3;
			remaining = remaining - (L + 3);
			Log.debug("开始升级-----------");
			int V_int = 0;
			switch (T ) {
				// 0x01 waits up to 5 seconds for any bytes and ignores them. A timeout here does
				// not fail the upgrade.
				case 0x01:
					Log.debug("升级Waitting Connection ...");
					if (usbChar) {
						LogFileConfig.getInstance().writeLog("升级Waitting Connection ...");
					}
					try {
						receiveUpgradeData(5);

					} catch (Exception e) {
						e.printStackTrace();
						LogFileConfig.getInstance().writeLog("握手断开");
						return UpgradeResult.FAIL;
					}

					break;
				case 0x02:
					// 0x02 treats its value as a number of seconds to sleep.
					V_int = ByteUtils.bytesToInt(V);
					Log.debug("休眠" + "Thread.sleep(" + V_int + ")");
					try {
						Thread.sleep(V_int * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Log.debug("----------->升级后");
					break;
				// 0x03 pauses 3 s over Bluetooth or 500 ms over USB, then reconnects to address.
				// It tries openDevice up to three times, 500 ms apart, asking for USB permission
				// before each try. After the third failure, USB gets USBRECONNECT and other links
				// get FAIL.
				case 0x03:
					Log.debug("打开连接open ...");
					if (usbChar) {
						LogFileConfig.getInstance().writeLog("打开连接open ...");
					}
					try {
						if (!usbChar)
							Thread.sleep(3 * 1000);
						else
							Thread.sleep(500l);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					this.connect(address);
					if (usbChar) {
						posListener.onNeedPermissionDevice();
					}

					boolean f = this.openDevice();

					Log.debug("+++++++++++++++111111111: open f = " + f);
					if (usbChar)
						LogFileConfig.getInstance().writeLog("+++++++++++++++111111111: open f = " + f);
					if (!f) {
						try {
							Thread.sleep(500l);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (usbChar) {
							posListener.onNeedPermissionDevice();
						}
						f = this.openDevice();
						Log.debug("+++++++++++++++222222222: open f = " + f);
						if (usbChar)
							LogFileConfig.getInstance().writeLog("+++++++++++++++22222222222: open f = " + f);
						if (!f) {
							try {
								Thread.sleep(500l);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (usbChar) {
								posListener.onNeedPermissionDevice();
							}
							f = this.openDevice();
							Log.debug("+++++++++++++++33333333: open f = " + f);
							if (usbChar)
								LogFileConfig.getInstance().writeLog("+++++++++++++++33333333333: open f = " + f);
							if (!f) {
								Log.warn("+++++++++++++++4444444: open f = " + f);
								if (usbChar)
									LogFileConfig.getInstance().writeLog("+++++++++++++++444444444444: open f = " + f);
								if (usbChar) {
									LogFileConfig.getInstance().writeLog("device open error");
									return UpgradeResult.USBRECONNECT;
								}
								return UpgradeResult.FAIL;
							}
						}
					}
					break;
				// 0x04 closes the link and calls connect(""), the same pair of calls upgradeDevice
				// makes when it finishes.
				case 0x04:

					Log.debug("关闭连接open ...");
					if (usbChar) {
						LogFileConfig.getInstance().writeLog("关闭连接open ...");
					}
					this.close();
					this.connect("");
					break;
				// 0x11 enters update mode, writes the value as is, and expects a reply whose byte
				// 6 is zero. An empty reply or any other byte fails. A reply too short to index
				// throws into the catch below and also fails.
				case 0x11:
					this.setUpdate(true);

					if (usbChar) {
						try {
							Thread.sleep(2);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						try {
							Thread.sleep(2);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					this.write(V);

					try {
						byte[] response1 = receiveUpgradeData(5);
						Log.debug("Read: " + ByteUtils.byteArray2Hex(response1));
						if (response1.length != 0) {
							if (!(response1[6] == 0x00)) {
								Log.warn("0x11升级失败");
								if (usbChar)
									LogFileConfig.getInstance().writeLog("0x11升级失败");
								return UpgradeResult.FAIL;
							}
						} else {
							Log.warn("0x11升级失败");
							if (usbChar)
								LogFileConfig.getInstance().writeLog("0x11升级失败");
							return UpgradeResult.FAIL;
						}

					} catch (Exception e) {
						if (usbChar) {
							LogFileConfig.getInstance().writeLog("0x11升级失败" + e.toString());
						}
						return UpgradeResult.FAIL;
					}

					break;
				// 0x12 leaves update mode, writes the value and checks byte 3 of the reply: 0x24
				// continues, 0x27 gives PACKED_ERROR, and any other value gives LOWPOWER. Unlike
				// 0x11, an empty reply lets the upgrade continue.
				case 0x12:
					Log.debug("开始升级");
					if (usbChar)
						LogFileConfig.getInstance().writeLog("开始升级");
					this.setUpdate(false);
					this.write(V);
					try {
						byte[] response1 = receiveUpgradeData(5);
						Log.debug("Read: " + ByteUtils.byteArray2Hex(response1));
						if (response1.length != 0) {
							if (!(response1[3] == 0x24)) {
								int errorcode = response1[3];

								if (errorcode == 0x27) {
									if (usbChar)
										LogFileConfig.getInstance().writeLog("包验证错误");
									return UpgradeResult.PACKED_ERROR;
								} else {
									Log.warn("0x12电量低!");
									return UpgradeResult.LOWPOWER;
								}
							}
						}
					} catch (Exception e) {
						Log.warn("0x12升级失败 ...");
						if (usbChar) {
							LogFileConfig.getInstance().writeLog(e.toString());
							LogFileConfig.getInstance().writeLog("0x12升级失败");
						}
						return UpgradeResult.FAIL;
					}
					break;
			}

			// Stops once the step of the record that ended the data has run.
			if (remaining == 0) {
				break;
			}
			;
		} while (true);

		if (remaining == 0) {
			Log.debug("升级Success!");
			if (usbChar) {
				LogFileConfig.getInstance().writeLog("升级Success!");
			}
			return UpgradeResult.SUCCESS;
		}
		return UpgradeResult.FAIL;
	}


	protected boolean audioControl=true;
	protected void setAudioControl(boolean flag){
		audioControl=flag;
	};
	protected boolean getAudioControl(){
		return audioControl;
	}
	/**
	 * Hook run when a receive exchange finishes; it does nothing unless overridden.
	 */
	protected void onReceiveIdle(){};
	/**
	 * Returns null unless a subclass overrides it.
	 */
	protected Set<BluetoothSocket> getConnectedSocketList(){
		return null;
	}
	protected void setOpenReceiver(boolean flag){};

	public void setPosListener(QPOSService listener){
		this.posListener=listener;
	}

	public void setFingerPrintListener(DspFingerPrint listener){
		this.fingerPrintListener=listener;
	}

	/**
	 * Bluetooth connection type, AUTO until setBtConnType changes it.
	 */
	protected QPOSService.BTCONNTYPE btConnType = QPOSService.BTCONNTYPE.AUTO;

	public void setBtConnType(QPOSService.BTCONNTYPE btConnType) {
		this.btConnType = btConnType;
	}
}
