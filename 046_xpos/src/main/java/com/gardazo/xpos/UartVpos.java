/*
 * Serial-port transport to a POS device: a singleton opens the UART, and a ReadThread appends
 * received bytes to one shared 2048-byte buffer that is filled up to bufferLen. write empties that
 * buffer via trimBuffer, sends a command and sets writing. read() then busy-polls bufferLen
 * through readUpdateResponse, readFlashResponse or readNormalResponse until a whole frame is
 * present. 'M' frames hold a two-byte length at offsets 1 and 2 and span that length plus 4 bytes;
 * update replies start with "DP" and carry an XOR check byte. doTrade turns an extracted 'M' frame
 * into callback events, and close releases the streams, the port and the thread.
 */
package com.gardazo.xpos;

import android.text.TextUtils;
import android.util.Log;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UartVpos extends Vpos {
	private static UartVpos instance = null;
	public SerialPort serialPort = null;
	public InputStream inputStream = null;
	public volatile OutputStream outputStream = null;
	private volatile boolean opened = false;
	private String devicePath ="/dev/ttyS1";

	private UartVpos() {
	}

	/**
	 * Creates the instance on the first call; every later call returns that same object.
	 */
	public static UartVpos getInstance() {
		if (instance == null) {
			instance = new UartVpos();
		}
		return instance;
	}

	/**
	 * Returns true only after both streams are fetched and ReadThread is started; a
	 * SecurityException or IOException returns false.
	 */
	private boolean openPort() {
		try {
			LogUtil.debug("VPosUart uart_s: " + devicePath);

			int baudarteValue = 115200;
			// callback is dereferenced here without a null check, so it must be assigned before
			// open() is called; d20 mode switches the baud rate from 115200 to 1000000.
			if (callback.d20Mode) {
				baudarteValue = 1000000;
			}
			serialPort = new SerialPort(true, "/system/xbin/su", new File(getDevicePath()), baudarteValue, 0);

			if (serialPort == null) {
				return false;
			} else {
				inputStream = serialPort.getInputStream();
				outputStream = serialPort.getOutputStream();
				LogUtil.debug("VPosUart uart_s: start");
				// opened must be true before the thread starts, because ReadThread exits at once
				// when it sees opened as false.
				opened = true;
				readThread =new ReadThread();
				readThread.start();
				return true;
			}
		} catch (SecurityException e) {
			LogUtil.info("UART SerialPort SecurityException");
			return false;
		} catch (IOException e) {
			LogUtil.info("UART SerialPort IOException");
			return false;
		}
	}
	private ReadThread readThread;
	private volatile boolean closing;
	private class ReadThread extends Thread {
		@Override
		public synchronized void run() {
			byte[] buffer = new byte[1024];
			LogUtil.verbose("read status333 = "+isInterrupted());
			try {

				while (!isInterrupted()) {
					try {
						if(!opened){
							Log.d("pos", "readThread> update>结束"+opened);
							return;
						}
						int size;
						if(inputStream == null){
							Log.d("pos", "readThread> update>inread == null");
							return;
						}
						if(isInterrupted()){
							LogUtil.error("the thread is "+isInterrupted());
							return;
						}
						// Reads only when available() reports bytes, so read does not block and
						// the loop can notice opened turning false or an interruption.
						int leng = inputStream.available();
						if (leng > 0) {
							size = inputStream.read(buffer, 0, 1024);
							if (size > 0) {
								byte[] temp = new byte[size];
								System.arraycopy(buffer, 0, temp, 0, size);
								LogUtil.info("MESSAGE_READ>>" + size + ", " + ByteUtil.byteArray2Hex(temp));

								// 缓冲区为空时丢弃开头的0
								int start = 0;
								while (bufferLen == 0 && start < size && buffer[start] == (byte) 0)
									start++;
								if (start < size) {
									// Locks the same buffer object as trimBuffer, so shifting and
									// appending do not interleave; bytes beyond the 2048-byte
									// capacity are dropped. Example: with bufferLen 2040 and 20
									// new bytes, copyLen is 8.
									synchronized (UartVpos.this.buffer) {
										int copyLen = Math.min(size - start, UartVpos.this.buffer.length - bufferLen);
										if (copyLen > 0) {
											System.arraycopy(buffer, start, UartVpos.this.buffer, bufferLen, copyLen);
											bufferLen += copyLen;
										}
									}
									LogUtil.info("MESSAGE_READ>>  读入完毕");

									// When checkResponse has set an expected string, the whole
									// buffered text is compared case-insensitively after every
									// chunk; matched is the value checkResponse later returns.
									if (!TextUtils.isEmpty(expectedResponse)) {
										String tag = ByteUtil.bytesToString(UartVpos.this.buffer, bufferLen);
										matched = tag.toUpperCase().equals(expectedResponse.toUpperCase());
									}
								}


							}
						}
						sleepMs(1);
					} catch (Exception e) {
						// closing is set by close, so a failure caused by close itself does not
						// trigger a second close.
						if (!closing) {
							close();
						}
						if (readThread != null) {
							readThread.interrupt();
							readThread = null;
						}
						return;
					}

				}
			}catch (Exception e1){
				LogUtil.error("read error = "+e1.toString());
				if (readThread != null) {
					readThread.interrupt();
					readThread = null;
				}
				return;
			}
		}
	}

	/**
	 * Handles one 'M' frame. A null, empty or one-byte result from extractFrame only trims the
	 * buffer. Receiving is switched off while parsing and dispatching and back on afterwards, but
	 * a null or empty packet returns with receiving still off.
	 */
	private void doTrade() {

		byte[] b = extractFrame();
		if (b == null) {
			LogUtil.info("没有连接");
			trimBuffer();
			return;
		}else if (b.length == 0) {
			LogUtil.info("b.length == 0");
			trimBuffer();
			return;
		}else if (b.length == 1) {
			LogUtil.info("b.length ==1");
			trimBuffer();
			return;
		}

			setReceiver(false);
			LogUtil.error("doTrade()"+"setReceiver(false);");
			Packet uc = parsePacket(b);
			if (uc == null){
				return;
			}
			if (uc.isEmpty()){
				return;

			}

			// Payload layout: offset 2 is the mode, offset 3 the amount length n, then n amount
			// bytes as text, then a posid length byte and that many posid bytes rendered as hex.
			// Example: n = 3 puts the amount at 4..6, the posid length at 7 and the posid from 8.
			final byte commandID = uc.getCommandId();
			final int mod = ByteUtil.bytesToInt(uc.sub(2, 1));
			final int amountLen = ByteUtil.bytesToInt(uc.sub(3, 1));
			final String amount = new String(uc.sub(4, amountLen));
			final int posidLen = ByteUtil.bytesToInt(uc.sub(4 + amountLen, 1));
			final String posid = ByteUtil.byteArray2Hex(uc.sub(4 + amountLen + 1, posidLen));
			LogUtil.info("mod:" + mod + "");
			LogUtil.info("commandID:" + commandID + "");
			if (callback != null) {
				// Command 0x33 reports a cancelled trade and 0x28 a CANCEL transaction result;
				// every other command goes to onGetPosComm.
				if (commandID == 0x33) {
					callback.onTradeCancelled();
					callback.afterTradeCancelled();
				} else if(commandID == 0x28) {
					callback.onRequestTransactionResult(QPOSService.TransactionResult.CANCEL);
				}else{
					callback.onGetPosComm(mod, amount, posid);
				}
			}
			LogUtil.info("MESSAGE_READ:" + ByteUtil.byteArray2Hex(b));
			setReceiver(true);
	}

	/**
	 * frame keeps its last value between calls, so extractFrame returns the previous result when
	 * the buffer holds 3 bytes or fewer or does not begin with 'M'.
	 */
	byte[] frame = new byte[0];
	int expectedLen = 0;

	private byte[] extractFrame() {

		try {
			int len = bufferLen;
			if (len > (byte) 0 && len != lastLen) {
				byte[] prbuf = new byte[len];
				System.arraycopy(buffer, 0, prbuf, 0, len);
			}
			lastLen = len;
			if (len > 3) {
				LogUtil.verbose("部分数据判断");
				if (buffer[0] != (byte) 'M') {
					return frame;
				}

				// Expected total = unsigned buffer[2] + buffer[1] * 256 + 4. Example: buffer[1] =
				// 0x00 and buffer[2] = 0x10 give 20; a 20-byte buffer yields the frame, 25 bytes
				// yield a one-byte marker, and 18 bytes keep the old frame.
				expectedLen = buffer[2];
				LogUtil.verbose("应该读取的数据长度"+expectedLen);
				if (expectedLen < 0)
					expectedLen += 256;
				expectedLen += (buffer[1] * 256);
				expectedLen += 4;
				LogUtil.verbose("dotrade() = " + expectedLen+ " len = "+ len);
				if (expectedLen == len) {
					frame = new byte[len];
					System.arraycopy(buffer, 0, frame, 0, len);
				} else if (expectedLen < len) {
					frame = new byte[1];
				}
			}
			// isNeedQuit overrides any result with an empty array.
			if (isNeedQuit()) {
				LogUtil.debug("[VPosBluetooth_2mode--]read >> isNeedQuit");
				frame = new byte[0];
			}
		} catch (Exception e) {
			LogUtil.verbose( "异常返回数据位0");
			frame = new byte[0];
			e.printStackTrace();
		}

		return frame;
	}

	/**
	 * Interruption during the sleep is swallowed, which also clears the thread's interrupted
	 * status.
	 */
	private void sleepMs(int msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
		}
	}

	@Override
	public boolean open() {
		// Repeated calls return true without reopening the port.
		if (opened) {
			LogUtil.verbose("the serial port has been opened");
			return opened;
		}
		// Cleared so that a later read failure in ReadThread closes the port again.
		closing = false;
		opened = openPort();
		LogUtil.info("[VPosUart] open: " + opened);
		return opened;
	}

	@Override
	public void close() {
		LogUtil.info("[VPosUart] close");
		LogUtil.info("[VPosUart] close   satrt");
		// stopped ends the readStream loop, and closing tells ReadThread's error path not to call
		// close again.
		setReading(true);
		stopped = true;
		closing = true;
		// Close errors are ignored, so teardown always reaches opened = false.
		if (serialPort != null){
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
				inputStream = null;
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
				}
				outputStream = null;
			}
			try {
				serialPort.close();
			}catch (Exception e){

			}

			serialPort = null;
		}
		if (readThread!=null){
			try {
				readThread.interrupt();
				LogUtil.verbose("read status = "+readThread.isInterrupted());
			}catch (Exception e){
				LogUtil.error("ReadThread close() exception= "+e.toString());
			}

		}
		readThread = null;
		opened = false;
		LogUtil.info("[VPosUart] close   end");
	}
	private boolean matched = false;
	private String expectedResponse;

	@Override
	public boolean checkResponse(String cheresponse) {
		if (!TextUtils.equals(expectedResponse, cheresponse)) {
			matched = false;
		}
		expectedResponse = cheresponse;
		return matched;
	}
	private byte[] buffer = new byte[2048];
	/**
	 * volatile because ReadThread writes it while reader methods spin on it from another thread.
	 */
	private volatile int bufferLen = 0;
	private boolean stopped = true;
	private int lastLen = 0;

	/**
	 * Reads from the given stream directly instead of relying on ReadThread. It resets bufferLen,
	 * appends each chunk and tries to parse a reply after each one, and returns once a reply is
	 * non-empty, isNeedQuit is true, or close sets stopped.
	 */
	private byte[] readStream(InputStream in) throws IOException {
		bufferLen = 0;
		setReading(false);
		byte[] result = new byte[0];
		int len = 0;
		stopped = false;
		lastLen = 0;
		while (!stopped) {
			len = in.available();
			if (len == 0)
				;
			else {
				byte[] buf1 = new byte[1024];
				int cnt = in.read(buf1, 0, 1024);
				int copyLen = Math.min(cnt, buffer.length - bufferLen);
				if (copyLen > 0) {
					System.arraycopy(buf1, 0, buffer, bufferLen, copyLen);
					bufferLen += copyLen;
				}
				LogUtil.info("len = " + len + ", read_buf_len = " + bufferLen
						+ ", isUpdate() = " + isUpdate());
				if (isUpdate()) {
					result = readUpdateResponse();
				} else {
					result = readData();
				}
				if (isNeedQuit()) {
					break;
				}
				if (result != null && result.length > 0) {
					break;
				}
			}
			
			if (isNeedQuit()) {
				break;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				continue;
			}
		}
		return result;
	}

	boolean flashRead = false;

	@Override
	public void setFlashRead(boolean flashRead) {
		this.flashRead = flashRead;
	}

	@Override
	public byte[] read() {
		LogUtil.info("[VPosUart] read");
		pendingRead = false;
		try {
			if (isUpdate()) {
				LogUtil.info("Read uart:readUpdateResponse");
				return readUpdateResponse();
			} else if (flashRead) {
				LogUtil.info("Read uart:readFlashReadResponse");

				return readFlashResponse();
			} else {
				LogUtil.info("Read uart: readNormalResponse");
				return readNormalResponse();
			}
		} catch (Exception e) {
			LogUtil.debug("read() uart exception = "
					+ e.toString());
		}
		return new byte[0];
	}
	private int count;
	/**
	 * Proceeds only after a write or when isReady. It spins until at least 3 bytes have arrived,
	 * waits 2 ms, and returns everything buffered with no length check. count logs each time it
	 * reaches 5000 (5000 / 2500 == 2); only isNeedQuit ends an empty wait.
	 */
	private byte[] readFlashResponse() {
		byte[] result = new byte[0];
		try {
			if (isReady() || writing) {

				while (true) {
					sleepMs(0);
					if (bufferLen >= 3) {
						sleepMs(2);// 稍等片刻后再复制已读取的数据
						byte[] outData = new byte[bufferLen];
						System.arraycopy(buffer, 0, outData, 0, bufferLen);
						LogUtil.info("Read: " + ByteUtil.byteArray2Hex(outData));
						return outData;

					}
					count++;
					if(count/2500 == 2){
						count = 0;
						Log.d("pos", "readFlashReadResponse> readFlashReadResponse>运行中");
					}
					if (isNeedQuit()) {
						LogUtil.debug("[VPosBluetooth_2mode--]read >> isNeedQuit");
						result = new byte[0];
						break;
					}
				}
			}
		} catch (Exception e) {
			result = new byte[0];
			e.printStackTrace();
			LogUtil.debug("Read:" + ByteUtil.byteArray2Hex(result));
		}
		return result;

	}
	/**
	 * Spins until the buffer holds exactly one 'M' frame and returns a copy. A wrong first byte or
	 * isNeedQuit returns empty.
	 */
	private byte[] readNormalResponse() {
		byte[] result = new byte[0];
		try {
			if (isReady() || writing) {
				int need_read_len = 0;// 期望读取的数据长
				// 上一次检查时缓冲区中的数据总长
				int old_len = 0;
				while (true) {
					int len = bufferLen;
					if (len > (byte) 0 && len != old_len) {
						byte[] prbuf = new byte[len];
						System.arraycopy(buffer, 0, prbuf, 0, len);
					}
					old_len = len;
					if (len > 3) {
						if (buffer[0] != (byte) 'M') {
							break;
						}
						need_read_len = buffer[2];
						if (need_read_len < 0)
							need_read_len += 256;
						need_read_len += (buffer[1] * 256);
						need_read_len += 4;
						if (need_read_len == len) {
							LogUtil.verbose("need read len");
							result = new byte[len];
							System.arraycopy(buffer, 0, result, 0, len);
							break;
						} else if (need_read_len < len) {
							LogUtil.debug("到的数据比需求多"
									+ need_read_len + " len = "
									+ len);
							if (need_read_len >= 0 && need_read_len + 2 < len
									&& buffer[need_read_len] == (byte) 'M') {
								pendingRead = true;
								overflow = true;
								if (ByteUtil.byteToInt(buffer[need_read_len + 2]) + 4 <= len - need_read_len) {
									result = new byte[len];
									System.arraycopy(buffer, 0, result, 0,
											len);
								} else if (isNeedQuit()) {
									return new byte[0];
								} else
									continue;
							}
							break;
						}
					}
					if (isNeedQuit()) {
						LogUtil.debug("uart read >> isNeedQuit");

						result = new byte[0];
						return result;
					}
				}
			} else {
				LogUtil.error("retutn ==");
				return result;
			}
		} catch (Exception e) {
			result = new byte[0];
			e.printStackTrace();
		}
		LogUtil.debug("Read normal uart = " + ByteUtil.byteArray2Hex(result));
		return result;
	}

	/**
	 * Update replies are read only after a write. Layout: 'D' and 'P' at 0 and 1, a two-byte body
	 * length at 4 and 5, 12 fixed bytes plus the body, and a check byte at index 11.
	 */
	private byte[] readUpdateResponse() {
		byte[] result = new byte[0];
		try {
			if (writing) {
				byte[] lens = new byte[2];
				int checkLen = 1 + 1 + 2 + 4 + 2 + 2;
				int len = 0;
				while (true) {
					if (isNeedQuit()){

						return new byte[0];
					}

					if (bufferLen == 0){
						continue;
					}
					// Header and length are examined once 6 bytes are present; the length stays 0
					// until then, and a zero length completes at exactly 12 bytes. Example: a
					// length of 4 ends the wait at 16 bytes.
					if (bufferLen >= checkLen - 6) {// 检查长度，总长12，头+长度+校验码有6个字节
						LogUtil.info("head[0]  == " + buffer[0] );
						if (buffer[0] != 'D') {
							LogUtil.info("head[0] != 'D'");
							return new byte[0];
						}
						if (buffer[1] != 'P') {
							LogUtil.info("head[1] != 'P'");
							return new byte[0];
						}
						int position = 4;
						for (int i = 0; i < lens.length; ++i) {
							if (isNeedQuit()){
								LogUtil.info("超时超时超时超时超时6");
								return new byte[0];
							}

							lens[i] = buffer[position++];
						}
						len = ByteUtil.bytesToInt(lens);
					}
					if (bufferLen > checkLen || len == 0) {

						if (bufferLen == checkLen + len) {
							break;
						}

					}
				}
				byte[] outData = new byte[checkLen + len];
				System.arraycopy(buffer, 0, outData, 0, checkLen + len);
				LogUtil.info("Read: " + ByteUtil.byteArray2Hex(outData));
				byte crc = 0;
				// The XOR of every byte except index 11 must equal byte 11; a mismatch returns
				// empty.
				for (int i = 0; i < outData.length; ++i) {
					if (i != 11) {
						crc ^= outData[i];
					}
				}
				LogUtil.info("crc: " + crc + ", check: " + outData[11]);
				if (crc != outData[11]) {
					LogUtil.info("-------crc error------------- " + crc);
					return new byte[0];
				}
				return outData;
			} else {
				LogUtil.info("Read:!isWrite");
				return result;
			}
		} catch (Exception e) {
			LogUtil.error("Read:" + e.toString());
			result = new byte[0];
		}
		return result;
	}

	/**
	 * Used by readStream; when isNeedQuit is true after the read, any result is discarded.
	 */
	private byte[] readData() {
		byte[] result = new byte[0];

			result = readNormalResponse();

		if (isNeedQuit()) {
			LogUtil.info( "[VPosUart] read need exit");
			return new byte[0];
		}
		if (result.length > 0) {
			LogUtil.verbose("READ: " + ByteUtil.byteArray2Hex(result));
		} else {
			LogUtil.verbose( "[VPosUart] UART read frame failed");
		}
		return result;
	}

	@Override
	protected void trimBuffer() {
		synchronized (buffer) {
			int len = Integer.valueOf(ByteUtil.byteArray2Hex(buffer).substring(4, 6), 16);
			len = len * 2;
			if (bufferLen * 2 <= len + 8 || pendingRead) {
				bufferLen = 0;
				for (int i = 0; i < 4; ++i)
					buffer[(int) i] = 0;
			} else {
				final int l = bufferLen * 2;
				len = l - (bufferLen * 2 - len - 8);
				byte[] tempData = ByteUtil.hexToBytes(ByteUtil.byteArray2Hex(buffer).substring(len));
				System.arraycopy(tempData, 0, buffer, 0, tempData.length);
				// The new length is the number of bytes received after the first frame.
				bufferLen -= len / 2;
			}
		}
	}

	/**
	 * Returns the live shared array, not a copy; only the first bufferLen bytes are current.
	 */
	public byte[] getBuffer() {
		return buffer;
	}

	/**
	 * Set only after a successful flush; readUpdateResponse requires it, and the other readers
	 * accept it in place of isReady.
	 */
	private boolean writing = false;
	private boolean pendingRead = false;
	private volatile int rtsState = 0;
	private volatile boolean writeAcked = false;
	private Object lock;

	@Override
	public void write(byte[] data) {
		writing = false;
		pendingRead = true;
		setPaused(false);
		setReceiver(false);
		trimBuffer();
		try {
			// In d20 mode the reset line is driven to 0; if it still reads "0" after 5 ms, it is
			// set to 1 and followed by a 20 ms pause before sending.
			if(callback!=null && callback.d20Mode){

					QPOSService.d20Rst(0);
					try {
						Thread.sleep(5);
						if (QPOSService.d20RstRead().equals("0")) {
							QPOSService.d20Rst(1);
							Thread.sleep(20);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(QPOSService.d20CtsStateRead().equals("0")){
						// In d20 mode data is sent one byte at a time, and only when the CTS line
						// reads "0"; otherwise nothing is written and the write is not marked done.
						for (int i = 0; i < data.length; i++) {
							LogUtil.verbose("=====rtsvalue ===="
									+ rtsState);
							if (outputStream == null) {
								callback.onRequestQposDisconnected();
								return;
							}
							outputStream.write(data, i, 1);

						}
					} else {
						LogUtil.debug("VPosUart cts not ready, nothing written");
						return;
					}

			}else{
				if (outputStream == null) {
					callback.onRequestQposDisconnected();

					return;
				}

				outputStream.write(data);
			}
			if (outputStream !=null) {
				outputStream.flush();
				LogUtil.verbose("[VPosUart] WRITE: "
						+ ByteUtil.byteArray2Hex(data));
				// Reached only after a flush; writeAcked and rtsState are reset, and
				// setPaused(true) follows the setPaused(false) made at the start of write.
				writeAcked = false;
				rtsState = 0;
				writing = true;
				setPaused(true);
			} else {
				callback.onRequestQposDisconnected();

				return;
			}

		} catch (IOException e) {
			// Failures are only logged and writing stays false, so readUpdateResponse then returns
			// empty.
			LogUtil.info("write IOException");
		} catch (NullPointerException e2) {
			LogUtil.error("NullPointerException = "+e2.toString());
		}
	}

	protected void onReset() {
	}

	@Override
	protected void setDevicePath(String address) {
		LogUtil.debug("VPosUart setBluetoothAddress +++ " + address);
		this.devicePath = address;


	}

	@Override
	protected String getDevicePath() {
		LogUtil.debug("VPosUart getBluetoothAddress +++");
		return devicePath;
	}

	@Override
	protected boolean isSerial() {
		return true;
	}

	@Override
	protected void destroy() {
		close();
	}


}
