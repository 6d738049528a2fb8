/*
 * Rebuilds a Triple from a Parcel by reading id-tagged fields until the end position returned by
 * ParcelReader.readEndPosition.
 */
package app.parcel;

import app.parcel2.ParcelReader;

import android.os.Parcel;
import android.os.Parcelable;

public final class TripleCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int n = ParcelReader.readEndPosition(in);
        String first = null;
        String second = null;
        String third = null;

        // Dispatches on each field's id, so field order does not matter. Fields that are missing
        // stay null, and ids other than 1 to 3 are skipped.
        while (in.dataPosition() < n) {
            int p = ParcelReader.readHeader(in);
            switch (ParcelReader.getFieldId(p)) {
                case 1:
                    first = ParcelReader.readString(in, p);
                    break;
                case 2:
                    second = ParcelReader.readString(in, p);
                    break;
                case 3:
                    third = ParcelReader.readString(in, p);
                    break;
                default:
                    ParcelReader.skipUnknownField(in, p);
                    break;
            }
        }
        // Called with the same end position n once the loop stops.
        ParcelReader.finishRead(in, n);

        return new Triple(first, second, third);
    }

    @Override
    public final Object[] newArray(int size) {
        // Supplies the typed array that the Parcelable.Creator contract requires.
        return new Triple[size];
    }
}
