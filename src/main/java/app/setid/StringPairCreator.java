/*
 * Decodes a StringPair from a parcel laid out by StringPair.writeToParcel. It loops over tagged
 * fields until the data position reaches the end given by the header.
 */
package app.setid;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel2.ParcelReader;

public final class StringPairCreator implements Parcelable.Creator{

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int validate = ParcelReader.validateObjectHeader(parcel);
        String str = null;
        String str2 = null;
        while (parcel.dataPosition() < validate) {
            int readHeader = ParcelReader.readHeader(parcel);
            int ReadControlHeader = ParcelReader.getFieldId(readHeader);
            // The field id picks the slot: 1 fills the first string, 2 the second, and any other
            // id is skipped. Order therefore does not matter, and a field that never appears stays
            // null.
            switch (ReadControlHeader) {
                case 1:
                    str = ParcelReader.readString(parcel, readHeader);
                    break;
                case 2:
                    str2 = ParcelReader.readString(parcel, readHeader);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, readHeader);
                    break;
            }
        }
        ParcelReader.finishObjectHeader(parcel, validate);
        return new StringPair(str, str2);

    }

    @Override
    public final Object[] newArray(int size) {
        return new StringPair[size];
    }
}
