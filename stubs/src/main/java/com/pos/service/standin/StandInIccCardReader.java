/* Stand-in for the smart terminal's system services (not the project's code); see the class comment. */
package com.pos.service.standin;

import android.os.IBinder;

import com.pos.sdk.cardreader.IPosIccCardReaderImpl;
import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.utils.PosByteArray;

import java.util.Arrays;

/**
 * Stand-in for the terminal's contact (ICC) card reader: one slot, a StandInCard that can be
 * inserted and removed; power-up on reset, APDUs passed to the card with the status word split off.
 * Return codes: 0 success, -1 not opened/no card, -2 card not powered.
 */
public class StandInIccCardReader extends IPosIccCardReaderImpl.Stub {
    private IBinder owner;
    private StandInCard card;
    private boolean powered;
    private long apduTimeout;

    public synchronized void insertCard(StandInCard card) {
        this.card = card;
        this.powered = false;
    }

    /** The card in the slot, or null: the terminal's EMV kernel reads it directly. */
    synchronized StandInCard card() {
        return card;
    }

    public synchronized void removeCard() {
        this.card = null;
        this.powered = false;
    }

    @Override
    public synchronized int open(byte[] param, IBinder cb) {
        if (owner != null) {
            return -1;
        }
        owner = cb;
        return 0;
    }

    @Override
    public synchronized int detect() {
        return owner != null && card != null ? 0 : -1;
    }

    @Override
    public synchronized int reset() {
        if (owner == null || card == null) {
            return -1;
        }
        powered = true;
        return 0;
    }

    @Override
    public synchronized PosCardReaderInfo getCardReaderInfo() {
        PosCardReaderInfo info = new PosCardReaderInfo();
        info.mCardType = 0x0002;
        info.mAttribute = card == null ? null : card.getAtr();
        return info;
    }

    @Override
    public synchronized void setTransmitApduTimeout(long timeout) {
        apduTimeout = timeout;
    }

    @Override
    public void setTransmitApduGetRspType(int type) {
    }

    @Override
    public synchronized int transmitApdu(byte[] inBuf, PosByteArray outBuf, PosByteArray sw) {
        if (owner == null || card == null) {
            return -1;
        }
        if (!powered) {
            return -2;
        }
        byte[] rsp = card.exchange(inBuf);
        outBuf.buffer = Arrays.copyOf(rsp, rsp.length - 2);
        outBuf.len = rsp.length - 2;
        sw.buffer = Arrays.copyOfRange(rsp, rsp.length - 2, rsp.length);
        sw.len = 2;
        return 0;
    }

    @Override
    public int setParameters(byte[] param) {
        return owner == null ? -1 : 0;
    }

    @Override
    public synchronized int close(IBinder cb) {
        if (owner == null || owner != cb) {
            return -1;
        }
        owner = null;
        powered = false;
        return 0;
    }
}
