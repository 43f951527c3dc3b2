package com.gardazo.xpos;

/**
 * Request frames for the card-reader board that CardController drives. Every frame has the
 * layout CardController builds for its own requests: 0x68 0x68 0x68, the sequence number (byte 3,
 * stamped when sent), the payload length low and high (bytes 4-5), 0x68, the command code (byte
 * 7), the payload, a check byte and 0x16. The board answers with a frame of the same command code
 * and sequence number.
 *
 * Codes the SDK's own frames show: 0x52 magnetic-stripe data (the board tags swiped tracks with
 * the sequence number of CMD_CHECK_READY), 0x55 APDU, 0x56/0x57 key upload/download, 0x58 stripe
 * reader setup, 0x59/0x60 encryption. The other codes below are not given by any file of the SDK;
 * they were assigned here from the free codes of that range, and the board stand-in answers them.
 */
public class CardCommands {

    /** Reset the board (sent once without waiting, then as a command). */
    public static final int[] CMD_RESET_READER = {0x68, 0x68, 0x68, 0, 1, 0, 0x68, 0x50, 0x00, 0xB5, 0x16};

    /** Is a card in the slot: the answer's first byte is 0x33 when one is. */
    public static final int[] CMD_CHECK_CARD = {0x68, 0x68, 0x68, 0, 1, 0, 0x68, 0x51, 0x00, 0xB5, 0x16};

    /** Same for the full-size card slot. */
    public static final int[] CMD_CHECK_BIG_CARD = {0x68, 0x68, 0x68, 0, 1, 0, 0x68, 0x51, 0x01, 0xB5, 0x16};

    /** Arm the stripe reader: the answer echoes byte 8, swiped tracks follow as 0x52 frames. */
    public static final int[] CMD_CHECK_READY = {0x68, 0x68, 0x68, 0, 1, 0, 0x68, 0x52, 0x01, 0xB5, 0x16};

    /** Board status. */
    public static final int[] CMD_READ_STATUS = {0x68, 0x68, 0x68, 0, 1, 0, 0x68, 0x53, 0x00, 0xB5, 0x16};

    /** Read the pending frame of the board. */
    public static final int[] CMD_READ_FRAME = {0x68, 0x68, 0x68, 0, 1, 0, 0x68, 0x54, 0x00, 0xB5, 0x16};

    /** Power the card on: the answer is 0x02 followed by the card's ATR. */
    public static final int[] CMD_RESET_CARD = {0x68, 0x68, 0x68, 0, 1, 0, 0x68, 0x5A, 0x00, 0xB5, 0x16};

    /** APDU frame header as CardController's sendApdu template has it (byte 4 = APDU length). */
    public static final int[] APDU_TEMPLATE = {104, 104, 104, 0, 5, 0, 104, 85, 0, 132, 0, 0, 8, 181, 22};
}
