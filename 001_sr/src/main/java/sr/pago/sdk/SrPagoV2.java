package sr.pago.sdk;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import sr.pago.sdk.api.ServiceCore;
import sr.pago.sdk.connection.WebServiceListener;
import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.interfaces.AuthListener;
import sr.pago.sdk.interfaces.PaymentListener;
import sr.pago.sdk.interfaces.SrPagoListener;
import sr.pago.sdk.model.SPResponse;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.readers.AnywhereCommerceV2;
import sr.pago.sdk.readers.BaseReaderV2;
import sr.pago.sdk.readers.QPOSAudioV2;
import sr.pago.sdk.readers.QPOSBluetoothV2;
import sr.pago.sdk.readers.QPOSReaderV2;
import sr.pago.sdk.utils.Logger;

public class SrPagoV2 {
    private double amount;
    private double tip;
    private String reference, affiliation="";
    private BaseReaderV2 reader;
    private SrPagoListener srPagoListener;
    private boolean customLoading = true;

    public SrPagoListener getSrPagoListener() {
        return srPagoListener;
    }

    private boolean customBluetooth = false;
    protected static SrPagoV2 srPago;
    protected Context mContext;
    private boolean isInit = false;

    /**
     * Metodo que devuelve la instancia del SDK
     * @return Objeto con las operaciones del SDK
     */
    public static SrPagoV2 getInstance(){
        if(srPago == null){
            srPago = new SrPagoV2();
        }
        return srPago;
    }

    /**
     * Debe ser invocado en el método onCreate() de la instancia de la Application personalizada, fundamental para que el SDK funcione correctamente
     * @param application Instancia de la Application del sistema operativo
     */
    public void init(Application application){
        // The application context is stored so the singleton does not hold an Activity.
        mContext = application.getApplicationContext();

    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Detiene el lector actual y limpia el lector activado, para crear uno nuevo
     */
    public void cleanReader(){
        stopReader();
        BaseReaderV2.activateReader = null;
    }

    /**
     *
     * Inicializa el lector del SDK.<br>
     * Este m&eacute;todo carga el &uacute;ltimo lector activado; si no hay uno guardado se usa <strong>AnywhereCommerce</strong>.
     * @param context Instancia de la activity donde se invoca
     */
    public void initReader(Context context){
        // A reader chosen earlier through setReader, or kept from a previous initReader, takes
        // precedence over the stored preference; cleanReader clears it so the preference is read
        // again.
        if(BaseReaderV2.activateReader == null){
            // "pxlNull" means no reader was ever saved, which defaults to AnywhereCommerce without
            // writing the preference.
            if(Global.getStringKey(context, "reader_default").equals("pxlNull")){
                BaseReaderV2.activateReader = SrPagoDefinitions.Reader.ANYWHERE_COMMERCE_READER;
            }else if (String.valueOf(SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER).equals(Global.getStringKey(context, "reader_default"))){
                BaseReaderV2.activateReader = SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER;
            }else if (String.valueOf(SrPagoDefinitions.Reader.QPOS_AUDIO_READER).equals(Global.getStringKey(context, "reader_default"))){
                BaseReaderV2.activateReader = SrPagoDefinitions.Reader.QPOS_AUDIO_READER;
            }else if(String.valueOf(SrPagoDefinitions.Reader.ANYWHERE_COMMERCE_READER).equals(Global.getStringKey(context, "reader_default"))){
                BaseReaderV2.activateReader = SrPagoDefinitions.Reader.ANYWHERE_COMMERCE_READER;
            }else{
                // Legacy path: the preference may hold the enum ordinal instead of its name. A
                // recognised ordinal is rewritten as the name so later calls match the branches
                // above; e.g. "1" becomes values()[1] and is saved under that constant's name.
                try{
                    int reader = Integer.parseInt(Global.getStringKey(context, "reader_default"));
                    // An out-of-range ordinal throws ArrayIndexOutOfBoundsException and a
                    // non-numeric value throws NumberFormatException; both fall into the catch and
                    // reset to AnywhereCommerce.
                    SrPagoDefinitions.Reader selectedReader = SrPagoDefinitions.Reader.values()[reader];
                    // A valid ordinal of some other enum constant matches none of these branches,
                    // leaving activateReader null and making the switch below throw
                    // NullPointerException.
                    if(selectedReader == SrPagoDefinitions.Reader.ANYWHERE_COMMERCE_READER){
                        Global.setStringKey(context, "reader_default", String.valueOf(SrPagoDefinitions.Reader.ANYWHERE_COMMERCE_READER));
                        BaseReaderV2.activateReader = SrPagoDefinitions.Reader.ANYWHERE_COMMERCE_READER;
                    }else if(selectedReader == SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER){
                        Global.setStringKey(context, "reader_default", String.valueOf(SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER));
                        BaseReaderV2.activateReader = SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER;
                    } else if(selectedReader == SrPagoDefinitions.Reader.QPOS_AUDIO_READER){
                        Global.setStringKey(context, "reader_default", String.valueOf(SrPagoDefinitions.Reader.QPOS_AUDIO_READER));
                        BaseReaderV2.activateReader = SrPagoDefinitions.Reader.QPOS_AUDIO_READER;
                    }
                }catch (Exception e){
                    Global.setStringKey(context, "reader_default", String.valueOf(SrPagoDefinitions.Reader.ANYWHERE_COMMERCE_READER));
                    BaseReaderV2.activateReader = SrPagoDefinitions.Reader.ANYWHERE_COMMERCE_READER;
                }
            }
        }
        // Each case attaches the listener before setup so events raised during setup can reach it;
        // customLoading is applied after setup.
        switch (BaseReaderV2.activateReader){
            case QPOS_AUDIO_READER:
                reader = new QPOSAudioV2(context);
                if(srPagoListener != null){
                    reader.setSrPagoListener(srPagoListener);
                }
                reader.setup(context);
                reader.setCustomLoading(customLoading);
                // The init flag is set only when one of these three readers was built; stopReader
                // clears it.
                setInit(true);
                break;
            case QPOS_BLUETOOTH_READER:
                reader = new QPOSBluetoothV2(context);
                if(srPagoListener != null){
                    reader.setSrPagoListener(srPagoListener);
                }
                reader.setup(context);
                reader.setCustomLoading(customLoading);
                setInit(true);
                break;
            case ANYWHERE_COMMERCE_READER:
                reader = new AnywhereCommerceV2(context);
                if(srPagoListener != null){
                    reader.setSrPagoListener(srPagoListener);
                }
                reader.setup(context);
                reader.setCustomLoading(customLoading);
                setInit(true);
                break;
        }
    }

    /**
     * Método que detiene el lector activo y cualquier operación que esté realizando.
     */
    public void stopReader(){
        // Nothing happens unless a reader type is active and an instance exists; activateReader
        // itself is left untouched so a later initReader rebuilds the same reader type.
        if(BaseReaderV2.activateReader != null){
            if(reader != null){
                setInit(false);
                if(reader != null) {
                    reader.stop();
                }
                if(reader != null) {
                    reader.setSrPagoListener(null);
                }
                // Dropping the instance makes the reader-dependent methods without null checks
                // (makePayment, readEMVOffline, resetPos, devolutionWithId) throw until initReader
                // runs again.
                reader = null;
            }
        }
    }

    /**
     * Método para establecer la cantidad de meses a mostrar para diferir un cargo con tarjeta de crédito
     * @param months cantidad de meses a mostrar para diferir
     */
    public void activateMonths(int months){
        if(reader != null){
            reader.activateMonths(months);
        }
    }

    /**
     * Método que permite establecer la clase que va a escuchar los eventos arrojados por el lector desde la actividad que se inicia
     * @param srPagoListener Listener a la cual se enviarán los eventos
     */
    public void setListenertoReader(SrPagoListener srPagoListener){
        if(reader != null){
            reader.setSrPagoListener(srPagoListener);
        }
    }

    /**
     * Método que determina si el lector activo está conectado
     * @return {@code true} si es que hay un lector activo conectado y {@code false} en caso contrario
     */
    public boolean readerIsConnect(){
        if(reader != null) {
            return reader.isConnected();
        }else{
            return false;
        }
    }

    /**
     * Selección de lector a utilizar para las operaciones
     * @param data Lector seleccionado
     */
    public void setReader(SrPagoDefinitions.Reader data){
        BaseReaderV2.activateReader = data;
    }

    /**
     * Deteminar si previamente el lector seleccionado ya fue vinculado
     * @return <strong>true</strong> cuando ya fue vinculado el lector actual y <strong>false</strong> en caso contrario
     */
    public boolean isReaderVinculated(Context context){
        // A stored device info of "pxlNull" or an empty string both mean no reader is paired.
        if (Global.getStringKey(context, "deviceInfo").equals("pxlNull") || Global.getStringKey(context, "deviceInfo").equals("")){
            return false;
        }else{
            return true;
        }
    }

    /**
     * Borrar el registro guardado en el dispositivo que indica si ya fue vinculado el lector.
     */
    public void clearReaderVinculation(Context context){
        // Writing "pxlNull" instead of removing the key makes isReaderVinculated return false.
        Global.setStringKey(context, "deviceInfo","pxlNull");
    }

    /**
     * Método que establece el indicador de progreso propio en el lector
     * @param custom {@code true} si se quiere habilitar y {@code false} en caso de que se quiera deshabilitar
     */
    public void customLoading(boolean custom){
        // Kept on this object so a reader built later by initReader receives the same setting.
        this.customLoading = custom;
        if(reader != null){
            reader.setCustomLoading(custom);
        }
    }

    /**
     * Método que permite indicar si el SDK va a escribir sus registros en el {@code Logcat}
     * @param log {@code true} para escribir en {@code Logcat} y {@code false} en caso contrario
     */
    public static void canLog(boolean log){
        Logger.LOG = log;
    }

    /**
     * Método que determina quien es el {@link SrPagoListener} para recibir los eventos lanzados para efectuar el proceso de pago
     * @param srPagoListener {@link SrPagoListener} que recibirá los eventos
     */
    public void setSrPagoListener(SrPagoListener srPagoListener) {
        // Stored so readers created later receive it; setListenertoReader, by contrast, changes
        // only the current reader.
        this.srPagoListener = srPagoListener;
        if (reader != null) {
            reader.setSrPagoListener(srPagoListener);
        }
    }

    /**
     * Metodo para obtener las credenciales de un usuario para autorización de la App
     * @param context Instancia del Context de Android
     * @param authListener Instancia de AuthListener
     */
    public static void authenticateApp(final Context context, final AuthListener authListener){
        authenticateApp(context, authListener, null, null);
    }
    /**
     * Metodo para obtener las credenciales
     * @param context Instancia de Context
     * @param authListener Instancia de AuthListener
     * @param token No se utiliza
     * @param key No se utiliza
     */
    public static void authenticateApp(final Context context, final AuthListener authListener, final String token, final String key){
        String dateToken = Global.getStringKey(context, Definitions.KEY_EXPIRATION_TOKEN());
        // "pxlNull" is the value Global.getStringKey yields when nothing is stored; with no stored
        // expiration a login is always requested.
        if(dateToken.equals("pxlNull")) {
            callLoginApp(context, authListener);
        }else{
            SimpleDateFormat sdf = new SimpleDateFormat(Definitions.TIMESTAMP(), Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone(Definitions.GMT()));
            try {
                Date dateTokenResult = sdf.parse(dateToken);

                Calendar cal1 = Calendar.getInstance();
                Calendar cal2 = Calendar.getInstance();
                cal2.setTime(dateTokenResult);
                // Calendar.compareTo returns -1, 0 or 1, so "!= -1" means now is equal to or after
                // the stored expiration; an equal instant counts as expired and triggers a new
                // login.
                if(cal1.compareTo(cal2) != -1) {
                    callLoginApp(context, authListener);
                }else{
                    Logger.logMessage(Definitions.AUTH(), Definitions.ALREADY());
                    authListener.onAuthSuccess();
                }
            }catch (Exception e){
                authListener.onError(SrPagoDefinitions.Error.INVALID_BUNDLE_IDENTIFIER);
            }
        }
    }
    /**
     * Metodo para solicitud de pago
     * @param amount Monto a procesar
     * @param tip Propina
     * @param reference Referencia numerica
     * @param paymentListener Listener de eventos para el pago
     * @throws Exception Ocurre cuando la fecha de expiración del token no se puede interpretar
     */
    public void makePayment(double amount, double tip, String reference, PaymentListener paymentListener) throws Exception {
        makePayment(amount, tip, reference, "", paymentListener);
    }

    /**
     * Método para solicitud de pago y establecer el {@link SrPagoListener} que recibirá los eventos
     * @param amount Monto a procesar
     * @param tip Propina
     * @param reference Referencia numerica
     * @param sdkListener Listener del lector, usado si el lector aún no tiene uno
     * @param paymentListener Listener de eventos para el pago
     * @throws Exception Ocurre cuando la fecha de expiración del token no se puede interpretar
     */
    public void makePayment(double amount, double tip, String reference, @NonNull SrPagoListener sdkListener, PaymentListener paymentListener) throws Exception {
        // Throws NullPointerException if initReader has not created a reader. An existing reader
        // listener is kept; sdkListener is used only when none is set.
        if(reader.getSrPagoListener() == null) {
            reader.setSrPagoListener(sdkListener);
        }
        makePayment(amount, tip, reference, "", paymentListener);
    }
    /**
     * Método para solicitud de pago, agregando una afiliación diferente a la por default
     * @param amount Monto a procesar
     * @param tip Propina
     * @param reference Referencia numerica
     * @param affiliation Afiliación para procesar el pago
     * @param paymentListener Listener de eventos para el pago
     * @throws Exception Ocurre cuando la fecha de expiración del token no se puede interpretar
     */
    public void makePayment(double amount, double tip, String reference, String affiliation, PaymentListener paymentListener) throws Exception {
        // Payment requires a known location; without one, only paymentListener is told, and the
        // reader is never touched.
        if (LocationUpdateService.lastLocation != null) {
            if (reader instanceof AnywhereCommerceV2) {
                ((AnywhereCommerceV2) (reader)).startTransaction();
            } else {
                ((QPOSReaderV2)(reader)).startTransaction();
            }
            // Amount, tip, reference and affiliation are stored on this object so callPayment can
            // forward them; a busy reader leaves the previous values in place.
            if (!reader.isReading) {
                this.amount = amount;
                this.tip = tip;
                this.reference = reference;
                this.affiliation = affiliation;
                String dateToken = Global.getStringKey(reader.getContext(), Definitions.KEY_EXPIRATION_TOKEN());
                if(!dateToken.equals("pxlNull")) {

                    SimpleDateFormat sdf = new SimpleDateFormat(Definitions.TIMESTAMP(), Locale.US);
                    sdf.setTimeZone(TimeZone.getTimeZone(Definitions.GMT()));
                    // A stored expiration that does not match Definitions.TIMESTAMP() makes parse
                    // throw here, and the exception leaves makePayment to the caller instead of
                    // reaching the listener.
                    Date dateTokenResult = sdf.parse(dateToken);

                    Calendar cal1 = Calendar.getInstance();
                    Calendar cal2 = Calendar.getInstance();
                    cal2.setTime(dateTokenResult);
                    // Payment proceeds only while now is strictly before the stored expiration; an
                    // equal instant is treated as expired and reported as TOKEN_EXPIRED.
                    if(cal1.compareTo(cal2) == -1){
                        callPayment(paymentListener);
                    }else{
                        // The progress indicator is dismissed before token errors are reported so
                        // the loading view does not stay on screen.
                        reader.dismissProgress();
                        // Errors from the token check go to the reader's SrPagoListener; if the
                        // reader has no listener they go to paymentListener instead.
                        notifyError(SrPagoDefinitions.Error.TOKEN_EXPIRED, paymentListener);
                    }
                }else{
                    reader.dismissProgress();
                    notifyError(SrPagoDefinitions.Error.NO_TOKEN, paymentListener);
                }
            } else {
                notifyError(SrPagoDefinitions.Error.READER_BUSY, paymentListener);
            }
        } else {
            paymentListener.onPaymentError("No hay una ubicación definida");
        }
    }

    /**
     * Método para borrar las crendeciales
     * @param context Instancia de Context
     */
    public static void clearCredentials(Context context){
        Global.clearAll(context);
    }

    public void readEMVOffline(){
        reader.readOfflineEMV();
    }

    public void sendAPDU(String apdu){
        try {
            reader.sendRawAPDU(apdu);
        }catch (Exception e){
            Logger.logError(e);
        }
    }

    private static void callLoginApp(final Context context, final AuthListener authListener){
        ServiceCore serviceCore = new ServiceCore(context);
        // Request code 5 is the login service used both here and in the retry below.
        serviceCore.executeService(5, new WebServiceListener() {
            @Override
            public void onSuccess(int webService, SPResponse response, int requestCode) {
            // An exception thrown by the caller's onAuthSuccess is reported back to the same
            // listener as TIMEOUT.
            try {
                authListener.onAuthSuccess();
            }catch (Exception e){
                authListener.onError(SrPagoDefinitions.Error.TIMEOUT);
            }
            }

            @Override
            public void onError(int webService, SPResponse errorObject, int requestCode) {
                // The error code and message are compared with equals, so a response with a null
                // code or message throws here; the retry handler below wraps this in a try block.
                if(errorObject.getCode().equals(Definitions.INVALID_APP_EXCEPTION())){
                    authListener.onError(SrPagoDefinitions.Error.INVALID_BUNDLE_IDENTIFIER);
                }else if(errorObject.getCode().equals(Definitions.APP_KEY_FORMAT()) || errorObject.getMessage().equals(Definitions.APP_KEY_FORMAT())){
                    authListener.onError(SrPagoDefinitions.Error.APP_KEY_INVALID);
                }else if(errorObject.getCode().equals(Definitions.USER_NOT_FOUND_KEY()) || errorObject.getMessage().equals(Definitions.USER_NOT_FOUND_KEY())){
                    // Clear stored credentials and retry the login once
                    SrPagoV2.clearCredentials(context);
                    ServiceCore serviceCore = new ServiceCore(context);
                    serviceCore.executeService(5, new WebServiceListener() {
                        @Override
                        public void onSuccess(int webService, SPResponse response, int requestCode) {
                            try {
                                authListener.onAuthSuccess();
                            }catch (Exception e){
                                authListener.onError(SrPagoDefinitions.Error.UNKNOWN);
                            }
                        }

                        @Override
                        public void onError(int webService, SPResponse errorObject, int requestCode) {
                            try{
                            if(errorObject.getCode().equals(Definitions.INVALID_APP_EXCEPTION())){
                                authListener.onError(SrPagoDefinitions.Error.INVALID_BUNDLE_IDENTIFIER);
                            }else if(errorObject.getCode().equals(Definitions.USER_NOT_FOUND_KEY()) || errorObject.getMessage().equals(Definitions.USER_NOT_FOUND_KEY())){
                                authListener.onError(SrPagoDefinitions.Error.USER_NOT_FOUND);
                            }else if(errorObject.getCode().equals(Definitions.APP_KEY_FORMAT()) || errorObject.getMessage().equals(Definitions.APP_KEY_FORMAT())){
                                authListener.onError(SrPagoDefinitions.Error.APP_KEY_INVALID);
                            }else{
                                authListener.onError(SrPagoDefinitions.Error.UNKNOWN);
                            }
                            }catch (Exception e){
                                authListener.onError(SrPagoDefinitions.Error.UNKNOWN);
                            }
                        }
                    },null, null);
                }else{
                    authListener.onError(SrPagoDefinitions.Error.UNKNOWN);
                }
            }
        },null, null);
    }

    /**
     * Método para cancelar una transacción
     * @param finished Estado con el que se cancela la operación
     */
    public void cancelTransaction(SrPagoDefinitions.Status finished){
        if(reader != null){
            reader.cancelTransaction(finished);
        }
    }

    /**
     * Método para realizar una devolución con id de transacción
     * @param transactionId Id de la transacción
     */
    public void devolutionWithId(String transactionId){
        reader.devolutionWithId(transactionId);
    }

    public void callPayment(PaymentListener paymentListener){
        reader.makePayment(amount, tip, reference, affiliation, paymentListener);
    }

    private void notifyError(SrPagoDefinitions.Error error, PaymentListener paymentListener){
        if(reader.getSrPagoListener() != null){
            reader.getSrPagoListener().onError(error);
        }else{
            paymentListener.onError(error);
        }
    }

    public void  clearBluetoothAddress(Context context){
        // Stores null under the Bluetooth address key; how Global treats null is determined there.
        Global.setStringKey(context, QPOSReaderV2.ADDRESS, null);
    }

    public void  setBluetoothAddress(Context context, String address)
    {

        Global.setStringKey(context, QPOSReaderV2.ADDRESS, address);
    }

    public void setInit(boolean init){
        isInit = init;
    }

    public boolean readerIsInit(){
        return isInit;
    }
    public void resetPos(){
        reader.resetPos();
    }

    public BaseReaderV2 getReader() {
        return reader;
    }
}
