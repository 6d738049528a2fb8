/*
 * Holds one shared, statically created instance of each column data type, several reachable under
 * more than one field name, plus static helpers that turn numeric arrays into double[].
 * dataTypeRegistry maps each listed instance's typeName() to its class, and createDataType
 * normalizes a name and instantiates that class reflectively. The static fields and the registry
 * list must therefore be kept in step.
 */
package lib.drarivan.datastructure.datatype;

import java.lang.reflect.Array;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import converter.ColorConverter;
import converter.FontConverter;
import converter.StrokeConverter;
import lib.drarivan.datastructure.datatype.finance.CurrencyAmountType;
import lib.drarivan.datastructure.datatype.finance.CurrencyType;
import lib.drarivan.datastructure.datatype.finance.ExchangeRateType;

public abstract class ColumnType {
    
    /**
     * Each field is created once, when the class initializes. dataTypeRegistry reads typeName()
     * and getClass() from these same instances, so a type that is not listed there cannot be
     * created by name.
     */
    public static TimeType dateType = new TimeType();

    public static TimeRangeType integerType = new TimeRangeType();

    /**
     * An alias, not a new instance: rangeType and integerType refer to the same TimeRangeType
     * object.
     */
    public static TimeRangeType rangeType = integerType;

    public static LongType longType = new LongType();

    public static TimePeriodicityType periodicityType = new TimePeriodicityType();

    public static LongType shortType = new LongType();

    public static DoubleType doubleType = new DoubleType();

    /**
     * numberType, decimalType below and doubleType all refer to one DoubleType object, and
     * returnType likewise shares percentType's object.
     */
    public static DoubleType numberType = doubleType;

    public static DoubleType decimalType = doubleType;

    public static DoubleType.MoneyType moneyType = new DoubleType.MoneyType();

    public static CurrencyAmountType currencyAmountType = new CurrencyAmountType();

    public static ExchangeRateType exchangeRateType = new ExchangeRateType();

    public static DoubleType.PercentType percentType = new DoubleType.PercentType();

    public static DoubleType.PercentType returnType = percentType;

    /**
     * The field is declared as PercentType, but the registry records getClass(), so createDataType
     * builds a PercentRiskType for this entry's name.
     */
    public static DoubleType.PercentType percentRiskType = new DoubleType.PercentRiskType();
    
    public static RelationalType.DoubleRelationalType fractionType = new RelationalType.DoubleRelationalType();

    public static StringType textType = new StringType();

    public static BooleanType booleanType = new BooleanType();

    public static StringArrayType stringArrayType = new StringArrayType();

    public static BooleanType bigDecimalType = new BooleanType();

    public static ObjectType objectType = new ObjectType();

    public static CharType charType = new CharType();

    /**
     * timeType is not registered itself. As an ObjectType, its class is still reached through
     * objectType's entry.
     */
    public static ObjectType timeType = new ObjectType();

    /**
     * objectArrayType is never put into dataTypeRegistry, so createDataType cannot build an
     * ObjectArrayType by name.
     */
    public static ObjectType.ObjectArrayType objectArrayType = new ObjectType.ObjectArrayType();

    public static StrokeConverter strokeType = new StrokeConverter();

    public static ColorConverter colorType = new ColorConverter();

    public static FontConverter fontType = new FontConverter();
    
    public static LocaleType localeType = new LocaleType();

    public static CurrencyType currencyType = new CurrencyType();

    public static IdentifierType identifierType = new IdentifierType();

    public static IdentifierType.DatasetIdentifierType datasetIdentifierType = new IdentifierType.DatasetIdentifierType();

    public static VectorType vectorType = new VectorType();

    public static double[] toDoubles(Object... array) {
        int arrayLength = array.length;
        double[] convertedArray = new double[arrayLength];
        for (int i = 0; i < arrayLength; i++) {
            convertedArray[i] = ((Number) array[i]).doubleValue();
        }
        
        return convertedArray;
    }

    /**
     * Creates a new data type instance by its name. Makes use of reflection to instantiate the class registered for that name.
     * 
     * @param dataTypeName Name of the data type
     * @return a new instance of the registered data type
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    public static DataType createDataType(String dataTypeName) throws IllegalAccessException, InstantiationException {
        // Trimming and upper-casing lets ' currency-amount ' match the key CURRENCY-AMOUNT. It
        // also means a typeName() containing lower-case letters can never be found. A null name
        // throws NullPointerException here.
        String uppercasedTypeName = dataTypeName.trim().toUpperCase();
        if (!dataTypeRegistry().containsKey(uppercasedTypeName))
            throw new IllegalArgumentException("Data type '" + uppercasedTypeName + "' is not supported.");
        // Returns a fresh object from the class's no-argument constructor, not the shared static
        // field. Class.newInstance fails if that constructor is missing or inaccessible, and the
        // cast throws ClassCastException if the class is not a DataType.
        return (DataType) ((Class) dataTypeRegistry().get(uppercasedTypeName)).newInstance();
    }

    /**
     * Builds a new map on every call, including both calls inside createDataType. When two
     * typeName() values coincide, the later put overwrites the earlier one.
     */
    public static Map dataTypeRegistry() {
        Map<String, Class> registry = new HashMap<String, Class>();
        registry.put(dateType.typeName(), dateType.getClass());
        registry.put(integerType.typeName(), integerType.getClass());
        registry.put(longType.typeName(), longType.getClass());
        registry.put(periodicityType.typeName(), periodicityType.getClass());
        registry.put(shortType.typeName(), shortType.getClass());
        registry.put(doubleType.typeName(), doubleType.getClass());
        registry.put(moneyType.typeName(), moneyType.getClass());
        registry.put(exchangeRateType.typeName(), exchangeRateType.getClass());
        registry.put(currencyAmountType.typeName(), currencyAmountType.getClass());
        registry.put(percentType.typeName(), percentType.getClass());
        registry.put(percentRiskType.typeName(), percentRiskType.getClass());
        registry.put(fractionType.typeName(), fractionType.getClass());
        registry.put(objectType.typeName(), objectType.getClass());
        registry.put(charType.typeName(), charType.getClass());
        registry.put(textType.typeName(), textType.getClass());
        registry.put(booleanType.typeName(), booleanType.getClass());
        registry.put(stringArrayType.typeName(), stringArrayType.getClass());
        registry.put(bigDecimalType.typeName(), bigDecimalType.getClass());
        registry.put(strokeType.typeName(), strokeType.getClass());
        registry.put(colorType.typeName(), colorType.getClass());
        registry.put(fontType.typeName(), fontType.getClass());
        registry.put(localeType.typeName(), localeType.getClass());
        registry.put(currencyType.typeName(), currencyType.getClass());
        registry.put(identifierType.typeName(), identifierType.getClass());
        registry.put(datasetIdentifierType.typeName(), datasetIdentifierType.getClass());
        registry.put(vectorType.typeName(), vectorType.getClass());
        
        return Collections.unmodifiableMap(registry);
    }

    /**
     * Only the six numeric primitive array kinds count. char[], boolean[], boxed arrays such as
     * Double[], and null all give false.
     */
    public static boolean isPrimitiveArray(Object array) {

        if (array instanceof double[])
            return true;
        if (array instanceof float[])
            return true;
        if (array instanceof long[])
            return true;
        if (array instanceof int[])
            return true;
        if (array instanceof short[])
            return true;
        if (array instanceof byte[])
            return true;
        return false;
    }

    public static double[] arrayToDoubles(Object obj) {
        double[] transformedObj;
        // A double[] is returned as the same array, not a copy, so writes to the result change the
        // caller's array.
        if (obj instanceof double[])
            transformedObj = (double[]) obj;
        else {
            // Array.get boxes each element, so int[] {1, 2} becomes {1.0, 2.0}. A non-array
            // argument makes Array.getLength throw IllegalArgumentException, and a char[] or a
            // non-Number element throws ClassCastException.
            int arrayLength = Array.getLength(obj);
            transformedObj = new double[arrayLength];
            for (int i = 0; i < arrayLength; i++) {
                transformedObj[i] = ((Number) Array.get(obj, i)).doubleValue();
            }
        }
        return transformedObj;
    }

}
