/*
 * Unchecked exception for a failed script run that can carry the script source and the error's
 * line and column. Constructors that take no position store -1 for both, and those without a
 * script store null.
 */
package kd.ai.mindstack.script.exception;

public class ScriptExecutionException extends RuntimeException {
    
    private final String script;
    private final int errorLine;
    private final int errorColumn;
    
    public ScriptExecutionException(String message) {
        super(message);
        this.script = null;
        this.errorLine = -1;
        this.errorColumn = -1;
    }
    
    public ScriptExecutionException(String message, Throwable cause) {
        super(message, cause);
        this.script = null;
        this.errorLine = -1;
        this.errorColumn = -1;
    }
    
    public ScriptExecutionException(String message, String script, Throwable cause) {
        super(message, cause);
        this.script = script;
        this.errorLine = -1;
        this.errorColumn = -1;
    }
    
    /**
     * Only this constructor records a real position. Callers must therefore treat -1 as "unknown",
     * not as a line number.
     */
    public ScriptExecutionException(String message, String script, int errorLine, int errorColumn, Throwable cause) {
        super(message, cause);
        this.script = script;
        this.errorLine = errorLine;
        this.errorColumn = errorColumn;
    }
    
    public String getScript() {
        return script;
    }
    
    public int getErrorLine() {
        return errorLine;
    }
    
    public int getErrorColumn() {
        return errorColumn;
    }
}
