/*
 * Unchecked exception that reports every rule a script broke, each violation holding a character
 * position, line, column and text. The message is built once from the list: a "[Forbidden Script]"
 * header followed by one line per violation.
 */
package kd.ai.mindstack.script.exception;

import java.util.List;

public class ScriptSecurityException extends RuntimeException {
    
    private final List<Violation> violations;
    
    public ScriptSecurityException(List<Violation> violations) {
        super(buildMessage(violations));
        // The list is kept as given, so getViolations returns the caller's own list.
        this.violations = violations;
    }
    
    /**
     * With this constructor getViolations returns null, not an empty list.
     */
    public ScriptSecurityException(String message) {
        super(message);
        this.violations = null;
    }
    
    private static String buildMessage(List<Violation> violations) {
        // A null or empty list still produces a readable message rather than a bare header.
        if (violations == null || violations.isEmpty()) {
            return "[Forbidden Script] No violations specified";
        }
        StringBuilder sb = new StringBuilder("[Forbidden Script]");
        for (Violation v : violations) {
            sb.append('\n').append(v.toString());
        }
        return sb.toString();
    }
    
    public List<Violation> getViolations() {
        return violations;
    }
    
    public static class Violation {
        private final int position;
        private final int line;
        private final int column;
        private final String message;
        
        public Violation(int position, int line, int column, String message) {
            this.position = position;
            this.line = line;
            this.column = column;
            this.message = message;
        }
        
        public int getPosition() {
            return position;
        }
        
        public int getLine() {
            return line;
        }
        
        public int getColumn() {
            return column;
        }
        
        public String getMessage() {
            return message;
        }
        
        @Override
        public String toString() {
            return "line " + line + ", col " + column + " (pos=" + position + "): " + message;
        }
    }
}
