/*
 * Sends a hex-encoded TLV string to a TCP server and returns the reply as hex. The server address
 * and port are read from the first lines of port.ini in external storage. The request bytes are
 * wrapped in 0x7e flags with 0x7d escaping, and the reply frame is unescaped the same way before
 * conversion. Connection and I/O failures yield an empty string.
 */
package com.gardazo.ui;

import android.os.Environment;

import com.gardazo.xpos.Tip;
import com.gardazo.xpos.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class TlvSocketClient {
	/**
	 * 读取配置文件
	 *
	 * @param fileName 文件名
	 * @return 文件前三行（地址、端口等）
	 */
	private static String[] readConfigLines(String fileName) {
		// Entries stay null when the file is missing or shorter than three lines, since errors are
		// only logged and the array is still returned.
		String[] param = new String[3];
		try {
			File file = new File(Environment.getExternalStorageDirectory(), "/" + fileName);
			Tip.d("file path :" + file.getPath());
			FileInputStream fis = new FileInputStream(file);

			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			param[0] = br.readLine();
			param[1] = br.readLine();
			param[2] = br.readLine();
			Tip.d(param[0] + "," + param[1] + "," + param[2]);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return param;
	}

	/**
	 * 发送TLV串，接收应答
	 *
	 * @param tlv 要发送的TLV串
	 * @return 应答数据，连接异常时为空串
	 */
	public static String sendTlvRequest(String tlv) {
		String rs = "";

		// 读取配置文件 port.ini
		String[] param = readConfigLines("port.ini");
		String ip = param[0];

		// 0x7e 为帧头/帧尾，0x7d 为转义符
		byte fs = 0x7e;
		byte fc = 0x7d;
		int flag = 0;
		int escaped = 0;
		int frameStarted = 0;
		int i = 0;
		byte[] by = new byte[1024];
		try {
			// A missing or non-numeric second line (also when port.ini is missing or unreadable)
			// throws NumberFormatException; caught below, the answer is then the empty string.
			int port = Integer.valueOf(param[1]);
			Socket socket = new Socket();
			InetSocketAddress isa = new InetSocketAddress(ip, port);
			// Connecting waits at most 5000 ms; a timeout is an IOException, so the answer is then
			// empty.
			socket.connect(isa, 5000);// 设置连接超时
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();

			byte[] newByte = Util.HexStringToByteArray(tlv);

			out.write(fs);
			for (i = 0; i < newByte.length; i += 1) {
				if (newByte[i] == fs || newByte[i] == fc) {
					Tip.d("----i = " + i);
					out.write(fc);
					// The escaped byte keeps its low nibble under high nibble 5: 0x7e goes out as
					// 0x7d 0x5e, and 0x7d as 0x7d 0x5d.
					newByte[i] = (byte) ((newByte[i] & 0x0f) | 0x50);
				}
				out.write(newByte[i]);
			}

			out.write(fs);
			out.flush();
			i = 0;
			frameStarted = 0;
			Tip.d("write end ");
			// 接收返回数据字节ReceiveTlv
			while (true) {
				// read returns 0..255 or -1, so comparing with the positive 0x7e and 0x7d works
				// without sign issues.
				flag = in.read();
				if (flag == -1) {
					socket.close();
					return "";
				}
				if (flag == fs && escaped == 0) {
					// 第二个帧标志表示帧结束
					if (frameStarted == 1) {
						break;
					}
					// Bytes that arrive before the opening flag were stored, but resetting the
					// index discards them.
					i = 0;
					escaped = 0;
					frameStarted = 1;
					continue;
				}
				if (flag == fc && escaped == 0) {
					escaped = 1;
					continue;
				}
				if (escaped == 1) {
					escaped = 0;
					// This reverses the sender's escape: 0x7d 0x5e gives (0x0e | 0x70) = 0x7e.
					flag = ((flag & 0x0f) | 0x70);
				}
				// This exception is caught below, so rs stays empty.
				if (i >= by.length) {
					throw new IOException("response frame exceeds " + by.length + " bytes");
				}
				by[i++] = (byte) flag;
			}
			out.close();
			in.close();
			socket.close();
			Tip.d("size = " + i);
			// Only the i payload bytes, without flags or escapes, are converted to hex.
			byte[] by2 = new byte[i];
			System.arraycopy(by, 0, by2, 0, i);
			rs = Util.byteArray2Hex(by2);
			Tip.d("rs:" + rs);
		} catch (NumberFormatException e) {
			Tip.d("client port.ini has no port");
			e.printStackTrace();
		} catch (UnknownHostException e) {
			Tip.d("client UnknownHostException");
			e.printStackTrace();
		} catch (IOException e) {
			Tip.d("client IOException");
			e.printStackTrace();
		}
		return rs;
	}

}
