/*
 * Carries a card type and attribute bytes across binder calls by writing them to a Parcel in a
 * fixed order, the int first and then the byte array, and reading them back in the same order
 * through CREATOR.
 */
package com.pos.sdk.cardreader;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a card reader service reports about the card in a reader: the reader type
 * (POICardManager.CARDREADER_TYPE_*) and the card's answer to reset or UID.
 */
public class PosCardReaderInfo implements Parcelable {
    public int mCardType;
    public byte[] mAttribute;

    public PosCardReaderInfo() {
    }

    protected PosCardReaderInfo(Parcel in) {
        mCardType = in.readInt();
        // Reads in exactly the order writeToParcel writes. Changing one side without the other
        // misreads every field that follows.
        mAttribute = in.createByteArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mCardType);
        // A null mAttribute is written as a null array and comes back as null from
        // createByteArray.
        dest.writeByteArray(mAttribute);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PosCardReaderInfo> CREATOR = new Creator<PosCardReaderInfo>() {
        @Override
        public PosCardReaderInfo createFromParcel(Parcel in) {
            return new PosCardReaderInfo(in);
        }

        @Override
        public PosCardReaderInfo[] newArray(int size) {
            return new PosCardReaderInfo[size];
        }
    };
}
