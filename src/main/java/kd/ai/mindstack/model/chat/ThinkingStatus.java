/*
 * Three constants in declared order: BEFORE, THINKING, DONE.
 */
package kd.ai.mindstack.model.chat;

enum ThinkingStatus {
    BEFORE, THINKING, DONE;
}
