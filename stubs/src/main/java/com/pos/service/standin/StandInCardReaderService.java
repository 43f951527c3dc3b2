/* Stand-in for the smart terminal's system services (not the project's code); see the class comment. */
package com.pos.service.standin;

import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.cardreader.IPosCardReaderListener;
import com.pos.sdk.cardreader.IPosCardReaderService;
import com.pos.sdk.cardreader.PosCardReaderInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the terminal's card reader service ("com.pos.service.cardreader"). It has one
 * contact reader (ICC); inserting a card tells the registered listeners. A card held in the
 * contactless field, or the tracks of a swiped card, are there for the EMV kernel only (no
 * contactless or magnetic reader binder).
 */
public class StandInCardReaderService extends IPosCardReaderService.Stub {
    private static final int TYPE_ICC = 0x0002;
    private final StandInIccCardReader icc = new StandInIccCardReader();
    private final List<IPosCardReaderListener> listeners = new ArrayList<IPosCardReaderListener>();

    public StandInIccCardReader getIcc() {
        return icc;
    }

    private StandInCard tapped;

    /** Holds a contactless card in the field (null takes it away); the EMV kernel reads it. */
    public synchronized void tapCard(StandInCard card) {
        tapped = card;
    }

    synchronized StandInCard tappedCard() {
        return tapped;
    }

    private String[] swiped;

    /** Swipes a magnetic card with these tracks (null for an empty one); the EMV kernel reads it once. */
    public synchronized void swipeCard(String track1, String track2, String track3) {
        swiped = new String[]{track1, track2, track3};
    }

    synchronized String[] takeSwipe() {
        String[] tracks = swiped;
        swiped = null;
        return tracks;
    }

    /** Puts a card into the contact slot and tells the listeners. */
    public void insertIccCard(StandInCard card) throws RemoteException {
        icc.insertCard(card);
        PosCardReaderInfo info = icc.getCardReaderInfo();
        for (IPosCardReaderListener l : new ArrayList<IPosCardReaderListener>(listeners)) {
            l.onCardInfo(info);
        }
    }

    @Override
    public int getSupportTypes() {
        return TYPE_ICC;
    }

    @Override
    public IBinder getCardReaderByType(int type) {
        return type == TYPE_ICC ? icc : null;
    }

    @Override
    public int getIcCount() {
        return 1;
    }

    @Override
    public int getPiccCount() {
        return 0;
    }

    @Override
    public int getMagCount() {
        return 0;
    }

    @Override
    public synchronized void registerCardReaderListener(IPosCardReaderListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
