/*
 * Base for parcelables that report no special contents, always returning 0.
 */
package app.parcel2;

public abstract class AbstractParcelable implements SafeParcelable
{
	@Override
	public final int describeContents()
	{
		return 0;
	}
}
