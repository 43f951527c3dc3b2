/*
 * Serves the native EMV kernel's callback requests by polling its status word about once a
 * millisecond while owner.emvRunning stays true. Statuses 1 to 12 each select one PosTerminal
 * callback. Each handled request writes status 0, reads its input from the kernel's temp buffer,
 * calls the owner, writes the reply back into that buffer and then sets status 13. Other status
 * values fall to the default case and only cause the short sleep. An exception escaping any
 * callback ends the loop and the thread.
 */
package com.gardazo.xpos;

/* Services the callback requests raised by the native EMV kernel until the terminal stops it. */
class EmvCommandLoop implements Runnable {
    /**
     * This terminal supplies the emvRunning flag checked on every pass and all the callbacks that
     * answer the kernel.
     */
    final PosTerminal owner;

    EmvCommandLoop(PosTerminal posTerminal) {
        this.owner = posTerminal;
    }

    @Override
    public void run() {
        int result;
        try {
            A01Kernel ssrdk = A01Kernel.getInstance();
            while (this.owner.emvRunning) {
                int status = ssrdk.java_get_emv_status();
                byte[] pemvdata;
                switch (status) {
                    case 1:
                        // Writing 0 before the callback replaces the request code, so the status
                        // no longer reads as a pending power-on while the reply is being prepared.
                        ssrdk.java_set_emv_status(0);
                        pemvdata = this.owner.iccPowerOn(ssrdk.java_get_jni_temp_buf(), ssrdk.java_get_jni_temp_buf_len());
                        PosLog.logError("[doEmvApp] power on: " + HexUtil.toHex(pemvdata));
                        // Byte-array replies go back with their own length. Status 13 is set only
                        // after the buffer is filled, so the reply is in place when the status
                        // changes.
                        ssrdk.java_set_jni_temp_buf(pemvdata, pemvdata.length);
                        ssrdk.java_set_emv_status(13);
                        break;
                    case 2:
                        ssrdk.java_set_emv_status(0);
                        pemvdata = this.owner.iccRequest(ssrdk.java_get_jni_temp_buf(), ssrdk.java_get_jni_temp_buf_len());
                        ssrdk.java_set_jni_temp_buf(pemvdata, pemvdata.length);
                        ssrdk.java_set_emv_status(13);
                        break;
                    case 3:
                        ssrdk.java_set_emv_status(0);
                        pemvdata = this.owner.iccTransmit(ssrdk.java_get_jni_temp_buf(), ssrdk.java_get_jni_temp_buf_len());
                        PosLog.logError("[doEmvApp] icc_transmit: " + pemvdata.length + " bytes");
                        ssrdk.java_set_jni_temp_buf(pemvdata, pemvdata.length);
                        ssrdk.java_set_emv_status(13);
                        break;
                    case 4:
                        ssrdk.java_set_emv_status(0);
                        byte[] bytes = ssrdk.java_get_jni_temp_buf();
                        // The three PIN parameters are the first three bytes of the temp buffer.
                        // Only a negative result is written back, as the length argument with an
                        // empty array; a non-negative result leaves the buffer unchanged.
                        result = this.owner.getEmvPin(bytes[0], bytes[1], bytes[2]);
                        PosLog.logError("[doEmvApp] get_emv_pin: " + result);
                        if (result < 0) {
                            ssrdk.java_set_jni_temp_buf(new byte[0], result);
                        }
                        ssrdk.java_set_emv_status(13);
                        break;
                    case 5:
                        ssrdk.java_set_emv_status(0);
                        result = this.owner.__execute_select_emv_app(ssrdk.java_get_jni_temp_buf(), ssrdk.java_get_jni_temp_buf_len(), 30);
                        PosLog.logError("[doEmvApp] __get_select_emv_app_result: " + result);
                        // Integer results go back to the kernel through the length argument, with
                        // an empty array as data.
                        ssrdk.java_set_jni_temp_buf(new byte[0], result);
                        ssrdk.java_set_emv_status(13);
                        break;
                    case 6:
                        ssrdk.java_set_emv_status(0);
                        result = this.owner.getSelectAppResult(ssrdk.java_get_jni_temp_buf(), ssrdk.java_get_jni_temp_buf_len());
                        PosLog.logError("[doEmvApp] __get_select_emv_app_result: " + result);
                        ssrdk.java_set_jni_temp_buf(new byte[0], result);
                        ssrdk.java_set_emv_status(13);
                        break;
                    case 7:
                        ssrdk.java_set_emv_status(0);
                        result = this.owner.saveEmvWater(ssrdk.java_get_jni_temp_buf(), ssrdk.java_get_jni_temp_buf_len());
                        PosLog.logError("[doEmvApp] __save_emv_water: " + result);
                        ssrdk.java_set_jni_temp_buf(new byte[0], result);
                        ssrdk.java_set_emv_status(13);
                        break;
                    case 8:
                        ssrdk.java_set_emv_status(0);
                        pemvdata = this.owner.goOnline(ssrdk.java_get_jni_temp_buf(), ssrdk.java_get_jni_temp_buf_len());
                        PosLog.logError("[doEmvApp] __go_online: " + HexUtil.toHex(pemvdata));
                        ssrdk.java_set_jni_temp_buf(pemvdata, pemvdata.length);
                        ssrdk.java_set_emv_status(13);
                        break;
                    case 9:
                        ssrdk.java_set_emv_status(0);
                        pemvdata = this.owner.goOnlineResult(ssrdk.java_get_jni_temp_buf(), ssrdk.java_get_jni_temp_buf_len());
                        PosLog.logError("[doEmvApp] __go_online_result: " + HexUtil.toHex(pemvdata));
                        ssrdk.java_set_jni_temp_buf(pemvdata, pemvdata.length);
                        ssrdk.java_set_emv_status(13);
                        break;
                    case 10:
                        ssrdk.java_set_emv_status(0);
                        pemvdata = ssrdk.java_get_jni_temp_buf();
                        result = pemvdata.length;
                        // The first byte is the error code and the rest is copied as error data. A
                        // 4-byte buffer gives one code byte and 3 data bytes, and the callback
                        // gets 3 as the length. An empty buffer makes the allocation throw, and
                        // the outer catch then ends the thread.
                        byte emvErr = pemvdata[0];
                        byte[] errData = new byte[(result - 1)];
                        System.arraycopy(pemvdata, 1, errData, 0, result - 1);
                        result = this.owner.__emv_icc_exception(emvErr, errData, result - 1);
                        PosLog.logError("[doEmvApp] __emv_icc_exception: " + result);
                        ssrdk.java_set_jni_temp_buf(new byte[0], result);
                        ssrdk.java_set_emv_status(13);
                        break;
                    case 11:
                        ssrdk.java_set_emv_status(0);
                        // Only the first byte of the temp buffer is passed to the callback.
                        result = this.owner.host_make_nodata_packets(ssrdk.java_get_jni_temp_buf()[0]);
                        PosLog.logError("[doEmvApp] __host_make_nodata_packet: " + result);
                        ssrdk.java_set_jni_temp_buf(new byte[0], result);
                        ssrdk.java_set_emv_status(13);
                        break;
                    case 12:
                        ssrdk.java_set_emv_status(0);
                        pemvdata = this.owner.__emv_online_data_encrypt(ssrdk.java_get_jni_temp_buf(), ssrdk.java_get_jni_temp_buf_len());
                        PosLog.logError("[doEmvApp] __emv_online_data_encrypt: " + HexUtil.toHex(pemvdata));
                        ssrdk.java_set_jni_temp_buf(pemvdata, pemvdata.length);
                        ssrdk.java_set_emv_status(13);
                        break;
                    default:
                        break;
                }
                try {
                    // The 1 ms sleep keeps the poll from spinning. An interrupt is ignored, so the
                    // loop stops only when emvRunning turns false or an exception escapes.
                    Thread.sleep(1L);
                } catch (Exception e) {
                }
            }
            PosLog.logError("[doEmvApp] thread exit()");
        } catch (Exception e2) {
            e2.printStackTrace();
            PosLog.logDebug("Vpos: receivePacket Exception");
        }
    }
}
