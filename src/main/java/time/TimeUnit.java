package time;

/**
 * Calendar units, from the shortest to the longest. millis is the nominal length of one unit;
 * months and years vary, so they are stepped with a Calendar, not with millis.
 */
public enum TimeUnit {
	Millisecond(1L),
	Second(1000L),
	Minute(60L * 1000L),
	Hour(60L * 60L * 1000L),
	Day(24L * 60L * 60L * 1000L),
	Week(7L * 24L * 60L * 60L * 1000L),
	Month(30L * 24L * 60L * 60L * 1000L),
	Year(365L * 24L * 60L * 60L * 1000L);
	
	public final long millis;
	
	TimeUnit(long millis) {
		this.millis = millis;
	}
}
