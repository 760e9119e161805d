/*
 * Thread-safe int counter backed by an AtomicInteger. The no-argument inc and dec return the value
 * before the change, while inc(step) and dec(step) return the value after it; e.g. from 5, inc()
 * returns 5 and a following inc(2) returns 8.
 */
package kd.ai.mindstack.utils;

import java.util.concurrent.atomic.AtomicInteger;

public final class Counter {

    private final AtomicInteger value;

    public Counter() {
        this(0);
    }

    public Counter(int value) {
        this.value = new AtomicInteger(value);
    }

    public int inc() {
        return value.getAndIncrement();
    }

    public int inc(int step) {
        return value.addAndGet(step);
    }

    public int dec() {
        return value.getAndDecrement();
    }

    public int dec(int step) {
        return value.addAndGet(-step);
    }

    public int get() {
        return value.get();
    }

    public void set(int value) {
        this.value.set(value);
    }

    public void reset() {
        value.set(0);
    }

    @Override
    public String toString() {
        return String.valueOf(value.get());
    }
}
