/*
 * Checks FormulasEngine.executeExpression against literal formulas, each paired with the DataType
 * that shapes its result. The formulas cover arithmetic, dates and times, booleans, text,
 * distance, and formulas the engine cannot parse. Results come back as strings, and a malformed
 * formula gives null rather than an exception.
 */
package com.solrafen.snappii.formulas;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.DataType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FormulasEngineTest {

    @Before
    public void setUp() {
        // The cache is static, so clearing it keeps results from other tests out; the DISTANCE
        // result below depends on the unit set here.
        FormulasEngine.clearCache();
        SnappiiApplication.getInstance().setDistanceUnits("Kilometers");
    }

    private static String eval(String formula, DataType type) {
        return FormulasEngine.executeExpression(formula, type);
    }

    @Test
    public void numbersAndCurrency() {
        // Multiplication binds first: 3.5 * 2 = 7, plus 2 gives 9, printed without a decimal part.
        assertEquals("9", eval("NUMBER{\"2\"} + NUMBER{\"3.5\"} * 2", DataType.NUMBER));
        assertEquals("2.5", eval("NUMBER{\"10\"} / NUMBER{\"4\"}", DataType.CURRENCY));
        assertEquals("1", eval("(NUMBER{\"8.5\"} - 1) % 2", DataType.NUMBER));
        // An empty number makes the whole sum empty instead of counting as 0.
        assertEquals("", eval("NUMBER{\"\"} + 1", DataType.NUMBER));
        assertEquals("2.35", eval("ROUND(NUMBER{\"2.345\"}, 2)", DataType.NUMBER));
    }

    @Test
    public void datesAndTimes() {
        assertEquals("9", eval("IN_DAYS(DATE{\"2024-03-10T00:00:00.0000000Z\"}, DATE{\"2024-03-01T00:00:00.0000000Z\"})", DataType.NUMBER));
        // Subtracting dates yields seconds: 11:00 minus 10:00 is 3600, and adding 3600 to a date
        // further down moves it one hour on.
        assertEquals("3600", eval("DATE{\"2024-03-01T11:00:00.0000000Z\"} - DATE{\"2024-03-01T10:00:00.0000000Z\"}", DataType.NUMBER));
        Date march = new GregorianCalendar(2024, Calendar.MARCH, 1).getTime();
        // Expected values come from the engine's own formatters, so these checks do not depend on
        // the output pattern.
        assertEquals(FormulasEngine.formatToDate(march), eval("DATE(\"3/1/2024\")", DataType.DATE));
        Date afternoon = new GregorianCalendar(1970, Calendar.JANUARY, 1, 14, 30).getTime();
        assertEquals(FormulasEngine.formatToTime(afternoon), eval("TIME(\"2:30 PM\")", DataType.TIME));
        Date later = new GregorianCalendar(2024, Calendar.MARCH, 1, 11, 0).getTime();
        assertEquals(FormulasEngine.dateToString(later), eval("DATE{\"2024-03-01T10:00:00.0000000Z\"} + 3600", DataType.DATETIME));
        assertEquals("3", eval("MONTH(DATE{\"2024-03-01T10:00:00.0000000Z\"})", DataType.NUMBER));
    }

    @Test
    public void booleansAndText() {
        assertEquals("true", eval("IF(NUMBER{\"5\"} > NUMBER{\"3\"}, \"yes\", \"no\") == \"yes\" && STRING{\"a\"} != STRING{\"b\"}", DataType.BOOLEAN));
        assertEquals("false", eval("!IS_EMPTY(NUMBER{\"\"})", DataType.BOOLEAN));
        assertEquals("Jane \"J\" Doe", eval("STRING{\"Jane\"} & \" \\\"J\\\" \" & STRING{\"Doe\"}", DataType.TEXT));
        // Starts at index 1 of "Jane"; the 10 running past the end of the four letters is cut
        // short, leaving "ane".
        assertEquals("ane", eval("SUBSTRING(STRING{\"Jane\"}, 1, 10)", DataType.TEXT));
    }

    @Test
    public void distanceBetweenTwoLocations() {
        assertEquals("111.04", eval("ROUND(DISTANCE(\"40.0,-75.0\", \"41.0,-75.0\"), 2)", DataType.NUMBER));
    }

    @Test
    public void malformedFormulaGivesNoResult() {
        assertNull(eval("NUMBER{\"1\"} +", DataType.NUMBER));
        assertNull(eval("NUMBER{\"1\"} # 2", DataType.NUMBER));
        assertNull(eval("<Unknown field> + 1", DataType.NUMBER));
    }
}
