/*
 * Snowflake ids: 41 bits of milliseconds since a fixed epoch, 5 bits datacenter, 5 bits worker
 * and a 12-bit sequence within the millisecond. Thread-safe; ids are positive, unique and
 * increasing within one generator. A clock that steps back keeps using the last timestamp.
 */
package kd.ai.mindstack.utils;

public class SnowflakeIdGenerator {

    private static final long EPOCH = 1704067200000L; // 2024-01-01T00:00:00Z
    private static final long WORKER_BITS = 5L;
    private static final long DATACENTER_BITS = 5L;
    private static final long SEQUENCE_BITS = 12L;
    private static final long MAX_ID = 31L;
    private static final long SEQUENCE_MASK = 4095L;

    private final long workerId;
    private final long datacenterId;
    private long lastTimestamp = -1L;
    private long sequence = 0L;

    public SnowflakeIdGenerator(long workerId, long datacenterId) {
        Assert.isTrue(workerId >= 0 && workerId <= MAX_ID, "workerId must be between 0 and " + MAX_ID);
        Assert.isTrue(datacenterId >= 0 && datacenterId <= MAX_ID, "datacenterId must be between 0 and " + MAX_ID);
        this.workerId = workerId;
        this.datacenterId = datacenterId;
    }

    public synchronized long nextId() {
        long timestamp = Math.max(System.currentTimeMillis(), lastTimestamp);
        if (timestamp == lastTimestamp) {
            sequence = (sequence + 1) & SEQUENCE_MASK;
            if (sequence == 0) {
                // 本毫秒序列用完，等到下一毫秒
                while ((timestamp = System.currentTimeMillis()) <= lastTimestamp) {
                    Thread.onSpinWait();
                }
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        return ((timestamp - EPOCH) << (SEQUENCE_BITS + WORKER_BITS + DATACENTER_BITS))
                | (datacenterId << (SEQUENCE_BITS + WORKER_BITS))
                | (workerId << SEQUENCE_BITS)
                | sequence;
    }
}
