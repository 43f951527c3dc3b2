/* Stand-in for the smart terminal's system services (not the project's code); see the class comment. */
package com.pos.service.standin;

import com.pos.sdk.servicemanager.IPosServiceManager;

/**
 * Stand-in for the terminal's POS service manager ("com.pos.service.servicemanager"): one secure
 * processor, services that call back several listeners.
 */
public class StandInServiceManager extends IPosServiceManager.Stub {
    @Override
    public int getNumberOfSp() {
        return 1;
    }

    @Override
    public boolean isSupportMultiUsersCallback() {
        return true;
    }
}
