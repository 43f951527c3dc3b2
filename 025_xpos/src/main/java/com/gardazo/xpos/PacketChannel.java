/*
 * Turns a byte-level link supplied by subclasses through connect, close, read and write into an
 * exchange of CommandFrame requests and ParsedFrame replies. receiveCommand clears the shared
 * state and starts a ReceiveTask thread that does one read() into a Packet. It then polls in 1 ms
 * steps until that thread signals, the time budget runs out or the quit flag is raised.
 * receiveResponse wraps it: while a reply's delay byte is 0x23 it sends 0x22 requests and waits
 * again, and for 0x36 it requests further chunks and joins them into one rebuilt packet.
 */
package com.gardazo.xpos;

import java.util.Arrays;

abstract public class PacketChannel {
	/**
	 * Values are 0 and 1, then 32 up to 41 for RESET through FINISHED, in steps of one.
	 */
	private static final int DEFAULT = 0;
	private static final int ACTIVE = DEFAULT + 1;
	private static final int RESET = ACTIVE + 31;
	private static final int SEND_FAILED = RESET + 1;
	private static final int RECEIVE_ERROR = SEND_FAILED + 1;
	private static final int CANCELLED = RECEIVE_ERROR + 1;
	private static final int PENDING = CANCELLED + 1;
	private static final int TIME_OUT = PENDING + 1;
	private static final int TRANSFER_START = TIME_OUT + 1;
	private static final int TRANSFER_END = TRANSFER_START + 1;
	private static final int WAIT_DATA = TRANSFER_END + 1;
	private static final int FINISHED = WAIT_DATA + 1;

	/**
	 * receivePacketOk and receivedPacket are written by the ReceiveTask thread and polled by
	 * receiveCommand. needQuit is checked in every wait loop, so setting it from another thread
	 * aborts the current wait.
	 */
	private volatile boolean receivePacketOk = false;
	private boolean crcError = false;
	private volatile boolean needQuit = false;
	/**
	 * Seconds added to the waits in receiveResponse.
	 */
	private int extraTimeout = 5;
	private int timeout = 10;
	private volatile Packet receivedPacket = null;
	/**
	 * Must run before each new ReceiveTask. A leftover receivePacketOk of true would end the next
	 * wait at once and return the previous packet.
	 */
	private void clear() {
		this.setNeedQuit(false);
		this.receivedPacket = null;
		this.setCrcError(false);
		this.receivePacketOk=false;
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
		this.timeout =  timeout;
	}
	
	public boolean isNeedQuit() {
		return needQuit;
	}

	public void setNeedQuit(boolean needQuit) {
		this.needQuit = needQuit;
	}
	
	abstract public boolean connect(String deviceAddress);
	abstract public void close();
	abstract public byte[] read() ;

	abstract public void write(byte[] data);
	private Packet receivePacket() {
		
			byte[] data = read();
			
			Packet packet = new Packet(data);
		
		return packet;
	}
	
	private void sendBytes(byte[] cmd) {
		
			write(cmd);
		
	}

	public void sendPacket(CommandFrame packet) {
		sendBytes(packet.getBytes());
	}

	/**
	 * Assigns receivedPacket before raising receivePacketOk, so once the poller sees the volatile
	 * flag it also sees the packet. If read or Packet construction throws, the flag stays false
	 * and the caller runs out its timeout.
	 */
	private class ReceiveTask implements Runnable {

		@Override
		public void run() {
			System.out.println("run========");
			try {
			receivedPacket = receivePacket();
				receivePacketOk = true;
			System.out.println("p"+receivedPacket+" receivePacketOk:"+receivePacketOk);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * delay is in seconds and becomes delay × 1000 polls of about 1 ms each, e.g. 20 gives 20000.
	 * The result is null on timeout, on quit, on an empty read or on a failed isValid check; only
	 * the last of these sets crcError.
	 */
	private ParsedFrame receiveCommand(int delay) {
		System.out.println("receiveCommand");
		ParsedFrame response = null;
		clear();
		Thread thread = new Thread(new ReceiveTask());
		thread.start();
		int tie = delay*1000;
		while (!receivePacketOk) {
			tie--;
			sleepMs(1);
			// The quit flag is raised before the interrupt and join, because join waits until
			// read() returns.
			if (tie == 0 || isNeedQuit()) {
				System.out.println("[Vpos] receiveCommand: timeout: "
										+ isNeedQuit() + ", tie: " + tie);
				setNeedQuit(true);
				thread.interrupt();
				try {
					thread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				thread = null;
				System.out.println("--------------receiveCommand-----------");
				return response;
			}
		}
		// An empty read counts as no reply, and crcError keeps the false value that clear() set.
		if (receivedPacket==null || receivedPacket.getBytes().length==0){
			System.out.println("pppp");
			return response;
		}
		
		if (receivedPacket.isValid()) {
			response = new ParsedFrame(receivedPacket);
			setCrcError(false);
		} else {
			setCrcError(true);
		}
		System.out.println("uc:" + response);
		return response;
	}
	
	public ParsedFrame receiveResponse(int delay) {
		System.out.println("receiveCommandWaitResult"+delay);
		ParsedFrame response = null;
		try {
			response = receiveCommand(delay + extraTimeout);
			if (response == null) {
				return response;
			}
			setNeedQuit(false);
			// This count limits only the 1 ms sleeps. Each pass also waits inside receiveCommand,
			// so for delay 15 the 20000 is an iteration cap, not a 20 s limit.
			int tie = (delay + extraTimeout) * 1000;
			// keep polling while the response code is 0x23
			while (response.getDelay() == 0x23) {
				tie--;
				sleepMs(1);
				
				if (tie == 0 || isNeedQuit()) {
					response = null;
					break;
				}

				
				// Each pass sends a 0x22 request and waits 18 s (13 plus extraTimeout 5). A reply
				// restarts the check. No reply triggers one last 0x22 request with 2 and a 2 s
				// wait, after which the loop ends whatever arrives.
				CommandFrame packet = new CommandFrame(0x22, 0x00, 0, 15);
				sendPacket(packet);
				response = null;
				response = receiveCommand((13+ extraTimeout));
				if (response == null) {
					packet = new CommandFrame(0x22, 0x00, 0, 2);
					sendPacket(packet);
					response = null;
					response = receiveCommand(2);
					break;
				} else {
					continue;
				}
			}
			if (response != null) {
				// 0x36 responses arrive in chunks; collect them into one packet
				if (response.getDelay() == 0x36) {
					// The first chunk's command id and code are kept for the rebuilt packet's
					// header.
					int comdCode = response.getCmdID();
					int comdSubCode = response.getCmdCode();
					// The joined chunks start in a 20480-byte buffer that grows as needed.
					byte[] paras = new byte[10240*2];
					int index = 0;
					System.arraycopy(response.copyBytes(0, response.length()), 0, paras, index, response.length());
					index += response.length();
					System.out.println("Vpos: read>>: "
							+ HexUtil.byteArray2Hex(response.copyBytes(0, response.length())));
					
					tie=15000;
					while (response.getDelay() == 0x36) {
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
						CommandFrame packet = new CommandFrame(0x36, 0x00, 0, 15);
						sendPacket(packet);
						response = null;

						response = receiveCommand(15 + extraTimeout);
						if (response == null) {
							break;
						}
						paras = ensureCapacity(paras, index + response.length());
						System.arraycopy(response.copyBytes(0, response.length()), 0, paras, index,
								response.length());
						index += response.length();
					}
					// Every chunk is appended whole, including the final one whose delay byte is
					// no longer 0x36. A timeout or quit leaves response null and drops the
					// collected bytes. Otherwise the bytes become a 0x24 packet with delay byte
					// 0x0F.
					if (response != null) {
						byte[] ss = new byte[index];
						System.arraycopy(paras, 0, ss, 0, index);
						
						receivedPacket = new Packet(index);
						receivedPacket.setCmd((byte) 0x24);
						receivedPacket.setCode((byte) comdCode);
						receivedPacket.setSubCode((byte) comdSubCode);
						receivedPacket.setDelay((byte) 0x0F);
						receivedPacket.setData(ss);
						receivedPacket.build();
					 
						response = new ParsedFrame(receivedPacket);					 
					}

				}
				
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;

	}


	/**
	 * Returns buf itself when it fits; otherwise returns a copy of size max(needed, 2 × length),
	 * e.g. 20480 with needed 20600 grows to 40960.
	 */
	private static byte[] ensureCapacity(byte[] buf, int needed) {
		if (needed <= buf.length) {
			return buf;
		}
		return Arrays.copyOf(buf, Math.max(needed, buf.length * 2));
	}

	/**
	 * Interruption is only printed, and Thread.sleep clears the interrupt status when it throws.
	 * Interrupting a waiting thread therefore does not end these polling loops; they stop on their
	 * counters or on the quit flag.
	 */
	private static void sleepMs(int msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
