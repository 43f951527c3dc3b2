/*
 * Drives the terminal's printer through the command pair 0x20/0x0D and turns the reply into a
 * string map for QPOSService.onQposPrintOperateResult. doPrintInfo picks the payload by
 * printState: 0x01 prints a hex image, split over several frames when it is long; 0x02 sends a
 * bare 02; 0x03 sends 03 followed by optional marker/value pairs for density, speed, temperature,
 * voltage and status. Once a reply passes checkResponse, its first byte selects the layout to
 * decode. hexToInt and hexDigitValue turn hex fields into numbers.
 */
package com.gardazo.xpos;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Hashtable;

public class PrintHandler {
    
    private QPOSService service;
    
    protected PrintHandler(QPOSService service) {
        this.service = service;
    }
    
    /**
     * Apart from printState, which is compared with the literals "0x01", "0x02" and "0x03", the
     * string arguments are hex text pasted into the payload. Width and height form the image
     * header.
     */
    protected void doPrintInfo(
            Vpos pos,
            int timeout,
            String printState,
            String width,
            String height,
            String imageData,
            String printDensity,
            String printDensityLevel,
            String printingSpeed,
            String printSpeedLevel,
            String tempMarking,
            String tempValue,
            String voltageMarking,
            String voltageValue,
            String printOperationStatus,
            String printOperationStatusValue
    ) {
        Hashtable<String, String> hashtable = new Hashtable<>();
        CommandFrame frame = null;
        Response response = null;
        String paraValueStr;
        ArrayList<String> dataList = new ArrayList<String>();
        dataList.clear();
        
        byte[] paras = new byte[0];
        // The limit counts hex characters of imageData, so a full chunk carries 3936 characters,
        // which is 1968 bytes after conversion.
        int maxDataLength = 3936;
        // Height is parsed as hex, raised by 50 and written back as hex. This runs for every
        // printState, not only for images.
        height = HexUtils.byteArray2Hex(HexUtils.intToBytes(HexUtils.bytesToInt(HexUtils.hexToBytes(height)) + 50));

        if ("0x01".equals(printState)) {
            //printing image
            int allLength = imageData.length();
            Logger.debug("ddd paraValueStr :imageData length:" + allLength + "imageData:" + imageData);
            
            //单条指令最大长度为3936
            if (allLength > maxDataLength) {
                String imageDataStr;
                // Example: 10000 characters gives chunkCount 2 and remainder 2128, so three frames
                // go out: two full chunks and a 2128-character tail.
                int chunkCount = allLength / maxDataLength;
                int remainder = allLength % maxDataLength;
                int index = 0;
                
                if (remainder != 0) {
                    // The count runs down to 0 inclusive, so this loop sends chunkCount + 1
                    // frames; the condition amounts to chunkCount >= 0.
                    for (; chunkCount > 0 || chunkCount == 0; chunkCount--) {
                        if (chunkCount == 0) {
                            // The tail carries the height left after the decrements; in the
                            // 10000-character example that is height + 50 - 82.
                            imageDataStr = "01" + width + height + imageData.substring(index, allLength);
                        } else {
                            // Full chunks carry the fixed height field 0029, which is 41 in hex,
                            // and the running height drops by the same 41, so the last frame's
                            // header holds what remains.
                            imageDataStr = "01" + width + "0029" + imageData.substring(index, index + maxDataLength);
                            height = HexUtils.byteArray2Hex(HexUtils.intToBytes(HexUtils.bytesToInt(HexUtils.hexToBytes(height)) - 41));
                        }
                        Logger.debug("height =  " + height);
                        dataList.add(imageDataStr);
                        index += maxDataLength;
                    }
                } else {
                    // With no remainder, the last full chunk (chunkCount 1) takes the remaining
                    // height. For example, 7872 characters gives two frames: the first with 0029,
                    // the second with height + 50 - 41.
                    for (; chunkCount > 0; chunkCount--) {
                        if (chunkCount == 1) {
                            imageDataStr = "01" + width + height + imageData.substring(index, index + maxDataLength);
                        } else {
                            imageDataStr = "01" + width + "0029" + imageData.substring(index, index + maxDataLength);
                            height = HexUtils.byteArray2Hex(HexUtils.intToBytes(HexUtils.bytesToInt(HexUtils.hexToBytes(height)) - 41));
                        }
                        Logger.debug("height =  " + height);
                        dataList.add(imageDataStr);
                        index += maxDataLength;
                    }
                }
                
                // When every chunk succeeds, response holds the reply to the last chunk, and that
                // is the reply decoded below.
                Logger.debug("dataSize:" + dataList.size());
                //push data 和 print
                if (dataList.size() > 0) {
                    // Chunks go out in order. The first non-zero status stops the rest and reports
                    // failure.
                    for (int k = 0; k < dataList.size(); k++) {
                        paraValueStr = dataList.get(k);
                        paras = HexUtils.hexToBytes(paraValueStr.trim());
                        // Each frame carries the caller's timeout, but the reply wait is a fixed
                        // 10.
                        frame = new CommandFrame(0x20, 0x0D, timeout, paras);
                        pos.sendCommand(frame);
                        response = pos.receiveResponse(10);
                        if (response.getStatusCode() != 0) {
                            hashtable.put("code", "false");
                            service.onQposPrintOperateResult(hashtable);
                            return;
                        }
                    }
                }
            } else {
                //小于3936
                Logger.debug("ddd paraValueStr :else imageData:" + imageData);
                // A short image fits in one frame that carries the full adjusted height.
                paraValueStr = "01" + width + height + imageData;
                paras = HexUtils.hexToBytes(paraValueStr.trim());
                frame = new CommandFrame(0x20, 0x0D, timeout, paras);
                pos.sendCommand(frame);
                response = pos.receiveResponse(10);
            }
        }else {
            if ("0x02".equals(printState)) {
                paraValueStr = "02";
                paras = HexUtils.hexToBytes(paraValueStr.trim()); // convert to byte array
            }
            //其他指令
            if ("0x03".equals(printState)) {
                String printStateValue = "03";
                // A pair is appended only when both its marker and its value are non-empty, always
                // in the order density, speed, temperature, voltage, status. With none given, the
                // payload is the single byte 03.
                if (!TextUtils.isEmpty(printDensity) && !TextUtils.isEmpty(printDensityLevel)) {
                    printStateValue = printStateValue + printDensity + printDensityLevel;
                    Logger.debug("ddd DoPrintInfo===printStateValue " +printStateValue);
                }
                if (!TextUtils.isEmpty(printingSpeed) && !TextUtils.isEmpty(printSpeedLevel)) {
                    printStateValue = printStateValue + printingSpeed + printSpeedLevel;
                    Logger.debug("ddd DoPrintInfo===printSpeedLevel " +printStateValue);
                    
                }
                if (!TextUtils.isEmpty(tempMarking) && !TextUtils.isEmpty(tempValue)) {
                    printStateValue = printStateValue + tempMarking + tempValue;
                }
                if (!TextUtils.isEmpty(voltageMarking) && !TextUtils.isEmpty(voltageValue)) {
                    printStateValue = printStateValue + voltageMarking + voltageValue;
                }
                if (!TextUtils.isEmpty(printOperationStatus) && !TextUtils.isEmpty(printOperationStatusValue)) {
                    printStateValue = printStateValue + printOperationStatus + printOperationStatusValue;
                }
                paras = HexUtils.hexToBytes(printStateValue.trim()); // convert to byte array
            }
            // A printState other than 0x02 or 0x03 reaches this point with paras still empty, so a
            // frame with no payload is sent.
            frame = new CommandFrame(0x20, 0x0D, timeout, paras);
            pos.sendCommand(frame);
            response = pos.receiveResponse(10);
        }
        
        // A reply that fails checkResponse returns without calling onQposPrintOperateResult, so
        // the caller gets no map in that case.
        boolean success = service.checkResponse(response);
        Logger.debug("ddd DoPrintInfo is false === " + success);
        if (!success) return;
        byte[] allBytes = response.getAllBytes();
        String allBytesStr = HexUtils.byteArray2Hex(allBytes);
        Logger.debug("ddd DoPrintInfo allBytes === " +allBytesStr);
        if (response != null && response.getStatusCode() == 0) {
            int index = 0;
            String returnCode;
            // The first reply byte selects the decoding below. A type other than 01, 02 or 03 gets
            // no callback.
            int dataType = response.getByte(index++);
            //check status
            if (dataType == 0x01) {
                // Type 01 layout: byte 1 is the return code and byte 2 the printer state.
                returnCode = HexUtils.byteArray2Hex(response.getBytes(index++, 1));
                if ("00".equals(returnCode)) {
                    hashtable.put("code", "true");
                    hashtable.put("type", "01");
                    String printStateValue = HexUtils.byteArray2Hex(response.getBytes(index, 1));
                    // State codes other than 00-03 and FF leave printStateValue out of the map;
                    // type 03 instead maps them to Undefined.
                    if ("00".equals(printStateValue)) {
                        hashtable.put("printStateValue", "Normal");
                    } else if ("01".equals(printStateValue)) {
                        hashtable.put("printStateValue", "Printing");
                    } else if ("02".equals(printStateValue)) {
                        hashtable.put("printStateValue", "NoPaper");
                    } else if ("03".equals(printStateValue)) {
                        hashtable.put("printStateValue", "Overheated");
                    } else if ("FF".equals(printStateValue)) {
                        hashtable.put("printStateValue", "Undefined");
                    }
                    service.onQposPrintOperateResult(hashtable);
                    Logger.error("printStateValue: " + printStateValue);
                    
                }else {
                    hashtable.put("code", "false");
                    service.onQposPrintOperateResult(hashtable);
                }
                //check return value
            } else if (dataType == 0x02) {
                // Type 02 carries only a return code at byte 1, and the map is delivered whether
                // it passed or not.
                returnCode = HexUtils.byteArray2Hex(response.getBytes(index, 1));
                if (returnCode.equals("00")) {
                    hashtable.put("code", "true");
                    hashtable.put("type", "02");
                }else {
                    hashtable.put("code", "false");
                }
                service.onQposPrintOperateResult(hashtable);
                //check status
            } else if (dataType == 0x03) {
                // Type 03 layout by offset: 1 return code, 2-3 density flag and level, 4-5 speed
                // flag and level, 6 temperature flag, 7 sign, 8 value, 9 voltage flag, 10-11
                // voltage, 12 status flag, 13 status. Each read moves index forward to walk this
                // layout.
                returnCode = HexUtils.byteArray2Hex(response.getBytes(index++, 1));
                if ("00".equals(returnCode)) {
                    hashtable.put("code", "true");
                    hashtable.put("type", "03");
                    String printDensityFlag = HexUtils.byteArray2Hex(response.getBytes(index++, 1));
                    if ("00".equals(printDensityFlag)) {
                        hashtable.put("printDensityFlag", "Do not operate");
                    }else if ("01".equals(printDensityFlag)) {
                        hashtable.put("printDensityFlag", "Obtain print density level");
                    }else if ("02".equals(printDensityFlag)) {
                        hashtable.put("printDensityFlag", "Set print density level");
                    }

                   // Density and speed levels are stored as raw two-character hex, not converted
                   // to numbers.
                   String printDensityValue = HexUtils.byteArray2Hex(response.getBytes(index++, 1));
                    Logger.debug("ddd DoPrintInfo3 printDensityFlag === " + printDensityFlag + "---" + printDensityValue);
                    hashtable.put("printDensityValue", printDensityValue);

                    String printSpeedFlag = HexUtils.byteArray2Hex(response.getBytes(index++, 1));
                    if ("00".equals(printSpeedFlag)) {
                        hashtable.put("printSpeedFlag", "Do not operate");
                    }else if ("01".equals(printSpeedFlag)) {
                        hashtable.put("printSpeedFlag", "Obtain print speed level");
                    }else if ("02".equals(printSpeedFlag)) {
                        hashtable.put("printSpeedFlag", "Set print speed level");
                    }

                    String printSpeedValue = HexUtils.byteArray2Hex(response.getBytes(index++, 1));
                    Logger.debug("ddd DoPrintInfo3 printSpeedFlag === " + printSpeedFlag + "---" + printSpeedValue);
                    hashtable.put("printSpeedValue", printSpeedValue);

                    String printTempFlag = HexUtils.byteArray2Hex(response.getBytes(index++, 1));
                    if ("00".equals(printTempFlag)) {
                        hashtable.put("printTempFlag", "Do not operate");
                    }else if ("01".equals(printTempFlag)) {
                        hashtable.put("printTempFlag", "Obtain print temperature level");
                    }

                    String printTempSymbol = HexUtils.byteArray2Hex(response.getBytes(index++, 1));
                    String printTempValue = HexUtils.byteArray2Hex(response.getBytes(index++, 1));
                    Logger.debug("ddd DoPrintInfo3 printTempFlag === " + printTempFlag  + "---" + printTempSymbol + "---" + printTempValue);
                   
                    // Sign byte 00 puts a plus and 01 a minus before the decimal value, so sign 01
                    // with value 1E is stored as -30. Any other sign leaves printTempValue out.
                    if ("00".equals(printTempSymbol)) {
                        hashtable.put("printTempValue", "+"+hexToInt(printTempValue));
                    }else if ("01".equals(printTempSymbol)) {
                        hashtable.put("printTempValue", "-"+hexToInt(printTempValue));
                    }
                    
                    String  printVoltageFlg = HexUtils.byteArray2Hex(response.getBytes(index++, 1));
                    if ("00".equals(printVoltageFlg)) {
                        hashtable.put("printVoltageFlg", "Do not operate");
                    } else if ("01".equals(printVoltageFlg)) {
                        hashtable.put("printVoltageFlg", "Obtain print voltage level");
                    }

                    // Voltage spans two bytes that hexToInt reads high byte first, so 0C E4
                    // becomes 3300 and is stored as 3300mv. index is moved past both bytes
                    // afterwards.
                    String  printVoltageValue = HexUtils.byteArray2Hex(response.getBytes(index, 2));
                    Logger.debug("ddd DoPrintInfo3 printVoltageFlg === " + printVoltageFlg + "---"+printVoltageValue);
                    int printVoltageValueInt = hexToInt(printVoltageValue);

                    hashtable.put("printVoltageValue", printVoltageValueInt + "mv" );
                    index = index + 2;

                    String  printStateFlg = HexUtils.byteArray2Hex(response.getBytes(index++, 1));
                    if ("00".equals(printStateFlg)) {
                        hashtable.put("printStateFlg", "Do not operate");
                    } else if ("01".equals(printStateFlg)) {
                        hashtable.put("printStateFlg", "Obtain printer status");
                    }
                    String  printStateValue = HexUtils.byteArray2Hex(response.getBytes(index, 1));
                   
                    if (printStateValue.equals("00")) {
                        hashtable.put("printStateValue","Normal");
                    }else if (printStateValue.equals("01")) {
                        hashtable.put("printStateValue","Printing");
                    }else if (printStateValue.equals("02")) {
                        hashtable.put("printStateValue","No paper");
                       
                    }else if (printStateValue.equals("03")) {
                        hashtable.put("printStateValue","Overheating");
                    }else {
                        hashtable.put("printStateValue","Undefined");
                    }
                    Logger.debug("ddd DoPrintInfo3 printStateFlg === " +printStateFlg + "---"+printStateValue);
                    service.onQposPrintOperateResult(hashtable);
                } else {
                    hashtable.put("code", "false");
                    service.onQposPrintOperateResult(hashtable);
                }
            }
        }
    }
    
        /**
         * Folds digits left to right as outcome * 16 + digit, so "1E" gives 1 * 16 + 14 = 30 and
         * an empty string gives 0. Values above 7FFFFFFF wrap around int.
         */
        public int hexToInt(String str ){ 
                int j , outcome = 0; 
                for(int i=0;i<str.length();i++){ 
                        j  = hexDigitValue(str.charAt(i)); 
                        outcome = outcome * 16 + j; 
                } 
                return outcome; 
            } 
          
        /**
         * Uppercase A-F map to 10-15. Every other character, lowercase included, becomes its
         * distance from '0', so 'a' yields 49.
         */
        public int hexDigitValue(char a){ 
                if( a >= 'A' && a <= 'F' ){ 
                        return 10 + a - 'A'; 
                }else{ 
                        return a - '0'; 
                } 
            } 
    
    
}
