package app.resources3;

/**
 * <p/>
 * Holder class to give easier access to resources defined in the XML source.
 */
public final class ResourceIds
{

	public static final int firstResourceId, secondResourceId, thirdResourceId;

	/**
	 * Every field here is final and assigned only in this block, once, at class load.
	 */
	static
	{
		firstResourceId = 2131296520;
		secondResourceId = 2131296846;
		thirdResourceId = 2131296929;
	}

	private ResourceIds()
	{
	}

}
