/*
 * Converts metric readings into the user's chosen speed, distance and accuracy units and formats
 * them, using static state shared by all callers. setUnit turns a unit code into a UnitSpec
 * holding a label, a factor from metres or metres per second, and a formatter, and stores it per
 * UnitType; convert and format then read that spec. The smallUnit flag picks metres or kilometres,
 * and feet or miles, for distance. The high-precision flag picks one decimal or none.
 */
package app.util;

import java.text.DecimalFormat;

 public class ScreenUtils
 {
    /**
     * The formatter pattern is fixed when the spec is built, from the high-precision flag at that
     * moment.
     */
    private static class UnitSpec
    {
        final String label;
        final double factor;
        DecimalFormat formatter;
        UnitSpec(String label, double factor)
        {
            this.label = label;
            this.factor = factor;
            this.formatter = new DecimalFormat(isHighPrecisionEnabled() ? "0.0" : "0");
        }
    }
    private static boolean smallUnit = true;
    private static UnitSpec firstSpeedUnit;
    private static UnitSpec secondSpeedUnit;
    private static UnitSpec distanceUnit;
    private static String distanceUnitName;
    private static UnitSpec accuracyUnit;
    private static boolean highPrecision;

    static boolean isHighPrecisionEnabled()
    {
        return highPrecision;
    }

    public static double convert(UnitType type, double value)
    {
        UnitSpec spec = getUnitSpec(type);
        if (type == UnitType.DISTANCE)
        {
            return value * spec.factor;
        }
        // Speeds and accuracy are rounded, distance is not. Example: 12.3 m/s in mph is 27.514…,
        // giving 27.5 with high precision and 28.0 without.
        return roundTo(value * spec.factor, isHighPrecisionEnabled() ? 10.0 : 1.0);
    }

    public static double toDistanceUnit(double valueMeters)
    {
        // Uses the small-unit factor whatever smallUnit holds, and needs distanceUnitName set
        // first, because a switch on a null string throws NullPointerException. Example: 100 m
        // with code "2" gives 328.08 ft.
        return valueMeters * getDistanceFactor(distanceUnitName, true);
    }

    public static String setUnitSystem(boolean useSmallUnit)
    {
        smallUnit = useSmallUnit;
        // Rebuilds the distance spec from the stored code so its label and factor follow the new
        // scale, and returns the new label.
        return setUnit(UnitType.DISTANCE, distanceUnitName);
    }

    public static String format(UnitType type, double value)
    {
        // The spec for this type must have been set through setUnit; otherwise it is null here.
        return getUnitSpec(type).formatter.format(value);
    }

    private static double roundTo(double value, double factor)
    {
        return Math.round(value * factor) / factor;
    }

    public static boolean isHighPrecision()
    {
        return highPrecision;
    }

    /**
     * Converts metres to the target unit; codes "3" and "4" ignore the scale flag, and any other
     * code means metres or kilometres.
     */
    private static double getDistanceFactor(final String unit, boolean smallUnit)
    {
        switch (unit)
        {
            case "2":
                return smallUnit ? 3.2808399 : 0.000621371192;
            case "3":
                return 1.0936133;
            case "4":
                return 0.000539956803;
        }
        return smallUnit ? 1 : 0.001;
    }

    private static String getDistanceLabel(final String unit, boolean smallUnit)
    {
        switch (unit)
        {
            case "2":
                return smallUnit ? "ft" : "mi";
            case "3":
                return "yd";
            case "4":
                return "nmi";
        }
        return smallUnit ? "m" : "km";
    }

    /**
     * Multiplier from metres per second; unknown codes leave the value in m/s.
     */
    private static double getSpeedFactor(final String unit)
    {
        switch (unit)
        {
            case "1":
                return 3.6;
            case "5":
                return 3.2808399;
            case "2":
                return 2.23693629;
            case "3":
                return 1.94384449;
        }
        return 1.0;
    }

    private static String getSpeedLabel(final String unit)
    {
        switch (unit)
        {
            case "1":
                return "km/h";
            case "5":
                return "ft/s";
            case "2":
                return "mph";
            case "3":
                return "knot";
        }
        return "m/s";
    }

    private static UnitSpec getUnitSpec(UnitType type)
    {
        switch (type)
        {
            case FIRST_SPEED:
                return firstSpeedUnit;
            case SECOND_SPEED:
                return secondSpeedUnit;
            case DISTANCE:
                return distanceUnit;
            case ACCURACY:
                return accuracyUnit;
        }
        return new UnitSpec(null, 1);
    }

    public static void setHighPrecision(boolean enabled)
    {
        highPrecision = enabled;
        // Only the speed formatters are rebuilt; distance and accuracy specs keep their old
        // pattern until setUnit creates them again.
        if (firstSpeedUnit != null)
        {
            firstSpeedUnit.formatter = new DecimalFormat(enabled ? "0.0" : "0");
        }
        if (secondSpeedUnit != null)
        {
            secondSpeedUnit.formatter = new DecimalFormat(enabled ? "0.0" : "0");
        }
    }

    public static String setUnit(UnitType type, String unit)
    {
        switch (type)
        {
            case FIRST_SPEED:
                firstSpeedUnit = new UnitSpec(getSpeedLabel(unit), getSpeedFactor(unit));
                break;

            case SECOND_SPEED:
                secondSpeedUnit = new UnitSpec(getSpeedLabel(unit), getSpeedFactor(unit));
                break;

            case DISTANCE:
                distanceUnitName = unit;
                distanceUnit = new UnitSpec(getDistanceLabel(unit, smallUnit), getDistanceFactor(unit, smallUnit));
                break;

            case ACCURACY:
                // Accuracy always uses the small scale.
                accuracyUnit = new UnitSpec(getDistanceLabel(unit, true), getDistanceFactor(unit, true));
                break;
        }
        return getUnitSpec(type).label;
    }

    public enum UnitType
    {
        FIRST_SPEED,
        SECOND_SPEED,
        DISTANCE,
        ACCURACY
    }
 }
