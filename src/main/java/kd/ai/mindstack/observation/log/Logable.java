/*
 * Exposes one named logger as an interface constant to any implementing type.
 */
package kd.ai.mindstack.observation.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface Logable {
    Logger logger = LoggerFactory.getLogger("MindStack");
}
