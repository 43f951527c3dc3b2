/*
 * Holds only nested enums and a debug flag, with no logic beyond looking up an input type by its
 * server id. Each enum that carries a number keeps it in a final field set by its constructor.
 */
package ibox.pro.sdk.external;

/**
 * Payment facade of the SDK: the debug switch and the types that the payment contexts, the
 * listener, the entities and the reader handlers name.
 */
public class PaymentController {
    /**
     * A compile-time constant, so code guarded by if (DEBUG) is left out of the compiled class
     * while it stays false.
     */
    public static final boolean DEBUG = false;

    public enum Currency {
        /**
         * All three currencies use two minor digits, so an amount of 1.00 is 100 in minor units.
         */
        RUB(2),
        USD(2),
        EUR(2);

        /**
         * Number of minor-unit digits.
         */
        private final int e;

        Currency(int e) {
            this.e = e;
        }

        public int getE() {
            return e;
        }
    }

    /**
     * Card input types, with the ids the server uses (the same codes as TransactionItem.InputType).
     */
    public enum PaymentInputType {
        /**
         * The ids are not consecutive, and fromValue matches them exactly.
         */
        SWIPE(2),
        CHIP(3),
        NFC(4),
        PREPAID(8),
        CASH(10);

        private final int value;

        PaymentInputType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * A linear search over the constants. An id with no type, such as 5, throws
         * IllegalArgumentException instead of returning null.
         */
        public static PaymentInputType fromValue(int value) {
            for (PaymentInputType type : values()) {
                if (type.value == value) return type;
            }
            throw new IllegalArgumentException("Unknown input type " + value);
        }
    }

    /**
     * No input type maps to CREDIT or LINKED_CARD.
     */
    public enum PaymentMethod {
        CARD,
        CASH,
        CREDIT,
        LINKED_CARD;

        /**
         * Method an input type pays by; null for types that belong to no method here (PREPAID).
         */
        private static PaymentMethod FromInputType(PaymentInputType inputType) {
            if (inputType == null) return null;
            switch (inputType) {
                case SWIPE:
                case CHIP:
                case NFC:
                    return CARD;
                case CASH:
                    return CASH;
                default:
                    return null;
            }
        }
    }

    public enum PaymentError {
        CONNECTION_ERROR,
        SERVER_ERROR,
        EMV_ERROR
    }

    public enum ReaderEvent {
        CONNECTED,
        DISCONNECTED,
        INIT_STARTED,
        INIT_SUCCESSFULLY,
        INIT_FAILED,
        SWIPE_CARD,
        EMV_INSERTED,
        NFC_DETECTED,
        WAITING_FOR_CARD,
        WAITING_FOR_CARD_CANCELED,
        BAD_SWIPE,
        LOW_BATTERY
    }

    public enum ReverseAction {
        CANCEL,
        RETURN
    }

    public enum PrintResult {
        SUCCESS,
        PRINTER_ERROR,
        OVERHEAT,
        TIMEOUT,
        NO_PAPER,
        WRONG_CMD
    }
}
