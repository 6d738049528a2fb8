/*
 * Immutable parcelable that holds two strings, written as fields 1 and 2 inside an object header
 * that StringPairCreator decodes.
 */
package app.setid;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel2.AbstractParcelable;
import app.parcel2.ParcelWriter;

public final class StringPair extends AbstractParcelable{

    public static final Parcelable.Creator<StringPair> CREATOR = new StringPairCreator();
    private final String first;
	private final String second;

	public StringPair(String first, String second) {
		this.first = first;
		this.second = second;
	}

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = ParcelWriter.beginObjectHeader(parcel);
        // These field ids must stay in step with the cases in StringPairCreator, since the reader
        // matches on id, not on position.
        ParcelWriter.writeString(parcel, 1, this.first, false);
        ParcelWriter.writeString(parcel, 2, this.second, false);
        ParcelWriter.finishObjectHeader(parcel, header);
    }
}
