/*
 * Builds five lookup tables when the class is initialized, each turning an enum constant's ordinal
 * into a small positive number written on that constant's line. Two tables cover enums nested in
 * MPOSService and three cover enums nested in QPOSService. The single static block fills them in
 * declaration order, and the JVM finishes that block before any field can be read, so callers need
 * no setup call. A slot no line assigns keeps Java's default 0, a value no listed constant is
 * given, so 0 marks a constant with no number here.
 */
package com.gardazo.xpos;

/**
 * 枚举序号到 switch 分支编号的映射表
 */
class SwitchMapHolder {
     /**
      * Indexed by QPOSService.CommunicationMode ordinal: the fourteen modes listed at the end of
      * the static block get 1 to 14, and every other slot reads 0. Here and in the other four
      * fields, final fixes only the array reference, so code elsewhere in the package can still
      * write to the array's slots.
      */
     static final int[] communicationModeMap;
    /**
     * Indexed by QPOSService.MifareCardType ordinal; the two listed types get 1 and 2, and any
     * other slot stays 0.
     */
    static final int[] mifareCardTypeMap;
     /**
      * Indexed by QPOSService.CardsType ordinal; the ten listed types get 1 to 10.
      */
     static final int[] cardsTypeMap;
     /**
      * Indexed by MPOSService.BusinessMode ordinal and the largest table: the 123 listed
      * operations get 1 to 123, each number used once.
      */
     static final int[] businessModeMap;
     /**
      * Indexed by MPOSService.PanStatus ordinal; DEFAULT, PLAINTEXT and ENCRYPTED get 1, 2 and 3.
      */
     static final int[] panStatusMap;

    static {
        // Sizing by values().length gives one slot per constant, so every ordinal, which runs from
        // 0 to length minus 1, is a valid index. The new array starts zero-filled. Example: with
        // three constants declared as DEFAULT, PLAINTEXT, ENCRYPTED, it starts as [0, 0, 0], and
        // the next three lines turn it into [1, 2, 3].
        panStatusMap = new int[MPOSService.PanStatus.values().length];
        // Each assignment has its own try, so a constant the JVM cannot resolve when this block
        // runs throws NoSuchFieldError only for its own line. The empty catch leaves that slot at
        // 0 and moves on. Without it, the Error would escape the static block, the JVM would throw
        // ExceptionInInitializerError, and every later use of the class would fail with
        // NoClassDefFoundError.
        try{ panStatusMap[MPOSService.PanStatus.DEFAULT.ordinal()] = 1; }catch (NoSuchFieldError e){}
        // The stored number is the literal on the line, not the ordinal. If ENCRYPTED were
        // declared before PLAINTEXT in the enum, PLAINTEXT would still get 2, just stored at a
        // different index.
        try{ panStatusMap[MPOSService.PanStatus.PLAINTEXT.ordinal()] = 2; }catch (NoSuchFieldError e){}
        try{ panStatusMap[MPOSService.PanStatus.ENCRYPTED.ordinal()] = 3; }catch (NoSuchFieldError e){}

        // Built after panStatusMap, but the order between tables has no effect, because no table
        // reads another.
        businessModeMap = new int[MPOSService.BusinessMode.values().length];
        // Numbers run from 1 upward in list order, with no gaps or repeats. Naming the same
        // constant on two lines would let the later line overwrite the earlier number in the same
        // slot.
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_GET_DEVICE_ECC_PUBLIC_KEY.ordinal()] = 1; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_UPDATE_SERVER_ECC_PUBLIC_KEY.ordinal()] = 2; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_UPDATE_DATA_WITH_KEY.ordinal()] = 3; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_IS_CARD_EXIST.ordinal()] = 4; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_DO_TRADE.ordinal()] = 5; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_Request_PIN_Start.ordinal()] = 6; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_REQUEST_CVM_PIN.ordinal()] = 7; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_PIN_MAP_Sync.ordinal()] = 8; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_Get_Pin_Input.ordinal()] = 9; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_GET_POS_ID.ordinal()] = 10; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_TEST_POS_FUNCTION.ordinal()] = 11; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_GET_REAL_TIME_SELFDESTRUCT_STATUS.ordinal()] = 12; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_GET_SELF_DESTRUCT_RECORDS.ordinal()] = 13; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_INIT_PKI.ordinal()] = 14; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_POS_SELF_TEST.ordinal()] = 15; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_DO_MAFIRE.ordinal()] = 16; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_DO_SETBUZZER_TIME.ordinal()] = 17; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_DO_ONSETBUZZER.ordinal()] = 18; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_DO_ONGETBUZZER.ordinal()] = 19; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_UPDATE_EmvCAPK.ordinal()] = 20; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_GET_PUBLIC_RSA.ordinal()] = 21; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_UPDATE_EmvAPP.ordinal()] = 22; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_GET_POS_INFO.ordinal()] = 23; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_SYNC_VERSION_INFO.ordinal()] = 24; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_Get_SP_LOG.ordinal()] = 25; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_GET_POS_KSN.ordinal()] = 26; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_GET_POS_CERTIFICATE_INFO.ordinal()] = 27; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_SET_D20_SLEEPTIME.ordinal()] = 28; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_GET_D20_SLEEPTIME.ordinal()] = 29; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_GET_D20_STATUS.ordinal()] = 30; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_SET_POS_BLU_CONFIG.ordinal()] = 31; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_UPDATE_RSA.ordinal()] = 32; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_GENERATE_SESSIOIN_KEYS.ordinal()] = 33; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_GET_PIN.ordinal()] = 34; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_DO_EncryptData.ordinal()] = 35; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_GET_MPU_CARD_INFO.ordinal()] = 36; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_DO_FELICA_OP.ordinal()] = 37; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_POWER_ON_ICC.ordinal()] = 38; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_POWER_OFF_ICC.ordinal()] = 39; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_SEND_APDU.ordinal()] = 40; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_CALCULATE_RSA.ordinal()] = 41; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_SEND_String_APDU.ordinal()] = 42; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_SET_SLEEP_TIME.ordinal()] = 43; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_UPDATE_FIRMWARE.ordinal()] = 44; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_GET_TOKEN.ordinal()] = 45; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_SEND_TR_31_KEY.ordinal()] = 46; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_DO_TRADE_QF.ordinal()] = 47; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_SIGNATURE.ordinal()] = 48; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_GET_POS_CARDNO.ordinal()] = 49; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY.ordinal()] = 50; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_SET_LOGO_CUSTOM_DISPLAY.ordinal()] = 51; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_UPDATE_FIRMWARE_TMK_ZZ.ordinal()] = 52; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_UPDATE_WORKKEY.ordinal()] = 53; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_UPDATE_FIRMWARE_TSK_ZZ.ordinal()] = 54; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_CALCULATE_MAC.ordinal()] = 55; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_DOUBLE_MAC_SHA.ordinal()] = 56; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_UPDATE_EMV_APP_CONFIG.ordinal()] = 57; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_UPDATE_EMV_CAPK_CONFIG.ordinal()] = 58; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_READ_EMV_APP_CONFIG.ordinal()] = 59; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_READ_EMV_CAPK_CONFIG.ordinal()] = 60; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_UPDATE_EMV_CONFIG.ordinal()] = 61; }catch (NoSuchFieldError e){}
        // Each line stands alone. Deleting one line changes only that constant's slot, which falls
        // back to 0, and every other constant keeps the number written for it.
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_GET_ICC_EMV_DATA.ordinal()] = 62; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_DOWNLOAD_RSA_PUBLICKEY.ordinal()] = 63; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_DO_INTO_MENU.ordinal()] = 64; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_DO_UPDATE_MASTER_KEY.ordinal()] = 65; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_DO_UPDATE_MASTER_KEY_2.ordinal()] = 66; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_DO_UPDATE_MASTER_KEY_3.ordinal()] = 67; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_DO_UPDATE_MASTER_BY_RANDOM.ordinal()] = 68; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_DO_PINKEY_TDES.ordinal()] = 69; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_SET_MASTER_KEY.ordinal()] = 70; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_SET_MASTER_KEY_BASEKLK.ordinal()] = 71; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_VIPOS_BATCH_SEND_APDU.ordinal()] = 72; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_SAVE_USER_DATA.ordinal()] = 73; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_READ_USER_DATA.ordinal()] = 74; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_UPGRADE_CPU.ordinal()] = 75; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_UPGRADE_CPU_MP.ordinal()] = 76; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_SET_MerchantID.ordinal()] = 77; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_SET_TerminalID.ordinal()] = 78; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_SET_TerminalMerchantID.ordinal()] = 79; }catch (NoSuchFieldError e){}
        // Moving a line within the table changes nothing by itself, since each line carries its
        // own literal. The literal, not the line's position, must stay unique within the table.
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_SET_VENDORID.ordinal()] = 80; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_Get_Input_Amount.ordinal()] = 81; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_SET_SystemDateTime.ordinal()] = 82; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_POWER_ON_NFC.ordinal()] = 83; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_SEND_APDU_NFC.ordinal()] = 84; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_POWER_OFF_NFC.ordinal()] = 85; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_getMagneticTrackPlaintext.ordinal()] = 86; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_4011.ordinal()] = 87; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_CBC_MAC.ordinal()] = 88; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_READ_BUSINESS_CARD.ordinal()] = 89; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_READ_GAS_CARD.ordinal()] = 90; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_WRITE_GAS_CARD.ordinal()] = 91; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_WRITE_BUSINESS_CARD.ordinal()] = 92; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_Confirm_Amount.ordinal()] = 93; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_GET_PIN1071.ordinal()] = 94; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_CUSTOM_INPUT_DISPLAY.ordinal()] = 95; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_DO_TRADE_BY_GOOD.ordinal()] = 96; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_GET_CHECKVALUE_KEYTYPE.ordinal()] = 97; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_GET_DEVICE_PUBKEY.ordinal()] = 98; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_SET_AES_KEY.ordinal()] = 99; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_GET_AES_KEY.ordinal()] = 100; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_MAKE_DATA_SIGNATURE.ordinal()] = 101; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_CONVER_ENCRYPTED_BLOCK_FORMAT.ordinal()] = 102; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_SET_SHUTDOWN_TIME_ON_CONNECTED.ordinal()] = 103; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_GET_SHUTDOWN_TIME_ON_CONNECTED.ordinal()] = 104; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_UPDATE_KEY_TR_31.ordinal()] = 105; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_GENERATE_TRANSPORT_KEY.ordinal()] = 106; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_ANALYSE_DIG_ENVELOP.ordinal()] = 107; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_UPDATE_WORKKEY_BY_TRANSPORTKEY.ordinal()] = 108; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_DISPLAY_QR_CODE.ordinal()] = 109; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_CHECK_DEVICE_TEST_RESULT.ordinal()] = 110; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_REQUEST_CSR.ordinal()] = 111; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_STORE_CERTIFICATES.ordinal()] = 112; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_STORE_SERVER_CERTIFICATES.ordinal()] = 113; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_GET_DATA_SIGNATURE.ordinal()] = 114; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_GET_DEVICE_SIGNING_CERT.ordinal()] = 115; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_GET_SERVER_CERT.ordinal()] = 116; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_OPERATE_LED_BY_TYPE.ordinal()] = 117; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_PLAY_BUZZER_BY_TYPE.ordinal()] = 118; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_DO_SET_LED_COLOR.ordinal()] = 119; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_DO_GET_LED_COLOR.ordinal()] = 120; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_OPERATE_ALL_CARDS_WITH_POWER_ON_OFF.ordinal()] = 121; }catch (NoSuchFieldError e){}
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_GENERATE_TRANSPORT_KEY_BY_RSA.ordinal()] = 122; }catch (NoSuchFieldError e){}
        // 123 is the highest number in this table. A BusinessMode constant that no line names
        // keeps 0. Giving a new constant the next number, 124, on a new line after this one leaves
        // every existing number unchanged.
        try{ businessModeMap[MPOSService.BusinessMode.BusinessMode_GET_DEVICE_CERT_AND_SIGNATURE.ordinal()] = 123; }catch (NoSuchFieldError e){}

        // Sized by a different enum from the two above, with its own ordinals, so the same number,
        // such as 1, can appear in several tables without clashing.
        cardsTypeMap = new int[QPOSService.CardsType.values().length];
        try{ cardsTypeMap[QPOSService.CardsType.CARD_NFC.ordinal()] = 1; }catch (NoSuchFieldError e){}
        try{ cardsTypeMap[QPOSService.CardsType.CARD_IC.ordinal()] = 2; }catch (NoSuchFieldError e){}
        try{ cardsTypeMap[QPOSService.CardsType.CARD_MAG.ordinal()] = 3; }catch (NoSuchFieldError e){}
        try{ cardsTypeMap[QPOSService.CardsType.CARD_MIFARE.ordinal()] = 4; }catch (NoSuchFieldError e){}
        try{ cardsTypeMap[QPOSService.CardsType.CARD_PSAM.ordinal()] = 5; }catch (NoSuchFieldError e){}
        try{ cardsTypeMap[QPOSService.CardsType.CARD_SIM.ordinal()] = 6; }catch (NoSuchFieldError e){}
        try{ cardsTypeMap[QPOSService.CardsType.CARD_FELICA.ordinal()] = 7; }catch (NoSuchFieldError e){}
        try{ cardsTypeMap[QPOSService.CardsType.CARD_NFC_A.ordinal()] = 8; }catch (NoSuchFieldError e){}
        try{ cardsTypeMap[QPOSService.CardsType.CARD_NFC_B.ordinal()] = 9; }catch (NoSuchFieldError e){}
        // CARD_IC_CARD_MAG takes 10, the top value for this table. Any CardsType constant not
        // named in these ten lines reads 0.
        try{ cardsTypeMap[QPOSService.CardsType.CARD_IC_CARD_MAG.ordinal()] = 10; }catch (NoSuchFieldError e){}

        // Only two MifareCardType constants are listed. If the enum declares more, their slots
        // still exist because of the values().length sizing, so a lookup for them returns 0 rather
        // than throwing an index error.
        mifareCardTypeMap = new int[QPOSService.MifareCardType.values().length];
        try{ mifareCardTypeMap[QPOSService.MifareCardType.UlTRALIGHT.ordinal()] = 1; }catch (NoSuchFieldError e){}
        try{ mifareCardTypeMap[QPOSService.MifareCardType.CLASSIC.ordinal()] = 2; }catch (NoSuchFieldError e){}

        // Last table built. Once this line and the fourteen after it finish, the static block ends
        // and all five fields hold their final contents.
        communicationModeMap = new int[QPOSService.CommunicationMode.values().length];
        // Following list order, 1 to 5 go to the UART-named modes, 6 to AUDIO, 7 to 11 to the
        // Bluetooth-named modes and 12 to 14 to the USB-named modes.
        try{ communicationModeMap[QPOSService.CommunicationMode.UART.ordinal()] = 1; }catch (NoSuchFieldError e){}
        try{ communicationModeMap[QPOSService.CommunicationMode.UART_SERVICE.ordinal()] = 2; }catch (NoSuchFieldError e){}
        try{ communicationModeMap[QPOSService.CommunicationMode.UART_K7.ordinal()] = 3; }catch (NoSuchFieldError e){}
        try{ communicationModeMap[QPOSService.CommunicationMode.UART_GOOD.ordinal()] = 4; }catch (NoSuchFieldError e){}
        try{ communicationModeMap[QPOSService.CommunicationMode.UART_DIRECT.ordinal()] = 5; }catch (NoSuchFieldError e){}
        try{ communicationModeMap[QPOSService.CommunicationMode.AUDIO.ordinal()] = 6; }catch (NoSuchFieldError e){}
        try{ communicationModeMap[QPOSService.CommunicationMode.BLUETOOTH_VER2.ordinal()] = 7; }catch (NoSuchFieldError e){}
        try{ communicationModeMap[QPOSService.CommunicationMode.BLUETOOTH_2Mode.ordinal()] = 8; }catch (NoSuchFieldError e){}
        try{ communicationModeMap[QPOSService.CommunicationMode.BLUETOOTH_4Mode.ordinal()] = 9; }catch (NoSuchFieldError e){}
        try{ communicationModeMap[QPOSService.CommunicationMode.BLUETOOTH.ordinal()] = 10; }catch (NoSuchFieldError e){}
        try{ communicationModeMap[QPOSService.CommunicationMode.BLUETOOTH_BLE.ordinal()] = 11; }catch (NoSuchFieldError e){}
        try{ communicationModeMap[QPOSService.CommunicationMode.USB.ordinal()] = 12; }catch (NoSuchFieldError e){}
        try{ communicationModeMap[QPOSService.CommunicationMode.USB_OTG_CDC_ACM.ordinal()] = 13; }catch (NoSuchFieldError e){}
        // USB_OTG closes the run at 14. As in the other tables, a mode added to the enum gets a
        // number only through a new line here; otherwise it reads 0.
        try{ communicationModeMap[QPOSService.CommunicationMode.USB_OTG.ordinal()] = 14; }catch (NoSuchFieldError e){}

    }
}
