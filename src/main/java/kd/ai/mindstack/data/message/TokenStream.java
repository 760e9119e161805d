/*
 * Empty interface that declares no methods for implementers to provide.
 */
package kd.ai.mindstack.data.message;

public interface TokenStream {
}
