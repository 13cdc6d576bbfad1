/*
 * Tests the static unit helper: speed codes with their labels and factors, rounding with and
 * without high precision, and switching between the small and large distance units. Each test sets
 * the shared static state it relies on and puts precision and the unit system back at its end,
 * because those settings outlast a test.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import app.util.ScreenUtils.UnitType;

import org.junit.Test;

public class ScreenUtilsTest {

    @Test
    public void eachSpeedCodeHasItsFactorAndLabelAndUnknownCodesMeanMetresPerSecond() {
        ScreenUtils.setHighPrecision(false);
        // Each row is code, label, then 10 m/s as shown: 36 km/h, 22.37 mph, 19.44 knots and 32.8
        // ft/s round to the listed numbers, and the unknown code 9 falls back to m/s.
        String[][] units = {{"1", "km/h", "36"}, {"2", "mph", "22"}, {"3", "knot", "19"}, {"4", "m/s", "10"},
                {"5", "ft/s", "33"}, {"9", "m/s", "10"}};
        for (String[] unit : units) {
            assertEquals(unit[1], ScreenUtils.setUnit(UnitType.SECOND_SPEED, unit[0]));
            assertEquals(unit[2], ScreenUtils.format(UnitType.SECOND_SPEED, ScreenUtils.convert(UnitType.SECOND_SPEED, 10)));
        }
    }

    @Test
    public void speedsRoundToAWholeNumberOrWithHighPrecisionToOneDecimal() {
        ScreenUtils.setHighPrecision(false);
        ScreenUtils.setUnit(UnitType.FIRST_SPEED, "1");
        ScreenUtils.setUnit(UnitType.ACCURACY, "1");
        // 12.345 m/s times 3.6 is 44.442 km/h, shown as 44, and with high precision below as 44.4.
        assertEquals(44.0, ScreenUtils.convert(UnitType.FIRST_SPEED, 12.345), 0);
        assertEquals("44", ScreenUtils.format(UnitType.FIRST_SPEED, 44.0));

        ScreenUtils.setHighPrecision(true);
        assertEquals(44.4, ScreenUtils.convert(UnitType.FIRST_SPEED, 12.345), 1e-9);
        assertEquals("44.4", ScreenUtils.format(UnitType.FIRST_SPEED, 44.4));
        // other units keep their decimals until they are set again
        assertEquals("4", ScreenUtils.format(UnitType.ACCURACY, 4.4));
        ScreenUtils.setHighPrecision(false);
    }

    @Test
    public void distancesSwitchBetweenTheSmallAndTheLargeUnitAndKeepTheirPrecision() {
        ScreenUtils.setUnit(UnitType.DISTANCE, "2");
        assertEquals("ft", ScreenUtils.setUnitSystem(true));
        assertEquals("mi", ScreenUtils.setUnitSystem(false));
        // 1609.344 m is one mile; with the small unit, 1000 m is 3280.84 ft.
        assertEquals(1.0, ScreenUtils.convert(UnitType.DISTANCE, 1609.344), 1e-6);
        // the small unit, whichever is shown
        assertEquals(328.08399, ScreenUtils.toDistanceUnit(100), 1e-6);
        assertEquals("ft", ScreenUtils.setUnitSystem(true));
        assertEquals(3280.8399, ScreenUtils.convert(UnitType.DISTANCE, 1000), 1e-6);

        assertEquals("m", ScreenUtils.setUnit(UnitType.DISTANCE, "1"));
        assertEquals("km", ScreenUtils.setUnitSystem(false));
        assertEquals(1.2345, ScreenUtils.convert(UnitType.DISTANCE, 1234.5), 1e-9);
        assertEquals("yd", ScreenUtils.setUnit(UnitType.DISTANCE, "3"));
        assertEquals("nmi", ScreenUtils.setUnit(UnitType.ACCURACY, "4"));
        assertEquals(1.0, ScreenUtils.convert(UnitType.ACCURACY, 1852), 1e-3);
        ScreenUtils.setUnitSystem(true);
    }
}
