package kd.ai.mindstack.utils;

/**
 * Define an open options to store predefined extension fields
 *
 */
public interface Options {
    // currently a marker interface
}
