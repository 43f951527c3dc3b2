/*
 * Gives typed, read-only access to one payment transaction held as a JSONObject, and never throws
 * for a missing, null or malformed field. Each getter reads its key from the object passed to the
 * constructor and falls back to a fixed default instead: "" for strings, 0 or false for
 * primitives, null for objects and enums. Two nested entities, Format and Card, wrap sub-objects
 * of the same JSON. Only the Format instance and the list of reverse input types are cached, in
 * the two instance fields. Display mode, cancel state and state text are derived from several
 * fields together.
 */
package ibox.pro.sdk.external.entities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TransactionItem extends AbstractEntity {

    private static final long serialVersionUID = -2326090305249623718L;
    /**
     * Substate code that getDisplayMode and isNotCanceled treat as a successful payment when the
     * JSON carries no DisplayMode.
     */
    private static final int PAYMENT_OK_STATE = 411;
    /**
     * Shared parser for the Date field. The pattern has no zone part, so parsing uses the JVM
     * default time zone, and text not matching the pattern makes getDate return null.
     */
    private static final SimpleDateFormat DateTimeFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
    /**
     * Set by getFormat on its first successful read and reused afterwards. It stays null while the
     * Format key is absent, so each later call tries to read it again.
     */
    private Format format;
    /**
     * Set by getCancelReturnTypes on its first successful read. Null means the field has not been
     * read yet or the read failed, so the next call tries again.
     */
    private List<InputType> mReverseInputTypes;

    /**
     * Pairs each card input method with the integer code used in the JSON InputType and
     * ReverseCPInputTypes fields.
     */
    public enum InputType {
        SWIPE(2),
        CHIP(3),
        NFC(4),
        PREPAID(8),
        CASH(10);

        private int value;

        InputType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps a JSON code to its constant, or returns null for any code not listed. For example 2
         * gives SWIPE and 5 gives null; callers use the null to skip or reject unknown codes.
         */
        public static InputType fromValue(int value) {
            switch (value) {
                case 2: return SWIPE;
                case 3: return CHIP;
                case 4: return NFC;
                case 8: return PREPAID;
                case 10: return CASH;
            }
            return null;
        }
    }

    /**
     * Pairs each display mode with the integer code found in the JSON DisplayMode field.
     */
    public enum DisplayMode {
        DECLINED(0),
        SUCCESS(1),
        REVERSE(2),
        REVERSED(3),
        NONFINANCIAL(100);

        private int value;

        DisplayMode(int value) {
            this.value = value;
        }

        /**
         * Returns null for any code outside 0 to 3 and 100, for example 4, so getDisplayMode
         * yields null for such values.
         */
        public static DisplayMode fromInt(int mode) {
            switch (mode) {
                case 0: return TransactionItem.DisplayMode.DECLINED;
                case 1: return TransactionItem.DisplayMode.SUCCESS;
                case 2: return TransactionItem.DisplayMode.REVERSE;
                case 3: return TransactionItem.DisplayMode.REVERSED;
                case 100: return TransactionItem.DisplayMode.NONFINANCIAL;
            }
            return null;
        }
    }

    /**
     * JSON key names read by the transaction getters. Format and Card each keep their own key
     * table.
     */
    private static final class Consts {
        private static final String ID = "ID";
        private static final String Date = "Date";
        private static final String Description = "Description";
        private static final String Invoice = "Invoice";
        private static final String Format = "Format";
        private static final String ScheduleID = "ScheduleID";
        private static final String CurrencyID = "CurrencyID";
        private static final String Amount = "Amount";
        private static final String AmountEff = "AmountEff";
        private static final String Substate = "Substate";
        private static final String Status = "Status";
        private static final String Operation = "Operation";
        private static final String Latitude = "Latitude";
        private static final String Longitude = "Longitude";
        private static final String HasPhoto = "HasPhoto";
        private static final String PhotoUrl = "PhotoUrl";
        private static final String HasSignature = "HasSignature";
        private static final String SignatureUrl = "SignatureUrl";
        private static final String StateDisplay = "StateDisplay";
        private static final String Line1 = "Line1";
        private static final String Line2 = "Line2";
        private static final String InvoiceUrl = "InvoiceUrl";
        private static final String Card = "Card";
        private static final String CanCancel = "CanCancel";
        private static final String CanReturn = "CanReturn";
        private static final String CanCancelPartial = "CanCancelPartial";
        private static final String CanReturnPartial = "CanReturnPartial";
        private static final String InputType = "InputType";
        private static final String DisplayMode = "DisplayMode";
        private static final String ScheduleStepID = "ScheduleStepID";
        private static final String TerminalName = "TerminalName";
        private static final String CardholderName = "CardholderName";
        private static final String AcquirerApprovalCode = "AcquirerApprovalCode";
        private static final String AuxData = "AuxData";
        private static final String ReverseCPInputTypes = "ReverseCPInputTypes";
    }

    /**
     * Wraps the given JSON without reading it; every field is parsed lazily when its getter is
     * called.
     */
    public TransactionItem(JSONObject jObj) {
        super(jObj);
    }

    /**
     * Идентификатор платежа
     * @return идентификатор платежа
     */
    public String getID() {
        try {
            // Both the has and the isNull check are needed: a key that is present with a JSON null
            // value also yields "", the same as an absent key.
            return getJSON().has(Consts.ID) && !getJSON().isNull(Consts.ID) ? getJSON().getString(Consts.ID) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Builds the Format wrapper once and keeps it in the format field. Only JSONException is
     * caught, which is what org.json throws when the key is absent or not an object; in that case
     * the method returns null and a later call retries.
     */
    public Format getFormat() {
        try {
            if (format == null)
                format = new Format(getJSON().getJSONObject(Consts.Format));
        } catch (JSONException e) {
            format = null;
        }
        return format;
    }

    /**
     * Дата платежа
     * @return дата платежа
     */
    public Date getDate() {
        try {
            // Returns null for an absent or null field, and also when the text cannot be parsed
            // with the yyyy-MM-dd'T'HH:mm:ss pattern, because the parse exception is swallowed.
            return getJSON().has(Consts.Date) && !getJSON().isNull(Consts.Date)
                    ? DateTimeFormat.parse(getJSON().getString(Consts.Date)) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Описание платежа
     * @return описание платежа
     */
    public String getDescription() {
        try {
            return getJSON().has(Consts.Description) && !getJSON().isNull(Consts.Description) ? getJSON().getString(Consts.Description) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Номер инвойса
     * @return номер инвойса
     */
    public String getInvoice() {
        try {
            return getJSON().has(Consts.Invoice) && !getJSON().isNull(Consts.Invoice) ? getJSON().getString(Consts.Invoice) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Идентификатор задачи
     * @return идентификатор задачи
     */
    public int getScheduleId() {
        try {
            // Reads the field without a has check, so an absent, null or non-numeric value makes
            // getInt throw and the method returns 0.
            return getJSON().getInt(Consts.ScheduleID);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Идентификатор валюты
     * @return идентификатор валюты
     */
    public String getCurrencyId() {
        try {
            return getJSON().has(Consts.CurrencyID) && !getJSON().isNull(Consts.CurrencyID) ? getJSON().getString(Consts.CurrencyID) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Сумма платежа
     * @return сумма платежа
     */
    public double getAmount() {
        try {
            // Returns 0 when Amount is absent or not a number, so a zero result cannot tell a real
            // zero amount from a missing one.
            return getJSON().getDouble(Consts.Amount);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Действующая сумма
     * @return действующая сумма
     */
    public Double getAmountEff(){
        // Returns a boxed Double. When AmountEff is absent or unparsable it falls back to
        // getAmount: with no AmountEff and Amount 150.5 the result is 150.5, and with neither
        // field present it is 0.0.
        try {
            return getJSON().getDouble(Consts.AmountEff);
        } catch (Exception e){
            return getAmount();
        }
    }

    /**
     * Статус платежа
     * @return статус платежа
     */
    public String getStatus() {
        try {
            return getJSON().has(Consts.Status) && !getJSON().isNull(Consts.Status) ? getJSON().getString(Consts.Status) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Операция
     * @return операция
     */
    public String getOperation() {
        try {
            return getJSON().has(Consts.Operation) && !getJSON().isNull(Consts.Operation) ? getJSON().getString(Consts.Operation) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Широта
     * @return широта
     */
    public double getLatitude() {
        try {
            // Absent coordinates read as 0, which is also a valid latitude and longitude value.
            return getJSON().getDouble(Consts.Latitude);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Долгота
     * @return долгота
     */
    public double getLongitude() {
        try {
            return getJSON().getDouble(Consts.Longitude);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Наличие фотографии к платежу
     * @return есть ли фотография
     */
    public boolean hasPhoto() {
        try {
            // Returns false when the flag is absent or cannot be read as a boolean.
            return getJSON().getBoolean(Consts.HasPhoto);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Ссылка на фотографию к платежу
     * @return ссылка
     */
    public String getPhotoUrl() {
        try {
            return getJSON().has(Consts.PhotoUrl) && !getJSON().isNull(Consts.PhotoUrl) ? getJSON().getString(Consts.PhotoUrl) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Наличие подписи к платежу
     * @return есть ли подпись
     */
    public boolean hasSignature() {
        try {
            return getJSON().getBoolean(Consts.HasSignature);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Ссылка на подпись к платежу
     * @return ссылка
     */
    public String getSignatureUrl() {
        try {
            return getJSON().has(Consts.SignatureUrl) && !getJSON().isNull(Consts.SignatureUrl) ? getJSON().getString(Consts.SignatureUrl) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Дисплейное отображение состояния
     * @return дисплейное отображение состояния
     */
    public String getStateDisplay() {
        // Line2 wins whenever it is present and not null, even when it is empty. Line2 "" with
        // StateDisplay "Paid" gives "", while an absent Line2 with StateDisplay "Paid" gives
        // "Paid". This only works because getLine2 returns null rather than "" for a missing key.
        return (getLine2() == null)
                ? getStateDisplayFromJSON()
                : getLine2();
    }

    /**
     * Returns the Line1 text, or "" when it is absent; it has no fallback to another field.
     */
    public String getSubStateDisplay() {
        return getLine1();
    }

    /**
     * Ссылка на чек-квитанцию
     * @return ссылка
     */
    public String getInvoiceUrl() {
        try {
            return getJSON().has(Consts.InvoiceUrl) && !getJSON().isNull(Consts.InvoiceUrl) ? getJSON().getString(Consts.InvoiceUrl) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Экземпляр описания карты
     * @return кард
     */
    public Card getCard() {
        // Builds a new Card wrapper on every call, with no caching. Returns null when the Card key
        // is absent or not a JSON object.
        try {
            return new Card(getJSON().getJSONObject(Consts.Card));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Возможность отменить транзакцию
     * @return возможно ли отменить транзакцию
     */
    public boolean canCancel() {
        // The four can flags below all read their key directly and return false when it is missing
        // or unreadable. A response without these fields therefore reports that no cancel or
        // return is possible.
        try {
            return getJSON().getBoolean(Consts.CanCancel);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Возможность вернуть транзакцию
     * @return возможно ли вернуть транзакцию
     */
    public boolean canReturn() {
        try {
            return getJSON().getBoolean(Consts.CanReturn);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Возможность частично отменить транзакцию
     * @return возможно ли частично отменить транзакцию
     */
    public boolean canCancelPartial() {
        try {
            return getJSON().getBoolean(Consts.CanCancelPartial);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Возможность частично вернуть транзакцию
     * @return возможно ли частично вернуть транзакцию
     */
    public boolean canReturnPartial() {
        try {
            return getJSON().getBoolean(Consts.CanReturnPartial);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Код авторизации
     * @return код авторизации
     */
    public String getApprovalCode(){
        try {
            return getJSON().has(Consts.AcquirerApprovalCode) && !getJSON().isNull(Consts.AcquirerApprovalCode)
                    ? getJSON().getString(Consts.AcquirerApprovalCode) : "";
        } catch (Exception e){
            return "";
        }
    }

    /**
     * ID шага задачи, к которой привязана транзакция, при отсутствии возвращает 0
     * @return ID шага задачи
     */
    public int getScheduleStepID() {
        try {
            // Returns 0 both when the field is absent or null and when it cannot be read as an
            // int.
            return getJSON().has(Consts.ScheduleStepID) && !getJSON().isNull(Consts.ScheduleStepID) ? getJSON().getInt(Consts.ScheduleStepID) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public String getTerminalName() {
        try {
            return getJSON().has(Consts.TerminalName) && !getJSON().isNull(Consts.TerminalName) ? getJSON().getString(Consts.TerminalName) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Имя владельца карты
     * @return имя владельца карты
     */
    public String getCardholderName() {
        try {
            return getJSON().has(Consts.CardholderName) && !getJSON().isNull(Consts.CardholderName)
                    ? getJSON().getString(Consts.CardholderName) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Способ проведения транзакции
     * @return способ проведения транзакции
     */
    public InputType getInputType() {
        // An absent or null field gives null, and so does a numeric code with no matching
        // constant, for example 5.
        try {
            if (!getJSON().has(Consts.InputType) || getJSON().isNull(Consts.InputType)) {
                return null;
            }

            int type = getJSON().getInt(Consts.InputType);
            // Linear scan over the enum values. It returns the same result as InputType.fromValue
            // for every code.
            for (int i = 0; i < InputType.values().length; i++) {
                if (InputType.values()[i].getValue() == type) {
                    return InputType.values()[i];
                }
            }

            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Режим отображения транзакции
     * @return режим отображения
     */
    public DisplayMode getDisplayMode() {
        try {
            // An explicit DisplayMode field takes precedence and goes through DisplayMode.fromInt,
            // so an unknown code such as 7 yields null rather than falling back to the substate
            // check.
            if (getJSON().has(Consts.DisplayMode) && !getJSON().isNull(Consts.DisplayMode)) {
                return DisplayMode.fromInt(getJSON().getInt(Consts.DisplayMode));
            }

            // Without an explicit display mode a successful substate means a non-canceled payment
            return getSubState() != PAYMENT_OK_STATE
                    ? null
                    : TransactionItem.DisplayMode.SUCCESS;
        } catch (Exception e) {
            return null;
        }
    }

    public JSONObject getAuxData() {
        try {
            // Returns the nested object as held in the JSON, or null when it is absent, null or
            // not an object.
            return getJSON().has(Consts.AuxData) && !getJSON().isNull(Consts.AuxData)
                    ? getJSON().getJSONObject(Consts.AuxData) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only REVERSED counts as canceled when a display mode is known, so DECLINED, SUCCESS, REVERSE
     * and NONFINANCIAL all give true. With DisplayMode 3 the result is false; with DisplayMode 0
     * it is true. When getDisplayMode returns null, the substate decides: 411 gives true and
     * anything else gives false. getDisplayMode is evaluated twice, once for the test and once for
     * the comparison.
     */
    public boolean isNotCanceled() {
        return getDisplayMode() == null
                ? getSubState() == PAYMENT_OK_STATE
                : getDisplayMode() != DisplayMode.REVERSED;
    }

    /**
     * Список допустимых типов считывания карты для операции отмены или возврата
     * произведенной по карте
     *
     * @return список типов считывания карты
     */
    public List<InputType> getCancelReturnTypes() {
        // Parses the array once and caches it. An empty JSON array gives an empty list, and
        // unknown codes are dropped: [3, 99, 4] gives [CHIP, NFC]. An absent key, or an element
        // that is not an int, discards any partial list and returns null. Callers get the cached
        // list itself, so changing it changes what later calls return.
        if (mReverseInputTypes == null) {
            try {
                JSONArray array = getJSON().getJSONArray(Consts.ReverseCPInputTypes);
                int length = array.length();
                mReverseInputTypes = new ArrayList<>(length);
                for (int i = 0; i < length; i++) {
                    InputType inputType = InputType.fromValue(array.getInt(i));
                    if (inputType != null){
                        mReverseInputTypes.add(inputType);
                    }
                }
            } catch (Exception e) {
                mReverseInputTypes = null;
            }
        }

        return mReverseInputTypes;
    }

    /**
     * Substate used by getDisplayMode and isNotCanceled. A missing or unreadable value reads as 0,
     * which never equals PAYMENT_OK_STATE.
     */
    private int getSubState() {
        try {
            return getJSON().getInt(Consts.Substate);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Fallback text for getStateDisplay, used only when Line2 is absent or null.
     */
    private String getStateDisplayFromJSON() {
        try {
            return getJSON().has(Consts.StateDisplay)
                    && !getJSON().isNull(Consts.StateDisplay)
                    ? getJSON().getString(Consts.StateDisplay)
                    : "";
        } catch (Exception e) {
            return "";
        }
    }

    private String getLine1() {
        try {
            return getJSON().has(Consts.Line1)
                    && !getJSON().isNull(Consts.Line1)
                    ? getJSON().getString(Consts.Line1)
                    : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Unlike the other string getters, this one returns null instead of "" for a missing value, so
     * that getStateDisplay can tell an absent Line2 from an empty one.
     */
    private String getLine2() {
        try {
            return getJSON().has(Consts.Line2)
                    && !getJSON().isNull(Consts.Line2)
                    ? getJSON().getString(Consts.Line2)
                    : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Amount and currency formatting values taken from the transaction's Format sub-object. The
     * constructor is private, so instances come only from TransactionItem.getFormat.
     */
    public static class Format extends AbstractEntity {

        private static class Consts {
            private static final String CurrencySign = "CurrencySign";
            private static final String CurrencySignSafe = "CurrencySignSafe";
            private static final String AmountFormat = "AmountFormat";
            private static final String AmountFormatWithoutCurrency = "AmountFormatWithoutCurrency";
            private static final String CurrencyE = "CurrencyE";
        }


        /**
         * Value that getCurrencyE returns when CurrencyE is absent, null or not an int.
         */
        private static final int DEF_CURRENCY_E = 2;

        private static final long serialVersionUID = -1158004869414945735L;

        private Format(JSONObject json) {
            super(json);
        }

        public String getCurrencySign() {
            try {
                return getJSON().has(Consts.CurrencySign) && !getJSON().isNull(Consts.CurrencySign) ? getJSON().getString(Consts.CurrencySign) : "";
            } catch (Exception e) {
                return "";
            }
        }

        public String getCurrencySignSafe() {
            try {
                return getJSON().has(Consts.CurrencySignSafe) && !getJSON().isNull(Consts.CurrencySignSafe) ? getJSON().getString(Consts.CurrencySignSafe) : "";
            } catch (Exception e) {
                return "";
            }
        }

        public String getAmountFormat() {
            try {
                return getJSON().has(Consts.AmountFormat) && !getJSON().isNull(Consts.AmountFormat) ? getJSON().getString(Consts.AmountFormat) : "";
            } catch (Exception e) {
                return "";
            }
        }

        public String getAmountFormatWithoutCurrency() {
            try {
                return getJSON().has(Consts.AmountFormatWithoutCurrency) && !getJSON().isNull(Consts.AmountFormatWithoutCurrency) ? getJSON().getString(Consts.AmountFormatWithoutCurrency) : "";
            } catch (Exception e) {
                return "";
            }
        }

        public int getCurrencyE() {
            try {
                // For example, a Format object without a CurrencyE key yields 2, and CurrencyE 0
                // yields 0.
                return getJSON().has(Consts.CurrencyE) && !getJSON().isNull(Consts.CurrencyE) ? getJSON().getInt(Consts.CurrencyE) : DEF_CURRENCY_E;
            } catch (Exception e) {
                return DEF_CURRENCY_E;
            }
        }
    }

    /**
     * Card details taken from the transaction's Card sub-object. getCard builds a new instance on
     * each call, and each getter returns "" for a missing field.
     */
    public static class Card extends AbstractEntity {
        private static class Consts {
            private static final String IIN = "IIN";
            /**
             * The JSON key is "BINID", not "BIN", so getBin reads that key.
             */
            private static final String BIN = "BINID";
            private static final String EXP = "EXP";
            private static final String PANMasked = "PANMasked";
            private static final String PANEnding = "PANEnding";
        }

        private static final long serialVersionUID = 1347967215200249160L;

        public Card(JSONObject json) {
            super(json);
        }

        /**
         * Issuer identification number
         * @return iin
         */
        public String getIin() {
            try {
                return getJSON().has(Consts.IIN) && !getJSON().isNull(Consts.IIN) ? getJSON().getString(Consts.IIN) : "";
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * Bank identification number
         * @return bin
         */
        public String getBin() {
            try {
                return getJSON().has(Consts.BIN) && !getJSON().isNull(Consts.BIN) ? getJSON().getString(Consts.BIN) : "";
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * Returns the EXP value exactly as stored in the JSON, without parsing it into a date.
         */
        public String getExp() {
            try {
                return getJSON().has(Consts.EXP) && !getJSON().isNull(Consts.EXP) ? getJSON().getString(Consts.EXP) : "";
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * Маскированный номер карты
         * @return PANMasked
         */
        public String getPanMasked() {
            try {
                // Returns the masked number exactly as held in the JSON; no masking is done here.
                return getJSON().has(Consts.PANMasked) && !getJSON().isNull(Consts.PANMasked) ? getJSON().getString(Consts.PANMasked) : "";
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * Окончание номера карты
         * @return окончание PAN
         */
        public String getPanEnding() {
            try {
                // Returns the stored ending text exactly as held in the JSON, or "" when it is
                // absent.
                return getJSON().has(Consts.PANEnding) && !getJSON().isNull(Consts.PANEnding) ? getJSON().getString(Consts.PANEnding) : "";
            } catch (Exception e) {
                return "";
            }
        }
    }
}
