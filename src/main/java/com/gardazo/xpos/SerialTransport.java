/*
 * Opens a named serial port through RXTX and exchanges byte frames over it as a lazily created
 * singleton. open finds and configures the port, write sends a frame and records whether it
 * succeeded, and read then polls the input into a 2048-byte buffer until a complete frame is
 * recognised or a quit flag is raised. Frame mode picks the 'D','P' frame checker; otherwise 'M'
 * frames sized by their length field are accepted. The quit flag inherited from ChannelBase is
 * shared: the frame checkers raise it on bad data, and close raises it to stop a read in progress.
 */
package com.gardazo.xpos;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public class SerialTransport extends ChannelBase {
    protected enum ResultCode {
        SUCCESS, FAIL, LOWPOWER, PACKED_ERROR
    }
    /**
     * Created on the first getInstance call; every later call returns this same object.
     */
    private static SerialTransport instance = null;
    private SerialPort serialPort = null;
    private OutputStream out = null;
    private InputStream in = null;
    public InputStream inStream = null;
    public OutputStream outStream = null;
    private boolean frameMode = false;
    private String portName = "COM4";
    protected void setPortName(String com) {
        this.portName = com;
    }

    protected String getPortName() {
        return this.portName;
    }
    public static SerialTransport getInstance() {
        if (null == instance) {
            instance = new SerialTransport();
        }
        return instance;
    }

    @Override
    public boolean open() {
        Enumeration comList = null;
        CommPortIdentifier portId = null;
        SerialPort port = null;

        // Setting: -Dxpos.port.COM4=/path points a port name at a device path (e.g. a pseudo-terminal).
        String portPath = System.getProperty("xpos.port." + this.portName, this.portName);
        // When the property maps the name to another path, RXTX is told to list that path, so the
        // enumeration below can find it.
        if (!portPath.equals(this.portName)) System.setProperty("gnu.io.rxtx.SerialPorts", portPath);
        comList = CommPortIdentifier.getPortIdentifiers();
        while (comList.hasMoreElements()) {
            portId = (CommPortIdentifier) comList.nextElement();
            // Only serial ports are considered, and a port matches on its exact name, which is the
            // mapped path when one was given.
            if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                System.out.println("portID:" + portId.getName());
                if (portId.getName().equals(portPath)) {
                    try {
                        // Waits up to 2000 ms for the port to be free. The line is set to 115200
                        // baud, 8 data bits, 1 stop bit and no parity after the streams are taken.
                        port = (SerialPort) portId.open("PcSDKJavaDemo", 2000);
                        this.serialPort = port;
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
        }
        return false;
    }

    @Override
    public void close() {
        // Raises the quit flag first, so a readBlocking loop polling on another thread stops at
        // its next check.
        setNeedQuit(true);
        try {
            if (this.serialPort != null) {
                if (out != null) {
                    out.close();
                    out = null;
                }
                if (in != null) {
                    in.close();
                    in = null;
                }
                serialPort.close();
                this.serialPort = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean isFrameMode() {
        return this.frameMode;
    }

    @Override
    protected void setFrameMode(boolean update) {
        this.frameMode = update;
    }

    protected void reset() {

    }


    @Override
    protected void setAddress(String address) {

    }

    @Override
    protected String getAddress() {
        return null;
    }

    @Override
    protected boolean isOpen() {
        return false;
    }

    @Override
    protected void destroy() {

    }
    private byte[] buffer = new byte[2048];
    private int bufferLength = 0;
    private boolean readStopped = true;
    private int lastLength = 0;

    /**
     * Busy-polls available() and appends every chunk to the shared buffer. After each chunk it
     * runs the frame checker for the current mode, and it returns as soon as that checker yields a
     * non-empty frame or the quit flag is set.
     */
    private byte[] readBlocking(InputStream in) throws IOException {
        // Bytes left from an earlier read are discarded, so each call parses from a fresh buffer.
        bufferLength = 0;
        setNeedQuit(false);
        byte[] b = null;
        byte[] res = new byte[0];
        int len = 0;

        for(readStopped = false, lastLength = 0; !readStopped; ) {
            len = in.available();
            if (len != 0) {
                b = new byte[1024];
                int bytes = in.read(b, 0, b.length);

                // Appending past the 2048-byte buffer throws an index exception, which read turns
                // into an empty result.
                System.arraycopy(b, 0, buffer, bufferLength, bytes);
                bufferLength += bytes;
                if (isFrameMode()) {
                    res = extractFrame();
                } else {
                    res = readData();
                }

                if (isNeedQuit()) {
                    break;
                } else if (res != null && res.length > 0) {
                    break;
                }
            }
            if (isNeedQuit()) {
                break;
            }
        }

        return res;
    }


    @Override
    public byte[] read() {
        byte[] b=null;
        // When the last write failed or nothing has been written yet, read returns an empty array
        // at once instead of blocking.
        if(!writeOk){
            return new byte[0];
        }
        try {
            b=readBlocking(in);

        } catch (Exception e) {
            b=new byte[0];
        }
        return b;
    }

    private byte[] extractFrame() {
        byte b[] = new byte[0];
        try {

            byte[] lens = new byte[2];
            int len = 0;
            // The 'D','P' check and the two length bytes at offsets 4-5 are only read once 6 bytes
            // have arrived; before that, len stays 0.
            if (bufferLength >= 6) {
                if (buffer[0] != (byte) 'D') {
                    setNeedQuit(true);
                    return new byte[0];
                }

                if (buffer[1] != (byte) 'P') {
                    setNeedQuit(true);
                    return new byte[0];
                }

                int p = 4; // length bytes start after the 4-byte header

                for (int i = 0; i < lens.length; i++) {
                    if (isNeedQuit()) {
                        return new byte[0];
                    }
                    lens[i] = buffer[p++];
                }

                len = Util.byteArrayToInt(lens);
            }

            // A frame is the data length plus 12 bytes. For example, len 3 needs 15 buffered
            // bytes; with fewer bytes, an empty array is returned and polling continues. Bytes
            // beyond the frame are not returned.
            if ((bufferLength >= 13 || len == 0) && bufferLength >= len + 12) {
                byte[] outData = new byte[len + 12];
                System.arraycopy(buffer, 0, outData, 0, len + 12);

                byte crc = 0;
                // The check byte sits at index 11 and is the XOR of every other byte in the frame.
                // A mismatch raises the quit flag.
                for (int i = 0; i < outData.length; i++) {
                    if (i != 11) {
                        crc ^= outData[i];
                    }
                }

                if (crc != outData[11]) {
                    setNeedQuit(true);
                    return new byte[0];
                }

                return outData;
            }
        } catch (Exception e) {
            setNeedQuit(true);
            b = new byte[0];
            e.printStackTrace();
        }
        return b;
    }

    private byte[] readData() {
        byte b[] = new byte[0];
            b = extractMFrame();


        if (isNeedQuit()) {
            return new byte[0];
        }

        int length = b.length;

        return b;
    }


    /**
     * Returns the whole buffer only when its size equals the size announced in the frame; it keeps
     * waiting while the buffer is short and gives up when the buffer is longer.
     */
    private byte[] extractMFrame() {
        byte b[] = new byte[0];
        try {
            int need_read_len = 0;
            int len = bufferLength;
            if (len > 0) {
                if (len != lastLength) {
                    byte[] prbuf = new byte[len];
                    System.arraycopy(buffer, 0, prbuf, 0, len);
                }
            }

            lastLength = len;

            // With three bytes or fewer, the length field is not complete yet.
            if (len <= 3) {
                return b;
            }

            if (buffer[0] != 0x4D) { // 'M'
                // 如果第一个字节不是M就舍弃
                setNeedQuit(true);
                return new byte[0];
            }

            // Byte 2 is made unsigned and byte 1 is added times 256. Then 4 is added back for the
            // bytes that the length excludes, matching the Packet constructor: a field of 14 means
            // 18 bytes.
            need_read_len = buffer[2];
            if (need_read_len < 0) {
                need_read_len += 256;
            }
            need_read_len += buffer[1] * 256;
            need_read_len += 4;

            if (need_read_len == len) {
                b = new byte[len];
                System.arraycopy(buffer, 0, b, 0, len);
            }
            else if (need_read_len < len) {
                setNeedQuit(true);
                return new byte[0];
            }
        } catch (Exception e) {
            b = new byte[0];
            setNeedQuit(true);
            e.printStackTrace();
        }
        return b;
    }


    /**
     * Cleared at the start of every write and set only after a successful flush; read checks it
     * before blocking.
     */
    private boolean writeOk = false;

    @Override
    protected void setWriteState(boolean isWrite) {
        this.writeOk = isWrite;
    }


    @Override
    public void write(byte[] b) {
        // open must have succeeded first, because out is null otherwise and the resulting
        // NullPointerException is not caught here. An IOException leaves writeOk false, so the
        // next read returns empty.
        writeOk = false;
        setWriteState(false);
        try {
            out.write(b);
            out.flush();
            writeOk = true;
            setWriteState(true);
        } catch (IOException e) {
        }
    }
}
