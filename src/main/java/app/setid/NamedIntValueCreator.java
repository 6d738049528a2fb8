/*
 * Rebuilds a NamedIntValue from a parcel written by NamedIntValue.writeToParcel. It reads tagged
 * fields until it reaches the end position returned by the object header.
 */
package app.setid;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel2.ParcelReader;

public final class NamedIntValueCreator implements Parcelable.Creator{

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int first = ParcelReader.validateObjectHeader(parcel);
        String second = null;
        int value2 = 0;
        // Fields are accepted in any order, and unknown ids are skipped. A missing field leaves
        // the name null or the value 0.
        while (parcel.dataPosition() < first) {
            int value = ParcelReader.readHeader(parcel);
            int result = ParcelReader.getFieldId(value);
            if (result != 1) {
                if (result != 2) {
                    ParcelReader.skipUnknownField(parcel, value);
                } else {
                    value2 = ParcelReader.readInt(parcel, value);
                }
            } else {
                second = ParcelReader.readString(parcel, value);
            }
        }
        ParcelReader.finishObjectHeader(parcel, first);
        return new NamedIntValue(second, value2);
    }

    @Override
    public final Object[] newArray(int size) {
        return new NamedIntValue[size];
    }
}
