/*
 * An empty server class with no fields or methods.
 */
package kd.ai.mindstack.external.a2a.server;

public class A2AServer {
}
