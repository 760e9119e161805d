/*
 * Issues process-wide ids from one shared SnowflakeIdGenerator built with 1L and 1L, returned
 * either as a long or as its decimal string.
 */
package kd.ai.mindstack.utils;

public final class IDUtil {

    private IDUtil() {
    }

    private static final SnowflakeIdGenerator idGenerator = new SnowflakeIdGenerator(1L, 1L);

    public static String stringId() {
        return String.valueOf(idGenerator.nextId());
    }

    public static long longId() {
        return idGenerator.nextId();
    }

}
