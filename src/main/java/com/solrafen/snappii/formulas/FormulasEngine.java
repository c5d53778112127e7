/*
 * Evaluates formula expressions with an ANTLR lexer and parser, and provides public static helpers
 * for numbers, dates, strings, distances and typed literals. executeExpression replaces user,
 * device and subscription tags, wraps the text in a function chosen by the result type, and then
 * either returns a memoized result from a shared static map or parses it through
 * getExpressionResultString. The valueToString overloads turn control or field values into quoted,
 * typed literals such as NUMBER{"..."}, DATE{"..."} or STRING{"..."}. The cache and the random
 * generator are static and shared by every caller. Cached entries stay until clearCache empties
 * the map.
 */
package com.solrafen.snappii.formulas;

import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.DrawingInput;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.PhotoInput;
import com.solrafen.snappii.config.controls.RadioGroup;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.formulas.parser.FormulaLexer;
import com.solrafen.snappii.formulas.parser.FormulaParser;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.DistanceUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SBooleanValue;
import com.solrafen.snappii.values.SCalendarValue;
import com.solrafen.snappii.values.SCodeValue;
import com.solrafen.snappii.values.SNumericValue;
import com.solrafen.snappii.values.SValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.BailErrorStrategy;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.atn.PredictionMode;
import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class FormulasEngine {

    private static final String TAG = FormulasEngine.class.getSimpleName();

    /**
     * Patterns used only by the stringTo*WithDefaultFormat parsers. They are single-digit
     * tolerant, so "3/7/2024" and "03/07/2024" both match DATE_FORMAT_FOR_FORMULAS.
     */
    private static String DATE_FORMAT_FOR_FORMULAS = "M/d/yyyy";
    private static String DATE_TIME_FORMAT_FOR_FORMULAS = "M/d/yyyy h:m a";
    private static String TIME_FORMAT_FOR_FORMULAS = "h:m a";

    /**
     * Caps the fraction digits for divisions that cannot be exact and for numberToString output,
     * so 1/3 becomes 0.333333.
     */
    public static final int MAX_FRACION_NUMBERS_FOR_PERIODIC_NUMBERS = 6;

    /**
     * Maps the wrapped expression plus the type name to its result string. Only put and clear
     * change it, so entries never expire on their own.
     */
    private static HashMap<String, String> cache = new HashMap<String, String>();

    /**
     * Matches one angle-bracketed token with no nested brackets; in "<a><b>" it finds "a" and "b"
     * separately, and group 1 holds the inner text.
     */
    public static final Pattern variablesPattern = Pattern.compile("<([^<>]*)>");

    /**
     * US symbols keep '.' as the decimal separator whatever the device locale. This matters
     * because the same instance both parses values in prepareNumberToEvaluate and formats them in
     * numberToString.
     */
    public static final DecimalFormat numberFieldValueFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.US);

    static {
        // Without grouping, 12345.5 formats as "12345.5" rather than "12,345.5", which the parser
        // could not read back as one number.
        numberFieldValueFormat.setGroupingUsed(false);
        numberFieldValueFormat.setMaximumFractionDigits(MAX_FRACION_NUMBERS_FOR_PERIODIC_NUMBERS);
        numberFieldValueFormat.setMinimumFractionDigits(0);
    }

    /**
     * Shared by every rand call. Because it is seeded from the clock, sequences differ between
     * runs, which is why expressions containing RAND are kept out of the cache.
     */
    private static Random randomGenerator = new Random(System.currentTimeMillis());


    /**
     * Returns the formula result as a string, or null if any step throws, since every exception is
     * logged and swallowed here. For TEXT and other unlisted types the expression is parsed as is,
     * without a wrapping function.
     */
    public static String executeExpression(String expression, DataType formulaType) {
        String result = null;
        try {
            // Tags must be replaced before the cache key is built, so that the same formula for
            // different users or devices yields different keys.
            expression = UserLoginInfo.replaceUserTags(expression, SnappiiApplication.getInstance().getUserInfo(), true);

            expression = Utils.replaceDeviceTags(expression, true);
            expression = Utils.replaceSubscriptionTags(expression, true);

            switch (formulaType) {
                case NUMBER:
                case CURRENCY:
                    expression = "IN_TEXT(" + expression + ")";
                    break;
                case DATE:
                    expression = "GET_DATE(" + expression + ")";
                    break;
                case TIME:
                    expression = "GET_TIME(" + expression + ")";
                    break;
                case DATETIME:
                    expression = "DATE_OPERATION(" + expression + ")";
                    break;
                case BOOLEAN:
                    expression = "BOOLEAN_OPERATION(" + expression + ")";
                    break;
            }

            // The type name is appended because the wrapped text already differs by type; it
            // keeps, for example, NUMBER and CURRENCY entries apart, since both use the same
            // IN_TEXT wrapper.
            String key = expression + formulaType.name();
            boolean isCacheAllowed = isCacheAllowed(key);

            // A stored null still passes containsKey, but it leaves result null, so the expression
            // is simply parsed again.
            if (isCacheAllowed && cache.containsKey(key)) {
                result = cache.get(key);
            }

            if (result == null) {
                result = getExpressionResultString(expression);
                // Only fresh results are unescaped. The cache stores the already unescaped string,
                // so a cached hit must not be unescaped a second time.
                result = StringEscapeUtils.unescapeEcmaScript(result);
            } else {
                Log.v(TAG, "From cache: " + expression + " = " + result);
            }

            if (isCacheAllowed) {
                cache.put(key, result);
            }
        } catch (Exception exc) {
            Log.e(TAG, " on executeExpression: " + expression + "   " + exc.getClass().getSimpleName(), exc);
        }
        return result;
    }


    private static boolean isCacheAllowed(String expression) {
        // This is a plain substring test on the whole key, so any text containing "NOW", "RAND" or
        // "IS_ONLINE", including a quoted literal such as "KNOWN", turns caching off for that
        // expression.
        return cache != null && !expression.contains("NOW") && !expression.contains("RAND") && !expression.contains("IS_ONLINE");
    }

    /**
     * Parses the expression and returns the string stored in the formula context's result field.
     * Since no parse tree is built, that field is the only output. Charset and IO errors surface
     * as IOException.
     */
    public static String getExpressionResultString(String expression) throws IOException {
        ByteArrayInputStream expressionStream = new ByteArrayInputStream(expression.getBytes("UTF-8"));
        FormulaLexer lex = new FormulaLexer(new ANTLRInputStream(expressionStream));
        CommonTokenStream tokens = new CommonTokenStream(lex);
        FormulaParser parser = new FormulaParser(tokens);

        //SLL is faster, but may have issues, so try SLL at first, than fall back to LL if there are issues
        parser.setBuildParseTree(false);
        parser.getInterpreter().setPredictionMode(PredictionMode.SLL);
        // With the bail strategy the first syntax error throws ParseCancellationException instead
        // of being reported and recovered. That exception is the signal for the LL retry below.
        parser.setErrorHandler(new BailErrorStrategy());

        FormulaParser.FormulaContext formulaCtx;
        try {
            formulaCtx = parser.formula();
        } catch (ParseCancellationException ex) {
            // The token stream and parser must both be rewound, otherwise the second attempt would
            // start where SLL stopped. The bail handler stays in place, so an LL failure
            // propagates to executeExpression.
            tokens.reset(); // rewind input stream
            parser.reset();
            parser.getInterpreter().setPredictionMode(PredictionMode.LL);
            formulaCtx = parser.formula();
        }
        return formulaCtx.result;
    }

    /**
     * Takes two "a,b" strings, optionally wrapped in double quotes, and measures between them. A
     * string without a comma fails on index 1, and an unparseable part gives a null BigDecimal.
     * Either exception reaches the caller.
     */
    public static Double getDistance(String locStr1, String locStr2) {
        String locStr1Trim = trimString(locStr1);
        String locStr2Trim = trimString(locStr2);

        String[] loc1 = locStr1Trim.split(",");
        String[] loc2 = locStr2Trim.split(",");
        // The first component goes in as lg and the second as ln. The double overload then passes
        // ln as lat and lg as lon to distanceInSettingsUnit.
        BigDecimal lg1 = stringToDecimal(loc1[0]);
        BigDecimal ln1 = stringToDecimal(loc1[1]);
        BigDecimal lg2 = stringToDecimal(loc2[0]);
        BigDecimal ln2 = stringToDecimal(loc2[1]);
        return getDistance(lg1.doubleValue(), ln1.doubleValue(), lg2.doubleValue(), ln2.doubleValue());
    }

    public static String trimString(String str) {
        // Removes exactly one pair of enclosing quotes, so "\"\"x\"\"" becomes "\"x\"". A lone
        // quote character passes both ends tests but keeps its length of 1 and is returned
        // unchanged.
        if (str.startsWith("\"") && str.endsWith("\"") && str.length() >= 2) {
            str = str.substring(1, str.length() - 1);
        }
        return str;
    }

    public static Double getDistance(double lg1, double ln1, double lg2, double ln2) {
        return distanceInSettingsUnit(ln1, lg1, ln2, lg2);
    }

    /**
     * Returns null instead of throwing for null, empty or non-numeric input; a null input fails
     * inside trimString and is caught here. Surrounding quotes and whitespace are dropped, so "\"
     * 2.50 \"" gives 2.50 with scale 2.
     */
    public static BigDecimal stringToDecimal(String s) {
        BigDecimal d = null;
        try {
            String str = trimString(s);
            if (!StringUtils.isEmpty(str)) {
                d = new BigDecimal(str.trim());
            }
        } catch (Exception exc) {
            //parsed value == null
        }
        return d;
    }

    public static String decimalToString(BigDecimal d) {
        // Drops trailing zeros and avoids exponent notation, so 1.200 gives "1.2" and 1E+3 gives
        // "1000".
        return d.stripTrailingZeros().toPlainString();
    }

    /**
     * Returns null when either point is exactly 0,0, treating it as having no location. Otherwise
     * the calcDistance result is returned unchanged when the settings unit is "Kilometers" and
     * converted with km2mi for any other value.
     */
    private static Double distanceInSettingsUnit(Double lat1, Double lon1, Double lat2, Double lon2) {
        if ((lat1 == 0.0 && lon1 == 0.0) || (lat2 == 0.0 && lon2 == 0.0)) {
            return null;
        }
        double distance = DistanceUtils.calcDistance(lon1, lat1, lon2, lat2);
        return "Kilometers".equals(SnappiiApplication.getInstance().getDistanceUnits())
                ? distance
                : DistanceUtils.km2mi(distance);
    }

    /**
     * Any null or unparseable component makes doubleValue throw, and the catch turns that into a
     * null distance.
     */
    public static Double getDistance(String lg1, String ln1, String lg2, String ln2) {
        Double distance = null;
        try {
            distance = distanceInSettingsUnit(stringToDecimal(ln1).doubleValue(),
                    stringToDecimal(lg1).doubleValue(),
                    stringToDecimal(ln2).doubleValue(),
                    stringToDecimal(lg2).doubleValue());
        } catch (Exception exc) {
        }

        return distance;
    }

    public static String formatToDate(Date date) {
        return formatDate(date, DateTimeUtils.getDateFormat());
    }

    /**
     * A null date gives an empty string rather than an exception. A new SimpleDateFormat is built
     * on each call with the default locale.
     */
    public static String formatDate(Date date, String format) {
        String result = "";
        if (date != null) {
            SimpleDateFormat format1 = new SimpleDateFormat(format);
            result = format1.format(date);
        }
        return result;
    }

    public static String formatToTime(Date date) {
        return formatDate(date, DateTimeUtils.getTimeFormat());
    }

    public static String dateToString(Date date) {
        if (date == null) {
            return "";
        }
        return formatDate(date, DateTimeUtils.getDateTimeFormat());
    }

    public static String formatToCurrency(BigDecimal value) {
        return Utils.getCurrencyFromBigDecimal(value);
    }

    public static Date stringToDateWithDefaultFormat(String dateString) {
        return DateTimeUtils.localStringToDateWithFormat(dateString, DATE_FORMAT_FOR_FORMULAS);
    }

    public static Date stringToDateTimeWithDefaultFormat(String dateString) {
        return DateTimeUtils.localStringToDateWithFormat(dateString, DATE_TIME_FORMAT_FOR_FORMULAS);
    }

    public static Date stringToTimeWithDefaultFormat(String dateString) {
        return DateTimeUtils.localStringToDateWithFormat(dateString, TIME_FORMAT_FOR_FORMULAS);
    }

    /**
     * Remainder takes the sign of d1, then FLOOR drops the fraction. So 7.5 mod 2 is 1.5, which
     * becomes 1, while -7.5 mod 2 is -1.5, which becomes -2.
     */
    public static BigDecimal mod(BigDecimal d1, BigDecimal d2) {
        return d1.remainder(d2).setScale(0, RoundingMode.FLOOR);
    }

    /**
     * The result scale follows the operands. 1.0/3 has scale 1 and gives 0.3, 1.00/8 gives 0.13
     * with HALF_UP, and integer operands give an exact result or up to six digits.
     */
    public static BigDecimal divide(BigDecimal d1, BigDecimal d2) {
        BigDecimal result = BigDecimal.ZERO;
        int scale = Math.max(d1.scale(), d2.scale());
        if (scale > 0) {
            result = d1.divide(d2, scale, RoundingMode.HALF_UP);
        } else {
            // equals is scale-sensitive, but a zero that slips past it, such as one with a
            // negative scale, still makes divide throw ArithmeticException.
            if (d2.equals(BigDecimal.ZERO)) {
                throw new ArithmeticException();
            }
            // exact result if possible, otherwise 6 fraction digits
            try {
                // With integer operands, 1/4 divides exactly to 0.25. For 1/3 this step throws,
                // and the catch gives 0.333333.
                result = d1.divide(d2, BigDecimal.ROUND_UNNECESSARY);
            } catch (ArithmeticException exc) {
                result = d1.divide(d2, MAX_FRACION_NUMBERS_FOR_PERIODIC_NUMBERS,
                        RoundingMode.HALF_UP);
            }
        }
        return result;
    }

    /**
     * Parse failures are logged and give null, so callers must handle a null Date.
     */
    public static Date stringToDate(String s) {
        Date d = null;
        try {
            d = DateTimeUtils.parseUTCStringDateForFormulas(s);
        } catch (ParseException e) {
            Log.e(TAG, e.toString());
        }

        if (d == null) {
            Log.v(TAG, "Error parsing for date: " + s);
        }

        return d;
    }


    /**
     * Returns the whole calendar days from date2 to date1, positive when date1 is later, or null
     * if either date is null. For example, 10 March 18:00 against 8 March 09:00 gives 2.0.
     */
    public static Double inDays(Date date1, Date date2) {
        Double result = null;
        if (date1 != null && date2 != null) {
            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTime(date1);
            calendar1.set(Calendar.HOUR_OF_DAY, 0);
            calendar1.set(Calendar.MINUTE, 0);
            // Milliseconds are not cleared here. The sub-second leftover and 23- or 25-hour DST
            // days are absorbed by the rounding below.
            calendar1.set(Calendar.SECOND, 0);

            Calendar calendar2 = Calendar.getInstance();
            calendar2.setTime(date2);
            calendar2.set(Calendar.HOUR_OF_DAY, 0);
            calendar2.set(Calendar.MINUTE, 0);
            calendar2.set(Calendar.SECOND, 0);

            long diff = calendar1.getTimeInMillis() - calendar2.getTimeInMillis();
            // milliseconds per day
            long days = Math.round(diff / 8.64E07);
            result = (double) days;
        }
        return result;
    }

    public static BigDecimal dateDiff(Date start, Date end) {
        // Returns start minus end in seconds. Integer division truncates toward zero, so a 1500 ms
        // gap gives 1 and -1500 ms gives -1.
        return start != null && end != null ?
                BigDecimal.valueOf((start.getTime() - end.getTime()) / 1000)
                : null;
    }

    /**
     * Whole values drop the ".0", so 5.0 gives "5". Other values go through the shared US format,
     * so 2.5 gives "2.5" and 1/3 gives "0.333333" because DecimalFormat rounds half-even to six
     * digits.
     */
    public static String numberToString(Double d) {
        return d == null ? "" :
                d % 1 == 0 ?
                        Long.toString(d.longValue()) :
                        numberFieldValueFormat.format(d);
    }

    /**
     * Clamps the end to the string length, so ("abc", 1, 10) gives "bc" and a start at or past the
     * end gives "". Negative indexes or from > to still throw.
     */
    public static String substring(String str, int from, int to) {
        int len = str.length();
        return from >= len ? "" :
                to > len ? str.substring(from, len) : str.substring(from, to);
    }

    public static String substring(String str, int from) {
        int len = str.length();
        return from >= len ? "" : str.substring(from);
    }

    public static void log(Object... objects) {
    }

    /**
     * Only "==" and "!=" are recognised; any other operator yields false. s1 must be non-null.
     */
    public static boolean compareStrings(String s1, String s2, String op) {
        boolean res = false;
        if (op.equals("==")) {
            res = s1.equals(s2);
        } else if (op.equals("!=")) {
            res = !s1.equals(s2);
        }
        return res;
    }

    public static boolean stringEqualsIgnoreCase(String s1, String s2) {
        return StringUtils.equalsIgnoreCase(s1, s2);
    }

    /**
     * Finds the value's data type from the control class. Controls not listed here fall back to
     * TEXT, which produces a STRING literal.
     */
    public static String valueToString(SnappiiButton field, SValue value) {
        DataType fldType;
        if (field instanceof TextInput) {
            TextInput ctl = (TextInput) field;
            fldType = ctl.getDataType();
        } else if (field instanceof RadioGroup) {
            RadioGroup ctl = (RadioGroup) field;
            fldType = ctl.getDataType();
        } else if (field instanceof CalculatedField) {
            CalculatedField ctl = (CalculatedField) field;
            fldType = ctl.getFieldType();
        } else if (field instanceof DatetimeInput) {
            DatetimeInput ctl = (DatetimeInput) field;
            fldType = ctl.getFormat();
        } else {
            fldType = DataType.TEXT;
        }

        return valueToString(fldType, value);
    }


    /**
     * Builds the typed literal from the value's text. For example, text He said "hi" gives
     * STRING{"He said \"hi\""}, and an empty value gives NUMBER{""} or the like. value must not be
     * null because isEmpty is called on it.
     */
    public static String valueToString(DataType type, SValue value) {
        String fieldExpressionPattern;
        switch (type) {
            case NUMBER:
            case CURRENCY:
                fieldExpressionPattern = "NUMBER{%s}";
                break;
            case DATE:
            case TIME:
            case DATETIME:
                fieldExpressionPattern = "DATE{%s}";
                break;
            default:
                fieldExpressionPattern = "STRING{%s}";
        }

        String valueStr = "";
        if (!value.isEmpty()) {
            if (value instanceof SCalendarValue) {
                SCalendarValue scv = (SCalendarValue) value;
                // Calendar values are converted to a UTC string for the given type. A value whose
                // calendar is missing becomes "".
                valueStr = scv.getCalendar() != null
                        ? DateTimeUtils.formatLocalDateTimeToUTC(type, scv.getCalendar().getTime())
                        : "";
            } else {
                if (value instanceof SBooleanValue) {
                    SBooleanValue bv = (SBooleanValue) value;
                    // Booleans become "true" or "false", and code values use their text value
                    // instead of toString.
                    valueStr = String.valueOf(bv.asBoolean());
                } else if (value instanceof SNumericValue) {
                    valueStr = value.toString();
                } else if (value instanceof SCodeValue) {
                    valueStr = value.getTextValue();
                } else {
                    valueStr = value.toString();
                }
            }
        }
        valueStr = escapeString(valueStr);
        String expression = String.format(fieldExpressionPattern, "\"" + valueStr + "\"");
        return expression;
    }

    /**
     * Unlike the typed overload, this variant never escapes the value. A blank number becomes
     * NUMBER{"null"}, a location is returned as a bare quoted string with no wrapper, and an
     * unlisted control gives "".
     */
    public static String valueToString_OLD(SnappiiButton field, SValue sValue) {
        String fieldExpressionPattern = "";
        if (field instanceof TextInput) {
            TextInput ctl = (TextInput) field;
            String value = sValue.isEmpty() ? "" : sValue.toString();
            switch (ctl.getDataType()) {
                case NUMBER:
                    if (StringUtils.isNotBlank(value)) {
                        fieldExpressionPattern = "NUMBER{" + prepareNumberToEvaluate(value) + "}";
                    } else {
                        fieldExpressionPattern = "NUMBER{\"null\"}";
                    }
                    break;
                default:
                    fieldExpressionPattern = "STRING{" + prepareStringToEvaluate(value) + "}";
            }

        } else if (field instanceof DatetimeInput) {
            DatetimeInput ctl = (DatetimeInput) field;
            // The cast and getCalendar assume the date control always holds an SCalendarValue with
            // a calendar; otherwise this throws.
            SCalendarValue svalue = (SCalendarValue) sValue;

            String dateTimeAsString = DateTimeUtils.formatLocalDateTimeToUTC(ctl.getFormat(), svalue.getCalendar().getTime());

            fieldExpressionPattern = "DATE{" + prepareStringToEvaluate(dateTimeAsString) + "}";

        } else if (field instanceof MultipleChoiceList) {
            MultipleChoiceList ctl = (MultipleChoiceList) field;
            String value = sValue.toString();

            fieldExpressionPattern = "STRING{" + prepareStringToEvaluate(value) + "}";

        } else if (field instanceof CalculatedField) {
            CalculatedField ctl = (CalculatedField) field;
            String value = sValue.isEmpty() ? "" : sValue.toString();
            switch (ctl.getFieldType()) {
                case NUMBER:
                    if (StringUtils.isNotBlank(value)) {
                        fieldExpressionPattern = "NUMBER{" + prepareNumberToEvaluate(value) + "}";
                    } else {
                        fieldExpressionPattern = "NUMBER{\"null\"}";
                    }
                    break;
                case DATE:
                case TIME:
                case DATETIME:
                    if (sValue instanceof SCalendarValue) {
                        SCalendarValue svalue = (SCalendarValue) sValue;
                        if (svalue != null && svalue.getCalendar() != null) {
                            value = DateTimeUtils.formatLocalDateTimeToUTC(ctl.getFieldType(), svalue.getCalendar().getTime());
                        }
                    }
                    fieldExpressionPattern = "DATE{" + prepareStringToEvaluate(value) + "}";
                    break;
                default:
                    fieldExpressionPattern = "STRING{" + prepareStringToEvaluate(value) + "}";
            }

        } else if (field instanceof BooleanInput) {
            SBooleanValue sbv = (SBooleanValue) sValue;
            String value = String.valueOf(sbv.asBoolean());
            fieldExpressionPattern = "STRING{" + prepareStringToEvaluate(value) + "}";
        } else if (field instanceof LocationInput) {
            LocationInput ctl = (LocationInput) field;
            fieldExpressionPattern = prepareStringToEvaluate(sValue.toString());

        } else if (field instanceof CodeInput) {
            String value = sValue.getTextValue();
            fieldExpressionPattern = "STRING{" + prepareStringToEvaluate(value) + "}";

        } else if (field instanceof PhotoInput) {
            PhotoInput ctl = (PhotoInput) field;
            String value = sValue.toString();
            fieldExpressionPattern = "STRING{" + prepareStringToEvaluate(value) + "}";

        } else if (field instanceof DrawingInput) {
            DrawingInput ctl = (DrawingInput) field;
            String value = sValue.toString();
            fieldExpressionPattern = "STRING{" + prepareStringToEvaluate(value) + "}";

        }

        return fieldExpressionPattern;
    }

    /**
     * Normalises a number through the US format and Double.toString, so "12.50" gives "\"12.5\"",
     * and values of 10^7 or more come out in exponent form such as 1.0E7. parse reads only a
     * leading number, so "12abc" gives 12. A failed parse gives "", which leaves the braces empty.
     */
    private static String prepareNumberToEvaluate(String value) {
        String val = "";
        try {
            Number number = numberFieldValueFormat.parse(value);
            val = prepareStringToEvaluate(Double.toString(number.doubleValue()));
        } catch (ParseException e) {
        }
        return val;
    }

    /**
     * Null or empty input gives a pair of empty quotes. Other input is quoted as is, without
     * escaping.
     */
    private static String prepareStringToEvaluate(String value) {
        String str = "\"\"";
        if (StringUtils.isNotEmpty(value)) {
            str = "\"" + value + "\"";
        }
        return str;
    }

    /**
     * Maps the database field type string to a literal. Numbers are normalised but not escaped,
     * dates and the text-like types are escaped, location gets no wrapper, and any unlisted type
     * yields "".
     */
    public static String valueToString(DataField field, SValue value) {
        String fieldExpressionPattern = "";
        String fieldType = field.getFieldType();
        if ("numeric".equals(fieldType)) {
            String valueStr = value != null && !value.isEmpty() ? value.toString() : "";
            if (StringUtils.isNotBlank(valueStr)) {
                fieldExpressionPattern = "NUMBER{" + prepareNumberToEvaluate(valueStr) + "}";
            } else {
                fieldExpressionPattern = "NUMBER{\"null\"}";
            }

        } else if (ArrayUtils.contains(new String[]{"time", "date", "datetime"}, fieldType)) {
            String valueStr;
            if (value instanceof SCalendarValue) {
                SCalendarValue scv = (SCalendarValue) value;
                if (scv.getCalendar() != null) {
                    // The field type string is passed here, whereas the control overload passes a
                    // DataType.
                    valueStr = DateTimeUtils.formatLocalDateTimeToUTC(fieldType, scv.getCalendar().getTime());
                } else {
                    valueStr = "";
                }
            } else {
                valueStr = value != null ? value.toString() : "";
            }

            valueStr = escapeString(valueStr);

            fieldExpressionPattern = "DATE{" + prepareStringToEvaluate(valueStr) + "}";

        } else if ("location".equals(fieldType)) {
            String valueStr = value != null ? value.toString() : "";

            fieldExpressionPattern = prepareStringToEvaluate(valueStr);
        } else if (ArrayUtils.contains(new String[]{"image", "boolean", "text", "address", "audio", "video"}, fieldType)) {
            String valueStr = value != null ? value.toString() : "";
            valueStr = escapeString(valueStr);
            fieldExpressionPattern = "STRING{" + prepareStringToEvaluate(valueStr) + "}";
        }

        return fieldExpressionPattern;
    }

    public static BigDecimal round(BigDecimal value, String count) {
        // A non-numeric count throws NumberFormatException to the caller.
        return round(value, Integer.parseInt(count));
    }

    public static BigDecimal round(BigDecimal value, int count) {
        // Uses HALF_UP, so 2.345 with count 2 gives 2.35. A negative count rounds to tens and
        // higher, so 1234.5 with count -2 is worth 1200.
        return value != null ? value.setScale(count, RoundingMode.HALF_UP) : null;
    }

    public static BigDecimal floor(BigDecimal value) {
        // FLOOR goes toward negative infinity, so -1.5 gives -2 and 1.5 gives 1.
        return value != null ? value.setScale(0, RoundingMode.FLOOR) : null;
    }

    public static double rand(double seed) {
        // Returns a value in the range from 0 up to, but not including, seed.
        return randomGenerator.nextDouble() * seed;
    }

    public static void clearCache() {
        cache.clear();
    }

    public static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s);
    }

    public static boolean isEmpty(Date d) {
        return d == null;
    }

    public static boolean isEmpty(BigDecimal d) {
        return d == null;
    }

    public static boolean isOnline() {
        return Utils.isConnected();
    }

    /**
     * Calendar months count from zero, so one is added and January gives 1. Other parts are
     * returned as Calendar reports them, apart from the weekday remap below.
     */
    public static double extractDatePart(Date date, int datePart) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        double result = (double) (datePart == Calendar.MONTH ? calendar.get(datePart) + 1 : calendar.get(datePart));

        // Calendar numbers Sunday as 1 through Saturday as 7. This shifts to Monday as 1 through
        // Sunday as 7, so Calendar.SATURDAY, which is 7, stands in for Sunday.
        if (datePart == Calendar.DAY_OF_WEEK) {
            if (result == Calendar.SUNDAY) {
                result = Calendar.SATURDAY;
            } else {
                result = result - 1;
            }
        }

        return result;
    }

    /**
     * Backslashes must be doubled before quotes are escaped, otherwise the backslash added for a
     * quote would be doubled too. With this order, a"b\ becomes a\"b\\.
     */
    private static String escapeString(String str) {
        // Backslashes and double quotes are escaped.
        return str.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
