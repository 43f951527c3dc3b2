/*
 * Starts one device command on a worker thread, chosen by the business mode passed in. It first
 * gives a pending disconnect about two seconds to reach DISCONNECTED. It then waits up to about
 * two more seconds for the service to stop being busy, asking it to stop after each 10 ms pause.
 * Once the service is idle, it moves initState to INIT, marks the service running and passes the
 * same numeric code to setCommandMode and then startCommand. The service's deviceState, initState
 * and busy flag are read directly at each check, so each decision reflects only that moment.
 */
package com.gardazo.xpos;

/**
 * Holds the service and mode captured at construction. Each run makes one attempt and ends in an
 * onError call, a started command, or a plain return for an unlisted mode.
 */
class QPOSService$1 implements Runnable {
    /**
     * Target of every state read and call in run; its deviceState and initState fields are read
     * and written directly.
     */
    final QPOSService service;
    /**
     * Selects the command code in the final switch; modes with no case start nothing.
     */
    private final QPOSService.BusinessMode mode;

    QPOSService$1(QPOSService service, QPOSService.BusinessMode mode) {
        this.service = service;
        this.mode = mode;
    }

    @Override // java.lang.Runnable
    public void run() {
        // i counts 10 ms pauses in the disconnect wait and is later reused only as scratch, while
        // tempCnt holds the count for the busy wait, so the two limits are independent.
        int i = 0;
        int tempCnt = 0;
        // wait up to about 2 seconds for a pending disconnect to finish
        if (service.deviceState == QPOSService.DeviceState.DISCONNECTING) {
            // i is checked before it advances, so the loop pauses up to 201 times (about 2 s) and
            // then falls through to the busy wait even if DISCONNECTED was never seen.
            while (service.deviceState != QPOSService.DeviceState.DISCONNECTED) {
                // An UNKNOW state during the wait ends the attempt at once with Error.UNKNOWN and
                // starts no command.
                if (service.deviceState == QPOSService.DeviceState.UNKNOW) {
                    service.onError(QPOSService.Error.UNKNOWN);
                    return;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                int tempCnt2 = i + 1;
                if (i == 200) {
                    break;
                }
                i = tempCnt2;
            }
        }
        // Loops only while the service stays busy; every other branch returns.
        while (true) {
            if (service.isBusy()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
                // tempCnt is compared before it advances, so the attempt sleeps 201 times and
                // issues 200 stop requests before giving up with DEVICE_BUSY, roughly 2 s in all.
                i = tempCnt + 1;
                if (tempCnt == 200) {
                    service.onError(QPOSService.Error.DEVICE_BUSY);
                    return;
                }
                // A stop request follows each pause, so the running operation is asked again to
                // end before busy is rechecked.
                service.requestStop();
                tempCnt = i;
            } else if (service.initState == QPOSService.InitState.RESETING) {
                service.onError(QPOSService.Error.DEVICE_BUSY);
                return;
            } else {
                // initState is set before busy is checked once more, because the service may have
                // become busy again between the two checks.
                service.initState = QPOSService.InitState.INIT;
                if (service.isBusy()) {
                    // Busy at this point switches to the reset path: initState goes to RESETING,
                    // which makes later runs report DEVICE_BUSY while it stays set, and command
                    // 30020 starts in place of the requested one.
                    service.initState = QPOSService.InitState.RESETING;
                    service.requestStop();
                    service.setCommandMode(30020);
                    service.startCommand(30020);
                    return;
                }
                // The running flag is set through a static helper on the service before the
                // switch, including for modes the switch does not handle.
                QPOSService.setRunning(service, true);
                // Each case sets the mode first and then starts the same code. Codes do not follow
                // the enum order; for example, UPDATE_EMV_CONFIG maps to 30023 while
                // UPDATE_EMV_APP_CONFIG maps to 30021.
                switch (mode) {
                    case BusinessMode_DO_TRADE:
                        service.setCommandMode(30001);
                        service.startCommand(30001);
                        return;
                    case BusinessMode_GET_POS_ID:
                        service.setCommandMode(30005);
                        service.startCommand(30005);
                        return;
                    case BusinessMode_GET_POS_INFO:
                        service.setCommandMode(30006);
                        service.startCommand(30006);
                        return;
                    case BusinessMode_DO_TRADE_QF:
                        service.setCommandMode(30002);
                        service.startCommand(30002);
                        return;
                    case BusinessMode_UPDATE_FIRMWARE:
                        service.setCommandMode(30007);
                        service.startCommand(30007);
                        return;
                    case BusinessMode_SIGNATURE:
                        service.setCommandMode(30008);
                        service.startCommand(30008);
                        return;
                    case BusinessMode_GET_PIN:
                        service.setCommandMode(30009);
                        service.startCommand(30009);
                        return;
                    case BusinessMode_POWER_ON_ICC:
                        service.setCommandMode(30012);
                        service.startCommand(30012);
                        return;
                    case BusinessMode_POWER_OFF_ICC:
                        service.setCommandMode(30013);
                        service.startCommand(30013);
                        return;
                    case BusinessMode_SEND_APDU:
                        service.setCommandMode(30014);
                        service.startCommand(30014);
                        return;
                    case BusinessMode_SET_SLEEP_TIME:
                        service.setCommandMode(30015);
                        service.startCommand(30015);
                        return;
                    case BusinessMode_GET_POS_CARDNO:
                        service.setCommandMode(30016);
                        service.startCommand(30016);
                        return;
                    case BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY:
                        service.setCommandMode(30017);
                        service.startCommand(30017);
                        return;
                    case BusinessMode_UPDATE_FIRMWARE_TMK_ZZ:
                        service.setCommandMode(30018);
                        service.startCommand(30018);
                        return;
                    case BusinessMode_CALCULATE_MAC:
                        service.setCommandMode(30019);
                        service.startCommand(30019);
                        return;
                    case BusinessMode_UPDATE_EMV_CONFIG:
                        service.setCommandMode(30023);
                        service.startCommand(30023);
                        return;
                    case BusinessMode_UPDATE_EMV_APP_CONFIG:
                        service.setCommandMode(30021);
                        service.startCommand(30021);
                        return;
                    case BusinessMode_UPDATE_EMV_CAPK_CONFIG:
                        service.setCommandMode(30022);
                        service.startCommand(30022);
                        return;
                    case BusinessMode_READ_EMV_APP_CONFIG:
                        service.setCommandMode(30024);
                        service.startCommand(30024);
                        return;
                    case BusinessMode_READ_EMV_CAPK_CONFIG:
                        service.setCommandMode(30025);
                        service.startCommand(30025);
                        return;
                    case BusinessMode_GET_ICC_EMV_DATA:
                        service.setCommandMode(30026);
                        service.startCommand(30026);
                        return;
                    case BusinessMode_SET_MASTER_KEY:
                        service.setCommandMode(30027);
                        service.startCommand(30027);
                        return;
                    case BusinessMode_VIPOS_BATCH_SEND_APDU:
                        service.setCommandMode(30028);
                        service.startCommand(30028);
                        return;
                    case BusinessMode_SAVE_USER_DATA:
                        service.setCommandMode(30030);
                        service.startCommand(30030);
                        return;
                    case BusinessMode_READ_USER_DATA:
                        service.setCommandMode(30031);
                        service.startCommand(30031);
                        return;
                    case BusinessMode_UPGRADE_CPU:
                        service.setCommandMode(30032);
                        service.startCommand(30032);
                        return;
                    case BusinessMode_DOWNLOAD_RSA_PUBLICKEY:
                        service.setCommandMode(30034);
                        service.startCommand(30034);
                        return;
                    case BusinessMode_DO_INTO_MENU:
                        service.setCommandMode(30035);
                        service.startCommand(30035);
                        return;
                    case BusinessMode_DO_UPDATE_MASTER_KEY:
                        service.setCommandMode(30036);
                        service.startCommand(30036);
                        return;
                    case BusinessMode_DO_UPDATE_MASTER_KEY_2:
                        service.setCommandMode(30037);
                        service.startCommand(30037);
                        return;
                    case BusinessMode_DO_UPDATE_MASTER_KEY_3:
                        service.setCommandMode(30038);
                        service.startCommand(30038);
                        return;
                    case BusinessMode_DO_PINKEY_TDES:
                        service.setCommandMode(30039);
                        service.startCommand(30039);
                        return;
                    case BusinessMode_UPDATE_FIRMWARE_TSK_ZZ:
                        service.setCommandMode(30040);
                        service.startCommand(30040);
                        return;
                    // Modes not listed return here without starting a command.
                    default:
                        return;
                }
            }
        }
    }
}
