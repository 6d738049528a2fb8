package lib.drarivan.datastructure.dataset.table;

import lib.drarivan.datastructure.datatype.ArrayDataType;

/**
 * The array helpers of {@link ArrayDataType} under the name the series classes import.
 */
public class ArrayUtil {
    public static Object[] concat(Object[] array, Object... objects) {
        return ArrayDataType.concat(array, objects);
    }
}
