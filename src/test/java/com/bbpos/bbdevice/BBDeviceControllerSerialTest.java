package com.bbpos.bbdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.bbdevice001.CalibrationListener;
import com.bbpos.bbdevice001.ReaderStandIn;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The serial job: the controller's serial link (a socat pseudo-terminal pair whose far end is the
 * reader stand-in) carries device info, a card check, the EMV start, the online request and the
 * amount the reader asks for, the host's answer to the transaction result.
 */
@RunWith(RobolectricTestRunner.class)
public class BBDeviceControllerSerialTest {

	private Process socat;
	private ReaderStandIn reader;
	private BBDeviceController controller;
	private final List<Object[]> events = new ArrayList<Object[]>();

	@Before
	public void linkReader() throws Exception {
		File dir = Files.createTempDirectory("ttyMT").toFile();
		File port = new File(dir, "port");
		File far = new File(dir, "reader");
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + far)
				.redirectErrorStream(true).start();
		for (int i = 0; i < 100 && !(port.exists() && far.exists()); i++) {
			Thread.sleep(50);
		}
		reader = ReaderStandIn.start(far);
		System.setProperty("serialport.path", port.getPath());
	}

	@After
	public void unlink() {
		if (controller != null) {
			controller.stopSerial();
			controller.releaseBBDeviceController();
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.clearProperty("serialport.path");
		reader.stop();
		socat.destroy();
	}

	private BBDeviceController.BBDeviceControllerListener recorder() {
		return (BBDeviceController.BBDeviceControllerListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {BBDeviceController.BBDeviceControllerListener.class},
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getDeclaringClass() == Object.class) {
							return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "recorder";
						}
						synchronized (events) {
							Object[] event = new Object[1 + (args == null ? 0 : args.length)];
							event[0] = method.getName();
							if (args != null) {
								System.arraycopy(args, 0, event, 1, args.length);
							}
							events.add(event);
						}
						return null;
					}
				});
	}

	private Object[] await(String callback) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (events) {
				for (Object[] event : events) {
					if (event[0].equals(callback)) {
						events.remove(event);
						return event;
					}
					if (event[0].equals("onError")) {
						fail("onError " + event[1] + " " + event[2] + " while waiting for " + callback);
					}
				}
			}
			Thread.sleep(20);
		}
		fail("no " + callback + " in " + names());
		return null;
	}

	private String names() {
		StringBuilder b = new StringBuilder();
		synchronized (events) {
			for (Object[] e : events) {
				b.append(e[0]).append(' ');
			}
		}
		return b.toString();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void serialTransactionEndsApproved() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.BBPOS");
		controller = BBDeviceController.getInstance(app, recorder());

		controller.startSerial();
		await("onSerialConnected");

		controller.getDeviceInfo();
		Hashtable<String, String> info = (Hashtable<String, String>) await("onReturnDeviceInfo")[1];
		assertNotNull(info);

		Hashtable<String, Object> check = new Hashtable<String, Object>();
		check.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_INSERT);
		controller.checkCard(check);
		assertEquals(BBDeviceController.CheckCardResult.INSERTED_CARD, await("onReturnCheckCardResult")[1]);

		Hashtable<String, Object> emv = new Hashtable<String, Object>();
		emv.put("emvOption", BBDeviceController.EmvOption.START);
		controller.startEmv(emv);
		await("onRequestSetAmount");
		controller.setAmount("1.00", "0.00", "840", BBDeviceController.TransactionType.GOODS,
				new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.U, BBDeviceController.CurrencyCharacter.S, BBDeviceController.CurrencyCharacter.D});
		// the online request carries the card and the amount set
		Hashtable<String, String> request = BBDeviceController.decodeTlv((String) await("onRequestOnlineProcess")[1]);
		assertEquals(ReaderStandIn.CARD_PAN, request.get("5A"));
		assertEquals("000000000100", request.get("9F02"));

		controller.sendOnlineProcessResult("8A023030");
		assertEquals(BBDeviceController.TransactionResult.APPROVED, await("onReturnTransactionResult")[1]);
	}

	/** Application selection: a chip of several applications offers their names; the one picked carries the transaction on. */
	@Test
	public void pickedApplicationCarriesTransactionOn() throws Exception {
		connect();
		reader.cardApplications = new String[] {"VISA CREDIT", "VISA DEBIT"};
		Hashtable<String, Object> emv = new Hashtable<String, Object>();
		emv.put("emvOption", BBDeviceController.EmvOption.START);
		controller.startEmv(emv);
		assertEquals("[VISA CREDIT, VISA DEBIT]", await("onRequestSelectApplication")[1].toString());
		controller.selectApplication(1);
		await("onRequestSetAmount");
	}

	/**
	 * PIN entry over the serial reader, the PIN asked of the phone (a reader keying it in on its
	 * own keypad is WisePosReaderHandlerTest's): the PIN sent comes back as a block with its KSN;
	 * a bypassed one as bypassed.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void serialPinEntryReturnsEncryptedBlock() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.BBPOS");
		controller = BBDeviceController.getInstance(app, recorder());
		controller.startSerial();
		await("onSerialConnected");

		// the PIN comes from the host, none is keyed on the reader
		reader.keypadPin = null;
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("pan", "4111111111111111");
		controller.startPinEntry(data);
		assertEquals(BBDeviceController.PinEntrySource.PHONE, await("onRequestPinEntry")[1]);
		controller.sendPinEntryResult("1234");
		Object[] result = await("onReturnPinEntryResult");
		assertEquals(BBDeviceController.PinEntryResult.ENTERED, result[1]);
		assertNotNull(((Hashtable<String, String>) result[2]).get("ksn"));

		controller.startPinEntry(data);
		await("onRequestPinEntry");
		controller.bypassPinEntry();
		assertEquals(BBDeviceController.PinEntryResult.BYPASS, await("onReturnPinEntryResult")[1]);
	}

	private void connect() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.BBPOS");
		controller = BBDeviceController.getInstance(app, recorder());
		controller.startSerial();
		await("onSerialConnected");
	}

	/** The update flow's device-info request (internalFunction4): the info goes to the update controller, marked new protocol; the session stays and the next request's info comes back to the listener. */
	@Test
	public void updateFlowDeviceInfoKeepsSession() throws Exception {
		BBDeviceOTAController ota = BBDeviceOTAController.getInstance(null, null);
		ota.internalFunction2(null);
		connect();
		controller.internalFunction4();
		for (int i = 0; i < 500 && ota.getDeviceInfo() == null; i++) {
			Thread.sleep(20);
		}
		assertEquals("true", ota.getDeviceInfo().get("isNewProtocol"));
		controller.getDeviceInfo();
		await("onReturnDeviceInfo");
	}

	/** PIN encryption: the reader makes the PIN the host gives into a PIN block, with its KSN. */
	@Test
	@SuppressWarnings("unchecked")
	public void pinIsEncryptedByReader() throws Exception {
		connect();
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("pin", "1234");
		data.put("pan", "4111111111111111");
		controller.encryptPin(data);
		Object[] result = await("onReturnEncryptPinResult");
		assertEquals(Boolean.TRUE, result[1]);
		assertEquals("41234FFFFFFFFFFF", ((Hashtable<String, String>) result[2]).get("epb"));
		assertNotNull(((Hashtable<String, String>) result[2]).get("ksn"));
	}

	/** EMV card data: the whole card data as TLV, or the card number alone. */
	@Test
	public void emvCardDataAndNumberAreRead() throws Exception {
		connect();
		controller.getEmvCardData();
		Object[] data = await("onReturnEmvCardDataResult");
		assertEquals(Boolean.TRUE, data[1]);
		assertEquals(ReaderStandIn.CARD_PAN, BBDeviceController.decodeTlv((String) data[2]).get("5A"));
		controller.getEmvCardNumber();
		Object[] number = await("onReturnEmvCardNumber");
		assertEquals(Boolean.TRUE, number[1]);
		assertEquals(ReaderStandIn.CARD_PAN, number[2]);
	}

	/** Phone number entry: the number keyed on the reader comes back entered. */
	@Test
	public void phoneNumberKeyedOnReaderIsReturned() throws Exception {
		connect();
		controller.startGetPhoneNumber();
		Object[] result = await("onReturnPhoneNumber");
		assertEquals(BBDeviceController.PhoneEntryResult.ENTERED, result[1]);
		assertEquals(reader.keypadPhone, result[2]);
	}

	/** Data encryption: the reader returns the data enciphered under its data key, with the key's serial number. */
	@Test
	@SuppressWarnings("unchecked")
	public void dataIsEncryptedByReader() throws Exception {
		connect();
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("data", "0123456789ABCDEF");
		data.put("encryptionMethod", BBDeviceController.EncryptionMethod.TDES_ECB);
		controller.encryptDataWithSettings(data);
		Object[] result = await("onReturnEncryptDataResult");
		assertEquals(Boolean.TRUE, result[1]);
		Hashtable<String, String> encrypted = (Hashtable<String, String>) result[2];
		assertEquals(ReaderStandIn.tripleDes(ReaderStandIn.DATA_KEY, "0123456789ABCDEF", true), encrypted.get("encData"));
		assertNotNull(encrypted.get("ksn"));
	}

	/** Data encryption: the settings reach the reader's driver as its own types, by name. */
	@Test
	public void encryptionSettingsReachDriverByName() throws Exception {
		connect();
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("data", "0123456789ABCDEF");
		data.put("encryptionMethod", BBDeviceController.EncryptionMethod.TDES_ECB);
		data.put("encryptionPaddingMethod", BBDeviceController.EncryptionPaddingMethod.PKCS7);
		controller.encryptDataWithSettings(data);
		await("onReturnEncryptDataResult");
		assertEquals(CalibrationListener.EncryptionAlgorithm.TDES_ECB, data.get("encryptionMethod"));
		assertEquals(CalibrationListener.PaddingScheme.PKCS7, data.get("encryptionPaddingMethod"));
	}

	/** LEDs: the reader sets the LED in the mode asked and reports it done. */
	@Test
	public void ledIsSetOn() throws Exception {
		connect();
		Hashtable<String, Object> led = new Hashtable<String, Object>();
		led.put("mode", BBDeviceController.LEDMode.ON);
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("duration", 5);
		data.put("ledIndex2", led);
		controller.controlLED(data);
		assertEquals(Boolean.TRUE, await("onReturnControlLEDResult")[1]);
		assertEquals("01", reader.leds.get(1));
	}

	/** EMV terminal settings: a setting the reader takes is read back with its value. */
	@Test
	public void terminalSettingIsKeptAndReadBack() throws Exception {
		connect();
		controller.updateTerminalSetting("9F1A020840");
		assertEquals(BBDeviceController.TerminalSettingStatus.SUCCESS, await("onReturnUpdateTerminalSettingResult")[1]);
		controller.readTerminalSetting("9F1A");
		Object[] read = await("onReturnReadTerminalSettingResult");
		assertEquals(BBDeviceController.TerminalSettingStatus.SUCCESS, read[1]);
		assertEquals("0840", read[2]);
	}

	/** Housekeeping: the reader answers that it is here, then reports that it powered down. */
	@Test
	public void readerIsHereAndPowersDown() throws Exception {
		connect();
		controller.isDeviceHere();
		assertEquals(Boolean.TRUE, await("onDeviceHere")[1]);
		controller.powerDown();
		await("onPowerDown");
	}

	/** Session keys: a reader whose firmware runs no sessions makes initSession end in a session error. */
	@Test
	public void sessionStartOnReaderWithoutSessionsFails() throws Exception {
		connect();
		controller.initSession("00112233445566778899AABBCCDDEEFF");
		assertEquals(BBDeviceController.SessionError.FIRMWARE_NOT_SUPPORTED, await("onSessionError")[1]);
		assertEquals(false, controller.isSessionInitialized());
	}

	/** Account selection: the reader's answer to disabling it is the disable result. */
	@Test
	public void accountSelectionIsDisabled() throws Exception {
		connect();
		controller.disableAccountSelection();
		assertEquals(Boolean.TRUE, await("onReturnDisableAccountSelectionResult")[1]);
	}

	/** Account selection: enabled, the reader reports the account type picked on its keypad. */
	@Test
	public void accountPickedOnReaderIsReturned() throws Exception {
		connect();
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("numberOfAccountTypes", 3);
		data.put("selectionTimeout", 30);
		controller.enableAccountSelection(data);
		assertEquals(Boolean.TRUE, await("onReturnEnableAccountSelectionResult")[1]);
		Object[] result = await("onReturnAccountSelectionResult");
		assertEquals(BBDeviceController.AccountSelectionResult.SUCCESS, result[1]);
		assertEquals(reader.keypadAccount, result[2]);
	}

	/** Amount entry: the amount keyed on the reader comes back in major units with its currency. */
	@Test
	@SuppressWarnings("unchecked")
	public void amountKeyedOnReaderIsReturned() throws Exception {
		connect();
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("currencyCode", "0840");
		data.put("currencyCharacters", new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.U, BBDeviceController.CurrencyCharacter.S, BBDeviceController.CurrencyCharacter.D});
		controller.enableInputAmount(data);
		assertEquals(Boolean.TRUE, await("onReturnEnableInputAmountResult")[1]);
		reader.keyIn("1234");
		Hashtable<String, String> amount = (Hashtable<String, String>) await("onReturnAmount")[1];
		assertEquals("12.34", amount.get("amount"));
		assertEquals("0840", amount.get("currencyCode"));
	}

	/**
	 * Printing: a receipt longer than one block goes over in blocks the reader asks for, then
	 * prints; without paper the reader refuses the print at its start. Either way the print ends.
	 */
	@Test
	public void receiptIsPrinted() throws Exception {
		connect();
		controller.startPrint(1, 30);
		await("onRequestPrintData");
		controller.sendPrintData(new byte[600]);
		assertEquals(BBDeviceController.PrintResult.SUCCESS, await("onReturnPrintResult")[1]);
		await("onPrintDataEnd");
		reader.paperOut = true;
		controller.startPrint(1, 30);
		assertEquals(BBDeviceController.PrintResult.NO_PAPER_OR_COVER_OPENED, await("onReturnPrintResult")[1]);
		await("onPrintDataEnd");
	}

	/** Barcode reader: started, it hands over what it scanned. */
	@Test
	public void barcodeReaderReturnsScannedCode() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		controller = BBDeviceController.getInstance(app, recorder());
		controller.startBarcodeReader();
		await("onBarcodeReaderConnected");
		BBDeviceController.barcodeReader.scan("4006381333931");
		controller.getBarcode();
		assertEquals("4006381333931", await("onReturnBarcode")[1]);
		controller.stopBarcodeReader();
		await("onBarcodeReaderDisconnected");
	}

	/** APDU: after power-on the inserted chip card answers the SELECT of its application; then it is powered off. */
	@Test
	@SuppressWarnings("unchecked")
	public void apduSelectsCardApplication() throws Exception {
		connect();
		controller.powerOnIcc(new Hashtable<String, Object>());
		assertEquals(Boolean.TRUE, await("onReturnPowerOnIccResult")[1]);
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("apdu", "00A4040007A0000000031010");
		data.put("apduLength", 12);
		controller.sendApdu(data);
		Object[] result = await("onReturnApduResult");
		assertEquals(Boolean.TRUE, result[1]);
		String response = (String) ((Hashtable<String, Object>) result[2]).get("apdu");
		assertTrue(response, response.startsWith("6F") && response.endsWith("9000"));
		controller.powerOffIcc();
		assertEquals(Boolean.TRUE, await("onReturnPowerOffIccResult")[1]);
	}

	/** NFC: detection reports the tag in the field with its UID, and the reader's contactless status light and tone; stopped, the tag's removal. */
	@Test
	@SuppressWarnings("unchecked")
	public void nfcDetectionFindsTag() throws Exception {
		connect();
		controller.startNfcDetection(new Hashtable<String, Object>());
		Object[] result = await("onReturnNfcDetectCardResult");
		assertEquals(BBDeviceController.NfcDetectCardResult.CARD_DETECTED, result[1]);
		assertNotNull(((Hashtable<String, Object>) result[2]).get("nfcCardUID"));
		assertEquals(BBDeviceController.ContactlessStatus.READY_TO_READ, await("onRequestDisplayLEDIndicator")[1]);
		assertEquals(BBDeviceController.ContactlessStatus.CARD_READ_SUCCESS, await("onRequestDisplayLEDIndicator")[1]);
		assertEquals(BBDeviceController.ContactlessStatusTone.SUCCESS, await("onRequestProduceAudioTone")[1]);
		controller.stopNfcDetection(new Hashtable<String, Object>());
		assertEquals(BBDeviceController.NfcDetectCardResult.CARD_REMOVED, await("onReturnNfcDetectCardResult")[1]);
	}

	/** NFC data exchange: an NDEF record written to the tag in the field is read back from it. */
	@Test
	@SuppressWarnings("unchecked")
	public void nfcDataExchangeWritesAndReadsRecord() throws Exception {
		connect();
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("writeNdefRecord", "D1010B5402656E48656C6C6F");
		controller.nfcDataExchange(data);
		assertEquals(Boolean.TRUE, await("onReturnNfcDataExchangeResult")[1]);
		data.clear();
		data.put("readNdefRecord", BBDeviceController.ReadNdefRecord.READ_1ST);
		controller.nfcDataExchange(data);
		Object[] result = await("onReturnNfcDataExchangeResult");
		assertEquals(Boolean.TRUE, result[1]);
		assertEquals("D1010B5402656E48656C6C6F", ((Hashtable<String, String>) result[2]).get("ndefRecord"));
	}

	/** MIFARE: the tag's sector is opened by the key of the authentication type given (B here), not by the other key. */
	@Test
	public void mifareKeyAuthenticatesByType() throws Exception {
		connect();
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("mifareCardAuthType", "61");
		data.put("mifareCardKey", ReaderStandIn.MIFARE_KEY_B);
		controller.nfcDataExchange(data);
		assertEquals(Boolean.TRUE, await("onReturnNfcDataExchangeResult")[1]);
		data.put("mifareCardKey", ReaderStandIn.MIFARE_KEY_A);
		controller.nfcDataExchange(data);
		assertEquals(Boolean.FALSE, await("onReturnNfcDataExchangeResult")[1]);
	}

	/** Session keys: the reader takes a key enciphered under its master key whose check value matches, and refuses a wrong one. */
	@Test
	public void sessionKeyInjectedByCheckValue() throws Exception {
		connect();
		String key = "11111111111111112222222222222222";
		Hashtable<String, String> data = new Hashtable<String, String>();
		data.put("index", "00");
		data.put("encSK", ReaderStandIn.tripleDes(ReaderStandIn.MASTER_KEY, key, true));
		data.put("kcv", ReaderStandIn.checkValue(key));
		controller.injectSessionKey(data);
		assertEquals(Boolean.TRUE, await("onReturnInjectSessionKeyResult")[1]);
		data.put("kcv", "000000");
		controller.injectSessionKey(data);
		assertEquals(Boolean.FALSE, await("onReturnInjectSessionKeyResult")[1]);
	}

	/** EMV configuration (AID): each parameter of the application reports its own setting status under the name it was set by; read back, the application gives the values it holds and a status for those it lacks. */
	@Test
	@SuppressWarnings("unchecked")
	public void aidParametersAreUpdatedAndRead() throws Exception {
		connect();
		Hashtable<String, String> aid = new Hashtable<String, String>();
		aid.put("appIndex", "01");
		aid.put("aid", "A0000000031010");
		aid.put("appVersion", "0096");
		controller.updateAID(aid);
		Hashtable<String, BBDeviceController.TerminalSettingStatus> result =
				(Hashtable<String, BBDeviceController.TerminalSettingStatus>) await("onReturnUpdateAIDResult")[1];
		assertEquals(BBDeviceController.TerminalSettingStatus.SUCCESS, result.get("aid"));
		assertEquals(BBDeviceController.TerminalSettingStatus.SUCCESS, result.get("appVersion"));

		controller.readAID("01");
		Hashtable<String, Object> read = (Hashtable<String, Object>) await("onReturnReadAIDResult")[1];
		assertEquals("A0000000031010", read.get("aid"));
		assertEquals(BBDeviceController.TerminalSettingStatus.TAG_NOT_FOUND, read.get("terminalFloorLimit"));
	}

	/** EMV configuration (CAPK): a key whose check value matches is taken, listed, found by RID and index and read back; a key whose check value fails is refused before it goes out. */
	@Test
	@SuppressWarnings("unchecked")
	public void capkIsStoredFoundAndRead() throws Exception {
		connect();
		CAPK capk = new CAPK();
		capk.rid = "A000000003";
		capk.index = "99";
		capk.modulus = "AB9C1F2E3D4C5B6A79881726354453627180";
		capk.exponent = "03";
		capk.checksum = HexUtil.calculateChecksum(capk);
		controller.updateCAPK(capk);
		assertEquals(Boolean.TRUE, await("onReturnUpdateCAPKResult")[1]);
		controller.getCAPKList();
		List<CAPK> list = (List<CAPK>) await("onReturnCAPKList")[1];
		assertEquals(1, list.size());
		assertEquals(capk.checksum, list.get(0).checksum);

		Hashtable<String, String> key = new Hashtable<String, String>();
		key.put("rid", "A000000003");
		key.put("index", "99");
		controller.findCAPKLocation(key);
		String location = (String) await("onReturnCAPKLocation")[1];
		assertEquals(list.get(0).location, location);
		controller.getCAPKDetail(location);
		assertEquals("A000000003", ((CAPK) await("onReturnCAPKDetail")[1]).rid);

		capk.checksum = "00" + capk.checksum.substring(2);
		controller.updateCAPK(capk);
		assertEquals(BBDeviceController.Error.INPUT_INVALID, await("onError")[1]);
	}

	/** GPRS settings: the reader takes the APN settings, reports their status under "gprs" and reads them back. */
	@Test
	@SuppressWarnings("unchecked")
	public void gprsSettingsAreUpdated() throws Exception {
		connect();
		Hashtable<String, String> gprs = new Hashtable<String, String>();
		gprs.put("operator", "operator");
		gprs.put("apn", "internet");
		gprs.put("username", "");
		gprs.put("password", "");
		controller.updateGprsSettings(gprs);
		Object[] result = await("onReturnUpdateGprsSettingsResult");
		assertEquals(Boolean.TRUE, result[1]);
		assertEquals(BBDeviceController.TerminalSettingStatus.SUCCESS, ((Hashtable<String, Object>) result[2]).get("gprs"));
		controller.readGprsSettings();
		result = await("onReturnReadGprsSettingsResult");
		assertEquals(Boolean.TRUE, result[1]);
		assertEquals("internet", ((Hashtable<String, Object>) result[2]).get("apn"));
	}

	/** WiFi settings: each setting the reader takes reports its status under its own name; read back, they come under the same names. */
	@Test
	@SuppressWarnings("unchecked")
	public void wifiSettingsAreUpdated() throws Exception {
		connect();
		Hashtable<String, String> wifi = new Hashtable<String, String>();
		wifi.put("ssid", "shop");
		wifi.put("password", "secret");
		controller.updateWiFiSettings(wifi);
		Object[] result = await("onReturnUpdateWiFiSettingsResult");
		assertEquals(Boolean.TRUE, result[1]);
		Hashtable<String, Object> status = (Hashtable<String, Object>) result[2];
		assertEquals(BBDeviceController.TerminalSettingStatus.SUCCESS, status.get("ssid"));
		assertEquals(BBDeviceController.TerminalSettingStatus.SUCCESS, status.get("password"));
		controller.readWiFiSettings();
		result = await("onReturnReadWiFiSettingsResult");
		assertEquals(Boolean.TRUE, result[1]);
		assertEquals("shop", ((Hashtable<String, Object>) result[2]).get("ssid"));
	}
}
