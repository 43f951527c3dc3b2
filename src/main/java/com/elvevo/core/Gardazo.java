/*
 * Drives a card reader reached over audio or Bluetooth through QPOSService and turns its callbacks
 * into TerminalConnector messages, one sale at a time. init schedules link selection; once the
 * reader connects, onRequestQposConnected asks for its info and onQposInfoResult reports the
 * device as connected. onRequestCard stores the sale and either switches link, when the
 * wired-headset state no longer matches posType, or starts doTrade; the reader then calls back for
 * the amount and time and with either swipe data (onDoTradeResult) or chip TLV
 * (onRequestOnlineProcess). Chip-and-PIN sales go online at once, while others first collect a
 * signature; onSaleRetrieved hands the host response back to the reader and
 * onRequestTransactionResult closes the sale. The fields coreSale, saleResponse, isInTransaction,
 * isFallback and swipeAttempts carry that state between callbacks.
 */
package com.elvevo.core;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.gardazo.xpos.QPOSService;
import com.gardazo.xpos.QPOSService.Display;
import com.gardazo.xpos.QPOSService.DoTradeResult;
import com.gardazo.xpos.QPOSService.Error;
import com.gardazo.xpos.QPOSService.TransactionResult;
import com.gardazo.xpos.QPOSService.TransactionType;
import com.gardazo.xpos.QPOSService.UpdateInformationResult;
import com.elvevo.core.admin.AndroidPluginBluetooth;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.DeviceEnum;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as both the Bluetooth plugin the terminal calls into and the listener that QPOSService
 * calls back. All transaction state lives in instance fields and is read across callbacks, so the
 * order in which the reader fires those callbacks matters.
 */
class Gardazo extends AndroidPluginBluetooth implements QPOSService.QPOSServiceListener {

    /**
     * Prefix put on every log line this class sends through terminal.log.
     */
    static String LOG = "GARDAZO";
    /**
     * Null until connectWithMode first runs, and replaced by a fresh QPOSService instance each
     * time the link mode changes. Several callers, including the final branch of onRequestCard,
     * use it without a null check.
     */
    QPOSService posController;
    BluetoothAdapter mBtAdapter;
    /**
     * Indexed by onSelectedBluetoothCompleted with the position the user picked, so its order must
     * match the list shown to the user.
     */
    List foundDevices;
    String bluetoothDeviceName;
    /**
     * Set in init. Nearly every method logs or reports through it, so no callback may run before
     * init has been called.
     */
    TerminalConnector terminal;
    /**
     * The sale in progress. It is nulled on cancel, on the third failed swipe and in onErrorPerm,
     * so late reader callbacks that check it for null do nothing once the sale is gone. It is
     * replaced by the track or EMV form once the card type is known.
     */
    private CoreSale coreSale;
    /**
     * Host response for the current sale, null until onSaleRetrieved. While it is null,
     * onRequestDisplay forwards reader display messages to the user.
     */
    private CoreSaleResponse saleResponse;
    /**
     * Tracks which link the controller was last opened with. onRequestCard compares it with the
     * headset state, and cancelTransaction and stop use it to choose how to close the link.
     */
    private POS_TYPE posType = POS_TYPE.AUDIO;
    /**
     * Static, so the value is shared by every instance. onRequestCard sets it on each sale:
     * enableEmv false makes it true, and a missing enableEmv makes it false.
     */
    private static boolean msrOnly = false;
    /**
     * True from onRequestCard until the sale ends. onRequestTransactionResult clears it before
     * acting, so only the first result per sale is handled.
     */
    private boolean isInTransaction = false;
    /**
     * Set true in notifyDeviceConnected and false in onRequestQposDisconnected. init opens a new
     * link only while it is false and posController is null.
     */
    private Boolean connected = false;
    /**
     * Set true when the reader asks for a PIN or shows the PIN prompt, and false when a chip is
     * detected. onRequestOnlineProcess reads it to skip the signature step.
     */
    boolean chipAndPin = false;
    /**
     * Copy of the reader's info table, set in onQposInfoResult and cleared on disconnect.
     * deviceInfo() returns null while it is null.
     */
    private HashMap deviceInfo;
    /**
     * Set after the reader reports a chip it could not read (NOT_ICC). It lets a later swipe of a
     * chip card proceed instead of being sent back for insertion, and it is reset per sale.
     */
    private boolean isFallback;
    /**
     * Counts failed swipe reads in the current sale. It is reset in onRequestCard and checked
     * against 3 in handleSwipeAttempt.
     */
    private int swipeAttempts;
    private String app = "0000000000000000000000000000000000000000000000000000F4F0F0FAAFFE8000010F000000005000000000010000000000005000000000002000B600000000000000012160F8C87E0020B00100000000000000000000000000000000100000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000D84000A8000010000000D84000F8000000000001F40000000000F4F0F0FAAFFE8000010F000000005000000000010000000000005000000000002000B600000000000000012160F8C87E0020B001A000000003101000000000000000000007008C050012345678901234424354455354203132333435363738616263640000000000000000000000035600035600035638333230314943434E4C2D475037333003099F37040000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000009F1A0295059A039C01000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000010E0000";
    private String capk = "A89F25A56FA6DA258C8CA8B40427D927B4A1EB4D7EA326BBB12F97DED70AE5E4480FC9C5E8A972177110A1CC318D06D2F8F5C4844AC5FA79A4DC470BB11ED635699C17081B90F1B984F12E92C1C529276D8AF8EC7F28492097D8CD5BECEA16FE4088F6CFAB4A1B42328A1B996F9278B0B7E3311CA5EF856C2F888474B83612A82E4E00D0CD4069A6783140433D50725F000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000090000003B4BC56CC4E88324932CBC643D6898F6FE593B17220311217A00000000307010100000000D9FD6ED75D51D0E30664BD157023EAA1FFA871E4DA65672B863D255E81E137A51DE4F72BCC9E44ACE12127F87E263D3AF9DD9CF35CA4A7B01E907000BA85D24954C2FCA3074825DDD4C0C8F186CB020F683E02F2DEAD3969133F06F7845166ACEB57CA0FC2603445469811D293BFEFBAFAB57631B3DD91E796BF850A25012F1AE38F05AA5C4D6D03B1DC2E568612785938BBC9B3CD3A910C1DA55A5A9218ACE0F7A21287752682F15832A678D6E1ED0B000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000B000000320D213126955DE205ADC2FD2822BD22DE21CF9A820311223A000000003080101000000009D912248DE0A4E39C1A7DDE3F6D2588992C1A4095AFBD1824D1BA74847F2BC4926D2EFD904B4B54954CD189A54C5D1179654F8F9B0D2AB5F0357EB642FEDA95D3912C6576945FAB897E7062CAA44A4AA06B8FE6E3DBA18AF6AE3738E30429EE9BE03427C9D64F695FA8CAB4BFE376853EA34AD1D76BFCAD15908C077FFE6DC5521ECEF5D278A96E26F57359FFAEDA19434B937F1AD999DC5C41EB11935B44C18100E857F431A4A5A6BB65114F174C2D7B59FDF237D6BB1DD0916E644D709DED56481477C75D95CDD68254615F7740EC07F330AC5D67BCD75BF23D28A140826C026DBDE971A37CD3EF9B8DF644AC385010501EFC6509D7A41F80000031FF80A40173F52D7D27E0F26A146A1C8CCB2904620311222A00000000309010100000000";
    private String APP_TEST = "0000000000000000000000000000000000000000000000000000F4F0F0FAAFFE8000010F000000005000000000010000000000005000000000002000B6000000000000000122E0F8C8F000F0A00100000000000000000000000000000000100000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000DC4000A8000010000000DC4004F8000000000001F40000000000F4F0F0FAAFFE8000010F000000005000000000010000000000005000000000002000B6000000000000000122E0F8C8F000F0A001A000000003101000000000000000000007008C050012345678901234424354455354203132333435363738616263640000000000000000000000035600035600035638333230314943434E4C2D475037333003099F37040000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000009F1A0295059A039C01000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000010E0000DC4000A8000010000000DC4004F8000000000001F40000000000F4F0F0FAAFFE8000010F000000005000000000010000000000005000000000002000B6000000000000000122E0F8C8F000F0A001A000000003201000000000000000000007008C050012345678901234424354455354203132333435363738616263640000000000000000000000035600035600035638333230314943434E4C2D475037333003099F37040000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000009F1A0295059A039C01000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000010E0000DC4000A8000010000000DC4004F8000000000001F400000000";
    private String CAPK_TEST = "A89F25A56FA6DA258C8CA8B40427D927B4A1EB4D7EA326BBB12F97DED70AE5E4480FC9C5E8A972177110A1CC318D06D2F8F5C4844AC5FA79A4DC470BB11ED635699C17081B90F1B984F12E92C1C529276D8AF8EC7F28492097D8CD5BECEA16FE4088F6CFAB4A1B42328A1B996F9278B0B7E3311CA5EF856C2F888474B83612A82E4E00D0CD4069A6783140433D50725F000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000090000003B4BC56CC4E88324932CBC643D6898F6FE593B17220311217A00000000307010100000000D9FD6ED75D51D0E30664BD157023EAA1FFA871E4DA65672B863D255E81E137A51DE4F72BCC9E44ACE12127F87E263D3AF9DD9CF35CA4A7B01E907000BA85D24954C2FCA3074825DDD4C0C8F186CB020F683E02F2DEAD3969133F06F7845166ACEB57CA0FC2603445469811D293BFEFBAFAB57631B3DD91E796BF850A25012F1AE38F05AA5C4D6D03B1DC2E568612785938BBC9B3CD3A910C1DA55A5A9218ACE0F7A21287752682F15832A678D6E1ED0B000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000B000000320D213126955DE205ADC2FD2822BD22DE21CF9A820311223A000000003080101000000009D912248DE0A4E39C1A7DDE3F6D2588992C1A4095AFBD1824D1BA74847F2BC4926D2EFD904B4B54954CD189A54C5D1179654F8F9B0D2AB5F0357EB642FEDA95D3912C6576945FAB897E7062CAA44A4AA06B8FE6E3DBA18AF6AE3738E30429EE9BE03427C9D64F695FA8CAB4BFE376853EA34AD1D76BFCAD15908C077FFE6DC5521ECEF5D278A96E26F57359FFAEDA19434B937F1AD999DC5C41EB11935B44C18100E857F431A4A5A6BB65114F174C2D7B59FDF237D6BB1DD0916E644D709DED56481477C75D95CDD68254615F7740EC07F330AC5D67BCD75BF23D28A140826C026DBDE971A37CD3EF9B8DF644AC385010501EFC6509D7A41F80000031FF80A40173F52D7D27E0F26A146A1C8CCB2904620311222A00000000309010100000000A6DA428387A502D7DDFB7A74D3F412BE762627197B25435B7A81716A700157DDD06F7CC99D6CA28C2470527E2C03616B9C59217357C2674F583B3BA5C7DCF2838692D023E3562420B4615C439CA97C44DC9A249CFCE7B3BFB22F68228C3AF13329AA4A613CF8DD853502373D62E49AB256D2BC17120E54AEDCED6D96A4287ACC5C04677D4A5A320DB8BEE2F775E5FEC5000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000090000003381A035DA58B482EE2AF75F4C3F2CA469BA4AA6C20311217A00000000404010100000000B8048ABC30C90D976336543E3FD7091C8FE4800DF820ED55E7E94813ED00555B573FECA3D84AF6131A651D66CFF4284FB13B635EDD0EE40176D8BF04B7FD1C7BACF9AC7327DFAA8AA72D10DB3B8E70B2DDD811CB4196525EA386ACC33C0D9D4575916469C4E4F53E8E1C912CC618CB22DDE7C3568E90022E6BBA770202E4522A2DD623D180E215BD1D1507FE3DC90CA310D27B3EFCCD8F83DE3052CAD1E48938C68D095AAC91B5F37E28BB49EC7ED597000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000B0000003EBFA0D5D06D8CE702DA3EAE890701D45E274C84520311223A00000000405010100000000CB26FC830B43785B2BCE37C81ED334622F9622F4C89AAE641046B2353433883F307FB7C974162DA72F7A4EC75D9D657336865B8D3023D3D645667625C9A07A6B7A137CF0C64198AE38FC238006FB2603F41F4F3BB9DA1347270F2F5D8C606E420958C5F7D50A71DE30142F70DE468889B5E3A08695B938A50FC980393A9CBCE44AD2D64F630BB33AD3F5F5FD495D31F37818C1D94071342E07F1BEC2194F6035BA5DED3936500EB82DFDA6E8AFB655B1EF3D0D7EBF86B66DD9F29F6B1D324FE8B26CE38AB2013DD13F611E7A594D675C4432350EA244CC34F3873CBA06592987A1D7E852ADC22EF5A2EE28132031E48F74037E3B34AB747FF8000003F910A1504D5FFB793D94F3B500765E1ABCAD72D920311223A00000000406010100000000AA94A8C6DAD24F9BA56A27C09B01020819568B81A026BE9FD0A3416CA9A71166ED5084ED91CED47DD457DB7E6CBCD53E560BC5DF48ABC380993B6D549F5196CFA77DFB20A0296188E969A2772E8C4141665F8BB2516BA2C7B5FC91F8DA04E8D512EB0F6411516FB86FC021CE7E969DA94D33937909A53A57F907C40C22009DA7532CB3BE509AE173B39AD6A01BA5BB85000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000090000003A7266ABAE64B42A3668851191D49856E17F8FBCD20311216A0000000250E010100000000C8D5AC27A5E1FB89978C7C6479AF993AB3800";

    /**
     * Takes the default Bluetooth adapter at construction. No reader link is opened here; that
     * waits for init.
     */
    public Gardazo(final Context ctx) {
        super(ctx);
        // getDefaultAdapter returns null on a device without Bluetooth, so mBtAdapter can be null.
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Starts a sale. It resets per-sale state, derives swipe-only mode from settings, then either
     * reopens the link on the other transport or asks the reader to wait for a card. When the link
     * is switched, doTrade is not called here; OpenBluetoothTask or OpenAudioTask run on the UI
     * thread instead.
     */
    public void onRequestCard(final CoreSale sale, HashMap<String, Object> settings) {
        terminal.log(LOG + " onRequestCard");
        terminal.log(LOG + " Starting txn ");
        swipeAttempts = 0;
        isInTransaction = true;
        isFallback = false;
        saleResponse = null;
        coreSale = sale;
        coreSale.setDeviceType("GARDAZO");
        // The cast fails with ClassCastException if enableEmv is present but not a Boolean.
        if (settings.get("enableEmv") != null) {
            final Boolean emvValue = (Boolean) settings.get("enableEmv");
            msrOnly = !emvValue;
        } else {
            msrOnly = false;
        }

        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Audio mode without a wired headset means the reader cannot be on the jack. The audio
        // link is closed and the reader reset before switching, so the old controller stops
        // listening.
        if (posType.equals(POS_TYPE.AUDIO) && !audioManager.isWiredHeadsetOn()) {
            if (posController != null) {
                posController.closeAudio();
                posController.resetQPOS();
            }
            terminal.log(LOG + "Changing to bluetooth device.");
            ((Activity) context).runOnUiThread(new OpenBluetoothTask(this));
        } else if (posType.equals(POS_TYPE.BLUETOOTH) && audioManager.isWiredHeadsetOn()) {
            if (posController != null) {
                posController.disconnectBT();
                posController.disconnectBT(bluetoothDeviceAddress);
                posController.resetQPOS();
            }
            terminal.log(LOG + "Changing to audio device.");
            ((Activity) context).runOnUiThread(new OpenAudioTask(this));
        } else {
            // Link state matches, so the existing controller starts the trade. This requires
            // posController to have been created by an earlier connection.
            posController.doTrade(30);
        }
    }

    /**
     * Called after the user signs. Without a network the reader gets a null online result and the
     * sale is not sent; otherwise the signature is attached and the sale goes to the host, which
     * later answers through onSaleRetrieved.
     */
    public void onSignatureCompleted(final CoreSignature signature) {
        terminal.log(LOG + " onSignatureCompleted");
        if (!isNetworkAvailable()) {
            terminal.sendDeviceError(CoreDeviceError.NETWORK_NOT_AVAILABLE);
            posController.sendOnlineProcessResult(null);
        } else {
            coreSale.setSignature(signature);
            terminal.sendSaleOnline(coreSale);
        }
    }

    /**
     * Passes the user's choice from the list sent in onRequestSelectEmvApp back to the reader,
     * only while a sale is active.
     */
    public void onSelectApplicationCompleted(final int index) {
        terminal.log(LOG + " onSelectApplicationCompleted");
        if (coreSale != null) posController.selectEmvApp(index);
    }

    /**
     * Stores the host response and returns it to the reader or the terminal. Inside a sale, an EMV
     * sale has the response converted to TLV and sent to the reader, which then ends the sale
     * through onRequestTransactionResult; a track sale has no chip step and finishes here. Outside
     * a sale, an EMV reader gets a null result and the terminal is told the sale is finished
     * either way.
     */
    public void onSaleRetrieved(final CoreSaleResponse saleResponse) {
        terminal.log(LOG + " onSaleRetrieved");
        this.saleResponse = saleResponse;
        if (isInTransaction) {
            if (!(coreSale instanceof CoreSaleTrack)) {
                posController.sendOnlineProcessResult(CoreUtil.convertToTLV(this.saleResponse));
            }else
            {
                terminal.sendTransactionFinished(this.saleResponse);
            }
        } else {
            if (!(coreSale instanceof CoreSaleTrack))
            posController.sendOnlineProcessResult(null);
            terminal.sendTransactionFinished(this.saleResponse);
        }
    }

    /**
     * Connects to the Bluetooth device the user picked. An index of -1 means nothing was picked,
     * and an index past the end of foundDevices is ignored.
     */
    public void onSelectedBluetoothCompleted(final int index) {
        terminal.log(LOG + " onSelectedBluetoothCompleted");
        if (index == -1) return;
        if (foundDevices != null && (foundDevices.size() - 1) >= index) {
            // The controller is rebuilt in Bluetooth mode before the address is read, so the
            // connect call below goes to the new controller.
            connectWithMode(QPOSService.CommunicationMode.BLUETOOTH_2Mode, POS_TYPE.BLUETOOTH);
            bluetoothDeviceAddress = ((BluetoothDevice) foundDevices.get(index)).getAddress();
            bluetoothDeviceName = ((BluetoothDevice) foundDevices.get(index)).getName();
            try {
                // Blocks the calling thread for 500 ms before connecting. If interrupted, the
                // connect call is skipped and only the stack trace is printed.
                Thread.sleep(500);
                posController.connectBluetoothDevice(true, 25, bluetoothDeviceAddress);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void onReversalCompleted(final CoreResponse response) {

    }

    public void startAutoConfig() {
        terminal.log(LOG + " startAutoConfig");
    }

    /**
     * Handles a permanent host error. For an EMV sale without a network, the reader gets a null
     * result and the method returns, leaving coreSale and isInTransaction as they were. With a
     * network, the reader gets the fixed result string and the sale is cleared. A track sale skips
     * the reader call and is cleared.
     */
    public void onErrorPerm() {
        terminal.log(LOG + " onErrorPerm");
        if (coreSale != null) {
            if (!(coreSale instanceof CoreSaleTrack))
            if (!isNetworkAvailable()) {
                posController.sendOnlineProcessResult(null);
                return;
            } else
                posController.sendOnlineProcessResult("8A023035");
            coreSale = null;
            isInTransaction = false;
        }
    }

    /**
     * Does nothing unless a controller exists and a sale is running. It cancels any pending PIN,
     * application choice and amount request, closes the link for the current posType, and posts
     * ScheduleCancelTask to the UI thread. Clearing coreSale makes later reader callbacks that
     * check it do nothing.
     */
    public void cancelTransaction() {
        if (posController != null && isInTransaction) {
            posController.cancelPin();
            posController.cancelSelectEmvApp();
            posController.cancelSetAmount();
            if (posType == POS_TYPE.AUDIO) {
                posController.closeAudio();
                posController.resetQPOS();
            } else {
                posController.disconnectBT();
                posController.disconnectBT(bluetoothDeviceAddress);
                posController.resetQPOS();
            }
            ((Activity) context).runOnUiThread(new ScheduleCancelTask(this));
            coreSale = null;
            isInTransaction = false;
        }
    }

    /**
     * Builds human-readable lines from the stored reader info, or returns null if none has
     * arrived. A key is listed only when it is present and non-empty, except battery, which always
     * adds a line. With only firmwareVersion set, the list is the firmware line plus "Battery
     * percentage not available". If a value is not a String, the cast throws and the lines
     * gathered so far are returned, or null when none were gathered.
     */
    public ArrayList deviceInfo() {
        if (deviceInfo != null) {
            ArrayList<String> arrayList = new ArrayList<>();
            try {
                if (deviceInfo.get("firmwareVersion") != null && !((String) deviceInfo.get("firmwareVersion")).isEmpty())
                    arrayList.add("Firmware Version: " + (String) deviceInfo.get("firmwareVersion"));
                if (deviceInfo.get("emvKsn") != null && !((String) deviceInfo.get("emvKsn")).isEmpty())
                    arrayList.add("EMV Ksn: " + (String) deviceInfo.get("emvKsn"));
                if (deviceInfo.get("pinKsn") != null && !((String) deviceInfo.get("pinKsn")).isEmpty())
                    arrayList.add("Pin Ksn: " + (String) deviceInfo.get("pinKsn"));
                if (deviceInfo.get("trackKsn") != null && !((String) deviceInfo.get("trackKsn")).isEmpty())
                    arrayList.add("Track Ksn: " + (String) deviceInfo.get("trackKsn"));
                if (deviceInfo.get("batteryPercentage") != null && !((String) deviceInfo.get("batteryPercentage")).isEmpty())
                    arrayList.add("Battery: " + (String) deviceInfo.get("batteryPercentage"));
                else
                    arrayList.add("Battery percentage not available");
                return arrayList;
            } catch (Exception e) {
                return !arrayList.isEmpty() ? arrayList : null;
            }
        }
        return null;
    }

    /**
     * Closes the link in the way that matches posType, then always ends the sale and reports the
     * device as disconnected, even when no controller exists.
     */
    public void stop() {
        if (posController != null) {
            if (posType == POS_TYPE.AUDIO) {
                posController.closeAudio();
                posController.resetQPOS();
            } else {
                posController.disconnectBT();
                posController.disconnectBT(bluetoothDeviceAddress);
                posController.resetQPOS();
            }
        }
        isInTransaction = false;
        terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
        terminal.sendDeviceDisconnected(DeviceEnum.GARDAZO);
    }

    /**
     * Stores the address of an already-known device before the normal init, so that link setup can
     * use it.
     */
    public void init(TerminalConnector terminal, final String connectedDevice) {
        bluetoothDeviceAddress = connectedDevice;
        init(terminal);
    }


    /**
     * Registers this plugin with the terminal and, when no controller exists and no device is
     * connected, posts ChooseLinkTask to the UI thread. If context is not an Activity, the cast
     * throws inside the try and the failure is only logged.
     */
    public void init(final TerminalConnector terminal) {
        this.deviceType = DeviceEnum.GARDAZO;
        this.terminal = terminal;
        this.terminal.setPluginCallBack(this);
        try {

            if (posController == null && !connected) {
                ((Activity) context).runOnUiThread(new ChooseLinkTask(this, terminal));
            }
        } catch (final Exception e) {
            terminal.log(LOG + " cannot initialize " + e.getMessage());
        }
    }

    /**
     * Answers the reader's amount request with the sale amount in minor units, always as GOODS
     * with fixed currency and cashback fields.
     */
    @Override
    public void onRequestSetAmount() {
        terminal.log(LOG + "onRequestSetAmount");
        // This also makes the method throw NumberFormatException when the amount, once its dot is
        // removed, does not fit an int.
        String amountText = coreSale.getAmount().toString();
        amountText = amountText.replace(".", "");
        amountText = String.format(Locale.US, "%03d", Integer.parseInt(amountText));
        // Multiplies by 100 and drops any remaining fraction. For example, 12.34 becomes "1234"
        // and 12.345 becomes "1234".
        final String value = coreSale.getAmount().multiply(BigDecimal.TEN.pow(2)).toBigInteger().toString();
        posController.setAmount(
                value, "",
                "840", TransactionType.GOODS
        );
    }

    @Override
    public void onRequestWaitingUser() {
        terminal.sendUserMessages(CoreMessage.CARD_INSERT_SWIPE);
    }

    /**
     * Routes the reader's card-read outcome. A chip either starts EMV or counts as a failed swipe
     * in swipe-only mode. An unreadable chip falls back to swipe unless fallback is disabled. A
     * swipe with missing, empty or short track 2 data counts as a failed attempt, and a good swipe
     * fills the track sale and asks for a signature.
     */
    @Override
    public void onDoTradeResult(final DoTradeResult doTradeResult, final Hashtable<String, String> cardDetails) {
        terminal.log(LOG + "onDoTradeResult");
        if (doTradeResult == DoTradeResult.ICC) {
            // In swipe-only mode an inserted chip counts as a failed swipe, and no EMV flow starts.
            if (msrOnly) {
                handleSwipeAttempt();
            } else {
                chipAndPin = false;
                posController.doEmvApp(QPOSService.EmvOption.START);
            }
        } else if (doTradeResult == DoTradeResult.NOT_ICC) {
            // Fallback is refused only when allowMsrFallback is present and false; a missing
            // setting allows fallback.
            if (terminal.getSettings().getFeatures().get("allowMsrFallback") != null && !(Boolean) terminal.getSettings().getFeatures().get("allowMsrFallback")) {
                terminal.sendUserMessages(CoreMessage.CARD_ERROR);
                posController.sendOnlineProcessResult(null);
            } else {
                terminal.sendUserMessages(CoreMessage.REINSERT_OR_SWIPE);
                isFallback = true;
                scheduleRetryAfterDelay();
            }
        } else if (cardDetails == null || coreSale == null) {
            handleSwipeAttempt();
        } else if (cardDetails.get("track2Length") == null || cardDetails.get("track2Length").isEmpty()) {
            handleSwipeAttempt();
        } else if (Integer.parseInt(cardDetails.get("track2Length")) <= 10) {
            handleSwipeAttempt();
        } else {
            // Switches the sale to its track form before the service-code check, so a sale sent
            // back for chip insertion has already been converted.
            coreSale = CoreUtil.retrieveTrackFromCoreSale(coreSale);
            final String serviceCode = cardDetails.get("serviceCode");
            // Service codes starting with 2 or 6 mark chip cards, which must be inserted unless falling back
            if (serviceCode.charAt(0) == '2' || serviceCode.charAt(0) == '6') {
                if (!isFallback && !msrOnly) {
                    terminal.sendUserMessages(CoreMessage.CARD_REQUIRES_CHIP_READ);
                    scheduleRetryAfterDelay();
                    return;
                }
            }
            // Marked as fallback only when a chip read failed earlier and EMV is enabled.
            coreSale.setFallback(!msrOnly && isFallback);
            terminal.log(LOG + "cardDetails is not empty");
            terminal.sendUserMessages(CoreMessage.CARD_SWIPE_DETECTED);
            ((CoreSaleTrack) coreSale).setKsn(cardDetails.get("trackksn").toUpperCase());
            ((CoreSaleTrack) coreSale).setCardHolderName(cardDetails.get("cardholderName"));
            ((CoreSaleTrack) coreSale).setEncryptedTrackData(cardDetails.get("encTrack2").toUpperCase());
            // The casts above and below require retrieveTrackFromCoreSale to have returned a
            // CoreSaleTrack. The toUpperCase calls throw NullPointerException if trackksn or
            // encTrack2 is missing.
            terminal.log(LOG + "Encrypted Track From Swipe: " + cardDetails.get("encTrack2").toUpperCase());
            coreSale.setCardType(CoreUtil.cardTypeBasedOnBin(cardDetails.get("maskedPAN")));
            terminal.sendSignatureRequired(coreSale);
        }
    }

    /**
     * Counts a failed swipe. The first and second failures ask for another swipe and recheck the
     * card after 1000 ms; the third ends the sale with SWIPE_FAILED and clears coreSale.
     */
    private void handleSwipeAttempt() {
        swipeAttempts++;
        if (swipeAttempts < 3) {
            scheduleRetry(1000);
            terminal.sendUserMessages(CoreMessage.SWIPE_AGAIN_PLEASE);
        } else {
            isInTransaction = false;
            coreSale = null;
            terminal.sendDeviceError(CoreDeviceError.SWIPE_FAILED);
        }
    }

    @Override
    public void onRequestSelectEmvApp(final ArrayList<String> appNameList) {
        terminal.log(LOG + "onRequestSelectEmvApp");
        if (coreSale != null) terminal.sendSelectApplicationRequired(appNameList);
    }

    @Override
    public void onRequestSetPin() {
        terminal.log(LOG + "onRequestSetPin");
        chipAndPin = true;
        terminal.sendUserMessages(CoreMessage.ENTER_PIN);
    }

    @Override
    public void onReturnGetPinResult(final Hashtable<String, String> pinResultHashTable) {
        terminal.log(LOG + " onReturnPinEntryResult ");
    }

    @Override
    public void onRequestFinalConfirm() {
        terminal.log(LOG + "onRequestFinalConfirm");
        posController.finalConfirm(true);
    }

    @Override
    public void onRequestIsServerConnected() {
        terminal.log(LOG + "onRequestIsServerConnected");
        posController.isServerConnected(isNetworkAvailable());
    }

    @Override
    public void onRequestOnlineProcess(final String tlv) {
        terminal.log(LOG + "onRequestOnlineProcess");
        // With no active sale, for example after a cancel, the reader gets a null result and
        // nothing is parsed.
        if (coreSale == null) {
            posController.sendOnlineProcessResult(null);
            return;
        }
        final ArrayList<CoreUtil.TLVParser.TLV> list = CoreUtil.TLVParser.parse(tlv);

        terminal.log(LOG + "TLV string is : " + tlv);

        coreSale = CoreUtil.retrieveEmvFromCoreSale(coreSale);

        for (final CoreUtil.TLVParser.TLV item : list) {
            if (item.tag.equalsIgnoreCase("5f20")) {
                // Cardholder name, hex encoded
                coreSale.setCardHolderName(hexStringtoASCII(item.value));
            } else if (item.tag.equalsIgnoreCase("c4")) {
                // Each 'f' in the PAN value is shown as '*'. Only lowercase is replaced, so
                // "4761ffff1234" becomes "4761****1234".
                coreSale.setMaskedPan(item.value.replace("f", "*"));
                coreSale.setCardType(CoreUtil.cardTypeBasedOnBin(item.value));
            } else if (item.tag.equalsIgnoreCase("c0")) {
                ((CoreSaleEmv) coreSale).setKsn(item.value);
            }
        }
        ((CoreSaleEmv) coreSale).setTlvString(tlv);
        terminal.log(LOG + "Requesting Card Data");

        // Without a network, a chip-and-PIN sale is not sent; the reader gets a null result and
        // the terminal gets NETWORK_NOT_AVAILABLE.
        if (chipAndPin) {
            if (!isNetworkAvailable()) {
                terminal.sendDeviceError(CoreDeviceError.NETWORK_NOT_AVAILABLE);
                posController.sendOnlineProcessResult(null);
            } else {
                terminal.sendSaleOnline(coreSale);
            }
        } else {
            terminal.sendSignatureRequired(coreSale);
        }
    }

    @Override
    public void onRequestTime() {
        terminal.log(LOG + "onRequestTime");
        // Fourteen digits, year to second, in the device's default time zone; the reader takes the
        // time as seven BCD bytes.
        final String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
        // Uses the device's clock and default time zone; the pattern has no locale argument, so
        // the device default locale formats it.
        posController.sendTime(terminalTime);
    }

    /**
     * Ends the sale once per transaction by clearing isInTransaction first. An approval finishes
     * with the stored host response, which may be null. A decline or termination finishes the same
     * way when both sale and response exist. Any other result is reported as the CoreDeviceError
     * with the same name when checkIfEnumExists returns one, otherwise as TRANSACTION_ERROR.
     */
    @Override
    public void onRequestTransactionResult(final TransactionResult transactionResult) {
        terminal.log(LOG + " onRequestTransactionResult " + transactionResult.name());
        if (isInTransaction) {
            isInTransaction = false;
            if (transactionResult.equals(TransactionResult.APPROVED)) {
                terminal.sendTransactionFinished(saleResponse);
            } else {
                if (transactionResult.equals(TransactionResult.DECLINED) || transactionResult.equals(TransactionResult.TERMINATED)) {
                    // A decline or termination with no sale or no host response ends here and is
                    // reported as TRANSACTION_ERROR.
                    if ((coreSale == null) || (saleResponse == null)) {
                        terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ERROR);
                        return;
                    }
                    terminal.sendTransactionFinished(saleResponse);
                } else {
                    final CoreDeviceError coreDeviceError = (CoreDeviceError) CoreUtil.checkIfEnumExists(CoreDeviceError.APDU_ERROE, transactionResult.name());
                    if (coreDeviceError != null) terminal.sendDeviceError(coreDeviceError);
                    else terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ERROR);
                }
            }
        }
    }

    @Override
    public void onRequestBatchData(final String tlv) {
        terminal.log(LOG + "onRequestBatchData " + tlv);
    }

    @Override
    public void onGetCardNoResult(String s) {

    }

    @Override
    public void onRequestSignatureResult(byte[] bytes) {

    }

    @Override
    public void onRequestCalculateMac(String s) {

    }

    /**
     * Posts StartBluetoothTask 100 ms later on the looper of the calling thread, which must have
     * one.
     */
    protected final void startBluetoothDelayed() {
        new Handler().postDelayed(new StartBluetoothTask(this), 100L);
    }

    /**
     * Replaces the controller with one for the given mode and registers this class as its
     * listener. The handler is built on the calling thread's looper, so reader callbacks run on
     * that thread, and the caller must be on a thread with a Looper.
     */
    private void connectWithMode(QPOSService.CommunicationMode communicationMode, final POS_TYPE posType) {
        this.posType = posType;
        posController = QPOSService.getInstance(communicationMode);
        posController.setContext(this.context);
        final Handler handler = new Handler(Looper.myLooper());
        posController.initListener(handler, this);
    }

    /**
     * Reports the link to the terminal with the stored Bluetooth address and name, then sets
     * connected. The connection type is always "bluetooth".
     */
    private void notifyDeviceConnected() {
        HashMap<String, String> deviceParams = new HashMap<>();
        deviceParams.put("bluetoothAddress", bluetoothDeviceAddress);
        deviceParams.put("bluetoothID", bluetoothDeviceName);
        deviceParams.put("connectionType", "bluetooth");

        HashMap<String, Object> returnParams = new HashMap<>();
        returnParams.put("deviceInfo", deviceParams);
        returnParams.put("device", DeviceEnum.GARDAZO);

        terminal.sendDeviceConnected(returnParams);
        connected = true;

    }

    @Override
    public void onRequestQposConnected() {
        terminal.log(LOG + " onRequestQposConnected ");
        posController.getQposInfo();
    }

    @Override
    public void onRequestQposDisconnected() {
        terminal.log(LOG + " onRequestQposDisconnected ");
        connected = false;
        deviceInfo = null;
        terminal.sendDeviceDisconnected(DeviceEnum.GARDAZO);
        if (posController != null) posController.resetQPOS();
    }

    @Override
    public void onRequestNoQposDetected() {
        terminal.log(LOG + " onRequestNoQposDetected ");
        terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
    }

    @Override
    public void onError(Error error) {
        terminal.log(LOG + "onError Gardazo " + error.name());
        isInTransaction = false;
        CoreDeviceError coreDeviceError = (CoreDeviceError) CoreUtil.checkIfEnumExists(CoreDeviceError.APDU_ERROE, error.name());
        if (coreDeviceError != null) terminal.sendDeviceError(coreDeviceError);
        else terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ERROR);
    }

    @Override
    public void onRequestDisplay(final Display displayMsg) {
        terminal.log(LOG + " onRequestDisplay " + displayMsg.name());
        if (isInTransaction && saleResponse == null) {
            final CoreMessage coreMessage = CoreMessage.valueOf(displayMsg.name());
            if (coreMessage != null) {
                terminal.log(LOG + " displayText message " + coreMessage);
                terminal.sendUserMessages(coreMessage);
                if (coreMessage.equals(CoreMessage.INPUT_PIN_ING)) chipAndPin = true;
                else if (coreMessage.equals(CoreMessage.TRANSACTION_TERMINATED) || coreMessage.equals(CoreMessage.REMOVE_CARD))
                    terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ERROR);
            }
        }
    }

    @Override
    public void onQposInfoResult(Hashtable<String, String> hashTable) {
        terminal.log(LOG + " onQposInfoResult");
        deviceInfo = new HashMap<>(hashTable);
        notifyDeviceConnected();
    }

    @Override
    public void onReturnPowerOnIccResult(boolean b, String s, String s1, int i) {
        terminal.log(LOG + "onReturnPowerOnIccResult");
        terminal.log(LOG + "String S : " + s);
        terminal.log(LOG + "String S1 : " + s1);
    }

    @Override
    public void onReturnPowerOffIccResult(boolean b) {
        terminal.log(LOG + "onReturnPowerOffIccResult");
    }

    @Override
    public void onQposIdResult(Hashtable<String, String> hashTable) {
        terminal.log(LOG + "onQposIdResult");
    }

    @Override
    public void onRequestTransactionLog(String s) {
        terminal.log(LOG + "onRequestTransactionLog ");
    }

    @Override
    public void onReturnApduResult(boolean b, String s, int i) {
        terminal.log(LOG + "onReturnApduResult");
    }

    @Override
    public void onReturnSetSleepTimeResult(boolean b) {
        terminal.log(LOG + "onReturnSetSleepTimeResult");
    }

    @Override
    public void onRequestUpdateWorkKeyResult(UpdateInformationResult updateInformationResult) {
        terminal.log(LOG + "onRequestUpdateWorkKeyResult");
    }


    @Override
    public void onReturnReversalData(String s) {
        terminal.log(LOG + " onReturnReversalData " + s);
    }

    @Override
    public void onReturnCustomConfigResult(boolean b, String s) {
        terminal.log(LOG + " onReturnCustomConfigResult " + s);
    }

    @Override
    public void onReturnSetMasterKeyResult(boolean b) {
        terminal.log(LOG + "onReturnSetMasterKeyResult");
    }

    @Override
    public void onBluetoothBondTimeout() {

    }

    @Override
    public void onReturniccCashBack(Hashtable<String, String> hashTable) {

    }

    @Override
    public void onLcdShowCustomDisplay(boolean b) {

    }

    @Override
    public void onUpdatePosFirmwareResult(UpdateInformationResult updateInformationResult) {

    }

    @Override
    public void onReturnDownloadRsaPublicKey(HashMap<String, String> hashMap) {

    }

    @Override
    public void onGetPosComm(int i, String s, String s1) {

    }

    @Override
    public void onPinKey_TDES_Result(String s) {

    }

    @Override
    public void onUpdateMasterKeyResult(boolean b, Hashtable<String, String> hashTable) {

    }

    @Override
    public void onEmvICCExceptionData(String s) {

    }

    @Override
    public void onSetParamsResult(boolean b, Hashtable<String, Object> hashTable) {

    }

    @Override
    public void onConfirmAmountResult(boolean b) {
        terminal.log(LOG + " onReturnAmountConfirmResult ");
    }

    @Override
    public void onGetInputAmountResult(boolean b, String s) {

    }

    @Override
    public void onReturnNFCApduResult(boolean b, String s, int i) {
        terminal.log(LOG + " onReturnNFCApduResult ");
    }

    @Override
    public void onReturnPowerOnNFCResult(boolean b, String s, String s1, int i) {

    }

    @Override
    public void onReturnPowerOffNFCResult(boolean b) {

    }

    @Override
    public void onCbcMacResult(String s) {

    }

    @Override
    public void onReadBusinessCardResult(boolean b, String s) {

    }

    @Override
    public void onWriteBusinessCardResult(boolean b) {

    }

    @Override
    public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> linkedHashMap) {

    }

    @Override
    public void onBluetoothBonding() {

    }

    @Override
    public void onBluetoothBonded() {

    }

    @Override
    public void onBluetoothBondFailed() {

    }
    /**
     * Opens the chosen link. Audio connects and opens at once, while Bluetooth is started 100 ms
     * later by startBluetoothDelayed. With manualConnect, StartTradeTask is posted 500 ms later,
     * after the Bluetooth start.
     */
    private void openCommunication(boolean manualConnect, POS_TYPE type) {
        if (type.equals(POS_TYPE.AUDIO)) {
            connectWithMode(QPOSService.CommunicationMode.AUDIO, POS_TYPE.AUDIO);
            posController.openAudio();
        } else if (type.equals(POS_TYPE.BLUETOOTH)) startBluetoothDelayed();
        if (manualConnect) {
            new Handler().postDelayed(new StartTradeTask(this), 500L);
        }
    }

    /**
     * Returns false when there is no active network or when it is not connected.
     * getActiveNetworkInfo is called twice, so the two calls can see different networks.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Turns each pair of hex digits into one char. For example, "4A4F" becomes "JO". An odd-length
     * string makes the last substring call throw StringIndexOutOfBoundsException, and non-hex
     * digits make parseInt throw NumberFormatException.
     */
    protected static String hexStringtoASCII(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length(); i = i + 2) sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        return sb.toString();
    }

    /**
     * Posts CheckCardTask after the given delay in milliseconds, on the looper of the calling
     * thread.
     */
    private void scheduleRetry(int delay) {
        new Handler().postDelayed(new CheckCardTask(this), delay);
    }

    /**
     * Longer 2500 ms wait, used when the user has to change how the card is presented rather than
     * simply swipe again.
     */
    private void scheduleRetryAfterDelay() {
        scheduleRetry(2500);
    }

    // Accessors used by the Runnable task classes
    static void openCommunicationOf(Gardazo gardazo, boolean manualConnect, POS_TYPE type) {
        gardazo.openCommunication(manualConnect, type);
    }

    /**
     * Lets the task classes rebuild the controller in a given mode without making connectWithMode
     * itself visible.
     */
    static void connectWithModeOf(Gardazo gardazo, QPOSService.CommunicationMode communicationMode, POS_TYPE type) {
        gardazo.connectWithMode(communicationMode, type);
    }

    /**
     * The two links the reader can use; posType starts as AUDIO.
     */
    enum POS_TYPE { AUDIO, BLUETOOTH }
}
