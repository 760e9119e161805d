package kd.ai.mindstack.guardrail;

/**
 * Guard rail phase
 * Input, output, tool-call, etc.
 */
public enum GuardrailPhase { INPUT, OUTPUT, TOOL_INPUT, TOOL_OUTPUT }
