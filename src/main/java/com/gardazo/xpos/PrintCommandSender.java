/*
 * Builds printer commands from hex-string parameters, sends them through Vpos, and turns the
 * replies into callbacks on the MPOSService. Image printing (printState "0x01") splits the image
 * hex into chunks that fit one command, then sends each chunk and checks its reply in turn. A
 * status query ("0x02") or settings update ("0x03") sends one short command instead. All paths
 * then share one decoder, which reads the last reply by its leading type byte: 1 for printer
 * state, 2 for plain status, 3 for flagged density, speed, temperature, voltage and state fields.
 */
package com.gardazo.xpos;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Constructed with the service that receives every result and error callback; doPrintInfo is the
 * one method that sends commands, and it reads each reply before sending the next command.
 */
public class PrintCommandSender {

    /**
     * Target of all outcomes: print, state, density, speed, temperature and voltage results, plus
     * onError when a chunk gets no reply.
     */
    private MPOSService posService;

    protected PrintCommandSender(MPOSService service) {
        this.posService = service;
    }

    /**
     * Every hex-string argument is concatenated into the payload as given, so each must already be
     * the exact hex for its field; only printState chooses the branch. Results come back only
     * through posService callbacks, and the method may return early after reporting a chunk
     * failure.
     */
    protected void doPrintInfo(Vpos pos, int timeout, String printState,
                               String width, String height, String imageData,
                               String printDensity, String printDensityLevel,
                               String printingSpeed, String printSpeedLevel,
                               String tempMarking, String tempValue,
                               String voltageMarking, String voltageValue,
                               String printOperationStatus, String printOperationStatusValue) {
        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        PosCommand cmd = null;
        PosResponse response = null;
        ArrayList<String> dataList = new ArrayList<>();
        dataList.clear();
        byte[] cmdBuffer = new byte[0];
        // With 2048, (2048 - 15) / 48 = 42 rows, so maxDataLength is 42 * 48 * 2 = 4032 hex
        // characters, or 2016 bytes of image per command.
        int maxDataLength = getMaxDataLength(2048);//Maximum imageData≤maxDataLength
        Tip.d("maxDataLength:" + maxDataLength);
        // rowHeight is the row count declared by every full chunk, 42 for the 2048 length.
        int rowHeight = getRowHeight(2048);
        Tip.d("rowHeight " + rowHeight);
        // height arrives as hex; it is decoded, raised by 50 and re-encoded, so a height of 100 is
        // sent as 150.
        height = Util.byteArray2Hex(Util.IntToHex2(Util.byteArrayToInt(Util.HexStringToByteArray(height)) + 50));
        Tip.d("data Height:" + height);

        if ("0x01".equals(printState)) {// Determine whether to print image instructions
            int allLength;
            allLength = imageData.length();
            Tip.d("allLength " + allLength);
            // Only data strictly longer than one chunk is split; exactly 4032 characters still go
            // out as one command in the else branch.
            if (allLength > maxDataLength) {
                // Example: 10000 hex characters give 2 full chunks and a remainder of 1936.
                int defaultLength = allLength / maxDataLength;
                int defaultLengthBye = allLength % maxDataLength;
                String paraValueStr;
                int posStart = 0;
                if (defaultLengthBye != 0) {// The imagedata data vs. maxdatalength is not 0, meaning that the last print continues to print the remaining data
                    // The condition amounts to defaultLength >= 0, so with a remainder the loop
                    // runs once more than the number of full chunks: for 10000 characters it emits
                    // 0..4032, 4032..8064 and finally 8064..10000.
                    for (; defaultLength > 0 || defaultLength == 0; defaultLength--) {
                        if (defaultLength == 0) {
                            // The tail chunk declares whatever height is left after each full
                            // chunk subtracted rowHeight, so the declared heights of all chunks
                            // add up to the adjusted total.
                            paraValueStr = "01" + width + height + imageData.substring(posStart, allLength);
                        } else {
                            String hexStrRowHeight = Util.byteArray2Hex(Util.IntToHex2(rowHeight));
                            Tip.d("data Height 2hexStrRowHeight" + hexStrRowHeight);

                            paraValueStr = "01" + width + hexStrRowHeight + imageData.substring(posStart, posStart + maxDataLength);
                            // The remaining height shrinks by one chunk's rows; starting from 150,
                            // two full chunks leave 108 and then 66 for the tail.
                            height = Util.byteArray2Hex(Util.IntToHex2(Util.byteArrayToInt(Util.HexStringToByteArray(height)) - rowHeight));
                        }
                        Tip.i("height =  " + height);
                        dataList.add(paraValueStr);
                        posStart = posStart + maxDataLength;
                    }
                } else {// The imageData length is a multiple of maxDataLength, so every chunk is full
                    // With no remainder, each of the defaultLength chunks is full; for example,
                    // 8064 characters give two chunks of 4032, each declaring rowHeight rows.
                    for (; defaultLength > 0; defaultLength--) {
                        String hexStrRowHeight = Util.byteArray2Hex(Util.IntToHex2(rowHeight));
                        paraValueStr = "01" + width + hexStrRowHeight + imageData.substring(posStart, posStart + maxDataLength);
                        height = Util.byteArray2Hex(Util.IntToHex2(Util.byteArrayToInt(Util.HexStringToByteArray(height)) - rowHeight));
                        Tip.i("height =  " + height);
                        dataList.add(paraValueStr);
                        posStart = posStart + maxDataLength;
                    }
                }
                Tip.i("dataSize:" + dataList.size());
                if (dataList.size() > 0) {
                    for (int k = 0; k < dataList.size(); k++) {
                        paraValueStr = dataList.get(k);
                        cmdBuffer = Util.HexStringToByteArray(paraValueStr.trim());
                        // Command 32/13 carries every printer request here; a chunk payload is the
                        // 01 marker, width, the chunk's row count and its image hex.
                        cmd = new PosCommand(32, 13, timeout, cmdBuffer);
                        pos.sendCommand(cmd);
                        // Each chunk's reply is read before the next chunk is sent, so chunks
                        // reach the device strictly in order.
                        response = pos.receiveResponse(5);
                        if (response != null) {
                            if (response.getResultCode() != 0) {
                                // A non-zero result code stops the remaining chunks and reports
                                // failure. The shared response check below is never reached.
                                this.posService.onQposReturnPrintResult(false, null);
                                return;
                            }
                            int offset = 0;
                            // The reply layout matches the shared decoder below: a type byte, then
                            // a status byte, then for type 1 the printer state.
                            int type = response.getByte(offset++);
                            if(type == 1){
                                String status = Util.byteArray2Hex(response.getBytes(offset++, 1));
                                if (!"00".equals(status)) {
                                    this.posService.onQposReturnPrintResult(false, null);
                                    return;
                                }else{
                                    String printStateValue = Util.byteArray2Hex(response.getBytes(offset, 1));
                                    // State 02 ends the job at once with NoPaper through the state
                                    // callback rather than the print result, so no further chunks
                                    // are sent.
                                    if ("02".equals(printStateValue)) {
                                        this.posService.onQposReturnPrintStateResult(true, "NoPaper");
                                        return;
                                    }
                                }
                            }
                        } else {
                            // A missing reply reports UNKNOWN but does not leave the loop; later
                            // chunks are still sent.
                            this.posService.onError(QPOSService.Error.UNKNOWN);
                        }
                    }
                }
            } else {
                Tip.i("ddd paraValueStr :else imageData:" + imageData);
                // Small image: one command carries the full adjusted height and all of the image
                // hex.
                String paraValueStr = "01" + width + height + imageData;
                cmdBuffer = Util.HexStringToByteArray(paraValueStr.trim());
                cmd = new PosCommand(32, 13, timeout, cmdBuffer);
                pos.sendCommand(cmd);
                response = pos.receiveResponse(10);
            }
        } else {
            // Determine whether to query the printer status instruction
            if ("0x02".equals(printState)) {
                // A status query sends only the 02 marker byte as its payload.
                String paraValueStr = "02";
                cmdBuffer = Util.HexStringToByteArray(paraValueStr.trim());
            }
            /**
             * Set the printer indicator instruction
             * */
            if ("0x03".equals(printState)) {
                // Each setting is appended as marker plus value only when both strings are
                // non-empty, so omitted settings add no bytes. The order density, speed,
                // temperature, voltage, state is the same order in which the type 3 decoder reads
                // fields.
                String printStateValue = "03";// Set printer indicator instruction
                if (!TextUtils.isEmpty(printDensity) && !TextUtils.isEmpty(printDensityLevel)) {
                    printStateValue += printDensity + printDensityLevel;
                    Tip.i("ddd DoPrintInfo===printStateValue " + printStateValue);
                }
                if (!TextUtils.isEmpty(printingSpeed) && !TextUtils.isEmpty(printSpeedLevel)) {
                    printStateValue += printingSpeed + printSpeedLevel;
                    Tip.i("ddd DoPrintInfo===printSpeedLevel " + printStateValue);
                }
                if (!TextUtils.isEmpty(tempMarking) && !TextUtils.isEmpty(tempValue)) {
                    printStateValue += tempMarking + tempValue;
                }
                if (!TextUtils.isEmpty(voltageMarking) && !TextUtils.isEmpty(voltageValue)) {
                    printStateValue += voltageMarking + voltageValue;
                }
                if (!TextUtils.isEmpty(printOperationStatus) && !TextUtils.isEmpty(printOperationStatusValue)) {
                    printStateValue += printOperationStatus + printOperationStatusValue;
                }
                cmdBuffer = Util.HexStringToByteArray(printStateValue.trim());
            }
            cmd = new PosCommand(32, 13, timeout, cmdBuffer);
            pos.sendCommand(cmd);
            response = pos.receiveResponse(10);
        }
        // After any branch, response holds the last reply read; if checkCmdId rejects it, this
        // method makes no further callback.
        boolean isSuccess = posService.checkCmdId(response);
        Tip.i("ddd DoPrintInfo is false === " + isSuccess);
        if (!isSuccess) {
            return;
        }
        byte[] allBytes = response.getAllBytes();
        String allBytesStr = Util.byteArray2Hex(allBytes);
        Tip.i("ddd DoPrintInfo allBytes === " + allBytesStr);
        if (response != null && response.getResultCode() == 0) {
            int offset = 0;
            // The first reply byte selects the layout: 1 is a state report, 2 a plain status, 3 a
            // settings report; any other type produces no callback.
            int type = response.getByte(offset++);
            if (type == 1) {
                String status = Util.byteArray2Hex(response.getBytes(offset++, 1));
                if ("00".equals(status)) {
                    String printStateValue = Util.byteArray2Hex(response.getBytes(offset, 1));
                    String result = null;
                    // Codes other than 00-03 and FF leave result null, which is still reported as
                    // success.
                    if ("00".equals(printStateValue)) {
                        result = "Normal";
                    } else if ("01".equals(printStateValue)) {
                        result = "Printing";
                    } else if ("02".equals(printStateValue)) {
                        result = "NoPaper";
                    } else if ("03".equals(printStateValue)) {
                        result = "Overheated";
                    } else if ("FF".equals(printStateValue)) {
                        result = "Undefined";
                    }
                    this.posService.onQposReturnPrintResult(true, result);
                    Tip.d("printStateValue: "+printStateValue);
                } else {
                    this.posService.onQposReturnPrintResult(false, null);
                }
            } else if (type == 2) {
                // Type 2 reads its status at offset without advancing, because nothing follows it.
                String status = Util.byteArray2Hex(response.getBytes(offset, 1));
                if (status.equals("00")) {
                    this.posService.onQposReturnPrintResult(true, null);
                } else {
                    this.posService.onQposReturnPrintResult(false, null);
                }
            } else if (type == 3) {
                String status = Util.byteArray2Hex(response.getBytes(offset++, 1));
                if ("00".equals(status)) {
                    // Each type 3 field is a flag byte followed by its value: flag 00 skips the
                    // value byte, 01 reads and reports it, 02 skips it and reports that the
                    // setting succeeded.
                    String printDensityFlag = Util.byteArray2Hex(response.getBytes(offset++, 1));
                    if ("00".equals(printDensityFlag)) {
                        offset++;
                    } else if ("01".equals(printDensityFlag)) {
                        String printDensityValue = Util.byteArray2Hex(response.getBytes(offset++, 1));
                        Tip.i("ddd DoPrintInfo3 printDensityFlag === " + printDensityFlag + "---" + printDensityValue);
                        this.posService.onQposReturnPrintDensityResult(true, printDensityValue);
                    } else if ("02".equals(printDensityFlag)) {
                        offset++;
                        String printDensityValue = "Set print density level success";
                        this.posService.onQposReturnPrintDensityResult(true, printDensityValue);
                    }
                    String printSpeedFlag = Util.byteArray2Hex(response.getBytes(offset++, 1));
                    if ("00".equals(printSpeedFlag)) {
                        offset++;
                    } else if ("01".equals(printSpeedFlag)) {
                        String printSpeedValue = Util.byteArray2Hex(response.getBytes(offset++, 1));
                        Tip.i("ddd DoPrintInfo3 printSpeedFlag === " + printSpeedFlag + "---" + printSpeedValue);
                        this.posService.onQposReturnPrintSpeedResult(true, printSpeedValue);
                    } else if ("02".equals(printSpeedFlag)) {
                        offset++;
                        String printSpeedValue = "Set print speed level success";
                        this.posService.onQposReturnPrintSpeedResult(true, printSpeedValue);
                    }
                    // Temperature has two value bytes: a sign byte (00 plus, 01 minus) and a
                    // magnitude, so 00 1E is reported as "+30".
                    String printTempFlag = Util.byteArray2Hex(response.getBytes(offset++, 1));
                    if ("00".equals(printTempFlag)) {
                        offset++;
                        offset++;
                    } else if ("01".equals(printTempFlag)) {
                        String printTempSymbol = Util.byteArray2Hex(response.getBytes(offset++, 1));
                        String printTempValue = Util.byteArray2Hex(response.getBytes(offset++, 1));
                        Tip.i("ddd DoPrintInfo3 printTempFlag === " + printTempFlag + "---" + printTempSymbol + "---" + printTempValue);
                        if ("00".equals(printTempSymbol)) {
                            String temperatureResult = "+" + hexToInt(printTempValue);
                            this.posService.onQposReturnPrintTemperatureResult(true, temperatureResult);
                        } else if ("01".equals(printTempSymbol)) {
                            String temperatureResult = "-" + hexToInt(printTempValue);
                            this.posService.onQposReturnPrintTemperatureResult(true, temperatureResult);
                        }
                    }
                    // The two voltage bytes are read without advancing, and the offset += 2 below
                    // skips them whatever the flag; for example, 0E10 is reported as 3600mv.
                    String printVoltageFlg = Util.byteArray2Hex(response.getBytes(offset++, 1));
                    if ("00".equals(printVoltageFlg)) {
                    } else if ("01".equals(printVoltageFlg)) {
                        String printVoltageValue = Util.byteArray2Hex(response.getBytes(offset, 2));
                        Tip.i("ddd DoPrintInfo3 printVoltageFlg === " + printVoltageFlg + "---" + printVoltageValue);
                        int printVoltageValueInt = hexToInt(printVoltageValue);
                        this.posService.onQposReturnPrintVoltageResult(true, printVoltageValueInt + "mv");
                    }
                    offset += 2;
                    // Printer state is the last field; its text differs slightly from the type 1
                    // mapping, and any unknown code becomes Undefined.
                    String printStateFlg = Util.byteArray2Hex(response.getBytes(offset++, 1));
                    if ("00".equals(printStateFlg)) {// default value
                    } else if ("01".equals(printStateFlg)) {
                        String printStateValue = Util.byteArray2Hex(response.getBytes(offset, 1));
                        String stateValue;
                        if (printStateValue.equals("00")) {
                            stateValue = "Normal";
                        } else if (printStateValue.equals("01")) {
                            stateValue = "Printing";
                        } else if (printStateValue.equals("02")) {
                            stateValue = "No paper";
                        } else if (printStateValue.equals("03")) {
                            stateValue = "Overheating";
                        } else {
                            stateValue = "Undefined";
                        }
                        Tip.i("ddd DoPrintInfo3 printStateFlg === " + printStateFlg + "---" + printStateValue);
                        this.posService.onQposReturnPrintStateResult(true, stateValue);
                    }
                } else {
                    // A non-zero type 3 status reports a general print failure rather than a
                    // failure for one setting.
                    hashtable.put("code", "false");
                    this.posService.onQposReturnPrintResult(false, null);
                }
            }

        }
    }

    /**
     * Counts the whole 48-byte rows that fit after subtracting 15: (2048 - 15) / 48 = 42, with
     * integer division dropping the remaining 17.
     */
    private int getRowHeight(int length) {
        return ((length - 15) / 48);
    }

    /**
     * Maximum hex length of image data sent in one command: whole rows of 48 bytes,
     * two hex characters per byte.
     */
    private int getMaxDataLength(int length) {
        // Uses the same row count as getRowHeight, so each full chunk's declared rows match its
        // data: 42 rows * 48 bytes * 2 hex characters = 4032.
        int rowHeight = ((length - 15) / 48);
        return rowHeight * 48 * 2;
    }

    /**
     * Accumulates base-16 digits left to right: for "0E10" the running value is 0, 14, 225, 3600.
     * Callers pass one or two bytes, at most FFFF = 65535, so the int cannot overflow.
     */
    private int hexToInt(String hex) {
        int outcome = 0;
        for (int i = 0; i < hex.length(); i++) {
            char hexChar = hex.charAt(i);
            outcome = outcome * 16 + hexCharToInt(hexChar);
        }
        return outcome;
    }

    /**
     * Only uppercase A-F map to 10-15; every other character is taken as c - '0', which gives the
     * right value for decimal digits.
     */
    private int hexCharToInt(char c) {
        if (c >= 'A' && c <= 'F')
            return (10 + (c - 'A'));
        else
            return (c - '0');
    }

}
