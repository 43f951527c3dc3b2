package ibox.pro.sdk.external;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Callbacks from the payment flow. Methods with a return value hand a decision back to the caller;
 * the rest only report.
 */
public interface PaymentControllerListener {
    void onTransactionStarted(String transactionId);

    //общее окончание запроса к транзакции
    void onFinished(PaymentResultContext finishDataObject);

    void onError(PaymentController.PaymentError paymentError, String errorMessage);

    void onReaderEvent(PaymentController.ReaderEvent readerEvent);

    //получение списка приложений ридера, для выбора одного из них
    int onSelectApplication(List<String> applications);

    /**
     * transactionID is a double here, unlike the String id passed to onTransactionStarted.
     */
    boolean onConfirmSchedule(List<Map.Entry<Date, Double>> schedule, double transactionID);

    boolean onScheduleCreationFailed(PaymentController.PaymentError paymentError, String errorMessage);

    //информируем о не истекшем таймауте этапа подгтовки отмены текущей транзакции. Если false - прерываем
    boolean onCancellationTimeout();

    //получение пин-кода
    void onPinRequest();
    void onPinEntered();

    void onAutoConfigUpdate(double percent);
    void onAutoConfigFinished(boolean success, String message, boolean hasUpdates);

    void onBatteryState(double state);

    PaymentController.PaymentInputType onSelectInputType(List<PaymentController.PaymentInputType> availableValues);

    void onSwitchedToCNP();
}
