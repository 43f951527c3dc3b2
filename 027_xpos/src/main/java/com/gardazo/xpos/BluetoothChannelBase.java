/*
 * Runs a command–response exchange with a POS device over Bluetooth, on top of transport methods
 * (open, close, read, write, connect) that subclasses supply. Sending clears the write and update
 * flags and writes the bytes. Receiving starts a ReceiveTask thread that calls read() once and
 * publishes the result through packet, receivedBytes and packetReceived. Meanwhile the caller
 * polls every millisecond until that data arrives, the delay runs out or needQuit is set.
 * receiveCommandWaitResult2 layers retries for replies with command id 35 and gathers id-54
 * replies into one rebuilt packet. upgradeProcess walks a type-length-value script loaded by
 * setUpgradeData. Every receive resets the shared fields through clear(), so a receive started
 * while another is waiting would wipe the first one's state.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.util.Set;

/**
 * 
 *It is the basic processing class of bluetooth communication and the data processing of command sending and receiving is completed.
 *The class has no constructor and must be implemented by subclasses.
 */
public abstract class BluetoothChannelBase {

	/********************************EnumInterface private start**********************************/

	/**
	 * Enum communication result types.
	 */
	protected enum Result {
		/** The success */
		SUCCESS, 
		/** The fail */
		FAIL, 
		/** The lowpower */
		LOWPOWER,
		/** The packed error */
		PACKED_ERROR
	};

	/********************************EnumInterface private end**********************************/
	
	/********************************Variate private start**********************************/
	private volatile boolean packetReceived = false;
	/**
	 * Set by receiveCommand and parseCommand: true when a non-empty packet failed its CRC check,
	 * false when it passed; clear() resets it, so after a null response false means nothing usable
	 * arrived.
	 */
	private boolean crcError = false;
	/**
	 * Volatile stop flag checked once per millisecond by every polling loop; another thread can
	 * set it to end a wait early, and receiveCommand sets it itself on timeout to stop its reader
	 * thread.
	 */
	private volatile boolean needQuit = false;
	/**
	 * Only stored and returned here; the receive methods take their own delay arguments instead.
	 */
	private int timeout = 10;
	/**
	 * Hand-off from the ReceiveTask thread to the polling thread, hence volatile;
	 * receiveCommandWaitResult2 also overwrites it with the merged packet.
	 */
	private volatile MacUtil packet = null;
	/**
	 * Cleared by every send, set only by upgrade record type 0x11, cleared again by type 0x12 and
	 * at the end of upgradeDevice.
	 */
	private boolean update = false;		
	/**
	 * Set back to true on every exit from receiveCommandWaitResult2.
	 */
	private boolean receiver = true;
	private boolean autoBondBeforeConnect = true;
	private int bondTime = 20;

	private Context mContext;
	private boolean write=false;

	/**
	 * Seconds added to each caller's delay; a delay of 10 becomes a 15 s wait, that is 15000
	 * one-millisecond polls.
	 */
	private int extraDelay = 5;
	/**
	 * Assigned by sendCommand only; sendData leaves it unchanged.
	 */
	private PosCommand lastCommand = null;
	/********************************Variate private end**********************************/
	
	/********************************set/get method start**********************************/
	
	protected boolean isWrite() {
		return write;
	}

	protected void setWrite(boolean isWrite) {
		this.write = isWrite;
	}

	protected Context getContext() {
		return mContext;
	}

	/**
	 * Stores the context and always reports success.
	 */
	protected boolean attachContext(Context context) {
		mContext = context;
		return true;
	}

	protected int getBondTime() {
		return bondTime;
	}

	protected void setBondTime(int bondtime) {
		this.bondTime = bondtime;
	}

	protected boolean isAutoBondBeforeConnect() {
		return autoBondBeforeConnect;
	}

	protected void setAutoBondBeforeConnect(boolean autoBondBeforeConnect) {
		this.autoBondBeforeConnect = autoBondBeforeConnect;
	}

	/**
	 *GET isReceiver.
	 *
	 * @return the receiver
	 */
	public boolean isReceiver() {
		return receiver;
	}

	/**
	 *SET isReceiver.
	 *
	 * @param setReceiver the new receiver
	 */
	public void setReceiver2(boolean setReceiver) {
		this.receiver = setReceiver;
	}

	/**
	 * Gets the update.
	 *
	 * @return the update
	 */
	protected boolean isUpdate() {
		return update;
	}

	/**
	 * Sets the update.
	 *
	 * @param update the new update
	 */
	protected void setUpdate(boolean update) {
		this.update = update;
	}

	/**
	 * clear device work status.
	 */
	private void clear() {
		// Resets per-exchange state before a new reader thread starts, so a packet or flag left
		// from the previous exchange is not taken as the new reply; receivedBytes becomes empty,
		// which is what receiveUpgradeData returns when the read produced nothing.
		setNeedQuit(false);
		packet = null;
		setCrcError(false);
		packetReceived = false;
		receivedBytes = new byte[0]; 
	}

	
/*************************************************************GET/SET**************************************************************/
	/**
	 *GET CRC Error status.
	 *
	 * @return the crcError
	 */
	public boolean isCrcError() {
		return crcError;
	}

	
	
	/**
	 *SET CRC Error status.
	 *
	 * @param pCrcError the crcError to set
	 */
	public void setCrcError(boolean pCrcError) {
		crcError = pCrcError;
	}

	/**
	 * Gets receive packet timeout.
	 *
	 * @return the timeout
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 *SET receive packet timeout.
	 *
	 * @param timeout the timeout to set
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 *GET elegant stop signal.
	 *
	 * @return the needQuit
	 */
	public boolean isNeedQuit() {
		
		return needQuit;
	}

	/**
	 *SET elegant stop signal.
	 *
	 * @param needQuit the needQuit to set
	 */
	public void setNeedQuit(boolean needQuit) {
		
		this.needQuit = needQuit;
	}	
	/********************************set/get method end**********************************/
	
	/********************************Interface private start**********************************/

	/**
	 * Sets the address.
	 *
	 * @param addr the new address
	 */
	protected void setAddress(String addr){};
	
	/********************************Interface private end**********************************/
	
	/********************************Interface public start**********************************/

	/**
	 * Sets the audio control flag.
	 * @param status the new flag
	 */
	protected boolean audioControl = true;
	protected void setAudioControl(boolean status) { 
		audioControl = status; 
	}
	protected boolean getAudioControl() { return audioControl; }

	/**
	 *open Bluetooth.
	 *
	 * @return true, if successful
	 */
	public abstract boolean open();
	
	/**
	 * close Bluetooth.
	 */
	public abstract void close();
	
	/**
	 * read Bluetooth data.
	 *
	 * @return the byte[]
	 */
	public abstract byte[] read();
	
	/**
	 * write data to Bluetooth.
	 *
	 * @param buffer the buffer
	 */
	public abstract void write(byte[] buffer);
	

	/**
	 * Called when receiving a result has ended.
	 */
	protected void onReceiveEnd(){};

	/**
	 * Default returns null unless a subclass overrides it.
	 */
	protected  Set<BluetoothSocket> getConnectedSocketList() { return null; }

	protected void setOpenReceiver(boolean flag) {}
	/**
	 * connect devices by blueTooth address 
	 * @param strDeviceAddress the device address
	 */
	protected abstract void connect(String strDeviceAddress);
	
	/**
	 * Gets the device address.
	 *
	 * @return the device address
	 */
	protected abstract  String getDeviceAddress();
	
	/**
	 * if device is connected return true.
	 *
	 * @return true, if is connected
	 */
	protected abstract boolean isConnected();
	
	
	/**
	 * destroy device.
	 */
	protected abstract void destroy();
	
	/********************************Interface public end**********************************/
	
	/********************************private start**********************************/

	private byte[] receivedBytes = new byte[0]; 

	/**
	 * Receiving data. Parsing MacUtil format data.
	 *
	 * 
	 *  @return the mac util
	 */
	private MacUtil readPacket() {

		// One blocking read through the subclass; the raw bytes are kept for receiveUpgradeData
		// and the MacUtil wrapper is used by receiveCommand.
		byte[] responseBytes = read();
		receivedBytes = responseBytes;
		MacUtil packet = new MacUtil(responseBytes);
		return packet;
	}

	/**
	 * sentBytes.
	 *
	 * @param buffer the buffer
	 */
	private void sendBytes(byte[] buffer) {
		write(buffer);
	}

	/**
	 * Sends a command.
	 *
	 * @param command — PosCommand
	 */
	public void sendCommand(PosCommand command) {
		// Both flags are cleared before writing; unlike sendData, the command is also remembered
		// in lastCommand.
		setWrite(false);
		setUpdate(false);
		lastCommand = command;
		sendBytes(command.getBytes());
	}

	protected void sendData(byte[] paras){
		setWrite(false);
		setUpdate(false);
		sendBytes(paras);
	}

	/**
	 * The type Receive task.
	 */
	private class ReceiveTask  implements Runnable{

		@Override
		public void run() {
			// If read() throws, packetReceived stays false, so the waiting caller runs to its
			// timeout instead of seeing a packet.
			try {
				packet = readPacket();				
				packetReceived = true;				
			} catch (Exception e) {
				e.printStackTrace();
				AppLogger.debug("Vpos: receivePacket Exception");
			}
		}
	}

	/**
	 * receive command.
	 *
	 * @param delay the delay
	 * @return the pos response
	 */
	private PosResponse receiveCommand(int delay) {

		PosResponse response = null;
		clear();

		Thread receiveTask = new Thread(new ReceiveTask());
		receiveTask.start();
		// tie counts one-millisecond sleeps, so delay 3 gives 3000 polls; Thread.sleep may
		// oversleep, so the real wait can be longer. With delay 0, tie goes to -1 and never equals
		// 0, so only a packet or needQuit ends the loop.
		int tie = delay *1000;
		AppLogger.debug("[Vpos] receiveCommand: "+tie);
		for (;;) {
			if (packetReceived) {
				// A null or empty packet yields null without touching crcError; a CRC failure also
				// yields null but sets crcError.
				if (packet != null && packet.getBytes().length != 0) {
					if (packet.isCrcValid()) {
						response = new PosResponse(packet);
						setCrcError(false);
					} else {
						AppLogger.debug("Vpos: read packet crc error");
						setCrcError(true);
					}
				}
				return response;
			}
			tie = tie - 1 ;
			sleepMs(1);
			if ((tie) == 0) {
				break;
			}
			if (isNeedQuit())
				break;

		}
		/*
		 * timeout or quit requested
		 */
		AppLogger.debug("[Vpos] receiveCommand: timeout: "+isNeedQuit() +", tie: "+tie);
		// Reached only on timeout or quit: needQuit is left true and the reader is interrupted and
		// joined before returning, so no reader thread outlives the call.
		setNeedQuit(true);
		receiveTask.interrupt();
		try {
			receiveTask.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		receiveTask = null;
		AppLogger.debug("--------------receiveCommand-----------");
		return response;
	}

	/**
	 * Same CRC decision as receiveCommand, applied to bytes already in hand with no reader thread
	 * or wait.
	 */
	protected PosResponse parseCommand(byte[] cmd){
		PosResponse response = null;
		MacUtil macUtil = new MacUtil(cmd);
		if (macUtil != null && macUtil.getBytes().length != 0) {
			if (macUtil.isCrcValid()) {
				response = new PosResponse(macUtil);
				setCrcError(false);
			} else {
				AppLogger.debug("Vpos: read packet crc error");
				setCrcError(true);
			}
		}
		return response;
	}
	
	/**
	 * get the command fail while return Null, success return PosResponse.
	 *
	 * @param delay the delay
	 * @return the pos response
	 */
	public PosResponse receiveCommandWaitResult2(int delay) {

		PosResponse response = null;
		try {
			
			// The first wait lasts delay + extraDelay seconds; on null the receiver flag and
			// onReceiveEnd are handled here and null returns at once.
			response = receiveCommand(delay + extraDelay);
			if (response == null) {
				AppLogger.debug("[Vpos] receiveCommandWaitResult time out");
				if (response == null) {
					setReceiver2(true);
					onReceiveEnd();
					AppLogger.verbose("receiveCommandWaitResult(1)setReceiver(true);");
					return response;
				}
			}
			
			// Clears any stop request so the follow-up loops below do not end on their first
			// check.
			setNeedQuit(false);
			// Round budget: delay 10 gives 15000; it drops by one per round, not per millisecond
			// spent inside receiveCommand.
			int nMaxWaitTime = (delay + extraDelay)*1000;	
			for (;;) {
				// While the reply has command id 35, each round sleeps 1 ms, sends PosCommand(34,
				// 0, 0, 15) and waits up to 13 + extraDelay seconds; if that times out,
				// PosCommand(34, 0, 0, 2) is sent and its 2-second reply ends the loop.
				if (response.getCommandId() == 35) {
					AppLogger.debug("uc.commandID--" + response.getCommandId());
					nMaxWaitTime = nMaxWaitTime - 1 ;
					sleepMs(1);
					if ((nMaxWaitTime) == 0) {
						response = null;
						break;
					}

					if (isNeedQuit()) {
						response = null;
						break;
					}

					PosCommand command = new PosCommand(34, 0, 0, 15);
					sendCommand(command);
					response = null;
					response = receiveCommand(13 + extraDelay);
					if (response == null) {
						command = new PosCommand(34, 0, 0, 2);
						sendCommand(command);
						response = null;
						response = receiveCommand(2);
						break;
					}
				} else {
					break;
				}
			}
			// multi-part response: collect all parts into one packet
			if (response != null && response.getCommandId() == 54)
			{
				// Command and sub-command codes of the first part are kept for the header of the
				// merged packet.
				int nDownloadMode = response.getCommandCode();
				int nSendMode = response.getSubCommandCode();

				// Parts are appended into a fixed 20 KiB buffer; a part that does not fit turns
				// the whole result into null.
				byte[] pDownloadData = new byte[1024 * 20];
				int nDownloadDataLen = 0;

				if (response.length() > pDownloadData.length - nDownloadDataLen) {
					response = null;
				} else {
					System.arraycopy(response.subBytes(0, response.length()), 0, pDownloadData, nDownloadDataLen,
									response.length());
					nDownloadDataLen = nDownloadDataLen + response.length();
				}

				// The gather loop gets its own budget of 15000 rounds, independent of the caller's
				// delay.
				nMaxWaitTime = 1000 * 15;
				for (;;) {
					if (response != null && response.getCommandId() == 54) {
						nMaxWaitTime = nMaxWaitTime - 1 ;
						sleepMs(1);
						if ((nMaxWaitTime) == 0) {
							response = null;
							break;
						}

						if (isNeedQuit()) {
							response = null;
							break;
						}

						// Each further part is requested with PosCommand(54, 0, 0, 15); a reply
						// with another id ends the loop with that reply still non-null, and no
						// reply ends it with null.
						PosCommand command = new PosCommand(54, 0, 0, 15);
						sendCommand(command);
						response = null;
						response = receiveCommand(15 + extraDelay);
						if (response == null) {
							break;
						} else if (response.length() > pDownloadData.length - nDownloadDataLen) {
							response = null;
							break;
						} else {
							System.arraycopy(response.subBytes(0, response.length()), 0, pDownloadData, nDownloadDataLen,
											response.length());
							nDownloadDataLen = nDownloadDataLen + response.length();
						}
					} else // != 0x36
					{
						break;
					}
				}
				// Builds one packet from the gathered bytes with header byte 0x24, the first
				// part's codes and delay byte 0x0f; it replaces both the packet field and the
				// returned response.
				if (response != null) {
					byte[] macData = new byte[nDownloadDataLen];
					System.arraycopy(pDownloadData, 0, macData, 0, nDownloadDataLen);

					packet = new MacUtil(nDownloadDataLen);
					packet.setHeader((byte) 0x24);
					packet.setCommandCode((byte) nDownloadMode);
					packet.setSubCommandCode((byte) nSendMode);
					packet.setDelay((byte) 0x0f);
					packet.setData(macData);
					packet.buildPacket();

					response = new PosResponse(packet);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.debug("Vpos: receiveCommandWaitResult Exception");
		}

		// Runs on every path except the early timeout return above, which does the same steps
		// itself.
		onReceiveEnd();
		setReceiver2(true);
		AppLogger.verbose("receiveCommandWaitResult(2)setReceiver(true);");
		return response;
	}
	
	/**
	 * Interrupts are logged, not rethrown, and Thread.sleep clears the interrupt status when it
	 * throws, so a polling loop keeps counting after an interrupt.
	 */
	private static void sleepMs(int msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			AppLogger.debug("Vpos sleepMs: "+e.toString());
			e.printStackTrace();
		}
	}
	
	/********************************private end**********************************/
	
	/********************************public start**********************************/


	private int upgradeRemaining = 0;	
	/**
	 * Script body, next record offset, bytes left and total length; the last two drive
	 * getUpgradeProgress.
	 */
	private byte[] upgradeData = new byte[0];
	private int  upgradeIndex = 0;
	private int upgradeTotal;
	
	
	/**
	 * Sets the upgrade data.
	 *
	 * @param data the new upgrade data
	 */
	public void setUpgradeData(byte[] data){
		// Drops the first 32 bytes and keeps the rest as the script, so a 1056-byte input leaves
		// 1024 bytes; input shorter than 32 bytes gives a negative array size and throws.
		int len = data.length;
		int packlen = len - 32;
		upgradeData = new byte[packlen];
		System.arraycopy(data, 32, upgradeData, 0, packlen);
		upgradeTotal = packlen;
		AppLogger.debug("data len:"+upgradeRemaining);
		upgradeRemaining = packlen;
		upgradeIndex = 0;
	}
	
	
	
	/**
	 * upgrade device.
	 *
	 * @param strDeviceAddress the device address
	 * @return the upgrade result
	 */
	protected Result upgradeDevice(String strDeviceAddress) {
		// Runs the script from the current upgradeIndex, then always closes, calls connect("") and
		// clears update, whatever the result.
		Result f = Result.FAIL;
		f = upgradeProcess(null, 0, strDeviceAddress);
		close();
		connect("");
		setUpdate(false);
		return f;
	}
	
	/**
	 * Gets the upgrade progress in percent.
	 *
	 * @return the upgrade progress
	 */
	protected int getUpgradeProgress(){
		// Percent of script bytes consumed; index 512 of total 1024 gives 50, and 0 before any
		// data is loaded.
		if (upgradeTotal == 0){
			return 0;
		}else {
			return (int)(((float)upgradeIndex/upgradeTotal)*100);
		}
	}
	
	/**
	 * Like receiveCommand but returns raw bytes with no CRC check; on timeout or quit it returns
	 * an empty array.
	 */
	private byte[] receiveUpgradeData(int delay) {

		byte[] data = new byte[0];

		clear();

		Thread receiveTask = new Thread(new ReceiveTask());
		receiveTask.start();
		
		int tie = delay *1000 ;
		for (;;) {
			if (packetReceived) {
				return receivedBytes;
			}
			tie = tie - 1 ;
			sleepMs(1);
			if ((tie) == 0) {
				break;
			}
			if (isNeedQuit())
				break;

		}
		AppLogger.debug("[Vpos] receiveUpgradeData: timeout");
		setNeedQuit(true);
		receiveTask.interrupt();
		try {
			receiveTask.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		receiveTask = null;
		// Receive task timeout or has not received any data
		AppLogger.debug("[Vpos] receiveUpgradeData: timeout end");
		return data;
	}
	
	

	/**
	 * Walks records of one type byte, two length bytes and a value; each record is consumed before
	 * it is acted on, and any failing step returns at once with upgradeIndex left after that
	 * record.
	 */
	private Result upgradeProcess(byte[] pAckFrame, int frameLen, String strDeviceAddress) {
		int CommandType ;
		byte[] pCommandData = new byte[0];
		AppLogger.info("Vpos UpgradeProcess address: " + strDeviceAddress);
		for (;;) {	
			
			// each record: one type byte, two length bytes, then the value
			if (upgradeRemaining < 3)
				return Result.FAIL;
			CommandType = upgradeData[upgradeIndex];
			
			
			byte[] bString = new byte[2];
			bString[0] = upgradeData[upgradeIndex + 1];
			bString[1] = upgradeData[upgradeIndex + 2];
			int  CommandLen  = ByteUtil.bytesToInt(bString);
			// The value must fit in what is left after the 3-byte prefix: with 10 bytes remaining,
			// length 7 is accepted and 8 returns FAIL.
			if (CommandLen < 0 || CommandLen > upgradeRemaining - 3)
				return Result.FAIL;
			pCommandData = new byte[CommandLen];
			try {
				System.arraycopy(upgradeData, upgradeIndex + 3, pCommandData, 0, CommandLen);
			}catch (Exception ex){
				if (ex instanceof ArrayIndexOutOfBoundsException){
				}
			}
			AppLogger.debug("g_UpgPackDataIndex: " + upgradeIndex + 
					"T: " + CommandType + " ,L: " + CommandLen + " ,V: " + ByteUtil.toHexString(pCommandData));
			
			// For example, index 0 with length 4 moves to index 7 and remaining drops by 7.
			upgradeIndex += CommandLen + 3;
			upgradeRemaining = upgradeRemaining- CommandLen - 3;
			
			AppLogger.debug("开始升级-----------");
			switch(CommandType){
			// Type 1 waits up to 5 s for any incoming data and ignores what arrives.
			case 1 :
				AppLogger.debug("升级Waitting Connection ...");
				try {						
					receiveUpgradeData(5);										
				} catch (Exception e){
					e.printStackTrace();
					return Result.FAIL;
				}
				break;
			// Type 2 sleeps for the value, read as a count of seconds.
			case 2 :
				AppLogger.debug("休眠Thread.sleep("+ ByteUtil.bytesToInt(pCommandData)+")");
				try {
					Thread.sleep(ByteUtil.bytesToInt(pCommandData) * 1000);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				AppLogger.debug("----------->升级后");
				break;
			// Type 3 connects to the given address, then tries open() up to three times, 1 s
			// apart; if all three fail, the upgrade fails.
			case 3 :

				AppLogger.debug("打开连接open ...");
				try {
					Thread.sleep(1*1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				connect(strDeviceAddress);
				
				boolean f = open();
				AppLogger.debug("+++++++++++++++111111111: open f = " + f);
				if (!f) {
					try {
						Thread.sleep(1*1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					f = open();
					AppLogger.debug("+++++++++++++++222222222: open f = " + f);
					if (!f) {
						try {
							Thread.sleep(1*1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						f = open();
						AppLogger.debug("+++++++++++++++33333333: open f = " + f);
						if (!f) {
							AppLogger.info("+++++++++++++++4444444: open f = " + f);
							return Result.FAIL;
						}
					}
				}
				break;
			// Type 4 drops the link.
			case 4 :

				AppLogger.debug("关闭连接open ...");
				close();
				connect("");
				break;
			// Type 0x11 writes the value and needs a reply within 5 s whose byte at index 6 is 0;
			// an empty reply, another value or an exception returns FAIL.
			case 0x11 :
				setUpdate(true);
				write(pCommandData);
		
				try {
					byte[] data ;
					data= receiveUpgradeData(5);
					AppLogger.debug("Read: "+ByteUtil.toHexString(data));
					if (data.length == 0 || data[6] != 0)
					{
						AppLogger.info("0x11升级失败");
						return Result.FAIL;
					}
					break;
				} catch (Exception e){
					AppLogger.info("0x11升级失败 ...");
					e.printStackTrace();
				}
				return Result.FAIL;					
				
			// Type 0x12 continues on an empty reply or when byte 3 is 0x24; byte 3 equal to 0x27
			// returns PACKED_ERROR, any other value LOWPOWER, and an exception FAIL.
			case 0x12 :
				AppLogger.debug("开始升级");
				setUpdate(false);
				write(pCommandData);
				try {
					byte[] data ;
					data= receiveUpgradeData(5);
					AppLogger.debug("Read: "+ByteUtil.toHexString(data));
					if (data.length == 0 || data[3] == 0x24)
					{
						break;
					}
					AppLogger.info("0x12电量低!");
					if(data[3] == 0x27)
					{
						return Result.PACKED_ERROR;
					}
					return Result.LOWPOWER;
					
				} catch (Exception e){
					AppLogger.info("0x12升级失败 ...");
					e.printStackTrace();
				}
				return Result.FAIL;
			// Unknown record types are skipped; their bytes have already been consumed.
			default:
				break;
			}
			
			
			// The loop ends only when the script is used up exactly; fewer than 3 leftover bytes
			// fail at the top of the next pass.
			if(upgradeRemaining == 0) break;
		}
		
		if (upgradeRemaining == 0)
		{
			AppLogger.debug("升级Success!");
			return Result.SUCCESS;
		}
		return Result.FAIL;
	}
	
	/**
	 * Stored here for subclasses; this class does not call them.
	 */
	protected QPOSService posService;
	protected DspFingerPrint fingerPrint;
	public void setPosService(QPOSService posService) {
		this.posService = posService;
	}
	
	public void setFingerPrint(DspFingerPrint fingerPrint){
		this.fingerPrint = fingerPrint;
	}

	/**
	 * Connection type defaults to AUTO until setBtConnType changes it.
	 */
	protected QPOSService.BTCONNTYPE btConnType = QPOSService.BTCONNTYPE.AUTO;
	public void setBtConnType(QPOSService.BTCONNTYPE btConnType) {
		this.btConnType = btConnType;
	}
	/********************************public end**********************************/

}
