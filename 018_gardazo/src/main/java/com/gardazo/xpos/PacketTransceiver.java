package com.gardazo.xpos;

/**
 * 该类用于发送和接收报文
 */
public abstract class PacketTransceiver {
	private static final int DEFAULT = 0x00;
	private static final int CODE_1 = 0x01;
	private static final int CODE_32 = 32;
	private static final int CODE_33 = 33;
	private static final int CODE_34 = 34;
	private static final int CODE_35 = 35;
	private static final int CODE_36 = 36;
	private static final int TIME_OUT = 37;
	private static final int CODE_38 = 38;
	private static final int CODE_39 = 39;
	private static final int CODE_40 = 40;
	private static final int CODE_41 = 41;
	private volatile boolean receivePacketOk = false;
	private boolean crcError = false;
	private volatile boolean needQuit = false;
	/**
	 * These seconds are added to the caller's delay for the first wait and for each 0x22 retry.
	 */
	private int extraTimeoutSeconds = 5 ;
	private int timeout = 10;
	private volatile Packet receivedPacket = null;

	/**
	 * Resets the receive state.
	 */
	private void clear() {
		setNeedQuit(false);
		receivedPacket = null;
		setCrcError(false);
		receivePacketOk = false;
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
	
	public abstract boolean connect(String deviceName);

	public abstract void close();

	public abstract byte[] read();

	//To be overridden by subclass
	public abstract void write(byte[] arr);

	/**
	 * read packet
	 */
	private Packet readPacket() {
		byte[] bytes = read();
		Packet packet = new Packet(bytes);
		return packet;
	}

	/**
	 * send bytes
	 */
	private void writeBytes(byte[] bytes) {
		write(bytes);
	}

	/**
	 * Get command packet bytes and call the write function
	 * @param cmd CommandPacket
	 */
	public void send(CommandPacket cmd) {
		
		writeBytes(cmd.getBytes());
	}

	/**
	 * receivePacketOk is set only when read returns normally. If read throws, the polling loop in
	 * receiveCommand runs until it times out.
	 */
	private class ReceiveTask implements Runnable {
		@Override
		public void run() {
			System.out.println("run========");
			try {
				receivedPacket = readPacket();
				receivePacketOk = true;
				System.out.println("p" + receivedPacket + " receivePacketOk:" + receivePacketOk);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Receives a packet on a worker thread and performs the CRC check.
	 * Returns null on timeout (delay seconds), on quit request or on CRC error.
	 */
	private ResponsePacket receiveCommand(int delay) {
		System.out.println("receiveCommand");
		ResponsePacket s = null;
		clear();
		Thread thread = new Thread(new ReceiveTask());
		thread.start();
		// The delay becomes one count per 1 ms sleep, so a delay of 15 gives 15,000. With a delay
		// of 0, tie goes to -1 and never reaches 0, so only a packet or a quit request ends the
		// wait.
		int tie = delay * 1000;
		while (true) {
			if (receivePacketOk ) {
				break;
			}
			--tie;
			sleepMillis(1); 
			if (tie == 0 || isNeedQuit()) {
				System.out.println("[Vpos] receiveCommand: timeout: " + isNeedQuit() + ", tie: " + tie);
				// Setting needQuit lets read implementations that poll isNeedQuit return, so that
				// join does not hang.
				setNeedQuit(true);
				thread.interrupt();
				try {
					thread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				thread = null;
				System.out.println("--------------receiveCommand-----------");
				return s;
			}
		}
		if (s==null) {
			// An empty read returns null with crcError still false from clear().
			if (receivedPacket == null || receivedPacket.getBytes().length == 0) {
				System.out.println("pppp");
					return s;
			}
			if (receivedPacket.checkCrc()) {
				s= new ResponsePacket(receivedPacket);
				setCrcError(false);
			} else {
				setCrcError(true);
			}
		}
		System.out.println("uc:" + s);
		return s;
	}

	/**
	 * Receive response
	 * Used to handle time-out retries and concatenate segments
	 */
	public ResponsePacket  receiveResponse(int delay) {
		System.out.println("receiveCommandWaitResult" + delay);
		ResponsePacket result = null;
		try {
			result = receiveCommand(delay + extraTimeoutSeconds);
			
			if (result==null&&result==null) {
				return result;
			}
			setNeedQuit(false);
			int tie = (delay + extraTimeoutSeconds)*1000;
			// A command that needs to be queried periodically to respond to results with a status of 35 specifies an automatic retry query policy
			while ((result.getStatus() == 0x23)) {
				--tie;
				sleepMillis(1);
				if (tie == 0) {
					result=null; 
					break;
				}
				if (isNeedQuit()) {
					result=null; 
					break;
				}
				CommandPacket cmd= new CommandPacket((byte)0x22, (byte)0x00, (byte)0x00, (byte)15);
				send(cmd);
				result=null; 
				result = receiveCommand(extraTimeoutSeconds+13); 
				if (result!=null) {
					continue;
				}
				cmd= new CommandPacket((byte)0x22, (byte)0x00, (byte)0x00, (byte)2);
				send(cmd);
				result = null;
				result = receiveCommand(2); 
				break;
			}
			
			// The pipeline responds to state 54 to begin the concatenation process
			if (result!= null) {
				if (result.getStatus() == 0x36) {
					int comdCode = result.getCommandCode();
					int comdSubCode = result.getSubCommandCode();
					// Segments are gathered into a 20 KB buffer that grows as needed.
					byte[] paras = new byte[20*1024];
					int index = 0;
					if (result.length() > paras.length) {
						paras = java.util.Arrays.copyOf(paras, result.length());
					}
					System.arraycopy(result.subBytes(0, result.length()), 0, paras, index, result.length());
					index += result.length();
					System.out.println("Vpos: read>>: " + Util.byteArray2Hex(result.subBytes(0, result.length())));
				
					// tie drops once per segment round, so this limits the number of rounds rather
					// than the elapsed time.
					tie = 15*1000;
					// A command that needs to be queried periodically to respond to results with a status of 54 specifies an automatic retry query policy
					while (result.getStatus() == 0x36) {
						--tie;
						sleepMillis(1);
						if (tie == 0) {
							result=null;
							break;
						}
						if (isNeedQuit()) {
							result=null; 
							break;
						}
						// Each further segment is requested with command 0x36 and timeout 15, and
						// the wait for it is 20 seconds.
						CommandPacket cmd= new CommandPacket((byte)0x36, (byte)0x00, (byte)0x00, (byte)15);
						send(cmd);
						result = null; 
						result =receiveCommand(15 + extraTimeoutSeconds);
						if (result!= null) {
							if (result.length() > paras.length - index) {
								paras = java.util.Arrays.copyOf(paras, Math.max(index + result.length(), paras.length * 2));
							}
							System.arraycopy(result.subBytes(0, result.length()), 0, paras, index, result.length());
							index += result.length();
						} else {
							break;
						}
					}
					// Combine all responses and process the completion as a response
					if (result != null) {
						byte[] ss = new byte[index];
						System.arraycopy(paras, 0, ss, 0, index);
						receivedPacket = new Packet(index);
						receivedPacket.setCmdId((byte) 0x24);
						receivedPacket.setCmd((byte) comdCode);
						receivedPacket.setSubCmd((byte) comdSubCode);
						receivedPacket.setTimeout((byte) 15);
						receivedPacket.setData(ss);
						receivedPacket.updateCrc();
						result = new ResponsePacket(receivedPacket);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result; 
	}

	
	private static void sleepMillis(int msec) {
		try {   
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
}
