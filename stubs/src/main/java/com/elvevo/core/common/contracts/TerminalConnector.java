/* Stand-in for the host payment framework ("elvevo core"): what a plug-in reports to the host through, with only the members the plug-ins call. */
package com.elvevo.core.common.contracts;

import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.admin.AndroidPluginBluetooth;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.DeviceEnum;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The host's side of a plug-in: the host hands one to the plug-in's init, and the plug-in reports
 * through it everything that happens on the reader.
 */
public interface TerminalConnector {
    /** The plug-in that answers the host's calls (onSaleRetrieved, onSignatureCompleted, ...). */
    void setPluginCallBack(AndroidPluginBluetooth plugin);

    CoreSettings getSettings();

    void log(String message);

    void sendUserMessages(CoreMessage message);

    void sendDeviceError(CoreDeviceError error);

    void sendDeviceConnected(HashMap<String, Object> params);

    void sendDeviceDisconnected(DeviceEnum device);

    void sendSelectBluetoothRequired(ArrayList<String> deviceNames);

    void sendSelectApplicationRequired(ArrayList<String> appNames);

    /** The card was read and a signature is wanted; the host answers with onSignatureCompleted. */
    void sendSignatureRequired(CoreSale sale);

    /** The sale is ready for the payment server; the host answers with onSaleRetrieved. */
    void sendSaleOnline(CoreSale sale);

    void sendTransactionFinished(CoreSaleResponse response);
}
