/*
 * Serial-port transport built on gnu.io. open() finds the port named by portName, sets 115200
 * baud, 8 data bits, 1 stop bit and no parity, and keeps the port's streams. write() sends and
 * flushes a frame and, on success, arms read(). read() loops on the input stream, appends bytes to
 * rxBuffer and after each chunk tries to parse one complete frame. The update flag picks the
 * parser: one checks a header, a length field and an XOR check byte, the other a marker byte and a
 * two-byte length. Malformed data raises the quit flag, which ends the read.
 */
package com.gardazo.xpos;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public class SerialChannel extends BaseChannel {
    
    private static SerialChannel instance = null;

    private OutputStream out = null;
    private InputStream in = null;

    public InputStream inputStream=null;
    public OutputStream outputStream=null;

    private boolean updating = false;
    /**
     * Port name used by open() until setPortName changes it; it must match a port name exactly.
     */
    private String portName = "COM4";


    protected void setPortName(String portName) {
        this.portName = portName;
    }

    protected String getPortName() {
        return this.portName;
    }

    public static SerialChannel getInstance()
    {
        if (instance == null) {
            instance = new SerialChannel();
        }
        return instance;
    }

    @Override
    public boolean open() {
        // Scans every port the library reports and opens the first serial one whose name equals
        // portName, waiting up to 2000 ms to get it. Returns false when none matches or when any
        // step throws.
        Enumeration comList = CommPortIdentifier.getPortIdentifiers();
        while (comList.hasMoreElements()) {
            CommPortIdentifier portId = (CommPortIdentifier) comList.nextElement();
            if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL && portId.getName().equals(this.portName)) {
                try {
                    SerialPort port = (SerialPort) portId.open("PcSDKJavaDemo", 2000);
                    out = port.getOutputStream();
                    in = port.getInputStream();
                    port.setSerialPortParams(115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public void close() {
        // Only raises the quit flag, which ends a readStream loop in progress.
        setNeedQuit(true);
    }

    @Override
    protected void destroy() {
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    protected void reset() {

    }

    @Override
    protected void setDeviceAddress(String address) {

    }

    @Override
    protected String getDeviceAddress() {
        return null;
    }

    protected enum ResultCode {
    	SUCCESS, 
    	FAIL,
    	LOWPOWER,
    	PACKED_ERROR
    
    }

    @Override
    protected boolean isUpdate() {
        return updating;
    }

    @Override
    protected void setUpdate(boolean update) {
    	updating = update;
    }
    
    /**
     * Receive buffer for one frame. rxLength counts its valid bytes and is reset to 0 at the start
     * of each readStream, so bytes from an earlier frame are overwritten.
     */
    private  byte[] rxBuffer = new byte[2048];
    private  int  rxLength=0;


    private boolean receiveDone = true;

    /**
     * rxLength seen by the previous parseCommandPacket call; reset with each readStream.
     */
    private int lastLength = 0;

    /**
     * Clears the quit flag, then spins on available() without sleeping. Each chunk of up to 1024
     * bytes is appended, and the whole buffer is parsed again from offset 0. Returns as soon as a
     * parser yields a non-empty frame or the quit flag is set, and has no time limit of its own.
     */
    private byte[] readStream(InputStream in) throws IOException {
        rxLength = 0;
        this.setNeedQuit(false);
        byte[] res = new byte[0];
        int len =0;
        receiveDone = false;
        lastLength = 0;
        while (true) {
            if (receiveDone == true) {
                break;
            }
            len =  in.available();
            if (len != 0) {
               byte[] buffer = new byte[1024];
               // read can return fewer bytes than available reported, so only size bytes are
               // copied.
               int size = in.read(buffer, 0,1024);
               System.arraycopy(buffer, 0, rxBuffer, rxLength, size);
               rxLength += size;
               if (isUpdate()) {
                    res = parseUpdatePacket();
                } else {
                    res = readData();
                }
                if (this.isNeedQuit()) {
                    break;
                }
                if (res != null && res.length > 0) {
                    break;
                }
            }
            if (this.isNeedQuit()) {
                break;
            }
        }
        return res;
    }

    @Override
    public byte[] read() {
        // Returns an empty array at once unless the last write completed; any exception while
        // reading also gives an empty array.
        if(writing==false){
            return new byte[0];
        }
        byte[] b = new byte[0];
        try {
            b = readStream(in);
        } catch (Exception e) {
            return new byte[0];
        }
        return b;
    }
    
    // frame starts with 'D','P'; length at bytes 4-5; XOR checksum at byte 11
    private byte[] parseUpdatePacket() {
        byte[] result = new byte[0];
        try {
            byte[] lens = new byte[2];
            int len=0;            
            // The length is taken only after 6 bytes have arrived and both header bytes match;
            // until then len stays 0.
            if (rxLength >= 6) {
                if (rxBuffer[0] != (byte) 0x44) {
                    this.setNeedQuit(true);
                    return new byte[0];
                }
                if (rxBuffer[1] != (byte) 0x50) {
                    this.setNeedQuit(true);
                    return new byte[0];
                }
                int position = 4;
                for (int i = 0; i < lens.length; i++) {
                    if (this.isNeedQuit()) {
                        return new byte[0];
                    }
                    lens[i] = rxBuffer[position++];
                }
                len = HexUtil.bytesToInt(lens);           
            }
            // The length is known but fewer than 13 bytes are buffered, so wait for more data.
            if (rxLength < 13 && len != 0) {
                return result;
            }

            // A full frame is len + 12 bytes, e.g. len 20 needs 32. The XOR of every byte except
            // index 11 must equal byte 11, and any bytes past the frame are ignored.
            if (rxLength >= (len + 12)) {

                byte[] t_result = new byte[len + 12];
                System.arraycopy(rxBuffer, 0, t_result, 0, len + 12);
                int lrc = 0;
                for (int i = 0; i < t_result.length; i++) {
                    if (i != 0x0B) {
                        lrc ^= t_result[i];
                    }
                }
                if ((byte) lrc == t_result[0x0B]) {
                    return t_result;
                } else {
                    this.setNeedQuit(true);
                    return new byte[0];
                }
            }
        } catch (Exception e) {
            this.setNeedQuit(true);
            result = new byte[0];
            e.printStackTrace();
        }
        return result;
    }

    private byte[] readData() {
    	byte[] result = new byte[0];
    	result = parseCommandPacket();
        if (this.isNeedQuit()) {
            return new byte[0];
        }
        if (result.length > 0) {
        	        }
        
        return result;
    }




    // frame starts with 'M'; bytes 1-2 hold the payload length
    private byte[] parseCommandPacket() {
        byte[] result = new byte[0];
        int need_read_len = 0;
        int len = rxLength;
        try {
            if (len > 0) {
                if (len != lastLength) {
                    byte[] prbuf = new byte[len];
                    System.arraycopy(rxBuffer, 0, prbuf, 0, len);
                }
            }
            lastLength = len;
            // With fewer than 4 bytes buffered, keep waiting.
            if (len <= 3) {
                return result;
            }
            if (rxBuffer[0] != 0x4d) {
                this.setNeedQuit(true);
                return new byte[0];
            }
            
            
            // The expected total size is the payload length plus 4: byte 2 is read unsigned and
            // byte 1 is the high byte, so 0x00, 0x10 gives 16 + 4 = 20. An exact match returns the
            // frame, fewer bytes wait for more, and more bytes than expected raise the quit flag.
            need_read_len = (int) (rxBuffer[2]);
            if (need_read_len < 0) {
                need_read_len = need_read_len + 256;
            }
            need_read_len = need_read_len + (int) (rxBuffer[1]) * 256;
            need_read_len = need_read_len + 4;
            if (need_read_len == len) {
                result = new byte[len];
                System.arraycopy(rxBuffer, 0, result, 0, len);
                return result;
            } else if (need_read_len >= len) {
                return result; 
            } else if(len > need_read_len){
                this.setNeedQuit(true);
                return new byte[0];
            }
        } catch (Exception e) {
            result = new byte[0];
            this.setNeedQuit(true);
            e.printStackTrace();
        }
        
        return result;
    }

    /**
     * Cleared before each write and set again only after flush succeeds. An IOException is
     * swallowed and leaves it false, so the next read() returns empty without reading.
     */
    private boolean writing =false;
    @Override
    protected void setWriteFlag(boolean isWrite) {
        writing =isWrite;
    }
    @Override
    public void write(byte[] b) {
        writing =false;
        setWriteFlag(writing);
        try {
            out.write(b); 
            out.flush();
            writing =true;
            setWriteFlag(writing);
        }catch (IOException e) {

        }

    }



}
