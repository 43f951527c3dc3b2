/*
 * Abstract transport that sends command packets and waits for framed replies, leaving connect,
 * close, readBytes and write to subclasses. Each receive starts a background thread that reads one
 * frame into shared fields, while the caller polls those fields in 1 ms steps until data arrives,
 * the count runs out or needQuit is set. receiveCommandWaitResult adds a request protocol on top:
 * it keeps asking again while replies carry id CODE_35. When a reply carries id 0x36, it requests
 * the follow-up parts and joins them into one built packet. All receives share receivedPacket and
 * the flags, so overlapping receives would overwrite each other's state.
 */
package com.gardazo.xpos;

public abstract class PacketChannel {
	private static final int DEFAULT = 0;
	private static final int STATE_ONE = 1;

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

	private boolean packetReceived = false;
	private boolean crcError = false;
	private boolean needQuit = false;
	/**
	 * Seconds added to every wait made by receiveCommandWaitResult.
	 */
	private int extraTimeout = 5;
	/**
	 * Used only by getTimeout and setTimeout; the receive methods take their timeout as an
	 * argument instead.
	 */
	private int timeout = 10;

	private Packet receivedPacket = null;

	/**
	 * Resets the per-receive state before each read, so a stale packet or an earlier needQuit
	 * cannot end the next wait at once.
	 */
	private void clear() {
		setNeedQuit(false);
		receivedPacket = null;
		setCrcError(false);
		packetReceived = false;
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

	public abstract boolean connect(String hexaddress);

	public abstract void close();

	public abstract byte[] readBytes();

	public abstract void write(byte[] bytes);

	private Packet readPacket() {
		byte[] bytes = readBytes();
		// Wraps the raw bytes as they are; the checksum is checked later in receiveCommand.
		Packet packet = new Packet(bytes);
		return packet;
	}

	private void sendBytes(byte[] bytes) {

		write(bytes);
	}

	public void sendCommand(CommandPacket command) {
		sendBytes(command.getBytes());
	}

	private class ReceiveTask implements Runnable {
		public void run() {
			{
				System.out.println("run========");
				try {
					// receivedPacket is assigned before packetReceived turns true, so the poller
					// sees the packet once the flag is set; if readBytes throws, the flag stays
					// false and the caller waits out its count.
					receivedPacket = readPacket();
					packetReceived = true;
					System.out.println("p" + receivedPacket + " receivePacketOk:" + packetReceived);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private ResponsePacket receiveCommand(int timeout) {
		System.out.println("receiveCommand");
		ResponsePacket response = null;
		clear();
		Thread thread = new Thread(new ReceiveTask());
		thread.start();
		// The count is timeout*1000 sleeps of 1 ms, so timeout is in seconds and the real wait is
		// at least that long; with timeout 0 the count goes negative, never reaches 0, and only a
		// packet or needQuit ends the wait.
		int tie = timeout * 1000;
		while (!packetReceived) {
			tie--;
			sleepMs(1);
			if (tie == 0 || isNeedQuit()) {
				System.out.println("[Vpos] receiveCommand: timeout: " + isNeedQuit() + ", tie: " + tie);
				setNeedQuit(true);
				// join blocks until readBytes returns, so a subclass read must end on interrupt or
				// close for the timeout to take effect; the method then returns null.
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
		// A missing or empty frame and a checksum mismatch both give null; only the mismatch sets
		// crcError, which lets callers tell the two cases apart.
		if (receivedPacket != null && receivedPacket.getBytes().length != 0) {
			if (receivedPacket.isCrcValid()) {
				response = new ResponsePacket(receivedPacket);
				setCrcError(false);
			} else {
				setCrcError(true);
			}
			System.out.println("uc:" + response);
		} else {
			System.out.println("pppp");
		}
		return response;
	}

	public ResponsePacket receiveCommandWaitResult(int timeout) {
		System.out.println("receiveCommandWaitResult" + timeout);
		ResponsePacket response = null;
		try {
			// The first wait gets timeout plus extraTimeout seconds, and a null reply is returned
			// straight away.
			response = receiveCommand(timeout + this.extraTimeout);
			if (response == null && response == null) {
				return response;
			}
			setNeedQuit(false);
			int tie = (timeout + this.extraTimeout) * 1000;
			// While the reply carries id CODE_35, send a CODE_34 command with 0xf and wait 0xd
			// plus extraTimeout seconds. If nothing comes, a CODE_34 command with 0x2 is sent, its
			// reply is awaited for 2 seconds and the loop ends. tie caps the number of rounds, and
			// needQuit also stops the loop.
			while (response.getCmdId() == CODE_35) {
				tie--;
				sleepMs(1);
				if (tie == 0 || isNeedQuit()) {
					response = null;
					break;
				}
				CommandPacket command = new CommandPacket(CODE_34, 0, 0, (byte) 0xf);
				sendCommand(command);
				response = null;
				response = receiveCommand(0xd + this.extraTimeout);
				if (response != null) {

				} else {
					command = new CommandPacket(CODE_34, 0, 0, (byte) 0x2);
					sendCommand(command);
					response = null;
					response = receiveCommand(2);
					break;
				}
			}
			// Any reply other than id 0x36, null included, is the final result; id 0x36 marks the
			// first of several parts.
			if (response == null || response.getCmdId() != 0x36) {
				return response;
			}

			// The code and sub-code of the first part label the merged packet built below.
			int comdCode = response.getCmdCode();
			int comdSubCode = response.getCmdSubCode();

			// Parts are joined in this 20480-byte buffer; a part that would overflow it makes the
			// method return null.
			byte[] paras = new byte[20480];
			int index = 0;
			if (response.length() > paras.length) {
				return null;
			}
			System.arraycopy((response.subBytes(0, response.length())), 0, paras, index, response.length());
			index += response.length();
			System.out.println("Vpos: read>>: " + Util.byteArray2Hex(response.subBytes(0, response.length())));
			// keep requesting follow-up parts and append them to paras
			for (tie = 15000; response.getCmdId() == 0x36;) {
				tie--;
				sleepMs(1);
				if (tie == 0 || isNeedQuit()) {
					response = null;
					break;
				}
				// Each round sends a 0x36 command and waits 0xf plus extraTimeout seconds; the
				// part is appended before the loop test, so the last part, whose id is no longer
				// 0x36, is included too. A missed reply, an overflow, needQuit or 15000 rounds
				// gives null.
				CommandPacket command = new CommandPacket(0x36, (byte) 0x0, (byte) 0x0, (byte) 0xf);
				sendCommand(command);
				response = null;
				response = receiveCommand(0xf + this.extraTimeout);
				if (response != null) {

				} else {
					break;
				}
				if (response.length() > paras.length - index) {
					response = null;
					break;
				}
				System.arraycopy((response.subBytes(0, response.length())), 0, paras, index, response.length());
				index += response.length();
			}
			if (response == null) {
				return response;
			}
			byte[] ss = new byte[index];
			System.arraycopy(paras, 0, ss, 0, index);
			// Packet(index) leaves room for the nine header bytes, the index-byte field and the
			// checksum, with no MAC; updateCrc lets the merged packet pass the same checksum test
			// as a received frame.
			receivedPacket = new Packet(index);
			receivedPacket.setCmdId((byte) 0x24);
			receivedPacket.setCmdCode((byte) comdCode);
			receivedPacket.setCmdSubCode((byte) comdSubCode);
			receivedPacket.setTimeOut((byte) 0xf);
			receivedPacket.setDataField(ss);
			receivedPacket.updateCrc();

			response = new ResponsePacket(receivedPacket);
			return response;

		} catch (Exception e) {
			// The exception is printed and whatever response held at that moment is returned.
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * An interrupt during the sleep is printed and swallowed, so the polling loops keep running.
	 */
	private static void sleepMs(int msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
