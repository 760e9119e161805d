/*
 * Gives scripts date helpers under the JavaTypes namespace. These create ScriptDate wrappers from
 * the clock, from epoch milliseconds or by parsing text, and turn ScriptDate or Date values back
 * into strings. Two families exist: the ISO forms always read and write UTC with a literal Z,
 * while the local forms use the JVM default time zone. formatInternal is the shared UTC formatter
 * that ScriptDate.toISOString and toString call. Every method builds its own SimpleDateFormat, so
 * no formatter instance is shared between calls or threads.
 */
package kd.ai.mindstack.script.bindings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import kd.ai.mindstack.script.export.ScriptExport;
import kd.ai.mindstack.script.export.ScriptMethodExport;

/**
 * ScriptBindings for Java type wrappers.
 * <p>
 * This class provides static methods for creating and manipulating
 * Java type wrappers like ScriptDate.
 * <p>
 * Usage in JavaScript:
 * <pre>
 * var now = JavaTypes.date();
 * var same = JavaTypes.date(123456789);
 * var formatted = JavaTypes.formatDate(now);
 * var parsed = JavaTypes.parseDate("2024-01-15T10:30:00.000Z");
 * now.setTime(now.getTime() + 86400000);
 * </pre>
 */
@ScriptExport(namespace = "JavaTypes")
public class JavaTypesScriptBindings {

    /**
     * ISO 8601 date format for UTC (GMT+00:00).
     * Format: yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
     * Example: 2024-11-20T10:30:00.000Z
     */
    static final String ISO_8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Local datetime format (yyyy-MM-dd HH:mm:ss).
     * Used as fallback when milliseconds are not present.
     */
    static final String LOCAL_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Local datetime with milliseconds format (yyyy-MM-dd HH:mm:ss.SSS).
     * Used as primary format for local datetime parsing.
     */
    static final String LOCAL_DATETIME_MILLIS_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Local date only format (yyyy-MM-dd).
     * Used as fallback when time component is not present.
     */
    static final String LOCAL_DATE_ONLY_FORMAT = "yyyy-MM-dd";

    /**
     * Internal method to format a Date to ISO 8601 string.
     * This is a package-private method used by other binding classes.
     *
     * @param date the date to format
     * @return the formatted date string
     */
    static String formatInternal(Date date) {
        // The Z in the pattern is a quoted literal, so it is printed as the letter only; the real
        // zone comes from the next line.
        SimpleDateFormat sdf = new SimpleDateFormat(ISO_8601_FORMAT);
        // Forcing UTC makes the clock fields match the literal Z; without it they would be in the
        // JVM default zone while still ending in Z.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    /**
     * Create a ScriptDate with the current time.
     *
     * @return ScriptDate wrapping the current time
     */
    @ScriptMethodExport
    public static ScriptDate date() {
        // The current instant is captured at call time in a fresh Date, so setTime on the result
        // affects no other value.
        return new ScriptDate(new Date());
    }

    /**
     * Create a ScriptDate from milliseconds since epoch.
     *
     * @param millis milliseconds since January 1, 1970 UTC
     * @return ScriptDate wrapping the specified time
     */
    @ScriptMethodExport
    public static ScriptDate date(long millis) {
        // Any long is accepted, and negative values mean instants before the epoch; e.g. 86400000
        // gives exactly one day after it.
        return new ScriptDate(new Date(millis));
    }

    /**
     * Parse an ISO 8601 formatted date string into a ScriptDate.
     * <p>
     * Supported formats:
     * <ul>
     *   <li>yyyy-MM-dd'T'HH:mm:ss.SSS'Z' - Z suffix indicates UTC (recommended)</li>
     *   <li>yyyy-MM-dd'T'HH:mm:ss'Z' - milliseconds are added as .000 when missing</li>
     * </ul>
     * <p>
     * The recommended format includes millisecond precision: {@code 2024-11-20T10:30:00.000Z}
     *
     * @param dateString ISO 8601 formatted date string (only 'Z' suffix which equals 'UTC')
     * @return ScriptDate wrapping the parsed date
     * @throws IllegalArgumentException if the string is null, empty, or cannot be parsed
     */
    @ScriptMethodExport
    public static ScriptDate parseDate(String dateString) {
        // A string of only spaces passes this check and then fails in parsing instead.
        if (dateString == null || dateString.isEmpty()) {
            throw new IllegalArgumentException("Date string cannot be null or empty");
        }

        try {
            // A fresh formatter per call keeps parsing independent of concurrent calls.
            SimpleDateFormat sdf = new SimpleDateFormat(ISO_8601_FORMAT);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Handle missing milliseconds
            if (!dateString.contains(".")) {
                // Add .000 if missing
                int zIndex = dateString.lastIndexOf('Z');
                // Padding happens only when the text has no dot at all and contains a Z past index
                // 0. For example, ...T10:30:00Z becomes ...T10:30:00.000Z so that it fits the
                // millisecond pattern. Text without a Z is left unchanged.
                if (zIndex > 0) {
                    dateString = dateString.substring(0, zIndex) + ".000Z";
                }
            }

            // Because Z is quoted and the zone is UTC, the clock fields are read as UTC.
            // parse(String) only needs a matching prefix, so text after the Z does not by itself
            // cause a failure.
            return new ScriptDate(sdf.parse(dateString));
        } catch (ParseException e) {
            // The message carries the string as it was after padding, so it may show a .000Z that
            // the caller never typed.
            throw new IllegalArgumentException(
                "Invalid ISO 8601 date format: " + dateString, e);
        }
    }

    /**
     * Format a date to an ISO 8601 string.
     * <p>
     * The output format is: {@code yyyy-MM-dd'T'HH:mm:ss.SSS'Z'}
     * <p>
     * All dates are output in UTC timezone (Z suffix).
     * <p>
     * The input can be either a ScriptDate wrapper or a java.util.Date object.
     *
     * @param date the date to format (ScriptDate or java.util.Date)
     * @return ISO 8601 formatted date string with millisecond precision
     * @throws IllegalArgumentException if date is null or not a Date type
     */
    @ScriptMethodExport
    public static String formatDate(Object date) {
        // Null is rejected first so that the type dispatch below can call getClass on the
        // argument.
        if (date == null) {
            throw new IllegalArgumentException("Date cannot be null");
        }

        Date targetDate;
        // Only a ScriptDate or a java.util.Date is accepted. A script number or string ends in
        // IllegalArgumentException, so epoch milliseconds must first go through date(long).
        if (date instanceof ScriptDate) {
            targetDate = ((ScriptDate) date).unwrap();
        } else if (date instanceof Date) {
            targetDate = (Date) date;
        } else {
            throw new IllegalArgumentException(
                "Expected ScriptDate or java.util.Date, got: " + date.getClass().getName());
        }

        // The same UTC formatting as formatInternal, applied after the argument has been
        // unwrapped.
        SimpleDateFormat sdf = new SimpleDateFormat(ISO_8601_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(targetDate);
    }

    /**
     * Parse a local datetime string into a ScriptDate.
     * <p>
     * Supported formats (in order of priority):
     * <ol>
     *   <li>{@code yyyy-MM-dd HH:mm:ss.SSS} - with milliseconds</li>
     *   <li>{@code yyyy-MM-dd HH:mm:ss} - without milliseconds</li>
     *   <li>{@code yyyy-MM-dd} - date only</li>
     * </ol>
     * <p>
     * A 'T' separator after the date part is accepted and treated as a space.
     * The string is interpreted in the default timezone; use {@link #parseDate} for UTC strings.
     *
     * @param dateString local datetime string
     * @return ScriptDate representing the local datetime
     * @throws IllegalArgumentException if the string cannot be parsed
     */
    @ScriptMethodExport
    public static ScriptDate parseLocalDate(String dateString) {
        // Unlike parseDate, blank strings are rejected here because the trimmed text is tested.
        if (dateString == null || dateString.trim().isEmpty()) {
            throw new IllegalArgumentException("Date string cannot be null or empty");
        }

        // Remove ISO 8601 'T' if present
        dateString = dateString.trim();
        // Index 10 is the character right after the ten-character yyyy-MM-dd part. For example,
        // yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd HH:mm:ss, so one family of patterns covers both
        // separators. A T at any other position is left as it is.
        if (dateString.length() > 10 && dateString.charAt(10) == 'T') {
            // Replace T with space if it's at position 10 (after yyyy-MM-dd)
            dateString = dateString.substring(0, 10) + " " + dateString.substring(11);
        }

        try {
            // The pattern is chosen from the shape of the text before parsing, so a mismatch gives
            // one ParseException rather than each format being tried in turn.
            SimpleDateFormat sdf = determineLocalDateFormat(dateString);
            // The fields are read in the JVM default zone, so the same string gives different
            // instants on hosts with different default zones.
            sdf.setTimeZone(TimeZone.getDefault());
            return new ScriptDate(sdf.parse(dateString));
        } catch (ParseException e) {
            // The message lists every accepted shape, including the T form that the replacement
            // above turns into the space form.
            throw new IllegalArgumentException(
                "Invalid local date format: " + dateString +
                ". Supported formats: " + LOCAL_DATETIME_MILLIS_FORMAT +
                ", " + LOCAL_DATETIME_FORMAT +
                ", " + LOCAL_DATE_ONLY_FORMAT +
                ", yyyy-MM-ddTHH:mm:ss", e);
        }
    }

    /**
     * Format a date to a local datetime string in the default timezone.
     * <p>
     * The output format is: {@code yyyy-MM-dd HH:mm:ss.SSS}
     * <p>
     * The input can be either a ScriptDate wrapper or a java.util.Date object.
     *
     * @param date the date to format (ScriptDate or java.util.Date)
     * @return local datetime formatted string with millisecond precision
     * @throws IllegalArgumentException if date is null or not a Date type
     */
    @ScriptMethodExport
    public static String formatLocalDate(Object date) {
        // Same dispatch as formatDate: null, then ScriptDate, then Date, and anything else is
        // rejected.
        if (date == null) {
            throw new IllegalArgumentException("Date cannot be null");
        }

        Date targetDate;
        if (date instanceof ScriptDate) {
            targetDate = ((ScriptDate) date).unwrap();
        } else if (date instanceof Date) {
            targetDate = (Date) date;
        } else {
            throw new IllegalArgumentException(
                "Expected ScriptDate or java.util.Date, got: " + date.getClass().getName());
        }

        // Output always has milliseconds and is 23 characters long, which determineLocalDateFormat
        // maps back to the millisecond pattern, so formatLocalDate output can be fed to
        // parseLocalDate.
        SimpleDateFormat sdf = new SimpleDateFormat(LOCAL_DATETIME_MILLIS_FORMAT);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(targetDate);
    }

    /**
     * Determine the appropriate local date format based on the date string.
     *
     * @param dateString the date string to analyze
     * @return the appropriate SimpleDateFormat
     */
    private static SimpleDateFormat determineLocalDateFormat(String dateString) {
        // A dot together with a length of at least 21 selects the millisecond pattern. The full
        // yyyy-MM-dd HH:mm:ss.SSS form is 23 characters and the seconds form is 19, so e.g. a
        // 20-character string ending in a bare dot falls through to the seconds pattern.
        if (dateString.contains(".") && dateString.length() >= 21) {
            return new SimpleDateFormat(LOCAL_DATETIME_MILLIS_FORMAT);
        }
        // Any colon without qualifying milliseconds selects yyyy-MM-dd HH:mm:ss.
        if (dateString.contains(":")) {
            return new SimpleDateFormat(LOCAL_DATETIME_FORMAT);
        }
        // With neither a dot nor a colon the text is treated as a date only, which parses to local
        // midnight of that day.
        return new SimpleDateFormat(LOCAL_DATE_ONLY_FORMAT);
    }
}
