/* Stand-in: the terminal's device-SDK service (com.gardazo.sdkservice), written from its callers. */
package com.gardazo.sdkdevservice.standin;

import android.os.IBinder;

import com.gardazo.sdkdevservice.aidl.deviceService.SDKDeviceService;
import com.gardazo.sdkdevservice.aidl.emv.SDKEmv;

/**
 * The device-SDK service stand-in that SmartQPOSService binds to: it hands out its PIN pad,
 * transaction and device manager stand-ins. The keys are the stand-in terminal's own.
 */
public class StandInSdkDeviceService extends SDKDeviceService.Stub {
    public final StandInSdkPed ped;
    public final StandInSdkTrans trans;
    public final StandInSdkDeviceManager deviceManager = new StandInSdkDeviceManager();
    private final SDKEmv.Stub emv = new SDKEmv.Stub() {
    };

    public StandInSdkDeviceService(byte[] pinKey, byte[] dataKey, byte[] initialKsn) {
        ped = new StandInSdkPed(pinKey, initialKsn);
        trans = new StandInSdkTrans(dataKey, ped);
    }

    @Override
    public IBinder getEmv() {
        return emv;
    }

    @Override
    public IBinder getPed() {
        return ped;
    }

    @Override
    public IBinder getTrans() {
        return trans;
    }

    @Override
    public IBinder getDeviceManager() {
        return deviceManager;
    }
}
