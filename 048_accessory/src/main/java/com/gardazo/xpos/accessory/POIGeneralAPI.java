/*
 * Client-side access to a remote accessory service, looked up by name through ServiceManager, for
 * LEDs, beeper, RF registers, versions, certificates, printer, tamper and system-info calls. Most
 * public methods fetch a fresh service proxy, forward their arguments, and turn a RemoteException
 * into -1, null or nothing. A few methods add local work: getSystemInfo(int, g) and
 * getRFTempRegisterValue walk the service's reply with i, setRFTempRegister picks a value encoding
 * by register type, PedSetAnalogAlarm builds a bitmask, and getAttackedLogsList formats a text
 * report. Events flow back the other way: the service calls AccessoryListener on a binder thread,
 * which posts a Message to EventHandler, which hands it to every registered EventListener on a
 * looper thread. The one instance is created when the class is initialized and is returned by
 * getDefault.
 */
package com.gardazo.xpos.accessory;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.gardazo.xpos.k0;
import com.gardazo.xpos.l0;
import com.gardazo.xpos.servicemanager.POIServiceManager;
import com.gardazo.xpos.utils.attack.AttackValue;
import com.gardazo.xpos.utils.attack.b;
import com.gardazo.xpos.utils.attack.c;
import com.gardazo.xpos.utils.g;
import com.gardazo.xpos.utils.i;
import com.gardazo.xpos.utils.j;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The constructor is private, so mInstance is the only object, and all callers share its listener
 * list and handler.
 */
public class POIGeneralAPI {
	private final static String TAG = "POIGeneralAPI";
	/**
	 * Controls only the trace logging in registerListener, unregisterListener and EventHandler;
	 * errors and failures are logged whatever its value.
	 */
	private static final boolean DEBUG = k0.b;
	
	/**
	 * Each LED constant is a distinct single bit (0x10, 0x20, 0x40, 0x80), and it is passed
	 * unchanged as ledIndex to setLed and setLedFlash.
	 */
	public static final int LED_BLUE            = 0x0010;
	public static final int LED_GREEN           = 0x0020;
	public static final int LED_YELLOW          = 0x0040;
	public static final int LED_RED             = 0x0080;

	/**
	 * Type codes for getVersion(type), which forwards them to the service without checking them.
	 */
	public static final int VERSION_TYPE_SP                 = 0x0001;
	public static final int VERSION_TYPE_MP                 = 0x0002;
	public static final int VERSION_TYPE_AP                 = 0x0003;
	public static final int VERSION_TYPE_HW                 = 0x0004;
	public static final int VERSION_TYPE_SDK                = 0x0005;
	public static final int VERSION_TYPE_PSN                = 0x0006;
	public static final int VERSION_TYPE_DSN                = 0x0007;
	public static final int VERSION_TYPE_DSN2               = 0x0008;
	public static final int VERSION_TYPE_KERNEL             = 0x0009;
	public static final int VERSION_TYPE_FLASHID            = 0x000A;
	public static final int VERSION_TYPE_CUSTOMER_NAME      = 0x000B;
	public static final int VERSION_TYPE_CUSTOMER_SUBNAME   = 0x000C;

	public static final int VERSION_TYPE_EXTERNAL_BASE      = 0xFF00;
	public static final int VERSION_UART_LIBRARY            = 0x000D;

	public static final int VERSION_TYPE_IMEI1              = 0x000E;
	public static final int VERSION_TYPE_IMEI2              = 0x000F;

	public static final int VERSION_TYPE_SP_BOOTLOADER      = 0x0010;
	public static final int VERSION_TYPE_SP_INFO            = 0x0011;

	public static final int PAYMENT_APPLICATION_SCENE_UNENCRYPTED = 0; //非加密支付方式
	public static final int PAYMENT_APPLICATION_SCENE_MAG_ENCRYPTED = 1; //DES加密支付方式
	public static final int PAYMENT_APPLICATION_SCENE_ENCRYPTED = 2; //国际卡组织加密支付方式

	/**
	 * setRFTempRegister uses these codes to choose how a value is encoded. 0x3D and 0x3E carry
	 * address/value pairs. The other codes from 0x31 to 0x3C, except 0x36, carry one byte. Every
	 * other code carries an int.
	 */
	public static final int RF_REGISTER_TYPE_A_OCCV                 = 0x31;
	public static final int RF_REGISTER_TYPE_M1_OCCV                = 0x32;
	public static final int RF_REGISTER_TYPE_A_MICV					= 0x33;
	public static final int RF_REGISTER_TYPE_B_MICV					= 0x34;
	public static final int RF_REGISTER_TYPE_F_MICV					= 0x35;
	public static final int RF_REGISTER_CACHE_BUF_SIZE				= 0x36;
	public static final int RF_REGISTER_TYPE_A_SENSITIVITY          = 0x37;
	public static final int RF_REGISTER_TYPE_B_SENSITIVITY          = 0x38;
	public static final int RF_REGISTER_TYPE_F_SENSITIVITY          = 0x39;
	public static final int RF_REGISTER_TYPE_A_ANTENNA_GAIN         = 0x3A;
	public static final int RF_REGISTER_TYPE_B_ANTENNA_GAIN         = 0x3B;
	public static final int RF_REGISTER_TYPE_F_ANTENNA_GAIN         = 0x3C;
	public static final int RF_REGISTER_TYPE_A                      = 0x3D;
	public static final int RF_REGISTER_TYPE_B                      = 0x3E;
	public static final int RF_REGISTER_PERMIT_TYPE_FOR_DETECT      = 0x3F;
	public static final int RF_REGISTER_TYPE_F                      = 0x40;
	public static final int RF_REGISTER_TYPE_ISO15693				= 0x41;

	public static final int RF_REGISTER_TYPE_A_MODULATION_SOURCE= 0x4A;
	public static final int RF_REGISTER_TYPE_B_MODULATION_SOURCE= 0x4B;
	public static final int RF_REGISTER_TYPE_F_MODULATION_SOURCE= 0x4C;
	public static final int RF_REGISTER_TYPE_A_MODULATION_TABLE = 0x4D;
	public static final int RF_REGISTER_TYPE_B_MODULATION_TABLE = 0x4E;
	public static final int RF_REGISTER_TYPE_F_MODULATION_TABLE = 0x4F;

	public static final int RF_REGISTER_DIGITAL_TEST			= 0x50;
	public static final int RF_REGISTER_CARRIER_ON			    = 0x51;
	public static final int RF_REGISTER_CARRIER_OFF			    = 0x52;
	public static final int RF_REGISTER_CARRIER_RESET			= 0x53;

	public static final int RF_REGISTER_WUPA					= 0x54;
	public static final int RF_REGISTER_WUPB					= 0x55;
	public static final int RF_REGISTER_POLLING				    = 0x56;
	public static final int RF_REGISTER_ACTIVE				    = 0x57;

	public static final int RF_REGISTER_TRANSAC_A				= 0x58;
	public static final int RF_REGISTER_TRANSAC_B				= 0x59;

	public static final int RF_REGISTER_ADDR					= 0x27;

	/**
	 * getSystemInfo(int, g) looks for this tag in the reply it gets from a request made with an
	 * empty tag array.
	 */
	public static final int SYSTEM_INFO_TAG_BATTERY_VOLTAGE = 0xA1;//电池电压

	/**
	 * Codes that AccessoryListener posts and EventHandler.handleMessage switches on. arg1 and arg2
	 * carry what and extra, and obj carries the raw response bytes.
	 */
	private static final int ACCESSORY_MSG_ONINFO                   = 1;
	private static final int ACCESSORY_MSG_ONERROR                  = 2;
	private static final int ACCESSORY_MSG_ONTRANSMIT_RAW_CMD_RET   = 3;

	/**
	 * Callbacks run on the looper chosen in the constructor, not on the binder thread that
	 * received them, so a listener may touch objects owned by that looper.
	 */
	public interface EventListener {
		void onInfo(POIGeneralAPI accessory, int what, int extra); 
		void onError(POIGeneralAPI accessory, int what, int extra);
		void onTransmitRawCmdRet(POIGeneralAPI accessory, byte[] rsp);
	}
	
	/**
	 * Binder stub given to the service in registerListener. There is only one per API object, so
	 * register and unregister pass the same stub.
	 */
	private class AccessoryListener extends IPosAccessoryListener.Stub {
		public void onInfo(int what, int extra) {
			// Each callback only queues a message and returns. If the constructor found no looper,
			// the event is dropped here.
			if (mEventHandler != null) {
				mEventHandler.sendMessage(mEventHandler.obtainMessage(ACCESSORY_MSG_ONINFO, what, extra));			
			}			
		}

		public void onError(int what, int extra) {
			if (mEventHandler != null) {
				mEventHandler.sendMessage(mEventHandler.obtainMessage(ACCESSORY_MSG_ONERROR, what, extra));			
			}		
		}

		public void onTransmitRawCmdRet(byte[] rsp) {
			if (mEventHandler != null) {
				// The array goes into msg.obj, and every listener later receives that same array
				// reference, so a listener that changes it affects the ones after it.
				mEventHandler.sendMessage(mEventHandler.obtainMessage(ACCESSORY_MSG_ONTRANSMIT_RAW_CMD_RET, rsp));			
			}
		}
	}
	
	/**
	 * Runs handleMessage on the looper it was built with and passes each queued event to the
	 * listeners.
	 */
	private class EventHandler extends Handler {
		private POIGeneralAPI mAccessoryManager;
		
		/**
		 * manager is the object passed as the first argument of every EventListener callback.
		 */
		public EventHandler(POIGeneralAPI manager, Looper looper) {
			super(looper);
			mAccessoryManager = manager;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case	ACCESSORY_MSG_ONINFO:
					// The loop walks a copy, so a listener may call registerListener or
					// unregisterListener inside its callback. The monitor is reentrant on this
					// thread, and changing mListeners itself during the iteration would throw
					// ConcurrentModificationException.
					synchronized (mListeners) {
						for (EventListener item : new ArrayList<EventListener>(mListeners)) {
							try {
								if (DEBUG) l0.a(TAG, "onInfo listener= " + item + 
										", msg.arg1= " + msg.arg1 + ", msg.arg2=" + msg.arg2);
								
								item.onInfo(mAccessoryManager, msg.arg1, msg.arg2);
							} catch (Exception e) {
								l0.b(TAG, "Listener for onInfo failed", e);
							}							
						}						
					}
					
					break;
					
			case	ACCESSORY_MSG_ONERROR:
					synchronized (mListeners) {
						for (EventListener item : new ArrayList<EventListener>(mListeners)) {
							try {
								if (DEBUG) l0.a(TAG, "onError listener= " + item + 
										", msg.arg1= " + msg.arg1 + ", msg.arg2=" + msg.arg2);
								
								item.onError(mAccessoryManager, msg.arg1, msg.arg2);
							} catch (Exception e) {
								l0.b(TAG, "Listener for onError failed", e);
							}							
						}						
					}
					
					break;
					
			case	ACCESSORY_MSG_ONTRANSMIT_RAW_CMD_RET:
					synchronized (mListeners) {
						for (EventListener item : new ArrayList<EventListener>(mListeners)) {
							try {
								if (DEBUG) l0.a(TAG, "onTransmitRawCmdRet listener= " + item);
								
								item.onTransmitRawCmdRet(mAccessoryManager, (byte[])msg.obj);
							} catch (Exception e) {
								l0.b(TAG, "Listener for onTransmitRawCmdRet failed", e);
							}							
						}						
					}
					
					break;
			// Codes not listed above are ignored without logging.
			default:
					break;
			}
			
			return;
		}
	}
	
	/**
	 * Every read and write of this list in the class happens inside synchronized(mListeners), on
	 * both the caller's thread and the handler's thread.
	 */
	private ArrayList<EventListener> mListeners = new ArrayList<EventListener>();		
	private EventHandler mEventHandler;	
	private AccessoryListener mAccessoryListener;
	/**
	 * Created eagerly during class initialization, so Looper.myLooper() in the constructor belongs
	 * to whichever thread first touched this class.
	 */
	private static POIGeneralAPI mInstance = new POIGeneralAPI();

	private POIGeneralAPI() {		
		Looper looper;
		// Callbacks go to the initializing thread's looper if it has one, and otherwise to the
		// main looper.
		if ((looper = Looper.myLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else {
			mEventHandler = null;
		}
		
		mAccessoryListener = new AccessoryListener();
	}
	
	/**
	 * Always returns the same instance, so listeners registered through any caller share one list.
	 */
	public static POIGeneralAPI getDefault() {
		return mInstance;
	}
	
	/**
	 * The service is looked up again on every call and nothing is cached, so each public method
	 * does its own ServiceManager lookup.
	 */
	private IPosAccessory getService() {
		return IPosAccessory.Stub.asInterface(ServiceManager.getService("com.pos.service.accessory"));
	}
	
	
	/**
	 * Set time<br>
	 * @param time
	 * @return void
	 */
	public void setDateTime(byte[] time) {
		// Void wrappers like this one swallow RemoteException, so the caller cannot tell whether
		// the request reached the service.
		try {
			getService().setDateTime(time);
		} catch (RemoteException e) {
		}		
	}
	
	/**
	 * Get time<br>
	 * @return time
	 * @return NULL	:	exception
	 */
	public byte[] getDateTime() {
		// Wrappers that return an object give null on RemoteException, and callers must treat null
		// as failure.
		try {
			return getService().getDateTime();
		} catch (RemoteException e) {
			return null;
		}		
	}
	
	/**
	 * @return SPfirmware version
	 * @return NULL	:	exception
	 */
	public String getSpVersion() {
		try {
			j.a("POIGeneralAPI");//$NON-NLS-1$
			return getService().getSpVersion();
		} catch (RemoteException e) {
			return null;
		}		
	}
	
	/**
	 * @return APfirmware version
	 * @return NULL	:	exception			 
	 */
	public String getApVersion() {
		try {
			return getService().getApVersion();
		} catch (RemoteException e) {
			return null;
		}		
	}
	
	/**
	 * @return SDK version
	 * @return NULL	:	exception
	 */
	public String getSdkVersion() {
		try {
			return getService().getSdkVersion();
		} catch (RemoteException e) {
			return null;
		}	
	}
	
	
	/**
	 * @return Lib version
	 */
	public String getLibVersion() {
		String strLibVersion = null;	
		strLibVersion = String.format("", 
				"2.3.92", 20250714);//$NON-NLS-1$
		return strLibVersion;
	}
	
	/**
	 * @return Version of corresponding type
	 * @return NULL	:	exception	
	 */
	public String getVersion(int type) {
		// type is normally one of the VERSION_TYPE_ codes; it is not checked here.
		try {
			return getService().getVersion(type);
		} catch (RemoteException e) {
			return null;
		}			
	}

	/**
	 * ledIndex takes the LED_ bit constants, and a failure is silent as in the other void
	 * wrappers.
	 */
	public void setLed(int ledIndex, boolean onOff) {
		try {
			getService().setLed(ledIndex, onOff);
		} catch (RemoteException e) {
		}
	}
	
	public void setLedFlash(int ledIndex, int onTime, int offTime) {
		try {
			getService().setLedFlash(ledIndex, onTime, offTime);
		} catch (RemoteException e) {
		}
	}
	
	public void setBeep(boolean onOff, int frequency, int duration) {
		try {
			getService().setBeep(onOff, frequency, duration);
		} catch (RemoteException e) {
		}
	}

	public void setRFRegister(int regIndex, int index, int value) {
		try {
			getService().setRFRegister(regIndex, index, value);
		} catch (RemoteException e) {
		}
	}

	/**
	 * Get RF register values<br>
	 * @param regIndex
	 * @param ret	output of the register values
	 * @return 0			:	succeed
	 * @return -1		:	exception
	 */
	public int getRFRegister(byte[] regIndex, g ret) {
		// Int wrappers return -1 on RemoteException; otherwise they return the service's code
		// unchanged, and the service writes its output into ret.
		try {
			return getService().getRFRegister(regIndex, ret);
		} catch (RemoteException e) {
			return -1;
		}		
	}	
	

	/**
	 * Get attack logs
	 * @param regIndex
	 * @param ret	attack logs
	 * @return -1 on exception, else the service result
	 */
	public int getAttackedLogs(byte[] regIndex, g ret) {
		try {
			return getService().getAttackedLogs(regIndex, ret);
		} catch (RemoteException e) {
			return -1;
		}		
	}

	/**
	 * Fetches the logs through getAttackedLogs with a null index. A result of 0 produces a
	 * per-entry report, and any other result produces a failure text that includes the code.
	 */
	public String getAttackedLogsList(){
		StringBuilder sb = new StringBuilder();
		g result = new g();

		int nRet = getAttackedLogs(null, result);
		if (nRet == 0) {
			sb.append("Read attack log success").append("\n");
			// result.b is used twice: j.d turns it into the header line, and c.a turns it into the
			// list of entries.
			sb.append("AttackedLogs ").append(j.d(result.b)).append("\n").append("\n");
			List<b> attackedLogList = c.a(result.b);
			for (b attack:attackedLogList) {
				sb.append(attack.d()).append("\n");
				sb.append("Date : ").append(attack.c()).append("\n");
				sb.append("Attack Type : ").append(attack.a().name).append("\n");
				sb.append("Attack Value : ");
				// An entry with no values still gets its "Attack Value : " label, left empty.
				if (attack.b() != null) {
					List<AttackValue> values = attack.b();
					// Names are joined with " | " and no trailing separator, so values named A and
					// B print as "A | B".
					for(int i=0;i<values.size();i++)
					{
						sb.append(values.get(i).name);
						if(i<values.size()-1)
						{
							sb.append(" | ");
						}
					}
				}
				sb.append("\n").append("\n");
			}
			// Only the success report is logged, under its own tag instead of TAG.
			l0.b("com.xc.attacked", "AttackedLogs " + sb.toString());
		} else {
			sb.append("Read attack log failure").append("\n");
			sb.append("error code ").append(nRet).append("\n");
		}
		// Appended in both branches. A null from getSpVersion prints as "null" because
		// StringBuilder appends null that way.
		sb.append("SP version ").append(getSpVersion());
		return sb.toString();
	}

	
	/**
	 * @return 0   	: 	succeed
	 * @return -1    :	exception
	 */ 
	public   int  setDisableFunction(int function)
	{
		try{
			return getService().setDisableFunction(function);
		}catch(RemoteException e){
			return -1;
		}
	}
	
	
	
	/**
	 * switchI2CInteractive<br>
	 * Set the mode of i2c interactive security module
	 * @param i2cMode
	 * @param returnVal  the returned status of the switchI2CInteractive command.
	 * @return 0   	: 	succeed
	 * @return other  :	failure 
	 */
	public int switchI2CInteractive(byte[] i2cMode, g returnVal) {
		// A RemoteException gives -1; other nonzero codes come from the service.
		try {
			return getService().switchI2CInteractive(i2cMode, returnVal);
		} catch (RemoteException e) {
			return -1;
		}		
	}


	/**
	 * @param isData    Pass SendData and receive return information when type is true; Receive return information only when type is false.
	 * @return 0			:	succeed
	 * @return other	:	failure 
	 */
	public int transmitRawCmd(boolean isData, byte[] datacmd, g dataresult) {
		// With isData false, datacmd is still forwarded, and the service decides what to do with
		// it.
		try {
			return getService().transmitRawCmd(isData, datacmd, dataresult);
		} catch (RemoteException e) {
			return -1;
		}		
	}
	
	public int getRFRegisterValue(int regttype, int id)	{
		try {
            return getService().getRFRegisterValue(regttype, id);
		} catch (RemoteException e) {
			return -1;
		}	
	}

	/**
	 * @return 0    :        succeed
	 * @return -1    :        failure
	 */
	public int setFactoryFlag(int i){
		try {
			return getService().setFactoryFlag(i);
		} catch (RemoteException e) {
			return -1;
		}
	}

	/**
	 * @return 0    :        succeed
	 * @return -1    :        failure
	 */
	public int getFactoryFlag(int val){
		try {
			return getService().getFactoryFlag(val);
		} catch (RemoteException e) {
			return -1;
		}
	}

	/**
	 * @return 0    :        succeed
	 * @return -1    :        failure
	 */
	 public  int clearFactoryFlag(int index){
		 try {
			 return getService().clearFactoryFlag(index);
		 } catch (RemoteException e) {
			 return -1;
		 }
	 }
	
	
	public int setRFRegisterRaw(byte[] param) {
	    try {
            return getService().setRFRegisterRaw(param);
	    } catch (RemoteException e) {
            return -1;
	    }
	}


	public int setRFTempRegisterRaw(byte[] param) {
	   try{
	       return getService().setRFTempRegisterRaw(param);
	   } catch (RemoteException e) {
	       return -1;
	   }
	}

	public int getRFTempRegisterValueRaw(byte[] regIndex, g ret) {
	    try{
            return getService().getRFTempRegisterValueRaw(regIndex, ret);
	    } catch (RemoteException e) {
	       return -1;
	    }
    }


	/**
     *   setParameters
	 */
	public int setParameters(byte[] regIndex, g ret){
         try{
             return getService().setParameters(regIndex, ret);
         } catch (RemoteException e) {
             return -1;
         }
	}



    /**
     *  Set Persist System Property
     * @param propName
     * @param propValue
     */
    public int setProperty(String propName, String propValue) {
        try{
            return getService().setProperty(propName, propValue);
        } catch (RemoteException e) {
             return -1;
        }
    }
	
	/**
	 * Get System info of one tag<br>
	 * @param tag
	 * @param result	value of the tag
	 * @return 0			:	succeed
	 * @return other	:	failure      
	 */
	public int getSystemInfo(int tag, g result)	{
		// A null holder is rejected with -1 before any service call.
		if (result == null) {
			l0.b(TAG, "getSystemInfo:: invalid parameters!");//$NON-NLS-1$
			return -1;
		}
		
		g temp = new g();
		// Asks for system info with an empty tag array and then searches the reply locally for the
		// wanted tag.
		int ret = getSystemInfo(new byte[] {}, temp);
		// If the service succeeds but temp.b is null, or the tag is absent, result stays untouched
		// and 0 is still returned, so callers must also check result.
		if (ret == 0 && temp.b != null) {
				i tlv = new i(temp.b);
				
				// c() is tested before each step, b() is compared with tag, and d() advances; only
				// the first matching entry is copied.
				while(tlv.c()) {
					if (tlv.b() == tag) {
						byte[] val = tlv.a();
						// The value is copied, so result does not share temp's array, and result.a
						// is set to the copied length.
						result.b = Arrays.copyOf(val, val.length);
						result.a = result.b.length;
						break;
					}				
					tlv.d();
				}			
		}
	
		return ret;
	}	

	/**
	 * Get System info<br>
	 * @param sysInfoTags	Use TLV structure to define the values to be obtained.
	 * @return 0			:	succeed
	 * @return -1		:	exception
	 * @return other		:	api failure
	 */
	public int getSystemInfo(byte[] sysInfoTags, g sysInfo) {
		try {
			return getService().getSystemInfo(sysInfoTags, sysInfo);
		} catch (RemoteException e) {
			return -1;
		}
	}

	 /**
	 * Scanner Led light on/off<br>
	 * @param onOff
	 * @return 0			:	succeed
	 * @return other	:	failure      
	 */
	public int setScannerLed(boolean onOff)	{
		try {
			return getService().setScannerLed(onOff);
		} catch (RemoteException e) {
			return -1;
		}		
	}	
	
	 /**
	 * Open cashbox<br>
	 * @return 0			:	succeed
	 * @return other	:	failure      
	 */
	public int openCashbox()	{
		try {
			return getService().openCashbox();
		} catch (RemoteException e) {
			return -1;
		}		
	}
	
	

	/**
	 * Get SP firmware version<br>
	 * @return SP firmware version<br>			      
	 */
    public String getSpVersionEx(int spId)	{
	    try {
		    String version = getService().getSpVersionEx(spId);
            return version;
	    } catch (RemoteException e) {
	        return null;
		}
	}
    
    /**
     * Passes channelNo through; the channel overloads of setScannerLed and openCashbox both build
     * on this method.
     */
    public int setParametersEx(int channelNo, byte[] param, g returnVal){
    	try{
            return getService().setParametersEx(channelNo, param, returnVal);
    	} catch (RemoteException e) {
    		return -1;
    	}
    }

    /**
     * Enable/Disable scanner.
     * @param isoff    
     * @return == 0 : succeed，!=0 ： failure
     */
    public int setScannerLed(int channelNo, boolean isoff) {
       // Sends i.a(143, empty array) on the given channel with a null result holder, so only the
       // return code reports the outcome.
       return setParametersEx(channelNo, i.a(143, new byte[]{}), null);
    }
    
    public int openCashbox(int channelNo) {
    	int ret = 0;
    	// Makes two setParametersEx calls, with payload {0,0} and then {0,1}, and calls j.a(500)
    	// between them. The second runs only if the first returns 0, and the first nonzero code is
    	// returned.
    	ret = setParametersEx(channelNo, i.a(143, new byte[]{(byte)0, (byte)0}), null);
    	if (ret == 0) {
			j.a(500);
			ret = setParametersEx(channelNo, i.a(143, new byte[]{(byte)0, (byte)1}), null);
		}
    	return ret;
    }
	
	/**
	 * Transmit raw data to send command and receive response data
	 * @param isData    Send command and wait for response when type is true; Receive response without sending commands when the type is false.
	 * @return 0		:	succeed
	 * @return other	:	failure
	 */
	public int transmitRawCmdEx(int channelNo, boolean isData, byte[] datacmd, g dataresult) {
		// Same contract as transmitRawCmd, with the target channel chosen by channelNo.
		try {
			return getService().transmitRawCmdEx(channelNo, isData, datacmd, dataresult);
		} catch (RemoteException e) {
			return -1;
		}
	}
	
	
	/***********************************************************
	 * 
	 * @param regType
	 * @param regAddr
	 * @param value
	 * @return 0			:	succeed
	 * @return other	:	failure
	 ***********************************************************/
	public int setRFTempRegister(int regType, int regAddr, int value)	{
		int nRet = -1;
		byte[] tlvData = null;
		try {
			// Types A and B pack the address into the high byte and the value into the low byte of
			// a short. For example, regAddr 0x12 and value 0x34 give 0x1234. value must fit in 8
			// bits, or it will overlap the address bits.
			if (regType == RF_REGISTER_TYPE_A || regType == RF_REGISTER_TYPE_B)
			{
				tlvData = i.a(regType, (short)((regAddr<<8)|value));
			} 
			else if (regType == RF_REGISTER_CACHE_BUF_SIZE || regType < RF_REGISTER_TYPE_A_OCCV || regType > RF_REGISTER_TYPE_F_ANTENNA_GAIN)
			{
				tlvData = i.a(regType, value);
			} else {
				// The remaining codes 0x31..0x3C except 0x36, such as
				// RF_REGISTER_TYPE_A_SENSITIVITY (0x37), are narrowed to one byte, so only the low
				// 8 bits of value are kept.
				tlvData = i.a(regType, (byte)value);
			}
			
			nRet = setRFTempRegisterRaw(tlvData);
			if (nRet != 0) {
				l0.b(TAG, "setRFRegister:: failed!");//$NON-NLS-1$
			}
		} catch (Exception e)	{			
		}		
		
		return nRet;
	}
	
	/**
	 * Reads the whole temporary register set with a null index, then walks the reply for regType
	 * and decodes one value.
	 */
	public int getRFTempRegisterValue(int regType, int regAddr)	{
		int nRet = -1;
		g gRegVal = new g();
		byte[] pVal;
		try {
			nRet = getService().getRFTempRegisterValueRaw(null, gRegVal);
			if (nRet == 0) {
			    i tlv = new i(gRegVal.b);
			    while (tlv.c()) {
			    	if (tlv.b() == regType) {
			    		pVal = tlv.a();
			    		
		    			// Example: pVal {0x10,0x5A,0x11,0x7F} with regAddr 0x11 returns 0x7F
		    			// (127). Both the address and the value are masked, so they compare and
		    			// return as 0..255.
		    			if (regType == RF_REGISTER_TYPE_A || regType == RF_REGISTER_TYPE_B) {
			    			// value holds (address, value) byte pairs
			    			for (int i = 0; i < pVal.length; i += 2){
			    				if ((pVal[i]&0xFF)==regAddr){
			    					return (pVal[i+1]&0xff);
			    				}
			    			}
			    		}
			    		else if (pVal.length == 1) {
				    		return pVal[0]&0xFF;
				    	} else if ( pVal.length == 2) {
				    		return j.g(pVal);
				    	} else if (pVal.length == 4) {
				    		return j.e(pVal);
				    	} else {
				    		
				    		// An unexpected length is logged and the walk continues, so a later
				    		// entry of the same type can still match.
				    		l0.b(TAG, "getRFTempRegisterValue:: Parse value length error, len= " + pVal.length);//$NON-NLS-1$
				    	}
			    	}
			    	tlv.d();
			    }
			}
		} catch (RemoteException e) {			
		}
		
		// Reached when the type or address is not found. It returns nRet, which is 0 after a
		// successful fetch or the service's nonzero code; a RemoteException leaves -1.
		return nRet;
	}
	
	
	/**
     * @param antenna
     * @return 0			:	succeed; other  		:	failure
     */
    public int getAntennaPerformance(g antenna){
    	try{
            return getService().getAntennaPerformance(antenna);
    	}catch (RemoteException e) {
			return -1;
    	}
    }
    
	/**
	 * Set sp command timeout
	 * @param cmdTimeout	
	 * @retval nonzero 	: 	failed
	 * @retval 0 		        : 	succeeded 
	 */
	public int setSpCmdTimeout(long cmdTimeout) {
		// Targets the last SP index: with 2 SPs reported, spId is 1, and a count of 0 gives -1.
		return setSpCmdTimeout(POIServiceManager.getDefault().getNumberOfSp() - 1, cmdTimeout);
	}
    
	/**
	 * Set sp command timeout
	 * @param spId
	 * @param cmdTimeout	
	 * @retval nonzero 	: 	failed
	 * @retval 0 		        : 	succeeded 
	 */
	public int setSpCmdTimeout(int spId, long cmdTimeout) {
		// spId is forwarded unchecked; the range check, if any, is the service's.
		try {
			return getService().setSpCmdTimeout(spId, cmdTimeout);
		} catch(RemoteException e) {
			return -1;
		}
	}
	
	 /**
	 * @param scene:        Set the application coding scheme within the Terminal ( POSApp )
	 * @return 0			:	succeed; other  		:	failure
	 */
    public int setApplicationScene(int scene){
    	try{
            return getService().setApplicationScene(scene);
    	}catch (RemoteException e) {
			return -1;
    	}
    }
	
	 /**
	 * @return current application scene; -1 : exception
	 */
    public int getCurrentApplicationScene(){
    	try{
            return getService().getCurrentApplicationScene();
    	}catch (RemoteException e) {
			return -1;
    	}
    }

	/**
	 * get Certificate in POS
     * @return certificate data; NULL : exception
	 */
	public  byte[] getCertificate() {
		try{
			return getService().getCertificate();
		} catch (RemoteException e) {
			return null;
		}
	}

	
	//Please configure the security parameters before calling this function.
    /**
     * set Certificate in POS
     * @param data		:	Certificate data after pos encrypted
     * @return 0			:	succeed; other  		:	failure
     */
	public  int setCertificate(byte[] data) {
       // A RemoteException gives -1; any other code is the service's result for the encrypted
       // data.
       try{
	        return getService().setCertificate(data);
	    } catch (RemoteException e) {
			return -1; }
	}

	/**
	 * @return 0			:	succeed; other  		:	failure
     */
	public  int setSpSleep() {
		try{
			return getService().setSpSleep();
		} catch (RemoteException e) {
            return -1; }
	}
	
	//Please configure the security parameters before calling this function.
	/**
	 * delete Certificate in POS
     * @return 0			:	succeed; other  		:	failure
	 */
	public  int deleteCertificate(){
		    try{
		    	return getService().deleteCertificate();
		    }catch (RemoteException e) {
		    	return -1;
		    }
	}

	/**
	 *  Card slot light on/off
	 * @param is_light   "true"  light....
	 */
	public  void  setSlotLight(boolean is_light)  {
		try{
           getService().setSlotLight(is_light);
		}catch (RemoteException e) {
		}
	}


   //设备休眠唤醒
    public  void  wakeupMcu(boolean isWakeup){
    	// Failures are silent, so the caller cannot confirm the wake or sleep request.
    	try{
    		getService().wakeupMcu(isWakeup);
    	}catch (RemoteException e) {
		}
    }
    
    public  int setSpSleepTime(int setSpSleepTime){
    	try{
    		return getService().setSpSleepTime(setSpSleepTime);
    	}catch (RemoteException e) {
			return -1;
		}
    }

	 //设置键盘灯光
	public void  setKeyboardLight(boolean onOff){
		try{
			getService().setKeyboardLight(onOff);
		}catch (RemoteException e) {
		}
	}


    public  int setPrintMode(int setPrintMode){
    	try{
    		return getService().setPrintMode(setPrintMode);
    	}catch (RemoteException e) {
			return -1;
		}
	}

	public  int  getPrintMode(g setPrintMode)	{
		try{
            return getService().getPrintMode(setPrintMode);
		}catch (RemoteException e) {
		return -1;
	}
	}

    /**
     * 开启打印保持高浓度命令
     * @return -1：异常
     */
    public  int  setPrintKeepHighConcentration(boolean on){
    	try {
            return getService().setPrintKeepHighConcentration(on);
    	}catch (RemoteException e) {
    		return -1;
    	}
    }

    /**
     * 获取打印保持高浓度状态
     * @return -1：异常
     */
    public  int  getPrintKeepHighConcentration(g on){
    	try {
            return getService().getPrintKeepHighConcentration(on);
    	}catch (RemoteException e) {
    		return -1;
    	}
    }

	/**
	 * 设置PIN结果类型
	 * @param type
	 * @return -1：异常
	 */
	public  int PedSetPinResultType(int type) {
		try {
            return getService().PedSetPinResultType(type);
		}catch (RemoteException e) {
		return -1;
	}
	}

	/**
	 * 设置模拟量保护门限
	 * @param AnalogAlarmDoor ：要设置的路号（1-7），每一路对应掩码中的一位
	 *
	 * @return -1：参数错误或异常
	 */
	public  int PedSetAnalogAlarm(int ... AnalogAlarmDoor)	{
		// Each door sets the bit numbered by the door, so doors 1 and 3 give 0b1010 = 0x0A. Bit 0
		// is never set, and door 7 sets 0x80, which becomes -128 after the byte cast.
		int mask = 0;
		try {
			for (int door : AnalogAlarmDoor) {
				// One out-of-range door rejects the whole call before the service is contacted.
				if ((door < 1) || (door > 7)) {
					return -1;
				}
				mask |= 1 << door;
			}
            // An empty argument list sends mask 0.
            return getService().setAnalogAlarm((byte) mask);
		}catch (RemoteException e) {
		return -1;
	}
	}

	/**
	 * 设置防拆敏感度
	 * @param type ：敏感度等级
	 *
	 * @return -1：异常
	 */
	public  int PedSetTamperSensitivity(int type)	{
		try {
            return getService().PedSetTamperSensitivity(type);
		}catch (RemoteException e) {
		return -1;
	}
	}

	/**
	 * 获取防拆敏感度
	 * @param state ：敏感度等级
	 *
	 * @return -1：异常
	 */
	public  int PedGetTamperSensitivity(g state){
		try {
            return getService().PedGetTamperSensitivity(state);
		}catch (RemoteException e) {
		return -1;
	}
	}

	  /**
	 * 获取异常事件日志
	 * @param logInfo ：获取的异常事件信息
	 */
	public  int getAbnormalLogs(g logInfo)	{
		try {
			// The service writes the log data into logInfo; the return value is only the status.
			return getService().getAbnormalLogs(logInfo);
		}catch (RemoteException e) {
			return -1;
		}
	}

	  /*
	 * 清除异常事件日志
	 */
	public  int clearAbnormalLogs()	{
		try {
			return getService().clearAbnormalLogs();
		}catch (RemoteException e) {
			return -1;
		}
	}

	/**
	 * 获取各卡槽卡片的状态信息
	 * @param state
	 */
	public  int getIccSlotStatus(g state){
		try {
			return getService().getIccSlotStatus(state);
		}catch (RemoteException e) {
			return -1;
		}
	}

	/**
	 * 获取非接卡状态
	 * @param state
	 */
	public  int getPiccStatus(g state){
		try {
			return getService().getPiccStatus(state);
		}catch (RemoteException e) {
			return -1;
		}
	}

	/**
	 * 非接卡读卡成功声音或指示灯使能开关
	 * enable true 开启   false关闭
	 * @retval -1 异常
	 */
	public  int setPiccReadCardBuzzer(boolean enable){
		try {
			return getService().setPiccReadCardBuzzer(enable);
		}catch (RemoteException e) {
			return -1;
		}
	}

	public  int setSpReboot() {
		try {
			return getService().setSpReboot();
		}catch (RemoteException e) {
			return -1;
		}
	}

	// Set LPCD mode
	public  int PedSetLpcdMode(int mode) {
		try {
			return getService().PedSetLpcdMode(mode);
		}catch (RemoteException e) {
			return -1;
		}
	}

	/**
	 * Null listeners and listeners already in the list are ignored.
	 */
	public void registerListener(EventListener listener) {
		synchronized(mListeners) {
			if (DEBUG) l0.a(TAG, "registerListener listener= " + listener);						
			if ((listener != null) && !mListeners.contains(listener)) {
				// Without multi-user callback support, only the newest listener is kept, and the
				// earlier ones silently stop receiving events.
				if (!POIServiceManager.getDefault().isSupportMultiUsersCallback()) {
					mListeners.clear();
				}
				
				mListeners.add(listener);
				// The stub is registered with the service whenever the list reaches one entry,
				// including right after clear() emptied it.
				if (mListeners.size() == 1) {
					try {
						getService().registerListener(mAccessoryListener);
					} catch (RemoteException e) {						
					}				}
	        }
	 	}		
	}
	
	public void unregisterListener(EventListener listener) {
		if (DEBUG) l0.a(TAG, "unregisterListener listener= " + listener);
		
    	synchronized(mListeners) {
    		// Removing null or an unknown listener changes nothing, but if the list is then empty
    		// the remote unregister call is still made.
    		mListeners.remove(listener);
    		if (mListeners.size() == 0) {
				try {
					getService().unregisterListener(mAccessoryListener);
				} catch (RemoteException e) {						
				}    			
    		}
    	}		
		return;
	}
}
