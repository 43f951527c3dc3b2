/*
 * Turns a command id, code, sub code, timeout and parameter bytes into a Packet, then hands that
 * frame back as bytes to send.
 */
package com.gardazo.xpos;

/**
 * Builds one outgoing Packet at construction. Constructors without a cmdID use 33.
 */
public class PosCommand {
	private Packet frame = null;
	
	public PosCommand(int cmdCode, int cmdSubCode, int delay) {
		initFrame(33, cmdCode, cmdSubCode, delay, new byte[0]);
	}
	
	public PosCommand(int cmdCode, int cmdSubCode, int delay, byte[] paras) {
		initFrame(33, cmdCode, cmdSubCode, delay, paras);
	}

    public PosCommand(int cmdID,int cmdCode, int cmdSubCode, int delay, byte[] paras) {
        initFrame(cmdID,cmdCode, cmdSubCode, delay, paras);
    }
	
	public PosCommand(int cmdID, int cmdCode, int cmdSubCode,	int delay) {
		initFrame(cmdID, cmdCode, cmdSubCode, delay, new byte[0]);
	}

	/**
	 * Every value is cast to byte, so only its low 8 bits survive, e.g. 0x121 becomes 0x21.
	 */
	private void initFrame(int cmdID, int cmdCode, int cmdSubCode, int delay, byte[] paras) {
		// The Packet is sized from paras.length, so an empty array gives a frame with no data.
		frame = new Packet(paras.length);
		frame.setCmdId((byte)cmdID);
		frame.setCmd((byte)cmdCode);
		frame.setSubCmd((byte)cmdSubCode);
		frame.setTimeout((byte)delay);
		frame.setData(paras);
		// The CRC is updated only after every field is set, so it is computed over the final
		// contents.
		frame.updateCrc();
	}
	
	public byte getByte(int offset) {
		return frame.getByte(offset);
	}
	
	public byte[] getBytes() {
		if (frame == null) return new byte[0];
		return frame.getBytes();
	}

	public byte[] toBytes() {
		return getBytes();
	}
}
