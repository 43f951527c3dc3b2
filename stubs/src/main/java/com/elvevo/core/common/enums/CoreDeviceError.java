/* Stand-in for the host payment framework ("elvevo core"): the errors a plug-in reports, only those the plug-in names. */
package com.elvevo.core.common.enums;

public enum CoreDeviceError {
    APDU_ERROE,
    NETWORK_NOT_AVAILABLE,
    SWIPE_FAILED,
    TRANSACTION_CANCELLED,
    TRANSACTION_ERROR
}
