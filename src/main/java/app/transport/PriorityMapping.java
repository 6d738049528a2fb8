/*
 * Maps Priority values to small integers and back through two static tables built once at class
 * load: a HashMap from priority to int and a SparseArray from int to priority. Only three
 * priorities are mapped, and both lookups throw for anything else.
 */
package app.transport;

import android.util.SparseArray;

import com.google.android.datatransport.Priority;

import java.util.HashMap;

public final class PriorityMapping {
    private static SparseArray reverseMapping;
    private static HashMap priorityValues;

    static {
        PriorityMapping.reverseMapping = new SparseArray();
        PriorityMapping.priorityValues = new HashMap();
        PriorityMapping.priorityValues.put(Priority.DEFAULT, 0);
        PriorityMapping.priorityValues.put(Priority.VERY_LOW, 1);
        PriorityMapping.priorityValues.put(Priority.HIGHEST, 2);
        // HashMap iteration order is unspecified, but SparseArray.append still keeps keys sorted
        // when they arrive out of order.
        for(Object priority : PriorityMapping.priorityValues.keySet()) {
            PriorityMapping.reverseMapping.append(((Integer)PriorityMapping.priorityValues.get(priority)).intValue(), priority);
        }
    }

    /**
     * For example, VERY_LOW gives 1; a priority missing from the table throws
     * IllegalStateException.
     */
    public static int toValue(Priority priority) {
        Integer mappingValue = (Integer)PriorityMapping.priorityValues.get(priority);
        if(mappingValue == null) {
            throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
        }

        return (int)mappingValue;
    }

    /**
     * For example, 2 gives HIGHEST; any int other than 0, 1 or 2 throws IllegalArgumentException.
     */
    public static Priority fromValue(int priorityValue) {
        Priority priority = (Priority)PriorityMapping.reverseMapping.get(priorityValue);
        if(priority == null) {
            throw new IllegalArgumentException("Unknown Priority for value " + priorityValue);
        }

        return priority;
    }
}
