/*
 * Holds shared device state for the audio POS code and derives per-handset audio settings from the
 * Build brand and model. initialize stores the Context and client key that the volume, network and
 * telephony helpers read later. The protected setters fill version and result fields that
 * getAudioConfig copies into a DeviceInfo when the network flag is set and a connection is up.
 * getAudioConfig picks a decode parameter row, two thresholds and a buffer coefficient by brand
 * and model, may clear the global audioControl flag, and returns them all in a Hashtable.
 */
package com.gardazo.xpos;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

/**
 * Raw Hashtable is used for the returned maps, so their keys and values are untyped Objects.
 */
@SuppressWarnings("rawtypes")
public class DeviceUtil {

	/**
	 * Brand and model are read once when the class loads, and every lookup below compares against
	 * these cached values.
	 */
	private static String deviceModel=Build.MODEL;
	private static String deviceBrand=Build.BRAND;
	
	/**
	 * Null until initialize runs; while it is unset, adjustMediaVolume and isNetworkConnected
	 * return false and collectTelephonyInfo returns null.
	 */
	private static Context mContext=null;
	
	private static  String clientKey="";
	
	private static String jniVersion="";
	
	private static String firmwareVersion="";
	private static String hardwareVersion="";
	
	private static String terminalNo="";
	
	private static String downloadResult="";
	
	private static boolean dlResult=false;
	
	private static String tradingHours="";
	
	/**
	 * Must be set true through setNetworkReady before isNetworkConnected will query the
	 * ConnectivityManager at all.
	 */
	private static boolean networkReady=false;
	
	/**
	 * Starts true; within this class only the docomo SO-03F branch of getAudioConfig clears it,
	 * and the value is handed out under the audioControl key.
	 */
	private static boolean audioControl=true;
	
	
	// audio decode parameter sets, selected by the config index
	private static byte[][] audioConfigParas={
			new byte[]{0x09,0x01,0x12,0x01,0x00,0x7f,0x20,0x02,0x09,0x10},
			new byte[]{0x09,0x01,0x12,0x01,0x00,0x03,0x03,0x02,0x09,0x10},
			new byte[]{0x09,0x01,0x12,0x01,0x01,0x7f,0x7f,0x02,0x09,0x10},
			new byte[]{0x12,0x01,0x24,0x01,0x00,0x7f,0x7f,0x04,0x12,0x20},
	};
	
	

	protected static boolean getAudioControl() {
		return audioControl;
	}



	protected static void setAudioControl(boolean audioControl) {
		DeviceUtil.audioControl = audioControl;
	}



	protected static boolean getNetworkReady() {
		return networkReady;
	}



	protected static void setNetworkReady(boolean networkReady) {
		DeviceUtil.networkReady = networkReady;
	}



	/**
	 * This value ends up in the DeviceInfo terminal-number result field, not a download field.
	 */
	protected static void setDownloadResult(String downloadResult) {
		DeviceUtil.downloadResult = downloadResult;
	}



	/**
	 * Hardware and firmware versions are stored by getAudioConfig as the DeviceInfo ICC and MCR
	 * results respectively.
	 */
	protected static void setFirmwareVersion(String firmwareVersion) {
		DeviceUtil.firmwareVersion = firmwareVersion;
	}



	protected static void setHardwareVersion(String hardwareVersion) {
		DeviceUtil.hardwareVersion = hardwareVersion;
	}



	protected static void setDlResult(boolean bl) {
		DeviceUtil.dlResult = bl;
	}



	protected static void setTradingHours(String tradingHours) {
		DeviceUtil.tradingHours = tradingHours;
	}



	/**
	 * appVersion is written into DeviceInfo's communication mode field.
	 */
	protected static void setAppVersion(String appVersion) {
		DeviceUtil.appVersion = appVersion;
	}



	private static String appVersion="";

	protected static String getModel(){
		return deviceModel;
	}
	
	protected static String getBrand(){ 
		return deviceBrand;
	}
	
	/**
	 * Must run before the other helpers; it logs brand and model and keeps the Context and key for
	 * later calls.
	 */
	protected static void initialize(Context context,String clientKey_){
		PosLog.logError("phone brand: "+deviceBrand+",model: "+deviceModel);
		DeviceUtil.mContext=context;
		clientKey=clientKey_;
	}
	protected static Context getContext(){
		return mContext;
	}
	
	/**
	 * Sets the music stream to factor tenths of its maximum using integer arithmetic: with a
	 * maximum of 15 and factor 8 the target is 15*8/10 = 12. It writes only when the current level
	 * differs, and returns true whenever a Context exists, whether or not the volume changed.
	 */
	protected static boolean adjustMediaVolume(){
		if(mContext==null)return false;
		AudioManager audioManager=(AudioManager)(mContext.getSystemService(Context.AUDIO_SERVICE));
		int maxVolume=audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int curVolume=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int factor=resolveVolumeFactor();
		PosLog.logInfo("max volume = "+maxVolume+",current = "+curVolume+" ,need set volume = "+ (maxVolume*factor/10)+",factor = "+factor);
		if(maxVolume*factor/10!=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))//已经调整过了,不需要调整了
		    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume * factor /10, AudioManager.FLAG_PLAY_SOUND);
		return true;
	}
	
	/**
	 * When non-empty it replaces the brand table as the volume factor, and getAudioConfig treats a
	 * non-empty value as the signal to adjust the volume.
	 */
	private static String audioFactory="";
	
	/**
	 * The table yields factors from 4 to 10, read as tenths of the stream maximum; brand checks
	 * ignore case while model checks match exactly.
	 */
	private static int resolveVolumeFactor(){
		int rs=0;
		// "".equals(null) is false, so the null test after it still sends a null value down the
		// table path.
		if("".equals(audioFactory)||audioFactory==null){
			
			if(deviceBrand.toUpperCase().equals("MOTO") || deviceBrand.toUpperCase().equals("MOTO_RTEU") ||deviceBrand.toLowerCase().equals("motorola")){
				rs=4;
			}
			else if(deviceBrand.toLowerCase().equals("google")){
				rs=8;
			}
			else if(deviceBrand.toLowerCase().equals("samsung")){
				if(deviceModel.equals("OMAP_SS")){
					rs=6;
				}else if(deviceModel.equals("GT-N7000")){
					rs=8;
				}else if(deviceModel.equals("GT-N7100")){
					rs=10;
				}else if(deviceModel.equals("GT-S5570")){
					rs=10;
				}else if(deviceModel.equals("SM-N9008")){
					rs=10;
				}else if(deviceModel.equals("SM-N9109W")){
					rs=8;
				}else{
					rs=9;
				}
			}else if(deviceBrand.toUpperCase().equals("ZTE")){
				if(deviceModel.equals("ZTE U970")){
					rs=4;
				}else if(deviceModel.equals("ZTE U930")){
					rs=4;
				}else{
					rs=6;
				}
			}else if(deviceBrand.toUpperCase().equals("LENOVO")){
				if(deviceModel.equals("Lenovo A366t")){
					rs=10;
				}else if(deviceModel.equals("Lenovo A66t")){
					rs=8;
				}else{
					rs=9;
				}
			}else if(deviceBrand.toLowerCase().equals("coolpad")){
				if(deviceModel.equals("Coolpad W706")){
					rs=8;
				}else{
					rs=10;
				}
			}else if(deviceBrand.toLowerCase().equals("alps")){
				rs=8;
			}else if(deviceBrand.toLowerCase().equals("xiaomi")){
				if(deviceModel.startsWith("MI 1S")){
					rs = 8;
				}else{
					rs = 8;
				}
			}else if(deviceBrand.toLowerCase().equals("lge")){
				rs = 10;
			}else if(deviceBrand.toLowerCase().equals("huawei")){
				if(deviceModel.equals("PE-TL20")){
					rs=9;
				}else{
					rs = 10;
				}
			}else if(deviceBrand.toLowerCase().equals("honor")){
				if(deviceModel.equals("Che1-CL20")){
					rs = 8;
				}else{
					rs = 10;
				}
			}else{
				rs=10;
			}
			
			// These model overrides run after the brand table and replace its result whatever the
			// brand, so HUAWEI T8600 gets 4 although the huawei branch gave 10.
			if(deviceModel.equals("U9200")){
				rs = 8;
			}else if(deviceModel.equals("LG-P970")){
				rs=10;
			}else if(deviceModel.equals("HUAWEI T8600")){
				rs=4;
			}else if(deviceModel.equals("C8500")){
				rs=8;
			}else if(deviceModel.equals("MT887")){
				rs=4;
			}
		
			
		}else{
			// A non-numeric value makes parseInt throw NumberFormatException out of this method.
			rs=Integer.parseInt(audioFactory);
		}
		return rs;
	}
	
	/**
	 * Returns true on the first network whose state is CONNECTED; a cleared ready flag, missing
	 * Context, missing service or empty network list all give false.
	 */
	protected static boolean isNetworkConnected(){
		if(!getNetworkReady()){
			return false;
		}
		Context context=getContext();
		if(context==null)return false;
		 ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm==null)return false;
		NetworkInfo[] ns=cm.getAllNetworkInfo();
		if(ns!=null&&ns.length>0){
			for(int i=0;i<ns.length;i++){
				// Every network examined is logged, stopping at the first connected one.
				PosLog.logError(i+"===状态==="+ns[i].getState());
				PosLog.logError(i+"===类型==="+ns[i].getTypeName());
				if(ns[i].getState()==NetworkInfo.State.CONNECTED){
					return true;
				}
			}
		}else{
			return false;
		}

		return false;
	}

	
	/**
	 * Unlike the other helpers this is an instance method. String.valueOf turns null results into
	 * the text "null", so every key is always present in the table.
	 */
	protected Hashtable collectTelephonyInfo(){
		Context context=getContext();
		if(context==null)return null;
		Hashtable infoTable=new Hashtable();
		TelephonyManager tManager=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		infoTable.put("callState",String.valueOf(tManager.getCallState()));
		infoTable.put("dataActivity",String.valueOf(tManager.getDataActivity()));
		
		infoTable.put("dataState",String.valueOf(tManager.getDataState()));
		infoTable.put("deviceId",String.valueOf(tManager.getDeviceId()));
		
		infoTable.put("deviceSoftwareVersion",String.valueOf(tManager.getDeviceSoftwareVersion()));
		infoTable.put("line1Number",String.valueOf(tManager.getLine1Number()));
	   
		List<NeighboringCellInfo> infos = tManager.getNeighboringCellInfo();
	   
	    if (infos != null) for (NeighboringCellInfo info1 : infos) { 
	    	info1.getCid(); 
	    	info1.getLac(); 
	    	info1.getNetworkType(); 
	        info1.getPsc(); 
	        info1.getRssi(); 
	    	
	    } 
	   
	    infoTable.put("networkCountryIso", String.valueOf(tManager.getNetworkCountryIso()));
	    infoTable.put("networkOperator", String.valueOf(tManager.getNetworkOperator()));
	    infoTable.put("networkOperatorName", String.valueOf(tManager.getNetworkOperatorName()));
	
	    infoTable.put("networkTyp", String.valueOf(tManager.getNetworkType()));
	    infoTable.put("phoneType", String.valueOf(tManager.getPhoneType()));
	    infoTable.put("simCountryIso", String.valueOf(tManager.getSimCountryIso()));
	    infoTable.put("simOperator", String.valueOf(tManager.getSimOperator()));
	    infoTable.put("simOperatorName", String.valueOf(tManager.getSimOperatorName()));
	    infoTable.put("simSerialNumber", String.valueOf(tManager.getSimSerialNumber()));
	    infoTable.put("simState", String.valueOf(tManager.getSimState()));
	    infoTable.put("subscriberId", String.valueOf(tManager.getSubscriberId())); // imsi
	    infoTable.put("voiceMailAlphaTag", String.valueOf(tManager.getVoiceMailAlphaTag()));
	    infoTable.put("voiceMailNumber", String.valueOf(tManager.getVoiceMailNumber()));
	    infoTable.put("hasIccCard", String.valueOf(tManager.hasIccCard()));
	    infoTable.put("isNetworkRoaming", String.valueOf(tManager.isNetworkRoaming()));
	  
	    return infoTable;
	}
	
	protected static Hashtable getAudioConfig(){
		// These defaults, row 0, coefficient 2, positive 200 and negative 50, apply whenever no
		// branch below overrides them.
		int index=0,PLAY_BUF_SIZE_COO=2;
		int positive=200,negative=50;
		try{
			// The first matching brand and model branch wins, so a handset matching two branches
			// gets only the earlier one.
			if(deviceBrand.toLowerCase().equals("alps")&&deviceModel.toUpperCase().equals("QDB_E11")){
				index=1;positive=1600;negative=20;
			}else	
			if(deviceBrand.toLowerCase().equals("samsung")&& (deviceModel.equals("SM-N9109W"))){
				index=0 ;positive=500;negative=8;				
			}else if((deviceBrand.toLowerCase().equals("htc")&&deviceModel.startsWith("HTC 802t"))||
					(deviceBrand.toLowerCase().equals("huawei")&&deviceModel.startsWith("HUAWEI P7"))||
						(deviceBrand.toLowerCase().equals("huawei")&&deviceModel.startsWith("PE-TL"))){
				index=0 ;positive=200;negative=20;	
			}
			else if(deviceBrand.toUpperCase().equals("UOOGOU")&& (deviceModel.toUpperCase().equals("UOOGOU"))){
				index=0 ;positive=200;negative=8;PLAY_BUF_SIZE_COO=1;
			}else if( (deviceBrand.equals("Honor") && deviceModel.equals("Che1-CL20")) || (deviceBrand.equals("Huawei") && deviceModel.equals("C8817D"))){
				index=3 ;positive=200;negative=50;	
			}else if( (deviceBrand.equals("samsung") && deviceModel.equals("SM-G5308W")) || (deviceBrand.equals("samsung") && deviceModel.startsWith("SM-A5"))){
				index=3 ;positive=200;negative=50;	
			}else if( (deviceBrand.equals("Xiaomi") && deviceModel.startsWith("201"))){
				index=3 ;positive=200;negative=50;	
			}else if( (deviceBrand.equals("docomo") && deviceModel.startsWith("SO-03F"))){
				PosLog.logInfo("sony*****");
				// The flag is static, so it stays false for every later call and caller, not just
				// this result.
				DeviceUtil.setAudioControl(false);
				index=3 ;positive=200;negative=50;	
				PLAY_BUF_SIZE_COO=1;
			}else if(deviceBrand.equals("samsung")&&deviceModel.toUpperCase().equals("SM-N9008")){
				// Index is not assigned here, so this model keeps the default row 0 with its own
				// thresholds.
				positive=500;negative=8;PLAY_BUF_SIZE_COO=1;
			}else{
				index=0 ;positive=200;negative=50;	
			}
		}catch(Exception e){
			e.printStackTrace();
		}
			
		// Only with the ready flag set and a live connection does it fetch the JNI kernel version
		// and record the stored fields in a DeviceInfo stamped with local time as yyyyMMddHHmmss.
		if(getNetworkReady()&&isNetworkConnected()){
				jniVersion=String.valueOf(A01Kernel.getInstance().java_get_jni_version());
				
					DeviceInfo deviceInfo=new DeviceInfo();
					deviceInfo.setBrand(deviceBrand);
					deviceInfo.setModel(deviceModel);
					deviceInfo.setCommunicationMode(appVersion);
					deviceInfo.setAudioVersion(jniVersion);//kernel version of audio
					deviceInfo.setSdkVersion(clientKey);//sdk version
						
					deviceInfo.setDate(new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime()));
					
					deviceInfo.setDlResult(DeviceUtil.dlResult);
					deviceInfo.setTerminalNo(DeviceUtil.terminalNo);
					deviceInfo.setIccResult(hardwareVersion);
					deviceInfo.setMcrResult(firmwareVersion);
					deviceInfo.setTerminalNoResult(downloadResult);
					deviceInfo.setTradingHours(tradingHours);
					(deviceBrand.trim()+"_"+deviceModel.trim()).toUpperCase().replace(" ", "_");
		}
		// Volume is adjusted only when audioFactory is non-empty; the brand table alone never
		// triggers a change from here.
		if(audioFactory!=null	 && !"".equals(audioFactory)){
			DeviceUtil.adjustMediaVolume();
		}
		// Index must stay within the four rows of audioConfigParas, or this lookup throws
		// ArrayIndexOutOfBoundsException.
		byte[] para = audioConfigParas[index];
		Hashtable audioConfig = new Hashtable();
		audioConfig.put("audio_decode_config_index", index);
		audioConfig.put("PLAY_BUF_SIZE_COO", PLAY_BUF_SIZE_COO);
		audioConfig.put("positive", positive);
		// The key is spelled "negatvie", and readers of this map must use that exact spelling.
		audioConfig.put("negatvie", negative);
		audioConfig.put("audioControl", DeviceUtil.getAudioControl());
		audioConfig.put("paras", para);
		return audioConfig;
	}

}
