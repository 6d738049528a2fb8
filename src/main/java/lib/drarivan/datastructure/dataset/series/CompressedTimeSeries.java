/*
 * Builds OHLCV bars at a chosen periodicity from a finer OhlcvSeries source and keeps them in step
 * with it. A listener registered on the source rebuilds all bars through refresh when the source
 * changes as a whole or loses rows, and it recompresses only the reported date range for other
 * value changes. compressRange walks the source once across consecutive period buckets, and
 * aggregateBucket collapses each non-empty bucket into one bar. Identity, name, attributes and the
 * data column are delegated to the source, so this series presents itself as a view of it. No bars
 * exist until setTimeFrame supplies a periodicity, because hasData and isNotEmpty report false
 * while the calendar is null.
 */
package lib.drarivan.datastructure.dataset.series;

import java.util.Date;

import app.params.ParameterSet;
import time.DateUtils;
import time.Periodicity;
import time.TimeUnit;
import rangeplot.OhlcDataset;
import app.model.Identifier;
import lib.drarivan.datastructure.dataset.table.Column;
import lib.drarivan.datastructure.dataset.table.ColumnTable;

public class CompressedTimeSeries extends TimeSeries implements OhlcDataset.Bars
{
    /**
     * These are the selectable periodicities, from one minute to one year; the quarter is three
     * months with its own label.
     */
    public static final Periodicity[] TIMEFRAMES =
    {
        new Periodicity(TimeUnit.Minute, 1),
        new Periodicity(TimeUnit.Minute, 5),
        new Periodicity(TimeUnit.Minute, 15),
        new Periodicity(TimeUnit.Minute, 30),
        new Periodicity(TimeUnit.Hour, 1),
        new Periodicity(TimeUnit.Hour, 4),
        new Periodicity(TimeUnit.Day, 1),
        new Periodicity(TimeUnit.Week, 1),
        new Periodicity(TimeUnit.Month, 1),
        new Periodicity(TimeUnit.Month, 3, "1 Quarter"),
        new Periodicity(TimeUnit.Year, 1)
    };    
    
    /**
     * Handles follow OhlcvSeries.ohlcvColumns: 0 date, 1 open, 2 high, 3 low, 4 close, 5 volume,
     * which is the same order as the row built in aggregateBucket.
     */
    private ColumnTable.ColumnHandle[] columnRefs;
    private OhlcvSeries source;
    
    // Aggregates the source bars within the date range into bars of the current time frame.
    private synchronized void compressRange(Date rangeFrom, Date rangeTo, boolean notify)
    {
        Date fromDate;
        try 
        {
            // The source write lock is held for the whole walk, so the source rows and indexes
            // cannot change between finding a bucket and reading its rows.
            source.getWriteLock().lock();
            getReadLock().lock();

            if (!hasData())
            {
                return;
            }
            
            // The cursor starts at rangeFrom under the current periodicity, and that start is also
            // the lower bound reported in the change event.
            DateUtils dateUtils = new DateUtils(rangeFrom.getTime(), getCalendar());
            fromDate = new Date(dateUtils.getTime());
            
            int index = source.findIndex(new Date(dateUtils.getTime()));
            // A negative findIndex result is read as an encoded insertion point, so -3 becomes
            // index 2, the first source row after the start date.
            if (index < 0)
            {
                index = -index - 1;
            }
            // Each pass covers one bucket from currentDate up to, but not including, nextDate;
            // advance moves the cursor forward by one period.
            while (dateUtils.getTime() <= rangeTo.getTime())
            {
                Date currentDate = new Date(dateUtils.getTime());
                long nextDate = dateUtils.advance(getCalendar().getUnit());
                int first = -1, last = -1;
                long currentTime;
                // index is not reset between buckets, so every source row is visited only once
                // across the whole range.
                for (; index < source.size(); index++)
                {
                    currentTime = source.getDate(index).getTime();
                    if (currentTime >= nextDate)
                    {
                        break;
                    }
                    else
                    {
                        // Rows earlier than the bucket start are skipped rather than aggregated,
                        // while first and last track the contiguous rows that fall inside the
                        // bucket.
                        if (currentTime >= currentDate.getTime())
                        {
                            if (first == -1)
                            {
                                first = index;
                            }
                            last = index;
                        }
                    }
                }                

                // Buckets with no source rows produce no bar, so gaps in the source stay as gaps.
                if (first >= 0 && last >= 0)
                {
                    aggregateBucket(source, currentDate, first, last);
                }
            }
        } 
        finally 
        {
            source.getWriteLock().unlock();
            getReadLock().unlock();
        }
        // The event fires only after both locks are released, so listeners that read either series
        // do not run under these locks.
        if (notify)
        {
            super.fireChange(DataSeries.ChangeType.Update, fromDate, rangeTo);
        }
    }
    
    /**
     * Opens with the first row's open and closes with the last row's close, takes the highest high
     * and lowest low, and sums the volume. For example, two rows with open 10 and 11, high 12 and
     * 15, low 9 and 8, close 11 and 14 and volume 100 and 50 give 10, 15, 8, 14 and 150.
     */
    private void aggregateBucket(OhlcvSeries source, Date date, int from, int to)
    {
        double open = 0.0, high = 0.0, low = 0.0, close = 0.0, volume = 0.0;
        double currentOpen, currentHigh, currentLow, currentClose, currentVolume;
        for(int i = from; i <= to; i++)
        {
            currentOpen = source.getOpen(i);
            currentHigh = source.getHigh(i);
            currentLow = source.getLow(i);
            currentClose = source.getClose(i);
            currentVolume = source.getVolume(i);
            // high and low are seeded from the first row so that the later comparisons start from
            // real prices and not from 0.0.
            if (i == from)
            {
                open = currentOpen;
                high = currentHigh;
                low = currentLow;
            }
            if (i == to)
            {
                close = currentClose;
            }
            if (high < currentHigh)
            {
                high = currentHigh;
            }
            if (low > currentLow)
            {
                low = currentLow;
            }
            volume += currentVolume;
        }
        addRow(new Object[] {date, open, high, low, close, volume});
    }

    @Override
    public void addAttributes(ParameterSet[] sets)
    {
        source.addAttributes(sets);
    }

    @Override
    public double getClose(int index)
    {
        return getDoubleValue(columnRefs[4], index);
    }

    @Override
    public double getOpen(int index)
    {
        return getDoubleValue(columnRefs[1], index);
    }

    @Override
    public String getTypeName()
    {
        return "COMPRESSED-TIMESERIES";
    }    

    @Override
    public Column getDataColumn()
    {
        return source.getDataColumn();
    }

    @Override
    public double getHigh(int index)
    {
        return getDoubleValue(columnRefs[2], index);
    }

    @Override
    public double getY(int index)
    {
        // The close price serves as the Y value.
        return getDoubleValue(columnRefs[4], index);
    }

    /**
     * This checks the source, not this series: it is true once a periodicity is set and the source
     * has rows, even before any bar is built.
     */
    public boolean hasData()
    {
        synchronized (this)
        {        
            if (getCalendar() == null)
            {
                return false;
            }
            return source.size() != 0;
        }
    }

    /**
     * Rebuilds every bar over the source's full span from its first to its last date, then
     * notifies listeners once instead of firing a ranged change.
     */
    public synchronized void refresh()
    {
        try
        {
            getReadLock().lock();
            clear();
        }
        finally
        {
            getReadLock().unlock();
        }
        if (hasData())
        {
            Date rangeFrom = source.getDate(0);
            Date rangeTo = source.getDate(source.size() - 1);
            compressRange(rangeFrom, rangeTo, false);
        }
        notifyListeners();
    }

    @Override
    public ParameterSet[] getSets()
    {
        return source.getSets();
    }

    @Override
    public Identifier getIdentifier()
    {
        return source.getIdentifier();
    }
    
    @Override
    public double getX(int index)
    {
        return getDate(index).getTime();
    }    

    @Override
    public boolean isNotEmpty()
    {
        if (getCalendar() == null)
        {
            return false;
        }
        return size() != 0;
    }

    @Override
    public String getName()
    {
        return source.getName();
    }

    @Override
    public Identifier getDataSource()
    {
        return source.getDataSource();
    }

    @Override
    public app.chart2.TimeSeries getSource()
    {
        return source;
    }
    
    /**
     * Changing the periodicity discards all existing bars and recompresses the entire source.
     */
    public synchronized void setTimeFrame(Periodicity frame)
    {
        setCalendar(frame);
        refresh();
    }

    @Override
    public double getVolume(int index)
    {
        return getDoubleValue(columnRefs[5], index);
    }

    @Override
    public double getLow(int index)
    {
        return getDoubleValue(columnRefs[3], index);
    }

    @Override
    public Periodicity getCurrentTimeFrame()
    {
        return getCalendar();
    }

    @Override
    public Date getDate(int index)
    {
        return (Date) getRawValue(columnRefs[0], index);
    }

    public CompressedTimeSeries(OhlcvSeries source)
    {
        super(OhlcvSeries.timeColumn, OhlcvSeries.ohlcvColumns);
        columnRefs = getColumnInfos(OhlcvSeries.ohlcvColumns);
        setIdentifier(source.getIdentifier());
        this.source = source;
        // The oldValue and newValue of a change event are used as the start and end dates of the
        // range to recompress.
        this.source.addListener(new DataSeries.SeriesListener() 
        {
            @Override
            public void onSeriesChanged(DataSeries series) 
            {
                refresh();
            }

            @Override
            public void onValueChanged(DataSeries series, DataSeries.ChangeType type, Object oldValue, Object newValue) 
            {
                if (type == DataSeries.ChangeType.Delete)
                {
                    refresh();
                }
                else
                {
                    compressRange((Date) oldValue, (Date) newValue, true);
                }
            }
        });
    }

    @Override
    public int length()
    {
        return size();
    }
}
