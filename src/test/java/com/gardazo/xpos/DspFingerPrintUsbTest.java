package com.gardazo.xpos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.FingerModuleStandIn;

/** The fingerprint facade over USB-OTG: the reader with its fingerprint module behind a CDC ACM device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderUsbConnection.class)
public class DspFingerPrintUsbTest {

    @Test
    public void fingerModuleAnswersOverUsb() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The same CDC ACM device description as the USB serial test, registered with permission
        // granted.
        UsbDevice device = UsbSerialVposTest.cdcAcmReader();
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        try (ReaderLink link = new ReaderLink(FingerModuleStandIn::new)) {
            ShadowReaderUsbConnection.link = link;
            // an app that used the Bluetooth reader first, then switches to the USB one
            DspFingerPrint.getInstance(DspFingerPrint.CommunicationMode.BLUETOOTH).setConext(context);
            // The USB instance is given the context itself as well.
            DspFingerPrint dsp = DspFingerPrint.getInstance(DspFingerPrint.CommunicationMode.USB_OTG_CDC_ACM);
            dsp.setConext(context);
            // Callbacks are ignored; only the synchronous return of getModuleAndSerial is checked.
            dsp.initListener(new Handler(Looper.getMainLooper()), new DspFingerPrint.DspFingerPrintListener() {
                public void onRequestSetAmount() { }
                public void onRequestNoQposDetected() { }
                public void onError(DspFingerPrint.Error errorState) { }
                public void onLcdShowCustomDisplay(boolean shown) { }
                public void onFingerPrintTranmis(Hashtable<String, String> data) { }
                public void onQposInfoResult(Hashtable<String, String> posInfoData) { }
            });
            dsp.openUsb(device);
            assertEquals("OEM S/N:FP20261214 ", dsp.getModuleAndSerial("0501002F", 10, 1));
            // Closed inside the try, before the link behind it closes.
            dsp.closeUsb();
        }
    }
}
