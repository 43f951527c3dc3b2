/* Stand-in for the host payment framework ("elvevo core"): the reader kinds, only the one the plug-in names. */
package com.elvevo.core.common.enums;

public enum DeviceEnum {
    GARDAZO
}
