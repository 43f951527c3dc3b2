package com.gardazo.xpos;

/**
 * Builds one outgoing Packet at construction. Constructors without a cmdID use 33.
 */
public class CommandFrame {
	private Packet frame = null;
	
	public CommandFrame(int cmdCode, int cmdSubCode, int delay) {
		initFrame(33, cmdCode, cmdSubCode, delay, new byte[0]);
	}
	
	public CommandFrame(int cmdCode, int cmdSubCode, int delay, byte[] paras) {
		initFrame(33, cmdCode, cmdSubCode, delay, paras);
	}

    public CommandFrame(int cmdID,int cmdCode, int cmdSubCode, int delay, byte[] paras) {
        initFrame(cmdID,cmdCode, cmdSubCode, delay, paras);
    }
	
	public CommandFrame(int cmdID, int cmdCode, int cmdSubCode,	int delay) {
		initFrame(cmdID, cmdCode, cmdSubCode, delay, new byte[0]);
	}

	/**
	 * Every value is cast to byte, so only its low 8 bits survive, e.g. 0x121 becomes 0x21.
	 */
	private void initFrame(int cmdID, int cmdCode, int cmdSubCode, int delay, byte[] paras) {
		frame = new Packet(paras.length);
		frame.setCmdID((byte)cmdID);
		frame.setCmdCode((byte)cmdCode);
		frame.setCmdSubCode((byte)cmdSubCode);
		frame.setDelay((byte)delay);
		frame.setParas(paras);
		frame.build();
	}
	
	public byte getByte(int offset) {
		return frame.getByte(offset);
	}
	
	public byte[] getBytes() {
		if (frame == null) return new byte[0];
		return frame.getBytes();
	}
}
