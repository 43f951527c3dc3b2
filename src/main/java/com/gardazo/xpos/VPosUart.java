/*
 * Drives a payment terminal over a local serial port. openConnection opens the device file with a
 * per-model baud rate and starts a background reader. The reader appends every incoming chunk to
 * the shared 2048-byte recvBuffer and advances recvLength, while the read methods busy-poll those
 * two fields until a whole reply is present. Normal replies are 'M'-headed frames with a two-byte
 * length, update replies are 'DP'-headed with a check byte, and flash mode returns whatever has
 * arrived once three bytes are in. sendBytes clears the buffer and marks the write done, and reads
 * return an empty array until that mark is set. close, called directly or after a reader failure,
 * sets the quit flag so any waiting read gives up, then shuts the streams.
 */
package com.gardazo.xpos;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import android_serialport_api.SerialPort;

import com.gardazo.xpos.utils.DeviceModelUtils;
import com.gardazo.xpos.utils.TaskExecutor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VPosUart extends Vpos {
	private static VPosUart instance = null;
	public SerialPort serialPort = null;
	public InputStream inputStream = null;
	/**
	 * Volatile because close() nulls it from whichever thread closes or fails, while sendBytes
	 * rechecks it before writing.
	 */
	public volatile OutputStream outputStream = null;
	private boolean isOpen = false;
	private static final String DEFAULT_PORT = "/dev/ttyS1";
	/**
	 * Device path used by the next open; connect() replaces it, close() leaves it as is, and a
	 * null value falls back to DEFAULT_PORT.
	 */
	private String address = DEFAULT_PORT;
	/**
	 * Set by close() before the streams are shut, so the reader, which then fails on its closed
	 * stream, does not call close() a second time; openConnection clears it.
	 */
	private volatile boolean isClosing;

	/**
	 * Created on the first call and reused afterwards; the private constructor leaves this as the
	 * only way to get an instance.
	 */
	public static VPosUart getInstance() {
		if (instance == null) {
			instance = new VPosUart();
		}
		return instance;
	}

	private VPosUart() {
	}

	private boolean openSerialPort() {
		try {
			Tip.logWarning("VPosUart uart_s: " + address);
			 // D20 devices run the port at 1,000,000 baud; all others at 115200. closeUart clears
			 // the address, so the next open falls back to the default port.
			 int baudarteValue = 115200;
			if(DeviceModelUtils.isD20()){
				baudarteValue = 1000000;
			}
			serialPort = new SerialPort(true,"/system/xbin/su" ,new File(getBluetoothAddress() != null ? getBluetoothAddress() : DEFAULT_PORT), baudarteValue, 0);

			if (serialPort == null)
				return false;

			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();
			Tip.logWarning("VPosUart uart_s: start");
			// The reader thread stops when it finds isOpen false, so the port counts as open
			// before the thread starts.
			isOpen = true;
			// The reader is handed to the shared TaskExecutor as a task rather than started with
			// start().
			TaskExecutor.getInstance().execute(new ReadThread());

			return true;
		} catch (SecurityException e) {
			Tip.logDebug("UART SerialPort SecurityException");
		} catch (IOException e1) {
			Tip.logDebug("UART SerialPort IOException");
		}

		return false;
	}

	/**
	 * To read the port ..
	 *
	 */
	private class ReadThread extends Thread {

		@Override
		public synchronized void run() {

			// Scratch space for one chunk; each read takes at most 1024 bytes, and only the bytes
			// read are copied on.
			byte[] buffer = new byte[1024];

			Tip.logInfo("read status333 = " + isInterrupted() );

			try {

				while (!isInterrupted()) {

					try {
						// Ends the reader once close() clears isOpen or nulls the stream; an
						// exception also ends the loop, and closes the port unless close() caused
						// it, so the next open opens it again.
						if (!isOpen) {
							Log.d("pos", "readThread> update>结束" + isOpen);
							return;
						}
						if (inputStream == null) {
							Log.d("pos", "readThread> update>inread == null");
							return;
						}

						if (isInterrupted()) {

							Tip.logErrorMessage("the thread is " + isInterrupted());
							return;
						}
						// Polls available() instead of blocking in read(), so the isOpen and
						// stream checks above run about once a millisecond even when the line is
						// idle.
						int leng = inputStream.available();
						if (leng > 0) {
							int length = inputStream.read(buffer, 0, 1024);
							if (length > 0) {
								int len = length;
								byte[] temp = new byte[length];
								System.arraycopy(buffer, 0, temp, 0, length);
								Tip.logDebug("MESSAGE_READ>>" + len + ", "
										+ Util.byteArray2Hex(temp));
								// 首字符不为0
								// On an empty buffer the chunk's leading zero bytes are dropped
								// and the rest kept.
								int start = 0;
								// Example: with an empty buffer, a chunk 00 00 4D 00 05 gives
								// start 2 and copying begins at 'M'; once recvLength is above 0,
								// zero bytes are kept.
								while (recvLength == 0 && start < length && buffer[start] == 0)
									start++;
								if (start < length) {
									synchronized (recvBuffer) {
										// Bytes beyond the 2048-byte capacity are dropped until
										// discardFrame clears the count; the lock is the same one
										// discardFrame takes when it clears.
										int copyLen = Math.min(length - start, recvBuffer.length - recvLength);
										if (copyLen > 0) {
											System.arraycopy(buffer, start, recvBuffer,
													recvLength, copyLen);
											recvLength += copyLen;
										}
									}


									Tip.logDebug("MESSAGE_READ>>  读入完毕");
									// Compares the hex of everything buffered, ignoring case, so a
									// match needs the buffered bytes to equal the expectation
									// exactly; a later chunk that extends the buffer sets the flag
									// back to false.
									if (!TextUtils.isEmpty(expectedResponse)) {
										String s = Util.byteArray2Hex(
												recvBuffer, recvLength);
										responseMatched = s.toUpperCase()
												.equals(expectedResponse.toUpperCase());
									}

								}

							}
						}
						delay(1);

					} catch (Exception ex) {
						if (!isClosing) {
							close();
						}
						break;
					}
				}
			} catch (Exception e) {
				Tip.logErrorMessage("read error = " + e.toString());
			}

		}
	}

	/**
	 * Takes the frame from extractFrame; an empty or one-byte result (the marker for surplus
	 * bytes) drops the buffered bytes through discardFrame and returns.
	 */
	private void doTrade() {

		byte[] b = extractFrame();
		if (b == null) {
			Tip.logDebug("没有连接");
			discardFrame();
			return;
		}

		if (b.length == 0) {
			Tip.logDebug(("b.length == 0"));
			discardFrame();
			return;
		}
		if (b.length == 1) {
			Tip.logDebug(("b.length ==1"));
			discardFrame();
			return;
		}

		// If parseResponse yields nothing, the method returns with the receiver flag still false.
		setReceiver(false);
		Tip.logErrorMessage("doTrade()setReceiver(false);");
		PosResponse f = parseResponse(b);

		if ((f == null) || (f.isEmpty())) {
			return;
		}

		byte commandID = f.getCommandId();
		// Reads the parsed response by position. Example: amount length 3 puts the amount in bytes
		// 4..6, the posid length at 7 and the posid from 8.
		int mod = Util.byteArrayToInt(f.getBytes(2, 1));
		int amountLen = Util.byteArrayToInt(f.getBytes(3, 1));
		String amount = new String(f.getBytes(4, amountLen));
		int posidLen = Util.byteArrayToInt(f.getBytes(4 + amountLen, 1));
		String posid = Util.byteArray2Hex(f.getBytes(4 + amountLen + 1, posidLen));
		Tip.logDebug("mod:" + mod + "");
		Tip.logDebug("commandID:" + commandID + "");
		// Without a listener the frame is parsed and then dropped.
		if (mposListener != null) {
			if (commandID == 0x33) {
				mposListener.reportTradeCancelled();
				mposListener.resetState();
			} else if (commandID == 0x28) {
				mposListener.reportTransactionResult(QPOSService.TransactionResult.CANCEL);
			} else
				mposListener.reportPosComm(mod, amount, posid);
		}
		Tip.logDebug("MESSAGE_READ:" + Util.byteArray2Hex(b));
		setReceiver(true);

	}

	/**
	 * Holds extractFrame's last result and is returned as it stands whenever a call does not
	 * replace it, such as when four or fewer bytes are buffered or the frame is incomplete.
	 */
	byte[] emptyData = new byte[0];
	int expectedLen = 0;

	private byte[] extractFrame()
	{
		try {
			int len = recvLength;
			if (len > 0 && len != lastLength) {
				byte[] buf = new byte[len];
				System.arraycopy(recvBuffer, 0, buf, 0, len);
			}
			lastLength = len;

			if (len > 3) {
				Tip.logInfo("部分数据判断");
				if (recvBuffer[0] != 'M') {
					return emptyData;
				}
				// Example: bytes 'M', 0x01, 0x2C give 44 + 1*256 + 4 = 304 bytes in all; a low
				// byte of 0xC8 reads as -56 and is corrected to 200.
				expectedLen = recvBuffer[2];
				Tip.logInfo("应该读取的数据长度" + expectedLen);
				if (expectedLen < 0) {
					expectedLen = expectedLen + 256;
				}
				expectedLen += recvBuffer[1] * 256;
				expectedLen += 4;

				// Vpos收到的，Ped串口过来的数据，长度大于256要重新计算
				Tip.logInfo("dotrade() = " + expectedLen + " len = " + len);
				// Exactly one frame is copied out, surplus bytes yield a one-byte marker, and too
				// few bytes leave emptyData as it was.
				if (expectedLen == len) {
					emptyData = new byte[len];
					System.arraycopy(recvBuffer, 0, emptyData, 0, len);
				} else if (expectedLen < len) {
					emptyData = new byte[1];
				}
			}
			if (isNeedQuit()) {
				Tip.logWarning("[VPosBluetooth_2mode--]read >> isNeedQuit");
				emptyData = new byte[0];
			}

		}catch (Exception e){
			Tip.logInfo("异常返回数据位0");
			emptyData = new byte[0];
			e.printStackTrace();
		}
		return emptyData;
	}

	private void delay(int msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true at once if already open; otherwise clears isClosing, so a later reader failure
	 * can close the port again.
	 */
	@Override
	public boolean openConnection() {
		if (isOpen) {
			Tip.logInfo("the serial port has been opened");
			return isOpen;
		}
		isClosing = false;
		isOpen = openSerialPort();
		Tip.logDebug("[VPosUart] open: " + isOpen);
		return isOpen;
	}

	@Override
	public void close() {

		Tip.logDebug("[VPosUart] close");
		Tip.logDebug("[VPosUart] close   satrt");
		setNeedQuit(true);
		stopReading = true;
		isClosing = true;
		if (serialPort != null) {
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
			try{
				serialPort.close();
			}catch (Exception e){

			}
			serialPort = null;
		}

		isOpen = false;
		Tip.logDebug("[VPosUart] close   end");
	}

	/**
	 * Written by the reader thread after each chunk and read by isDeviceReady.
	 */
	private boolean responseMatched = false;
	private String expectedResponse;
	@Override
	public boolean isDeviceReady(String cheresponse) {
		// Returns the match state computed by the reader thread; a new expectation starts
		// unmatched until the next received chunk is compared with it.
		if (!TextUtils.equals(expectedResponse, cheresponse)) {
			responseMatched = false;
		}
		expectedResponse = cheresponse;

		return responseMatched;
	}

	/**
	 * Shared receive area: the reader thread appends, the read methods copy from the front, and
	 * discardFrame clears or shifts it.
	 */
	private byte[] recvBuffer = new byte[2048];
	/**
	 * Volatile because the read methods spin on it while the reader thread advances it.
	 */
	private volatile int recvLength = 0;
	/**
	 * Only readFromStream loops on this; close() sets it to end that loop.
	 */
	private boolean stopReading = true;
	private int lastLength = 0;

	/**
	 * Reads from the given stream on the calling thread. It resets the count and the quit flag,
	 * appends each chunk to recvBuffer, then tries an update or normal parse and returns the first
	 * non-empty result. A quit request returns whatever data holds, and idle polls sleep 10 ms.
	 */
	private byte[] readFromStream(InputStream stream) throws IOException {
		recvLength = 0;
		setNeedQuit(false);

		int len = 0;
		int numRead = 0;
		byte[] data = new byte[0];
		stopReading = false;
		lastLength = 0;
		while (!stopReading) {
			len = stream.available();
			if (len != 0) {
				byte[] buf = new byte[1024];
				numRead = stream.read(buf, 0, 1024);
				if (numRead > 0) {
					int copyLen = Math.min(numRead, recvBuffer.length - recvLength);
					if (copyLen > 0) {
						System.arraycopy(buf, 0, recvBuffer, recvLength, copyLen);
						recvLength += copyLen;
					}
				}
				Tip.logDebug("len = " + len + ", read_buf_len = " + recvLength + ", isUpdating() = " + isUpdating());
				if (isUpdating()) {
					data = readUpdateResponse();
				} else {
					data = readFrame();
				}

				if (isNeedQuit()) {
					return data;
				}

				if (data != null && data.length > 0)

					return data;

			}
			if (isNeedQuit()) {
				return data;
			}

			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		return data;
	}

	boolean flashReadMode = false;
	/**
	 * Selects the flash read path in readRawBytes, which still gives precedence to update mode.
	 */
	@Override
	public void setOptionEnabled(boolean b) {
		flashReadMode = b;
	}

	@Override
	public byte[] readRawBytes() {
		Tip.logDebug("[VPosUart] read");
		multiFrame = false;
		byte[] data = new byte[0];
		try {
			if (isUpdating()) {
				Tip.logDebug(("Read uart:readUpdateResponse"));
				return readUpdateResponse();
			}
			if(flashReadMode){
				Tip.logDebug(("Read uart:readFlashReadResponse"));
				return readFlashResponse();
			}else {
				Tip.logDebug(("Read uart: readNormalResponse"));
				return readNormalResponse();
			}

		} catch (Exception e) {
			Tip.logWarning("read() uart exception = " + e.toString());
			return data;
		}
	}

	/**
	 * Counts idle polls; count / 2500 == 2 first holds at 5000 and then resets, so the progress
	 * line is logged once every 5000 polls.
	 */
	private int count;
	private byte[] readFlashResponse() {

		byte[] data = new byte[0];
		try {
			if (!isWrite()&&!written) {
				return data;
			}

			while (true) {
				delay(0);
				// Once three bytes are in, it waits 2 ms more and returns everything buffered,
				// without checking a frame length.
				if (recvLength >= 3) {
					delay(2);
					byte[] buf = new byte[recvLength];
					System.arraycopy(recvBuffer, 0, buf, 0, recvLength);
					data = buf;
					Tip.logDebug("Read: " +  Util.byteArray2Hex(data));
					return data;
				}
				count++;
				if(count / 2500 == 2){
					count = 0;
					Tip.logDebug("readFlashReadResponse> readFlashReadResponse>运行中");
				}
				if(isNeedQuit()){
					Tip.logWarning("[VPosBluetooth_2mode--]read >> isNeedQuit");
					data = new byte[0];
					return data;
				}
			}
		} catch (Exception e) {
			data = new byte[0];
			e.printStackTrace();
		}

		Tip.logWarning("Read:" + Util.byteArray2Hex(data));
		return data;
	}

	/**
	 * Spins until recvBuffer holds a whole 'M' frame or a quit is requested. A buffer not starting
	 * with 'M', or surplus not starting with 'M', ends the loop with an empty array.
	 */
	private byte[] readNormalResponse() {
		byte[] data = new byte[0];

		try {

			if (!isWrite() && !written) {
				Tip.logErrorMessage("retutn ==");
				return data;
			}

			int need_read_len = 0;
			int old_len = 0;

			while (true) {
				int len = recvLength;
				if (len > 0 && len != old_len) {
					byte[] buf = new byte[len];
					System.arraycopy(recvBuffer, 0, buf, 0, len);
				}
				old_len = len;

				if (len > 3) {

					if (recvBuffer[0] != 'M') {
						break;
					}
					need_read_len = recvBuffer[2];
					if (need_read_len < 0) {
						need_read_len = need_read_len + 256;
					}
					need_read_len += recvBuffer[1] * 256;
					need_read_len += 4;

					if (need_read_len == len) {
						Tip.logInfo("need read len");
						data = new byte[len];
						System.arraycopy(recvBuffer, 0, data, 0, len);
						break;
					} else if (need_read_len < len) {
						Tip.logWarning("到的数据比需求多" + need_read_len + " len = " + len);

						// Surplus starting with 'M' counts as a second frame. Example: first frame
						// 9 bytes, 14 buffered, second length byte 3 needs 7 > 5 remaining, so it
						// keeps waiting until 16 bytes are in and then returns all of them.
						if (recvBuffer[need_read_len] == 'M') {
							multiFrame = true;
							multiPacketMode = true;
							if (need_read_len + 2 >= len
									|| Util.byteToInt(recvBuffer[need_read_len + 2]) + 4 > len - need_read_len) {
								continue;
							}
							data = new byte[len];
							System.arraycopy(recvBuffer, 0, data, 0, len);
						}
						break;
					}
				}
				if (isNeedQuit()) {
					Tip.logWarning("uart read >> isNeedQuit");
					data = new byte[0];
					return data;
				}
			}
		} catch (Exception e) {
			data = new byte[0];
			e.printStackTrace();
		}
		Tip.logWarning("Read normal uart = " +Util.byteArray2Hex(data));
		return data;
	}

	/**
	 * Requires a finished write. Once six bytes are in, a header other than 'D','P' returns an
	 * empty array. Example: a length of 20 waits for 32 bytes and returns exactly those 32 for the
	 * check.
	 */
	private byte[] readUpdateResponse() {
		byte[] data = new byte[0];
		try {
			if (!written) {
				Tip.logDebug("Read:!isWrite");
				return data;
			}

			int len = 0;
			byte[] lens = new byte[2];
			while (true) {
				if (isNeedQuit()) {
					data = new byte[0];
					return data;
				}

				if(recvLength == 0){
					continue;
				}

				if (recvLength >= 6) {
					Tip.logDebug("head[0]  == "+recvBuffer[0]);
					if (recvBuffer[0] != 'D') {
						Tip.logDebug("head[0] != 'D'");
						data = new byte[0];
						return data;
					}
					if (recvBuffer[1] != 'P') {
						Tip.logDebug("head[1] != 'P'");
						data = new byte[0];
						return data;
					}

					int position = 4;
					for (int i = 0; i < lens.length; i++) {
						if(isNeedQuit()){
							Tip.logDebug("超时超时超时超时超时6");
							data = new byte[0];
							return data;
						}
						lens[i] = recvBuffer[position++];
					}

					len = Util.byteArrayToInt(lens);
				}

				// Update replies are 12 header/check bytes plus the 2-byte payload length read
				// from bytes 4..5; the loop ends once len + 12 bytes have arrived, and bytes beyond
				// that are not part of the reply.
				if (recvLength >= 13 || len == 0) {
					// While fewer than six bytes are in, len stays 0, so this waits for 12 bytes.
					if (recvLength >= len + 12) {
						break;
					}
				}
			}

			byte[] actuData = new byte[len + 12];
			System.arraycopy(recvBuffer, 0, actuData, 0, len + 12);
			data = actuData;
			Tip.logDebug("Read: " +  Util.byteArray2Hex(data));
		} catch (Exception e) {
			Tip.logErrorMessage("Read:" + e.toString());
			data = new byte[0];
			return data;
		}

		// XOR checksum over all bytes except the check byte at index 11
		byte crc = 0;
		for (int i = 0; i < data.length; ++i) {
			if (i != 11) {
				crc ^= data[i];
			}
		}

		Tip.logDebug("crc: " + crc + ", check: " + data[11]);

		// On a mismatch the bytes stay in recvBuffer, but the caller gets an empty array.
		if (crc != data[11]) {
			Tip.logDebug("-------crc error------------- " + crc);
			return new byte[0];
		}

		return data;
	}

	/**
	 * A quit request discards even a complete frame that readNormalResponse returned.
	 */
	private byte[] readFrame() {
		byte[] data = new byte[0];

		data = readNormalResponse();

		if (isNeedQuit()) {
			Tip.logDebug("[VPosUart] read need exit");
			return new byte[0];
		}

		if(data.length > 0){
			Tip.logInfo("READ: " + Util.byteArray2Hex(data));
		}else{
			Tip.logInfo("[VPosUart] UART read frame failed");
		}

		return data;
	}

		/**
		 * Uses only the low length byte (hex characters 4..5) as the frame length. Example:
		 * recvLength 15 with length byte 5 gives 30 > 18, so the six bytes after the 9-byte frame
		 * move to the front. recvLength then becomes the new low length byte plus 4.
		 */
		protected void discardFrame() {
		String dataString = Util.byteArray2Hex(recvBuffer);
		String valueString = dataString.substring(4, 6);
		int _Len = Integer.valueOf(valueString, 16) * 2;

		if (recvLength * 2 > _Len + 8 && !multiFrame) {
			int index = (recvLength * 2) - _Len - 8;

			int newLen = recvLength * 2 - index;
			byte[] newbuffer = Util.HexStringToByteArray(Util.byteArray2Hex(recvBuffer).substring(newLen));
			System.arraycopy(newbuffer, 0, recvBuffer, 0, newbuffer.length);

			recvLength = Integer.valueOf(Util.byteArray2Hex(recvBuffer).substring(4, 6), 16) + 1 + 3;
		} else {
			// Otherwise it clears the count and zeroes the header bytes, under the same lock the
			// reader uses.
			synchronized (recvBuffer) {
				recvLength = 0;
				for (int i = 0; i < 4; i++) {
					recvBuffer[i] = 0;
				}
			}
		}
	}

	/**
	 * Returns the live array, so callers see later writes by the reader thread.
	 */
	public byte[] getBuffer() {
		return recvBuffer;
	}

	/**
	 * Set only after a successful flush and cleared at the start of every send; the read methods
	 * return empty while it and isWrite() are false.
	 */
	private boolean written = false;
	private boolean multiFrame = false;

	private volatile int writeRetries = 0;
	private volatile boolean writePending = false;

	@Override
	public void sendBytes(byte[] data) {
		Tip.logDebug("VPosUart write:" + Util.byteArray2Hex(data));

		written = false;
		multiFrame = true;
		setWrite(false);
		setReceiver(false);
		// multiFrame was just set true, so discardFrame always takes its clearing branch here and
		// the reply is gathered into an empty buffer.
		discardFrame();

		try {

			if (mposListener != null && DeviceModelUtils.isD20()) {

                if (!isUpdating()) {
					// Skipped while updating: drives the reset line to 0, and if it then reads
					// "0", drives it to 1 and waits 20 ms before writing.
					QPOSService.d20Rst(0);
					try {
						Thread.sleep(5);
						if(QPOSService.d20RstRead().equals("0"))
						{
							QPOSService.d20Rst(1);
							Thread.sleep(20);
						}

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				if ("D60".equalsIgnoreCase(android.os.Build.MODEL)|| "MP600".equalsIgnoreCase(android.os.Build.MODEL)) {

					// Sends a whole 2048-byte block of 0xFF with the request at the front, so data
					// must fit in 2048 bytes.
					byte[] DesData = new byte[2048];

					boolean isCheck = QPOSService.d20CtsStateRead().equals("0");

					int readCount = 0;

					// Waits up to about 21 ms for CTS to read "0"; if it never does, nothing is
					// written and the write is not marked finished.
					while(!isCheck)
					{
						delay(1);
						Tip.logDebug("cts ==1 delayed");
						isCheck = QPOSService.d20CtsStateRead().equals("0");
						if(isCheck || !(readCount++ != 20))
						{
							break;
						}
					}
					if(isCheck)
					{
						for(int i = 0;i<2048;i++)
						{
							DesData[i] = (byte)(0xff);
						}
						System.arraycopy(data,0,DesData,0,data.length);
						outputStream.write(DesData);
					} else {
						Tip.logDebug("VPosUart cts not ready, nothing written");
						return;
					}

				} else {
					Tip.logDebug("VPosUart start write:");

					for (int i = 0; i < data.length; i++) {

						// wait for CTS before each byte unless updating
						while (!isUpdating() && !QPOSService.d20CtsStateRead().equals("0")) {
						}

						// Rechecked before each byte because close() on another thread can null
						// the stream mid-write.
						if (outputStream == null) {
							mposListener.onQposDisconnected();
							Tip.logDebug("VPosUart outwrite ==NULL");
							return;
						}
						outputStream.write(data, i, 1);
					}

					Tip.logDebug("VPosUart end write:");
				}

			} else {
				if (outputStream == null) {
					mposListener.onQposDisconnected();
					return;
				}
				outputStream.write(data);

			}

			// Only this branch marks the write done.
			if (outputStream != null) {
				outputStream.flush();
				writePending = false;
				writeRetries = 0;
				written = true;
				setWrite(true);
			} else {
				mposListener.onQposDisconnected();
			}
		} catch (IOException e) {
			Tip.logDebug("write IOException");
		} catch (NullPointerException e) {
			Tip.logErrorMessage("NullPointerException = " + e.toString());
		}

	}

	protected void release() {
	}

	;

	@Override
	protected void connect(String address) {
		Tip.logWarning("VPosUart setBluetoothAddress +++ " + address);
		this.address = address;
	}

	@Override
	protected String getBluetoothAddress() {
		Tip.logWarning("VPosUart getBluetoothAddress +++");
		return address;
	}

	@Override
	protected boolean isConnected() {
		return true;
	}

	@Override
	protected void disconnectDevice() {
		close();

	}

}
