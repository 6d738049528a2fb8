/*
 * Immutable parcelable that pairs a name with an int. writeToParcel wraps both fields in an object
 * header so NamedIntValueCreator can read them back by field id.
 */
package app.setid;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel2.AbstractParcelable;
import app.parcel2.ParcelWriter;

public final class NamedIntValue extends AbstractParcelable{

    public static final Parcelable.Creator<NamedIntValue> CREATOR = new NamedIntValueCreator();
    private final int value;
	private final String name;

    public NamedIntValue(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public final int getValue() {
		return this.value;
	}

	public final String getName() {
		return this.name;
	}

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = ParcelWriter.beginObjectHeader(parcel);
        // Field ids 1 and 2 must match the ids NamedIntValueCreator checks, or decoding puts
        // values in the wrong slot.
        ParcelWriter.writeString(parcel, 1, this.name, false);
        ParcelWriter.writeInt(parcel, 2, this.value);
        ParcelWriter.finishObjectHeader(parcel, start);
    }
}
