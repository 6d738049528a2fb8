/*
 * An immutable triple of strings that writes itself into an Android Parcel as fields numbered 1 to
 * 3, enclosed between ParcelWriter.beginHeader and endHeader. TripleCreator reads the same field
 * ids back.
 */
package app.parcel;

import app.parcel2.AbstractParcelable;
import app.parcel2.ParcelWriter;

import android.os.Parcel;
import android.os.Parcelable;

public final class Triple extends AbstractParcelable {
    public static final Parcelable.Creator<Triple> CREATOR = new TripleCreator();

    public final String first;
    public final String second;
    public final String third;

    public Triple(String i, String j, String k) {
        first=i; second=j; third=k;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The position returned by beginHeader must be passed to endHeader after all three fields
        // are written.
        int p = ParcelWriter.beginHeader(out);
        ParcelWriter.writeString(out, 1, first, false);
        ParcelWriter.writeString(out, 2, second, false);
        ParcelWriter.writeString(out, 3, third, false);
        ParcelWriter.endHeader(out, p);
    }
}
