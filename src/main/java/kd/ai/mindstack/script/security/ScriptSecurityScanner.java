/*
 * Scans a user script's raw text before it runs and refuses every use that reaches the host
 * around the exposed bindings: Java/Packages/java.* access, load, eval, the Function
 * constructor, Polyglot, quit/exit, reflection and the engines' internal "__" globals. Comments
 * are blanked first (keeping positions), string literals are scanned as written. Each match
 * becomes one Violation with its line and column (both 1-based).
 */
package kd.ai.mindstack.script.security;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.mindstack.script.exception.ScriptSecurityException;
import kd.ai.mindstack.script.exception.ScriptSecurityException.Violation;
import kd.ai.mindstack.utils.Assert;

public final class ScriptSecurityScanner {

    // 字符串字面量或注释：字符串原样保留，注释替换为空格
    private static final Pattern STRING_OR_COMMENT = Pattern.compile(
            "\"(?:\\\\.|[^\"\\\\\n])*\"|'(?:\\\\.|[^'\\\\\n])*'|`(?:\\\\.|[^`\\\\])*`|//[^\n]*|/\\*[\\s\\S]*?\\*/");

    private static final Object[][] RULES = {
            {"\\bJava\\s*[.\\[]", "Java host access (Java.type etc.) is forbidden"},
            {"\\b(?:Packages|JavaImporter|importPackage|importClass)\\b", "Java package access is forbidden"},
            {"(?<![\\w$.])(?:java|javax|jdk)\\s*\\.", "java./javax. access is forbidden"},
            {"\\bload(?:WithNewGlobal)?\\s*\\(", "load/loadWithNewGlobal is forbidden"},
            {"\\beval\\b", "eval is forbidden"},
            {"\\bFunction\\s*\\(|\\.\\s*constructor\\b", "the Function constructor is forbidden"},
            {"\\bPolyglot\\b", "Polyglot access is forbidden"},
            {"\\b(?:quit|exit)\\s*\\(", "quit/exit is forbidden"},
            {"\\b(?:getClass|forName|getDeclared\\w*|setAccessible)\\b", "reflection is forbidden"},
            {"(?<![\\w$])__\\w*", "internal __ globals are forbidden"},
    };

    private ScriptSecurityScanner() {
    }

    public static void validate(String script) {
        Assert.notNull(script, "script cannot be null");
        StringBuilder text = new StringBuilder(script);
        Matcher m = STRING_OR_COMMENT.matcher(script);
        while (m.find()) {
            if (m.group().startsWith("/")) {
                for (int i = m.start(); i < m.end(); i++) {
                    if (text.charAt(i) != '\n') {
                        text.setCharAt(i, ' ');
                    }
                }
            }
        }
        List<Violation> violations = new ArrayList<>();
        for (Object[] rule : RULES) {
            Matcher r = Pattern.compile((String) rule[0]).matcher(text);
            while (r.find()) {
                int pos = r.start();
                int lineStart = script.lastIndexOf('\n', pos - 1) + 1;
                int line = 1 + (int) script.substring(0, pos).chars().filter(c -> c == '\n').count();
                violations.add(new Violation(pos, line, pos - lineStart + 1, rule[1] + ": " + r.group().trim()));
            }
        }
        if (!violations.isEmpty()) {
            throw new ScriptSecurityException(violations);
        }
    }
}
