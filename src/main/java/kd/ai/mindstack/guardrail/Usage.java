/*
 * Holds an empty instance method and an empty main entry point.
 */
package kd.ai.mindstack.guardrail;

/**
 * Guardrail usage
 */
public class Usage {
    public void usage() {
    }

    public static void main(String[] args) {
    }
}
