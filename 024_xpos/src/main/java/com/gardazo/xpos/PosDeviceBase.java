/*
 * Sends command bytes through the subclass's write and read methods and turns the replies into
 * Packet and Response objects. Each receive first resets the shared state with clear() and starts
 * a ReceiveTask thread, which calls read() once and stores the raw bytes and the Packet in fields.
 * The caller meanwhile polls packetReady every millisecond until it is set, a tick counter runs
 * out, or quitRequested is set. receiveCommandWaitResult2 builds on receiveCommand: it keeps
 * querying while the device answers with id 0x23 and joins multi-part replies with id 0x36 into
 * one packet. For a firmware upgrade, setUpgradeData loads a tag-length-value script, and
 * runUpgradeSteps walks it, opening, closing, writing to and checking the device for each tag.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.util.Arrays;
import java.util.Set;

/**
 * 将发送的数据及将数据解析为通用类对象
 *
 */
public abstract class PosDeviceBase {
	/**
	 * Written by the ReceiveTask thread and read by the polling loops; volatile makes the polling
	 * thread see the write.
	 */
	private volatile boolean packetReady = false;
	private boolean crcError = false;
	/**
	 * Any thread can set this to end a pending wait early, and the waits set it themselves when
	 * they time out; clear() resets it at the start of each receive.
	 */
	private volatile boolean quitRequested = false;
	private boolean cancelTradeFlag;
	
	private int retryCount = 0;
	private int connectCount = 1;
	
	private int timeout = 10;
	/**
	 * Set by ReceiveTask, and replaced by the joined packet when receiveCommandWaitResult2
	 * reassembles a multi-part reply.
	 */
	private volatile Packet receivedPacket = null;
	private boolean updating = false;
	private boolean receiver =true;
	private boolean autoBond = true;//蓝牙是否自动配对
	private int bondTime = 20;

	private Context mContext;
	
	private boolean writing = false;
	
	/**
	 * Added to every wait in receiveCommandWaitResult2, so a caller timeout of 30 gives a first
	 * wait of 35 seconds.
	 */
	private int extraWaitSeconds = 5; //5s
	/**
	 * Holds the most recent Command passed to sendCommand.
	 */
	private Command lastCommand = null;

	private boolean usbFlag = false;


	protected int getConnectCount() {
		return connectCount;
	}

	protected void setConnectCount(int connectCount) {
		this.connectCount = connectCount;
	}

	protected int getRetryCount() {
		return retryCount;
	}

	protected void setRetryCount(int whatConnectCount) {
		this.retryCount = whatConnectCount;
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

	protected boolean isUsb(){
		return usbFlag;
	}

	protected void setUsb(boolean isUsb){
		usbFlag=isUsb;

	}

	protected boolean setContext(Context context) {
		mContext = context;
		return true;
	}

	protected int getBondTime(){
		return bondTime;
	}

	protected void setBondTime(int bondtime){
		bondTime=bondtime;
	}

	protected boolean isAutoBond(){
		return autoBond;
	}

	protected void setAutoBond(boolean autoBondBeforeConnect){
		autoBond=autoBondBeforeConnect;
	}

	/**
	 * 接收一包数据，返回其中从 start 开始的 length 个字节；超时返回空数组
	 */
	protected byte[] receiveDataRange(int timeout, int start, int length) {
		byte[] b = new byte[0];
		// Must run before the thread starts, or a packetReady left true by an earlier receive
		// would end the loop at once.
		clear();
		Thread thread = new Thread(new ReceiveTask());
		thread.start();
		int tie = timeout * 1000;
		while (!packetReady) {
			tie--;
			sleepMs(1);
			// With a timeout of 0 the counter starts at 0 and goes to -1 on the first tick, so it
			// never equals 0 and only a quit request ends the wait.
			if (tie == 0 || isQuitRequested()) {
				Logger.logDebug("[Vpos] receiveUpgradeData: timeout");
				setQuitRequested(true);
				thread.interrupt();
				try {
					thread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				thread = null;
				Logger.logDebug("[Vpos] receiveUpgradeData: timeout end");
				return b;
			}
		}
		// Clamps the range to the data actually read, e.g. 10 bytes with start 4 and length 8
		// gives length 6.
		if (start + length > rawData.length) {
			length = rawData.length - start;
		}
		byte[] temp = new byte[length];
		System.arraycopy(rawData, start, temp, 0, length);
		return temp;
	}

	protected enum UpgradeResult{
		SUCCESS,
		FAIL,
		LOWPOWER,
		PACKED_ERROR,
		AGAIN,
		USBRECONNECT
	}
    
	protected boolean isUpdating() {
		return updating;
	}
	
	protected void setUpdating(boolean update) {
		this.updating = update;
	}
	
	/**
	 * Resets all per-receive state, including quitRequested, so a quit set before a receive starts
	 * is dropped.
	 */
	private void clear() {
		setQuitRequested(false);
		receivedPacket = null;
		setCrcError(false);
		packetReady = false;
		rawData = new byte[0];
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

	public boolean isQuitRequested() {
		return quitRequested;
	}

	public void setQuitRequested(boolean needQuit) {
		this.quitRequested = needQuit;
	}

	protected void onDeviceAddress(String address) {}

	public boolean isAddressValid(String address) {
		return false;
	}

	public abstract boolean openDevice();
	public abstract void close();
	public abstract byte[] read();
	public abstract void write(byte[] data);

	protected abstract void setDeviceAddress(String address);
	protected abstract String getAddress();
	protected abstract boolean isConnected();

	protected abstract void destroy();

	protected boolean audioControl =true;

	protected void setAudioControl(boolean flag){
		this.audioControl=flag;
	}

	protected boolean getAudioControl(){
		return audioControl;
	}

	/**
	 * Hook run when receiveCommandWaitResult2 finishes on its normal and exception paths.
	 */
	protected void onReceiveEnd(){

	}

	/**
	 * receiveCommandWaitResult2 sets this back to true whenever it ends through its own exits.
	 */
	public void setReceiver2(boolean isReceiver){
		Logger.logDebug("setReceiver;;;;;;;;;;;;;;;;;; "+isReceiver);
		this.receiver=isReceiver;
	}

	/**
	 * A true value stops the 0x23 query loop in receiveCommandWaitResult2 before its next query.
	 */
	public void setCancelWait(boolean cancelTradeFlag){
		Logger.logDebug("setCancelWait;;;;;;;;;;;;;;;;;; "+cancelTradeFlag);
		this.cancelTradeFlag=cancelTradeFlag;
	}

	public boolean isReceiver(){
		return receiver;
	}

	protected Set<BluetoothSocket> getConnectedSocketList() { return null; }

	protected void setOpenReceiver(boolean isopenReceiver){

	}

	private byte[] rawData = new byte[0];
	/**
	 * Blocks in the subclass's read(). The raw bytes are kept in rawData for receiveDataRange and
	 * receiveUpgradeData, and even an empty result is wrapped in a Packet.
	 */
	private Packet receivePacket() {
		Logger.logDebug("receivePacket====");
		Packet p = null;
		byte[] b = read();
		rawData = b;
		if (b == null || b.length == 0) {
			Logger.logDebug("receivePacket====b == null");
		}
	    p = new Packet(b);
		return p;
	}
	private void sendBytes(byte[] b) {
	    write(b);
	}

	/**
	 * Clears the writing and updating flags before every write.
	 */
	public void sendCommand(Command dc) {
		setWriting(false);
		setUpdating(false);
		lastCommand = dc;
		sendBytes(dc.getBytes());
	}

	protected void sendData(byte[] paras) {
		setWriting(false);
		setUpdating(false);
		sendBytes(paras);
	}
	boolean sendFlag=false;
	public void setSendFlag(boolean b){
		sendFlag=b;
	}

	/**
	 * Makes exactly one read per task. If it throws, packetReady stays false, so the waiting
	 * caller runs until its timeout.
	 */
	private class ReceiveTask implements Runnable {
		@Override
		public void run() {
			try {
					receivedPacket = receivePacket();
					packetReady = true;
				Logger.logInfo("receivePacketOk====true");
			} catch(Exception e) {
				e.printStackTrace();
				Logger.logDebug("Vpos: receivePacket Exception");
			}
		}
	}
	/**
	 * Returns null on timeout, on quit, on an empty packet or on a CRC failure; crcError tells the
	 * last case apart from the others.
	 */
	private Response receiveCommand(int timeout) {
		Response uc = null;
		clear();
		Thread thread = new Thread(new ReceiveTask());
		thread.start();
		int tie = timeout * 1000;
		while (!packetReady) {
			tie--;
			sleepMs(1);
			if (tie == 0 || isQuitRequested()) {
				Logger.logDebug("[Vpos] receiveCommand: timeout: " + isQuitRequested() + ", tie: " + tie);
				try {
					setQuitRequested(true);
					thread.interrupt();
					thread.join();
				} catch (Exception e) {
					// Reached if the join is interrupted; the reader thread may still be running.
					return uc;
				}
				thread = null;
				Logger.logDebug("--------------receiveCommand-----------");
				return uc;
			}

		}
		if (receivedPacket == null || receivedPacket.getBytes().length == 0) {
			Logger.logDebug("[Vpos] receiveCommand: Packet no content");
			return uc;
		}
		if (receivedPacket.checkCrc()) {
			uc = new Response(receivedPacket);

			setCrcError(false);
		} else {
			Logger.logDebug("Vpos: read packet crc error");
			setCrcError(true);
		}
		return uc;
	}
	/**
	 * Checks bytes the caller already holds with the same tests as receiveCommand, without
	 * touching receivedPacket or starting a thread.
	 */
	protected Response parsePacket(byte[] b) {
		Packet p = null;
		p = new Packet(b);
		Response uc = null;
		if (p == null || p.getBytes().length == 0) {
			return uc;
		}
		if (p.checkCrc()) {
			uc = new Response(p);
			Logger.logDebug("[READ:" + ByteUtils.byteArray2Hex(uc.getData()) + "]");
			setCrcError(false);
		} else {
			Logger.logDebug("Vpos: read packet crc error");
			setCrcError(true);
		}
		return uc;
	}
	/**
	 * Runs in three phases. First a single receive; then a query loop while the reply id is 0x23;
	 * then reassembly while the id is 0x36. On the normal path and after exceptions it ends with
	 * onReceiveEnd and receiver set to true.
	 */
	public Response receiveCommandWaitResult2(int timeout) {
		Response uc = null;
		try {
			uc = receiveCommand(timeout + extraWaitSeconds);
			if (uc == null) {
				Logger.logDebug("[Vpos] receiveCommandWaitResult time out");
				if(uc == null){
					setReceiver2(true);
					onReceiveEnd();
					Logger.logErrorMessage("receiveCommandWaitResult(1)"+"setReceiver(true);");
					return uc;
				}
			}
			setQuitRequested(false);
			
			// Decremented once per loop pass, and each pass also blocks in receiveCommand, so this
			// limits the number of passes rather than the elapsed milliseconds.
			int tie = (timeout + extraWaitSeconds) * 1000;
			Logger.logDebug("主动取消标志 cancelTradeFlag" + cancelTradeFlag);
			// A reply with id 0x23 starts a query: the loop mirrors posListener's executing state
			// into its querying flag, then sends query 0x22 with sub-value 0x0F. Any reply goes
			// back through the loop test, so the loop ends once the id is no longer 0x23.
			while (uc.getCommandId() == 0x23 && !cancelTradeFlag) {
				Logger.logDebug("uc.commandID--查询等待等待中");
				if (posListener.isExecuting()) {
					Logger.logDebug("1620执行中 ， 开始查询");
					posListener.setQuerying(true);
				} else {
					posListener.setQuerying(false);
				}
				tie--;
				sleepMs(1);

				if (tie == 0) {
					uc = null;
					break;
				}

				if (isQuitRequested()) {
					uc = null;
					break;
				}
				
				Command dc = new Command(0x22, 0x00, 0x00, 0x0F);//查询 先查询0F
				sendCommand(dc);
				uc = null;
				// The query reply gets an extra 0xD seconds, e.g. a timeout of 30 waits 48
				// seconds.
				uc = receiveCommand(timeout + 0xD + extraWaitSeconds);
				// This exit returns without calling onReceiveEnd or resetting receiver.
				if(uc == null && posListener.isQueryDisabled()){ //不需要查询 返回err
					return null;
				}
				if (uc != null || cancelTradeFlag) {//查询到结果或者需要取消执行
					continue;
				}
				
				// Reached only when a query got no reply and no cancel is pending. It sends 0x22
				// with sub-value 0x0C, waits 2 seconds, and leaves the loop with whatever arrived.
				dc = new Command(0x22, 0x00, 0x00, 0x0C); //查询c---强制取消本次执行
				sendCommand(dc);
				uc = null;
				uc = receiveCommand(2);
				break;
			}
			// Keeps the command code and sub code of the first part for the rebuilt packet, and
			// copies that part's data into a 20 KiB buffer.
			if (uc != null && uc.getCommandId() == 0x36) {  //拿到了36，就需要组包
				int comdCode = uc.getCommandCode();
				int comdSubCode = uc.getSubCommandCode();
				byte[] paras = new byte[20 * 1024];//拼接
				int index = 0;
				System.arraycopy(uc.copyData(0, uc.length()), 0, paras, index, uc.length());
				index += uc.length();
				
				// 15000 passes, each sleeping 10 ms and also waiting in receiveCommand.
				tie = 15 * 1000;
				while (uc.getCommandId() == 0x36) {
					tie--;
	                sleepMs(10);
	                
	    			if (tie == 0) {
	    				uc = null;
	    				break;
	    			}

					if (isQuitRequested()) {
						uc = null;
						break;
					}
					// Asks for the next part. The reply that ends the loop, whose id is no longer
					// 0x36, is still appended below before the loop test runs.
					Command dc = new Command(0x36, 0x00, 0x00, 0xF);
					sendCommand(dc);
					uc = null;
					uc = receiveCommand(15 + extraWaitSeconds);
					if (uc == null) {
						break;
					}

					//保存后续包数据
					if (index + uc.length() > paras.length)
						paras = Arrays.copyOf(paras, Math.max(index + uc.length(), paras.length * 2));
					System.arraycopy(uc.copyData(0, uc.length()), 0, paras, index, uc.length());
					index += uc.length();
				}

				// When the loop broke on timeout, quit or a missing reply, uc is null and the
				// collected parts are dropped.
				if(uc != null) {
					byte[] ss = new byte[index];
					System.arraycopy(paras, 0, ss, 0, index);
					// Rebuilds one packet with head 0x24, the first part's codes and timeout byte
					// 0x0F, and computes a new CRC over the joined data.
					receivedPacket = new Packet(index);
					receivedPacket.setHead((byte)0x24);
					receivedPacket.setCommandCode((byte)comdCode);
					receivedPacket.setSubCommandCode((byte)comdSubCode);
					receivedPacket.setTimeoutByte((byte)0x0F);

					receivedPacket.setData(ss);
					receivedPacket.buildCrc();
					
					uc = new Response(receivedPacket);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			Logger.logDebug("Vpos: receiveCommandWaitResult Exception");
		}
		onReceiveEnd();

		setReceiver2(true);
		Logger.logErrorMessage("receiveCommandWaitResult(2)");
		return uc;
	}
	/**
	 * Catches InterruptedException, so an interrupt only cuts the current sleep short and the
	 * polling loops keep going.
	 */
	private static void sleepMs(int msec) {
		try {
	    	Thread.sleep(msec);
		} catch (InterruptedException e) {
			Logger.logDebug("Vpos sleepMs: " + e.toString());
			e.printStackTrace();
		}
	}
	/**
	 * Counts down as runUpgradeSteps consumes records; the script is finished when it reaches 0.
	 */
	private int remainingUpgradeLen = 0;//升级包剩余长度
	private byte[] upgradeData = new byte[0]; 	 //升级包数据 除去Bootload头长度的数据
	private int upgradeDataIndex = 0;//升级包当前读取位置
	private int upgradeDataTotal; //升级包数据总长度
	protected QPOSService posListener;
	protected DspFingerPrint fingerPrintListener;

	/**
	 * Skips a 32-byte header, so data must be at least 32 bytes long. It also resets the read
	 * position and progress for a new run.
	 */
	public void setUpgradeData(byte[] data){
		int len=data.length-32;  //升级包减去头数据
		upgradeData=new byte[len];
		System.arraycopy(data, 32, upgradeData, 0, len);
		upgradeDataTotal = len;
		remainingUpgradeLen=len;
		Logger.logDebug("data len:"+remainingUpgradeLen);
		upgradeDataIndex=0;
	}

	/**
	 * Closes the device and clears the address whatever the result, so every upgrade ends
	 * disconnected.
	 */
	protected UpgradeResult upgrade(String deviceAddress,boolean isusbCahr){
		UpgradeResult f=UpgradeResult.FAIL;
				f=runUpgradeSteps(null,0,deviceAddress,isusbCahr);
		close();
		setDeviceAddress("");
		setUpdating(false);
		return f;

	}

	/**
	 * Percent of the script consumed, e.g. index 512 of 2048 gives 25.
	 */
	protected int getUpgradeProgress(){
		if (upgradeDataTotal == 0){
			return 0;
		}
		return (int) (((float)upgradeDataIndex/upgradeDataTotal)*100);
	}
	/**
	 * Same wait as receiveDataRange, but it returns all the bytes read, or an empty array on
	 * timeout or quit.
	 */
	public byte[] receiveUpgradeData(int timeout)//升级验证！
	{

 		byte[] b= new byte[0];
		clear();
		Thread thread = new Thread(new ReceiveTask());
		thread.start();
		int tie = timeout * 1000;
		while (!packetReady) {
			tie--;
			sleepMs(1);
			if (tie == 0 || isQuitRequested()) {
				Logger.logDebug("[Vpos] receiveUpgradeData: timeout");
				LogFileConfig.getInstance().writeLog("[Vpos] receiveUpgradeData: timeout");
				setQuitRequested(true);
				thread.interrupt();
				try {
					thread.join();

				} catch (InterruptedException e) {

				}
				thread = null;
				Logger.logDebug("[Vpos] receiveUpgradeData: timeout end");
				return b;
			}
		}

        return rawData;
	}
	private int updateTime =10;

	public int getUpdateTime(){
		return updateTime;
	}

	public void setUpdateTime(int updatetime){
		updateTime=updatetime;
	}
	/**
	 * Reads records of a 1-byte tag T, a 2-byte length L and L value bytes, and runs one device
	 * action per tag until the script is used up.
	 */
	private UpgradeResult runUpgradeSteps(byte[] pAckFrame, int FrameLen,String address,boolean isusbChar)
	{
		int T;
		int L ;
		byte[] LBytes = new byte[2];
		byte[] V=new byte[0];


		Logger.logWarn("Vpos UpgradeProcess address: " + address);
		do
		{
			// A record header needs 3 bytes.
			if (remainingUpgradeLen < 3)
				return UpgradeResult.FAIL;
//		当前包T
			T=upgradeData[upgradeDataIndex];
//		当前包长度L 两个字节
			LBytes[0]=upgradeData[upgradeDataIndex+1];
			LBytes[1]=upgradeData[upgradeDataIndex+2];
			L=ByteUtils.bytesToInt(LBytes);   //获得当前包的值
			// The value must fit in what follows the header, e.g. 10 bytes remaining and L of 8
			// fails, since only 7 bytes follow.
			if (L < 0 || L > remainingUpgradeLen - 3)
				return UpgradeResult.FAIL;
//		当前包值V
			 V=new byte[L];
			try {
				System.arraycopy(upgradeData,upgradeDataIndex+3,V,0,L );
			} catch (Exception e) {
				if(e instanceof ArrayIndexOutOfBoundsException){
				}
			}
			Logger.logDebug("g_UpgPackDataIndex: "+upgradeDataIndex + "T: " + T+" ,L: "+L+" ," +
					"V: "+ByteUtils.byteArray2Hex(V));

			// Advances before the action runs, so progress includes the record being run.
			upgradeDataIndex = upgradeDataIndex+3+L;
			remainingUpgradeLen -=(3+L);
			Logger.logDebug("开始升级-----------");
			// Tags not listed are consumed with no action.
			switch (T)   //根据不同的T 执行不同的升级命令
			{
				case 0x01:
					Logger.logDebug("升级Waitting Connection ...");
					if(isusbChar)
					LogFileConfig.getInstance().writeLog("升级Waitting Connection ...");
					try{

						// Waits up to 5 seconds for any data; the result is not checked, so a
						// timeout does not fail this step.
						receiveUpgradeData(5);

					} catch(Exception e){
						e.printStackTrace();
						LogFileConfig.getInstance().writeLog("握手断开");
						return UpgradeResult.FAIL;
					}
					break;

				case 0x02:
					Logger.logDebug("休眠"+"Thread.sleep("+ByteUtils.bytesToInt(V)+")");
					try {
						// The value is read as a number of seconds to sleep.
						Thread.sleep(ByteUtils.bytesToInt(V)*1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Logger.logDebug("----------->升级后");
					break;

				case 0x03:
					Logger.logDebug("打开连接open ...");
					if(isusbChar)
					LogFileConfig.getInstance().writeLog("打开连接open ...");
					// Makes up to three open attempts 500 ms apart; over USB it asks for device
					// permission before each attempt. After the third failure USB returns
					// USBRECONNECT and other links return FAIL.
					try {
						if (!isusbChar) {
							Thread.sleep(3 * 1000);
						}else{
							Thread.sleep(500);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					setDeviceAddress(address);
					if(isusbChar){
						posListener.onNeedPermissionDevice();
					}
					boolean f = openDevice();
					Logger.logDebug("+++++++++++++++111111111: open f = " + f);
					if(isusbChar) {
						LogFileConfig.getInstance().writeLog("+++++++++++++++111111111: open f = " + f);
					}
					if(!f){
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if(isusbChar){
							posListener.onNeedPermissionDevice();
						}
						f = openDevice();
						Logger.logDebug("+++++++++++++++222222222: open f = " + f);
						if(isusbChar) {
							LogFileConfig.getInstance().writeLog("+++++++++++++++22222222222: open f = " + f);
						}
						if(!f){
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if(isusbChar){
								posListener.onNeedPermissionDevice();
							}
							f = openDevice();
							Logger.logDebug("+++++++++++++++33333333: open f = " + f);
							if(isusbChar) {
								LogFileConfig.getInstance().writeLog("+++++++++++++++33333333333: open f = " + f);
							}
							if(!f){
								Logger.logWarn("+++++++++++++++4444444: open f = " + f);
								if(isusbChar) {
									LogFileConfig.getInstance().writeLog("+++++++++++++++444444444444: open f = " + f);
								}
								if(isusbChar) {
									LogFileConfig.getInstance().writeLog("device open error");
									return UpgradeResult.USBRECONNECT;
								}
								return UpgradeResult.FAIL;
							}

						}
					}
					break;


				case 0x04:
					Logger.logDebug("关闭连接open ...");
					if(isusbChar)
						LogFileConfig.getInstance().writeLog("关闭连接open ...");
					// Clearing the address matches what upgrade does at the end.
					close();
					setDeviceAddress("");
					break;
				case 0x11:
					// Over USB, every written block and reply is also written to the log file.
					setUpdating(true);
					if (isusbChar){
						try {
							Thread.sleep(2);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}else{
						try {
							Thread.sleep(2);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					write(V);
					if (isusbChar){
						LogFileConfig.getInstance().writeLog("Write: " + ByteUtils.byteArray2Hex(V));
					}

					try {
						byte[] data =receiveUpgradeData(10);  //接收升级回传
						Logger.logDebug("Read: " + ByteUtils.byteArray2Hex(data));
						if (isusbChar){
							LogFileConfig.getInstance().writeLog("Read: " + ByteUtils.byteArray2Hex(data));
						}
						// The reply must be non-empty and have 0 at index 6; any exception while
						// checking it also gives FAIL.
						if(data.length==0||data[6]!=0) { //data[6] 为结果
							Logger.logWarn("0x11升级失败");
							Logger.logWarn("data legth:"+data.length);
							Logger.logWarn("data [6]:"+data[6]);
							if(isusbChar){
								LogFileConfig.getInstance().writeLog("0x11升级失败");}
							return UpgradeResult.FAIL;
						}

					} catch (Exception e) {
						if(isusbChar){
							LogFileConfig.getInstance().writeLog("0x11升级失败"+e.toString());
						}
						Logger.logErrorMessage("Read:"+e.toString());
						return UpgradeResult.FAIL;
							}
					break;
				case 0x12:
					Logger.logDebug("开始升级");
					if(isusbChar)
					LogFileConfig.getInstance().writeLog("开始升级");
					// An empty reply is let through. Otherwise index 3 must be 0x24: 0x27 gives
					// PACKED_ERROR and any other value gives LOWPOWER. A reply shorter than 4
					// bytes throws and gives FAIL.
					setUpdating(false);
					write(V);
					if(isusbChar)
					LogFileConfig.getInstance().writeLog("Write: " + ByteUtils.byteArray2Hex(V));
					try {
						byte[] data =receiveUpgradeData(5);
						Logger.logDebug("Read: " + ByteUtils.byteArray2Hex(data));
						if(isusbChar)
						LogFileConfig.getInstance().writeLog("Read: " + ByteUtils.byteArray2Hex(data));
						if(data.length == 0){
							break;
						}
						if(data[3] != 0x24){
							if(data[3] == 0x27){
								if(isusbChar) {
									LogFileConfig.getInstance().writeLog("包验证错误");
								}
								return UpgradeResult.PACKED_ERROR;
							}
							Logger.logWarn("0x12电量低!");
							return UpgradeResult.LOWPOWER;
						}

					} catch (Exception e) {
						Logger.logWarn("0x12升级失败 ...");
						if(isusbChar) {
							LogFileConfig.getInstance().writeLog(e.toString());
						}
						if(isusbChar)
						LogFileConfig.getInstance().writeLog("0x12升级失败");
						return UpgradeResult.FAIL;
						}
					break;

			}

		} while (remainingUpgradeLen != 0);

		// The loop ends only when the counter is 0, so this branch always returns SUCCESS.
		if (remainingUpgradeLen == 0)  //结束则表示成功
		{
			Logger.logDebug("升级Success!");
			if(isusbChar)
			LogFileConfig.getInstance().writeLog("升级Success!");
			return UpgradeResult.SUCCESS;
		}
		else
		{

			return UpgradeResult.FAIL;
		}

	}

	public void setPosListener(QPOSService listener) {
		this.posListener = listener;
	}
	
	public void setFingerPrintListener(DspFingerPrint listener){
		this.fingerPrintListener = listener;
	}
	
	/**
	 * Starts as AUTO until setBtConnType changes it.
	 */
	protected QPOSService.BTCONNTYPE btConnType = QPOSService.BTCONNTYPE.AUTO;
	
	public void setBtConnType(QPOSService.BTCONNTYPE btConnType) {
		this.btConnType = btConnType;
	}
	
	private boolean dataComplete;
	
	protected void setDataComplete(boolean dataComplate) {
		this.dataComplete = dataComplate;
	}
	
	protected boolean isDataComplete() {
		return dataComplete;
	}
}
