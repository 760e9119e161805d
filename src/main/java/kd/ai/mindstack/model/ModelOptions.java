/*
 * Marker type that groups model option objects under the shared Options contract; it adds no
 * members.
 */
package kd.ai.mindstack.model;

import kd.ai.mindstack.utils.Options;

public interface ModelOptions extends Options {
}
