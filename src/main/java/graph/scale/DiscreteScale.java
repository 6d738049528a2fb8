/*
 * A scale over a sorted list of distinct values gathered through update, where a value's position
 * comes from its index in that list and not from its magnitude. A read-write lock guards the list:
 * update and clear take the write lock and lookups take the read lock, and because the lock is
 * reentrant, project can call indexFor while already holding it. toScale turns a value into an
 * index and fromScale turns an index back into a stored value. interpolate and project therefore
 * work linearly over indices between the range ends, and the inverted flag is never consulted.
 */
package graph.scale;

import graph.geometry.Range;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DiscreteScale extends Scale {
    protected ReadWriteLock lock;
    protected Lock readLock;
    protected Lock writeLock;

    protected List<Double> values;

    public DiscreteScale() {
        super("Discrete", false);

        lock = new ReentrantReadWriteLock();
        readLock = lock.readLock();
        writeLock = lock.writeLock();

        values = new ArrayList<>();
    }

    /**
     * A plain binary search over the sorted list that takes no lock itself; a miss returns minus
     * the insertion point minus one, so searching 4 in [1, 3, 5] returns -3.
     */
    private int binarySearch(Double value) {
        int min = 0, max = values.size() - 1;
        while (min <= max) {
            int mid = (max + min) >>> 1;

            int cmp = values.get(mid).compareTo(value);
            if (cmp < 0)
                min = mid + 1;
            else if (cmp > 0)
                max = mid - 1;
            else
                return mid;
        }
        return (-(min + 1));
    }

    @Override
    public double getMaximum() {
        readLock.lock();
        try {
            // An empty list reports 0 for both maximum and minimum.
            return values.size() == 0 ? 0 : values.get(values.size() - 1);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public double getMinimum() {
        readLock.lock();
        try {
            return values.size() == 0 ? 0 : values.get(0);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public boolean contains(double value) {
        if (values.size() == 0) {
            return false;
        }
        // Treats the argument as an index, true for 0 through size minus 1, not as a stored value.
        return value >= 0 && value <= values.size() - 1;
    }

    @Override
    public double distance(double x, Range range, double start, double end) {
        readLock.lock();
        try {
            // With fewer than two values there is no spacing between neighbours to measure, so the
            // distance is a fixed 1.
            if (values.size() < 2) {
                return 1;
            }

            return Math.abs(project(range.min + x, range, start, end) - project(range.min, range, start, end));
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public void update(double value) {
        writeLock.lock();

        try {
            // A value already present is skipped, and a new one is inserted at the reported
            // insertion point, so update(4) on [1, 3, 5] puts 4 at index 2 and the list stays
            // sorted and free of duplicates.
            int index = binarySearch(value);
            if (index < 0) {
                values.add(-(index + 1), value);
            }
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public double interpolate(double x, Range range, double start, double end) {
        readLock.lock();
        try {
            if (values.size() == 0) {
                return 0;
            }

            double interpScaleMin = toScale(range.min);
            double interpScaleMax = toScale(range.max);

            // With values [10, 20, 30], range 10..30 and start 0, end 100, position 70 lerps to
            // index 1.4, which fromScale truncates to 1, giving 20; the result is always a stored
            // value.
            return fromScale(ContinuousScale.lerp(x, interpScaleMin, interpScaleMax, start, end));
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public void clear() {
        writeLock.lock();
        try {
            values.clear();
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public double toScale(double value) {
        // A value not in the list maps to its insertion index, which is the index of the next
        // larger stored value.
        return indexFor(value);
    }

    @Override
    public double fromScale(double value) {
        // The cast truncates toward zero, so 1.9 becomes index 1, and valueAt then clamps it into
        // the list.
        return valueAt((int)value);
    }

    @Override
    public double project(double x, Range range, double start, double end) {
        readLock.lock();
        try {
            if (values.size() == 0) {
                return 0;
            }

            double value = toScale(x);
            double interpScaleMin = toScale(range.min);
            double interpScaleMax = toScale(range.max);

            // With the same values [10, 20, 30] over 0..100, projecting 20 gives index 1 of the
            // span 0..2, which is position 50.
            return ContinuousScale.inverseLerp(value, interpScaleMin, interpScaleMax, start, end);
        } finally {
            readLock.unlock();
        }
    }

    public Lock getReadLock() {
        return readLock;
    }

    /**
     * Returns the list field itself, not a copy; getReadLock exposes the lock that guards it.
     */
    public List<Double> getValues() {
        return values;
    }

    /**
     * Gives the exact index of a stored value, or its insertion point otherwise, so in [1, 3, 5]
     * the value 4 gives 2 and 9 gives 3, one past the end.
     */
    public int indexFor(double x) {
        readLock.lock();
        try {
            int index = binarySearch(x);
            if (index < 0) {
                return -(index + 1);
            }
            return index;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Indices outside the list are clamped to the first or last value, and an empty list gives 0.
     */
    public double valueAt(int index) {
        readLock.lock();
        try {
            if (values.size() == 0) {
                return 0;
            }

            if (index < 0) {
                index = 0;
            }

            if (index >= values.size()) {
                index = values.size() - 1;
            }
            return values.get(index);
        } finally {
            readLock.unlock();
        }
    }
}
