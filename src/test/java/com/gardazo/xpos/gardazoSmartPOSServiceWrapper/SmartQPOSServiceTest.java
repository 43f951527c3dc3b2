/*
 * Runs SmartQPOSService against a simulated SDK device service. setUp binds
 * StandInSdkDeviceService to the service's bind intent, gets the SmartQPOSService instance, and
 * runs the main looper so the binding is delivered. Each test installs a listener that pushes
 * callbacks onto events and drives the trade, PIN pad or firmware update. It then pulls results in
 * order with next(). DEVICE is static, so PIN keys, the presented card and the installed firmware
 * carry over from test to test.
 */
package com.gardazo.xpos.gardazoSmartPOSServiceWrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.gardazo.sdkdevservice.aidl.constant.SDKDevConstant;
import com.gardazo.sdkdevservice.standin.StandInSdkDeviceService;
import com.gardazo.sdkdevservice.standin.StandInSdkTrans;
import com.gardazo.xpos.QPOSService;
import com.gardazo.xpos.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class SmartQPOSServiceTest {
    private static final byte[] PIN_KEY = Util.HexStringToByteArray("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] TRADE_PIN_KEY = Util.HexStringToByteArray("00112233445566778899AABBCCDDEEFF");
    private static final StandInSdkDeviceService DEVICE = new StandInSdkDeviceService(PIN_KEY,
            Util.HexStringToByteArray("11111111111111112222222222222222"), Util.HexStringToByteArray("FFFF9876543210E00000"));

    private SmartQPOSService service;
    /**
     * Filled from whatever threads the service calls back on. next() takes each item in the order
     * it was added.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        Intent intent = new Intent(SDKDevConstant.SERVICE_ACTION_NAME).setPackage(SDKDevConstant.SERVICE_PACKAGE_NAME);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(SDKDevConstant.SERVICE_PACKAGE_NAME, "SDKDevService"), DEVICE);
        service = SmartQPOSService.getInstance(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Object next() throws InterruptedException {
        // Waits up to 10 s. A missing callback then fails the test instead of hanging it.
        Object e = events.poll(10, TimeUnit.SECONDS);
        if (e == null) {
            throw new AssertionError("no callback");
        }
        return e;
    }

    @Test
    public void chipSaleWithAppSelectionOnlinePinAndIssuerApproval() throws Exception {
        final List<String> selectedFrom = Collections.synchronizedList(new ArrayList<String>());
        service.initListener(new QPOSService.QPOSServiceListener() {
            @Override
            public void onRequestSetAmount() {
                // Amount "1234" is expected below as 9F02 06 000000001234, the amount padded to
                // six bytes.
                service.setAmount("1234", "", "0978", QPOSService.TransactionType.GOODS);
            }

            @Override
            public void onRequestSelectEmvApp(ArrayList<String> appList) {
                selectedFrom.addAll(appList);
                // Index 1 picks the second of the two apps presented, A0000000032010, which the
                // 4F07 check below confirms.
                service.selectEmvApp(1);
            }

            @Override
            public void onRequestSetPin(boolean isOfflinePin, int tryNum) {
                // The PIN is entered on a separate thread, so this callback returns before the pad
                // is waited on. A failure is put on events so next() hands it to the test.
                new Thread(() -> {
                    try {
                        assertTrue(DEVICE.ped.awaitPinEntry(5000));
                        DEVICE.ped.enterPin("1234");
                    } catch (Exception e) {
                        events.add(e);
                    }
                }).start();
            }

            @Override
            public void onRequestOnlineProcess(String tlv) {
                events.add("online:" + tlv);
            }

            @Override
            public void onRequestBatchData(String tlv) {
                events.add("batch:" + tlv);
            }

            @Override
            public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
                events.add(transactionResult);
            }

            @Override
            public void onError(QPOSService.Error errorState) {
                events.add(errorState);
            }

            @Override
            public void onReturnGetPinResult(java.util.Hashtable<String, String> result) {
                events.add(result);
            }
        });
        DEVICE.trans.presentCard(new StandInSdkTrans.Card("4761739001010119", "301231", "TEST CARD", "201",
                Util.HexStringToByteArray("00112233445566778899AABBCCDDEEFF"))
                .addApp("A0000000031010", "VISA CREDIT").addApp("A0000000032010", "VISA ELECTRON"));

        // Key index 3 here matches the key index passed to doTrade and, later, to getPin.
        DEVICE.ped.putPinKey(3, TRADE_PIN_KEY);
        service.doTrade(3, 30);

        String online = (String) next();
        assertEquals("[VISA CREDIT, VISA ELECTRON]", selectedFrom.toString());
        assertTrue(online, online.startsWith("online:"));
        assertTrue(online, online.contains("4F07A0000000032010"));     // the application chosen
        assertTrue(online, online.contains("9F0206000000001234"));     // the amount set
        // Masked PAN: 4761739001010119 keeps its first six and last four digits, with the middle
        // six as F: 476173 FFFFFF 0119, 8 bytes after C4 08.
        assertTrue(online, online.contains("C408476173FFFFFF0119"));  // masked PAN
        int c7 = online.indexOf("C708");
        // The test requires tag C7 to be present and not at the start of the string. Its 8-byte
        // value is the 16 hex characters after the tag and length.
        assertTrue(online, c7 > 0);
        // the online PIN block is format 0 of the PIN typed, under the PIN key of the trade's key index
        Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
        // The 16-byte double-length key is widened to 24 bytes as K1 K2 K1, as DESede needs.
        byte[] k = new byte[24];
        System.arraycopy(TRADE_PIN_KEY, 0, k, 0, 16);
        System.arraycopy(TRADE_PIN_KEY, 0, k, 16, 8);
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
        byte[] block = des.doFinal(Util.HexStringToByteArray(online.substring(c7 + 4, c7 + 20)));
        // PAN field: drop the check digit 9 from 4761739001010119, take the rightmost twelve
        // digits 173900101011, and prefix 0000.
        byte[] pan = Util.HexStringToByteArray("0000173900101011");
        // Format 0, PIN length 4, PIN 1234, padded with F. XORed with the PAN field, this must
        // equal the decrypted block.
        byte[] plain = Util.HexStringToByteArray("041234FFFFFFFFFF");
        for (int i = 0; i < 8; i++) {
            plain[i] ^= pan[i];
        }
        assertArrayEquals(plain, block);

        // The issuer's reply is sent as TLV tag 8A with two bytes. The batch data and then
        // APPROVED are expected after it.
        service.sendOnlineProcessResult("8A023030");
        String batch = (String) next();
        assertTrue(batch, batch.startsWith("batch:") && batch.contains("9F0206000000001234") && batch.contains("C408476173FFFFFF0119"));
        assertEquals(QPOSService.TransactionResult.APPROVED, next());

        // the host asks the PIN again for the card (getPin): the PIN pad's block comes back with its KSN
        service.getPin(1, 3, 12, "PIN", "4761739001010119", "", 30);
        assertTrue(DEVICE.ped.awaitPinEntry(5000));
        DEVICE.ped.enterPin("1234");
        java.util.Hashtable<?, ?> pin = (java.util.Hashtable<?, ?>) next();
        // ECB with the same key, PIN and PAN gives the same block as in the trade, so the two hex
        // strings match.
        assertEquals(online.substring(c7 + 4, c7 + 20), pin.get("pinBlock"));
        // 20 hex characters, the length of the 10-byte KSN that DEVICE was built with.
        assertEquals(20, ((String) pin.get("pinKsn")).length());
    }

    @Test
    public void pinEntryBeforeAnyTradeReportsThePinBlock() throws Exception {
        service.initListener(new QPOSService.QPOSServiceListener() {
            @Override
            public void onReturnGetPinResult(java.util.Hashtable<String, String> result) {
                events.add(result);
            }
        });
        DEVICE.ped.putPinKey(3, TRADE_PIN_KEY);
        // a helper as the service makes it on connecting, before its first trade
        new TransactionHelper(service).startOnlinePin("PIN", 12, 3, "4761739001010119", 30, false);
        assertTrue(DEVICE.ped.awaitPinEntry(5000));
        DEVICE.ped.enterPin("1234");
        java.util.Hashtable<?, ?> pin = (java.util.Hashtable<?, ?>) next();
        // 16 hex characters, one 8-byte PIN block.
        assertEquals(16, ((String) pin.get("pinBlock")).length());
    }

    @Test
    public void cancellingWhileWaitingForTheCardEndsTheTrade() throws Exception {
        service.initListener(new QPOSService.QPOSServiceListener() {
            @Override
            public void onRequestSetAmount() {
                service.setAmount("500", "", "0978", QPOSService.TransactionType.GOODS);
            }

            @Override
            public void onTradeCancelled() {
                events.add("cancelled");
            }

            @Override
            public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
                events.add(transactionResult);
            }
        });

        // No card is presented, so the trade stays waiting for one.
        DEVICE.trans.presentCard(null);
        int started = DEVICE.trans.getTradesStarted();
        service.doTrade(0, 30);
        // Polls every 10 ms, for at most 500 passes or about 5 s, until the device counts a new
        // trade. The cancel then reaches a trade that is actually waiting.
        for (int i = 0; i < 500 && DEVICE.trans.getTradesStarted() == started; i++) {
            Thread.sleep(10);  // until the trade waits for a card
        }
        service.cancelTrade();

        // The two callbacks can come in either order, so they are compared as a set.
        java.util.Set<Object> got = new java.util.HashSet<>(java.util.Arrays.asList(next(), next()));
        assertEquals(new java.util.HashSet<Object>(java.util.Arrays.asList("cancelled", QPOSService.TransactionResult.CANCEL)), got);
    }

    @Test
    public void spFirmwareIsInstalledThroughTheDeviceManager() throws Exception {
        service.initListener(new QPOSService.QPOSServiceListener() {
            @Override
            public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult result) {
                events.add(result);
            }
        });
        byte[] image = new byte[3000];
        for (int i = 0; i < image.length; i++) {
            // Byte i holds i mod 256, so a block written at the wrong offset changes the content.
            image[i] = (byte) i;
        }
        assertEquals(0, service.updatePosFirmware(image, ""));
        assertEquals(QPOSService.UpdateInformationResult.UPDATE_SUCCESS, next());
        assertArrayEquals(image, DEVICE.deviceManager.getInstalledSp());
        // The update progress is 100 once the whole image is installed.
        assertEquals(100, service.getUpdateProgress());
    }
}
