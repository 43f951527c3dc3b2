package com.rennetix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.rennetix.standin.PaymentServer;
import com.rennetix.standin.RfcommReader;
import standin.ReaderStandIn;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The com.rennetix library through MosCallback against the payment server and reader stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class RennetixTest {
    /**
     * Each of these names is both a user on the server and, where a test pairs a device, that
     * device's Bluetooth name.
     */
    private static final String READER = "Rennetix 0001";
    private static final String QPOS = "QPOS 0002";
    /**
     * Shared by all tests: users added at class start and card ranges added by one test stay for
     * the tests that run after it.
     */
    private static PaymentServer server;

    /**
     * Callbacks may arrive on other threads; the blocking queue lets the test thread wait for them
     * in order.
     */
    private final LinkedBlockingQueue<ResultData> results = new LinkedBlockingQueue<>();
    private final TransactionResult transactionResult = new TransactionResult() {
        @Override
        public void onResult(ResultData data) {
            results.add(data);
        }

        /** The cardholder picks the first account offered. */
        @Override
        public void onCommand(String command) {
            if (command.startsWith("accountSelection")) {
                Rennetix.getInstance(context).handleButtonSaving();
            }
        }
    };
    private Application context;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new PaymentServer();
        server.addUser(READER, "1234");
        server.addUser(QPOS, "4321");
        server.start();
        // Set before any test builds a MosCallback, and kept for the whole class.
        System.setProperty("rennetix.url", server.getUrl());
        System.setProperty("rennetix.serverExponent", server.getExponent());
        System.setProperty("rennetix.serverModulus", server.getModulus());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Each test is a fresh start of the app: the library's singletons go. */
    @Before
    public void freshApp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Granted so the Bluetooth calls made in the tests are not stopped by the runtime
        // permission.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Rennetix.rennetix = null;
        Controller.instance = null;
        ConnectionManager.connectionManager = null;
        // dataBaseHelper is private, so it is cleared by reflection; the other three fields are
        // assigned directly from this package.
        Field helper = MDataBaseHelper.class.getDeclaredField("dataBaseHelper");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    private ResultData next() throws InterruptedException {
        // Waits up to 30 seconds; a null here means the library never answered, and the test fails
        // with "no result".
        ResultData data = results.poll(30, TimeUnit.SECONDS);
        assertNotNull("no result", data);
        return data;
    }

    @Test
    public void initialiseShakesHandsAndSignsIn() throws Exception {
        new MosCallback(context).initialise(READER, "1234", transactionResult);

        ResultData data = next();
        assertTrue(data.getReason(), data.getResult());
        assertEquals("Signed in", data.getReason());
        // A new KeyManager reads the stored state, so the main key must have been saved during
        // sign-in.
        assertTrue(new KeyManager(context).isMainKeyAvailable());
    }

    /** A transaction type looked up by its id: the enum loads with its labels and colours. */
    @Test
    public void transactionTypeIsFoundByItsId() {
        assertEquals(TransactionType.PREAUTH, TransactionType.getEnumForTransactionType("8"));
        // The colour is an ARGB int; the literal is negative as a Java int, so it must be compared
        // as written.
        assertEquals(0xFF99DAEC, TransactionType.PREAUTH.getColor());
    }

    /** No reader named yet and a paired device whose name is not known: the paired readers are none, MD16. */
    @Test
    public void pairedDeviceWithoutANameIsNoReader() throws Exception {
        // No name is set on this device.
        BluetoothDevice nameless = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(nameless));
        MosCallback mos = new MosCallback(context);
        Rennetix.getInstance(context).resultSuccListener(transactionResult);
        mos.processTransaction("INV-8", 10.0, 10.0, "S1");

        assertEquals("MD16", next().getReasonCode());
    }

    @Test
    public void wrongPinGetsTheServersRefusal() throws Exception {
        // 9999 is not READER's registered PIN of 1234.
        new MosCallback(context).initialise(READER, "9999", transactionResult);

        ResultData data = next();
        assertFalse(data.getResult());
        assertEquals("MD03", data.getReasonCode());
    }

    /** Pairs the reader, lets the stand-in answer on its RFCOMM socket, signs in and sells. */
    private ResultData saleOnRfcommReader(double amount) throws Exception {
        return saleOnRfcommReader(amount, "4761739001010010");
    }

    private ResultData saleOnRfcommReader(double amount, String pan) throws Exception {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(READER);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ShadowBluetoothSocket shadowSocket = shadowOf(socket);
        RfcommReader reader = new RfcommReader(shadowSocket.getOutputStreamSink(), shadowSocket.getInputStreamFeeder(), pan, "TEST CARD");
        reader.start();
        try {
            MosCallback mos = new MosCallback(context);
            mos.initialise(READER, "1234", transactionResult);
            assertTrue(next().getResult());

            mos.processTransaction("INV-7", amount, amount, "S1");
            return next();
        } finally {
            reader.stop();
        }
    }

    @Test
    public void saleOnTheRfcommReaderEndsApproved() throws Exception {
        ResultData sale = saleOnRfcommReader(125.5);

        assertTrue(sale.getReason(), sale.getResult());
        // 125.5 comes back formatted to two decimals as "125.50".
        assertEquals("125.50", sale.getAmount());
        JSONObject receipt = new JSONObject(sale.getTransactionData());
        assertEquals("APPROVED", receipt.getString("transactionStatus"));
        assertEquals(sale.getTransactionId(), receipt.getString("transactionId"));
        // The receipt keeps the first six and last four digits: 4761739001010010 becomes
        // 476173xxxxxx0010.
        assertEquals("476173xxxxxx0010", receipt.getString("cardNumber"));
    }

    /** The server asks the cardholder's account first: the host's choice goes with the sale again. */
    @Test
    public void saleOfACardWithAccountSelectionGoesOnWithTheAccountChosen() throws Exception {
        // The range covers the PAN, since its first twelve digits, 541333008902, lie between the
        // two bounds.
        server.addCardRange("541333000000", "541333999999", "MASTERCARD", false, true);
        ResultData sale = saleOnRfcommReader(20.0, "5413330089020011");

        assertTrue(sale.getReason(), sale.getResult());
        assertEquals("APPROVED", new JSONObject(sale.getTransactionData()).getString("transactionStatus"));
    }

    @Test
    public void saleTheIssuerDeclinesIsDeclinedByTheCard() throws Exception {
        // With this amount the server refuses the sale, and the library reports it as MD23.
        ResultData sale = saleOnRfcommReader(60000.0);

        assertFalse(sale.getResult());
        assertEquals("MD23", sale.getReasonCode());
    }

    @Test
    public void backOfficeCallsRunOnTheServer() throws Exception {
        MosCallback mos = new MosCallback(context);
        mos.initialise(READER, "1234", transactionResult);
        assertTrue(next().getResult());

        mos.doChequeCash(ConnectionManager.PostType.CHEQUE, 40.0, "A Buyer", "000123", "ORD-9");
        ResultData cheque = next();
        assertTrue(cheque.getReason(), cheque.getResult());
        // The cheque's transaction id must be numeric; the later calls use it as the tid.
        long tid = Long.parseLong(cheque.getTransactionId());

        mos.addTipAmount(5.0, tid);
        // A tip of 5.0 comes back formatted as "5.00".
        assertEquals("5.00", new JSONObject(next().getTransactionData()).getString("tipAmount"));

        mos.getReceipt(String.valueOf(tid));
        assertEquals(String.valueOf(tid), next().getTransactionId());

        mos.getMetaData("ORD-9");
        assertEquals(String.valueOf(tid), new JSONObject(next().getTransactionData()).getString("transactionId"));

        mos.sendSMS(tid, "9876543210");
        assertTrue(next().getResult());
        // another user signed in last: the SMS waits for the sign-in check and then goes with its number
        context.getSharedPreferences("MyPrefs", 0).edit().putString("name", "Rennetix 0009").commit();
        mos.sendSMS(tid, "9876543211");
        assertTrue(next().getResult());
        List<String> outbox = server.getOutbox();
        // The last message in the outbox must start with the second number, so the SMS was sent
        // after the sign-in check, not dropped.
        assertTrue(outbox.toString(), outbox.get(outbox.size() - 1).startsWith("9876543211: transaction " + tid));

        mos.getTransactionHistory("5");
        assertEquals(String.valueOf(tid), new JSONObject(next().getTransactionData()).getJSONArray("transactions").getJSONObject(0).getString("transactionId"));

        mos.doChequeCash(ConnectionManager.PostType.CASH, 10.0, "B Buyer", "", "ORD-10");
        String cashId = next().getTransactionId();
        // Voids the cash sale so it does not count in the settlement.
        mos.doVoid(cashId);
        ResultData voided = next();
        assertTrue(voided.getReason(), voided.getResult());
        assertEquals(cashId, voided.getTransactionId());

        mos.doSettlement();
        JSONObject batch = new JSONObject(next().getTransactionData());
        // One transaction for 45.00: the 40.00 cheque plus its 5.00 tip. The voided 10.00 cash
        // sale is not counted.
        assertEquals(1, batch.getInt("count"));
        assertEquals("45.00", batch.getString("amount"));
    }

    /** The next result, running the main looper (where the controller starts the QPOS trade) meanwhile. */
    private ResultData nextOnMainLooper() throws InterruptedException {
        // Up to 600 rounds of 50 ms, about 30 seconds, the same wait as next(). Each round idles
        // the main looper, so work posted there can run while the test waits.
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper();
            ResultData data = results.poll(50, TimeUnit.MILLISECONDS);
            if (data != null) {
                return data;
            }
        }
        throw new AssertionError("no result");
    }

    /** A chip card inserted in a QPOS reader paired over Bluetooth: EMV trade, online authorisation, TC to the server. */
    @Test
    public void saleOnTheQposReaderEndsApproved() throws Exception {
        // The adapter is turned on and the device is both bonded and in the bonded set, so the
        // library finds QPOS as a paired reader.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(device).setName(QPOS);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        Thread reader = new Thread(new ReaderStandIn(socket.getOutputStreamSink(), socket.getInputStreamFeeder(), true));
        reader.setDaemon(true);
        reader.start();

        MosCallback mos = new MosCallback(context);
        mos.initialise(QPOS, "4321", transactionResult);
        assertTrue(next().getResult());
        mos.processTransaction("INV-8", 42.0, 42.0, "S2");
        ResultData sale = nextOnMainLooper();

        assertTrue(sale.getReason(), sale.getResult());
        assertEquals("42.00", sale.getAmount());
        JSONObject receipt = new JSONObject(sale.getTransactionData());
        assertEquals("APPROVED", receipt.getString("transactionStatus"));
        assertEquals(sale.getTransactionId(), receipt.getString("transactionId"));
        assertEquals("622848xxxxxx0018", receipt.getString("cardNumber"));
    }

    /**
     * A card swiped on the QPOS reader on USB (communication mode "usb", the serial line a socat
     * pair): the tracks go to the server and the cardholder signs, or, where the card's BIN range
     * asks for it, enters the PIN on the reader and the sale ends with its receipt.
     */
    @Test
    public void swipedSalesOnTheUsbQposReaderTakeTheSignatureOrThePin() throws Exception {
        java.io.File dir = java.nio.file.Files.createTempDirectory("tty").toFile();
        java.io.File port = new java.io.File(dir, "port");
        java.io.File readerEnd = new java.io.File(dir, "reader");
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + readerEnd)
                .redirectErrorStream(true).start();
        try {
            // Waits up to 100 × 50 ms = 5 seconds for socat to create both links.
            for (int i = 0; i < 100 && !(port.exists() && readerEnd.exists()); i++) {
                Thread.sleep(50);
            }
            Thread reader = new Thread(new ReaderStandIn(new java.io.FileInputStream(readerEnd), new java.io.FileOutputStream(readerEnd)));
            reader.setDaemon(true);
            reader.start();
            System.setProperty("serialport.path", port.getPath());

            MosCallback mos = new MosCallback(context);
            mos.initialiseFields("sale", "9876543210", "", false, "", "", "usb", "", "0");
            mos.initialise(QPOS, "4321", transactionResult);
            assertTrue(next().getResult());
            mos.processTransaction("INV-9", 12.0, 12.0, "S3");
            ResultData sale = nextOnMainLooper();

            assertTrue(sale.getReason(), sale.getResult());
            JSONObject signature = new JSONObject(sale.getTransactionData());
            assertTrue(signature.getBoolean("isSignatureRequired"));
            // On the swipe path the masked PAN uses asterisks, with nine digits hidden between the
            // first six and the last four.
            assertEquals("622848*********0018", signature.getString("maskedPAN"));
            // Throws NumberFormatException, and so fails the test, unless the id is the server's
            // numeric id.
            Long.parseLong(sale.getTransactionId());  // the server's transaction

            // once the card's BIN range asks for a PIN (ranges come at sign-in: the session is locked
            // first), the reader takes it and the sale needs no signature
            server.addCardRange("622848000000", "622848999999", "UNIONPAY", true, false);
            Rennetix.getInstance(context).onAutoLock();
            mos.initialise(QPOS, "4321", transactionResult);
            assertTrue(next().getResult());
            mos.processTransaction("INV-10", 13.0, 13.0, "S3");
            sale = nextOnMainLooper();
            assertTrue(sale.getReason(), sale.getResult());
            JSONObject receipt = new JSONObject(sale.getTransactionData());
            assertEquals("APPROVED", receipt.getString("transactionStatus"));
            assertEquals("13.00", receipt.getString("amount"));
        } finally {
            // Closes the USB connection before socat is killed, and clears the property so later
            // tests do not see the path.
            com.gardazo.xpos.QPOSService.getInstance(com.gardazo.xpos.QPOSService.CommunicationMode.USB).closeUsb();
            System.clearProperty("serialport.path");
            socat.destroy();
        }
    }
}
