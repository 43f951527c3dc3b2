/*
 * Vpos is the abstract base for a device link: subclasses supply connect, close, write and a
 * blocking read3, and this class builds command exchange, multi-packet reply collection and
 * firmware upgrade on top of them. Each receive first calls clear(), then starts a ReceiveThread
 * that calls read3 once and publishes the chosen packet through the static volatile fields
 * packetReceived and receivedPacket. Meanwhile the caller polls those fields in 1 ms steps until
 * data arrives, its budget runs out, or needQuit or cancelWait is set. waitCommandResult drives
 * the usual exchange after sendCommand: it re-queries the device while replies of type 0x23 or
 * 0x54 arrive, then gathers type 0x36 chunks into one rebuilt packet. Two upgrade paths consume an
 * image set by setUpgradeData or setUpgradeDataWithHeader: upgradeProcess walks tag-length-value
 * records, and upgradeMpProcess sends fixed-size blocks and then the body in chunks sized by the
 * device.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.gardazo.xpos.utils.ThreadPoolUtil;

import java.util.Arrays;
import java.util.Set;

public abstract class Vpos {

	private static final int retryLimit = 3;
	/**
	 * Caps how many type 0x23 replies waitCommandResult will re-query through before it gives up
	 * with null; 0x54 replies do not count toward it.
	 */
	private static final int waitLimit = 3;
	/**
	 * Set when the last packet failed its CRC and cleared on a valid one or by clear(). isCrcError
	 * lets a caller tell a CRC failure from a timeout, since both yield a null Response.
	 */
	private boolean crcErrorFlag = false;
	/**
	 * Stop request checked by every polling loop, which also set it themselves on timeout. clear()
	 * resets it at the start of each receive, so it only affects a receive already in progress.
	 */
	private boolean needQuit = false;

	private int timeout = 10;

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Static and volatile because the reader thread writes them and the waiting thread
	 * polls them. All Vpos instances share them.
	 */
	private static volatile boolean packetReceived=false;
	private static volatile Packet receivedPacket=null;
	/**
	 * True while an upgrade step runs; sendCommand and sendData reset it to false, and upgrade and
	 * upgradeMp clear it when they finish.
	 */
	private boolean updating = false;

	protected enum UPDATE_STATE
	{
		SUCCESS,
		FAIL,
		LOWPOWER,
		 PACKED_ERROR,
		AGAIN,
		USBRECONNECT
	};

	/**
	 * toMpState maps status bytes 0 to 6 onto OK through UPGRADE_NOT_FINISH in declaration order;
	 * any other code, a missing reply or a failed reconnect gives FAIL.
	 */
	protected enum UPDATE_STATE_MP
	{
		OK,
		CMD_ERROR,
		SIGNATURE_ERROR,
		FRAME_LENGTH_ERROR,
		DATA_FORMAT_ERROR,
		WRITE_VALUE_ERROR,
		UPGRADE_NOT_FINISH,
		FAIL
	};

	protected boolean isUpdate() {
		return updating;
	}
	
	protected void setUpdate(boolean update) {
		this.updating = update;
	}

	/**
	 * Resets the shared receive state before a new ReceiveThread starts, so the poll loop cannot
	 * see a packet or flag left over from an earlier exchange; it must run before start(), since
	 * the thread writes the same fields.
	 */
	private void clear() {
		setNeedQuit(false);
		Vpos.receivedPacket = null;
		setCrcError(false);
		Vpos.packetReceived = false;
		receivedBytes = new byte[0];
	}
	public boolean isCrcError() {
		return crcErrorFlag;
	}

	public void setCrcError(boolean crcError) {
		this.crcErrorFlag = crcError;
	}

	public boolean isNeedQuit() {
		return needQuit;
	}

	public void setNeedQuit(boolean needQuitTip) {
		this.needQuit = needQuitTip;
		Tip.d("setNeedQuit;;;;;;;;;;;;;;;;;; "+needQuitTip);
	}
	/**
	 * waitCommandResult sets this true on its final exit and on its first-timeout branch unless
	 * cancelWait is set; its cancel exits leave it as it is.
	 */
	private boolean receiver= true;
	private boolean autoBond = true;
	private int bondTime = 20;

	private Context mContext;
	private boolean writing = false;
	/**
	 * Seconds added to every wait in waitCommandResult; with timeout 10 the first receive waits up
	 * to 15 s.
	 */
	private int extraTimeout = 5;
	/**
	 * Holds the last Command given to sendCommand; sendData does not update it.
	 */
	private Command lastCommand = null;
	private boolean usb = false;
	private boolean needQuitCommand = false;

	private int whatConnectCount = 0;
	private int connectCount = 1;
	/**
	 * Static, so a cancel set through any instance stops every wait loop. Unlike needQuit, clear()
	 * does not reset it, so it stays in force until setCancelWait(false).
	 */
	protected static volatile boolean cancelWait = false;
	
	protected int getConnectCount() {
		return connectCount;
	}
	
	protected void setConnectCount(int connectCount) {
		this.connectCount = connectCount;
	}
	private boolean needRemoveBond = true;
	protected void setNeedRemoveBond(boolean isNeedRemoveBond) {
		this.needRemoveBond = isNeedRemoveBond;
	}

	protected boolean isNeedRemoveBond() {
		return this.needRemoveBond;
	}

	protected int getWhatConnectCount() {
		return whatConnectCount;
	}

	protected void setWhatConnectCount(int whatConnectCount) {
		this.whatConnectCount = whatConnectCount;
	}

	protected boolean isWriting() {
		return writing;
	}

	protected void setWriting(boolean isWrite) {
		this.writing = isWrite;
	}

	protected Context getContext() {
		return mContext;
	}

	protected boolean isUsb() {
		return usb;
	}

	protected void setUsb(boolean isUsb) {
		this.usb = isUsb;
	}

	protected boolean initContext(Context mcontext) {
		this.mContext = mcontext;
		return true;
	};

	protected int getBondTime() {
		return bondTime;
	}

	protected void setBondTime(int bondtime) {
		this.bondTime = bondtime;
	}

	protected boolean isAutoBond() {
		return autoBond;
	}

	protected void setAutoBond(boolean autoBondBeforeConnect) {
		this.autoBond = autoBondBeforeConnect;
	}
	public boolean isReceiver() {
		return receiver;
	}

	public void setReceiver(boolean isReceiver) {
		Tip.d("setReceiver;;;;;;;;;;;;;;;;;; "+isReceiver);
		this.receiver = isReceiver;
	}
	public boolean isNeedQuitCommand() {
		return needQuitCommand;
	}

	public void setNeedQuitCommand(boolean isNeedQuitCommand) {
		this.needQuitCommand = isNeedQuitCommand;
	}
	/**
	 * Setting the flag also raises EmvPinChanger.changePinFlag; clearing it leaves that flag
	 * alone.
	 */
	public void setCancelWait(boolean cancelTradeFlag) {
		Tip.d("setCancelWait;;;;;;;;;;;;;;;;;; "+cancelTradeFlag);
		cancelWait = cancelTradeFlag;
		if(cancelTradeFlag){
			EmvPinChanger.changePinFlag =true;
		}
	}

	public void setDebug(boolean b) {
	}
	/**
	 * Returns false unless a subclass overrides it.
	 */
	public boolean checkAddress(String string) {
		return false;
	}

	/**
	 * Performs one blocking read per receive. The cancelled flag lets a waiter that already gave
	 * up stop the thread from publishing a late packet that the next receive would otherwise pick
	 * up.
	 */
	private class ReceiveThread extends Thread {
		private volatile boolean cancelled = false;

		@Override
		public void run() {
			try {
				Packet[] p = parsePackets();
				if (cancelled) {
					return;
				}
				// receivedPacket is written before packetReceived; both are volatile, so a waiter
				// that sees the flag also sees the packet.
				receivedPacket = null;
				if (p != null) {
					receivedPacket = p[0];
				}
				// Set even when parsing produced no packet, so the waiter stops early and treats
				// the null packet as no response. An exception skips this line, and the waiter
				// then runs until its timeout.
				packetReceived = true;

				Tip.i("receivePacketOk111====true");
			} catch (Exception e) {
				e.printStackTrace();
				Tip.e("Vpos: receivePacket Exception e=" + e.toString());

			}
		}
	}

	/**
	 * Waits up to timeout seconds for one packet and wraps it in a Response. It returns null on
	 * timeout, needQuit, cancelWait, empty data or a CRC failure, and the CRC case also sets the
	 * CRC flag. The method is synchronized per instance, but the fields it polls are static and
	 * shared by all instances.
	 */
	private synchronized Response receiveCommand(int timeout) {
		Response response = null;
		clear();
		ReceiveThread receiveThread=new ReceiveThread();
		receiveThread.start();
		// The budget counts 1 ms sleeps, so timeout 5 allows 5000 passes; wall time runs longer
		// because each sleep lasts at least 1 ms plus scheduling. A timeout of 0 is decremented to
		// -1 before the first test and never equals 0, so only needQuit or cancelWait can end that
		// wait.
		int waitTime = timeout*1000;
		while (!packetReceived) {
			waitTime--;
			sleepMs(1);
			if(waitTime==0||isNeedQuit()==true||cancelWait){
				Tip.d("[Vpos] receiveCommand: timeout: " + isNeedQuit()+", tie: "+waitTime);
				// needQuit is set so the caller's loops see the timeout too. The reader is flagged
				// cancelled before the interrupt so any packet it finishes reading is discarded,
				// and join waits at most 100 ms.
				setNeedQuit(true);
				receiveThread.cancelled = true;
				receiveThread.interrupt();
				try {
					receiveThread.join(100);
				}catch (InterruptedException e){
					Tip.w("receiveCommand interrupt");
				}
				Tip.d("--------------receiveCommand-----------");
				return response;
			}
		}	

		if(cancelWait){
			return response;
		}
		// A received flag with an empty or missing packet gets one 50 ms grace period and a second
		// check before the method gives up.
		if (receivedPacket == null || receivedPacket.getBytes().length == 0) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (receivedPacket == null || receivedPacket.getBytes().length == 0) {
				return response;
			}
		}
		if(cancelWait){
			return response;
		}
		// With multiplePackets on, the CRC check is skipped and the packet is accepted as it is.
		if (receivedPacket.isCrcValid()|| multiplePackets) {
			response = new Response(receivedPacket);
			setCrcError(false);
		} else {
			Tip.d("Vpos: read packet crc error");
			setCrcError(true);
		}
		return response;
	}
	/**
	 * Wraps bytes that were already read, without any I/O. It uses the same CRC rule as
	 * receiveCommand but has no multiplePackets exception, returning null for an empty packet or a
	 * bad CRC.
	 */
	protected Response parseResponse(byte[] b){
		Packet p = new Packet(b);
		Response response = null;
		if (p == null || p.getBytes().length == 0) {
			return response;
		}
		if (p.isCrcValid()) {
			response = new Response(p);
			setCrcError(false);
		} else {
			Tip.d("Vpos: read packet crc error");
			setCrcError(true);
		}
		return response;
	}
	
	/**
	 * Receives the reply to a command just sent and follows the device through its interim
	 * replies. While replies of type 0x23 or 0x54 come back, it sends command 34 with flag 0x0F
	 * and waits again. When a reply of type 0x36 arrives, it keeps sending command 54 and appends
	 * each chunk, returning one rebuilt packet of type 0x24. Null means timeout, cancel, CRC
	 * failure, overflow or an exception.
	 */
	public Response waitCommandResult(int timeout) {
		Tip.i("-----this is read----");
		Response response = null;
		try {
			response = receiveCommand(timeout + extraTimeout);
			if (response == null){
				Tip.d("[Vpos] receiveCommandWaitResult time out");
				if(!cancelWait){
					setReceiver(true);
				}
				resetState();
				Tip.i("receiveCommandWaitResult(1)"+"setReceiver(true);");
				return response;
			}
			Tip.d("uc_test: " + Util.byteArray2Hex(response.getRawBytes()));
			// tie counts passes of the interim loop, starting at (timeout + extraTimeout) * 1000,
			// e.g. 15000 for timeout 10.
			int tie = (timeout + extraTimeout) * 1000;
			setNeedQuit(false);
			int count = 0;
			boolean displayLEDFlag=true;
			while (response != null
					&& (response.getType() == 0x23||response.getType()==0x54)&&!cancelWait) {
				
				// A cancel requested through the listener becomes needQuit, which the check below
				// turns into a null result.
				if (posListener.isCancelRequested()) {
					setNeedQuit(true);
				}
                // The LED sequence starts only once, on the first 0x54 reply.
                if(displayLEDFlag&&response.getType()==0x54){
                	Tip.i("showLEDForNFCSuccess");
					showLed();
					displayLEDFlag=false;
				}
                if(posListener.isTradeWaiting()){
                	posListener.setTradeWaiting(true);
				}else {
					posListener.setTradeWaiting(false);
				}
				// Only 0x23 replies advance count, so a run of 0x54 replies keeps the loop going
				// for as long as tie lasts.
				if (tie > 0 && count < waitLimit) {
					if (isNeedQuit() == true) {
						response = null;
						break;
					}
					tie--;
					if(response.getType() == 0x23){
						count++;
					}
					sleepMs(1);
					// Once the LED has started on a 0x54 reply, and while tie is still within 3000
					// passes of its start value, resetState runs instead of sending the query.
					if(!displayLEDFlag&&response.getType()==0x54 && tie>= (timeout + extraTimeout) * 1000-3000){
						resetState();
					}else {
						Tip.d("receiveCommandWaitResult while CMDID_QUERY");
						Command c = new Command(
								34, 0x00, 0x00,
								0x0F);
						sendCommand(c);
					}
					response = null;
					// This wait adds 13 s, e.g. timeout 10 waits up to 28 s.
					response = receiveCommand(timeout + 13 + extraTimeout);
					if(cancelWait){
						stopLedShow();
						resetState();
						return null;
					}
					if(response == null && posListener.isCancelRequested()){
						return null;
					}
					// No reply to the query: it sends command 34 with flag 0x0C and returns
					// whatever comes back within 2 s, skipping the final resetState and
					// setReceiver.
					if (response == null&&!cancelWait) {
						Command c = new Command(
								34, 0x00, 0x00,
								0x0C);
						sendCommand(c);
						response = null;
						response = receiveCommand(2);
						if(cancelWait){
							stopLedShow();
							resetState();
							return null;
						}
						return response;
					}
				} else {
					// Either waitLimit or the tie budget is used up, so the loop gives up with
					// null.
					response = null;
					break;
				}
			}

			if(cancelWait){
				stopLedShow();
				resetState();
				return null;
			}

			// A reply of type 0x36 starts a chunked transfer; the command and subcommand of this
			// first reply are kept for the rebuilt packet.
			if (response != null && response.getType() == 0x36) {
				int oCmd = response.getCommand();
				int oSubcmd = response.getSubCommand();
				// Chunks accumulate in a fixed 20 KiB buffer, and any chunk that would overflow it
				// makes the whole result null.
				byte[] mData = new byte[20 * 1024];
				int dataLength = 0;
				if (response.length() > mData.length) {
					Tip.e("Vpos: receiveCommandWaitResult data too long");
					response = null;
				} else {
					System.arraycopy(response.readBytes(0, response.length()), 0,
							mData, dataLength, response.length());

					dataLength = dataLength + response.length();
				}
				// count1 caps the chunk loop at 15000 passes of at least 10 ms each, on top of the
				// per-chunk receive timeout of 15 + extraTimeout seconds.
				int count1 = 15 * 1000;
				while (response != null && response.getType() == 0x36&&!cancelWait) {

					count1--;
					sleepMs(10);

					if (count1 == 0) {
						response = null;
						break;
					}
					if (isNeedQuit() == true) {
						response = null;
						break;
					}

					Command c = new Command(54, 0x00,
							0x00, 0x0F);
					sendCommand(c);
					response = null;
					response = receiveCommand(15 + extraTimeout);
					if(cancelWait){
						stopLedShow();
						resetState();
						return null;
					}
					// The loop ends on the first reply that is not type 0x36, and that last
					// reply's bytes are appended as well.
					if (response == null) {
						break;
					}
					if (response.length() > mData.length - dataLength) {
						Tip.e("Vpos: receiveCommandWaitResult data too long");
						response = null;
						break;
					}
					System.arraycopy(response.readBytes(0, response.length()), 0,
							mData, dataLength, response.length());
					dataLength = dataLength + response.length();
				}
				if(cancelWait){
					stopLedShow();
					resetState();
					return null;
				}
				if (response != null) {
					byte[] rData = new byte[dataLength];
					System.arraycopy(mData, 0, rData, 0, dataLength);
					// The merged packet gets type 0x24, the first reply's command and subcommand,
					// flag 0x0F and a recomputed CRC, and it also replaces the shared
					// receivedPacket.
					receivedPacket = new Packet(dataLength);
					receivedPacket.setType((byte) 0x24);
					receivedPacket.setCommand((byte) oCmd);
					receivedPacket.setSubCommand((byte) oSubcmd);
					receivedPacket.setFlag((byte) 0x0F);
					receivedPacket.setData(rData);
					receivedPacket.updateCrc();
					response = new Response(receivedPacket);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Tip.e("Vpos: receiveCommandWaitResult Exception");
		}
		// A cancel raised during any step, including the exception path, drops the result.
		if(cancelWait){
			stopLedShow();
			response = null;
		}
		resetState();
		setReceiver(true);
		Tip.i("receiveCommandWaitResult(2)");
		return response;
	}

	/**
	 * ledThread is kept so stopLedShow can find the sequence; the task sets it back to null when
	 * it ends.
	 */
	private Thread ledThread;

	/**
	 * Runs on the shared executor: all LEDs go off, then blue, yellow, green and red turn on at 50
	 * ms steps and stay on for 850 ms. The finally block turns them all off, including after an
	 * interrupt.
	 */
	private void showLed() {
			 ledThread = new Thread() {
				@Override
				public void run() {
					try {
						if (posListener == null) {
							Tip.e("show led no listener");
							return;
						}
						posListener.prepareLedShow();
						posListener.getLedController().isShowAllLed(false);
						Thread.sleep(50);
						posListener.getLedController().showBlue(true);
						Thread.sleep(50);
						posListener.getLedController().showYellow(true);
						Thread.sleep(50);
						posListener.getLedController().showGreen(true);
						Thread.sleep(50);
						posListener.getLedController().showRed(true);
						Thread.sleep(850);
					}
					catch (InterruptedException e) {
						Tip.e("show led thread interrupted.");
					}
					finally {

						if (posListener != null){
							posListener.getLedController().isShowAllLed(false);
						}
						ledThread = null;
					}
				}
			};
		ThreadPoolUtil.getExecutor().execute(ledThread);

	}

	/**
	 * Interruption is logged and swallowed, which clears the thread's interrupt status, so the
	 * polling loops end only through their own checks.
	 */
	private static void sleepMs(int i) {
		try {
			Thread.sleep(i);
		} catch (InterruptedException e) {
			Tip.d("Vpos sleepMs: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Raw bytes of the last read3 call, written by the reader thread in parsePackets and returned
	 * by receiveUpgradeData and receiveDataRange; clear() empties it before each receive.
	 */
	private byte[] receivedBytes = new byte[0];
	public boolean queryBootStatus;
	protected void setQueryBootStatus(boolean isQueryBootStatus) {
		queryBootStatus=isQueryBootStatus;
	}

	/**
	 * Firmware image and read position shared by both upgrade paths; upgradeIndex only moves
	 * forward, and remainingLength tracks how much of totalLength is left.
	 */
	private byte[] upgradeData = new byte[0];
	private int upgradeIndex = 0;
	protected QPOSService posListener;
	protected DspFingerPrint fingerPrintListener;


	/**
	 * Drops a 32-byte header and keeps the rest, e.g. a 1056-byte input leaves 1024 bytes to send.
	 * An input shorter than 32 bytes gives a negative array size and throws.
	 */
	public void setUpgradeDataWithHeader(byte[] b) {
		int datalen = b.length - 32;
		upgradeData = new byte[datalen];
		System.arraycopy(b, 32, upgradeData, 0, datalen);
		totalLength = 	datalen;
		remainingLength = 	datalen;	
		Tip.d("data len:" + remainingLength);
		upgradeIndex = 0;
	}

	/**
	 * Keeps the caller's array itself rather than a copy, and rewinds the read position to the
	 * start.
	 */
	public void setUpgradeData(byte[] b)
	{
		int datalen = b.length;
		upgradeData = b;
		totalLength = 	datalen;
		remainingLength = 	datalen;	
		Tip.d("data len:" + remainingLength);
		upgradeIndex = 0;
	}

	/**
	 * Runs the tag-driven upgrade, then always closes the link, reconnecting with an empty address
	 * only on success; updating is cleared either way. delayDone is reset first so the one-time
	 * tag 17 delay applies again.
	 */
	protected UPDATE_STATE upgrade(String address, boolean isusbCahr) {
		
		UPDATE_STATE ret = UPDATE_STATE.FAIL;
			delayDone = false;
			ret = upgradeProcess(null, 0,address,isusbCahr);
			close();
			if(ret == UPDATE_STATE.SUCCESS)
				connect("");
			setUpdate(false);
		return ret;
	}
	
	/**
	 * Wraps the MP path the same way; it does not touch delayDone, which only the tag 17 step
	 * uses.
	 */
	protected UPDATE_STATE_MP upgradeMp(String address, boolean isusbCahr) {
			UPDATE_STATE_MP ret  = upgradeMpProcess(address, isusbCahr);	
			close();
			if(ret == UPDATE_STATE_MP.OK)
				connect("");
			setUpdate(false);
		return ret ;
	}

	/**
	 * Percent of the image consumed, e.g. upgradeIndex 512 of totalLength 2048 gives 25; the
	 * result is 0 before any image is set.
	 */
	protected int getUpgradeProgress() {
		if (totalLength == 0) {
			return 0;
		}
		return (int) ((float) upgradeIndex / totalLength * 100);
	}

	/**
	 * Waits like receiveCommand but returns the raw bytes of the read rather than a parsed packet,
	 * or an empty array on timeout or needQuit. It does not check cancelWait, and after
	 * interrupting the reader it waits for that thread to end.
	 */
	public byte[] receiveUpgradeData(int timeout) {
		byte[] no = new byte[0];
		clear();
		Thread receiverThread = new ReceiveThread();
		receiverThread.start();

		int tie = (timeout * 1000);
		while (!packetReceived) {
			tie--;
			sleepMs(1);
			if (tie == 0 || isNeedQuit() == true) {
				Tip.d("[Vpos] receiveUpgradeData: timeout");
				setNeedQuit(true);
				receiverThread.interrupt();
				try {
					receiverThread.join();
				} catch (InterruptedException e) {
				}
				receiverThread = null;
				Tip.d("[Vpos] receiveUpgradeData: timeout end");
				return no;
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
	 * Walks upgradeData as records of one tag byte, a two-byte length and that many value bytes,
	 * reporting progress after each record. Tag 1 waits 5 s for any read, 2 sleeps, 3 reopens the
	 * link, and 4 closes and reconnects with an empty address. Tag 17 writes the value and needs a
	 * zero status, and 18 writes it and checks the reply. Other tags are skipped, and success
	 * needs remainingLength to reach exactly 0.
	 */
	private UPDATE_STATE upgradeProcess( byte[] data, int length, String address, boolean isusbChar) {
		byte[] bout = new byte[0];
		byte bTag = 0;
		int dLen = 0;
		byte[] temp1 = new byte[2];
		Tip.w("Vpos UpgradeProcess address: "+address);
		while (true) {
			// Fewer than 3 bytes cannot hold a record header, so trailing bytes fail the upgrade.
			if (remainingLength < 3)
				return UPDATE_STATE.FAIL;
			// each record is tag (1 byte), length (2 bytes) and value
			bTag = upgradeData[upgradeIndex];
			temp1[0] = upgradeData[upgradeIndex + 1];
			temp1[1] = upgradeData[upgradeIndex + 2];
			dLen = Util.byteArrayToInt(temp1);
			// Rejects a length longer than the bytes after the header; e.g. with 10 bytes left,
			// dLen may be at most 7.
			if (dLen < 0 || dLen > remainingLength - 3)
				return UPDATE_STATE.FAIL;
			bout = new byte[dLen];

			try {
				System.arraycopy(upgradeData, upgradeIndex + 3, bout, 0, dLen);
			} catch (Exception e) {
				if (e instanceof ArrayIndexOutOfBoundsException) {
				}
			}
			
			Tip.d("g_UpgPackDataIndex: " + upgradeIndex + "T: " + bTag
					+ " ,L: " + dLen + " ,V: " + Util.byteArray2Hex(bout));
			
			// The position moves past header and value together, 3 + dLen bytes.
			upgradeIndex += 3;
			upgradeIndex += dLen;
			remainingLength -= dLen;
			remainingLength -= 3;
			
			Tip.d("开始升级-----------");
			posListener.onUpdateProgress(getUpgradeProgress());
			      
			switch (bTag) {
			case 1:
				Tip.d("升级Waitting Connection ...");
				try {
					// Only an exception fails this step; the bytes read, even an empty array, are
					// ignored.
					receiveUpgradeData(5);
				} catch (Exception e) {

					return UPDATE_STATE.FAIL;
				}
				break;

			case 2:
				Tip.d("休眠Thread.sleep(" + Util.byteArrayToInt(bout) + ")");
				try {
					// The value holds whole seconds, e.g. a value decoding to 2 sleeps 2000 ms.
					Thread.sleep(Util.byteArrayToInt(bout) * 1000);
				}
				catch (InterruptedException e) {
				}
				Tip.d("----------->升级后");
				break;
			case 3:
				Tip.d("打开连接open ...");
				
				setUpdate(true);
				
				try {
					// The pause before reconnecting is 3 s when isusbChar is false and 200 ms when
					// it is true.
					if(!isusbChar){
						Thread.sleep(3000);
					}else{
						Thread.sleep(200);
					}
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}				
				connect(address);
				if (isusbChar) {
					posListener.resetUsbConnection();
				}
				// The link is checked up to three times, 500 ms apart, with a USB reset before
				// each check when isusbChar is set. A final failure returns USBRECONNECT for USB
				// and FAIL otherwise.
				boolean f=isConnected();
				Tip.d("+++++++++++++++111111111: open f = "+f);
				if (!f) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					if (isusbChar) {
						posListener.resetUsbConnection();
					}
					
					f=isConnected();
					Tip.d("+++++++++++++++222222222: open f = "+f);
					if (!f) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (isusbChar) {
							posListener.resetUsbConnection();
						}
						
						f=isConnected();
						Tip.d("+++++++++++++++33333333: open f = "+f);
						if (!f) {
							Tip.w("+++++++++++++++4444444: open f = "+f);
							if (isusbChar) {
								return UPDATE_STATE.USBRECONNECT;
							}else{
								return UPDATE_STATE.FAIL;
							}
						}						
					}		
				}				
				break;
				
			case 4:
				Tip.d("关闭连接open ...");
				close();
				connect("");
				break;
			case 17:
				setUpdate(true); 
				if (isusbChar) { 					
					try{Thread.sleep(2);} catch (InterruptedException e) {e.printStackTrace();}
				}else {
					try{Thread.sleep(2);} catch (InterruptedException e) {e.printStackTrace();}
					// the extra delay is applied only once per upgrade
					if (!delayDone) {
						try{delayDone=true; Thread.sleep(delaySeconds *1000 );} catch (InterruptedException e) {e.printStackTrace();}}
				}	
				write(bout);
				
				try {
					byte[] b = receiveUpgradeData(50);

					Tip.d(" 0x11Read: " + Util.byteArray2Hex(b));

					// Success needs a reply of at least 7 bytes whose byte 6 is 0. A shorter reply
					// throws, either in this test or at b[6] in the log lines, and the catch turns
					// that into FAIL.
					if (b.length != 0 && b[6] == 0x00) {
					}else{
						Tip.w("0x11升级失败");
						Tip.w("data legth:"+b.length);
						Tip.w("data [6]:"+b[6]);
						return UPDATE_STATE.FAIL;
					}
					
				} catch (Exception e) {
					Tip.e(" 0x11Read ex: "+e.toString());
					return UPDATE_STATE.FAIL;
				}
				break;

			case 18:
				Tip.d("device will enter boot state");
				// The updating flag is cleared before this write.
				setUpdate(false);
				write(bout);
				try {
					byte[] b = receiveUpgradeData(5);
					Tip.d(" 12Read: " + Util.byteArray2Hex(b));

					// An empty reply or a byte 3 of 0x24 passes; 0x27 gives PACKED_ERROR and any
					// other value gives LOWPOWER. A reply of 1 to 3 bytes throws and gives FAIL.
					if (b.length == 0 || b[3] == 0x24) {
					} else {
						if (b[3] == 0x27) {
							return UPDATE_STATE.PACKED_ERROR;
						}
						Tip.w("0x12电量低!");
						return UPDATE_STATE.LOWPOWER;
					}
				} catch (Exception e) {
					Tip.w("0x12升级失败 ...");

					return UPDATE_STATE.FAIL;
					
				}
			}
			
			// Once every byte is consumed, the loop ends and the check below returns SUCCESS.
			if (remainingLength == 0) {
				break;	
			}
		}
		
		if (remainingLength == 0) {
			Tip.d("升级Success!");
			return UPDATE_STATE.SUCCESS;
		}
		return UPDATE_STATE.FAIL;
	}

	/**
	 * Upgrade over the MP protocol.
	 */
	private  UPDATE_STATE_MP upgradeMpProcess(String address, boolean isusbChar) {
		// Runs fixed steps, each of which must report OK before the next. A 16-byte block goes as
		// command 33/0x90, then the link is reopened, then a handshake 0001 whose reply sets the
		// chunk size. Next come a 256-byte block tagged 0002, a 32-byte block tagged 0005 and the
		// start marker 0121. The body follows in chunks tagged 0003 plus a four-digit hex length,
		// and finally 0122 and 0004.
		byte[] bout = new byte[0];
		Tip.w("Vpos UpgradeProcess address:"+address);
		{
			int dLen = 16;	
			bout = new byte[dLen];
			try {
				System.arraycopy(upgradeData, upgradeIndex, bout, 0, dLen);
			} catch (Exception e) {
				if (e instanceof ArrayIndexOutOfBoundsException) {
				}
			}
			Tip.d("g_UpgPackDataIndex: " + upgradeIndex + " ,L: " + dLen + " ,V: " + Util.byteArray2Hex(bout));		
			upgradeIndex += dLen;
			remainingLength -= dLen;									
			Tip.d("MP进入升级模式");
			
            setUpdate(false);
			
			UPDATE_STATE_MP result = UPDATE_STATE_MP.FAIL;

			Command c = null;
			Response response = null;
			String cmd = "";
			int timeout=10;
			// The 10 s timeout travels inside the command itself; the third byte of the reply is
			// the status code.
			c = new Command(33, 0x90, timeout, bout);
			Tip.i("write:" + Util.byteArray2Hex(c.getBytes()));
			sendCommand(c);
			response = waitCommandResult(timeout);

			if (response == null) {
				return result;
			}
			int index = 0;
			// The first two reply bytes are kept only for the log lines in toMpState.
			upgradeResponseHex = Util.byteArray2Hex(response.readBytes(index, 2));
			index += 2;
			result = toMpState(Util.byteArrayToInt(response.readBytes(index, 1)));
			index += 1;
			
			if (UPDATE_STATE_MP.OK != result) {
				return result;
			}
						
			Tip.d("关闭连接open ...");
			close();
			connect("");
			try {
				// After the close and empty-address connect, it waits 5 s, or 500 ms for USB,
				// before connecting to address. The link is then checked up to three times as in
				// upgradeProcess, but a USB failure also returns FAIL.
				if(!isusbChar){
					Thread.sleep(5000);
				}else{
					Thread.sleep(500);
				}
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}			
			connect(address);
			
			if (isusbChar) {
				posListener.resetUsbConnection();
			}
			boolean f=isConnected();			
			Tip.d("+++++++++++++++111111111: open f = "+f);
			if (!f) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (isusbChar) {
					posListener.resetUsbConnection();
				}
				f=isConnected();				
				Tip.d("+++++++++++++++222222222: open f = "+f);
				if (!f) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (isusbChar) {
						posListener.resetUsbConnection();
					}
					f=isConnected();
					Tip.d("+++++++++++++++33333333: open f = "+f);
					if (!f) {
						Tip.w("+++++++++++++++4444444: open f = "+f);
							return UPDATE_STATE_MP.FAIL;
					}						
				}						
			}
			Tip.d("MP握手");
				   		
	   		result = sendMpCommand(5,"0001");
	   		// len is the four-byte value after the status in the handshake reply; a reply without
	   		// it leaves the value from an earlier reply.
	   		int len = responseDataLength;
	   		Tip.d("可接收数据段大小为："+len+"字节");
			
			if(UPDATE_STATE_MP.OK != result){
				return result;
			}
			
			Tip.d("MP  校验");
			dLen = 256;
			bout = new byte[dLen];
			try {
				System.arraycopy(upgradeData, upgradeIndex, bout, 0, dLen);
			} catch (Exception e) {
				if (e instanceof ArrayIndexOutOfBoundsException) {
				}
			}
			Tip.d("g_UpgPackDataIndex: " + upgradeIndex + " ,L: " + dLen + " ,V: " + Util.byteArray2Hex(bout));		
			upgradeIndex += dLen;
			remainingLength -= dLen;
			cmd = "0002" + Util.byteArray2Hex(bout);
			result = sendMpCommand(5,cmd);
			
			if(UPDATE_STATE_MP.OK != result){
				return result;
			}
			Tip.d("MP  获取地址长度");
			dLen = 32;
			bout = new byte[dLen];
			try {
				System.arraycopy(upgradeData, upgradeIndex, bout, 0, dLen);
			} catch (Exception e) {
				if (e instanceof ArrayIndexOutOfBoundsException) {

				}
			}
			Tip.d("g_UpgPackDataIndex: " + upgradeIndex + " ,L: " + dLen + " ,V: " + Util.byteArray2Hex(bout));		
			upgradeIndex += dLen;
			remainingLength -= dLen;
			cmd = "0005" + Util.byteArray2Hex(bout);
			result = sendMpCommand(5,cmd);
			
			if(UPDATE_STATE_MP.OK != result){
				return result;
			}
			
			Tip.d("MP 开始下载数据");
			cmd = "0121";
			result = sendMpCommand(5,cmd);
			
			if(UPDATE_STATE_MP.OK != result){
				return result;
			}
			Tip.d("MP 下载");
    		// The chunk length is sent as hex padded to four digits, e.g. len 512 gives 0200.
    		String endLine = Integer.toHexString(len);    		
    		while (endLine.length()<4) {
    			endLine = "0"+endLine;
			}
    		
    		// The first chunk is always sent, and sending repeats while at least len bytes remain;
    		// e.g. len 512 with 1300 bytes left sends two chunks and leaves 276.
    		do {
    			dLen = len;
    			bout = new byte[dLen];
    			try {
    				System.arraycopy(upgradeData, upgradeIndex, bout, 0, dLen);
    			} catch (Exception e) {
    				if (e instanceof ArrayIndexOutOfBoundsException) {

    				}
    			}
    			upgradeIndex += dLen;
    			remainingLength -= dLen;
    			
    			cmd = "0003" + endLine + Util.byteArray2Hex(bout);
    			result = sendMpCommand(5,cmd);
    			
    			if(UPDATE_STATE_MP.OK != result){
    				return result;
    			}
			} while ((remainingLength/len)>= 1);

    		
    	    // A tail shorter than len goes as one final chunk with its own length, e.g. 276 bytes
    	    // give 0114.
    	    if (upgradeIndex < totalLength) {
    	    	dLen = totalLength - upgradeIndex;
    	    	endLine = Integer.toHexString(dLen);
    	    	
    	    	while (endLine.length()<4) {
        			endLine = "0"+endLine;
    			}
    	    	
    	    	bout = new byte[dLen];    	    	
    	    	try {
    				System.arraycopy(upgradeData, upgradeIndex, bout, 0, dLen);
    			} catch (Exception e) {
    				if (e instanceof ArrayIndexOutOfBoundsException) {

    				}
    			}
    	    	
    	    	upgradeIndex += dLen;
    			remainingLength -= dLen;
    			
    			cmd = "0003" + endLine + Util.byteArray2Hex(bout);
    			result = sendMpCommand(5,cmd);
    			
    			if(UPDATE_STATE_MP.OK != result){
    				return result;
    			}
    		}
    		Tip.d("MP 下载完成："+remainingLength);
	        
		// The end markers are sent only when the count comes out at exactly zero, and the status
		// of 0004 becomes the result.
		if (remainingLength == 0)
		{
			Tip.d("下载MCU数据完毕");
			cmd = "0122";
			result = sendMpCommand(5,cmd);
			
			if(UPDATE_STATE_MP.OK != result){
				return result;
			}
			Tip.d("下载完成");
			cmd = "0004";
			result = sendMpCommand(5,cmd);
			return result;
		}else{
			
			 Tip.d("The length is not correct, please check");
		}
			return UPDATE_STATE_MP.FAIL;
		}
}
	
	private int remainingLength = 0;
	private int totalLength;
	
	/**
	 * Hex of the first two bytes of the last MP reply, used only in toMpState's log lines.
	 */
	private String upgradeResponseHex;
	private int responseDataLength;

	/**
	 * Sends the hex string as the payload of command 33/0x92 and waits up to 20 s through
	 * waitCommandResult; the timeout argument goes into the command, not into the wait. A null
	 * reply gives FAIL; otherwise the third byte is the status.
	 */
	private UPDATE_STATE_MP sendMpCommand(int timeout,String data){
		Command c = new Command(33, 0x92, timeout, Util.HexStringToByteArray(data));
		Tip.i("write:" + Util.byteArray2Hex(c.getBytes()));
		sendCommand(c);
		Response response = waitCommandResult(20);
		
		if (response == null) {
			return UPDATE_STATE_MP.FAIL;
		}
		int index = 0;

		upgradeResponseHex = Util.byteArray2Hex(response.readBytes(index, 2));
		index += 2;

		UPDATE_STATE_MP  result = toMpState(Util.byteArrayToInt(response.readBytes(index, 1)));
		index += 1;

		// Only replies longer than the three status bytes update responseDataLength.
		if(index < response.length()){
			responseDataLength = Util.byteArrayToInt(response.readBytes(index, 4));
		}
		
		return result;
		}
	
	private UPDATE_STATE_MP toMpState(int state) {
		switch (state) {
		case 0:
			Tip.d("MP Upgrade:" + upgradeResponseHex + " " + UPDATE_STATE_MP.OK);
			return UPDATE_STATE_MP.OK;
		case 1:
			Tip.d("MP Upgrade:" + upgradeResponseHex + " " + UPDATE_STATE_MP.CMD_ERROR);
			return UPDATE_STATE_MP.CMD_ERROR;
		case 2:
			Tip.d("MP Upgrade:" + upgradeResponseHex + " " + UPDATE_STATE_MP.SIGNATURE_ERROR);
			return UPDATE_STATE_MP.SIGNATURE_ERROR;
		case 3:
			Tip.d("MP Upgrade:" + upgradeResponseHex + " " + UPDATE_STATE_MP.FRAME_LENGTH_ERROR);
			return UPDATE_STATE_MP.FRAME_LENGTH_ERROR;
		case 4:
			Tip.d("MP Upgrade:" + upgradeResponseHex + " " + UPDATE_STATE_MP.DATA_FORMAT_ERROR);
			return UPDATE_STATE_MP.DATA_FORMAT_ERROR;
		case 5:
			Tip.d("MP Upgrade:" + upgradeResponseHex + " " + UPDATE_STATE_MP.WRITE_VALUE_ERROR);
			return UPDATE_STATE_MP.WRITE_VALUE_ERROR;
		case 6:
			Tip.d("MP Upgrade:" + upgradeResponseHex + " " + UPDATE_STATE_MP.UPGRADE_NOT_FINISH);
			return UPDATE_STATE_MP.UPGRADE_NOT_FINISH;
		default:
			Tip.d("MP Upgrade:" + upgradeResponseHex + " " + state);
			return UPDATE_STATE_MP.FAIL;
		}
	}
	
	public void setPosListener(QPOSService m) {
		posListener = m;
	}
	
	public void setFingerPrintListener(DspFingerPrint m) {
		fingerPrintListener = m;
	}
	protected QPOSService.BTCONNTYPE btConnType = QPOSService.BTCONNTYPE.AUTO;
	public void setBtConnType(QPOSService.BTCONNTYPE type){
		btConnType = type;
	}

	protected boolean audioControl = true;

	protected void setAudioControl(boolean flag){
		audioControl = flag;
	}
	protected boolean getAudioControl(){
		return audioControl;
	}
	/**
	 * Does nothing in this class; waitCommandResult calls it after timeouts, on cancels and on its
	 * normal exit.
	 */
	protected  void resetState(){};

	/**
	 * Receives data and returns the part starting at start with at most length bytes.
	 */
	protected byte[] receiveDataRange(int timeout, int start, int length) {
		byte[] no = new byte[0];
		clear();
		Thread receiverThread = new ReceiveThread();
		receiverThread.start();

		// The wait is the same as in receiveUpgradeData: one pass per 1 ms sleep and no cancelWait
		// check.
		int tie =  timeout * 1000;
		while (!packetReceived) {
			tie--;
			sleepMs(1);
			if (tie == 0 || isNeedQuit()) {
				Tip.d("[Vpos] receiveUpgradeData: timeout");
				setNeedQuit(true);
				receiverThread.interrupt();
				try {
					receiverThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				receiverThread = null;
				Tip.d("[Vpos] receiveUpgradeData: timeout end");
				return no;
			}

		}

		// Clamps the range to the bytes read. Start 4 with length 100 over 20 bytes copies 16. No
		// reply, or one that ends before start, gives an empty array.
		if (receivedBytes == null || start > receivedBytes.length) {
			return no;
		}
		if (start + length > receivedBytes.length) {
			length = receivedBytes.length - start;
		}

		byte[] subBytes = new byte[length];
		System.arraycopy(receivedBytes, start, subBytes, 0, length);

		return subBytes;
	}

	private boolean delayDone = false;
	/**
	 * delaySeconds defaults to 0, so the tag 17 delay adds no wait unless setDelaySeconds was
	 * called.
	 */
	private int delaySeconds = 0;

	void setDelaySeconds(int seconds) {
		delaySeconds = seconds;
	}
	protected void setOpenReceiver(boolean b) {
	};
	/**
	 * Returns null unless a subclass overrides it; getAddress below does the same.
	 */
	protected Set<BluetoothSocket> getConnectedSocketList() {
		return null;
	};
	/**
	 * Transport operations each subclass provides. Each receive calls read3 exactly once, so read3
	 * must block until a reply is available and return all of its bytes, or null or an empty array
	 * when nothing was read.
	 */
	public abstract boolean isConnected();
	public abstract void close();
	protected abstract boolean isOpen();
	public abstract byte[] read3();
	public abstract void write(byte[] data);
	protected abstract void connect(String address);
	
	protected void setAddress(String addr) {
	}
	public String getAddress() {
		return null;
		
	}
	protected abstract String getName();


	protected abstract void destroy();
	/**
	 * Reads once and returns a one-element array, or null for no data or fewer than 4 bytes. Bytes
	 * 1 and 2 give the content length, the packet length being that plus 4. With multiplePackets
	 * on and bytes left over after the first packet, a complete second packet can replace the
	 * first under a fixed pairing on byte 3.
	 */
	private Packet[] parsePackets() {
		Tip.d("receivePacket start");
		byte[] b = read3();
		receivedBytes = b;

		if (b == null || b.length == 0) {
			Tip.d("receivePacket b == null");
			return null;
		}

		if (b.length < 4) {
			Tip.e("receivePacket b < 4");
			return null;
		}

		// e.g. bytes 1 and 2 decoding to 10 give a packet length of 14, so a 20-byte read leaves 6
		// bytes for a second packet.
		int contentLen = Util.twoBytesToInt(Arrays.copyOfRange(b, 1, 3));
		int packLen = contentLen + 4;
		Tip.d("receivePacket byte length=" + b.length + ", first content length=" + contentLen + ", packet length=" + packLen);

		Packet[] p;
		if (multiplePackets && b.length > packLen) {
			p = new Packet[1];

			byte[] bPacket1 = Arrays.copyOfRange(b, 0, packLen);
			Tip.w("receivePacket multipleData bytePacket1=" + Util.byteArray2Hex(bPacket1));

			byte[] bPacket2 = Arrays.copyOfRange(b, packLen, b.length);
			Tip.w("receivePacket multipleData bytePacket2=" + Util.byteArray2Hex(bPacket2));

			boolean packet2Complete = false;
			// The second packet counts only if its own length field matches its size exactly;
			// otherwise the first packet is returned alone.
			if (bPacket2.length > 4) {
				int contentLen2 = Util.twoBytesToInt(Arrays.copyOfRange(bPacket2, 1, 3));
				packet2Complete = (bPacket2.length == contentLen2 + 4);
			}

			if (!packet2Complete) {
				p[0] = new Packet(bPacket1);
				Tip.w("packet 2 data incomplete, packet 1 length=" + p[0].getBytes().length);
				return p;
			}

			// 0x53 wins over 0x23 and 0x20 wins over 0x33 in either order, and 0x24 wins when it
			// follows 0x54; every other pair keeps the first packet.
			if      (bPacket1[3] ==  (byte)0x53 && bPacket2[3] ==  (byte)0x23) p[0] = new Packet(bPacket1);
			else if (bPacket1[3] ==  (byte)0x23 && bPacket2[3] ==  (byte)0x53) p[0] = new Packet(bPacket2);
			else if (bPacket1[3] ==  (byte)0x54 && bPacket2[3] ==  (byte)0x24) p[0] = new Packet(bPacket2);
			else if (bPacket1[3] ==  (byte)0x33 && bPacket2[3] ==  (byte)0x20) p[0] = new Packet(bPacket2);
			else if (bPacket1[3] ==  (byte)0x20 && bPacket2[3] ==  (byte)0x33) p[0] = new Packet(bPacket1);
			else p[0] = new Packet(bPacket1);
		} else {
			p = new Packet[1];
			p[0] = new Packet(b);
		}

		Tip.i("packets size=" + p.length + ", p[0] length=" + p[0].getBytes().length);
		return p;
	}

	private void sendBytes(byte[] data) {
		write(data);
	}
	/**
	 * Turns on the two-packet split in parsePackets and lets receiveCommand accept a packet
	 * without checking its CRC.
	 */
	protected boolean multiplePackets = false;

	/**
	 * Clears writing and updating before each write, so a send during an upgrade step also resets
	 * the updating flag.
	 */
	public void sendCommand(Command c) {
		setWriting(false);
		setUpdate(false);
		lastCommand = c;
		sendBytes(c.getBytes());
	}

	protected void sendData(byte[] data) {
		setWriting(false);
		setUpdate(false);
		sendBytes(data);
	}

	/**
	 * Called on each cancel exit of waitCommandResult; it interrupts only when ledThread is set
	 * and isAlive reports true.
	 */
	private void stopLedShow() {
		Tip.d("stopLedShow; cancelTradeFlag is true, will stop led");
		if (ledThread != null && ledThread.isAlive()) {
			Tip.w("interrupt led thread");
			ledThread.interrupt();
		}
	}
}
