package time;

import java.util.Date;

/**
 * A span of dates, start to end, both included.
 */
public class DateRange {
	private Date start;
	private Date end;
	
	public DateRange(Date start, Date end) {
		setDates(start, end);
	}
	
	public Date getStart() {
		return start;
	}
	
	public Date getEnd() {
		return end;
	}
	
	public void setDates(Date start, Date end) {
		this.start = start;
		this.end = end;
	}
	
	public void setBounds(Date start, Date end) {
		setDates(start, end);
	}
	
	public void setRange(Date start, Date end) {
		setDates(start, end);
	}
	
	/**
	 * Widens this range to cover the other one as well.
	 */
	public void include(DateRange other) {
		if (other.start != null && (start == null || other.start.before(start)))
			start = other.start;
		if (other.end != null && (end == null || other.end.after(end)))
			end = other.end;
	}
	
	@Override
	public String toString() {
		return "[" + start + ";" + end + "]";
	}
}
