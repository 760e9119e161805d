/*
 * SPI that wraps the raw thread pool of the GraalJS context pool, e.g. to carry context, trace or
 * tenant data into script threads. Register an implementation in
 * META-INF/services/kd.ai.mindstack.script.spi.ScriptExecutorProvider.
 */
package kd.ai.mindstack.script.spi;

import java.util.concurrent.ExecutorService;

public interface ScriptExecutorProvider {

    ExecutorService wrapExecutor(ExecutorService raw);
}
