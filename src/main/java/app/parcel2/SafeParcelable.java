/*
 * Parcelable contract with a shared placeholder string for null text values.
 */
package app.parcel2;

import android.os.Parcelable;

public interface SafeParcelable extends Parcelable
{
	String NULL = "SAFE_PARCELABLE_NULL_STRING";
}
