/*
 * Starts a card transaction as a Runnable that captures every start parameter when built and does
 * its work in run. After an isReady check, it either hands a Hashtable of the non-null parameters
 * and selected options to the external device, or builds a byte payload and sends it as one
 * DataFrame over the controller's own link. On both paths, any pending transaction type, amount,
 * cashback and currency held in static DeviceController fields are read and then reset. An invalid
 * transaction type or a failed send is reported through reportError, and run then returns.
 */
package com.bbpos.bb03z;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class JClosure121 implements Runnable{
private DeviceController deviceController;

private final DeviceTypes.StartMode startMode;
private final DeviceTypes.CheckCardMode checkCardMode;
private final String terminalTime;
private final String checkCardTimeout;
private final String setAmountTimeout;
private final String selectApplicationTimeout;
private final String finalConfirmTimeout;
private final String onlineProcessTimeout;
private final String pinEntryTimeout;
private final String orderId;
private final String randomNumber;
private final Object enableDisplayText;
/**
 * Read only on the external-device path, where it must be non-null because containsKey is called
 * on it; only the nine keys checked in run are forwarded and any others are ignored.
 */
private final Hashtable options;
/**
 * Null selects the short frame with code -122 in every firmware tier; non-null selects code -121
 * in every tier except the lowest, which always sends -122.
 */
private final byte[] data;
/**
 * Each of the five words is sent as two bytes, high byte first, and only the sign of firstWord
 * decides whether any are sent: a negative firstWord drops all ten bytes, and bits above 16 are
 * lost.
 */
private final int firstWord;
private final int secondWord;
private final int thirdWord;
private final int fourthWord;
private final int fifthWord;

    /**
     * Stores the arguments unchanged with no validation, so null or out-of-range values only
     * matter once run reaches the branch that reads them.
     */
    JClosure121(DeviceController paramDeviceController, DeviceTypes.StartMode startModeParam, DeviceTypes.CheckCardMode checkCardModeParam, String terminalTimeParam, String checkCardTimeoutParam, String setAmountTimeoutParam, String selectApplicationTimeoutParam, String finalConfirmTimeoutParam, String onlineProcessTimeoutParam, String pinEntryTimeoutParam, String orderIdParam, String randomNumberParam, Object enableDisplayTextParam, Hashtable optionsParam, byte[] dataParam, int firstWordParam, int secondWordParam, int thirdWordParam, int fourthWordParam, int fifthWordParam){
    	deviceController = paramDeviceController;
    	startMode = startModeParam;
    	checkCardMode = checkCardModeParam;
    	terminalTime = terminalTimeParam;
    	checkCardTimeout = checkCardTimeoutParam;
    	setAmountTimeout = setAmountTimeoutParam;
    	selectApplicationTimeout = selectApplicationTimeoutParam;
    	finalConfirmTimeout = finalConfirmTimeoutParam;
    	onlineProcessTimeout = onlineProcessTimeoutParam;
    	pinEntryTimeout = pinEntryTimeoutParam;
    	orderId = orderIdParam;
    	randomNumber = randomNumberParam;
    	enableDisplayText = enableDisplayTextParam;
    	options = optionsParam;
    	data = dataParam;
    	firstWord = firstWordParam;
    	secondWord = secondWordParam;
    	thirdWord = thirdWordParam;
    	fourthWord = fourthWordParam;
    	fifthWord = fifthWordParam;
    }
    
    /**
     * When the controller is not ready, run returns silently without reporting any error.
     */
    public final void run(){
        if (!this.deviceController.isReady()) {
            return;
        }
        if (DeviceController.useExternalDevice) {
            // Every value is null-checked before it is put, because Hashtable throws
            // NullPointerException on a null value.
            Hashtable startHashtable = new Hashtable();
            com.bbpos.bbdevice001.enums.EmvOption emvOption;
            // A conversion that returns null leaves its key out, so the external device sees that
            // option as absent.
            if ((emvOption = TypeConverter.toEmvOption(this.startMode)) != null) {
                startHashtable.put("emvOption", emvOption);
            }
            com.bbpos.bbdevice001.enums.CheckCardMode cardMode;
            if ((cardMode = TypeConverter.toCheckCardMode(this.checkCardMode)) != null) {
                startHashtable.put("checkCardMode", cardMode);
            }
            if (this.terminalTime != null) {
                startHashtable.put("terminalTime", this.terminalTime);
            }
            if (this.checkCardTimeout != null) {
                startHashtable.put("checkCardTimeout", this.checkCardTimeout);
            }
            if (this.setAmountTimeout != null) {
                startHashtable.put("setAmountTimeout", this.setAmountTimeout);
            }
            if (this.selectApplicationTimeout != null) {
                startHashtable.put("selectApplicationTimeout", this.selectApplicationTimeout);
            }
            if (this.finalConfirmTimeout != null) {
                startHashtable.put("finalConfirmTimeout", this.finalConfirmTimeout);
            }
            if (this.onlineProcessTimeout != null) {
                startHashtable.put("onlineProcessTimeout", this.onlineProcessTimeout);
            }
            if (this.pinEntryTimeout != null) {
                startHashtable.put("pinEntryTimeout", this.pinEntryTimeout);
            }
            if (this.orderId != null) {
                // The map key is orderID with a capital D, not the field's spelling.
                startHashtable.put("orderID", this.orderId);
            }
            if (this.randomNumber != null) {
                startHashtable.put("randomNumber", this.randomNumber);
            }
            if (this.enableDisplayText != null) {
                startHashtable.put("enableDisplayText", this.enableDisplayText);
            }
            // A pending transaction is forwarded only when its type converts, and the amount,
            // cashback and currency are taken from static DeviceController fields along with it.
            if (DeviceController.transactionType != null) {
                com.bbpos.bbdevice001.enums.TransactionType type;
                if ((type = TypeConverter.toTransactionType(DeviceController.transactionType)) != null) {
                    startHashtable.put("transactionType", type);
                    startHashtable.put("currencyCode", DeviceController.currencyCode);
                    startHashtable.put("amount", DeviceController.amount);
                    startHashtable.put("cashbackAmount", DeviceController.cashbackAmount);
                    // The shared pending fields are reset once copied and before startTransaction
                    // is called, so a later start without a new amount sends amount "0" and an
                    // empty currency.
                    DeviceController.amount = "0";
                    DeviceController.cashbackAmount = "0";
                    DeviceController.access$5800(null);
                    DeviceController.currencyCode = "";
                } else {
                    // An unconvertible type aborts the whole start with INPUT_INVALID, and the
                    // pending amount fields are left as they were.
                    this.deviceController.reportError(DeviceTypes.DeviceError.INPUT_INVALID, "");
                    return;
                }
            }
            // Each option is copied under the same key only if present, so absent keys are not
            // sent at all.
            if (this.options.containsKey("encOnlineMessageTags")) {
                startHashtable.put("encOnlineMessageTags", this.options.get("encOnlineMessageTags"));
            }
            if (this.options.containsKey("encBatchDataTags")) {
                startHashtable.put("encBatchDataTags", this.options.get("encBatchDataTags"));
            }
            if (this.options.containsKey("encReversalDataTags")) {
                startHashtable.put("encReversalDataTags", this.options.get("encReversalDataTags"));
            }
            if (this.options.containsKey("encPinKey")) {
                startHashtable.put("encPinKey", this.options.get("encPinKey"));
            }
            if (this.options.containsKey("encDataKey")) {
                startHashtable.put("encDataKey", this.options.get("encDataKey"));
            }
            if (this.options.containsKey("encMacKey")) {
                startHashtable.put("encMacKey", this.options.get("encMacKey"));
            }
            if (this.options.containsKey("data")) {
                startHashtable.put("data", this.options.get("data"));
            }
            if (this.options.containsKey("agnosInitTransactionParameter")) {
                startHashtable.put("agnosInitTransactionParameter", this.options.get("agnosInitTransactionParameter"));
            }
            if (this.options.containsKey("disableQuickChip")) {
                startHashtable.put("disableQuickChip", this.options.get("disableQuickChip"));
            }
            // Hands the finished table to the external device and returns; there is no sendSuccess
            // check on this path.
            DeviceController.externalDevice.startTransaction(startHashtable);
            return;
        } else {
            // The response handler is reset before any frame is built, even when the UNKNOWN
            // branch later sends nothing.
            DeviceController.responseHandler.reset();
            ByteArrayOutputStream startTransactionData = new ByteArrayOutputStream();
            // Every payload starts with these two bytes: SUB_COMMAND, then 0 for StartMode.START
            // or 1 for any other mode, including null.
            startTransactionData.write(AudioConfig.SUB_COMMAND);
            
            if (this.startMode == DeviceTypes.StartMode.START) {
                startTransactionData.write(0);
            } else {
                startTransactionData.write(1);
            }
            
            boolean sendSuccess;
            // The frame layout depends on the firmware version
            if (DeviceController.access$7300(DeviceController.firmwareVersion, FrameEncoder.hexToBytes("070963")) < 0) {
            	// Lowest tier: access$7400 gets data, and the frame carries only the two header
            	// bytes, whatever data, words, order ID or random number were given; pending
            	// amounts are not read here.
            	DeviceController.access$7400(this.data);
                sendSuccess = DeviceController.sendFrame(new DataFrame((byte) -122, startTransactionData.toByteArray()));
            } else if (DeviceController.access$7300(DeviceController.firmwareVersion, FrameEncoder.hexToBytes("070963")) >= 0 && DeviceController.access$7300(DeviceController.firmwareVersion, FrameEncoder.hexToBytes("070B61")) < 0) {
                if (this.data == null) {
                    sendSuccess = DeviceController.sendFrame(new DataFrame((byte) -122, startTransactionData.toByteArray()));
                } else {
                    // Data follows the header, then a flag byte: 1 followed by getTransactionBytes
                    // when a transaction type is pending, otherwise 0.
                    startTransactionData.write(this.data, 0, this.data.length);
                    if (DeviceController.transactionType != null) {
                        startTransactionData.write(1);
                        byte[] bytes = DeviceController.getTransactionBytes();
                        startTransactionData.write(bytes, 0, bytes.length);
                        // As on the external path, the pending amount, cashback and currency are
                        // reset after their bytes are taken, and access$6100 is called with false.
                        DeviceController.amount = "0";
                        DeviceController.cashbackAmount = "0";
                        DeviceController.access$5800(null);
                        DeviceController.currencyCode = "";
                        DeviceController.access$6100(false);
                    } else {
                        startTransactionData.write(0);
                    }
                    sendSuccess = DeviceController.sendFrame(new DataFrame((byte) -121, startTransactionData.toByteArray()));
                }
            } else if (DeviceController.access$7300(DeviceController.firmwareVersion, FrameEncoder.hexToBytes("070B61")) >= 0 && DeviceController.access$7300(DeviceController.firmwareVersion, FrameEncoder.hexToBytes("070B63")) < 0) {
                if (this.data == null) {
                	DeviceController.access$7400(this.data);
                    sendSuccess = DeviceController.sendFrame(new DataFrame((byte) -122, startTransactionData.toByteArray()));
                } else {
                    startTransactionData.write(this.data, 0, this.data.length);
                    if (DeviceController.transactionType != null) {
                        startTransactionData.write(1);
                        byte[] bytes = DeviceController.getTransactionBytes();
                        startTransactionData.write(bytes, 0, bytes.length);
                        DeviceController.amount = "0";
                        DeviceController.cashbackAmount = "0";
                        DeviceController.access$5800(null);
                        DeviceController.currencyCode = "";
                        DeviceController.access$6100(false);
                    } else {
                        startTransactionData.write(0);
                    }
                    if (this.firstWord >= 0) {
                        // Each word is split big-endian; for example, firstWord 0x1234 writes 0x12
                        // and then 0x34.
                        startTransactionData.write((byte) (this.firstWord >> 8 & 0xff));
                        startTransactionData.write((byte) (this.firstWord & 0xff));
                        startTransactionData.write((byte) (this.secondWord >> 8 & 0xff));
                        startTransactionData.write((byte) (this.secondWord & 0xff));
                        startTransactionData.write((byte) (this.thirdWord >> 8 & 0xff));
                        startTransactionData.write((byte) (this.thirdWord & 0xff));
                        startTransactionData.write((byte) (this.fourthWord >> 8 & 0xff));
                        startTransactionData.write((byte) (this.fourthWord & 0xff));
                        startTransactionData.write((byte) (this.fifthWord >> 8 & 0xff));
                        startTransactionData.write((byte) (this.fifthWord & 0xff));
                    }
                    sendSuccess = DeviceController.sendFrame(new DataFrame((byte) -121, startTransactionData.toByteArray()));
                }
            } else if (DeviceController.access$7300(DeviceController.firmwareVersion, FrameEncoder.hexToBytes("070B63")) >= 0) {
                if (this.data == null) {
                	DeviceController.access$7400(this.data);
                    // With data null, the words follow the header directly; for example, START
                    // with firstWord -1 and both orderId and randomNumber null gives SUB_COMMAND,
                    // 0, 0, 0, four bytes in all.
                    if (this.firstWord >= 0) {
                        startTransactionData.write((byte) (this.firstWord >> 8 & 0xff));
                        startTransactionData.write((byte) (this.firstWord & 0xff));
                        startTransactionData.write((byte) (this.secondWord >> 8 & 0xff));
                        startTransactionData.write((byte) (this.secondWord & 0xff));
                        startTransactionData.write((byte) (this.thirdWord >> 8 & 0xff));
                        startTransactionData.write((byte) (this.thirdWord & 0xff));
                        startTransactionData.write((byte) (this.fourthWord >> 8 & 0xff));
                        startTransactionData.write((byte) (this.fourthWord & 0xff));
                        startTransactionData.write((byte) (this.fifthWord >> 8 & 0xff));
                        startTransactionData.write((byte) (this.fifthWord & 0xff));
                    }
                    if (this.orderId != null) {
                        byte[] orderIdByte = FrameEncoder.hexToBytes(this.orderId);
                        // The length prefix is a single byte, so this field fits lengths up to
                        // 255.
                        startTransactionData.write(orderIdByte.length);
                        startTransactionData.write(orderIdByte, 0, orderIdByte.length);
                    } else {
                        startTransactionData.write(0);
                    }
                    if (this.randomNumber != null) {
                        byte[] bytes = FrameEncoder.hexToBytes(this.randomNumber);
                        startTransactionData.write(bytes.length);
                        startTransactionData.write(bytes, 0, bytes.length);
                    } else {
                        startTransactionData.write(0);
                    }
                    sendSuccess = DeviceController.sendFrame(new DataFrame((byte) -122, startTransactionData.toByteArray()));
                } else {
                    startTransactionData.write(this.data, 0, this.data.length);
                    if (DeviceController.transactionType != null) {
                        startTransactionData.write(1);
                        byte[] bytes = DeviceController.getTransactionBytes();
                        startTransactionData.write(bytes, 0, bytes.length);
                        DeviceController.amount = "0";
                        DeviceController.cashbackAmount = "0";
                        DeviceController.access$5800(null);
                        DeviceController.currencyCode = "";
                        DeviceController.access$6100(false);
                    } else {
                        startTransactionData.write(0);
                    }
                    // Only this tier writes this extra 0 byte between the transaction block and
                    // the words; removing it would shift every later field.
                    startTransactionData.write(0);
                    if (this.firstWord >= 0) {
                        startTransactionData.write((byte) (this.firstWord >> 8 & 0xff));
                        startTransactionData.write((byte) (this.firstWord & 0xff));
                        startTransactionData.write((byte) (this.secondWord >> 8 & 0xff));
                        startTransactionData.write((byte) (this.secondWord & 0xff));
                        startTransactionData.write((byte) (this.thirdWord >> 8 & 0xff));
                        startTransactionData.write((byte) (this.thirdWord & 0xff));
                        startTransactionData.write((byte) (this.fourthWord >> 8 & 0xff));
                        startTransactionData.write((byte) (this.fourthWord & 0xff));
                        startTransactionData.write((byte) (this.fifthWord >> 8 & 0xff));
                        startTransactionData.write((byte) (this.fifthWord & 0xff));
                    }
                    if (this.orderId != null) {
                        byte[] orderIdByte = FrameEncoder.hexToBytes(this.orderId);
                        startTransactionData.write(orderIdByte.length);
                        startTransactionData.write(orderIdByte, 0, orderIdByte.length);
                    } else {
                        startTransactionData.write(0);
                    }
                    if (this.randomNumber != null) {
                        byte[] bytes = FrameEncoder.hexToBytes(this.randomNumber);
                        startTransactionData.write(bytes.length);
                        startTransactionData.write(bytes, 0, bytes.length);
                    } else {
                        startTransactionData.write(0);
                    }
                    sendSuccess = DeviceController.sendFrame(new DataFrame((byte) -121, startTransactionData.toByteArray()));
                }
            } else {
                // Reached only when none of the tier comparisons hold, and no frame is sent.
                this.deviceController.reportError(DeviceTypes.DeviceError.UNKNOWN, "");
                return;
            }
            
            // A false result from sendFrame is reported as DEVICE_BUSY; on success run simply
            // returns.
            if (!sendSuccess) {
                this.deviceController.reportError(DeviceTypes.DeviceError.DEVICE_BUSY, "");
                return;
            }
        }
    }
}
