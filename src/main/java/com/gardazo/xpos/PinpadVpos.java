/*
 * Drives a card reader over a serial port. openPort powers it through files under /sys/power,
 * openConnection opens the port and its streams, sendBytes writes a command and readRawBytes reads
 * back one frame. readFrame polls the input stream and appends each chunk to the shared read_buf.
 * After each chunk it asks readPacket for update frames or readMFrame for plain frames, as
 * isUpdating() selects. The parsers and close() steer that loop through the quit flag set by
 * setNeedQuit and the local stopped flag. disconnectDevice undoes both the opening and the
 * power-up.
 */
package com.gardazo.xpos;

import android_serialport_api.SerialPort;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * VPOS串口设备操作类
 *
 */
public class PinpadVpos extends Vpos {

    /**
     * 操作结果状态码
     */
    protected enum ResultCode
    {
        SUCCESS,
        FAIL,
        LOWPOWER,
        PACKED_ERROR
    }

    /**
     * 操作设备类型
     *
     * */
    private static int deviceType = 3;

    /**
     * Serial transport for the VPOS reader, kept as one shared instance. deviceType (3 here) picks
     * the power files and the port, and only type 3 opens the path held in address.
     * resetInstance() clears the instance, so the next getInstance() builds a new object with the
     * default ttyMT3 path.
     */
    private static PinpadVpos instance = null;

    /**
     * Created by openSerialPort and released by close(); every other method reaches the device
     * only through its two streams.
     */
    private SerialPort serialPort = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Set from openSerialPort's result in openConnection and cleared by close(), so after close()
     * the next openConnection opens the port again.
     */
    private boolean opened = false;
    private String address = "/dev/ttyMT3";

    private PinpadVpos(){

    }

    public static PinpadVpos getInstance(){
        if (instance == null){
            instance = new PinpadVpos();
        }
        return instance;
    }

    /**
     * These selectors only change the stored path. It is read when openSerialPort() runs, so they
     * must be called before open().
     */
    public void setMtk(){
        address = "/dev/ttyMT3";
    }

    public void setSamsung(){
        address = "/dev/s3c2410_serial0";
    }

    public void setPinpad() {
        address = "dev/ttypb";
    }

    /**
     * Used only for deviceType 3. openPort() writes POS to this switch file and closePort() writes
     * DISABLE to the same file.
     */
    private void enableUartSwitch(){
    	// The writer replaces the file's content, and bw.close() flushes the word and closes fr as
    	// well.
    	String enablePath = "/sys/power/uart-switch";
    	FileWriter  fr = null;
    	try {
    		fr = new FileWriter(enablePath);
    		BufferedWriter bw = new BufferedWriter(fr);
            bw.write("POS");
    		bw.close();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }
    
    private void closeUart(){
    	String enablePath = "/sys/power/uart-switch";
    	FileWriter  fr = null;
    	try {
    		fr = new FileWriter(enablePath);
    		BufferedWriter bw = new BufferedWriter(fr);
            bw.write("DISABLE");
    		bw.close();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }
    /**
     * Types 0 and 1 write to vbus_acc and every other type writes to /sys/power/pos. This always
     * returns 0, and a failed write is only printed.
     */
    private int enableVbus(){
    	String enablePath = "/sys/power/vbus_acc";
        if(deviceType == 1){
			enablePath = "/sys/power/vbus_acc";
        }else if (deviceType == 0) {
			enablePath = "/sys/power/vbus_acc";
		}else if (deviceType == 2) {
			enablePath = "/sys/power/pos";
        }else {
			enablePath = "/sys/power/pos";
		}
		
		FileWriter  fr = null;
		try {
			fr = new FileWriter(enablePath);
			BufferedWriter bw = new BufferedWriter(fr);
	        // disableVbus chooses its path the same way and writes disable, so the pair always
	        // targets the same file.
	        bw.write("enable");
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
    }
    
    private int disableVbus(){
    	String disablePath = "/sys/power/vbus_acc";
    	if(deviceType == 1){
			disablePath = "/sys/power/vbus_acc";
        }else if (deviceType == 0) {
			disablePath = "/sys/power/vbus_acc";
		}else if (deviceType == 2) {
			disablePath = "/sys/power/pos";
        }else {
			disablePath = "/sys/power/pos";
		}
		FileWriter  fr = null;
		try {
			fr = new FileWriter(disablePath);
			BufferedWriter bw = new BufferedWriter(fr);
			bw.write("disable");
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
    }
    
    /**
     * 打开串口操作
     * @return true -- 成功  false -- 失败
     */
    private boolean openSerialPort(){
        try {
            // 类型1不新建串口
            if(deviceType == 0) {
                // Every device that gets a port is opened with 115200 as the baud rate.
                serialPort = new SerialPort(true,"/system/bin/su",new File("/dev/s3c2410_serial2"),115200,0);
            }else if (deviceType == 2){
                serialPort = new SerialPort(true,"/system/bin/su",new File("/dev/s3c2410_serial1"),115200,0);
            }else if (deviceType == 3){
                // Only this branch honours address, so setMtk/setSamsung/setPinpad() and setAddress() have no
                // effect for other device types.
                serialPort = new SerialPort(false,"/system/bin/su",new File(getBluetoothAddress()),115200,0);
            }else if (deviceType != 1){
                serialPort = new SerialPort(true,"/system/bin/su",new File("/dev/ttyS2"),115200,0);
            }
            // sendBytes writes to these streams and readFrame reads from them; close() sets them
            // to null.
            inputStream = serialPort.getInputStream();
            outputStream= serialPort.getOutputStream() ;
            return true;
        } catch (SecurityException e) {
            // A failure returns false, which openConnection stores in opened, so the next call
            // tries again.
            Tip.d("UART SerialPort SecurityException");
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            Tip.d("UART SerialPort IOException");
            return false;
        }
    }


    /**
     * 设备上电
     */
    public void openPort(){
    	// The order is switch, then power, then a fixed 2 s pause before returning. closePort()
    	// undoes these steps in reverse.
    	if(deviceType == 3){
    		enableUartSwitch();
    	}
    	enableVbus();
    	
    	try {
			// The caller is held for 2 s whether or not the sysfs writes succeeded, because their
			// failures are only printed.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
  
    }

    /**
     * 打开串口设备
     * @return  打开结果状态
     */
    @Override
    public boolean openConnection()
	{	
    	// Repeated calls return true without reopening. The 200 ms pause follows every open
    	// attempt, including failed ones.
    	if(opened)
    		return opened;
    	
    	opened = openSerialPort();
    	try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return opened;
	}

    /**
     * Reads one frame from inputStream into read_buf, then sets stopped.
     */
    private class ReceiveThread implements Runnable
    {
        @Override
        public void run()  {
            try {
                read_buf = readFrame(inputStream);
                // stopped is set only when readFrame returns normally; an exception leaves it
                // false and read_buf is not replaced.
                stopped = true;
            } catch (Exception e) {
                e.printStackTrace();
                Tip.i("Vpos: receivePacket Exception");
            }
        }
    }

    /**
     * 关闭设备
     */
    @Override
	public void close()
	{
        // Setting needExit and stopped makes a readFrame() loop running on another thread return
        // at its next check.
        opened = false;     
        setNeedQuit(true);
        stopped = true;
		// Streams are closed before the port. A stream whose close throws keeps its reference, and
		// the exception is ignored.
		if(serialPort != null){
			if(outputStream != null) {
                try {
                    outputStream.close();
                    outputStream = null;
                } catch (IOException e) { }
            }
			if(inputStream != null){
                try {
                    inputStream.close();
                    inputStream = null;
                } catch (IOException e) { }
            }
			serialPort.close();
            serialPort = null;
		}
	}


    /**
     * 断电操作
     */
    public void closePort(){
    	// This reverses openPort(): power goes off first, then the uart switch for type 3.
    	disableVbus(); 	
    	if(deviceType == 3){
    		closeUart();
    	}
    }

    /**
     * 读取指令
     * @return byte[]-指令字节数组
     */
    @Override
    public byte[] readRawBytes()
    {
        byte[] packet = new byte[0];
        // A read only follows a successful write(). Otherwise it returns an empty array without
        // touching the stream.
        if (!writeSucceeded) {

            Tip.d("[VPosUart_K7] write error");

            return packet;
        }
    	try {
    	    // Any exception while reading yields an empty array, including one from a stream
    	    // closed by another thread.
    	    packet = readFrame(inputStream);
		} catch (Exception e) {
			packet = new byte[0];
		}
        return packet;
    }

    /**
     * Receive state shared by readFrame() and the parsers. read_buf_len counts the bytes collected
     * for the current frame.
     */
    private byte[] read_buf = new byte[2048];
    private int read_buf_len = 0;
    /**
     * readFrame loops while this is false; close() and ReceiveThread set it to true.
     */
    private boolean stopped = true;
    private int last_readCnt = 0;

    /**
     * 从流中读取一个独立的字节包，读取超时，读取错误、CRC校验失败返回空包
     *
     * @param  in 输入字节流
     * @return 字节包
     */
    private byte[] readFrame(InputStream in) throws IOException
    {
        // Each call starts a new frame, and bytes collected by an earlier call are discarded.
        read_buf_len = 0;
        // Clearing the quit flag and stopped here means a close() made before this call does not
        // stop it; only a close() made during the loop does.
        setNeedQuit(false);

        byte[] frame = new byte[0];
        int len = 0;
        stopped = false;
        last_readCnt = 0;

        read_buf[0] = 0;//初始化接收区
        // Polls every 10 ms. An empty parser result means the frame is incomplete and reading goes
        // on. needExit means give up, either because of close() or because a parser rejected the
        // data.
        while( !stopped )
        {
            // Polling available() means the loop never blocks in read(). With nothing available
            // and no quit request, it sleeps and checks again.
            len = in.available();
            if( len == 0 )
            {
                if( isNeedQuit() )
                    return frame;
            }
            else
            {
                byte[] read_buf_temp = new byte[1024];
                // Each pass appends at most 1024 bytes after the bytes already held.
                int size = in.read(read_buf_temp, 0, 1024);

                //进行数据拼接
                System.arraycopy(read_buf_temp, 0, read_buf, read_buf_len, size);
                // read_buf is 2048 bytes, so the bytes gathered for one frame must fit in it for
                // the copy to succeed.
                read_buf_len += size;
                Tip.d("len = " + len + ", read_buf_len = " + read_buf_len + ", isUpdating() = " + isUpdating());

                if( isUpdating() )
                {
                    frame = readPacket();//升级读取
                }
                else
                {
                    frame = readData();
                }
                // A parser that rejected the data has set the quit flag, so its empty result is
                // returned at once.
                if( isNeedQuit() )
                    return frame;

                if(frame != null && frame.length>0)
                    return frame;
            }
            if( isNeedQuit() )
                return frame;

            try {
                // The 10 ms sleep follows every pass, including passes that read bytes but found
                // no complete frame.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return frame;
    }

    /**
     * VPOS升级指令读取
     * @return  byte[]-可用字节数组
     */
    private byte[] readPacket()
    {
    	
    	// Update frames start with 'D','P' and carry a 2-byte body length at offsets 4-5. The
    	// total size is length + 12, with an XOR check byte at offset 11.
    	byte[] return_packet = new byte[0];

        try {

            byte[] length_buf = new byte[2];
            int packet_len = 0;
            int start_pos = 0;

            // With fewer than 6 bytes, packet_len stays 0 and the size test below cannot match, so
            // the caller keeps reading.
            if(read_buf_len >= 6)
            {
                // Only the two header bytes are checked; bytes 2 and 3 are copied into the frame
                // without being examined.
                if(read_buf[0]!='D')
                {
                    Tip.d("head[0] != 'D'");
                    setNeedQuit(true);
                    return new byte[0];
                }
                if(read_buf[1]!='P')
                {
                    Tip.d("head[1] != 'P'");
                    setNeedQuit(true);
                    return new byte[0];
                }
                start_pos = 4;
                for(int i=0;i<length_buf.length;i++) {
                    if(isNeedQuit())
                    {
                        Tip.d("超时超时超时超时超时6");
                        setNeedQuit(true);
                        return new byte[0];
                    }
                    length_buf[i]=read_buf[start_pos++] ;
                }
                packet_len = Util.byteArrayToInt(length_buf);
            }

            // The frame is taken once packet_len + 12 bytes are held; for example, a length of 20
            // completes at 32 bytes. Fewer return empty without setting needExit.
            if( ((read_buf_len>=13 || packet_len==0) && (read_buf_len >= packet_len+12)) ) {

                return_packet = new byte[packet_len + 12];
                System.arraycopy(read_buf,0,return_packet,0,packet_len+12);
            }
            else
                return return_packet;

            Tip.d("Read: " + Util.byteArray2Hex(return_packet));

            // The check byte is the XOR of every other byte. For example, bytes 0x44 0x50 0x01
            // give 0x44^0x50^0x01 = 0x15.
            byte crc_tmp = 0x00;
            for(int i=0;i<return_packet.length;i++){
                if(i!=11)//跳过check
                    crc_tmp ^= return_packet[i];
            }

            Tip.d("crc: " + crc_tmp + ", check: " + return_packet[11]);

            // A mismatch both drops the frame and sets needExit, so readFrame() returns empty
            // instead of waiting.
            if( crc_tmp != return_packet[11] )//校验失败返回空指令数组
            {
                Tip.d("-------crc error------------- "+crc_tmp);
                setNeedQuit(true);
                return_packet = new byte[0];
                return return_packet;
            }
		} catch (Exception e) {
			// An exception while parsing is treated like a bad frame: the result is empty and the
			// quit flag is set.
			Tip.w("Read:"+e.toString());
			return_packet = new byte[0];
			setNeedQuit(true);
			e.printStackTrace();
			
		}
        return return_packet;
    }
    /**
     * 明文数据读取
     *
     * @return byte[]-读取到的数据
     */
    private byte[] readData()
    {
        byte[] packet;
        packet = new byte[0];

        packet = readMFrame();
        // A quit request set by readMFrame, or by close() on another thread, turns any result into
        // an empty array.
        if (isNeedQuit()) {

            Tip.d("[VPosUart] read need exit");

            return new byte[0];
        }

        if (packet.length > 0) {
            Tip.d("READ: " + Util.byteArray2Hex(packet));
        } else {
            Tip.d("[VPosUart] UART read frame failed");
        }

        return packet;
    }
    
    /**
     * Plain frames start with 'M' followed by a 2-byte body length in bytes 1-2. The total size is
     * length + 4.
     */
    private byte[] readMFrame()
    {
        byte[] return_packet = new byte[0];

        try {

            int packet_len = 0;
            int packet_low = 0;

            // cur_len is read once, so every test below works on one snapshot of the buffer
            // length.
            int cur_len = read_buf_len;

            if( cur_len > 0 && cur_len != last_readCnt ) {
                byte[] prbuf = new byte[cur_len];
                System.arraycopy(read_buf,0,prbuf,0,cur_len);
            }
            last_readCnt = cur_len;

            // The header is 3 bytes, so at least 4 bytes are needed before anything is decided.
            if( cur_len <= 3)
                return return_packet;


            // Any first byte other than 'M' rejects the buffer at once, and readFrame then returns
            // empty instead of waiting.
            if(read_buf[0] != 'M')
            {

                setNeedQuit(true);
                return new byte[0];
            }

            // Byte 2 is widened to unsigned, while byte 1 is used as read. For example, 0x01 0xC8
            // gives 256 + 200 + 4 = 460 bytes.
            packet_len = read_buf[2];
            if(packet_len<0)
                packet_len+=256;

            packet_low = read_buf[1];

            packet_len += packet_low*256;
            // The 4 added bytes are the three header bytes plus one further byte that the length
            // field does not count.
            packet_len += 4;

            // Exactly the declared size returns the frame, and fewer bytes wait for more data.
            // More bytes than declared end the read through needExit.
            if(packet_len == cur_len) {

                // The copy is exactly the declared size, so the caller receives header, body and
                // that final byte together.
                return_packet = new byte[cur_len];
                System.arraycopy(read_buf,0,return_packet,0,cur_len);
                return return_packet;
            }
            else if(packet_len >= cur_len) {
                return return_packet;
            }
            setNeedQuit(true);
            return new byte[0];
        } catch (Exception e) {
            return_packet = new byte[0];

            e.printStackTrace();
            setNeedQuit(true);
        }

        return return_packet;
    }

    /**
     * readRawBytes reads this to decide whether to read at all, and only sendBytes changes it.
     */
    private boolean writeSucceeded = false;

    /**
     * 发送数据
     */
    @Override
    public void sendBytes(byte[] bytes)
    {

        // Both flags are cleared first, so after a failed write read() returns empty. They are set
        // only after flush succeeds.
        writeSucceeded = false;
        setWrite(false);

        try {
            // outputStream comes from openSerialPort, so a successful openConnection must come
            // before this call.
            outputStream.write(bytes);

            outputStream.flush();
            Tip.d("WRITE: " + Util.byteArray2Hex(bytes));

            writeSucceeded = true;
            // setWrite(true) is reached only after flush has returned.
            setWrite(true);
        } catch (IOException e) {
            Tip.d("write IOException");
        }
    }

    protected void resetInstance()
    {
        // The current object's port, streams and power are left as they are, so call
        // disconnectDevice first to release them.
        instance = null;
    }


    @Override
    protected void connect(String address) {
        // Only the path is stored here. It is used when openSerialPort next runs, and only for
        // device type 3.
        this.address = address;
    }

    @Override
    protected String getBluetoothAddress() {
        return this.address;
    }

    @Override
    protected boolean isConnected() {
        return false;
    }

    @Override
    protected void disconnectDevice() {
        // Closes the port first, then cuts power.
        close();
        closePort();
    }
}
