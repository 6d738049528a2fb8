package time;

/**
 * A bar length: quantity times a unit, e.g. 5 Minute or 3 Month ("1 Quarter"). Ordered by length,
 * equal when unit and quantity are equal. toString gives the form parse reads, e.g. "5 Minute".
 */
public class Periodicity implements Comparable<Periodicity> {
	private final TimeUnit unit;
	private final int quantity;
	private final String label;
	
	public Periodicity(TimeUnit unit, int quantity) {
		this(unit, quantity, null);
	}
	
	public Periodicity(TimeUnit unit, int quantity, String label) {
		if (unit == null || quantity < 1)
			throw new IllegalArgumentException("Invalid periodicity: " + quantity + " " + unit);
		this.unit = unit;
		this.quantity = quantity;
		this.label = label;
	}
	
	public TimeUnit getUnit() {
		return unit;
	}
	
	public int getQuantity() {
		return quantity;
	}
	
	public String getLabel() {
		return label != null ? label : quantity + " " + unit + (quantity > 1 ? "s" : "");
	}
	
	/**
	 * Periods per year: 252 trading days a year, 52 weeks, 12 months; shorter units count within
	 * the trading days.
	 */
	public double getAnnualizationFactor() {
		switch (unit) {
		case Year:
			return 1.0 / quantity;
		case Month:
			return 12.0 / quantity;
		case Week:
			return 52.0 / quantity;
		default:
			return 252.0 * TimeUnit.Day.millis / (unit.millis * (double)quantity);
		}
	}
	
	@Override
	public int compareTo(Periodicity other) {
		return Long.compare(unit.millis * quantity, other.unit.millis * other.quantity);
	}
	
	@Override
	public boolean equals(Object o) {
		return o instanceof Periodicity && ((Periodicity)o).unit == unit && ((Periodicity)o).quantity == quantity;
	}
	
	@Override
	public int hashCode() {
		return unit.hashCode() * 31 + quantity;
	}
	
	@Override
	public String toString() {
		return quantity + " " + unit;
	}
	
	/**
	 * Reads "quantity unit" ("5 Minute", "1 day", "2 Hours"); a lone unit means quantity 1.
	 */
	public static Periodicity parse(String text) {
		String[] parts = text.trim().split("\\s+");
		int quantity = parts.length > 1 ? Integer.parseInt(parts[0]) : 1;
		String name = parts[parts.length - 1];
		for (TimeUnit u : TimeUnit.values()) {
			if (name.equalsIgnoreCase(u.name()) || name.equalsIgnoreCase(u.name() + "s"))
				return new Periodicity(u, quantity);
		}
		throw new IllegalArgumentException("Unable to parse '" + text + "' as periodicity.");
	}
}
