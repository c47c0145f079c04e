/*
 * Converts integer measurements between paired units by a fixed factor and rounds the result; only
 * the three pairs below, in either direction, are supported.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ogsc.unit;

/**
 * Converts a value between IEEE 11073 unit codes (the codes the tables carry).
 */
public final class UnitConverter {

    public static final int KG = 0x06C3;
    public static final int LB = 0x06E0;
    public static final int CM = 0x0511;
    public static final int INCH = 0x0556;
    public static final int MMHG = 0x0F20;
    public static final int KPA = 0x0F03;

    private UnitConverter() {
    }

    /**
     * @return the value in toUnit, rounded to the nearest integer; null when the pair of units
     * cannot be converted
     */
    public static Long convertUnit(Long value, int fromUnit, int toUnit) {
        if (value == null) {
            return null;
        }
        // Equal units return the value unchanged, even for codes this class does not list.
        if (fromUnit == toUnit) {
            return value;
        }
        double factor;
        if (fromUnit == KG && toUnit == LB) {
            factor = 1 / 0.45359237;
        } else if (fromUnit == LB && toUnit == KG) {
            factor = 0.45359237;
        } else if (fromUnit == CM && toUnit == INCH) {
            factor = 1 / 2.54;
        } else if (fromUnit == INCH && toUnit == CM) {
            factor = 2.54;
        } else if (fromUnit == MMHG && toUnit == KPA) {
            factor = 0.133322;
        } else if (fromUnit == KPA && toUnit == MMHG) {
            factor = 1 / 0.133322;
        } else {
            return null;
        }
        // Example: 70 KG to LB is 70 / 0.45359237 ≈ 154.32, rounded to 154. 120 MMHG to KPA is
        // 15.9986, rounded to 16, so a conversion into the larger unit loses precision.
        return Math.round(value * factor);
    }
}
