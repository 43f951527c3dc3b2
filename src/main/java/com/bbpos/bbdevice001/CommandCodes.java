/*
 * Builds the reader protocol's two-byte command codes as static byte arrays from four-digit hex
 * text, gives many of them symbolic names that point at those same arrays, and derives the host's
 * acknowledgement codes from device request codes through ack. Static initialization runs in
 * declaration order: first the raw cmd arrays, then the named aliases that read them, then the
 * acknowledgement fields that pass aliases to ack. Each step depends on fields set by an earlier
 * step. The raw arrays hold both halves of most exchanges, so one code's partner can be found by
 * following the family rule described above ack.
 */
package com.bbpos.bbdevice001;

// Two-byte command codes, parsed from their hex form.
public class CommandCodes {

    /**
     * Debug trace hook of the frame encoders; it records nothing.
     */
    public static void trace() {
    }

	/**
	 * Each constant is parsed once at class load into a two-byte array, high byte first. For
	 * example, "8000" gives {(byte) 0x80, 0x00}, and the first byte reads as -128 as a Java byte.
	 */
	protected final static byte[] cmd8000 = BytesToText.hexToBytes("8000");
	/**
	 * Pairs usually sit next to each other, as with 8000 and 0001, or 8004 and 0005. 0006 followed
	 * by 8007 runs the other way: a device request and the bytes its acknowledgement takes, since
	 * ack turns 0006 into 80 07.
	 */
	protected final static byte[] cmd0001 = BytesToText.hexToBytes("0001");
	protected final static byte[] cmd8004 = BytesToText.hexToBytes("8004");
	protected final static byte[] cmd0005 = BytesToText.hexToBytes("0005");
	protected final static byte[] cmd0006 = BytesToText.hexToBytes("0006");
	protected final static byte[] cmd8007 = BytesToText.hexToBytes("8007");
	/**
	 * 0008 and 8009 are READER_STATUS and the bytes of READER_STATUS_ACK. ack builds its own array
	 * for that acknowledgement and does not reuse this one.
	 */
	protected final static byte[] cmd0008 = BytesToText.hexToBytes("0008");
	protected final static byte[] cmd8009 = BytesToText.hexToBytes("8009");
	protected final static byte[] cmd0026 = BytesToText.hexToBytes("0026");
	protected final static byte[] cmd8027 = BytesToText.hexToBytes("8027");
	/**
	 * 0290 is EMV_DATA, and 8291 has the same bytes that ack(EMV_DATA) produces.
	 */
	protected final static byte[] cmd0290 = BytesToText.hexToBytes("0290");
	protected final static byte[] cmd8291 = BytesToText.hexToBytes("8291");
	
	/**
	 * The pairing pattern continues here. When adding a code, keep the hex text exactly four
	 * digits so the array stays two bytes long.
	 */
	protected final static byte[] cmd800A = BytesToText.hexToBytes("800A");
	protected final static byte[] cmd000B = BytesToText.hexToBytes("000B");
	protected final static byte[] cmd800C = BytesToText.hexToBytes("800C");
	protected final static byte[] cmd000D = BytesToText.hexToBytes("000D");
	protected final static byte[] cmd800E = BytesToText.hexToBytes("800E");
	protected final static byte[] cmd000F = BytesToText.hexToBytes("000F");
	/**
	 * 0010 is RESEND_REQUEST, and 000F, just above it, is LOOPBACK_TEST, which answers 800E.
	 */
	protected final static byte[] cmd0010 = BytesToText.hexToBytes("0010");
	/**
	 * 8032 is used as firmwareBlockCommand, and 0033, one higher with the high bit cleared, is
	 * UPDATE_RESULT.
	 */
	protected final static byte[] cmd8032 = BytesToText.hexToBytes("8032");
	protected final static byte[] cmd0033 = BytesToText.hexToBytes("0033");
	/**
	 * This line starts a triple. 8100 (CANCEL_CHECK_CARD) is answered by 0101 (CHECK_CARD_STATUS).
	 * 0102 (CARD_CHECK_RESULT) is a device request whose acknowledgement has the bytes 81 03.
	 */
	protected final static byte[] cmd8100 = BytesToText.hexToBytes("8100");
	protected final static byte[] cmd0101 = BytesToText.hexToBytes("0101");
	protected final static byte[] cmd0102 = BytesToText.hexToBytes("0102");
	protected final static byte[] cmd8103 = BytesToText.hexToBytes("8103");
	/**
	 * The same triple pattern holds here. 8104 (PIN_ENTRY_START) is answered by 0105. 0106
	 * (PIN_ENTRY_RESULT) is acknowledged with the bytes of 8107.
	 */
	protected final static byte[] cmd8104 = BytesToText.hexToBytes("8104");
	protected final static byte[] cmd0105 = BytesToText.hexToBytes("0105");
	protected final static byte[] cmd0106 = BytesToText.hexToBytes("0106");
	protected final static byte[] cmd8107 = BytesToText.hexToBytes("8107");
	protected final static byte[] cmd8108 = BytesToText.hexToBytes("8108");
	protected final static byte[] cmd0109 = BytesToText.hexToBytes("0109");
	protected final static byte[] cmd010A = BytesToText.hexToBytes("010A");
	protected final static byte[] cmd810B = BytesToText.hexToBytes("810B");
	/**
	 * 8116 (MULTIPLE_INPUT_START) is answered by 0117 (INPUT_NOTICE). 0118 (PHONE_ENTRY) is
	 * acknowledged as 81 19.
	 */
	protected final static byte[] cmd8116 = BytesToText.hexToBytes("8116");
	protected final static byte[] cmd0117 = BytesToText.hexToBytes("0117");
	protected final static byte[] cmd0118 = BytesToText.hexToBytes("0118");
	protected final static byte[] cmd8119 = BytesToText.hexToBytes("8119");
	/**
	 * 010C (DISPLAY_MESSAGE) comes before its acknowledgement bytes 810D. Because the
	 * device-request code comes first, its ack partner is the next field.
	 */
	protected final static byte[] cmd010C = BytesToText.hexToBytes("010C");
	protected final static byte[] cmd810D = BytesToText.hexToBytes("810D");
	protected final static byte[] cmd810E = BytesToText.hexToBytes("810E");
	protected final static byte[] cmd010F = BytesToText.hexToBytes("010F");
	protected final static byte[] cmd0110 = BytesToText.hexToBytes("0110");
	protected final static byte[] cmd8111 = BytesToText.hexToBytes("8111");
	protected final static byte[] cmd0112 = BytesToText.hexToBytes("0112");
	protected final static byte[] cmd8113 = BytesToText.hexToBytes("8113");
	protected final static byte[] cmd8114 = BytesToText.hexToBytes("8114");
	protected final static byte[] cmd0115 = BytesToText.hexToBytes("0115");
	/**
	 * 8202 is AMOUNT_START and 0203, its answer, is READER_RESULT. 0204 (AMOUNT_RESULT) then
	 * starts a device request acknowledged as 82 05.
	 */
	protected final static byte[] cmd8200 = BytesToText.hexToBytes("8200");
	protected final static byte[] cmd0201 = BytesToText.hexToBytes("0201");
	protected final static byte[] cmd8202 = BytesToText.hexToBytes("8202");
	protected final static byte[] cmd0203 = BytesToText.hexToBytes("0203");
	/**
	 * Odd 8xxx codes such as 8205, 8209 and 8213 appear here only as raw bytes. The named
	 * acknowledgement fields rebuild the same bytes through ack.
	 */
	protected final static byte[] cmd0204 = BytesToText.hexToBytes("0204");
	protected final static byte[] cmd8205 = BytesToText.hexToBytes("8205");
	protected final static byte[] cmd8206 = BytesToText.hexToBytes("8206");
	protected final static byte[] cmd0207 = BytesToText.hexToBytes("0207");
	protected final static byte[] cmd0208 = BytesToText.hexToBytes("0208");
	protected final static byte[] cmd8209 = BytesToText.hexToBytes("8209");
	protected final static byte[] cmd020A = BytesToText.hexToBytes("020A");
	protected final static byte[] cmd820B = BytesToText.hexToBytes("820B");
	protected final static byte[] cmd820C = BytesToText.hexToBytes("820C");
	protected final static byte[] cmd020D = BytesToText.hexToBytes("020D");
	protected final static byte[] cmd0212 = BytesToText.hexToBytes("0212");
	protected final static byte[] cmd8213 = BytesToText.hexToBytes("8213");
	protected final static byte[] cmd8214 = BytesToText.hexToBytes("8214");
	protected final static byte[] cmd0215 = BytesToText.hexToBytes("0215");
	protected final static byte[] cmd8218 = BytesToText.hexToBytes("8218");
	protected final static byte[] cmd0219 = BytesToText.hexToBytes("0219");
	protected final static byte[] cmd0226 = BytesToText.hexToBytes("0226");
	protected final static byte[] cmd8227 = BytesToText.hexToBytes("8227");
	protected final static byte[] cmd0228 = BytesToText.hexToBytes("0228");
	protected final static byte[] cmd8229 = BytesToText.hexToBytes("8229");
	protected final static byte[] cmd822A = BytesToText.hexToBytes("822A");
	protected final static byte[] cmd022B = BytesToText.hexToBytes("022B");
	protected final static byte[] cmd822C = BytesToText.hexToBytes("822C");
	protected final static byte[] cmd022D = BytesToText.hexToBytes("022D");
	protected final static byte[] cmd822E = BytesToText.hexToBytes("822E");
	protected final static byte[] cmd022F = BytesToText.hexToBytes("022F");
	protected final static byte[] cmd0230 = BytesToText.hexToBytes("0230");
	protected final static byte[] cmd8231 = BytesToText.hexToBytes("8231");
	protected final static byte[] cmd0232 = BytesToText.hexToBytes("0232");
	protected final static byte[] cmd8233 = BytesToText.hexToBytes("8233");
	protected final static byte[] cmd8234 = BytesToText.hexToBytes("8234");
	protected final static byte[] cmd0235 = BytesToText.hexToBytes("0235");
	
	/**
	 * 823A is PHONE_ENTRY_START and 023B is PHONE_ENTRY_CANCEL, the code that answers it by the
	 * family rule.
	 */
	protected final static byte[] cmd8236 = BytesToText.hexToBytes("8236");
	protected final static byte[] cmd0237 = BytesToText.hexToBytes("0237");
	protected final static byte[] cmd8238 = BytesToText.hexToBytes("8238");
	protected final static byte[] cmd0239 = BytesToText.hexToBytes("0239");
	protected final static byte[] cmd823A = BytesToText.hexToBytes("823A");
	protected final static byte[] cmd023B = BytesToText.hexToBytes("023B");
	protected final static byte[] cmd023C = BytesToText.hexToBytes("023C");
	protected final static byte[] cmd823D = BytesToText.hexToBytes("823D");
	protected final static byte[] cmd023E = BytesToText.hexToBytes("023E");
	protected final static byte[] cmd823F = BytesToText.hexToBytes("823F");
	/**
	 * 0240 is AMOUNT_REQUEST. ack sets bit 0x80 on 02 and adds one to 40, giving 82 41, which
	 * matches the next field.
	 */
	protected final static byte[] cmd0240 = BytesToText.hexToBytes("0240");
	protected final static byte[] cmd8241 = BytesToText.hexToBytes("8241");
	protected final static byte[] cmd0248 = BytesToText.hexToBytes("0248");
	protected final static byte[] cmd8249 = BytesToText.hexToBytes("8249");
	protected final static byte[] cmd8250 = BytesToText.hexToBytes("8250");
	protected final static byte[] cmd0251 = BytesToText.hexToBytes("0251");
	protected final static byte[] cmd8252 = BytesToText.hexToBytes("8252");
	protected final static byte[] cmd0253 = BytesToText.hexToBytes("0253");
	protected final static byte[] cmd8254 = BytesToText.hexToBytes("8254");
	protected final static byte[] cmd0255 = BytesToText.hexToBytes("0255");
	
	/**
	 * 8260 carries the name SEND_DATA, and 0261, its answer by the family rule, is NFC_ERROR.
	 */
	protected final static byte[] cmd8260 = BytesToText.hexToBytes("8260");
	protected final static byte[] cmd0261 = BytesToText.hexToBytes("0261");
	protected final static byte[] cmd8262 = BytesToText.hexToBytes("8262");
	protected final static byte[] cmd0263 = BytesToText.hexToBytes("0263");
	protected final static byte[] cmd8264 = BytesToText.hexToBytes("8264");
	protected final static byte[] cmd0265 = BytesToText.hexToBytes("0265");
	/**
	 * 0266 (PRINT_RESULT) is a device request. 8267 is the byte pattern of PRINT_RESULT_ACK.
	 */
	protected final static byte[] cmd0266 = BytesToText.hexToBytes("0266");
	protected final static byte[] cmd8267 = BytesToText.hexToBytes("8267");
	protected final static byte[] cmd8270 = BytesToText.hexToBytes("8270");
	protected final static byte[] cmd0271 = BytesToText.hexToBytes("0271");
	protected final static byte[] cmd8272 = BytesToText.hexToBytes("8272");
	protected final static byte[] cmd0273 = BytesToText.hexToBytes("0273");
	/**
	 * Not every pair shares a high byte with its neighbours. 8010 and 0011 (BUTTON_RESULT) sit in
	 * the 82xx run, followed by 8300 and 0301 (OTA_RESPONSE).
	 */
	protected final static byte[] cmd8010 = BytesToText.hexToBytes("8010");
	protected final static byte[] cmd0011 = BytesToText.hexToBytes("0011");
	protected final static byte[] cmd8300 = BytesToText.hexToBytes("8300");
	protected final static byte[] cmd0301 = BytesToText.hexToBytes("0301");
	protected final static byte[] cmd8274 = BytesToText.hexToBytes("8274");
	protected final static byte[] cmd0275 = BytesToText.hexToBytes("0275");
	protected final static byte[] cmd0276 = BytesToText.hexToBytes("0276");
	protected final static byte[] cmd8277 = BytesToText.hexToBytes("8277");
	protected final static byte[] cmd8278 = BytesToText.hexToBytes("8278");
	protected final static byte[] cmd0279 = BytesToText.hexToBytes("0279");
	protected final static byte[] cmd027A = BytesToText.hexToBytes("027A");
	protected final static byte[] cmd827B = BytesToText.hexToBytes("827B");
	
	protected final static byte[] cmd827C = BytesToText.hexToBytes("827C");
	protected final static byte[] cmd027D = BytesToText.hexToBytes("027D");
	protected final static byte[] cmd027E = BytesToText.hexToBytes("027E");
	protected final static byte[] cmd827F = BytesToText.hexToBytes("827F");
	/**
	 * 8280 (APPLICATION_LIST_REQUEST) is answered by 0281 (APPLICATION_LIST). The codes through
	 * 028B continue as command and answer pairs, with each answer named below.
	 */
	protected final static byte[] cmd8280 = BytesToText.hexToBytes("8280");
	protected final static byte[] cmd0281 = BytesToText.hexToBytes("0281");
	protected final static byte[] cmd8282 = BytesToText.hexToBytes("8282");
	protected final static byte[] cmd0283 = BytesToText.hexToBytes("0283");
	protected final static byte[] cmd8284 = BytesToText.hexToBytes("8284");
	protected final static byte[] cmd0285 = BytesToText.hexToBytes("0285");
	protected final static byte[] cmd8286 = BytesToText.hexToBytes("8286");
	protected final static byte[] cmd0287 = BytesToText.hexToBytes("0287");
	protected final static byte[] cmd8288 = BytesToText.hexToBytes("8288");
	protected final static byte[] cmd0289 = BytesToText.hexToBytes("0289");
	protected final static byte[] cmd828A = BytesToText.hexToBytes("828A");
	protected final static byte[] cmd028B = BytesToText.hexToBytes("028B");
	
	/**
	 * This group breaks the usual order: 8D45 is listed before 0D44. Declaration order has no
	 * effect, because each field is looked up by name.
	 */
	protected final static byte[] cmd8D42 = BytesToText.hexToBytes("8D42");
	protected final static byte[] cmd0D43 = BytesToText.hexToBytes("0D43");
	/**
	 * Against the two families, 8D42 and 0D43 fit a host command and its answer, while 0D44 and
	 * 8D45 fit a device request and its acknowledgement. So 0D44 (MODE_CHANGE) would be
	 * acknowledged as 8D 45.
	 */
	protected final static byte[] cmd8D45 = BytesToText.hexToBytes("8D45");
	protected final static byte[] cmd0D44 = BytesToText.hexToBytes("0D44");
	
	/**
	 * 0210 is SIGNATURE_REQUEST and 8211 holds the bytes of its acknowledgement. The 8C32 and 0C33
	 * pair that follows belongs to the host-command family.
	 */
	protected final static byte[] cmd0210 = BytesToText.hexToBytes("0210");
	protected final static byte[] cmd8211 = BytesToText.hexToBytes("8211");
	protected final static byte[] cmd8C32 = BytesToText.hexToBytes("8C32");
	protected final static byte[] cmd0C33 = BytesToText.hexToBytes("0C33");
	/**
	 * 8C36 and 8C3A, with 8C3E below, are the TSK, TKEK and TCMACK next-request commands. Each is
	 * answered by the 0C code one higher: 0C37, 0C3B and 0C3F.
	 */
	protected final static byte[] cmd8C36 = BytesToText.hexToBytes("8C36");
	protected final static byte[] cmd0C37 = BytesToText.hexToBytes("0C37");
	
	protected final static byte[] cmd8C3A = BytesToText.hexToBytes("8C3A");
	protected final static byte[] cmd0C3B = BytesToText.hexToBytes("0C3B");
	protected final static byte[] cmd8C3E = BytesToText.hexToBytes("8C3E");
	protected final static byte[] cmd0C3F = BytesToText.hexToBytes("0C3F");
	
	/**
	 * 8034 is SERIAL_NUMBER_REQUEST, yet 0035, one higher, carries the name TAG_LIST_CANCEL.
	 * Likewise, 0037, answering 8036, is KEY_LIST_CANCEL.
	 */
	protected final static byte[] cmd8034 = BytesToText.hexToBytes("8034");
	protected final static byte[] cmd0035 = BytesToText.hexToBytes("0035");
	protected final static byte[] cmd8036 = BytesToText.hexToBytes("8036");
	protected final static byte[] cmd0037 = BytesToText.hexToBytes("0037");
	
	/**
	 * 5001 is the only code here whose high byte is neither 0x0_ nor 0x8_. Code that splits codes
	 * on the top bit alone will treat it as a 0xxx code.
	 */
	protected final static byte[] cmd5001 = BytesToText.hexToBytes("5001");
	/**
	 * 8306 is answered by 0307 (ENABLE_DATA_RESULT). The even 03xx codes after it are device
	 * requests: 030A, 030C, 030E and 0310, each followed by its acknowledgement bytes.
	 */
	protected final static byte[] cmd8306 = BytesToText.hexToBytes("8306");
	protected final static byte[] cmd0307 = BytesToText.hexToBytes("0307");
	protected final static byte[] cmd030A = BytesToText.hexToBytes("030A");
	protected final static byte[] cmd830B = BytesToText.hexToBytes("830B");
	protected final static byte[] cmd030C = BytesToText.hexToBytes("030C");
	protected final static byte[] cmd830D = BytesToText.hexToBytes("830D");
	protected final static byte[] cmd030E = BytesToText.hexToBytes("030E");
	protected final static byte[] cmd830F = BytesToText.hexToBytes("830F");
	protected final static byte[] cmd0310 = BytesToText.hexToBytes("0310");
	protected final static byte[] cmd8311 = BytesToText.hexToBytes("8311");
	
	/**
	 * 8130 (SELECTION_START) is answered by 0131 (ENABLE_RESULT). 0132 (SELECTION_RESULT) is
	 * acknowledged as 81 33.
	 */
	protected final static byte[] cmd8130 = BytesToText.hexToBytes("8130");
	protected final static byte[] cmd0131 = BytesToText.hexToBytes("0131");
	protected final static byte[] cmd0132 = BytesToText.hexToBytes("0132");
	protected final static byte[] cmd8133 = BytesToText.hexToBytes("8133");
	
	/**
	 * 0314 (TIMEOUT_NOTICE) is a device request acknowledged as 83 15. 8312 and 8316 are host
	 * commands answered by 0313 (SESSION_KEY) and 0317 (MODE_CHECK).
	 */
	protected final static byte[] cmd8312 = BytesToText.hexToBytes("8312");
	protected final static byte[] cmd0313 = BytesToText.hexToBytes("0313");
	protected final static byte[] cmd0314 = BytesToText.hexToBytes("0314");
	protected final static byte[] cmd8315 = BytesToText.hexToBytes("8315");
	protected final static byte[] cmd8316 = BytesToText.hexToBytes("8316");
	protected final static byte[] cmd0317 = BytesToText.hexToBytes("0317");
	
	/**
	 * 0128 (TIP_REQUEST) and 012A (RECEIPT_REQUEST) are device requests, and their acknowledgement
	 * bytes are 8129 and 812B.
	 */
	protected final static byte[] cmd0128 = BytesToText.hexToBytes("0128");
	protected final static byte[] cmd8129 = BytesToText.hexToBytes("8129");
	protected final static byte[] cmd012A = BytesToText.hexToBytes("012A");
	protected final static byte[] cmd812B = BytesToText.hexToBytes("812B");
	
	/**
	 * 0C96 appears here on its own, and 8C96 appears in a later group. Both are separate arrays.
	 */
	protected final static byte[] cmd0C96 = BytesToText.hexToBytes("0C96");
	
	/**
	 * 802A has no neighbour one higher in this table. No alias below names it.
	 */
	protected final static byte[] cmd802A = BytesToText.hexToBytes("802A");
	/**
	 * These host commands are listed out of numeric order, with 8044 before 8040. Each is still
	 * answered by the code after it: 0045 (CONFIG_DATA), 0041 (CRYPTO_RESULT) and 0047
	 * (KEY_DATA_RESULT).
	 */
	protected final static byte[] cmd8044 = BytesToText.hexToBytes("8044");
	protected final static byte[] cmd0045 = BytesToText.hexToBytes("0045");
	protected final static byte[] cmd8040 = BytesToText.hexToBytes("8040");
	protected final static byte[] cmd0041 = BytesToText.hexToBytes("0041");
	protected final static byte[] cmd8046 = BytesToText.hexToBytes("8046");
	protected final static byte[] cmd0047 = BytesToText.hexToBytes("0047");
	
	/**
	 * 004C (VAS_RESULT) and 004E (VAS_SELECT_REQUEST) are device requests acknowledged as 80 4D
	 * and 80 4F. 8050 is a host command answered by 0051.
	 */
	protected final static byte[] cmd004C = BytesToText.hexToBytes("004C");
	protected final static byte[] cmd804D = BytesToText.hexToBytes("804D");
	protected final static byte[] cmd004E = BytesToText.hexToBytes("004E");
	protected final static byte[] cmd804F = BytesToText.hexToBytes("804F");
	protected final static byte[] cmd8050 = BytesToText.hexToBytes("8050");
	protected final static byte[] cmd0051 = BytesToText.hexToBytes("0051");
	
	/**
	 * 8C96 and 0C97 (SEND_APDU_RESULT) form a host command and its answer. The separate 0C96
	 * (TEST_RESULT) is a device request, which ack turns into 8C 97, a value that has no cmd field
	 * of its own.
	 */
	protected final static byte[] cmd8C96 = BytesToText.hexToBytes("8C96");
	protected final static byte[] cmd0C97 = BytesToText.hexToBytes("0C97");
	protected final static byte[] cmd8C98 = BytesToText.hexToBytes("8C98");
	/**
	 * 0C99 is named TAMPER and 0C9B is named RESET_RESULT; by the family rule they answer 8C98 and
	 * 8C9A.
	 */
	protected final static byte[] cmd0C99 = BytesToText.hexToBytes("0C99");
	protected final static byte[] cmd8C9A = BytesToText.hexToBytes("8C9A");
	protected final static byte[] cmd0C9B = BytesToText.hexToBytes("0C9B");
	
	protected final static byte[] cmd8C50 = BytesToText.hexToBytes("8C50");
	protected final static byte[] cmd0C51 = BytesToText.hexToBytes("0C51");
	
	protected final static byte[] cmd8C6E = BytesToText.hexToBytes("8C6E");
	protected final static byte[] cmd0C6F = BytesToText.hexToBytes("0C6F");

	/**
	 * Symbolic names used by the command layer. Host commands are 8xxx and the device answers
	 * each with the same code plus one and the high bit cleared (8100 -> 0101); requests the device
	 * starts are even 0xxx codes, acknowledged by the host with the high bit set plus one
	 * (0240 -> 8241). Values marked "derived" follow from the code paths that send or compare them;
	 * the others are not fixed by anything in the code and take a free code of the same family.
	 */
	private static byte[] ack(byte[] request) {
		// The first byte is ORed with 0x80 and the second is increased by one. For 010C this gives
		// 81 0D, and for 0240 it gives 82 41. No carry moves into the first byte: a second byte of
		// 0xFF would wrap to 0x00 and leave the first byte as it was. The method reads exactly two
		// elements, so a shorter array throws ArrayIndexOutOfBoundsException during class
		// initialization.
		return new byte[] { (byte) (request[0] | 0x80), (byte) (request[1] + 1) };
	}

	// host commands named in the cancel result (DF59) and the resend paths: derived
	protected final static byte[] CANCEL_CHECK_CARD = cmd8100;
	/**
	 * Each alias is the same array object as its cmd field, not a copy. final only fixes the
	 * reference, so writing into CANCEL_CHECK_CARD[0] would also change cmd8100. These lines must
	 * stay below the cmd fields they read; placed above them, they would capture null.
	 */
	protected final static byte[] PIN_ENTRY_START = cmd8104;
	protected final static byte[] MULTIPLE_INPUT_START = cmd8116;
	protected final static byte[] SELECTION_START = cmd8130;
	protected final static byte[] AMOUNT_START = cmd8202;
	protected final static byte[] EMV_DATA_START = cmd8206;
	protected final static byte[] PIN_START = cmd8214;
	protected final static byte[] PHONE_ENTRY_START = cmd823A;
	protected final static byte[] APPLICATION_LIST_REQUEST = cmd8280;
	protected final static byte[] TSK_NEXT_REQUEST = cmd8C36;
	protected final static byte[] TKEK_NEXT_REQUEST = cmd8C3A;
	protected final static byte[] TCMACK_NEXT_REQUEST = cmd8C3E;
	// host commands: not derivable
	protected final static byte[] SEND_DATA = cmd8260;
	protected final static byte[] SERIAL_NUMBER_REQUEST = cmd8034;
	protected final static byte[] firmwareBlockCommand = cmd8032;

	// answers to host commands: derived from the command each answers (sender + 1)
	protected final static byte[] DEVICE_INFO = cmd0001;
	protected final static byte[] SHUTDOWN_RESULT = cmd0005;
	protected final static byte[] LOOPBACK_TEST = cmd000F;
	protected final static byte[] RESEND_REQUEST = cmd0010;
	protected final static byte[] BUTTON_RESULT = cmd0011;
	protected final static byte[] UPDATE_RESULT = cmd0033;
	protected final static byte[] KEY_DATA_RESULT = cmd0047;
	protected final static byte[] CHECK_CARD_STATUS = cmd0101;
	protected final static byte[] INPUT_METHOD_RESULT = cmd0105;
	protected final static byte[] PRINT_STATUS = cmd0109;
	protected final static byte[] PROVISION_RESULT = cmd010F;
	protected final static byte[] STATUS_NOTICE = cmd0115;
	protected final static byte[] INPUT_NOTICE = cmd0117;
	protected final static byte[] ENABLE_RESULT = cmd0131;
	protected final static byte[] START_NOTICE = cmd0201;
	protected final static byte[] READER_RESULT = cmd0203;
	protected final static byte[] KEY_NOTICE = cmd0207;
	protected final static byte[] CHANNEL_RESULT = cmd020D;
	protected final static byte[] ECHO_NOTICE = cmd0215;
	protected final static byte[] SWITCH_RESULT = cmd0219;
	protected final static byte[] EMV_NOTICE = cmd022B;
	protected final static byte[] VERIFY_RESULT = cmd022F;
	protected final static byte[] APDU_RESPONSE = cmd0235;
	protected final static byte[] PIN_BLOCK_RESULT = cmd0237;
	protected final static byte[] KSN_DATA = cmd0239;
	protected final static byte[] PHONE_ENTRY_CANCEL = cmd023B;
	protected final static byte[] SAM_POWER_ON = cmd0251;
	protected final static byte[] SAM_POWER_OFF = cmd0253;
	protected final static byte[] SAM_APDU = cmd0255;
	// NFC: detection start (8260; its settings may be refused with a message), stop (8262), data exchange (8264)
	protected final static byte[] NFC_ERROR = cmd0261;
	protected final static byte[] NFC_NOTICE = cmd0263;
	protected final static byte[] NDEF_RESULT = cmd0265;
	protected final static byte[] GET_DATA = cmd0271;
	protected final static byte[] SET_DATA = cmd0273;
	// CA public keys: list (8280), detail (8282), location (8284), update (8286)
	protected final static byte[] APPLICATION_LIST = cmd0281;
	protected final static byte[] CURRENT_APPLICATION = cmd0283;
	protected final static byte[] STRING_DATA = cmd0285;
	protected final static byte[] CONFIG_RESULT = cmd0287;
	protected final static byte[] TLV_STRING = cmd0289;
	protected final static byte[] ONLINE_NOTICE = cmd028B;
	protected final static byte[] OTA_RESPONSE = cmd0301;
	protected final static byte[] ENABLE_DATA_RESULT = cmd0307;
	protected final static byte[] SESSION_KEY = cmd0313;
	protected final static byte[] MODE_CHECK = cmd0317;
	/**
	 * The four 0Cxx results answer 8C32, 8C36, 8C3A and 8C3E. The last three of those are also
	 * named above as the next-request commands.
	 */
	protected final static byte[] KEY_BUNDLE_RESULT = cmd0C33;
	protected final static byte[] TSK_RESULT = cmd0C37;
	protected final static byte[] TKEK_RESULT = cmd0C3B;
	protected final static byte[] TCMACK_RESULT = cmd0C3F;
	// answers whose command is not derivable
	protected final static byte[] EMV_DATA_CANCEL = cmd000B;
	protected final static byte[] MODE_CANCEL = cmd000D;
	protected final static byte[] TAG_LIST_CANCEL = cmd0035;
	protected final static byte[] KEY_LIST_CANCEL = cmd0037;
	protected final static byte[] CONFIG_DATA = cmd0045;
	protected final static byte[] CRYPTO_RESULT = cmd0041;
	protected final static byte[] KEY_ENABLE_RESULT = cmd0051;
	protected final static byte[] DISABLE_RESULT = cmd027D;
	protected final static byte[] RESET_RESULT = cmd0C9B;
	protected final static byte[] RANDOM_NUMBER = cmd0275;
	protected final static byte[] STATUS_STRING = cmd0279;
	protected final static byte[] TEST_ITEM = cmd0D43;
	protected final static byte[] MODE_CHANGE = cmd0D44;
	protected final static byte[] SEND_APDU_RESULT = cmd0C97;
	protected final static byte[] TAMPER = cmd0C99;
	protected final static byte[] PRINT_NOTICE = cmd0C51;
	protected final static byte[] REMOVE_RESULT = cmd0C6F;
	protected final static byte[] TEST_RESULT = cmd0C96;

	// requests the device starts, derived from the busy report (DF59) in parseResponse
	protected final static byte[] AMOUNT_REQUEST = cmd0240;
	protected final static byte[] CHECK_CARD_MODE = cmd023E;
	protected final static byte[] MULTIPLE_INPUT = cmd020A;
	protected final static byte[] INPUT_METHOD = cmd0212;
	protected final static byte[] FINAL_CONFIRM_REQUEST = cmd0228;
	protected final static byte[] ONLINE_REQUEST = cmd0248;
	// requests the device starts, placed by the command they follow
	protected final static byte[] CARD_CHECK_RESULT = cmd0102;
	protected final static byte[] PIN_ENTRY_RESULT = cmd0106;
	protected final static byte[] ENCRYPTED_DATA = cmd010A;
	protected final static byte[] SELECTION_RESULT = cmd0132;
	protected final static byte[] AMOUNT_RESULT = cmd0204;
	// requests the device starts: not derivable
	protected final static byte[] DISPLAY_MESSAGE = cmd010C;
	protected final static byte[] MESSAGE_CODE = cmd0006;
	protected final static byte[] READER_STATUS = cmd0008;
	protected final static byte[] PIN_ENTRY_RESULT_2 = cmd0026;
	protected final static byte[] EMV_DATA = cmd0290;
	protected final static byte[] PHONE_ENTRY = cmd0118;
	protected final static byte[] SESSION_READY = cmd0110;
	protected final static byte[] SECURITY_DATA = cmd0112;
	protected final static byte[] TRANSACTION_RESULT = cmd0208;
	protected final static byte[] SIGNATURE_REQUEST = cmd0210;
	protected final static byte[] DEVICE_SETTING_RESULT = cmd0226;
	protected final static byte[] RAW_DATA = cmd0230;
	protected final static byte[] CONTROL_RESULT = cmd0232;
	protected final static byte[] FIRMWARE_PROGRESS = cmd023C;
	protected final static byte[] PRINT_RESULT = cmd0266;
	protected final static byte[] OPERATION_STATUS = cmd0276;
	protected final static byte[] MODE_RESULT = cmd027A;
	protected final static byte[] TAG_LIST = cmd027E;
	protected final static byte[] KEY_LIST = cmd030A;
	protected final static byte[] NFC_STATUS = cmd030C;
	protected final static byte[] DISPLAY_TEXT_REQUEST = cmd030E;
	protected final static byte[] CLEAR_DISPLAY_REQUEST = cmd0310;
	protected final static byte[] TIMEOUT_NOTICE = cmd0314;
	protected final static byte[] TIP_REQUEST = cmd0128;
	protected final static byte[] RECEIPT_REQUEST = cmd012A;
	protected final static byte[] VAS_RESULT = cmd004C;
	protected final static byte[] VAS_SELECT_REQUEST = cmd004E;
	// host acknowledgements of device requests
	protected final static byte[] AMOUNT_REQUEST_ACK = ack(AMOUNT_REQUEST);
	protected final static byte[] DISPLAY_MESSAGE_ACK = ack(DISPLAY_MESSAGE);
	protected final static byte[] MESSAGE_CODE_ACK = ack(MESSAGE_CODE);
	protected final static byte[] READER_STATUS_ACK = ack(READER_STATUS);
	protected final static byte[] CARD_CHECK_RESULT_ACK = ack(CARD_CHECK_RESULT);
	protected final static byte[] CHECK_CARD_MODE_ACK = ack(CHECK_CARD_MODE);
	protected final static byte[] PIN_ENTRY_RESULT_ACK = ack(PIN_ENTRY_RESULT);
	protected final static byte[] PIN_ENTRY_RESULT_2_ACK = ack(PIN_ENTRY_RESULT_2);
	protected final static byte[] ENCRYPTED_DATA_ACK = ack(ENCRYPTED_DATA);
	/**
	 * FINAL_CONFIRM_REQUEST 0228 becomes 82 29, the bytes of cmd8229. SESSION_READY 0110 becomes
	 * 81 11.
	 */
	protected final static byte[] FINAL_CONFIRM_REQUEST_ACK = ack(FINAL_CONFIRM_REQUEST);
	protected final static byte[] SESSION_READY_ACK = ack(SESSION_READY);
	protected final static byte[] MULTIPLE_INPUT_ACK = ack(MULTIPLE_INPUT);
	protected final static byte[] INPUT_METHOD_ACK = ack(INPUT_METHOD);
	protected final static byte[] SECURITY_DATA_ACK = ack(SECURITY_DATA);
	protected final static byte[] TRANSACTION_RESULT_ACK = ack(TRANSACTION_RESULT);
	protected final static byte[] ONLINE_REQUEST_ACK = ack(ONLINE_REQUEST);
	protected final static byte[] SIGNATURE_REQUEST_ACK = ack(SIGNATURE_REQUEST);
	protected final static byte[] DEVICE_SETTING_RESULT_ACK = ack(DEVICE_SETTING_RESULT);
	protected final static byte[] EMV_DATA_ACK = ack(EMV_DATA);
	protected final static byte[] RAW_DATA_ACK = ack(RAW_DATA);
	protected final static byte[] CONTROL_RESULT_ACK = ack(CONTROL_RESULT);
	protected final static byte[] SELECTION_RESULT_ACK = ack(SELECTION_RESULT);
	protected final static byte[] AMOUNT_RESULT_ACK = ack(AMOUNT_RESULT);
	protected final static byte[] PHONE_ENTRY_ACK = ack(PHONE_ENTRY);
	/**
	 * FIRMWARE_PROGRESS 023C becomes 82 3D. The low byte rises by one inside its nibble, from C to
	 * D, and no other byte changes.
	 */
	protected final static byte[] FIRMWARE_PROGRESS_ACK = ack(FIRMWARE_PROGRESS);
	protected final static byte[] PRINT_RESULT_ACK = ack(PRINT_RESULT);
	protected final static byte[] OPERATION_STATUS_ACK = ack(OPERATION_STATUS);
	protected final static byte[] MODE_RESULT_ACK = ack(MODE_RESULT);
	protected final static byte[] TAG_LIST_ACK = ack(TAG_LIST);
	protected final static byte[] KEY_LIST_ACK = ack(KEY_LIST);
	protected final static byte[] NFC_STATUS_ACK = ack(NFC_STATUS);
	protected final static byte[] DISPLAY_TEXT_REQUEST_ACK = ack(DISPLAY_TEXT_REQUEST);
	protected final static byte[] CLEAR_DISPLAY_REQUEST_ACK = ack(CLEAR_DISPLAY_REQUEST);
	protected final static byte[] TIMEOUT_NOTICE_ACK = ack(TIMEOUT_NOTICE);
	protected final static byte[] TIP_REQUEST_ACK = ack(TIP_REQUEST);
	protected final static byte[] RECEIPT_REQUEST_ACK = ack(RECEIPT_REQUEST);
	protected final static byte[] VAS_RESULT_ACK = ack(VAS_RESULT);
	protected final static byte[] VAS_SELECT_REQUEST_ACK = ack(VAS_SELECT_REQUEST);
	/**
	 * TEST_RESULT is 0C 96. As a Java byte, 0x96 is -106, and adding one gives -105, which is
	 * stored as 0x97. 0x0C ORed with 0x80 gives 0x8C, so the acknowledgement is 8C 97.
	 */
	protected final static byte[] TEST_RESULT_ACK = ack(TEST_RESULT);
}
