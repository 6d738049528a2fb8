/*
 * Double column type plus static number helpers for tolerance comparison, exact fractions,
 * rounding, parsing pairs and arrays, and magnitude-dependent formatting. AdaptiveNumberFormat
 * chooses among fixed Locale.US patterns by size. Its shared instance adaptiveFormat backs display
 * here and in formatCompact. The nested PercentType and MoneyType keep Double storage and parsing
 * but pick their own display formats.
 */
package lib.drarivan.datastructure.datatype;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Comparator;
import java.util.Locale;

public class DoubleType extends DataType implements Serializable, DataType.Marker {

    /**
     * Returns 0 when the values differ by at most tolerance, else the Double.compare order: 1.0
     * against 1.05 with tolerance 0.1 gives 0. A NaN difference fails the tolerance test and falls
     * through to Double.compare.
     */
    public static int compareWithTolerance(double d1, double d2, double tolerance){
        double diff = d1-d2;
        return diff==0?0:(Math.abs(diff)<=tolerance)?0:Double.compare(d1, d2);
    }

    /**
     * Writes the exact binary value of d as numerator, delimiter, denominator: 0.5 with '/' gives
     * "1/2", while 0.1 gives a fraction over a power of two, not 1/10.
     */
    public static String toFractionString(double d, char delimiter) {
        BigInteger[] f = toExactFraction(d);
        return new StringBuilder(f[0].toString()).append(delimiter).append(f[1].toString()).toString();
    }

    /**
     * Numbers convert through doubleValue and strings through Double.valueOf, which throws
     * NumberFormatException on bad text. Null elements and any other type throw
     * IllegalArgumentException, and a null array gives null.
     */
    public static double[] toDoubleArray(Object ... objects) {
        if (objects==null)
            return null;
        double[] a = new double[objects.length];
        for (int i=0; i<a.length; i++){
            Object o = objects[i];
            if (o instanceof Number){
                a[i] = ((Number)o).doubleValue();
            }
            else if (o instanceof String){
                a[i] = Double.valueOf((String)o);
            }
            else {
                throw new IllegalArgumentException("Unsupported data type: '" + objects[i] + "'");
            }
        }
        return a;
    }

    public static boolean isNaNOrInfinite(double d){
        return Double.isNaN(d) || Double.isInfinite(d);
    }

    public static boolean isNullOrNonFinite(Number n){
        return n==null || isNaNOrInfinite(n.doubleValue());
    }

    public static boolean isNumber(Object o){
        return o instanceof Number;
    }

    public static boolean isApproxZero(double d, double tolerance){
        return compareWithTolerance(d, 0.0, tolerance)==0;
    }

    public static NumberFormat createNumberFormat(Locale locale, String format) {
        NumberFormat nf = NumberFormat.getInstance(locale);
        // The pattern is applied only when the locale's format is a DecimalFormat; otherwise the
        // locale default is returned unchanged.
        if (nf instanceof DecimalFormat) {
            ((DecimalFormat) nf).applyPattern(format);
        }
        return nf;
    }

    /**
     * One decimal place, grouped, in Locale.US: 1234.56 gives "1,234.6".
     */
    public static String trim1dp(double d) {
        return isNaNOrInfinite(d) ? String.valueOf(d) : createNumberFormat(Locale.US, "#,##0.0").format(d);
    }

    public static String formatCompact(double d) {
        if (isNaNOrInfinite(d))
            return String.valueOf(d);
        // The sign is split off so the size tests and the logarithm work on a positive number,
        // then it is put back on the formatted value.
        int sign = d>=0?1:-1;
        try {
            double x = Math.abs(d);
            if (x < 1000) {
                return adaptiveFormat.format(sign * x);
            }
            double factor = 1000.0;
            // exp counts whole factors of 1000: 1234567 has a base-1000 log of about 2.03, so exp
            // is 2. An exp above 8 (values from about 1e27) switches to scientific notation.
            int exp = (int) (Math.log(x) / Math.log(factor));
            if (exp > 8) {
                return AdaptiveNumberFormat.scientificFormat.format(sign*x);
            }
            String s = "kMGTPEZY".charAt(exp - 1) + "";
            // Scales by 1000^exp and picks the letter at exp-1, so 1234567 prints as "1.23 M".
            // String.format uses the JVM default locale, unlike the fixed US patterns elsewhere.
            return String.format("%.2f %s", sign * (x / Math.pow(factor, exp)), s);
        }
        catch(Exception e){
            e.printStackTrace();
            return AdaptiveNumberFormat.scientificFormat.format(sign*Math.abs(d));
        }
    }

    /**
     * All pattern instances are static and fixed to Locale.US, so every AdaptiveNumberFormat
     * shares them.
     */
    public static class AdaptiveNumberFormat extends NumberFormat {

        public static NumberFormat scientificFormat;
        public static NumberFormat zeroFormat;
        public static NumberFormat decimalFormat;
        public static NumberFormat preciseFormat;
        public static NumberFormat groupedDecimalFormat;
        public static NumberFormat groupedTwoFormat;
        public static NumberFormat wholeNumberFormat;

        static {
            Locale locale = Locale.US;
            scientificFormat = createNumberFormat(locale, "0.####E0");
            zeroFormat = createNumberFormat(locale, "0.0");
            preciseFormat = createNumberFormat(locale, "0.######");
            decimalFormat = createNumberFormat(locale, "0.####");
            groupedDecimalFormat = createNumberFormat(locale, "#,##0.###");         // Use comma for thousands separator
            groupedTwoFormat = createNumberFormat(locale, "#,##0.##");
            wholeNumberFormat = createNumberFormat(locale, "#,##0");              // No decimal places, grouped thousands
        }

        @Override
        public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
            NumberFormat selectedFormat;
            if (Math.abs(number) == 0) {
                selectedFormat = zeroFormat;
            } else if (Math.abs(number) < 1e-8) {
                selectedFormat = scientificFormat;
            } else if (Math.abs(number) < 1e-4) {
                selectedFormat = preciseFormat;
            } else if (Math.abs(number) < 1e0) {
                selectedFormat = decimalFormat;
            } else if (Math.abs(number) < 100) {
                selectedFormat = groupedDecimalFormat;
            } else if (Math.abs(number) < 10000) {
                selectedFormat = groupedTwoFormat;
            } else {
                int magnitude = (Math.abs(number) < 1e8) ? -1 : (Math.abs(number) == 1e8) ? 0 : 1;
                selectedFormat = wholeNumberFormat;
            }
            return selectedFormat.format(number, toAppendTo, pos);
        }

        @Override
        public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
            return getInstance().format(number, toAppendTo, pos);
        }


        @Override
        public Number parse(String source, ParsePosition parsePosition) {
            throw new UnsupportedOperationException("Parsing is not supported.");
        }
    }

    /**
     * Splits on the delimiter and requires exactly two numeric parts: "3:4" with ':' gives {3.0,
     * 4.0}. Blank input or any other part count throws IllegalArgumentException.
     */
    public static double[] parsePair(String str, char delimiter){
        String[] sgull = StringType.isBlank(str)?new String[0]:str.split(Character.toString(delimiter));
        if (sgull.length!=2)
            throw new IllegalArgumentException("Unable to parse '"+str+"' as factor.");
        return new double[]{Double.valueOf(sgull[0]), Double.valueOf(sgull[1])};
    }

    /**
     * BigDecimal.valueOf goes through the shortest decimal text of x, so 2.675 rounds HALF_UP to
     * 2.68 although its binary value lies just below. NaN and infinities pass through, and
     * negative decimals throw.
     */
    public static double round(double x, int decimals) {
        if (decimals<0)
            throw new IllegalArgumentException();
        if (isNaNOrInfinite(x))
            return x;
        BigDecimal bd = BigDecimal.valueOf(x);
        bd = bd.setScale(decimals, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    public static BigInteger[] toExactFraction(double d) {
        BigDecimal bd = new BigDecimal(d);
        return reduceFraction(bd);
    }

    /**
     * Builds num over 10^scale, or num*10^-scale over 1 for a negative scale, then divides both by
     * their gcd. 1.2E+3 (unscaled 12, scale -2) gives 1200/1, and 0.50 gives 50/100, reduced to
     * 1/2. The gcd is non-negative, so any sign stays on the numerator, and zero gives 0/1.
     */
    public static BigInteger[] reduceFraction(BigDecimal bd) {
        BigInteger num = bd.unscaledValue();
        BigInteger den = BigInteger.ONE;


        if (bd.scale() < 0) {
            num = num.multiply(BigInteger.TEN.pow(-bd.scale()));
        } else {
            den = BigInteger.TEN.pow(bd.scale());
        }
        BigInteger gcd = den.gcd(num);
        num = num.divide(gcd);
        den = den.divide(gcd);
        return new BigInteger[]{num, den};
    }

    /**
     * Blank or null text gives null; any parse failure is rethrown as NumberFormatException with
     * the offending text in the message.
     */
    public Object parseValue(String str) {
        if (str==null || str.trim().equals(""))
            return null;
        try {
            return Double.parseDouble(str);
        } catch (Exception e) {
            throw new NumberFormatException("Unable to parse '"+str+"' as number.");
        }
    }

    private double toDouble(Object arg){
        return ((Number)arg).doubleValue();
    }

    public static final NumberFormat adaptiveFormat = new AdaptiveNumberFormat();

    @Override
    public String display(Object o) {
        if (o instanceof Number){
            return adaptiveFormat.format(o);
        }
        else
            return super.display(o);
    }

    @Override
    public Comparator comparator() {
        return new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return Double.valueOf(toDouble(o1)).compareTo(toDouble(o2));
            }
        };
    }

    public Class getJavaClass() {
        return Double.class;
    }

    public String description() {
        return "64-bit IEEE 754 floating point";
    }

    public String typeName() {
        return "DOUBLE";
    }

    @Override
    public boolean isComparable() {
        return true;
    }


    @Override
    public String serializeValue(Object o) {
        if (o==null){
            return "";
        }
        if (!(o instanceof Number))
            throw new IllegalArgumentException("The Object "+o+" is not a Number.");

        return Double.toString(((Number)o).doubleValue());
    }

    public static class PercentType extends DoubleType {

        public static NumberFormat wholePercentFormat;
        public static NumberFormat twoDecimalPercentFormat;
        public static NumberFormat fourDecimalPercentFormat;
        public static NumberFormat signedPercentFormat;
        static {
            Locale locale = Locale.US;
            wholePercentFormat = createNumberFormat(locale," #,##0 '%'");
            twoDecimalPercentFormat = createNumberFormat(locale," #,##0.00 '%'");
            fourDecimalPercentFormat = createNumberFormat(locale," #,##0.0000 '%'");
            signedPercentFormat = createNumberFormat(locale, "+#,##0.00 '%';-# '%'");
        }

        @Override
        public String display(Object o) {
            if (!(o instanceof Number))
                return super.display(o);
            Number n = (Number)o;
            double d = n.doubleValue();
            NumberFormat nf;
            if (Math.abs(d) >= 1){
                nf = wholePercentFormat;
            } else if (Math.abs(d) >= 1e-3){
                nf = twoDecimalPercentFormat;
            } else if (Math.abs(d) >= 1e-6){
                nf = fourDecimalPercentFormat;
            } else {
                return new StringBuilder(super.display(d*100.0)).append(" %").toString();
            }
            return nf.format(d*100.0);
        }

        @Override
        public String typeName() {
            return "PERCENT";
        }
    }
    public static class PercentRiskType extends PercentType {
        @Override
        public String typeName() {
            return "PERCENT-RISK";
        }

    }

    public static class MoneyType extends DoubleType {

        @Override
        public String display(Object o) {
            if (!(o instanceof Number))
                return super.display(o);
            Number n = (Number)o;
            double d = n.doubleValue();
            double x = Math.abs(d);

            NumberFormat nf;
            if (isApproxZero(x, 1e-10)){
                nf = AdaptiveNumberFormat.zeroFormat;
            } else if (x < 1e-4) {
                nf = AdaptiveNumberFormat.scientificFormat;
            } else if (x < 1e0) {
                nf = AdaptiveNumberFormat.decimalFormat;
            } else if (x < 1e1) {
                nf = AdaptiveNumberFormat.groupedDecimalFormat;
            } else if (x < 1e3) {
                nf = AdaptiveNumberFormat.groupedTwoFormat;
            } else {
                nf = AdaptiveNumberFormat.wholeNumberFormat;
            }
            return nf.format(o);
        }

        @Override
        public String typeName() {
            return "MONEY";
        }
    }

}
