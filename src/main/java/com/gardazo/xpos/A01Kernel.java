/*
 * Single access point to the native library a01jni, whose entry points cover exchanging data with
 * a POS device as audio (sending, pulling and decoding samples, reading back status and strings)
 * and driving an EMV card transaction (setting amount, currency, time, PIN and application,
 * reading tags and online data). The class keeps no Java fields beyond a constant and one lazily
 * created instance; callers within the package obtain that instance through getInstance and call
 * the native methods on it.
 */
package com.gardazo.xpos;

public class A01Kernel {
	protected static final int DEFAULT_MODE = 2;
	private static A01Kernel instance = null;

	private A01Kernel() {
	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards; the private
	 * constructor leaves this as the only way to get one.
	 */
	protected static A01Kernel getInstance() {
		if (instance == null)
			instance = new A01Kernel();
		return instance;
	}

	static {
		// Without the native library the class still loads; its native calls then fail on use.
		try {
			System.loadLibrary("a01jni");
		} catch (Throwable e) {
			// Catching Throwable is needed because a missing or unloadable library raises
			// UnsatisfiedLinkError, an Error that a catch of Exception would miss.
			Tip.e("a01jni not loaded: " + e);
		}
	}

	public native void java_mobile_send_data(byte[] pControl);

	public native void java_mobile_continue_send_data();

	public native byte[] java_mobile_pull_audio_data();

	public native void java_set_debug(int mode);

	public native void java_mobile_init_receive(); // 手机解码初始化

	public native void java_mobile_conntinue_receive(); // 手机解码恢复接收

	public native void java_mobile_decode_audio(byte[] pAudio); // 手机解码，decode a sound samples

	public native int java_mobile_pull_status(); // 手机解码，返回POS端的指令状态

	public native byte[] java_mobile_get_string(); // 手机解码，返回POS端的板子返回的字符串的命令

	public native void java_mobile_init(); // 手机解码POS命令：初始化

	public native void java_mobile_para_cfg(byte[] r_pControlData); // 手机解码pos命令：参数化

	/**
	 * The length arrives as a Java byte, which is signed, so only values 0 to 127 pass as
	 * non-negative.
	 */
	public native void java_mobile_mgr_cmd(byte[] pControlData, byte pControlDataLen);

	public native void java_set_jump_threshold_positive(int positive, int negative); // 设置跳变门限

	public native int java_get_jni_version();

	public native void java_set_data_encryption_mode(byte[] modulus, int input);

	public native int java_initializeEMVFile();

	public native int java_initializeEMVOper();

	public native int java_initEMVSession();

	public native void java_set_start_with_force_online(int isForceOnline);

	public native void java_set_trans_datatime(byte[] transTime, int time_length);

	public native void java_set_amount(byte[] amount, int amount_length);

	public native void java_set_trans_currency_code(byte[] code, int code_length);

	public native void java_startEmvApp(int start_arg); // 开始执行EMV交易

	public native void java_set_emv_pin(byte[] pPin, int pin_length); // 输入密码

	public native void java_set_emv_app(int choseApp); // 选择应用

	public native void java_a01kernel_release();// 释放内核

	public native void java_a01kernel_init();// 初始化内核

	public native int java_get_emv_status();// 获取EMV交易状态

	public native void java_set_emv_status(int emvStatus);// 设置EMV状态

	public native int java_get_jni_temp_buf_len();// 获取临时缓存区数据长度

	public native void java_set_jni_temp_buf(byte[] jniBuf, int jniBuf_len);// 设置临时缓存数据

	public native byte[] java_get_jni_temp_buf();// 获取临时缓存数据

	public native byte[] java_get_icc_card_no(int flg, int pan_len);

	public native byte[] java_get_tag(byte[] tag_buf);

	public native byte[] java_get_packet_emv_online_data(byte[] arpc);

}
