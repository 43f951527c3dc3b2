/*
 * Installs a security-module package from a file path through a remote device service and reports
 * the outcome to the owning SmartQPOSService. The constructor gets the device manager binder from
 * the service's deviceService. installFromPath passes the path and one shared listener to
 * installSp. The listener turns success, progress and error callbacks into notifyUpdateResult or
 * notifyUpdateProgress calls.
 */
package com.gardazo.xpos.gardazoSmartPOSServiceWrapper;

import android.os.RemoteException;

import com.gardazo.sdkdevservice.aidl.deviceManager.SDKDeviceManager;
import com.gardazo.sdkdevservice.aidl.deviceManager.SDKInstallListener;
import com.gardazo.sdkdevservice.aidl.deviceService.SDKDeviceService;
import com.gardazo.xpos.QPOSService;

/**
 * 安装安全模块的
 * //作用是与安全模块服务端连接，执行升级等相关动作
 */
public class ServiceInstaller {

    protected ServiceInstaller(SmartQPOSService qposService) {
        this.qposService = qposService;
        try{
            // Builds the device manager only when the remote device service is bound; if it is
            // null, deviceManager stays null and installFromPath reports a remote service error.
            SDKDeviceService service = qposService.deviceService;
            if(service != null){
                deviceManager = SDKDeviceManager.Stub.asInterface(service.getDeviceManager());
            }
        }catch (Exception e){
            // Any exception here, not only RemoteException, is reported as a remote service error
            // and leaves deviceManager null.
            qposService.onError(QPOSService.Error.REMOTE_SERVICE_EXCEPTION);
        }
    }

    private SDKDeviceManager deviceManager;
    private SmartQPOSService qposService;

    //安装文件，数据来自文件路径
    protected void installFromPath(String path) {
        try {
            if (deviceManager == null) {
                qposService.onError(QPOSService.Error.REMOTE_SERVICE_EXCEPTION);
                return;
            }
            // No result is returned here; the outcome arrives later only through installListener's
            // callbacks.
            deviceManager.installSp(
                    path, 1,
                    installListener);
        } catch (RemoteException e) {
            qposService.onError(QPOSService.Error.REMOTE_SERVICE_EXCEPTION);
        }
    }

    //安装状态回调
    private SDKInstallListener installListener=new SDKInstallListener.Stub() {
        @Override
        public void onSuccess() throws RemoteException {
            qposService.notifyUpdateResult(QPOSService.UpdateInformationResult.UPDATE_SUCCESS);
        }

        @Override
        public void onProgress(long totalSize, long doneSize, int percent) throws RemoteException {
            // Only the percent is forwarded, so 512 of 1024 bytes at 50 reaches the caller as 50.
            qposService.notifyUpdateProgress(percent);
        }

        @Override
        public void onError(int errCode, String errMsg) throws RemoteException {
            // errCode and errMsg are dropped, so every error maps to UPDATE_FAIL.
            qposService.notifyUpdateResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
        }
    };
}
