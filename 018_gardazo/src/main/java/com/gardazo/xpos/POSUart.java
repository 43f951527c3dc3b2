/*
 * Provides a single serial-port link that a Vpos caller uses to send a request and then wait for
 * one complete reply. open() finds the serial port named by portName, opens it at 115200 baud, 8
 * data bits, 1 stop bit and no parity, and keeps its streams. write() sends and flushes bytes and
 * sets writeDone. read() only proceeds after a successful write: it polls the input stream into a
 * shared 2048-byte buffer and hands the bytes to either the update-packet parser or the
 * response-frame parser, chosen by the updating flag. Reading ends when a parser returns a whole
 * packet or the inherited read-stopped flag is set by a parse error or by close().
 */
package com.gardazo.xpos;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public class POSUart extends Vpos {
    /**
     * Created lazily by getInstance(); there is one object for the whole process.
     */
    private static POSUart instance = null;
    private OutputStream out = null;
    private InputStream in = null;
    public InputStream serialIn = null;
    public OutputStream serialOut = null;
    private boolean updating = false;
    /**
     * Read only inside open(), so setPortName must be called before open() for a different port to
     * be used.
     */
    private String portName = "COM4";

    protected void setPortName(String com1) {
        this.portName = com1;
    }

    protected String getPortName() {
        return portName;
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static POSUart getInstance() {
        if (instance == null) {
            instance = new POSUart();
        }
        return instance;
    }

    /**
     * Walks every port identifier the serial library reports and opens the first serial port whose
     * name equals portName; returns false if no port matches or if opening or configuring it
     * throws.
     */
    public boolean open() {
        Enumeration comList = CommPortIdentifier.getPortIdentifiers();
        while (comList.hasMoreElements()) {
            CommPortIdentifier portId = (CommPortIdentifier) comList.nextElement();
            if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL && portId.getName().equals(portName)) {
                try {
                    // The second argument is the time in milliseconds to wait if another owner
                    // holds the port.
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
    public boolean isOpen() {
        return false;
    }

    @Override
    public void close() {
        // Only sets the read-stopped flag, which makes a running readResponse loop return at its
        // next check.
        setReadStopped(true);
    }

    protected enum UPDATE_STATE {
        SUCCESS, FAIL, LOWPOWER, PACKED_ERROR,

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
     * Holds the bytes of the packet being received at offsets 0 to bufferLength - 1. Both parsers
     * read from offset 0, so the array must be reset for each new read.
     */
    private byte[] buffer = new byte[2048];
    private int bufferLength = 0;
    private boolean finished = true;
    private int lastLength = 0;

    /**
     * Accumulates input until a parser returns a non-empty packet or the read-stopped flag is set;
     * the loop has no other exit. When nothing is available it keeps polling and checking the
     * flag.
     */
    private byte[] readResponse(InputStream in) throws IOException {
        // Resets the shared state so that the parsers see the new reply starting at offset 0 and
        // not bytes left from the previous one.
        bufferLength = 0;
        setReadStopped(false);
        byte[] res = new byte[0];
        byte[] buffer = null;
        int len = 0;
        finished = false;
        lastLength = 0;
        while (!finished) {
            len = in.available();
            if (len != 0) {
                buffer = new byte[1024];
                int bytes = in.read(buffer, 0, 1024);
                // Appends after the bytes already held. If the total would pass 2048 bytes,
                // arraycopy throws, and read() turns that into an empty result.
                System.arraycopy(buffer, 0, this.buffer, bufferLength, bytes);
                bufferLength = bufferLength + bytes;
                if (isUpdate()) {
                    res = parseUpdatePacket();
                } else {
                    res = parseResponse();
                }
                // The flag is checked before the result, so a parser that found a bad header or
                // checksum ends the read with its empty array.
                if (isReadStopped()) {
                    return res;
                }
                if (res != null && res.length > 0) {
                    return res;
                }
            }
            if (isReadStopped()) {
                return res;
            }
        }
        return res;
    }

    @Override
    public byte[] read() {
        // Without a completed write there is no request to answer, so an empty array is returned
        // at once. Any exception while reading also becomes an empty array.
        if (!writeDone) {
            return new byte[0];
        }
        try {
            return readResponse(in);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    // Update packet: byte 0 is 0x44, byte 1 is 0x50, bytes 4-5 hold the data length,
    // byte 11 is the XOR of all other bytes; total length = data length + 12.
    private byte[] parseUpdatePacket() {
        byte[] result = new byte[0];
        int i = 0;
        try {
            byte[] lens = new byte[2];
            int len = 0;
            int position = 0;
            // Six bytes are the minimum that hold both marker bytes and the two length bytes at
            // offsets 4 and 5. Below that, len stays 0.
            if (bufferLength >= 6) {
                i = 0;
                if (buffer[i++] != 0x44) {
                    setReadStopped(true);
                    return new byte[0];
                }
                if (buffer[i++] != 0x50) {
                    setReadStopped(true);
                    return new byte[0];
                }
                position = 4;
                for (i = 0; i < lens.length; i++) {
                    if (isReadStopped()) {
                        return new byte[0];
                    }
                    lens[i] = buffer[position++];
                }
                // The two length bytes are combined by Util.byteArrayToInt, so their byte order is
                // whatever that helper uses.
                len = Util.byteArrayToInt(lens);
            }
            // If fewer than 13 bytes have arrived and a non-zero length is known, the empty result
            // tells readResponse to keep reading.
            if (bufferLength >= 13) {
            } else {
                if (len != 0) {
                   return result;
                }
            }

            // The packet is validated once the expected length is reached; any bytes beyond the
            // expected length are not part of the packet.
            if (bufferLength >= len + 12) {
                //validate packet
                byte[] outData = new byte[len + 12];
                // For example, a data length of 4 waits for 16 bytes. Until then this branch is
                // skipped and the empty result keeps the loop reading.
                System.arraycopy(buffer, 0, outData, 0, len + 12);
                // The checksum XORs every byte except offset 11; in the 16-byte example that is
                // bytes 0 to 10 and 12 to 15, and the result is compared with byte 11.
                byte crc = 0x00;
                for (i = 0; i < outData.length; i++) {
                    if (i == 11) {
                        continue;
                    }
                    crc ^= outData[i];
                }
                if (crc == outData[11]) {
                    return outData;
                } else {
                    setReadStopped(true);
                    return new byte[0];
                }
            }
        } catch (Exception e) {
            // Any exception here, such as an index past the buffer, ends the read with an empty
            // result.
            setReadStopped(true);
            result = new byte[0];
            e.printStackTrace();
        }
        return result;
    }

    // Response frame: byte 0 is 0x4d ("M"), byte 1 the high and byte 2 the low byte
    // of the data length; the 4-byte head is followed by the data.
    private byte[] parseResponse() {
        // Adds one rule to parseFrame: once the read-stopped flag is set, the result is always
        // empty, even if a frame was copied.
        byte[] result = new byte[0];
        result = parseFrame();
        if (isReadStopped()) {
            return new byte[0];
        }
        if (result.length > 0) {
        }
        return result;
    }

    private byte[] parseFrame() {
        byte[] result = new byte[0];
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
            // At least the 4-byte head must be present before the marker and length can be
            // checked.
            if (len > 3) {
                if (buffer[0] != 0x4d) {
                    setReadStopped(true);
                    return new byte[0];
                }

                // The low byte is made unsigned by adding 256 when negative. The high byte is
                // multiplied by 256 as a signed byte, then the 4-byte head is added. For example,
                // head 4d 01 2c gives 44 + 256 + 4 = 300 bytes in total.
                need_read_len = buffer[2];
                if (need_read_len < 0) {
                    need_read_len += 256;
                }
                need_read_len += 256 * buffer[1];
                need_read_len += 4; //head 4 bytes
                // Exactly the expected count returns a copy of the frame. More bytes than expected
                // stops the read. Fewer falls through to an empty result so the loop keeps
                // reading.
                if (need_read_len == len) {
                    result = new byte[len];
                    System.arraycopy(buffer, 0, result, 0, len);
                    return result;
                } else if (need_read_len < len) {
                    // error
                    setReadStopped(true);
                    return new byte[0];
                }
            }
        } catch (Exception e) {
            result = new byte[0];
            setReadStopped(true);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Gates read(): it is true only after the last write() flushed without an IOException.
     */
    private boolean writeDone = false;

    @Override
    protected void setWriteDone(boolean isWrite) {
        writeDone = isWrite;
    }

    @Override
    protected String getAddress() {
        return null;
    }

    @Override
    protected void connect(String address) {

    }

    @Override
    protected boolean isConnected() {
        return false;
    }

    @Override
    protected void destroy() {

    }

    protected void onDisconnect() {

    }

    @Override
    public void write(byte[] b) {
        // Cleared before writing, so if the write throws an IOException the flag stays false and
        // the next read() returns empty.
        writeDone = false;
        setWriteDone(false);
        try {
            out.write(b);
            out.flush();
            writeDone = true;
            setWriteDone(true);
        } catch (IOException e) {
        }
    }

}
