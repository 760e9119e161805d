/*
 * Wraps a mutable java.util.Date for scripts. It offers epoch-millisecond get and set, ISO UTC
 * text through JavaTypesScriptBindings.formatInternal, and after, before and equals comparisons.
 * The wrapper holds the very Date it was given and returns it from unwrap, so setTime changes are
 * seen by every holder of that Date. after and before accept another ScriptDate or a raw Date
 * through ArgumentUnwrapper, while equals and hashCode both rest on the millisecond value.
 */
package kd.ai.mindstack.script.bindings;

import java.util.Date;
import java.util.Objects;

import kd.ai.mindstack.script.export.ScriptMethodExport;

/**
 * Script wrapper for {@link Date} objects.
 * <p>
 * This wrapper provides native JavaScript methods for date operations
 * with proper method export.
 */
public class ScriptDate implements Unwrappable<Date> {

    private final Date date;

    public ScriptDate(Date date) {
        // Null is rejected up front so every method can use date without checks.
        this.date = Objects.requireNonNull(date, "Date cannot be null");
    }

    /**
     * Get the time value in milliseconds since January 1, 1970 UTC.
     *
     * @return milliseconds since epoch
     */
    @ScriptMethodExport
    public long getTime() {
        return date.getTime();
    }

    /**
     * Set the time value in milliseconds since January 1, 1970 UTC.
     * <p>
     * Note: This method modifies the underlying Date object in place
     * and returns nothing.
     * To create a new date, use {@code JavaTypes.date(newTimeValue)} instead.
     *
     * <p>TypeScript Usage Example:</p>
     * <pre>
     * let date = JavaTypes.date();
     * date.setTime(date.getTime() + 86400000); // Add one day (modifies in place)
     * let newDate = JavaTypes.date(date.getTime()); // Create new date object
     * </pre>
     *
     * @param time milliseconds since epoch
     */
    @ScriptMethodExport
    public void setTime(long time) {
        // This changes the shared Date, so later equals and hashCode results change along with it.
        date.setTime(time);
    }

    /**
     * Get ISO 8601 formatted string.
     * <p>
     * The format is: yyyy-MM-dd'T'HH:mm:ss.SSS'Z' (with milliseconds).
     *
     * @return ISO 8601 formatted date string
     */
    @ScriptMethodExport
    public String toISOString() {
        // The output is always UTC with a literal Z, whatever the JVM default zone is.
        return JavaTypesScriptBindings.formatInternal(date);
    }

    /**
     * Compare this date with another for equality.
     *
     * @param other the other date
     * @return true if the dates represent the same time value
     */
    @Override
    @ScriptMethodExport
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Only another ScriptDate can be equal; a raw Date with the same time gives false, unlike
        // after and before, which accept it.
        if (other instanceof ScriptDate) {
            // Equality is by millisecond value, e.g. two wrappers built from date(1000) are equal
            // although they hold different Date objects.
            return this.date.getTime() == ((ScriptDate) other).date.getTime();
        }
        return false;
    }

    /**
     * Check if this date is after the given date.
     *
     * @param other the other date (ScriptDate or Date)
     * @return true if this date is after the other date
     * @throws IllegalArgumentException if other is null
     */
    @ScriptMethodExport
    public boolean after(Object other) {
        // A ScriptDate is unwrapped to its Date and a raw Date passes through; any other type
        // fails with ClassCastException at this assignment.
        Date otherDate = ArgumentUnwrapper.unwrapNullable(other);
        if (otherDate == null) {
            throw new IllegalArgumentException("Date cannot be null");
        }
        // Strictly later, so equal times give false here and in before.
        return this.date.after(otherDate);
    }

    /**
     * Check if this date is before the given date.
     *
     * @param other the other date (ScriptDate or Date)
     * @return true if this date is before the other date
     * @throws IllegalArgumentException if other is null
     */
    @ScriptMethodExport
    public boolean before(Object other) {
        Date otherDate = ArgumentUnwrapper.unwrapNullable(other);
        if (otherDate == null) {
            throw new IllegalArgumentException("Date cannot be null");
        }
        return this.date.before(otherDate);
    }

    @Override
    @ScriptMethodExport
    public Date unwrap() {
        // The same instance is returned each time, so changes made to it by Java code show through
        // this wrapper too.
        return date;
    }

    @Override
    public String toString() {
        return toISOString();
    }

    @Override
    public int hashCode() {
        // Date.hashCode is derived from getTime, matching equals, which compares getTime.
        return date.hashCode();
    }
}
