/*
 * Outcomes that processUpgradeTlv returns for a firmware upgrade run.
 */
package com.gardazo.xpos;

public enum  UpgradeResult {
    SUCCESS,
    FAIL,
    LOWPOWER,
    PACKED_ERROR
}
