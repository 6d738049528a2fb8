package wrappers;

/**
 * Series that wrap another series. Series functions compute on the source series while a filter
 * is inactive or a transform is active (AbstractSeriesFunction.unwrapSeries).
 */
public final class SeriesWrappers {

	private SeriesWrappers() {
	}

	/**
	 * A series that shows a filtered view of its source.
	 */
	public interface FilterSeries {
		boolean isActive();

		Object getSource();
	}

	/**
	 * A series that shows a transformed view of its source.
	 */
	public interface TransformSeries {
		boolean isActive();

		Object getSource();
	}
}
