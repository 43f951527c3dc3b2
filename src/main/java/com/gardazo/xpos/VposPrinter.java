/*
 * Drives a receipt printer over the shared PinpadVpos channel. Each job first powers the printer
 * through a sysfs power node and opens the port (prepareForPrint), then sends a series of
 * PosCommand frames, reading a reply after each one, and finally powers down through close. Text
 * jobs wrap GBK text into lines of at most 32 bytes and send one frame per line. Text jobs end
 * early with NO_PAPER when a reply's second byte is 0x10. The test page sends fixed frames and a
 * bitmap and ignores replies. One lazily created instance holds the powerOffPos setting that close
 * reads.
 */
package com.gardazo.xpos;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 *打印机控制
 *打印机的三种状态：1、打印正常
                 2、打印纸缺失
                 3、打印头过热
 *
 */
public class VposPrinter {
    /**
     * Return codes of printGbkText.
     */
    public static final int NO_PAPER = -1;
    public static final int TOO_HOT = -2;
    public static final int SUCCESS = 0;
    private static VposPrinter instance = null;

	/**
	 * 取得打印机实例
	 * @return 返回打印机实例
	 */
    public static VposPrinter getInstance() {
        // The instance is built on the first call, and later calls get the same object, so a
        // setPowerOffPos change lasts for every later job.
        if (instance == null) {
            instance = new VposPrinter();
        }
        return instance;
    }
	/**
	 * 根据GBK编码字符串进行打印
	 * @param message：打印内容
	 *        space: 行距坐标
	 * @return 返回打印机的状态值
	 */
    public int printGbkText(String message,Integer space) {
        // Lines are wrapped to 32 GBK bytes before printing.
        message= splitToLines(message);

        // After wrapping, every line ends in \n, so printText can split on \n and send each
        // wrapped line as its own frame.
        return printText(message,space);
    }
        


    /**
     * Any value other than 0 or 1 selects /sys/power/printer; with 3, both power helpers write
     * there.
     */
    private static int printerType=3;
    /**
     * Reassigned from PinpadVpos.getInstance() both here and in close, so it carries nothing of
     * its own from one job to the next.
     */
    private PinpadVpos printerChannel = null;

    /**
     * A private constructor leaves getInstance as the only way to obtain the printer.
     */
    private VposPrinter() {
    }

    // 打印
    private int printText(String message,Integer space) {
        // Power and port come up before openConnection, so the channel is opened on a printer that
        // is already powered.
        prepareForPrint();
        printerChannel = PinpadVpos.getInstance();
        printerChannel.openConnection();
        byte[] buf;
        PosResponse _response;
        String[] lines = message.split("\\n");

        // 关闭打印机
        PosCommand _cmd = new PosCommand(0x50, 0xc0, 10, Util.HexStringToByteArray("1B53"));
        printerChannel.sendCommand(_cmd);
        // A null reply is not treated as an error. Only a reply whose byte at index 1 is 0x10
        // stops the job, and the same check follows every later command.
        _response = printerChannel.receiveResponse(15);

        //出错:没有打印纸
        if(_response!=null&&_response.getByte(1) ==0x10){
            // Every early return goes through close, so the power node is disabled and the channel
            // closed even when the job stops.
            close();
            return NO_PAPER;
        }

        //设置行距
        if(null!=space){
        	String spaces = "";
        	// The value must come out as exactly two hex digits, which holds only for 0..255. For
        	// example, 5 becomes "05" and 24 becomes "18", giving the command bytes 1B 1B 33 18.
        	if(space<16){
        		spaces="0"+Integer.toHexString(space);
        	}else{
        		spaces=Integer.toHexString(space);
        	}
			_cmd = new PosCommand(0x50, 0xc0, 10, Util.HexStringToByteArray("1B1B33"+spaces));
			printerChannel.sendCommand(_cmd);
			_response = printerChannel.receiveResponse(15);

			//出错:没有打印纸
			if(_response!=null&&_response.getByte(1) ==0x10){
				close();
				return NO_PAPER;
			}
		}

        // split drops trailing empty lines; inner blank lines are sent as the prefix byte alone.
        for (String line : lines) {
            try {
                // 单字节打印标识符
                buf = line.getBytes("gbk");
                byte[] temp = buf;
                byte[] str_buf = new byte[temp.length + 1];
                str_buf[0] = 0x1d;
                System.arraycopy(temp, 0, str_buf, 1, temp.length);

                _cmd = new PosCommand(0x50, 0xc0, 10, str_buf);
                printerChannel.sendCommand(_cmd);
            
                _response = printerChannel.receiveResponse(15);
                if(_response!=null&&_response.getByte(1) ==0x10){
                    close();
                    return NO_PAPER;
                }
            } catch (UnsupportedEncodingException e) {
                // Power is released before the failure is rethrown as an unchecked
                // RuntimeException, so callers do not see a checked exception.
                close();
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

     // 走纸
        _cmd = new PosCommand(0x50, 0xc0, 10, Util.HexStringToByteArray("1B1B6410"));
        // The paper feed and the reset that follows are checked for no paper in the same way as
        // the text lines.
        printerChannel.sendCommand(_cmd);
        _response = printerChannel.receiveResponse(15);
        if(_response!=null&&_response.getByte(1) ==0x10){
            close();
            return NO_PAPER;
        }

        //重置配置参数
        _cmd = new PosCommand(0x50, 0xc0, 10, Util.HexStringToByteArray("1B54"));
        printerChannel.sendCommand(_cmd);
        _response = printerChannel.receiveResponse(15);
        if(_response!=null&&_response.getByte(1) ==0x10){
            close();
            return NO_PAPER;
        }

        // On the success path, close runs the same power-down as the error paths.
        close();
        return SUCCESS;
    }



	/**
	 * This is the public entry for the test page. The picture must be packed as 26 bytes per row.
	 */
	public void printTestPage(byte[] picData) {
		printTestPageData(picData);
	}
    /**
     * Replies are read but never checked, so a missing paper reply does not stop the test page.
     * picData holds the picture's rows of 26 bytes; every whole row is printed.
     */
    private void printTestPageData(byte[] picData) {
        prepareForPrint();
        // The channel is held in a local variable here rather than in printerChannel, and close
        // fetches its own reference anyway.
        PinpadVpos pwc =  PinpadVpos.getInstance();
        pwc.openConnection();
        PosResponse _response;

        // 关闭打印机
        PosCommand _cmd = new PosCommand(0x50, 0xc0, 10, Util.HexStringToByteArray("1B53"));
        pwc.sendCommand(_cmd);
        _response = pwc.receiveResponse(15);

		_cmd = new PosCommand(0x50, 0xc0, 10, Util.HexStringToByteArray("1B1B4D01"));	//设置16点阵
		pwc.sendCommand(_cmd);
		_response = pwc.receiveResponse(15);

		Tip.logDebug("打印机16点阵：：1B1B4D01");
		_cmd = new PosCommand(0x50, 0xc0, 10, Util.HexStringToByteArray("1B1B6100"));	//设置居中对其
		pwc.sendCommand(_cmd);
		_response = pwc.receiveResponse(15);
		_cmd = new PosCommand(0x50, 0xc0, 10, Util.HexStringToByteArray("1D2A2A2A2A2AB4F2D3A1BBFAB2E2CAD4B3CCD0F2BFAACABC2A2A2A2A2A0A0D"));
		pwc.sendCommand(_cmd);
		_response = pwc.receiveResponse(15);
		_cmd = new PosCommand(0x50, 0xc0, 10, Util.HexStringToByteArray("1D6162636465663A213F0D0A"));
		pwc.sendCommand(_cmd);
		_response = pwc.receiveResponse(15);
		_cmd = new PosCommand(0x50, 0xc0, 10, Util.HexStringToByteArray("1D41424344454647484D0D0A"));
		pwc.sendCommand(_cmd);
		_response = pwc.receiveResponse(15);
		_cmd = new PosCommand(0x50, 0xc0, 10, Util.HexStringToByteArray("1D313233343536373839300D0A"));
		pwc.sendCommand(_cmd);
		_response = pwc.receiveResponse(15);


		_cmd = new PosCommand(0x50, 0xc0, 10, Util.HexStringToByteArray("1B1B2D01"));	//加下划线
		pwc.sendCommand(_cmd);
		_response = pwc.receiveResponse(15);
		_cmd = new PosCommand(0x50, 0xc0, 10, Util.HexStringToByteArray("1DCEC4D7D6BCD3CFC2BBADCFDF0A0D"));
		pwc.sendCommand(_cmd);
		_response = pwc.receiveResponse(15);
		_cmd = new PosCommand(0x50, 0xc0, 10, Util.HexStringToByteArray("1B1B2D00"));	//取消下划线
		pwc.sendCommand(_cmd);
		_response = pwc.receiveResponse(15);
		_cmd = new PosCommand(0x50, 0xc0, 10, Util.HexStringToByteArray("1B1B2108"));   //加粗模式
		pwc.sendCommand(_cmd);
		_response = pwc.receiveResponse(15);
		_cmd = new PosCommand(0x50, 0xc0, 10, Util.HexStringToByteArray("1DBCD3B4D6D7D6CCE50A0D"));
		pwc.sendCommand(_cmd);
		_response = pwc.receiveResponse(15);
		_cmd = new PosCommand(0x50, 0xc0, 10, Util.HexStringToByteArray("1B1B2100"));   //取消加粗模式
		pwc.sendCommand(_cmd);
		_response = pwc.receiveResponse(15);

		_cmd = new PosCommand(0x50, 0xc0, 10, Util.HexStringToByteArray("1B1D2101")); //字体变大为标准2倍
		pwc.sendCommand(_cmd);
		_response = pwc.receiveResponse(15);
		_cmd = new PosCommand(0x50, 0xc0, 10, Util.HexStringToByteArray("1DB1B6B8DFD7D6CCE50A0D"));
		pwc.sendCommand(_cmd);
		_response = pwc.receiveResponse(15);
		_cmd = new PosCommand(0x50, 0xc0, 10, Util.HexStringToByteArray("1B1D2100"));  //取消倍宽倍高
		pwc.sendCommand(_cmd);
		_response = pwc.receiveResponse(15);

		_cmd = new PosCommand(0x50, 0xc0, 10, Util.HexStringToByteArray("1B1D2111"));   //字体变为2倍
		pwc.sendCommand(_cmd);
		_response = pwc.receiveResponse(15);
		_cmd = new PosCommand(0x50, 0xc0, 10, Util.HexStringToByteArray("1DB1B6B8DFB1B6BFEDD7D6CCE50A0D"));
		pwc.sendCommand(_cmd);
		_response = pwc.receiveResponse(15);
		_cmd = new PosCommand(0x50, 0xc0, 10, Util.HexStringToByteArray("1B1D2100"));  //取消倍宽倍高
		pwc.sendCommand(_cmd);
		_response = pwc.receiveResponse(15);

		_cmd = new PosCommand(0x50, 0xc0, 10, Util.HexStringToByteArray("1B1D4201"));   //白底黑字
		pwc.sendCommand(_cmd);
		_response = pwc.receiveResponse(15);
		_cmd = new PosCommand(0x50, 0xc0, 10, Util.HexStringToByteArray("1DB7B4C9ABD0A7B9FBD7D6CCE50A0D"));
		pwc.sendCommand(_cmd);
		_response = pwc.receiveResponse(15);
		_cmd = new PosCommand(0x50, 0xc0, 10, Util.HexStringToByteArray("1B1D4200"));  //取消白底黑字
		pwc.sendCommand(_cmd);
		_response = pwc.receiveResponse(15);

		// 打印图片
        printPicture(_cmd, _response, picData);

		// These settings are sent after the picture, so they apply only to the frames that follow.
		_cmd = new PosCommand(0x50, 0xc0, 10, Util.HexStringToByteArray("1B1B4000"));   //设置24点阵
		pwc.sendCommand(_cmd);
		_response = pwc.receiveResponse(15);

		_cmd = new PosCommand(0x50, 0xc0, 10, Util.HexStringToByteArray("1B1B6100"));   //设置居中对其
		pwc.sendCommand(_cmd);
		_response = pwc.receiveResponse(15);

		// The same fixed frame is sent 15 times in a row.
		for(int u = 0;u<15;u++){
			_cmd = new PosCommand(0x50, 0xc0, 10, Util.HexStringToByteArray("1DD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BB"));
			pwc.sendCommand(_cmd);
			_response = pwc.receiveResponse(15);
		}
		_cmd = new PosCommand(0x50, 0xc0, 10, Util.HexStringToByteArray("1D2A2A2A2A2AB4F2D3A1BBFAB2E2CAD4B3CCD0F2BDE1CAF82A2A2A2A2A0A0D"));
		pwc.sendCommand(_cmd);
		_response = pwc.receiveResponse(15);

		_cmd = new PosCommand(0x50, 0xc0, 10, Util.HexStringToByteArray("1B1B6410"));	//走纸
		pwc.sendCommand(_cmd);
		_response = pwc.receiveResponse(15);

		_cmd = new PosCommand(0x50, 0xc0, 10, Util.HexStringToByteArray("1B54"));	//重置配置参数
		pwc.sendCommand(_cmd);
		_response = pwc.receiveResponse(15);

        // The test page always ends with close, whether or not any reply reported an error.
        close();
    }

    // 打印图片函数
    private void printPicture(PosCommand _cmd, PosResponse _response, byte[] bmpdata) {
        byte[] buf;
        PinpadVpos pwc =  PinpadVpos.getInstance();

        // Any trailing bytes short of a full row are ignored. For example, 60 bytes give 2 rows,
        // and the last 8 bytes are not sent.
        int rows = bmpdata.length / 26;
        // The row count goes out as the low byte first, then the next byte. For example, 300 rows
        // are sent as 2C 01. Only counts up to 65535 fit.
        _cmd = new PosCommand(0x50, 0xc0, 10, new byte[]{0x1B, 0x1D, 0x2F, 0x1A, (byte) rows, (byte) (rows >> 8)});//打印rows行数据
        pwc.sendCommand(_cmd);
        _response = pwc.receiveResponse(15);

        // Row count and row width must match the header command just sent.
        for(int k = 0; k<rows;k++) {      //打印rows行数据，每行26个字节
            // Each frame is 27 bytes: the 0x1D prefix followed by one 26-byte row.
            buf = new byte[27];
            buf[0] = 0x1D;
            // Row k starts at offset k*26, so row 2 is bytes 52..77.
            System.arraycopy(bmpdata, k*26 , buf, 1, 26);
            _cmd = new PosCommand(0x50, 0xc0, 10, buf);
            pwc.sendCommand(_cmd);
            _response = pwc.receiveResponse(15);
        }
    }

    /**
     * Turns the controller on, then cycles the power node off and on, then waits. Counting the
     * helpers' sleeps, about one second passes. Always returns true.
     */
    private boolean prepareForPrint() {
        PinpadVpos pwc = PinpadVpos.getInstance();
        // The port is opened before the power cycle, and close releases it again only when
        // powerOffPos is set.
        pwc.openPort();
        // Disabling first makes the printer go through a full off-then-on cycle even if an earlier
        // job left the node enabled.
        disableBattery();
        enableBattery();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
        }
        return true;
    }

    /**
     * Runs on every exit of a print job. Powers the controller off only when powerOffPos is true,
     * which is the default.
     */
    private void close() {
        // Power is cut before the connection closes. closePort is the last step and is skipped
        // when powerOffPos is false.
        disableBattery();
        printerChannel = PinpadVpos.getInstance();
        printerChannel.close();
        if(isPowerOffPos()) PinpadVpos.getInstance().closePort();
    }

	public void powerOffPrint(){
		// Unlike close, this always closes the port, whatever powerOffPos says, and does not call
		// the channel's close.
		disableBattery();
		PinpadVpos pwc = PinpadVpos.getInstance();
		pwc.closePort();
	}

    private void clearInstance() {
        instance = null;
    }
    /**
     * Write errors are ignored, so on a device without the node only the 500 ms wait happens.
     * Always returns 0.
     */
    private int disableBattery() {
        FileWriter localFileWriter = null;
        // With printerType fixed at 3, the final else branch is taken and the path becomes
        // /sys/power/printer.
        String path = "/sys/power/vbat_acc";
        if (printerType == 1) {
            path = "/sys/power/vbat_acc";
        } else if (printerType == 0) {
            path = "/sys/power/vbat_acc";
        } else if (printerType == 2) {
            path = "/sys/power/printer";
        } else {
            path = "/sys/power/printer";
        }
        try {
            localFileWriter = new FileWriter(path);
            BufferedWriter localBufferedWriter = new BufferedWriter(localFileWriter);
            // The node receives the plain word "disable". A failed open or write falls through
            // silently to the wait below.
            localBufferedWriter.write("disable");
            localBufferedWriter.close();
        } catch (IOException localIOException2) {
        }
        try {
            // The wait happens whether or not the write succeeded, so callers always pay the 500
            // ms.
            Thread.sleep(500);
        } catch (InterruptedException localInterruptedException) {
            localInterruptedException.printStackTrace();
        }
        return 0;
    }

    /**
     * Same as disableBattery, but writes "enable" and waits 300 ms.
     */
    private int enableBattery() {
        FileWriter localFileWriter = null;
        String path = "/sys/power/vbat_acc";
        if (printerType == 1) {
            path = "/sys/power/vbat_acc";
        } else if (printerType == 0) {
            path = "/sys/power/vbat_acc";
        } else if (printerType == 2) {
            path = "/sys/power/printer";
        } else {
            path = "/sys/power/printer";
        }
        try {
            localFileWriter = new FileWriter(path);
            BufferedWriter localBufferedWriter = new BufferedWriter(localFileWriter);
            // The node receives "enable". As with disableBattery, write failures are ignored and
            // the 300 ms wait still follows.
            localBufferedWriter.write("enable");
            localBufferedWriter.close();
        } catch (IOException localIOException2) {
        }

        try {
            Thread.sleep(300);
        } catch (InterruptedException localInterruptedException) {
            localInterruptedException.printStackTrace();
        }
        return 0;
    }

    private byte[] readFileBytes(String Filename) {
        return null;
    }
    
    /**
     * Wraps one line so no printed line exceeds 32 GBK bytes. A two-byte character that would make
     * 33 starts a new line; for example, 31 ASCII characters then one Chinese character give lines
     * of 31 and 2 bytes. If the gbk charset is unavailable, every character counts as zero bytes
     * and nothing wraps.
     */
    public static String splitToLines2(String message){
        String returnValue = "";
        String temp;
        int length = 32;
        int tempLength=0;

        for(int i =0;i<message.length();i++){
            // Each step takes one char, and its GBK length decides whether it still fits on the
            // current line.
            temp = message.substring(i, i+1);

            byte[] _b= new byte[0];
            try {
                // In GBK an ASCII character encodes to 1 byte and a Chinese character to 2, and
                // these lengths are what the 32-byte limit is counted in.
                _b = temp.getBytes("gbk");
            } catch (UnsupportedEncodingException e) {
            }

            // A character that brings the count to exactly 32 still fits. For example, 30 bytes
            // plus a 2-byte character stays on the same line.
            if((tempLength+_b.length)<=length){
                tempLength = tempLength+_b.length;
                returnValue+=temp;


            }else{	//换行
                // The break goes before the character that overflowed, and the count restarts at
                // that character's own width.
                returnValue+="\n";
                returnValue+=temp;
                tempLength = _b.length;

            }

        }
        // No trailing newline is added here, and an empty input returns an empty string.
        // splitToLines supplies the line endings.
        return returnValue;
    }

	/**
	 * 若打印机在打印完后会自动关闭电源，则需设置为true
	 * VposPrinter.getInstance().setPowerOffPos(true);
	 */
	private boolean powerOffPos = true;

	public boolean isPowerOffPos() {
		return powerOffPos;
	}

	public void setPowerOffPos(boolean powerOffPos) {
		// Changing this affects only close calls made after it, because close reads the flag at
		// the end of each job.
		this.powerOffPos = powerOffPos;
	}

	/**
	 * Wraps each input line separately and ends every result line, the last one included, with \n.
	 */
	public static String splitToLines(String message){
        String returnValue="";
        // Existing line breaks are kept, and the 32-byte count restarts at each one because every
        // piece is wrapped separately.
        String[] lines = message.split("\\n");

        for (String line : lines) {
            // String concatenation in a loop builds a new string for each line, which is fine at
            // receipt sizes.
            returnValue += splitToLines2(line)+"\n";

        }
        return returnValue;
    }

}
