package com.elvevo.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.elvevo.core.admin.AndroidPluginBluetooth;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.DeviceEnum;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part, as the payment framework plays it: it creates the Gardazo plug-in, hands it a
 * TerminalConnector with the reader's Bluetooth address, asks for a card and prints what the
 * plug-in sends back. Where the plug-in waits for the host it answers as a host does: with the
 * cardholder's signature (sign) when one is wanted, and with the payment server's reply (given to
 * requestCard) when the sale goes online. Runs under Robolectric: GardazoTest drives it.
 */
public class HostExample implements TerminalConnector {
    /** What the plug-in sent back, one line each, in order. */
    final List<String> sent = new CopyOnWriteArrayList<>();
    final Gardazo plugin;
    private final CoreSettings settings = new CoreSettings();
    private final Handler host = new Handler(Looper.getMainLooper());
    private CoreSaleResponse serverReply;

    HostExample(Activity activity, String readerAddress) {
        plugin = new Gardazo(activity);
        plugin.init(this, readerAddress);
    }

    /** Asks the plug-in for a card; emv false lets the reader take swiped cards only. */
    void requestCard(String amount, boolean emv, CoreSaleResponse serverReply) {
        this.serverReply = serverReply;
        HashMap<String, Object> saleSettings = new HashMap<>();
        saleSettings.put("enableEmv", emv);
        plugin.onRequestCard(new CoreSale(new BigDecimal(amount)), saleSettings);
    }

    private void print(String line) {
        sent.add(line);
        System.out.println("plug-in -> host: " + line);
    }

    @Override
    public void setPluginCallBack(AndroidPluginBluetooth plugin) {
        print("plug-in " + plugin.getClass().getSimpleName() + " registered");
    }

    @Override
    public CoreSettings getSettings() {
        return settings;
    }

    @Override
    public void log(String message) {
        System.out.println("plug-in log: " + message);
    }

    @Override
    public void sendUserMessages(CoreMessage message) {
        print("message " + message);
    }

    @Override
    public void sendDeviceError(CoreDeviceError error) {
        print("error " + error);
    }

    @Override
    public void sendDeviceConnected(HashMap<String, Object> params) {
        print("connected " + params);
    }

    @Override
    public void sendDeviceDisconnected(DeviceEnum device) {
        print("disconnected " + device);
    }

    @Override
    public void sendSelectBluetoothRequired(ArrayList<String> deviceNames) {
        print("select reader " + deviceNames);
    }

    @Override
    public void sendSelectApplicationRequired(ArrayList<String> appNames) {
        print("select application " + appNames);
        host.post(() -> plugin.onSelectApplicationCompleted(0));
    }

    @Override
    public void sendSignatureRequired(CoreSale sale) {
        print("signature required " + sale);
    }

    /** The cardholder has signed on the host's screen. */
    void sign(byte[] signatureImage) {
        plugin.onSignatureCompleted(new CoreSignature(signatureImage));
    }

    @Override
    public void sendSaleOnline(CoreSale sale) {
        print("sale online " + sale);
        host.post(() -> plugin.onSaleRetrieved(serverReply));
    }

    @Override
    public void sendTransactionFinished(CoreSaleResponse response) {
        print("finished " + response);
    }
}
