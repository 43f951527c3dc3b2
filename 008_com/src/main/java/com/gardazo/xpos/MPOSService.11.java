package com.gardazo.xpos;

import android.content.Context;
import java.util.Hashtable;

public final class MPOSService extends QPOSService {

    /**
     * Static, so a cancel request is shared by every instance and stays set until
     * resetCancelTradeFlag runs.
     */
    private static volatile boolean cancelTradeFlag = false;
    private String deviceName;
    private int commandTimeout = 5;
    protected boolean initFlag;
    private String pendingData2 = "";
    private HeadsetReceiver headsetReceiver = null;
    private boolean posExistFlag = false;
    private String lastApdu = "";
    private String blockAddress = "";
    private Context context;
    private QPOSService.DoTradeResult currentTradeResult;
    private boolean cancelSyncFlag;
    private QPOSService.EmvOption emvOption;
    public Vpos pos = null;
    private boolean isCardDetected = false;
    private int cardType2 = 0;
    private String tradeData;
    private boolean connecting = false;
    private int connectRetryCount = 0;
    protected DoEmvApp emvApp;
    protected DeviceOperator buzzerController;
    private PosDataHandler dataHandler;
    private PosUpdateHandler updateHandler;
    private String lastCommandData;
    private boolean syncMode = false;
    protected boolean keepConnection;
    private boolean audioSyncFlag = false;
    private int buzzerValue;
    private boolean bootMode;
    protected String firmwareVersion;
    private boolean cancelFlag;
    protected QPOSService.Error lastError = null;
    protected QPOSService.Display displayCallback = null;
    protected QPOSService.TransactionResult transactionResult = null;
    protected QPOSService.DoTradeResult doTradeResultState = null;
    private boolean bluetoothReady = false;
    protected ResetState resetState = ResetState.INIT;
    protected boolean isUsbConnected;

    /**
     * While RESETING, a missing response is not reported as a timeout.
     */
    protected enum ResetState {
        INIT,
        RESETING,
        RESETED
    }

    public enum CardsType {
        CARD_NFC,
        CARD_IC,
        CARD_MAG,
        CARD_MIFARE,
        CARD_PSAM,
        CARD_SIM,
        CARD_FELICA,
        CARD_NFC_A,
        CARD_NFC_B,
        CARD_IC_CARD_MAG
    }

    @Override
    public void doMifareCard(String cardType, int timeout) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        commandTimeout = timeout;
        // The first two characters select the operation. For "02" the key name maps to a key code,
        // e.g. "02Key A" becomes "0260". Any other key name reuses the previous lastApdu.
        if (cardType.startsWith("02")) {
            String cmd = cardType.substring(2, cardType.length());
            if (cmd.equals("Key A")) {
                lastApdu = "60";
            } else if (cmd.equals("Key B")) {
                lastApdu = "61";
            }

            cardType = "02" + lastApdu;
            Tip.i("mif-->" + cardType + "====" + getBlockAddress() + "---"
                    + getKeyValue());
        } else if (cardType.startsWith("05")) {
            String cmd = cardType.substring(2, cardType.length());
            if (cmd.equals("add")) {
                cmd = "C1";
            } else if (cmd.equals("reduce")) {
                cmd = "C0";
            } else if (cmd.equals("restore")) {
                cmd = "C2";
            }
            Tip.i("05 cmd:" + cmd);
            cardType = "05" + cmd;
        }
        // The encoded command is handed to the business mode through deviceName.
        deviceName = cardType;
        dispatchBusinessMode(BusinessMode.BusinessMode_DO_MAFIRE);
    }

    @Override
    public void doSetBuzzerOperation(int paras) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        buzzerController.doBuzzerOperation(pos, paras);
    }

    @Override
    public void setBuzzerTime(int time) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        buzzerValue = time;
        dispatchBusinessMode(BusinessMode.BusinessMode_DO_SETBUZZER_TIME);
    }

    @Override
    public void setBuzzerStatus(int status) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        buzzerValue = status;
        dispatchBusinessMode(BusinessMode.BusinessMode_DO_ONSETBUZZER);
    }

    @Override
    public void getBuzzerStatus() {
        if (!connectPosWithRetry(1)) {
            return;
        }
        dispatchBusinessMode(BusinessMode.BusinessMode_DO_ONGETBUZZER);
    }

    /**
     * Returns a four-digit hex code per type. CARD_IC_CARD_MAG joins the IC and MAG codes into
     * "00020004" rather than combining them into one value. A null type makes the switch throw
     * NullPointerException.
     */
    public String getCardsType(CardsType type) {
        String typeStr = "";
        switch (type) {
            case CARD_NFC:
                typeStr = "0001";
                break;
            case CARD_IC:
                typeStr = "0002";
                break;
            case CARD_MAG:
                typeStr = "0004";
                break;
            case CARD_MIFARE:
                typeStr = "0008";
                break;
            case CARD_PSAM:
                typeStr = "0010";
                break;
            case CARD_SIM:
                typeStr = "0020";
                break;
            case CARD_FELICA:
                typeStr = "0040";
                break;
            case CARD_NFC_A:
                typeStr = "0080";
                break;
            case CARD_NFC_B:
                typeStr = "0100";
                break;
            case CARD_IC_CARD_MAG:
                typeStr = "00020004";
                break;
            // Unreachable for current constants; a new constant without a case returns "".
            default:
                break;
        }
        return typeStr;
    }

    public boolean isBootMode(){
        // The probe runs on its own thread, and join makes the caller wait for it. Raw mode stays
        // on until after the join, so the reply is read raw.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (null != pos) {
                    pos.writeData(Util.HexStringToByteArray("445000010000050000000010"));
                    pos.setRawMode(true);
                    // A non-empty reply without the expected prefix leaves bootMode at its
                    // previous value. Only an empty reply sets it to false.
                    byte[] recData = pos.readData(1);
                    if (recData.length != 0) {
                        if (Util.byteArray2Hex(recData).startsWith("445000010000000000000015")) {
                            bootMode = true;
                        }
                    } else {
                        bootMode = false;
                    }

                }

            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
        }
        pos.setRawMode(false);
        return bootMode;
    }

    public void setTransTypeValue(String typeValue) {
        firmwareVersion = typeValue;
    }

    protected PosResponse pollCommandResult(Vpos communicationDevice) {
        // Id 32 with 0xB0. The reply wait of 30 matches the timeout sent in the command.
        communicationDevice.sendCommand(new PosCommand(32, 0xB0, 30));
        return communicationDevice.receiveResponse(30);
    }

    protected PosResponse sendStatusCommand(Vpos communicationDevice) {
        return sendCommand2(communicationDevice, 34, 30);
    }

    /**
     * timeOut goes into the command itself. The wait for the reply is chosen separately: ids 32
     * and 40 wait 10, all others wait 30.
     */
    protected PosResponse sendCommand2(Vpos pos, int cmdID, int timeOut) {
        pos.sendCommand(new PosCommand(cmdID, 0x00, 0x00, timeOut));
        PosResponse uc = null;
        if (cmdID == 32 || cmdID == 40) {
            uc = pos.receiveResponse(10);
        } else {
            uc = pos.receiveResponse(30);
        }
        // The pending flag is cleared even when no reply arrived (uc null), so the next command is
        // not blocked.
        pos.setCommandPending(false);
        return uc;
    }

    // Maps the response id to callbacks; returns true while the trade goes on.
    @Override
    protected boolean checkCmdId(PosResponse uc) {
        // Runs for every response during a trade. The return value is also written to the trade
        // flag at the end, so a false return both ends the trade and clears the busy state.
        boolean rf = false;
        Tip.i("checkCmdId;");
        // Cleared on every call; only ids 40 and 32 set it again, so it describes the latest
        // response only.
        cancelFlag = false;

        // A null response is reported as TIMEOUT only if no reset is running, the device was seen,
        // the trade was not cancelled and a card was detected. In every case the link is dropped.
        if (uc == null) {
            Tip.w("QPOSService checkCmdId disConnect() uc == null");
            if (resetState != ResetState.RESETING) {
                if (posExistFlag) {
                    if (!cancelTradeFlag && isCardDetected) {
                        Tip.d("checkCmdId; onError(Error.TIMEOUT);");
                        onError(QPOSService.Error.TIMEOUT);
                    } else {
                        Tip.w("checkCmdId; resetState=" + resetState
                                + ", posExistFlag is true, trade interrupted!");
                    }
                }
            }
            disconnect("checkCmdId disConnect() uc == null");
        } else {
            Tip.d("============== checkCmdID: " + uc.getCmdId());

            Tip.d("============== cmd uc resut: "
                    + Util.byteArray2Hex(uc.getData()));

            if (uc.getCmdId() == 36 || uc.getCmdId() == 136) {
                rf = true;
            } else if (uc.getCmdId() == 65) {
                rf = true;
                if (uc.getDataLength() > 0) {
                    if (uc.getByte(0) == 0) {
                        notifyDisplay(QPOSService.Display.INPUT_PIN_ING);
                    } else if (uc.getByte(0) == 1) {
                        notifyDisplay(QPOSService.Display.INPUT_LAST_OFFLINE_PIN);
                    } else {
                        notifyDisplay(QPOSService.Display.INPUT_OFFLINE_PIN_ONLY);
                    }
                } else {
                    notifyDisplay(QPOSService.Display.INPUT_PIN_ING);
                }
            } else if (uc.getCmdId() == 66) {
                rf = true;
                notifyDisplay(QPOSService.Display.MAG_TO_ICC_TRADE);
            } else if (uc.getCmdId() == 67 || uc.getCmdId() == 83
                    || uc.getCmdId() == 73 || uc.getCmdId() == 137) {
                rf = true;
            } else if (uc.getCmdId() == 82) {
                rf = true;
                notifyDisplay(QPOSService.Display.MSR_DATA_READY);
            } else if (uc.getCmdId() == 102) {
                rf = true;
            } else if (uc.getCmdId() == 112) {
                rf = true;
                notifyDisplay(QPOSService.Display.NFC_CLOSRD);
            } else if (uc.getCmdId() == 105 || uc.getCmdId() == 113) {
                rf = true;
            } else {
                // Every id not listed above ends the trade. The link is dropped before the
                // matching callback is made.
                rf = false;
                Tip.w("QPOSService checkCmdId disConnect() 22");
                disconnect("checkCmdId disConnect()222");
                if (uc.getCmdId() == 38) {
                    notifyTransactionResult(QPOSService.TransactionResult.DEVICE_ERROR);
                } else if (Util.byteToInt(uc.getCmdId()) == 240) {
                    onError(QPOSService.Error.RECEIVE_PLAINT_IN_ENCRYPTION_MODE);
                } else if (Util.byteToInt(uc.getCmdId()) == 241) {
                    onError(QPOSService.Error.RECEIVE_CIPHER_IN_NONENCRYPTION_MODE);
                } else if (Util.byteToInt(uc.getCmdId()) == 242) {
                    onError(QPOSService.Error.DECRYPT_FAIL_IN_ENCRYPTION_MODE);
                } else if (uc.getCmdId() == 37) {
                    onError(QPOSService.Error.CMD_TIMEOUT);
                } else if (uc.getCmdId() == 58) {
                    onError(QPOSService.Error.ICC_EXISTS_ERROR);
                } else if (uc.getCmdId() == 104) {
                    notifyTransactionResult(QPOSService.TransactionResult.MULTIPLE_CARDS);
                } else if (uc.getCmdId() == 106) {
                    notifyDisplay(QPOSService.Display.NOT_ALLOWED_LOW_TRADE);
                } else if (uc.getCmdId() == 81) {
                    Tip.i("card_removed");
                    notifyTransactionResult(QPOSService.TransactionResult.CARD_REMOVED);
                } else if (uc.getCmdId() == 40) {
                    DeviceOperator.tradeCancelled = true;
                    if (isUsbConnected) {
                        notifyDisplay(QPOSService.Display.TRANSACTION_TERMINATED);
                        notifyTransactionResult(QPOSService.TransactionResult.CANCEL);
                        if (cancelTradeFlag) {
                            this.resetCancelTradeFlag();
                        }
                    }
                    isUsbConnected = false;
                    cancelFlag = true;
                } else if (uc.getCmdId() == 97) {
                    notifyTransactionResult(QPOSService.TransactionResult.CONTACTLESS_TRANSACTION_NOT_ALLOW);
                } else if (uc.getCmdId() == 98) {
                    notifyTransactionResult(QPOSService.TransactionResult.CARD_BLOCKED);
                } else if (uc.getCmdId() == 99) {
                    notifyTransactionResult(QPOSService.TransactionResult.APP_BLOCKED);
                } else if (uc.getCmdId() == 41 || uc.getCmdId() == 103) {
                    onError(QPOSService.Error.MAC_ERROR);
                } else if (uc.getCmdId() == 52) {
                    notifyEmvICCExceptionData(Util.byteArray2Hex(uc.getBytes(0, uc.getDataLength())));
                    notifyTransactionResult(QPOSService.TransactionResult.DECLINED);
                } else if (uc.getCmdId() == 51) {
                    notifyDisplay(QPOSService.Display.TRANSACTION_TERMINATED);
                    notifyEmvICCExceptionData(Util.byteArray2Hex(uc.getBytes(0, uc.getDataLength())));
                    notifyTransactionResult(QPOSService.TransactionResult.TERMINATED);
                } else if (uc.getCmdId() == 72) {
                    notifyTransactionResult(QPOSService.TransactionResult.NFC_TERMINATED);
                } else if (uc.getCmdId() == 87) {
                    notifyTransactionResult(QPOSService.TransactionResult.TRANSACTION_NOT_ALLOWED_AMOUNT_EXCEED);
                } else if (uc.getCmdId() == 53) {
                    onError(QPOSService.Error.CMD_NOT_AVAILABLE);
                } else if (uc.getCmdId() == 0) {
                    onError(QPOSService.Error.CMD_NOT_AVAILABLE);
                } else if (uc.getCmdId() == 58) {
                    onError(QPOSService.Error.ICC_EXISTS_ERROR);
                } else if (uc.getCmdId() == 32) {
                    rf = false;
                    cancelFlag = true;
                    Tip.i("getCancelTrade " + isCancelTradeFlag());
                    if (isUsbConnected && isCancelTradeFlag()) {
                        isUsbConnected = false;
                        reportTradeCancelled();

                    } else {
                        if (cancelSyncFlag) {
                            Tip.i("no callback");
                            cancelSyncFlag = false;
                        } else {
                            if (isUsbConnected) {
                                isUsbConnected = false;
                                onError(QPOSService.Error.DEVICE_RESET);
                            }
                        }
                    }

                    // The static cancel flag is shared by all instances, so it is cleared here so
                    // it does not carry into the next trade.
                    if (cancelTradeFlag) {
                        this.resetCancelTradeFlag();
                    }

                } else if (uc.getCmdId() == 49) {
                    Tip.e("CmdId.CMDID_ICC_POWER_ON_ERROR,49");
                    notifyDoTradeResult(QPOSService.DoTradeResult.NOT_ICC, null);
                } else if (uc.getCmdId() == 57) {
                    onError(QPOSService.Error.WR_DATA_ERROR);
                } else if (uc.getCmdId() == 55) {
                    onError(QPOSService.Error.EMV_APP_CFG_ERROR);
                } else if (uc.getCmdId() == 56) {
                    onError(QPOSService.Error.EMV_CAPK_CFG_ERROR);
                } else if (uc.getCmdId() == 64) {
                    notifyDoTradeResult(QPOSService.DoTradeResult.NO_UPDATE_WORK_KEY, null);
                } else if (uc.getCmdId() == 68) {
                    notifyTransactionResult(QPOSService.TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS);
                } else if (uc.getCmdId() == 69) {
                    notifyTransactionResult(QPOSService.TransactionResult.SELECT_APP_FAIL);
                } else if (uc.getCmdId() == 70) {
                    notifyTransactionResult(QPOSService.TransactionResult.CAPK_FAIL);
                } else if (uc.getCmdId() == 71) {
                    notifyTransactionResult(QPOSService.TransactionResult.FALLBACK);
                } else if (uc.getCmdId() == 96) {
                    notifyTransactionResult(QPOSService.TransactionResult.TRANS_TOKEN_INVALID);
                } else if (uc.getCmdId() == 86) {
                    notifyDoTradeResult(QPOSService.DoTradeResult.TRY_ANOTHER_INTERFACE, null);
                } else if (uc.getCmdId() == 100) {
                    notifyDoTradeResult(QPOSService.DoTradeResult.CARD_NOT_SUPPORT, null);
                } else if (uc.getCmdId() == 101) {
                    // Unlike the other ids in this branch, 101 and 107 keep the trade running
                    // after the callback.
                    notifyDoTradeResult(QPOSService.DoTradeResult.PLS_SEE_PHONE, null);
                    rf = true;
                } else if (uc.getCmdId() == 107) {
                    notifyDisplay(QPOSService.Display.PlEASE_TAP_CARD_AGAIN);
                    rf = true;
                } else if (uc.getCmdId() == 42) {
                    onError(QPOSService.Error.DEVICE_IN_BOOT_STATE);
                } else {
                    if (uc.getCmdId() == 48) {
                        Tip.e("CmdId.CMDID_ICC_INIT_ERROR,48");
                    } else if (uc.getCmdId() == 50) {
                        Tip.e("CmdId.CMDID_ICC_TRADE_ERROR,50");
                    } else {
                        Tip.e("uc command id = " + uc.getCmdId());
                    }
                    onError(QPOSService.Error.UNKNOWN);
                }
            }
        }

        Tip.d("checkCmdId rf = " + rf);
        this.setTradeFlag(rf);
        return rf;
    }

    // Same mapping as checkCmdId, but stores the outcome in fields and rTable instead of calling back.
    protected boolean syncCheckCmdId(PosResponse uc, Hashtable<String, Object> rTable) {
        boolean rf = false;
        Tip.d("synccheckCmdId;");
        // A pending cancel raises DEVICE_RESET first, but the response is still mapped afterwards.
        if (cancelTradeFlag) {
            Tip.w("synccheckCmdId; cancel trade");
            onError(QPOSService.Error.DEVICE_RESET);
        }

        if (uc == null) {
            if (resetState != ResetState.RESETING) {
                if (posExistFlag) {
                    if (!cancelTradeFlag && isCardDetected) {
                        Tip.d("synccheckCmdId; onError(Error.TIMEOUT);");
                        QPOSService.Error error = QPOSService.Error.TIMEOUT;
                        lastError = error;
                        rTable.put("errorInfo", error);
                    } else {
                        Tip.w("synccheckCmdId; resetState=" + resetState
                                + ", posExistFlag is true, trade interrupted!");
                    }
                }
            }
        } else if (uc.getCmdId() == 36) {
            rf = true;
        } else if (uc.getCmdId() == 65) {
            rf = true;
            // Only two prompts here: byte 0 equal to 0 means normal PIN entry, and any other value
            // means offline PIN only.
            if (uc.getDataLength() > 0) {
                if (uc.getByte(0) == 0) {
                    displayCallback = QPOSService.Display.INPUT_PIN_ING;
                } else {
                    displayCallback = QPOSService.Display.INPUT_OFFLINE_PIN_ONLY;
                }
            } else {
                displayCallback = QPOSService.Display.INPUT_PIN_ING;
            }
        } else if (uc.getCmdId() == 66) {
            rf = true;
            displayCallback = QPOSService.Display.MAG_TO_ICC_TRADE;
        } else if (uc.getCmdId() == 67) {
            rf = true;
        } else {
            rf = false;
            if (uc.getCmdId() == 38) {
                transactionResult = QPOSService.TransactionResult.DEVICE_ERROR;
            } else if (uc.getCmdId() == 37) {
                lastError = QPOSService.Error.CMD_TIMEOUT;
            } else if (uc.getCmdId() == 40) {
                DeviceOperator.tradeCancelled = true;
                displayCallback = QPOSService.Display.TRANSACTION_TERMINATED;
                QPOSService.TransactionResult result = QPOSService.TransactionResult.CANCEL;
                transactionResult = result;
                rTable.put("code", Boolean.FALSE);
                rTable.put("TransactionResult", result);
            } else if (uc.getCmdId() == 41) {
                lastError = QPOSService.Error.MAC_ERROR;
            } else if (uc.getCmdId() == 52) {
                rTable.put("code", Boolean.FALSE);
                rTable.put("errorInfo", "onEmvICCExceptionData:" + Util.byteArray2Hex(uc.getBytes(0, uc.getDataLength())));
                transactionResult = QPOSService.TransactionResult.DECLINED;
            } else if (uc.getCmdId() == 51) {
                displayCallback = QPOSService.Display.TRANSACTION_TERMINATED;
                rTable.put("code", Boolean.FALSE);
                rTable.put("errorInfo", "onEmvICCExceptionData:" + Util.byteArray2Hex(uc.getBytes(0, uc.getDataLength())));
                transactionResult = QPOSService.TransactionResult.TERMINATED;
            } else if (uc.getCmdId() == 53) {
                lastError = QPOSService.Error.CMD_NOT_AVAILABLE;
            } else if (uc.getCmdId() == 0) {
                lastError = QPOSService.Error.CMD_NOT_AVAILABLE;
            } else if (uc.getCmdId() == 32) {
                rf = true;
                lastError = QPOSService.Error.DEVICE_RESET;
            } else if (uc.getCmdId() == 49) {
                Tip.e("CmdId.CMDID_ICC_POWER_ON_ERROR,49");
                doTradeResultState = QPOSService.DoTradeResult.NOT_ICC;
            } else if (uc.getCmdId() == 57) {
                lastError = QPOSService.Error.WR_DATA_ERROR;
            } else if (uc.getCmdId() == 55) {
                lastError = QPOSService.Error.EMV_APP_CFG_ERROR;
            } else if (uc.getCmdId() == 56) {
                lastError = QPOSService.Error.EMV_CAPK_CFG_ERROR;
            } else if (uc.getCmdId() == 64) {
                notifyDoTradeResult(QPOSService.DoTradeResult.NO_UPDATE_WORK_KEY, null);
            } else if (uc.getCmdId() == 68) {
                transactionResult = QPOSService.TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS;
            } else if (uc.getCmdId() == 69) {
                QPOSService.TransactionResult result = QPOSService.TransactionResult.SELECT_APP_FAIL;
                transactionResult = result;
                rTable.put("errorInfo", result);
            } else if (uc.getCmdId() == 70) {
                transactionResult = QPOSService.TransactionResult.CAPK_FAIL;
            } else if (uc.getCmdId() == 71) {
                transactionResult = QPOSService.TransactionResult.FALLBACK;
            } else {
                if (uc.getCmdId() == 48) {
                    Tip.e("CmdId.CMDID_ICC_INIT_ERROR,48");
                } else if (uc.getCmdId() == 50) {
                    Tip.e("CmdId.CMDID_ICC_TRADE_ERROR,50");
                } else {
                    Tip.e("uc command id = " + uc.getCmdId());
                }
                lastError = QPOSService.Error.UNKNOWN;
            }
        }

        Tip.d("checkCmdId rf = " + rf);
        this.setTradeFlag(rf);
        return rf;
    }

    public void openAudio() {
        registerHeadsetReceiver();
    }

    public boolean syncOpenAudio() {
        return checkHeadsetAndRegister();
    }

    /**
     * Disconnects even when there is no context.
     */
    public void closeAudio() {
        disconnect("closeAudio");
        if (context == null) {
            return;
        }

        if (headsetReceiver != null) {
            // The field is nulled after unregistering so a second closeAudio does not unregister
            // again; Android throws IllegalArgumentException for a receiver that is not
            // registered.
            context.unregisterReceiver(headsetReceiver);
            this.headsetReceiver = null;
        }
    }

    @Override
    public boolean connectBluetoothDevice(int timeout, String blueTFAddress) {

        // This overload always enables auto pairing.
        resetDevice2();
        return connectBluetoothDevice2(true, timeout, blueTFAddress);
    }

    public boolean connectBT(String blueTFAddress) {
        resetDevice2();
        // Same as connectBluetoothDevice with auto pairing and a timeout of 30.
        return connectBluetoothDevice2(true, 30, blueTFAddress);
    }

    @Override
    public boolean connectBluetoothDevice(boolean isAutoPairing, int timeout,
                                          String blueTFAddress) {
        if (pos == null) {
            return true;
        }
        resetDevice2();
        return connectBluetoothDevice2(isAutoPairing, timeout, blueTFAddress);
    }

    @Override
    public boolean connectBluetoothDevice(boolean isAutoPairing, int timeout,
                                          int connectCount, String blueTFAddress) {
        if (pos == null) {
            return true;
        }
        resetDevice2();
        // Only this overload sets bluetoothReady and the connect count.
        bluetoothReady = true;

        pos.setConnectCount(connectCount);

        return connectBluetoothDevice2(isAutoPairing, timeout, blueTFAddress);

    }

    public void createRfcommSocketToServiceRecord(boolean state) {
        // The setting goes to the VPosBluetoothDevice singleton, and only when pos is of that
        // type.
        if (pos != null && pos instanceof VPosBluetoothDevice) {
            VPosBluetoothDevice.getInstance().setCreateRfcommSocket(state);
        }
    }

    public boolean syncConnectBluetooth(boolean isAutoPairing, int timeout, String blueTFAddress) {
        Tip.d("connectBT blueToothAddress: " + blueTFAddress);
        if (pos == null) {
            return true;
        }
        // Refused while a trade runs, so a connect cannot interleave with trade commands.
        if (this.isTradeFlag()) {
            onError(QPOSService.Error.DEVICE_BUSY);
            return false;
        }
        // The synchronous path always uses three connect attempts.
        pos.setConnectCount(3);
        pos.setAutoBond(isAutoPairing);
        pos.setBondTime(timeout);
        // Only the three Bluetooth device types can connect here; any other pos reports UNKNOWN.
        if (!(pos instanceof VPosBluetoothDevice) && !(pos instanceof VPosBluetooth_4mode)&& !(pos instanceof VPosBluetoothClassic)) {
            Tip.i("connectBT: is not VPosBluetooth");
            onError(QPOSService.Error.UNKNOWN);
            setTradeFlag(false);
            return false;
        }

        // A non-empty address replaces the stored one if it differs. A null or empty address is
        // stored as is and the call returns false without connecting.
        if (blueTFAddress != null && !"".equals(blueTFAddress)) {
            if (pos.getBluetoothAddress() != null
                    && !pos.getBluetoothAddress().equals("")) {
                if (!blueTFAddress.equals(pos.getBluetoothAddress())) {
                    Tip.w(">>>>>>>>>>>>>two buletooth");
                    pos.setBluetoothAddress(blueTFAddress);
                }
            } else {
                Tip.w("++++++++++++++++++++++++++");
                pos.setBluetoothAddress(blueTFAddress);
            }

            // The trade flag is held during the connect so other calls see the device as busy.
            this.setTradeFlag(true);
            boolean rf = true;
            try {
                Tip.d("connect bluetooth start");
                rf = connectPosWithRetry(1);
                Tip.d("connect bluetooth end");
                setTradeFlag(false);
                if (rf) {
                    setPosExistFlag(true);
                    openQpos();
                }
            } catch (Exception e) {
                onError(QPOSService.Error.UNKNOWN);
            }
            // The link is always closed afterwards, even after a successful openQpos, so the
            // result only says whether a connect worked.
            disconnect("syncConnectBluetooth");

            return rf;
        } else {
            pos.setBluetoothAddress(blueTFAddress);
            return false;
        }
    }


    public void disConnectBtPos() {
        // Id 32 goes to the device before the Bluetooth link is dropped. Through sendCommand2 the
        // reply wait is 10.
        sendCommand2(pos, 32, 5);
        disconnectBT();
    }


}
