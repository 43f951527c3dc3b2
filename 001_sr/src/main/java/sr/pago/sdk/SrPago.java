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
import sr.pago.sdk.readers.AnywhereCommerce;
import sr.pago.sdk.readers.BaseReader;
import sr.pago.sdk.readers.QPOSReader;
import sr.pago.sdk.utils.Logger;

/**
 * Clase principal para el uso de la libreria de SrPago.
 */
public class SrPago {

    /**
     * Only one reader is live at a time. stopReader clears it, and initReader or
     * setInitReaderAudioQposPatchConfig replaces it.
     */
    private BaseReader reader;
    private String affiliation = "";
    private double amount, tip;
    private String reference;
    private SrPagoListener srPagoListener;
    private boolean customLoading = false;
    private boolean customBluetooth = false;
    private boolean isInit = false;
    protected static SrPago srPago;
    protected Context mContext;

    /**
     * Funcion para obtener el objeto de la librería.
     * @return Instancia de la libreria.
     */
    public static SrPago getInstance() {
        // The single instance is created on the first call and reused by every later call.
        if(srPago == null) {
            srPago = new SrPago();
        }
        return srPago;
    }

    /**
     * Funcion para inicializar la librería en el onCreate de la aplicación.
     * @param application Requiere el objeto application de la aplicación, para poder definir el Context de la librería.
     */
    public void init(Application application) {
        // The application context is kept rather than any Activity, so this process-wide object
        // holds no Activity alive.
        mContext = application.getApplicationContext();
    }

    /**
     * Obtener el contexto de la librería.
     * @return Contexto de la librería.
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Metodo para inicializar el lector, en el onResume de la principal Activity del sistema.
     * @param srPagoActivity El contexto de la principal Activity.
     */
    public void initReader(final SrPagoActivity srPagoActivity){

        // If no reader type was chosen through setReader, the AnywhereCommerce reader is the
        // default.
        if(BaseReader.activateReader == null) {
            BaseReader.activateReader = SrPagoDefinitions.Reader.ANYWHERE_COMMERCE_READER;
        }

        // Each branch attaches the listener before setup, then applies customLoading, hands the
        // reader to the Activity and marks it initialised.
        switch (BaseReader.activateReader){
            case QPOS_AUDIO_READER:
                reader = new QPOSReader(srPagoActivity);
                if(srPagoListener != null)
                    reader.setSrPagoListener( srPagoListener);
                reader.setup(srPagoActivity);
                reader.setCustomLoading(customLoading);
                srPagoActivity.setReader( reader);
                setInit(true);
                break;

            case QPOS_BLUETOOTH_READER:
                reader = new QPOSReader(srPagoActivity, customBluetooth);
                if(srPagoListener != null)
                    reader.setSrPagoListener( srPagoListener);
                reader.setup(srPagoActivity);
                reader.setCustomLoading(customLoading);
                srPagoActivity.setReader( reader);
                setInit(true);
                break;

            case ANYWHERE_COMMERCE_READER:
                reader = new AnywhereCommerce(srPagoActivity);
                if(srPagoListener != null)
                    reader.setSrPagoListener( srPagoListener);
                reader.setup(srPagoActivity);
                reader.setCustomLoading(customLoading);
                srPagoActivity.setReader( reader);
                setInit(true);
                break;
        }
    }

    /**
     * Funcion para definir el lector que se va a activar.
     * @param reader Uno de los enum que se utilizan presentes en la documentación
     */
    public void setReader(SrPagoDefinitions.Reader reader) {
        // This only records the type. It takes effect on the next initReader call.
        BaseReader.activateReader  = reader;
    }


    /**
     * Metodo para detener el lector, en el onPause de la principal Activity.
     */
    public void stopReader() {
        // Every branch releases the reader the same way. Nothing is released while no reader type
        // has been chosen.
        if(BaseReader.activateReader != null) {
            switch (BaseReader.activateReader) {
                case QPOS_AUDIO_READER:
                    if (reader != null) {
                        // The listener is detached and the field nulled, so the stopped reader
                        // sends no more callbacks and readerIsConnect reports false.
                        setInit( false);
                        reader.stop();
                        reader.setSrPagoListener(null);
                        reader = null;
                    }
                    break;

                case QPOS_BLUETOOTH_READER:
                    if (reader != null) {
                        setInit( false);
                        reader.stop();
                        reader.setSrPagoListener(null);
                        reader = null;
                    }

                    break;
                case ANYWHERE_COMMERCE_READER:
                    if(reader != null){
                        setInit(false);
                        reader.stop();
                        reader.setSrPagoListener(null);
                        reader = null;
                    }
                    break;
            }
        }
    }

    /**
     * Funcion para pasarle al lector un SrPagoListener diferente al utilizado en los métodos nativos.
     * @param srPagoListener Interface con callbacks de SrPago.
     */
    public void setListenertoReader(SrPagoListener srPagoListener){
        if(reader != null) {
            reader.setSrPagoListener(srPagoListener);
        }
    }

    /**
     * Función para validar la conexión del lector.
     * @return Verdadero o falso.
     */
    public boolean readerIsConnect() {
        boolean connect = false;
        if(reader != null)
            connect = reader.isConnected();
        return connect;
    }

    /**
     * Funcion para definir los loaders de la librería fuera de las Activities de SrPago en vez de los nativos.
     * @param value El uso de los snippets declarados en sus objetos de dialogos se utilizarán de forma interna.
     */
    public void customLoading(boolean value){
        // The value is stored so that readers created later also receive it.
        customLoading = value;
        if(reader != null)
            reader.setCustomLoading(value);
    }

    /**
     * Funcion para habilitar logs.
     * @param canLog True para habilitar, False para deshabilitar.
     */
    public static void canLog(boolean canLog){
        // This switch is static and global, so it affects every instance.
        Logger.LOG = canLog;
    }

    /**
     * Funcion para definir un SrPagoListener.
     * @param srPagoListener Interface con callbacks de SrPago.
     */
    public void setSrPagoListener(SrPagoListener srPagoListener){
        this.srPagoListener = srPagoListener;
    }

    /**
     * Funcion para obtener el SrPagoListener.
     */
    public SrPagoListener getSrPagoListener(){
        return srPagoListener;
    }


    /**
     * Funcion para autenticar el bundle identifier con el servidor.
     * @param context Contexto de la aplicación.
     * @param authListener Definición de los callbacks de vuelta.
     */
    public static void authenticateApp(final Context context, final AuthListener authListener) {
        authenticateApp(context, authListener, null, null);
    }

    /**
     * Funcion para autenticar el bundle identifier con el servidor.
     * @param context Contexto de la aplicación.
     * @param authListener Definición de los callbacks de vuelta.
     * @param token No se utiliza.
     * @param key No se utiliza.
     */
    public static void authenticateApp(final Context context, final AuthListener authListener, String token, String key) {

        // "pxlNull" is the value the stored key returns when no expiration has been saved, and it
        // forces a fresh login.
        final String expirationDate = Global.getStringKey(context, Definitions.KEY_EXPIRATION_TOKEN());
        if (expirationDate.equals("pxlNull")) {

            callLoginApp(context, authListener);

        } else {

            // The saved expiration is parsed with the TIMESTAMP pattern in the GMT zone and US
            // locale, so parsing does not depend on the device settings.
            SimpleDateFormat outputFormat = new SimpleDateFormat(Definitions.TIMESTAMP(), Locale.US);
            outputFormat.setTimeZone(TimeZone.getTimeZone(Definitions.GMT()));
            try {
                Date dateExpiration = outputFormat.parse(expirationDate);

                Calendar calToday = Calendar.getInstance();
                Calendar calExpirationTime = Calendar.getInstance();
                calExpirationTime.setTime(dateExpiration);

                // Calendar.compareTo returns -1 only when today is strictly before the expiration.
                // At or after the expiration the app logs in again, otherwise it logs that it
                // is already authenticated and reports success.
                if (calToday.compareTo(calExpirationTime) != -1) {
                    callLoginApp(context, authListener);
                } else {
                    Logger.logMessage(Definitions.AUTH(), Definitions.ALREADY());
                    authListener.onAuthSuccess();
                }
            } catch (Exception e) {
                // A stored expiration that cannot be parsed is reported as an invalid bundle
                // identifier.
                authListener.onError(SrPagoDefinitions.Error.INVALID_BUNDLE_IDENTIFIER);
            }
        }
    }

    /**
     * Se ejecuta el proceso de lectura de la tarjeta.
     * @param amount Cantidad a cobrar.
     * @param tip Propina agregada.
     * @param reference Campo adicional para identificar la transaccion en caso de ser necesario.
     * @param paymentListener Callbacks de vuelta para determinar el error o el éxito del proceso.
     * @throws Exception esta excepción es lanzada si la fecha de expiración no puede interpretarse.
     */
    public void makePayment(double amount, double tip, String reference,PaymentListener paymentListener) throws Exception {
        makePayment(amount, tip, reference,"", paymentListener);

    }

    /**
     * Se ejecuta el proceso de lectura de la tarjeta.
     * @param amount Cantidad a cobrar.
     * @param tip Propina agregada.
     * @param reference Campo adicional para identificar la transaccion en caso de ser necesario.
     * @param srPagoListener Callbacks de vuelta libreria.
     * @param paymentListener Callbacks de vuelta metodo.
     * @throws Exception esta excepción es lanzada si la fecha de expiración no puede interpretarse.
     */
    public void makePayment(double amount, double tip, String reference, @NonNull SrPagoListener srPagoListener, PaymentListener paymentListener) throws Exception {
        // The given listener is used only when the reader has none, so an existing reader listener
        // is never replaced.
        if(reader.getSrPagoListener() == null)
            reader.setSrPagoListener(srPagoListener);
        makePayment(amount, tip, reference,"", paymentListener);
    }

    /**
     * Se ejecuta el proceso de lectura de la tarjeta.
     * @param amount Cantidad a cobrar.
     * @param tip Propina agregada.
     * @param reference Campo adicional para identificar la transaccion en caso de ser necesario.
     * @param affiliation valor necesario para procesar transacción.
     * @param paymentListener Callbacks de vuelta para determinar el error o el éxito del proceso.
     * @throws Exception esta excepción es lanzada si la fecha de expiración no puede interpretarse.
     */
    public void makePayment(double amount, double tip, String reference,String affiliation,PaymentListener paymentListener) throws Exception {

        // When statusGps returns false the method does nothing and reports nothing to any
        // listener.
        if(reader.getSrPagoActivity().statusGps()) {
            // Any reader that is not AnywhereCommerce is cast to QPOSReader. startTransaction runs
            // before the busy check.
            if (reader instanceof AnywhereCommerce) {
                ((AnywhereCommerce) reader).startTransaction();
            } else {
                ((QPOSReader) reader).startTransaction();
            }
            // The payment values are stored only when the reader is idle, so a busy reader keeps
            // the values of the payment already in progress.
            if (!reader.isReading) {

                this.amount = amount;
                this.tip = tip;
                this.reference = reference;
                this.affiliation = affiliation;

                String expirationDate = Global.getStringKey(reader.getSrPagoActivity(), Definitions.KEY_EXPIRATION_TOKEN());

                // The payment goes ahead only when a token expiration is stored and today is
                // strictly before it. Otherwise the progress is dismissed and TOKEN_EXPIRED or
                // NO_TOKEN is reported.
                if (!expirationDate.equals("pxlNull")) {

                    SimpleDateFormat outputFormat = new SimpleDateFormat(Definitions.TIMESTAMP(), Locale.US);
                    outputFormat.setTimeZone(TimeZone.getTimeZone(Definitions.GMT()));
                    Date dateExpiration;
                    // A parse error here is thrown to the caller instead of being reported through
                    // the listener.
                    dateExpiration = outputFormat.parse(expirationDate);

                    Calendar calToday = Calendar.getInstance();
                    Calendar calExpirationTime = Calendar.getInstance();
                    calExpirationTime.setTime(dateExpiration);
                    if (calToday.compareTo(calExpirationTime) == -1) {

                        callPayment(paymentListener);

                    } else {
                        reader.dismissProgress();
                        notifyError(SrPagoDefinitions.Error.TOKEN_EXPIRED, paymentListener);
                    }

                } else {
                    reader.dismissProgress();
                    notifyError(SrPagoDefinitions.Error.NO_TOKEN, paymentListener);
                }

            } else {
                // In the busy case no progress dismissal is done, unlike the token errors.
                notifyError(SrPagoDefinitions.Error.READER_BUSY, paymentListener);
            }
        }
    }

    /**
     * Se borran todas las credenciales guardadas.
     * @param context Contexto de la aplicación
     */
    public static void clearCredentials(Context context){
        Global.clearAll(context);
    }

    /**
     * Lee la tarjeta EMV fuera de línea.
     */
    public void readEMVOffline() {
        // This assumes a reader has been initialised.
        reader.readOfflineEMV();
    }

    /**
     * Sends a raw APDU.
     * @param apdu command to send
     */
    public void sendAPDU(String apdu) {
        // Errors from the raw APDU are only logged, and the caller gets no signal of failure.
        try {
            reader.sendRawAPDU(apdu);
        }catch (Exception exception) {
            Logger.logError(exception);
        }

    }

    /**
     * Ejecuta la llamada para autenticar el bundle identifier en el servidor.
     * @param context contexto a utilizar.
     * @param authListener respuesta por tipo callback.
     */
    private static void callLoginApp(final Context context, final AuthListener authListener) {

        ServiceCore serviceCore = new ServiceCore(context);
        // The service is called with id 5 and null extras. The retry below uses the same call.
        serviceCore.executeService(5, new WebServiceListener() {

            @Override
            public void onSuccess(int methodId, SPResponse response, int reference) {
                try {
                    // An exception thrown inside the app's success callback is reported to the
                    // same listener as TIMEOUT.
                    authListener.onAuthSuccess();
                } catch (Exception exception) {
                    authListener.onError(SrPagoDefinitions.Error.TIMEOUT);
                }
            }

            @Override
            public void onError(int methodId, SPResponse response, int reference) {

                // The code is checked first. For the key-format and user-not-found cases the
                // message is also compared.
                if (response.getCode().equals(Definitions.INVALID_APP_EXCEPTION())) {

                    authListener.onError(SrPagoDefinitions.Error.INVALID_BUNDLE_IDENTIFIER);

                } else if (response.getCode().equals(Definitions.APP_KEY_FORMAT()) || response.getMessage().equals(Definitions.APP_KEY_FORMAT())) {

                    authListener.onError(SrPagoDefinitions.Error.APP_KEY_INVALID);

                } else if (response.getCode().equals(Definitions.USER_NOT_FOUND_KEY()) || response.getMessage().equals(Definitions.USER_NOT_FOUND_KEY())) {
                    // Se borran las credenciales y se reintenta la autenticación
                    clearCredentials(context);
                    // The retry runs once. Its own failure is mapped to an error and never retried
                    // again.
                    final ServiceCore service = new ServiceCore(context);
                    service.executeService(5, new WebServiceListener() {
                        @Override
                        public void onSuccess(int code, SPResponse spResponse, int webService) {
                            try {
                                authListener.onAuthSuccess();
                            } catch (Exception e) {
                                authListener.onError(SrPagoDefinitions.Error.UNKNOWN);
                            }
                        }

                        @Override
                        public void onError(int code, SPResponse retryResponse, int webService) {
                            try {
                                if (retryResponse.getCode().equals(Definitions.INVALID_APP_EXCEPTION())) {

                                    authListener.onError(SrPagoDefinitions.Error.INVALID_BUNDLE_IDENTIFIER);

                                } else if (retryResponse.getCode().equals(Definitions.USER_NOT_FOUND_KEY()) || retryResponse.getMessage().equals(Definitions.USER_NOT_FOUND_KEY())) {

                                    authListener.onError(SrPagoDefinitions.Error.USER_NOT_FOUND);

                                } else if (retryResponse.getCode().equals(Definitions.APP_KEY_FORMAT()) || retryResponse.getMessage().equals(Definitions.APP_KEY_FORMAT())) {

                                    authListener.onError(SrPagoDefinitions.Error.APP_KEY_INVALID);

                                } else {

                                    authListener.onError(SrPagoDefinitions.Error.UNKNOWN);

                                }
                            } catch (Exception e) {
                                // Any exception while mapping the retry response, such as a null
                                // code or message, becomes UNKNOWN.
                                authListener.onError(SrPagoDefinitions.Error.UNKNOWN);
                            }
                        }
                    }, null, null);

                } else {

                    authListener.onError(SrPagoDefinitions.Error.UNKNOWN);

                }
            }
        }, null, null);
    }

    /**
     * Funcion que se utiliza para cancelar el proceso de lectura.
     * @param status Estado con el que se cancela la transacción.
     */
    public void cancelTransaction(SrPagoDefinitions.Status status) {
        if(reader != null) {
            reader.cancelTransaction(status);
        }
    }

    /**
     * Método para realizar una reversa
     * @param transactionId Identificador de la transacción.
     */
    public void devolutionWithId(String transactionId) {
        reader.devolutionWithId(transactionId);
    }

    /**
     * This uses the amount, tip, reference and affiliation stored by the last makePayment that
     * passed the busy check.
     */
    public void callPayment(PaymentListener paymentListener) {
        reader.makePayment(amount, tip, reference, affiliation, paymentListener);
    }

    private void notifyError(SrPagoDefinitions.Error error, PaymentListener paymentListener) {
        if (reader.getSrPagoListener() != null) {
            reader.getSrPagoListener().onError(error);
        } else {
            paymentListener.onError(error);
        }
    }

    /**
     * Se borra el bluetooth address de su ultima conexion exitosa.
     * @param context Contexto de la aplicación
     */
    public void clearBluetoothAddress(Context context){
        // Storing null clears the saved address, so the next Bluetooth connection has no preset
        // address.
        Global.setStringKey(context, QPOSReader.ADDRESS, null);
    }

    /**
     * Se guarda el bluetooth address del lector.
     * @param context Contexto de la aplicación
     * @param macAddress Dirección dada por el lector en su etiqueta
     */
    public void setBluetoothAddress(Context context, String macAddress){
        Global.setStringKey(context, QPOSReader.ADDRESS, macAddress);
    }

    /**
     * Método para uso interno de la librería.
     * @param init Estado de inicialización del lector.
     */
    public void setInit(boolean init) {
        // The value is set true only after a reader is fully set up, and false in stopReader
        // before the reader is stopped.
        isInit = init;
    }

    /**
     * Método para validar la inicialización de un lector.
     * @return Verdadero si el lector está inicializado.
     */
    public boolean readerIsInit(){
        return isInit;
    }

    public void resetPos(){
        // Only readers of these two types are reset. A null reader is ignored.
        if(reader != null && reader instanceof QPOSReader)
            ((QPOSReader)reader).resetPos();
        else if(reader != null && reader instanceof AnywhereCommerce)
            ((AnywhereCommerce)reader).resetPos();

    }

    /**
     * Metodo para inicializar el lector en MODO PATCH.
     * @param srPagoActivity El contexto de la principal Activity.
     */
    public void setInitReaderAudioQposPatchConfig(final SrPagoActivity srPagoActivity){
        // The current reader is stopped first so its listener is detached before it is replaced.
        stopReader();
        reader = new QPOSReader(srPagoActivity);
        ((QPOSReader)reader).setIsPatchConfig(true);
        if(srPagoListener != null)
            reader.setSrPagoListener( srPagoListener);
        reader.setup(srPagoActivity);
        // The reader type is set to audio QPOS, so a later stopReader releases this reader through
        // the audio branch.
        BaseReader.activateReader = SrPagoDefinitions.Reader.QPOS_AUDIO_READER;
        reader.setCustomLoading(customLoading);
        srPagoActivity.setReader( reader);
        setInit(true);
    }
}
