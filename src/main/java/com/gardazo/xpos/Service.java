/*
 * Drives a payment terminal over a serial link. It builds hex command payloads, sends them as
 * PosCommand frames through SerialTransport, and accepts or rejects each reply through
 * checkResponse. Callers must call setAmount before doTrade, because the amount checks read the
 * amount, currency and transaction code that setAmount stores. A trade then runs doTrade,
 * waitForIdle, startTrade and doKeyboardTrade, which validates input and hands the stored fields
 * to TradeProcessor. The fields tradeInProgress, connectState and resetState coordinate busy
 * detection and resets, and resetConnection closes posLink and clears per-trade fields. Status
 * codes are recorded and then acted on by handleStatus on a newly started thread, and results
 * reach the ServiceListener.
 */
package com.gardazo.xpos;

import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class Service{
	/**
	 * Channel for direct commands such as PIN entry, key upload and open/close. The constructor
	 * fills it from SerialTransport.getInstance(), the same call that fills posLink.
	 */
	private SerialTransport uart;
	/**
	 * Set true by checkAmount when the amount is "FFFFFFFF". Cleared at the start of every
	 * checkAmount call and by resetConnection.
	 */
	private boolean posInputAmount=false;
	/**
	 * Holds the full hex payload of the last command that getPin built.
	 */
	private String pinCommand;
	/**
	 * doEmvTrade and doEmvTradeDirect set this to false and then poll it every 30 ms. The loops
	 * have no upper bound, so they end only when this flag turns true.
	 */
	private boolean userInputReady=false;
	private String cashbackAmount="";
	private String terminalId="";
	private String batchInfo="";
	private String extraData="";
	/**
	 * Two hex digits produced by toTransactionCode, e.g. CASHBACK gives "04". This stays null
	 * until setAmount runs, and checkAmount and doKeyboardTrade call equals on it.
	 */
	private String transactionType;
	private int tradeIndex=0;
	private QPOSService.CardTradeMode cardTradeMode=QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD;
	private TradeProcessor tradeProcessor ;
	private String currencyCode="";
	private InputChecker amountInput;
	/**
	 * Static, so it applies to every instance. When true, startTrade takes the keyboard path and
	 * doEmvTrade waits for userInputReady before starting the EMV flow.
	 */
	private static boolean useNewFlow=true;
	private boolean enabledFlag=false;
	private String tradeData="";
	private int timeout;
	/**
	 * getPin fills this table with the keys "pinKsn" and "pinBlock"; getPinResult returns the same
	 * table.
	 */
	Hashtable <String,String> hashtable = new Hashtable<String,String>();
	/**
	 * Link handed to TradeProcessor and EmvAppHandler for trades. resetConnection closes it when
	 * closeLinkOnReset is true.
	 */
	private ChannelBase posLink;
	protected EmvAppHandler emvTrader;
	/**
	 * Set true by processTradeMode. While it stays true, waitForIdle and processTradeMode take the
	 * busy path, and only setTradeInProgress(false) clears it.
	 */
	private boolean tradeInProgress=false;
	private int tradeMode=0;
	private String pinData="";
	/**
	 * Read by readNextResponse and passed to TradeProcessor; doTrade overwrites it with its
	 * argument. The default is 60.
	 */
	private int tradeTimeout=60;
	private ServiceListener listener;
	private boolean posDisplayAmountFlag=true;
	/**
	 * When true, setDoTradeMode stores IS_DEBIT_OR_CREDIT whatever mode it is given.
	 */
	private boolean debitOrCreditFlag=false;
	protected QPOSService.DoTradeMode doTradeMode = QPOSService.DoTradeMode.COMMON;
	/**
	 * Starts at UNKNOW. resetConnection moves it to DISCONNECTING and then DISCONNECTED, and the
	 * wait loops poll it. Seeing UNKNOW during a wait makes them give up.
	 */
	private ConnectState connectState = ConnectState.UNKNOW;
	private String amount="";
	private String formatId;
	private String terminalSerial="";
	/**
	 * Either "01" or "00" once setAmountPoint has run; it is empty before that.
	 */
	private String amountPoint="";
	private boolean saveLogFlag;
	/**
	 * Last status code recorded by setDoTradeStatus; notifyStatus passes it to handleStatus.
	 */
	private int doTradeStatus =0;
	/**
	 * RESETING blocks processTradeMode until handleStatus(30020) finishes and sets RESETED.
	 */
	private ResetState resetState = ResetState.INIT;
	private boolean closeLinkOnReset=true;
	/**
	 * Both fields are null on a fresh instance, so both branches always run here. InputChecker and
	 * TradeProcessor receive this Service.
	 */
	public Service() {
		if(uart==null){
			uart = SerialTransport.getInstance();
			amountInput=new InputChecker(this);
			tradeProcessor=new TradeProcessor(this);
		}
		if(posLink==null)
			posLink = SerialTransport.getInstance();
	}
	/**
	 * send the pos info command to POS
	 * @param pos
	 * @return NULL: POS not exist
	 */
	protected PosResponse getPosInfo(ChannelBase pos)
	{
		PosCommand cmd = new PosCommand(0x22, 0x00, 0, 30);
		pos.sendCommand(cmd);
		// Returns the raw reply without passing it through checkResponse, so the caller also sees
		// error response codes.
		return pos.receiveResponse(30);
	}
	/**
	 * Sets the port name before open(); the result is exactly what open() reports.
	 */
	public boolean openUart(String com1 ){
		uart.setPortName(com1);
		if(uart.open()){
			return true;
		}
		return false;
	}
	/**
	 * Builds the PIN request payload as hex: "0000", then one byte each for encryptType, keyIndex
	 * and maxLen, then three length-prefixed fields (prompt, card number and data). The payload
	 * goes out as command 0x10/0x71. On result code 0 the KSN and PIN block are parsed into
	 * hashtable. For example, encryptType 1, keyIndex 0 and maxLen 12 give "0000" "01" "00" "0C"
	 * before the fields.
	 */
	public boolean getPin(int encryptType,int keyIndex,int maxLen,String typeFace,String cardNo,String data,int timeout) throws Exception {
		System.out.println("==========");
		byte[] id = new byte[1];
		boolean f;
		// 密码算法标识
		id[0] = (byte) encryptType;
		String value = "0000";
		value += Util.byteArray2Hex(id);
		// id is reused as a one-byte scratch buffer. Each cast keeps only the low 8 bits, so
		// values above 255 wrap.
		id[0] = (byte) keyIndex;
		value += Util.byteArray2Hex(id);
		id[0] = (byte) maxLen;
		value += Util.byteArray2Hex(id);
		int length = 0;
		// The prompt length counts its GBK bytes and one extra byte for the "00" terminator
		// appended after the text. Example: a 5-byte prompt gets length 6.
		if (!(typeFace == null || typeFace.equals(""))){
			try {
				length=typeFace.getBytes("gbk").length+1;
				id[0] = (byte)length;
				value += Util.byteArray2Hex(id);
				value +=Util.byteArray2Hex( typeFace.getBytes("gbk"));
				value += "00";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}else {
			length=0;
			typeFace="";
			id[0] = (byte)length;
			value += Util.byteArray2Hex(id);
			value += typeFace;
		}
         // This test uses typeFace, not cardNo. With an empty prompt the card number is replaced
         // by "" and sent with length 00.
         if (!(typeFace == null || typeFace.equals(""))) {
 			// The length is counted in characters, but the bytes come from getBytes(). For a
 			// 16-digit card this gives "10" followed by 32 hex digits.
 			length=cardNo.length();
 			id[0] = (byte)length;
 			value += Util.byteArray2Hex(id);
 			value += Util.byteArray2Hex(cardNo.getBytes());
         }else {
			length=0;
			cardNo="";
			id[0] = (byte)length;
			value += Util.byteArray2Hex(id);
			value += cardNo;
		}
         // This field is also gated on typeFace, so an empty prompt forces data to length 00.
         if (!(typeFace == null || typeFace.equals(""))) {
         			// data is already hex, so its byte count is half its character count; e.g.
         			// "A1B2" gets length 02.
         			length=data.length()/2;
         			id[0] = (byte)length;
         			value += Util.byteArray2Hex(id);
         			value += data;
         		}else {
         			length=0;
         			data="";
         			id[0] = (byte)length;
         			value += Util.byteArray2Hex(id);
         			value += data;
         		}
         pinCommand=value;
         PosCommand cmd =new PosCommand(0x10, 0x71, timeout, Util.HexStringToByteArray(value));
         PosResponse response = null;
         uart.sendCommand(cmd);
         // 等待响应
         response = uart.receiveResponse(timeout);
         // checkResponse also returns true for intermediate statuses such as 0x41 (PIN entry in
         // progress). Only then is the result code examined.
         f = checkResponse(response);
         System.out.println("f:" + f);
         if (!f) {
				return false;
			}
			System.out.println("1111");
			// Reply layout: bytes 0-1 are skipped, bytes 2-3 are read and discarded, then a KSN
			// length byte, the KSN, a PIN length byte and the PIN block. For example, a 0x0A at
			// offset 4 puts the KSN in bytes 5-14 and the PIN length at 15.
			if (response.getResultCode() == 0) {
				int count = 2;
				Util.byteArrayToInt(response.getBytes(count, 2));
				count += 2;
				int ksnLen = response.getByte(count++);
				String ksn= Util.byteArray2Hex(response.getBytes(count, ksnLen));
				count += ksnLen;
				int pinLen = response.getByte(count++);
				String pinBlock = Util.byteArray2Hex(response.getBytes(count, pinLen));
				count += pinLen;
				hashtable.put("pinKsn", ksn);
			    hashtable.put("pinBlock", pinBlock);
			    // hashtable is the same object that was just filled, so this call leaves the
			    // field's reference unchanged.
			    setPin(hashtable);
			    return true;
			} else if (response.getResultCode() == 8) {
				return false;

			}
			return false;
		}
	public void setListener(ServiceListener listener) {
		this.listener = listener;
	}
	public void setPin(Hashtable <String,String> hashtable){
		this.hashtable=hashtable;
	}
	public Hashtable <String,String> getPinResult(){
		return hashtable;
	}
	/**
	 * Concatenates the ten hex strings after "0000" with no length prefixes. Each argument must
	 * therefore already be hex of the exact size the terminal expects. The method returns true
	 * only when the reply passes checkResponse and carries result code 0.
	 */
	public boolean doUpdateIPEKOperation(
			String ipekgroup,
			String trackksn,
			String trackipek,
			String trackipekCheckvalue,
			String emvksn,
			String emvipek,
			String emvipekCheckvalue,
			String pinksn,
			String pinipek,
			String pinipekCheckvalue
			) {
		String keyValueData = "0000"+ipekgroup+trackksn+trackipek+trackipekCheckvalue+emvksn+emvipek+emvipekCheckvalue+pinksn+pinipek+pinipekCheckvalue;
		PosCommand cmd = new PosCommand(0x10, 0xf2, 30, Util.HexStringToByteArray(keyValueData));
		PosResponse response = null;
		uart.sendCommand(cmd);
		response = uart.receiveResponse(30);
		boolean f = checkResponse(response);
		if (!f) {
			return false;
		}
		if (response.getResultCode() == 0) {
			return true;
		}
		return false;
	}
	/**
	 * Decides from the response code alone whether a reply counts as accepted. A null reply gives
	 * false.
	 */
	protected  boolean checkResponse(PosResponse response) {
		boolean f = false;
		if (response == null) {
			return false;
		}
		// Only 0x24, 0x88, 0x41, 0x42, 0x43, 0x49, 0x89, 0x52 and 0x20 make this return true.
		// Every other code returns false, including those in the empty branches below.
		if (response.getResponseCode() == 0x24
				|| response.getResponseCode() == 0x88) {
			f = true;
		}  else if (response.getResponseCode() == 0x41) {// 设备发出的响应：输入pin中
			f = true;
			// For 0x41, a first payload byte of 0 (or an empty payload) is logged as online PIN
			// entry; any other value is logged as offline PIN only.
			if (response.length()>0) {
				if (response.getByte(0)==0) {
					System.out.println("INPUT_PIN_ING");
				}else {
					System.out.println("INPUT_OFFLINE_PIN_ONLY");
				}
			}else {
			System.out.println("INPUT_PIN_ING");
			}
		}  else if (response.getResponseCode() == 0x42) {
			f = true;
			System.out.println("MAG_TO_ICC_TRADE");
		} else if (response.getResponseCode() == 0x43) {
			f = true;
		} else if (response.getResponseCode() == 0x49) {
			f = true;
		}
		else if (response.getResponseCode() == 0x89) {
			f = true;
		}else if (response.getResponseCode() == 0x52) {// MSR_DATA_READY
			// 刷卡数据已就绪
			f = true;
			System.out.println("MSR_DATA_READY");
		} else if (response.getResponseCode() == 0x26) {// DEVICE_ERROR
			f = false;
			System.out.println("DEVICE_ERROR");
		} else if (response.getResponseCode() == 0x25) {// CMD_TIMEOUT
			f = false;
			System.out.println("CMD_TIMEOUT");
		} else if (response.getResponseCode() == 0x51) {// CARD_REMOVED
			f = false;
			System.out.println("CARD_REMOVED");
		} else if (response.getResponseCode() == 0x28) {// TRANSACTION_TERMINATED
			f = false;
			System.out.println("TRANSACTION_TERMINATED");
		} else if (response.getResponseCode() == 0x51) {// CARD_REMOVED
			f = false;
			System.out.println("CARD_REMOVED");
		} else if (response.getResponseCode() == 0x29 || response.getResponseCode() == 0x34
				|| response.getResponseCode() == 0x33 || response.getResponseCode() == 0x48
				|| response.getResponseCode() == 0x35 || response.getResponseCode() == 0) {
		} else if (response.getResponseCode() == 0x20) {
			f = true;
		} else if (response.getResponseCode() == 0x31 || response.getResponseCode() == 0x39
				|| response.getResponseCode() == 0x37 || response.getResponseCode() == 0x38
				|| response.getResponseCode() == 0x40 || response.getResponseCode() == 0x44
				|| response.getResponseCode() == 0x45 || response.getResponseCode() == 0x46
				|| response.getResponseCode() == 0x47|| response.getResponseCode() == 0x30)
		{
		}else {
			response.getResponseCode();
		}
		return f;
	}
	public void closeUart(){
    	uart.close();
    }
	/**
	 * Returns false when waitForIdle reports the terminal busy. Otherwise it resets tradeMode to
	 * 0, stores the timeout, selects COMMON mode (or debit/credit when that flag is set) and
	 * returns the startTrade result.
	 */
	public boolean doTrade(int timeout){
		if(!waitForIdle()){
			System.out.println(111);
			return false;
		}
		tradeMode=0;
		tradeTimeout=timeout;
		setDoTradeMode(QPOSService.DoTradeMode.COMMON);
		return     startTrade();

	}
	/**
	 * set  doTrade mode
	 * @param doTradeMode
	 */
	public void setDoTradeMode(QPOSService.DoTradeMode doTradeMode) {
		if(debitOrCreditFlag){
			this.doTradeMode = QPOSService.DoTradeMode.IS_DEBIT_OR_CREDIT;
		}else{
			this.doTradeMode = doTradeMode;
		}
	}
	/**
	 * whether a trade is in progress
	 * @return
	 */
	protected boolean isTradeInProgress() {
		return this.tradeInProgress;
	}
	/**
	 * true: trade not over yet ,disable trade   fase: allow  trade
	 * @param tradeFlag
	 */
	protected void setTradeInProgress(boolean tradeFlag) {
		this.tradeInProgress = tradeFlag;
	}
	/**
	 * Returns true when a trade may start. If a reset is mid-way, it first polls every 10 ms for
	 * DISCONNECTED, up to 201 times (about 2 s), and abandons on UNKNOW.
	 */
	private boolean waitForIdle() {
		if (connectState == ConnectState.DISCONNECTING){
			int i = 0;
			do {
				if (connectState == ConnectState.DISCONNECTED) {
					break;
				} else if (connectState == ConnectState.UNKNOW)
					return false;
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (i++ == 200)
					break;
			} while (true);
		}

		// A trade still marked in progress is treated as busy. The method marks a reset, closes
		// the link and posts 30020, whose handler sends a cancel on another thread.
		if (isTradeInProgress()) {
			resetState = ResetState.RESETING;
			resetConnection("isPosExistFlag");
			notifyStatus(30020);
			return false;
		} else {
			// This branch is reached only when the flag was false, so the first check normally
			// breaks at once. The sleep and resetConnection steps run only if the flag turns true
			// between the two reads, and the method gives up after 201 polls.
			int i = 0;
			do {
				if (!isTradeInProgress())
					break;
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (i++ == 200)
					return false;

				resetConnection("isPosExistFlag");

			} while (true);
		}
		return true;
	}
	/**
	 * Uses the same disconnect wait as waitForIdle. It then refuses to run while a busy-reset is
	 * pending, or resets and records 30020 if a trade is in progress. Otherwise it marks a trade
	 * in progress, maps the mode to a status code and posts that code through notifyStatus.
	 */
	private void processTradeMode(BusinessMode m) {
		if (connectState == ConnectState.DISCONNECTING) {
			int i = 0;
			do {
				if (connectState == ConnectState.DISCONNECTED) {
					break;
				} else if (connectState == ConnectState.UNKNOW)
					return;
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (i++ == 200)
					break;
			} while (true);
		}
		// Any state other than RESETING is turned back to INIT, so a finished reset (RESETED) lets
		// the next call through.
		if (resetState == ResetState.RESETING){
			return;
		}else{
			resetState = ResetState.INIT;
		}

		// This path records 30020 but does not call notifyStatus, so no handleStatus thread starts
		// from here.
		if (isTradeInProgress()) {
			resetState = ResetState.RESETING;
			resetConnection("onDoTrade(DDDD)");
			onStatusChanged(30020);
			setDoTradeStatus(30020);
			return;
		}
		// Nothing in this method clears the flag. A later call takes the busy path until
		// setTradeInProgress(false) runs.
		setTradeInProgress(true);
		switch (m){
		case  BusinessMode_DO_TRADE:
			onStatusChanged(30001);
			setDoTradeStatus(30001);
			break;
		case  BusinessMode_IS_CARD_EXIST:
			onStatusChanged(30004);
			setDoTradeStatus(30004);
			break;
		case BusinessMode_GET_POS_ID:
			onStatusChanged(30005);
			setDoTradeStatus(30005);
			break;
		case BusinessMode_GET_POS_INFO:
            onStatusChanged(30006);
            setDoTradeStatus(30006);
            break;
		case BusinessMode_DO_TRADE_QF:
			onStatusChanged(30002);
			setDoTradeStatus(30002);
			break;
		case BusinessMode_UPDATE_FIRMWARE:
			onStatusChanged(30007);
			setDoTradeStatus(30007);
			break;
		case BusinessMode_SIGNATURE:
			onStatusChanged(30008);
			setDoTradeStatus(30008);
			break;
		case BusinessMode_GET_PIN:
			onStatusChanged(30009);
			setDoTradeStatus(30009);
			break;
		case BusinessMode_POWER_ON_ICC:
			onStatusChanged(30012);
			setDoTradeStatus(30012);
			break;
		case BusinessMode_POWER_OFF_ICC:
			onStatusChanged(30013);
			setDoTradeStatus(30013);
			break;
		case BusinessMode_SEND_APDU:
			onStatusChanged(30014);
			setDoTradeStatus(30014);
			break;
		case BusinessMode_SET_SLEEP_TIME:
			onStatusChanged(30015);
			setDoTradeStatus(30015);
			break;
		case BusinessMode_GET_POS_CARDNO:
			onStatusChanged(30016);
			setDoTradeStatus(30016);
			break;
		case BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY:
			onStatusChanged(30017);
			setDoTradeStatus(30017);
			break;
		case BusinessMode_UPDATE_FIRMWARE_TMK_ZZ:
			onStatusChanged(30018);
			setDoTradeStatus(30018);
			break;
		case BusinessMode_UPDATE_WORKKEY:
			onStatusChanged(30061);
			setDoTradeStatus(30061);
			break;
		case BusinessMode_CALCULATE_MAC:
			onStatusChanged(30019);
			setDoTradeStatus(30019);
			break;

		case BusinessMode_UPDATE_EMV_CONFIG:
			onStatusChanged(30023);
			setDoTradeStatus(30023);
			break;
			case BusinessMode_UPDATE_EMV_APP_CONFIG:
			onStatusChanged(30021);
			setDoTradeStatus(30021);
			break;
			case BusinessMode_UPDATE_EMV_CAPK_CONFIG:
			onStatusChanged(30022);
			setDoTradeStatus(30022);
			break;
			case BusinessMode_READ_EMV_APP_CONFIG:
			onStatusChanged(30024);
			setDoTradeStatus(30024);
			break;
			case BusinessMode_READ_EMV_CAPK_CONFIG:
			onStatusChanged(30025);
			setDoTradeStatus(30025);
			break;
			case BusinessMode_GET_ICC_EMV_DATA:
			onStatusChanged(30026);
			setDoTradeStatus(30026);
			break;
			case BusinessMode_SET_MASTER_KEY:
			onStatusChanged(30027);
			setDoTradeStatus(30027);
			break;
			case BusinessMode_VIPOS_BATCH_SEND_APDU:
			onStatusChanged(30028);
			setDoTradeStatus(30028);
			break;
			case BusinessMode_UPDATE_EmvCAPK:
			onStatusChanged(30067);
			setDoTradeStatus(30067);
			break;

			case BusinessMode_UPDATE_EmvAPP:
			onStatusChanged(30068);
			setDoTradeStatus(30068);
			break;
			case BusinessMode_SAVE_USER_DATA:
			onStatusChanged(30030);
			setDoTradeStatus(30030);
			break;
			case BusinessMode_READ_USER_DATA:
			onStatusChanged(30031);
			setDoTradeStatus(30031);
			break;
			case BusinessMode_UPGRADE_CPU:
			onStatusChanged(30032);
			setDoTradeStatus(30032);
			break;
			case BusinessMode_DOWNLOAD_RSA_PUBLICKEY:
			onStatusChanged(30034);
			setDoTradeStatus(30034);
			break;
			case BusinessMode_DO_INTO_MENU:
			onStatusChanged(30035);
			setDoTradeStatus(30035);
			break;
			case BusinessMode_UPDATE_RSA:
			onStatusChanged(30069);
			setDoTradeStatus(30069);
			break;
			case BusinessMode_DO_UPDATE_MASTER_KEY:
			onStatusChanged(30036);
			setDoTradeStatus(30036);
			break;
			case BusinessMode_DO_UPDATE_MASTER_KEY_2:
			onStatusChanged(30037);
			setDoTradeStatus(30037);
			break;
			case BusinessMode_DO_UPDATE_MASTER_KEY_3:
			onStatusChanged(30038);
			setDoTradeStatus(30038);
			break;
			case BusinessMode_DO_PINKEY_TDES:
			onStatusChanged(30039);
			setDoTradeStatus(30039);
			break;
			case BusinessMode_UPDATE_FIRMWARE_TSK_ZZ:
			onStatusChanged(30040);
			setDoTradeStatus(30040);
			break;
			case BusinessMode_DO_UPDATE_MASTER_BY_RANDOM:
			onStatusChanged(30042);
			setDoTradeStatus(30042);
			break;
			case BusinessMode_SET_MerchantID:
			onStatusChanged(30043);
			setDoTradeStatus(30043);
			break;
			case BusinessMode_SET_TerminalID:
			onStatusChanged(30044);
			setDoTradeStatus(30044);
			break;
			case BusinessMode_Get_Input_Amount:
			onStatusChanged(30045);
			setDoTradeStatus(30045);
			break;
			case BusinessMode_SET_SystemDateTime:
			onStatusChanged(30046);
			setDoTradeStatus(30046);
			break;
			case BusinessMode_POWER_ON_NFC:
			onStatusChanged(30047);
			setDoTradeStatus(30047);
			break;
			case BusinessMode_SEND_APDU_NFC:
			onStatusChanged(30048);
			setDoTradeStatus(30048);
			break;
			case BusinessMode_POWER_OFF_NFC:
			onStatusChanged(30049);
			setDoTradeStatus(30049);
			break;
			case BusinessMode_SET_TerminalMerchantID:
			onStatusChanged(30050);
			setDoTradeStatus(30050);
			break;
		case BusinessMode_getMagneticTrackPlaintext:
			onStatusChanged(30051);
			setDoTradeStatus(30051);
			break;
			case BusinessMode_4011:
			onStatusChanged(30052);
			setDoTradeStatus(30052);
			break;
		case BusinessMode_CBC_MAC:
			onStatusChanged(30053);
			setDoTradeStatus(30053);
			break;
			case BusinessMode_READ_BUSINESS_CARD:
			onStatusChanged(30054);
			setDoTradeStatus(30054);
			break;
			case BusinessMode_WRITE_BUSINESS_CARD:
			onStatusChanged(30055);
			setDoTradeStatus(30055);
			break;
			case BusinessMode_Confirm_Amount:
			onStatusChanged(30056);
			setDoTradeStatus(30056);
			break;
			case BusinessMode_GET_PIN1071:
			onStatusChanged(30057);
			setDoTradeStatus(30057);
			break;
			case BusinessMode_CUSTOM_INPUT_DISPLAY:
			onStatusChanged(30058);
			setDoTradeStatus(30058);
			break;
			case BusinessMode_DO_TRADE_BY_GOOD:
			onStatusChanged(30059);
			setDoTradeStatus(30059);
			break;
			case BusinessMode_DO_EncryptData:
			onStatusChanged(30060);
			setDoTradeStatus(30060);
			break;
		case BusinessMode_SEND_String_APDU:
			onStatusChanged(30063);
			setDoTradeStatus(30063);
			break;
			case BusinessMode_GENERATE_SESSIOIN_KEYS:
			onStatusChanged(30070);
			setDoTradeStatus(30070);
			break;

			// BusinessMode_DO_MAFIRE has no case here. It leaves doTradeStatus at its previous
			// value, which notifyStatus then posts again.
			default:
				break;
		}

		// handleStatus acts only on 30020, 30059, 30001, 30003 and 30029. For example, DO_TRADE
		// yields 30001, which calls startTrade on the new thread.
		notifyStatus(doTradeStatus);
	}

	/**
	 * Records the status and then runs handleStatus on a newly started thread, so this method
	 * returns before the action completes.
	 */
	private void notifyStatus(final int status) {
		onStatusChanged(status);
		setDoTradeStatus(status);
		new Thread() {
			@Override
			public void run() {
				handleStatus(status);
			}
		}.start();

	}

	private boolean startTrade(){
		// useNewFlow starts true and nothing in this class changes it, so this branch is the one
		// taken here.
		if(useNewFlow){
			return doKeyboardTrade();
		}else {
			pinData="";
			boolean f =tradeProcessor. startTrade(posLink,amount,tradeTimeout,pinData,terminalId,tradeData,extraData,tradeMode,
					cardTradeMode,transactionType,
					currencyCode,batchInfo);
			if (!f) {
				return false;
			}
			return false;

		}
	}
	protected boolean isPosDisplayAmount() {
		return posDisplayAmountFlag;
	}
	public void setPosDisplayAmountFlag(boolean flag) {
		this.posDisplayAmountFlag = flag;
	}
	/**
	 *
	 * @param amount
	 * @param cashbackAmount
	 * @param currencyCode
	 * @param transactionType  GOODS,     SERVICES, CASH,    CASHBACK, INQUIRY,  TRANSFER, ADMIN,    CASHDEPOSIT,         PAYMENT,PBOCLOG, SALE,    PREAUTH, ECQ_DESIGNATED_LOAD, ECQ_UNDESIGNATED_LOAD, ECQ_CASH_LOAD, ECQ_CASH_LOAD_VOID, ECQ_INQUIRE_LOG,   REFUND,UPDATE_PIN
	 */
	public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType) {
		this.amount = amount;
		this.cashbackAmount = cashbackAmount;
		this.currencyCode = currencyCode;
		this.transactionType=Util.byteArray2Hex(new byte[]{toTransactionCode(transactionType)});
		setPosDisplayAmountFlag(true);
		amountInput.onAmountSet();
	}
	/**
	 * The mapping is explicit, not by ordinal, because the enum order differs from the codes.
	 * PBOCLOG and ECQ_INQUIRE_LOG share 0x0A, and any unmatched value, including null, falls back
	 * to 0x01.
	 */
	private  byte toTransactionCode(TransactionType transactionType) {
		if(transactionType==TransactionType.GOODS){
			return 0x01;
		}else if(transactionType==TransactionType.SERVICES){
			return 0x02;
		}else if (transactionType==TransactionType.CASH){
			return 0x03;
		}else if (transactionType==TransactionType.CASHBACK){
			return 0x04;
		}else if(transactionType==TransactionType.INQUIRY){
			return 0x05;
		}else if(transactionType==TransactionType.TRANSFER){
			return 0x06;
		}else if(transactionType==TransactionType.ADMIN){
			return 0x07;
		}else if(transactionType==TransactionType.CASHDEPOSIT){
			return 0x08;
		}else if(transactionType==TransactionType.PAYMENT){
			return 0x09;
		}else if(transactionType==TransactionType.PBOCLOG||transactionType==TransactionType.ECQ_INQUIRE_LOG){
			return 0x0A;
		}else if(transactionType==TransactionType.SALE){
			return 0x0B;
		}else if(transactionType==TransactionType.PREAUTH){
			return 0x0C;
		}else if(transactionType==TransactionType.ECQ_DESIGNATED_LOAD){
			return 0x10;
		}else if(transactionType==TransactionType.ECQ_UNDESIGNATED_LOAD){
			return 0x11;
		}else if(transactionType==TransactionType.ECQ_CASH_LOAD){
			return 0x12;
		}else if(transactionType==TransactionType.ECQ_CASH_LOAD_VOID){
			return 0x13;
		}else if(transactionType==TransactionType.REFUND){
			return 0x14;
		}else if(transactionType==TransactionType.UPDATE_PIN){
			return (byte)0xF0;
		}
		return 0x01;
	}

	/**
	 * check  transaction amount
	 * @param tradeAmount
	 * @return
	 */
	private boolean checkAmount(String tradeAmount) {
		boolean f = true;

		posInputAmount = false;
		// An empty amount is allowed only for inquiry ("05"). For any other type, transactionType
		// must be non-null, i.e. setAmount has run.
		if (tradeAmount == null || "".equals(tradeAmount)) {
			if (!transactionType.equals("05")) {
				getErrorMessage(Error.INPUT_INVALID);
				f = false;
			}
		} else if ("FFFFFFFF".equals(tradeAmount)) {
			posInputAmount = true;
			Tip.logInfo("===========tradeAmount:" + tradeAmount);
		} else if ("00000000".equals(tradeAmount)) {
			amount = "";
		}
		else if((currencyCode.equals("0704")||currencyCode.equals("704"))) {
			// Currency 704: at most 10 digits, no leading zero, and a value of at most
			// 2,000,000,000. For example, "2000000001" passes the length test but fails with
			// AMOUNT_OUT_OF_LIMIT, and "0150" fails the leading-zero test.
			if (tradeAmount.length() > 10 || tradeAmount.startsWith("0")) {
				getErrorMessage(Error.INPUT_INVALID);
				return false;
			} else {
				try {
					long checkAmount = Long.parseLong(tradeAmount);
					if (checkAmount >= 0 && checkAmount <= 2000000000) {

					} else {
						f = false;
						getErrorMessage(Error.AMOUNT_OUT_OF_LIMIT);
						Tip.logDebug("amount out of limit");
						return f;
					}
				} catch (NumberFormatException e) {
					Tip.logDebug("amount format error");
					f = false;
					getErrorMessage(Error.INPUT_INVALID_FORMAT);
					return f;
				}
			}
		} else if((currencyCode.equals("0360")||currencyCode.equals("360"))){
			Tip.logInfo("360:000"+tradeAmount.length());
			// Currency 360 uses the same length and leading-zero rules, with a limit of
			// 200,000,000,000.
			if (tradeAmount.length() > 10 || tradeAmount.startsWith("0")) {
					Tip.logInfo("360:111"+tradeAmount.length());
				getErrorMessage(Error.INPUT_INVALID);
				return false;
			} else {
				try {
					long  checkAmount = Long.parseLong(tradeAmount);
					if (checkAmount >= 0 && checkAmount <= 200000000000L) {

					} else {
						f = false;
						getErrorMessage(Error.AMOUNT_OUT_OF_LIMIT);
						Tip.logDebug("amount out of limit");
						return f;
					}
				} catch (NumberFormatException e) {
					Tip.logDebug("amount format error");
					f = false;
					getErrorMessage(Error.INPUT_INVALID_FORMAT);
					return f;
				}
			}
		}else {
			// Other currencies: at most 8 characters, no leading zero, and parseable as a long.
			// For example, "1500" passes and "123456789" fails on length.
			if (tradeAmount.length() > 8 || tradeAmount.startsWith("0")) {
				getErrorMessage(Error.INPUT_INVALID);
				return false;
			} else {
				try {
					Long.parseLong(tradeAmount);
				} catch (NumberFormatException e) {
					Tip.logDebug("amount format error");
					f = false;
					getErrorMessage(Error.INPUT_INVALID_FORMAT);
					return f;
				}
			}
		}
		return f;
	}
	private boolean doKeyboardTrade() {
		// A failed input check closes the link before returning false; failed amount or cashback
		// checks return false without a reset.
		boolean f = amountInput.checkInput();
		if (f)
			f = checkAmount(amount);
		else {
			resetConnection("isKeyboardTrade");
			return false;
		}
		// Cashback is validated only for transaction code "04".
		if (f && transactionType.equals("04"))
			f = checkCashback(cashbackAmount);
		if (!f)
			return false;
		// The stored trade fields are handed to TradeProcessor, and its result becomes this
		// method's result.
		f = tradeProcessor.startTrade(posLink, amount,tradeTimeout, pinData,terminalId, tradeData,extraData, tradeMode, cardTradeMode, transactionType,
				currencyCode, batchInfo);
		if (!f) {
			return false;
		}
		return true;
	}
	private boolean tradeStarted=false;
	private boolean singleUseOption=false;
	private int smartCardType=0;
	protected boolean isTradeStarted() {
		return tradeStarted;
	}
	protected void setTradeStarted(boolean flag) {
		this.tradeStarted = flag;
	}
	protected boolean isSingleUseOption() {
		return singleUseOption;
	}
	protected void setSingleUseOption(boolean flag) {
		this.singleUseOption = flag;
	}
	protected void setSmartCardType(int type) {
		this.smartCardType = type;
	}
	/**
	 * Reads the frame that follows an intermediate status (PIN entry, magstripe to chip) within the
	 * trade timeout.
	 */
	protected PosResponse readNextResponse(ChannelBase pos) {
		// Uses tradeTimeout, so the wait matches the value doTrade last stored (60 by default).
		return pos.receiveResponse(tradeTimeout);
	}
	protected void onRequestTransactionResult(QPOSService.TransactionResult result) {
		if (listener != null) {
			listener.onRequestTransactionResult(result);
		}
	}
	protected void onRequestWaitingUser() {
		if (listener != null) {
			listener.onRequestWaitingUser();
		}
	}
	protected void onRequestSetAmount() {
		if (listener != null) {
			listener.onRequestSetAmount();
		}
	}
	protected void onDoTradeResult(QPOSService.DoTradeResult result,
			Hashtable<String, String> decodeData) {
		// ICC and BAD_SWIPE results leave the link open; every other result closes it before the
		// listener is told.
		if (result != QPOSService.DoTradeResult.ICC && result != QPOSService.DoTradeResult.BAD_SWIPE)
			resetConnection("onDoTradeResult");
		if (listener != null) {
			listener.onDoTradeResult(result,decodeData);
		}
	}
	public void setFormatId(String formatId){
		this.formatId=formatId;
	}
	public String getFormatId(){
		return this.formatId;
	}
	protected String getTerminalSerial(){
		return this.terminalSerial;
	}
	public void setAmountPoint(boolean flag){
		// Stores "01" for true and "00" for false; getAmountPoint returns that string.
		if(flag) {
			this.amountPoint = "01";
		}else{
			this.amountPoint = "00";
		}
	}
	protected String getAmountPoint(){
		return this.amountPoint;
	}
	/**
	 * save file of　poslog
	 * @param isSaveLog
	 */
	public void setIsSaveLog(boolean isSaveLog){
		this.saveLogFlag=isSaveLog;
	}
	public boolean getIsSaveLog(){
		return  this.saveLogFlag;
	}
	/**
	 * get  doTrade mode
	 *
	 * @return
	 */
	protected QPOSService.DoTradeMode getDoTradeMode() {
		return this.doTradeMode;
	}
	/**
	 * whether the amount is entered on the POS
	 *
	 * @return
	 */
	protected boolean isPosInputAmount() {
		return posInputAmount;
	}
	public void setPosInputAmountFlag(boolean flag) {
		posInputAmount=flag;
	}
	private enum ConnectState {
		UNKNOW, DISCONNECTING, DISCONNECTED
	}
	private enum ResetState {INIT,RESETING, RESETED }
	/**
	 * processTradeMode maps each constant except BusinessMode_DO_MAFIRE to a 300xx status code.
	 */
	private enum BusinessMode {
		BusinessMode_DO_TRADE,
		BusinessMode_IS_CARD_EXIST,
		BusinessMode_GET_POS_ID,
        BusinessMode_GET_POS_INFO,
		BusinessMode_DO_TRADE_QF,
		BusinessMode_UPDATE_FIRMWARE,
		BusinessMode_SIGNATURE,
		BusinessMode_GET_PIN,
		BusinessMode_POWER_ON_ICC,
		BusinessMode_POWER_OFF_ICC,
		BusinessMode_SEND_APDU,
		BusinessMode_SET_SLEEP_TIME,
		BusinessMode_GET_POS_CARDNO,
		BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY,
		BusinessMode_UPDATE_FIRMWARE_TMK_ZZ,
		BusinessMode_UPDATE_WORKKEY,
		BusinessMode_CALCULATE_MAC,
		BusinessMode_UPDATE_EMV_CONFIG,
		BusinessMode_UPDATE_EMV_APP_CONFIG,
		BusinessMode_UPDATE_EMV_CAPK_CONFIG,
		BusinessMode_READ_EMV_APP_CONFIG,
		BusinessMode_READ_EMV_CAPK_CONFIG,
		BusinessMode_GET_ICC_EMV_DATA,
		BusinessMode_SET_MASTER_KEY,
		BusinessMode_DO_MAFIRE,
		BusinessMode_VIPOS_BATCH_SEND_APDU,
		BusinessMode_UPDATE_EmvCAPK,
		BusinessMode_UPDATE_EmvAPP,
		BusinessMode_SAVE_USER_DATA,
		BusinessMode_READ_USER_DATA,
		BusinessMode_UPGRADE_CPU,
		BusinessMode_DOWNLOAD_RSA_PUBLICKEY,
		BusinessMode_DO_INTO_MENU,
		BusinessMode_UPDATE_RSA,
		BusinessMode_DO_UPDATE_MASTER_KEY ,
		BusinessMode_DO_UPDATE_MASTER_KEY_2 ,
		BusinessMode_DO_UPDATE_MASTER_KEY_3 ,
		BusinessMode_DO_PINKEY_TDES ,
		BusinessMode_UPDATE_FIRMWARE_TSK_ZZ ,
		BusinessMode_DO_UPDATE_MASTER_BY_RANDOM ,
		BusinessMode_SET_MerchantID ,
		BusinessMode_SET_TerminalID ,
		BusinessMode_Get_Input_Amount ,
		BusinessMode_SET_SystemDateTime  ,
		BusinessMode_POWER_ON_NFC ,
		BusinessMode_SEND_APDU_NFC ,
		BusinessMode_POWER_OFF_NFC,
		BusinessMode_SET_TerminalMerchantID,
		BusinessMode_getMagneticTrackPlaintext,
		BusinessMode_4011,
		BusinessMode_CBC_MAC,
		BusinessMode_READ_BUSINESS_CARD,
		BusinessMode_WRITE_BUSINESS_CARD,
		BusinessMode_Confirm_Amount,
		BusinessMode_GET_PIN1071,
		BusinessMode_CUSTOM_INPUT_DISPLAY,
		BusinessMode_DO_TRADE_BY_GOOD,
		BusinessMode_DO_EncryptData,
		BusinessMode_SEND_String_APDU,
		BusinessMode_GENERATE_SESSIOIN_KEYS
		;
	}

	/**
	 * Runs on the thread started by notifyStatus. For 30020, it sends a cancel through exit,
	 * resets the link and finally marks the reset RESETED, which unblocks processTradeMode. Trade
	 * codes start the trade, and failures close the link.
	 */
	private void handleStatus(int msg) {

		switch (msg) {
		case 30020:
			try {
				getErrorMessage(Error.DEVICE_BUSY);
				exit();
				resetConnection("MSG_EXIT_TRADE");
			} catch (Exception e) {
				resetConnection("MSG_EXIT_TRADE222");
				getErrorMessage(Error.UNKNOWN);
			}
			resetState= ResetState.RESETED;
			break;
		case 30059:
			try {
				startTrade();
			} catch (Exception e) {
				resetConnection("MSG_DO_TRADE_BY_GOOD");
				getErrorMessage(Error.UNKNOWN);
			}
			break;
		case 30001:
			try {
				startTrade();
			} catch (Exception e) {
				resetConnection("MSG_DO_TRADE");
				getErrorMessage(Error.UNKNOWN);
			}
			break;
		case 30003:
			try {
				doEmvTrade();
			} catch (Exception e) {
				resetConnection("MSG_DO_EMV_APP");
				getErrorMessage(Error.UNKNOWN);
			}
			break;
		case 30029:
			Looper.myLooper().quit();
			break;
		}
	}

	private void setDoTradeStatus(int doTradeStatus) {
		this.doTradeStatus = doTradeStatus;
	}
	// intentionally does nothing
	private void onStatusChanged(int status)
	{

	}

	protected void resetConnection(String val) {
		// DISCONNECTING is visible to the wait loops while the link closes. Close exceptions are
		// swallowed, so the state always ends at DISCONNECTED.
		connectState = ConnectState.DISCONNECTING;
		try {
			if (posLink != null && closeLinkOnReset)
				posLink.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Clears only per-trade input; the amount, currency and transaction type survive for the
		// next trade.
		posInputAmount=false;
		tradeData="";
		connectState = ConnectState.DISCONNECTED;
	}
	/**
	 * get error message
	 * @param state
	 * @return
	 */
	protected String getErrorMessage(Error state) {
	    // Produces text such as "error : DEVICE_BUSY" from the enum name.
	    return "error : " + state;
	}
	public enum Error
	{
		/** Timeout */
	    TIMEOUT,
	    /**Mac error*/
		MAC_ERROR,
		/** Command timeout */
		CMD_TIMEOUT,
		/** Command not available */
		CMD_NOT_AVAILABLE,
		/** Device reset */
		DEVICE_RESET,
		/** Unknown error */
		UNKNOWN,
		/** Device busy */
		DEVICE_BUSY,
		/** Input out of range */
		INPUT_OUT_OF_RANGE,
		/** Input invalid format */
		INPUT_INVALID_FORMAT,
		/** Input zero values */
		INPUT_ZERO_VALUES,
		/** Input invalid */
		INPUT_INVALID,
		/** Cashback not supported */
		CASHBACK_NOT_SUPPORTED,
		/** CRC Error */
		CRC_ERROR,
		/** Comm Error */
		COMM_ERROR,
		/** Write DATA error */
		WR_DATA_ERROR,
		/** Emv app config error*/
		EMV_APP_CFG_ERROR,
		/** Emv capk config error*/
		EMV_CAPK_CFG_ERROR,
		APDU_ERROR,
		ICC_ONLINE_TIMEOUT,
		/**
		 * checkAmount reports this value when a 704 or 360 amount exceeds its limit.
		 */
		AMOUNT_OUT_OF_LIMIT
		;
	}

	/**
	 * Resets, waits 50 ms and sends one cancel (the loop makes a single pass), then resets again.
	 * It returns whether the cancel reply passed checkResponse.
	 */
	private boolean exit() {
		boolean f = false;
		try {
			resetConnection("exit disConnect() 1");
			Thread.sleep(50);
			for (int i = 0; i < 1; i++) {
				f = sendCancel(posLink);
				if (f)
					break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		resetConnection("exit disConnect() 2");
		return f;
	}
	protected boolean sendCancel(ChannelBase pos)
	{
		// Cancel command 0x20 with a 5 wait. The reply is judged only by its response code through
		// checkResponse.
		PosCommand cmd = new PosCommand(0x20, 0x00, 0, 5);
		pos.sendCommand(cmd);
		PosResponse response = pos.receiveResponse(5);
		return checkResponse(response);
	}

	public enum EmvOption
	{
        START,
        /** Start emv process with forcing online process */
        START_WITH_FORCE_ONLINE
	}

	// 设备状态项定义
	public enum Display
	{
	    /** Try another interface */
		TRY_ANOTHER_INTERFACE,
		/** Please wait */
		PLEASE_WAIT,
		/** Remove card */
		REMOVE_CARD,
		/** Clear display msg */
		CLEAR_DISPLAY_MSG,
		/** Processing */
		PROCESSING,
		/** PIN Ok */
		PIN_OK,
		/** Transaction terminated */
		TRANSACTION_TERMINATED,
		/**Input pin cmd*/
		INPUT_PIN_ING,
		/**
		 * These four names match the strings checkResponse prints for codes 0x41, 0x42, 0x51 and
		 * 0x52.
		 */
		MAG_TO_ICC_TRADE,
		INPUT_OFFLINE_PIN_ONLY,
		CARD_REMOVED,
		MSR_DATA_READY
		;
	}
	/**
	 * Both branches finish with resetConnection, so the link is closed after the EMV flow returns
	 * or after a failed validation.
	 */
	private void doEmvTrade(){
		if(useNewFlow) {
			userInputReady=false;
			// Polls every 30 ms with no upper bound until userInputReady turns true.
			while(!userInputReady){
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			System.out.println("please wait...");
			emvTrader.startEmvTrade(amount,transactionType,terminalId,currencyCode,posLink,cashbackAmount);
		}else {
	        doEmvTradeDirect();
        }
		resetConnection("doEmvTrade__");
	}
    /**
     * Applies the same input, amount and cashback checks as doKeyboardTrade. Any failure sends a
     * cancel to the terminal instead of starting the EMV flow.
     */
    private void doEmvTradeDirect() {
        boolean f = amountInput.checkInput();
        if (f) {
            Tip.logDebug("set amount ");
            f = checkAmount(amount);
            if (f) {
                if (transactionType.equals("04")) {
                    f = checkCashback(cashbackAmount);
                }
                if (f) {
					userInputReady=false;
					while(!userInputReady){
						try {
							Thread.sleep(30);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
                    emvTrader.startEmvTrade(amount, transactionType,terminalId,currencyCode, posLink,cashbackAmount);
                    return;
                }
            } else {
                sendCancel(posLink);
            }
        } else {
            sendCancel(posLink);
        }
    }
	public enum TransactionType {
		/** Goods */
		GOODS,//01
		/** Services */
		SERVICES,//02
		/** Cash */
		CASH,//03
		/** CashBack */
		CASHBACK,//04
		/** Inquiry */
		INQUIRY,//05
		/** Transfer */
		TRANSFER,//06
		/** Administration */
		ADMIN,//07
		/** CashDeposit */
		CASHDEPOSIT,//08
		/** Payment */
		PAYMENT,//09
		/** EC qInquire Log */
		PBOCLOG,
		/** Sale */
		SALE,//0b(11)
		/** Pre-Auth 0c(12) */
		PREAUTH,
		/** ECQ_DESIGNATED_LOAD 10(16)  */
	    ECQ_DESIGNATED_LOAD,
	    ECQ_UNDESIGNATED_LOAD,//11(17)
	    /** ECQ_CASH_LOAD 12(18)  */
	    ECQ_CASH_LOAD,
	    /** ECQ_CASH_LOAD_VOID 13(19)  */
	    ECQ_CASH_LOAD_VOID,
		/**
		 * Mapped to 0x0A, the same code as PBOCLOG.
		 */
		ECQ_INQUIRE_LOG,
	    /** REFUND 14(20)  */
	    REFUND,
		/** UpdatePin, f0  */
		UPDATE_PIN

		;
	}
	/**
	 * This class calls only onRequestTransactionResult, onRequestWaitingUser, onRequestSetAmount
	 * and onDoTradeResult, each after a null check on the listener. onRequestSetAmount has a
	 * default body, so implementers may omit it.
	 */
	public interface ServiceListener {
		/**
		 * request online process
		 * @param tlv
		 */
		void onRequestOnlineProcess(String tlv);
		/**
		 * request trade result
		 * @param result
		 */
		void onRequestTransactionResult(QPOSService.TransactionResult result);

		/**
		 * request wait user to operator
		 */
		void onRequestWaitingUser();
		/**
		 * request the amount: answer with setAmount
		 */
		default void onRequestSetAmount() {
		}
		/**
		 *request  result of  trade
		 * @param result
		 * @param decodeData
		 */
		void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData);
		/**
		 * request time
		 */
		void onRequestTime();

		/**
		 * request batchData
		 * @param tlv
		 */
		void onRequestBatchData(String tlv);
		/**
		 * @param date:
         * Try another interface,
         * Please wait,
         * Remove card,
	        Clear display msg,
	        Processing,
	        Pin Ok,
	        Transaction terminated,
	        Input pin cmd,
	        magTo ICC trade
		 */
		void onRequestDisplay(Display date);
	}
	/**
	 * Empty input fails as INPUT_INVALID_FORMAT, and more than 8 characters or a leading zero
	 * fails as INPUT_INVALID. Any 8-digit value, at most 99,999,999, fits in an int, so the parse
	 * fails only on non-numeric text.
	 */
	private boolean checkCashback(String cashbackAmount) {
		boolean f = true;
		if (cashbackAmount == null || "".equals(cashbackAmount)) {
			Tip.logDebug("amount format error");
			f = false;
			getErrorMessage(Error.INPUT_INVALID_FORMAT);
			return f;
		} else if (cashbackAmount.length() > 8 || cashbackAmount.startsWith("0")) {
			getErrorMessage(Error.INPUT_INVALID);
			f = false;
			return f;
		} else {
			try {
				int checkAmount = Integer.parseInt(cashbackAmount);
			} catch (NumberFormatException e) {
				Tip.logDebug("amount format error");
				f = false;
				getErrorMessage(Error.INPUT_INVALID_FORMAT);
				return f;
			}
		}
		return f;
	}

}
