/*
 * Groups the result code and reader command codes as protected static final ints, visible within
 * the package and to subclasses.
 */
package com.gardazo.xpos;

public class CommandCodes {

	// Result Code
	protected static final int RESULT_SUCCESS = 0x00;
	// Command Codes
	protected static final int CMD_SETUP = 0x20;
	protected static final int CMD_INIT = 0x21;
	protected static final int CMD_KEY_LOAD = 0x22;
	protected static final int CMD_READ_CARD = 0x23;
	/**
	 * Shares 0x23 with CMD_READ_CARD, so a switch over these codes can carry only one of the two
	 * as a case label.
	 */
	protected static final int CMD_READ_CARD_ALT = 0x23;
	protected static final int CMD_WRITE = 0x24;
	protected static final int CMD_POWER = 0x25;
	protected static final int CMD_RESET = 0x26;
	protected static final int CMD_STATUS = 0x27;
	protected static final int CMD_BEEP = 0x28;
	protected static final int CMD_LED = 0x29;
	protected static final int CMD_PIN = 0x30;
	protected static final int CMD_PIN_ENTER = 0x31;
	protected static final int CMD_CRYPT = 0x32;
	protected static final int CMD_MAC = 0x33;
	protected static final int CMD_DISPLAY = 0x34;
	protected static final int CMD_PRINT = 0x35;
	protected static final int CMD_SEND = 0x36;
	protected static final int CMD_RECV = 0x37;
	protected static final int CMD_EXT = 0x38;
	protected static final int CMD_VERSION = 0x39;
	protected static final int CMD_CARD_OPEN = 0x40;
	protected static final int CMD_CARD_CLOSE = 0x41;
	protected static final int CMD_CARD_APDU = 0x42;
	protected static final int CMD_CARD_INFO = 0x43;
	protected static final int CMD_CARD_POLL = 0x44;
	protected static final int CMD_CARD_ERR = 0x45;
	protected static final int CMD_CARD_EXT = 0x46;
	protected static final int CMD_GATE = 0x47;
	protected static final int CMD_HOST = 0x48;
	protected static final int CMD_MSR_READ = 0x51;
	/**
	 * Same value, 0x52, that CardController matches stripe-data frames against through its own
	 * literals.
	 */
	protected static final int CMD_MSR_STATUS = 0x52;
	/**
	 * Values are not in numeric order: 0x49 follows 0x52, and CMD_MSR_SEQ (0x53) sits between 0x60
	 * and 0x61.
	 */
	protected static final int CMD_TIME = 0x49;
	/**
	 * 0x56 and the next code, 0x57, equal the command bytes in the uploadKey (86) and downloadKey
	 * (87) frames.
	 */
	protected static final int CMD_KEY_WRITE = 0x56;
	protected static final int CMD_KEY_CHECK = 0x57;
	protected static final int CMD_ERR_A = 0x88;
	protected static final int CMD_ERR_B = 0x89;
	/**
	 * Equal to the command code that encryptData and decryptData send in mode 0.
	 */
	protected static final int CMD_CRYPT_DEC = 0x60;
	protected static final int CMD_MSR_SEQ = 0x53;
	protected static final int CMD_CRYPT_ENC = 0x61;


}
