/*
 * Two constants, RAW and LINE, with no fields or behavior.
 */
package kd.ai.mindstack.model.chat;

enum ProcessResponseContentPipelineType {
    RAW,
    LINE;
}
