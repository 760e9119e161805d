package kd.ai.mindstack.script.engine;

import kd.ai.mindstack.script.export.ScriptMethodExport;

import org.slf4j.Logger;

/**
 * Console logger that can be bound to script engines.
 * <p>
 * Provides standard logging methods, marked with {@link ScriptMethodExport}
 * for script export.
 * </p>
 */
public class ScriptConsoleLogger {

    private final Logger logger;

    public ScriptConsoleLogger(Logger logger) {
        this.logger = logger;
    }

    @ScriptMethodExport
    public void info(String message) {
        logger.info(message);
    }

    @ScriptMethodExport
    public void warn(String message) {
        logger.warn(message);
    }

    @ScriptMethodExport
    public void error(String message) {
        logger.error(message);
    }

    @ScriptMethodExport
    public void debug(String message) {
        logger.debug(message);
    }

    @ScriptMethodExport
    public void trace(String message) {
        logger.trace(message);
    }
}
