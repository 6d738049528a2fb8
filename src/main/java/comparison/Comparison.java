/*
 * Three comparison outcomes whose toString gives the lowercase word, so LARGER prints as larger.
 */
package comparison;

public enum Comparison {
    SMALLER, LARGER, UNEQUAL;
    @Override
    public String toString() {
        switch (this) {
            case SMALLER:
                return "smaller";
            case LARGER:
                return "larger";
            case UNEQUAL:
                return "unequal";
        }
        return null;
    }
}
