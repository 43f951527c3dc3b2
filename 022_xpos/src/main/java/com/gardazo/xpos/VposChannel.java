package com.gardazo.xpos;

import java.util.Arrays;

/**
 * @ClassName VposChannel
 * @Description Base channel that sends command frames to the device and
 * receives its responses. Subclasses provide the actual device access.
 */
public abstract class VposChannel {
	private static final int DEFAULT = 0;
	private static final int COMMAND_ONE = 1;
	private static final int RESET = 0x20;

	private static final int COMMAND_THIRTY_THREE = 0x21;
	private static final int COMMAND_THIRTY_FOUR = 0x22;
	private static final int COMMAND_THIRTY_FIVE = 0x23;
	private static final int COMMAND_THIRTY_SIX = 0x24;
	private static final int TIME_OUT = 0x25;
	private static final int COMMAND_THIRTY_EIGHT = 0x26;
	private static final int COMMAND_THIRTY_NINE = 0x27;
	private static final int COMMAND_FORTY = 0x28;
	private static final int COMMAND_FORTY_ONE = 0x29;

	// If the packet is received successfully.
	private volatile boolean receivePacketOk = false;

	// If the 'crc' check is valid.
	private boolean crcError = false;

	// To check if need to stop the meas of current.
	private boolean needQuit = false;
	
	/**
	 * These seconds are added to every caller's timeout.
	 */
	private int waitMargin=5;// 多等待5秒
	// Specify the default timeout.
	private int timeout = 10;

	// The received packet.
	private volatile Packet receivedPacket = null;

	/**
	 * Resets per-receive state before each read so a previous packet or quit flag is not reused.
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

	public abstract boolean openDevice(String devicePath);

	/**
	 * @Title: close
	 * @Description: To close device after communication.
	 */
	public abstract void close();

	/**
	 * @Title: read
	 * @Description: Abstract method to read data from the device.
	 * 
	 * @return byte[] byte array to hold the return data
	 */
	public abstract byte[] read();

	/**
	 * @Title: write
	 * @Description: Abstract method to write data to the device.
	 * 
	 * @param frameBytes
	 *            byte array to write data
	 */
	public abstract void write(byte[] frameBytes);

	private Packet readPacket() {
		byte[] bytes = read();
		Packet packet = new Packet(bytes);
		return packet;
	}

	private void writeBytes(byte[] frameBytes) {
		write(frameBytes);
	}

	/**
	 * @Title: send
	 * @Description: Used to send commands to the device.
	 * 
	 * @param frame
	 *            the command frame
	 */

	public void sendFrame(CommandFrame frame) {
		writeBytes(frame.getBytes());
	}

	/**
	 * Reads on a separate thread so receiveCommand can stop waiting. The join below waits until
	 * read() returns, so a read that ignores interruption holds the caller past the timeout.
	 */
	private class ReceiveTask implements Runnable {
		@Override
		public void run() {
			System.out.println("run========");
			try {
				receivedPacket = readPacket();
				receivePacketOk = true;
				System.out.println("p" + receivedPacket + " receivePacketOk:"
						+ receivePacketOk);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Receive packet from the 'vpos'.
	 * 
	 * @_second the second to wait, must great than 0.
	 */
	private Response receiveCommand(int _second) {
		System.out.println("receiveCommand");
		Response response = null;
		clear();// 每次接收包之前，清除上次的状态

		Thread receiveThread = new Thread(new ReceiveTask());
		receiveThread.start();
		// Waits in 1 ms steps. For example, 15 + 5 seconds gives 20000 steps, taking at least 20
		// s.
		int tie = _second * 1000;
		while (!receivePacketOk) {
			tie--;
			sleepMillis(1);
			if (tie == 0 || isNeedQuit()) {
				// 如果超时，则直接退出
				System.out.println("[Vpos] receiveCommand: timeout: "
						+ isNeedQuit() + ", tie: " + tie);
				// The quit flag stays true after a timeout until the next clear().
				setNeedQuit(true);
				receiveThread.interrupt();
				try {
					receiveThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				receiveThread = null;
				System.out.println("--------------receiveCommand-----------");
				return response;
			}

		}

		// Returns null on timeout, on an empty read, or on a CRC failure; crcError distinguishes
		// the last case.
		if (receivedPacket == null || receivedPacket.getBytes().length == 0) {
			System.out.println("pppp");
			return response;
		} else {

			/* 检查校验码 */
			if (receivedPacket.isCrcValid()) {
				// ok
				response = new Response(receivedPacket);
				setCrcError(false);
			} else {
				// check fail
				setCrcError(true);
			}

			System.out.println("uc:" + response);

		}
		return response;
	}

	/**
	 * Receive result from 'vpos' according timeout key.
	 * 
	 * @_second The waiting time to receive response.
	 */
	public Response receiveResult(int _second) {
		Response response;
		System.out.println("receiveCommandWaitResult" + _second);
		response = null;// 包含了读取返回值的所有信息
		try {
			// 读取打印机返回值
			response = receiveCommand(_second + waitMargin);

			if (response == null && response == null) {
				return response;
			}

			/**
			 * 循环读取打印机信号,每休眠一次，减少一次循环次数
			 */
			setNeedQuit(false);
			int tie = (_second + waitMargin) * 1000;
			// While the device answers type 35, send 34 with timeout 15 and wait 18 s. If nothing
			// arrives, send 34 with timeout 2, take whatever comes within 2 s, and stop polling.
			while (response.getType() == 35) {
				tie--;
				sleepMillis(1);
				if (tie == 0) {
					response = null;
					break;
				}
				if (isNeedQuit()) {
					response = null;
					break;
				}
				// 发送34指令
				CommandFrame commandFrame = new CommandFrame(34, 0, 0, 15);
				sendFrame(commandFrame);
				// 阻塞读取
				response = null;
				response = receiveCommand(13 + waitMargin);
				if (response != null) {
					// 读到之后继续检查
					continue;
				}
				commandFrame = new CommandFrame(34, 0, 0, 2);
				sendFrame(commandFrame);
				response = null;
				// 读2秒,阻塞
				response = receiveCommand(2);
				break;
			}

			if (response == null) {
				return response;
			}

			// 下面为含有大数据返回值的，通信方式
			if (response != null && response.getType() == 54)

			{

				byte[] paras;
				int cmd = response.getCommandCode();
				int subCom = response.getSubCode();

				int paraLenSum = 0;

				// Merged data starts in a 20480-byte buffer that grows as needed.
				paras = new byte[1024 * 20];
				paraLenSum = 0;
				paras = ensureCapacity(paras, paraLenSum + response.length());
				System.arraycopy(response.subBytes(0, response.length()), 0, paras,
						paraLenSum, response.length());
				paraLenSum += response.length();
				System.out.println("Vpos: read>>: "
						+ HexUtil.byteArray2Hex(response.subBytes(0, response.length())));

				tie = 15 * 1000;
				// Appends each reply and requests the next with 0x36. The first reply of another
				// type is also appended and ends the loop. This loop has its own 15000-step
				// budget.
				while (response.getType() == 54) {
					tie--;
					sleepMillis(1);
					if (tie == 0) {
						response = null;
						break;
					}
					if (isNeedQuit()) {
						response = null;
						break;
					}
					// 发送54指令
					CommandFrame commandFrame = new CommandFrame(0x36, 0, 0, 15);
					sendFrame(commandFrame);

					// 阻塞读取
					response = null;
					response = receiveCommand(15 + waitMargin);
					if (response == null) {
						break;
					}
					paras = ensureCapacity(paras, paraLenSum + response.length());
					System.arraycopy(response.subBytes(0, response.length()), 0, paras,
							paraLenSum, response.length());
					paraLenSum += response.length();

				}

				// 数据组合

				if (response == null) {
					// 表示一包没读完，数据将损坏
					return response;

				} else {
					byte[] ss = new byte[paraLenSum];
					System.arraycopy(paras, 0, ss, 0, paraLenSum);

					// Repackaged as a single type 0x24 packet with the original command, subcode
					// and a fresh CRC, so callers see one response.
					receivedPacket = new Packet(paraLenSum);
					receivedPacket.setType((byte) 0x24);
					receivedPacket.setCommandCode((byte) cmd);
					receivedPacket.setSubCode((byte) subCom);
					receivedPacket.setTimeout((byte) 15);
					receivedPacket.setData(ss);
					receivedPacket.updateCrc();
					response = new Response(receivedPacket);

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	private static byte[] ensureCapacity(byte[] buf, int needed) {
		if (needed <= buf.length) {
			return buf;
		}
		return Arrays.copyOf(buf, Math.max(needed, buf.length * 2));
	}

	/**
	 * Sleeps for the given milliseconds.
	 * 
	 * @msec
	 */
	private static void sleepMillis(int msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
