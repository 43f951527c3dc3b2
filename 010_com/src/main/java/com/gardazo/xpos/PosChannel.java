/*
 * Abstract base for a link to a POS device: subclasses supply the transport (open, close, read,
 * write, connect), and this class builds request, reply and firmware-upgrade logic on top.
 * Outgoing commands go through sendCommand or sendData to write(). Each receive clears the shared
 * receive fields, starts a PacketReceiveTask thread that calls read() once, and polls in 1 ms
 * steps until that thread flags a packet, the count runs out or needQuit is set.
 * receiveCommandWaitResult2 then acts on the reply's result code, and upgradeProcess runs a TLV
 * script that loadUpgradeData must have stored before connectDevice is called.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.util.Set;

public abstract class PosChannel
{
	private Context context;
    /**
     * Results of upgradeProcess and connectDevice: PACKED_ERROR and LOWPOWER come from the 0x12
     * step's reply, and USBRECONNECT from three failed opens over USB.
     */
    protected enum UpgradeResult
    {
        SUCCESS, FAIL, LOWPOWER, PACKED_ERROR, AGAIN,USBRECONNECT
    };
  /**
   * When true, ends the 0x23 polling loop in receiveCommandWaitResult2 and skips the 0x0C fallback
   * request sent after an unanswered poll.
   */
  private boolean cancelWait;  
    private boolean usb = false;
    public void setCancelWait(boolean cancelTradeFlag) {
    	PosLogger.logDebug("setCancelWait;;;;;;;;;;;;;;;;;; " + cancelTradeFlag);
    	cancelWait = cancelTradeFlag;
	}
    protected boolean isUsb() {
		return usb;
	}
	protected void setUsb(boolean isUsb) {
		this.usb = isUsb;
	}

    protected Context getContext() {
    	return context;
    }
    
    protected boolean setContext(Context context) {
    	this.context = context;
    	return true;
    }
    
	/**
	 * Default hooks for subclasses: sleep control does nothing, and accept rejects every string.
	 */
	public void setSleepEnabled(boolean b) {
	};

	public boolean accept(String s) {
		return false;
	}
	
	/**
	 * Set true only by the 0x11 upgrade step; sendCommand, sendData, the 0x12 step and
	 * connectDevice clear it.
	 */
	private boolean updating = false;
    protected boolean isUpdate()
    {
        return updating;
    }
    protected void setUpdating(boolean update)
    {
        updating = update;
    }
    
  
	
	/**
	 * Starts true and is set back to true when receiveCommandWaitResult2 ends normally, times out
	 * on its first read or rejects an oversized 0x36 chunk.
	 */
	private boolean receiver = true;
	
	public boolean isReceiver() {
		return receiver;
	}
	
	public void setReceiver2(boolean isReceiver) {
		PosLogger.logDebug("setReceiver;;;;;;;;;;;;;;;;;; " + isReceiver);
		this.receiver = isReceiver;
	}

	/**
	 * The base class keeps no socket list and returns null.
	 */
	protected Set<BluetoothSocket> getConnectedSocketList() {
		return null;
	};

    /**
     * Runs before every new receive thread, so a wait never sees the previous packet, bytes or CRC
     * flag. needQuit is cleared so a cancel left over from an earlier timeout does not end the new
     * wait at once.
     */
    private void clear()
    {
		setNeedQuit(false);
		receivedPacket = null;
		setCrcError(false);
        packetReceived = false;
        receivedBytes = new byte[0];
    }
    
    /**
     * Set by receiveCommand and parsePacket after each decoded packet: true on a CRC failure,
     * false on an accepted frame.
     */
    private boolean crcError = false;
    public boolean isCrcError()
    {
        return crcError;
    }

    public void setCrcError(boolean crcError)
    {
        this.crcError = crcError;
    }
    
    private int timeout = 10;
    public int getTimeout()
    {
        return timeout;
    }
    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }
    /**
     * Cancel flag checked by every wait loop; the loops also set it themselves when their count
     * runs out, and it stays set until the next clear().
     */
    private boolean needQuit = false;
    public boolean isNeedQuit()
    {
        return needQuit;
    }

    public void setNeedQuit(boolean needQuit)
    {
        this.needQuit = needQuit;
        PosLogger.logDebug("setNeedQuit;;;;;;;;;;;;;;;;;; " + needQuit);
    }
    /**
     * Shared between the receive thread, which writes them, and the polling caller, which reads
     * them after packetReceived turns true.
     */
    private boolean packetReceived = false;
    private Packet receivedPacket = null;
	private byte[] receivedBytes = new byte[0];
	/**
	 * When true, receiveCommand accepts a packet whose CRC fails, and 0x54 replies are split into
	 * several frames; cleared when a batch frame carries another result code.
	 */
	protected boolean ledBatchMode;

    /**
     * One read per thread. If receivePacket throws, packetReceived stays false, so the caller
     * keeps waiting until its count runs out or needQuit is set.
     */
    private class PacketReceiveTask implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                // The packet is stored before the flag is raised, so the poller never sees the
                // flag without the packet.
                receivedPacket = receivePacket();
                packetReceived = true;
                PosLogger.logInfo("receivePacketOk111====" + true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                PosLogger.logDebug("Vpos: receivePacket Exception");
            }
        }
    }
    protected void onAddress(String address) {
    }
    
    /**
     * Connection and bonding settings kept for subclasses; no method here reads them.
     */
    private int connectCount = 1;
	private boolean autoBondBeforeConnect = true;
    
    protected int getConnectCount() {
		return connectCount;
	}

	protected void setConnectCount(int connectCount) {
		this.connectCount = connectCount;
	}

	private int bondTime = 20;
	protected int getBondTime() {
		return bondTime;
	}
	protected void setBondTime(int bondTime) {
		this.bondTime = bondTime;
	}
	private boolean needRemoveBond = true;
    protected void setNeedRemoveBond(boolean isNeedRemoveBond) {
    	this.needRemoveBond = isNeedRemoveBond;
    }
    
    protected boolean isNeedRemoveBond() {
		return needRemoveBond;
	}
    
    protected boolean isAutoBondBeforeConnect() {
		return autoBondBeforeConnect;
	}
	protected void setAutoBondBeforeConnect(boolean autoBondBeforeConnect) {
		this.autoBondBeforeConnect = autoBondBeforeConnect;
	}
	/**
	 * read() is called from the receive thread, and what it returns becomes the next packet;
	 * connectTo("") is used here to drop the stored address after a close.
	 */
	public abstract boolean openConnection();

    public abstract void close();
    public abstract byte[] read();
    public abstract void write(byte[] packet);

    protected abstract void connectTo(String address);
    protected abstract String getAddress();
    protected abstract boolean isConnected();
    protected abstract void destroy();

    /**
     * Hook with no body here; receiveCommandWaitResult2 calls it after each 0x55 reply, after
     * single LED reports and before it returns.
     */
    protected void pause() {
    }
   
    protected void setOpenReceiver(boolean flag) {
    }

    private int whatConnectCount = 0;
    
   protected int getWhatConnectCount() {
		return whatConnectCount;
	}
    
    protected void setWhatConnectCount(int whatConnectCount) {
		this.whatConnectCount = whatConnectCount;
	}
    /**
     * Keeps the raw bytes in receivedBytes for receiveData and receiveUpgradeData. A null or empty
     * read is only logged; the bytes still go to Packet.
     */
    private Packet receivePacket()
    {
    		byte[] b = read();
    		receivedBytes=b;
    		
    	
	    	if (b == null || b.length == 0)
			{
				PosLogger.logDebug("receivePacket====b == null");
			}
	    	
		    Packet packet = new Packet(b);
		    PosLogger.logInfo("p == " + packet.getBytes().length);    
		    return packet;
    }
    private boolean writing = false;

    protected boolean isWriting() {
  		return writing;
  	}
    protected void setWriting(boolean isWrite) {
  		this.writing = isWrite;
  	}
    
	private void writePacket(byte[] packet)
    {
             write(packet); 
        	
    }
	
	/**
	 * Both send paths clear the writing and updating flags before writing; only this one records
	 * the command in lastCommand.
	 */
	public void sendCommand(ApduCommand dc)
    {
		setWriting(false);
		setUpdating(false);
        lastCommand = dc;
        writePacket(dc.getBytes()); 
    }
	
	protected void sendData(byte [] data)
    {
		setWriting(false);
		setUpdating(false);
		writePacket(data);
    }

    /**
     * Added to the timeouts in receiveCommandWaitResult2; in loop units 5 means 5000 more polls of
     * at least 1 ms each.
     */
    private int extraDelay = 5;
	private ApduCommand lastCommand = null;
    
    /**
     * Returns null on timeout, cancel, an empty packet or a CRC failure outside batch mode;
     * otherwise wraps the packet in a PosResponse.
     */
    private PosResponse receiveCommand(int timeout_ms)
    {
        PosResponse du = null;
        clear();
        Thread thread = new Thread(new PacketReceiveTask());
        thread.start();
        // Each poll sleeps at least 1 ms, so timeout_ms 20 gives 20000 polls, at least about 20
        // seconds. With timeout_ms of 0 or less the count goes below zero at once and never equals
        // zero, so only needQuit ends the wait.
        int tie = timeout_ms*1000;
        PosLogger.logInfo("receivePacketOk===="+packetReceived);
        while (packetReceived != true)
        {
        	PosLogger.logInfo("receivePacketOk====" + false);
            tie--;
            sleepMs(1);
            if (tie == 0 || isNeedQuit() == true)
            {
                PosLogger.logDebug("[Vpos] receiveCommand: timeout: " + isNeedQuit() + ", tie: " + tie);
                setNeedQuit(true);
                try
                {
                    // join waits for the reader thread to end, so this return happens only once
                    // that thread has finished.
                    thread.interrupt();
					thread.join();
				} catch (Exception e) {
					e.printStackTrace();
					return du;
    			}
                thread = null;
				PosLogger.logDebug("--------------receiveCommand-----------");
                return du;
            }

        }
			
			if (receivedPacket == null || receivedPacket.getBytes().length == 0)
			{
				PosLogger.logDebug("[Vpos] receiveCommand: Packet no content = " + receivedPacket.getBytes().length);
				return du;
			}
			// In LED batch mode a CRC failure is let through, because the packet may hold several
			// concatenated frames that are split later.
			if ((receivedPacket.isCrcValid() == false) && (ledBatchMode == false))// received crc error
			{
				PosLogger.logDebug("Vpos: read packet crc error");
				setCrcError(true);
			}
			else {// received right frame
				du = new PosResponse(receivedPacket);
				setCrcError(false);
			}
			return du;
    }
    
    
    
    /**
     * Decodes bytes the caller has already read. Unlike receiveCommand it makes no batch-mode
     * exception, so any CRC failure yields null, and accepted frames are logged in hex.
     */
    protected PosResponse parsePacket(byte [] buff)
    {
    	   PosResponse du = null;
	    	Packet receivedPacket = new Packet(buff);
	    	if (receivedPacket == null || receivedPacket.getBytes().length == 0)
			{
				return du;
			}
			if (receivedPacket.isCrcValid() == true)  // received right frame
			{
				du = new PosResponse(receivedPacket);
				PosLogger.logDebug("[READ:" + ByteUtil.byteArray2Hex(du.getPacketBytes()) + "]");
				setCrcError(false);
			}
			else {// received crc error
				PosLogger.logDebug("Vpos: read packet crc error");
				setCrcError(true);
			}

    	return du;
    }

	/**
	 * Switches all four LEDs only when all are in the opposite state; with mixed states nothing
	 * changes.
	 */
	private void isShowAllLed(boolean isShow) {
        if (possevice.getLedPanel() != null) {
      	  if (isShow) {
      		  if (possevice.getLedPanel().isAllLedHide()) {
      			  possevice.getLedPanel().showBlue(true);
          		  possevice.getLedPanel().showYellow(true);
          		  possevice.getLedPanel().showGreen(true);
          		  possevice.getLedPanel().showRed(true);
      		  }
			}else {
				if (possevice.getLedPanel().isAllLedShow()) {
					possevice.getLedPanel().showBlue(false);
		      		  possevice.getLedPanel().showYellow(false);
		      		  possevice.getLedPanel().showGreen(false);
		      		  possevice.getLedPanel().showRed(false);
				}
			}
  		  
        }
	}
	/**
	 * Status "00" turns an LED off and any other status turns it on; colors are the codes 01 blue,
	 * 02 red, 04 yellow, 08 green and 0F for all four. For example status "01" with color "04"
	 * shows yellow unless it is already shown. Blue calls onBlueLedOn on every on-report, even
	 * when already lit; unknown colors are ignored.
	 */
	private void updateLed(String status,String color) {
		if (status.equals("00")) {
			switch (color) {
    		case "01":
    			possevice.getLedPanel().showBlue(false);
    			break;
    		case "02":// red
    			possevice.getLedPanel().showRed(false);
    			break;
    		case "04":
    			possevice.getLedPanel().showYellow(false);
    			break;
    		case "08":
    			possevice.getLedPanel().showGreen(false);
    			break;
    		case "0F":
    			isShowAllLed(false);
    			break;
				default:
					break;
    		}
		}else {
			switch (color) {
    		case "01":
    			possevice.onBlueLedOn();
    			if (!possevice.getLedPanel().isBlueLedShow()) {
    				possevice.getLedPanel().showBlue(true);
    			}
    			break;
    		case "02":// red
    			if (!possevice.getLedPanel().isRedLedShow()) {
    				possevice.getLedPanel().showRed(true);
    			}
    			break;
    		case "04":
    			if (!possevice.getLedPanel().isYellowLedShow()) {
    				possevice.getLedPanel().showYellow(true);
    			}
    			break;
    		case "08":
    			if (!possevice.getLedPanel().isGreenLedShow()) {
    				possevice.getLedPanel().showGreen(true);
    			}
    			break;
    		case "0F":
    			if (possevice.getLedPanel().isAllLedHide()) {
    				isShowAllLed(true);
    			}
    			break;
				default:
					break;
    		}
        }
	}
    
    /**
     * Must be set through setPosService before receiveCommandWaitResult2 or a USB upgrade runs,
     * since both call it.
     */
    protected QPOSService possevice;

    
    /**
     * Reads one reply, then handles result codes in a fixed order: 0x23 polling, 0x55 re-reads,
     * 0x54 LED reports, then 0x36 chunk joining. Any exception is logged and du is returned as it
     * stood when the exception was thrown.
     */
    public PosResponse receiveCommandWaitResult2(int timeout_ms) {
 	   PosResponse du = null;
 	   int tie = 0;
 	   try {
 		   du = receiveCommand(timeout_ms + extraDelay);
 		   if (du != null) {
 	         PosLogger.logDebug("uc: " + ByteUtil.byteArray2Hex(du.getPacketBytes()));
 		   }
 	           if (du == null) {
 	    	       PosLogger.logDebug("[Vpos] receiveCommandWaitResult time out");
 	          	   if (du == null) {
 	          		setReceiver2(true);
 	          		pause();
 	          		PosLogger.logErrorMessage("receiveCommandWaitResult(1)" + "setReceiver(true);");
 					return du;
 				   } 
 	           }
               // Clears any cancel raised during the first read, so the polling below starts
               // fresh.
               setNeedQuit(false);
               
         	 // For timeout_ms 30 this is (30 + 5) * 1000 = 35000. It is decremented once per
         	 // round, and each round also includes a full receive, so the limit counts rounds
         	 // rather than milliseconds.
         	 tie = (timeout_ms + extraDelay) * 1000;
               // While the device answers 0x23, each round sends command 0x22 with sub-code 0x0F
               // and waits timeout_ms + 13 + extraDelay for the next reply; the device's wait
               // timeout sets needQuit, which ends the loop in the next round.
               while ( du.getResultCode() == 0x23 && !cancelWait) {
	           		
            	   if (possevice.isWaitTimeout()) {
					setNeedQuit(true);
				}     
            	   		  if (possevice.isBusy()) {
            	   			 possevice.setBusy(true);
						}else {
							possevice.setBusy(false);
						}
	           		 tie--;	
	                 sleepMs(1);
	        	
	                 if (tie == 0){
	           			 du = null;// Wait Timeout
	           			break;
	           		 }
	           		 if (isNeedQuit()) {
	           			 du = null;
		           		 break;
					}
	           		 PosLogger.logInfo("11111111");
                    ApduCommand dc = new ApduCommand(0x22, 0x00, 0x00, 0x0F);
          			sendCommand(dc);
          			du = null;
          			du = receiveCommand(timeout_ms+13 + extraDelay);
          			if (du == null) {
          				if (possevice.isWaitTimeout()) {
          					return du;
          				}
          			}
          			// If no reply came and the wait was not cancelled, sends 0x22 with sub-code
          			// 0x0C, takes whatever arrives within 2, and leaves the loop.
          			if (du == null && !cancelWait) {
          				dc = new ApduCommand(0x22, 0x00, 0x00, 0x0C);
    	           		sendCommand(dc);
    	           		du = null;
    	           		du = receiveCommand(2);
    	           		break;
          			}
	           	 
  			}
               // Each 0x55 reply is followed by pause and another read, with nothing sent in
               // between.
               for (; du.getResultCode() == 0x55; du = receiveCommand(timeout_ms + 13 + extraDelay)) {
            	   PosLogger.logInfo("this is 0x55");
            	   pause();
               }

 	   while (du.getResultCode() == 0x54)
        {
 		   // Batch mode: the hex dump, which must start with "4D", holds frames one after another,
 		   // each 'M' (0x4D), a two-byte length and that many bytes after its first four. It is cut
 		   // at each frame's length, so each item is one frame without its leading "4D". Items of
 		   // 12 hex chars or fewer are ignored.
 		   String hex = ByteUtil.byteArray2Hex(du.getPacketBytes());
 		   java.util.List<String> frames = new java.util.ArrayList<String>();
 		   // Example: hex "4D0004AABBCCDDEE" has a length of 4, so end = 0 + 8 + 4 * 2 = 16 and
 		   // the item is "0004AABBCCDDEE", 14 chars. The loop stops when fewer than 6 chars remain
 		   // or the next frame does not start with "4D"; Math.min cuts a frame that runs past the
 		   // dump's end.
 		   for (int at = 0; at + 6 <= hex.length() && hex.startsWith("4D", at); ) {
 			   int end = Math.min(hex.length(), at + 8 + Integer.parseInt(hex.substring(at + 2, at + 6), 16) * 2);
 			   frames.add(hex.substring(at + 2, end));
 			   at = end;
 		   }
 		   String[] sss = frames.toArray(new String[0]);
 		   String color = "";
 		   String status="";
 		  PosLogger.logInfo("sss== " + sss.length);
 		   // Splitting applies only in batch mode with more than one frame; otherwise the reply is
 		   // a single report whose data byte 0 is the color and byte 1 is the status.
 		   if (ledBatchMode && sss.length > 1 && ByteUtil.byteArray2Hex(du.getPacketBytes()).startsWith("4D")) {
 			   for (String item : sss) {
 				   if (item.length() > 12) {
 					   // The byte after the two length bytes is read as the frame's result code.
 					   byte[] ledByte = ByteUtil.hexStringToBytes(item.substring(4, 6));
 					  du.setResultCode(ledByte[0]);
 					 if (du.getResultCode() == 0x54) {
 						 // Color is the third-last byte and status the second-last, and the last
 						 // byte is skipped; an item ending "080100" turns green on.
 						 color = item.substring(item.length() - 6, item.length() - 4);
	 		  			status = item.substring(item.length() - 4, item.length() - 2);
	 		  			PosLogger.logInfo("ledColor = " + color + " ledStatus = " + status);
	 	            	updateLed(status, color);
 						PosLogger.logWarning("led us all= " + ByteUtil.byteArray2Hex(du.getPacketBytes()));
 					} else {
 						// A frame with another result code gets its "4D" back, is rebuilt as the
 						// current response and ends batch mode.
 						Packet receivedPacket = new Packet(ByteUtil.hexStringToBytes("4D" + item));
 						du = new PosResponse(receivedPacket);
 						 PosLogger.logWarning("led us last= " + ByteUtil.byteArray2Hex(du.getPacketBytes()));
 						 ledBatchMode = false;
 					}
 					   
 					   // This count continues from the 0x23 loop, or from its start value if that
 					   // loop did not run; each frame longer than 12 chars costs one.
 					   tie--;	
 	                 sleepMs(1);
 	        	
 	                 if (tie == 0){
 	           			 du = null;// Wait Timeout
 	           			isShowAllLed(false);
 	           			break;
 	           		 }
 				   }
 			   }
 			   // If every frame was an LED report, batch mode is still on and the next packet is
 			   // read with timeout 50.
 			   if (du != null && ledBatchMode) {
 				   du = receiveCommand(50);
 			   }
			} else {
				 color = ByteUtil.byteArray2Hex(du.getData(0, 1));
				 status = ByteUtil.byteArray2Hex(du.getData(1, 1));
				 updateLed(status, color);
				 PosLogger.logInfo("go in to the led");   
				 du = receiveCommand(50);
				 pause();
				 PosLogger.logWarning("led us = " + ByteUtil.byteArray2Hex(du.getPacketBytes()));
			}
 		   // A 0x55 after the LED reports triggers one more read with 15 + extraDelay.
 		   if (du.getResultCode() == 0x55) {
 			  pause();
 			  du = receiveCommand(15+extraDelay);
 		   }
        }                   

        // Joins a reply split into 0x36 chunks: after each chunk it asks for the next with 0x36
        // and sub-code 0x0F, up to 20480 bytes in all. The data of the final, non-0x36 reply is
        // appended as well, so chunks of 1000, 1000 and 300 give index 2300.
        if (du != null && du.getResultCode() == 0x36) {
			int tag1 = du.getCommandCode(); 
			int tag2 = du.getSubCommandCode();
			byte[] tempData = new byte[20480];
			int index = 0;
			if (du.length() < 0 || du.length() > tempData.length) {
				PosLogger.logDebug("Vpos: receiveCommandWaitResult data too long");
				du = null;
				pause();
				setReceiver2(true);
				return du;
			}
			System.arraycopy(du.getData(0, du.length()), 0, tempData, index,
					du.length());
			index += du.length();
			// 15000 rounds, each sleeping 10 ms plus a receive.
			tie = 15 * 1000;
			while (du.getResultCode() == 0x36) {
				tie--;
				sleepMs(10);
				if (tie == 0 || isNeedQuit() == true) {
					du = null;
					break;
				}
				ApduCommand dc = new ApduCommand(0x36, 0x00, 0x00, 0x0F);
				sendCommand(dc);
				du = null;
				du =  receiveCommand(15+extraDelay);
				if (du == null) {
					break;
				}
				// Keeps each copy inside tempData; a chunk larger than the space left ends the
				// loop with null.
				if (du.length() < 0 || du.length() > tempData.length - index) {
					PosLogger.logDebug("Vpos: receiveCommandWaitResult data too long");
					du = null;
					break;
				}
				System.arraycopy(du.getData(0, du.length()), 0, tempData, index,
						du.length());
				index += du.length();
			}
			// The joined data is rebuilt as one packet with start byte 0x24, the first reply's
			// command and sub-command codes, timeout 0x0F and a new CRC.
			if (du != null) {
				byte[] packetBuff = new byte[index];
				System.arraycopy(tempData, 0, packetBuff, 0, index);
				receivedPacket = new Packet(index);
				receivedPacket.setStartByte((byte) 0x24);
				receivedPacket.setCommandCode((byte) tag1);
				receivedPacket.setSubCommandCode((byte) tag2);
				receivedPacket.setTimeoutValue((byte) 0x0F);
				receivedPacket.setData(packetBuff);
				receivedPacket.updateCrc();

				du = new PosResponse(receivedPacket);
			}
        }
 	    } catch (Exception e) {
 		   e.printStackTrace();
 		   PosLogger.logDebug("Vpos: receiveCommandWaitResult Exception");
 	   }
 	   pause();
 	   setReceiver2(true);
 	   PosLogger.logErrorMessage("receiveCommandWaitResult(2)");
        return du;
    }

    /**
     * Catching InterruptedException clears the thread's interrupt status, so callers' loops go on
     * after an interrupt.
     */
    private static void sleepMs(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
        	PosLogger.logDebug("Vpos sleepMs: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * remainingLength counts script bytes not yet consumed; g_UpgPackDataIndex is the read
     * position, and getUpgradeProgress compares it with upgradeTotal.
     */
    private int remainingLength = 0;
    
    private byte[] g_UpgPackData = new byte[0];
    private int g_UpgPackDataIndex = 0;

    /**
     * Input must be at least 32 bytes long, or the array size is negative and new byte[] throws. A
     * 1056-byte input stores 1024 bytes and resets the read position to 0.
     */
    public void loadUpgradeData(byte [] upgData)
    {
        int size = upgData.length;
        // the first 32 bytes are skipped
        int upgDataSize = size - 32;
        g_UpgPackData = new byte[upgDataSize];
        System.arraycopy(upgData, 32, g_UpgPackData, 0, upgDataSize);
        upgradeTotal = upgDataSize;
        remainingLength = upgDataSize;
        PosLogger.logDebug("data len:"+remainingLength);
        g_UpgPackDataIndex = 0;
    }
    
    /**
     * Resets delayDone so the one-time delay runs once per call, runs the script from the current
     * position, then closes and clears the address whatever the result.
     */
    protected UpgradeResult connectDevice(String address,boolean isusbCahr) {
    	UpgradeResult result = UpgradeResult.FAIL;
    	delayDone = false;
    	result = upgradeProcess(null, 0,address,isusbCahr);
        close();
        connectTo("");
        setUpdating(false);
        return result;
    }
    private int upgradeTotal;
    protected int getUpgradeProgress()
    {
        // For 512 of 1024 bytes read this gives 50; it is 0 before any data is loaded.
        if (upgradeTotal == 0)
            return 0;
        else
            return (int)(((float)g_UpgPackDataIndex) / (float) upgradeTotal * 100);
    }
    
    /**
     * Same wait as receiveCommand but returns the raw bytes, or an empty array on timeout or
     * cancel, when needQuit is left set until the next clear().
     */
    public byte[] receiveUpgradeData(int timeout_ms)
    {
        byte[] r = new byte[0];
        clear();
        Thread thread = new Thread(new PacketReceiveTask());
        thread.start();
        int tie = timeout_ms*1000;
        while (packetReceived != true)
        {
            tie--;
            sleepMs(1);
            if (tie == 0 || isNeedQuit() == true)
            {
                PosLogger.logDebug("[Vpos] receiveUpgradeData: timeout");
                setNeedQuit(true);
                thread.interrupt();
                try
                {
                    thread.join();
                }
                catch (InterruptedException e)
                {
                	
            	}
               
                thread = null;
				PosLogger.logDebug("[Vpos] receiveUpgradeData: timeout end");
                return r;
            }

        }
       
        return receivedBytes;
        
    }
    private int updateTime = 10;
    public int getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(int updateTime) {
		this.updateTime = updateTime;
	}

    // Walks the loaded upgrade data as TLV records and executes each step
    private UpgradeResult upgradeProcess(byte [] pAckFrame, int FrameLen,String address,boolean isusbCahr)
    {
        byte [] value = new byte[0];
        PosLogger.logWarning("Vpos UpgradeProcess address: "+address);
        // Each record is a tag byte, a two-byte length decoded by ByteUtil.bytesToInt, and that
        // many value bytes; a record with length 2 moves the index by 5.
        do
        {
            // A tag and a length must remain, and the value must fit in the data left, or the run
            // fails.
            if (g_UpgPackDataIndex < 0 || g_UpgPackData.length - g_UpgPackDataIndex < 3) {
                PosLogger.logWarning("Vpos UpgradeProcess: invalid data length");
                return UpgradeResult.FAIL;
            }
            // The tag is a signed byte, so tags above 0x7F become negative and match no case.
            int tag = g_UpgPackData[g_UpgPackDataIndex];
            byte[] lengthBuff = new byte[2];
            lengthBuff[0] = g_UpgPackData[g_UpgPackDataIndex+1];
            lengthBuff[1] = g_UpgPackData[g_UpgPackDataIndex+2];
            int len = ByteUtil.bytesToInt(lengthBuff);
            if (len < 0 || len > g_UpgPackData.length - g_UpgPackDataIndex - 3) {
                PosLogger.logWarning("Vpos UpgradeProcess: invalid data length");
                return UpgradeResult.FAIL;
            }
            value = new byte[len];
            try
            {
                System.arraycopy(g_UpgPackData, g_UpgPackDataIndex+3, value, 0, value.length);
            }
            catch (Exception e)
            {
            	if (e instanceof ArrayIndexOutOfBoundsException) {
            	
            	}
            }
            PosLogger.logDebug("g_UpgPackDataIndex: " + g_UpgPackDataIndex + "T: "+tag +" ,"+ "L: "+ len + " ,"+ "V: "+ByteUtil.byteArray2Hex(value));
            
            // Index and remainingLength move together, so remainingLength reaches exactly 0 after
            // the last record, which ends the loop.
            g_UpgPackDataIndex += len + 3;
            remainingLength -= len + 3;
            PosLogger.logDebug("开始升级-----------");
            switch (tag)
            {
            	// Waits once with timeout 5 and ignores what arrives.
            	case T_UPG_WAIT_CONNECT:
            		PosLogger.logDebug("升级Waitting Connection ...");
            		try {
            			receiveUpgradeData(5);
            			break;
            		} catch (Exception e) {
            			return UpgradeResult.FAIL;
            		}

            	// Writes the value and needs a non-empty reply whose byte 6 is 0, or the run
            	// fails; on a non-USB link the first such record of a run also sleeps delaySeconds
            	// before writing.
            	case T_UPGRADE:
		        		setUpdating(true);
		        		if (isusbCahr) {
							
		        			try {
								Thread.sleep(2);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}else {
							try {
								Thread.sleep(2);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (!delayDone) {
								try {
									delayDone = true;
									Thread.sleep(delaySeconds*1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
		        		write(value);
		        		byte[] data;
						try {
							data = receiveUpgradeData(50);
							PosLogger.logDebug(" 0x11Read: " + ByteUtil.byteArray2Hex(data));
			        		if (data.length == 0 || data[6] != 0)
			    	        {
			        			PosLogger.logWarning("0x11升级失败");
			        			PosLogger.logWarning("data legth:"+data.length);
			        			PosLogger.logWarning("data [6]:"+data[6]);
			    	            return UpgradeResult.FAIL;
			    	        }
						} catch (Exception e) {
							PosLogger.logErrorMessage(" 0x11Read ex: " + e.toString());
			    			return UpgradeResult.FAIL;
						}	
		        		break;
		        		
		        // Reply byte 3 of 0x24, or an empty reply, lets the run continue; 0x27 gives
		        // PACKED_ERROR and any other value LOWPOWER.
		        case T_START_UPGRADE:
		        	PosLogger.logDebug("开始升级");
		        	setUpdating(false);
		        	write(value);
	        		try
	        		{
	        			byte [] readata = receiveUpgradeData(5);
		        		PosLogger.logDebug(" 12Read: " + ByteUtil.byteArray2Hex(readata));
	        			if (readata.length == 0 || readata[3] == (byte) 0x24)
		    	        {
		    	            
		    	        }else if (readata[3] == (byte) 0x27)
		    	        {
		    	            return UpgradeResult.PACKED_ERROR;
		    	        }
		    	        else
		    	        {
		    	        	PosLogger.logWarning("0x12电量低!");
		    	            return UpgradeResult.LOWPOWER;
		    	        }
	        		} catch (Exception e) {
	        			
	        			PosLogger.logWarning("0x12升级失败 ...");
	        			return UpgradeResult.FAIL;
	        		}
		        	
	        		break;
		        // The value is read as a number of seconds to sleep.
		        case T_UPG_DELAY:
		        	PosLogger.logDebug("休眠Thread.sleep(" + ByteUtil.bytesToInt(value) + ")");
		        	try
		        	{
		        		Thread.sleep(ByteUtil.bytesToInt(value) * 1000);
		        	}
		        	catch (InterruptedException e)
		        	{
		        		
		        	}
		        	
		        	PosLogger.logDebug("----------->升级后");
		        	break;
		       
		        // Waits 3 s on Bluetooth or 200 ms on USB, then tries openConnection up to three
		        // times 500 ms apart, calling prepareUsb before each USB attempt. If all three
		        // fail, USB gives USBRECONNECT and any other link FAIL.
		        case T_UPG_OPEN:  
		        	PosLogger.logDebug("打开连接open ...");
		        	
		        		try {
		        			if (!isusbCahr) {
        						Thread.sleep(3000);
        					} else {
								Thread.sleep(200);
        					}
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
		        		
		        		 connectTo(address);
        				if (isusbCahr) {
        					possevice.prepareUsb();
        				}
        				boolean f;
	        			f = openConnection();
	        			PosLogger.logDebug("+++++++++++++++111111111: open f = " + f);
	        			if (!f){
	        				try {
	        					Thread.sleep(500);
	        				} catch (InterruptedException e1) {
	        					e1.printStackTrace();
	        				}
	        				if (isusbCahr) {
	        					possevice.prepareUsb();
	        				}
	        				f = openConnection();
	        				PosLogger.logDebug("+++++++++++++++222222222: open f = " + f);
	        				if (!f) {
								try {
									Thread.sleep(500);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								if (isusbCahr) {
									possevice.prepareUsb();
								}
								f = openConnection();
								PosLogger.logDebug("+++++++++++++++33333333: open f = " + f);
								if (!f) {
									PosLogger.logWarning("+++++++++++++++4444444: open f = " + f);
									if (isusbCahr) {
										return UpgradeResult.USBRECONNECT;
									} else {
										return UpgradeResult.FAIL;
									}
								}
							}
	        			}
		        	
		        	break;
		        	
		        case T_UPG_CLOSE:
		        	PosLogger.logDebug("关闭连接open ...");
		        		close();
		        		connectTo("");
		        	break;

		        // Unknown tags are skipped once the index has moved past them.
		        default:
		        	break;
            }
        } while (remainingLength != 0);

        if (remainingLength == 0) {
			PosLogger.logDebug("升级Success!");
			return UpgradeResult.SUCCESS;
		}else {
			return UpgradeResult.FAIL;
		}
    }
    
    /**
     * Script tags handled by upgradeProcess.
     */
    private static final int T_UPGRADE = 0x11;
    private static final int T_START_UPGRADE = 0x12;
    
    private static final int T_UPG_WAIT_CONNECT = 0x01;
    private static final int T_UPG_DELAY = 0x02;//延迟
	private static final int T_UPG_OPEN = 0x03;//连接
	private static final int T_UPG_CLOSE  = 0x04;
	
    protected DspFingerPrint fingerPrint;
    
    public void setPosService(QPOSService possevice2) {
		this.possevice=possevice2;
	}
    public void setFingerPrint(DspFingerPrint fingerPrint) {
		this.fingerPrint=fingerPrint;
	}
    
    protected QPOSService.BTCONNTYPE btConnType = QPOSService.BTCONNTYPE.AUTO;
  	
  	public void setBtConnType(QPOSService.BTCONNTYPE connType) {
  		btConnType = connType;
  	}

	protected boolean audioControl = true;

	protected void setAudioControl(boolean audioControl) {
		this.audioControl = audioControl;
	}
	protected boolean getAudioControl() {
		return this.audioControl;
	}

	/**
	 * Same wait as receiveUpgradeData, but returns len bytes from start, cut to what was received:
	 * with 10 bytes, start 4 and len 10, len becomes 6. On timeout or cancel it returns an empty
	 * array.
	 */
	protected byte[] receiveData(int timeout_ms, int start, int len)
    {
        byte[] r = new byte[0];
        clear();
        Thread thread = new Thread(new PacketReceiveTask());
        thread.start();
        int tie = timeout_ms*1000;
        while (packetReceived != true)
        {
            tie--;
            sleepMs(1);
            if (tie == 0 || isNeedQuit() == true)
            {
                PosLogger.logDebug("[Vpos] receiveUpgradeData: timeout");
                setNeedQuit(true);
                thread.interrupt();
                try
                {
                    thread.join();
                }
                catch (InterruptedException e)
                {
                	e.printStackTrace();
            	}
               
                thread = null;
				PosLogger.logDebug("[Vpos] receiveUpgradeData: timeout end");
                return r;
            }

        }
       
        if (start + len > receivedBytes.length) {
        	len =receivedBytes.length - start;
		}
        byte[] data =new byte[len];
        System.arraycopy(receivedBytes, start, data, 0, len);
        return data;
        
    }
    /**
     * The one-time delay taken before the first 0x11 write on a non-USB link; with the default of
     * 0 seconds it adds no wait.
     */
    private boolean delayDone = false;
    private int delaySeconds = 0;
	void setDelaySeconds(int delaySeconds) {
		this.delaySeconds = delaySeconds;
	}
	
}
