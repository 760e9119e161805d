/*
 * Serves as the entry point for script execution. The static create methods pick a JavaScript
 * engine from a ScriptConfig and wrap it in MindStackScriptEngineImpl, which forwards execute,
 * context and configuration calls to that engine. The no-argument create uses
 * ScriptConfig.DEFAULT, and toJavaObject converts engine values back to Java through the
 * delegate's unwrapJSObject.
 */
package kd.ai.mindstack.script;

import java.util.Map;

import kd.ai.mindstack.script.engine.GraalJSScriptEngine;
import kd.ai.mindstack.script.engine.NashornScriptEngine;
import kd.ai.mindstack.script.engine.ScriptConfig;
import kd.ai.mindstack.script.engine.ScriptEngineType;

public interface MindStackScriptEngine {
    static MindStackScriptEngine create() {
        return create(ScriptConfig.DEFAULT);
    }

    static MindStackScriptEngine create(ScriptConfig config) {
        ScriptEngineType preferredType = config.getPreferredEngine();
        ScriptEngineType type;
        
        // AUTO hands the choice to ScriptEngineType.detectDefault; any explicit type is used as
        // given.
        if (preferredType == ScriptEngineType.AUTO) {
            type = ScriptEngineType.detectDefault();
        } else {
            type = preferredType;
        }
        
        // Only GRAALJS and NASHORN build an engine; every other enum value reaching this switch
        // ends in IllegalStateException.
        switch (type) {
            case GRAALJS:
                return new MindStackScriptEngineImpl(new GraalJSScriptEngine(config));
            case NASHORN:
                return new MindStackScriptEngineImpl(new NashornScriptEngine(config));
            default:
                throw new IllegalStateException(
                    "No JavaScript engine available. " +
                    "For Java 8-14, Nashorn is built-in. " +
                    "For Java 15-16, add org.openjdk.nashorn:nashorn-core dependency. " +
                    "For Java 17+, add org.graalvm.polyglot:js dependency."
                );
        }
    }

    Object execute(String script);

    void setContext(String name, Object value);

    Map<String, Object> getContext();

    ScriptConfig getConfig();

    /**
     * Implementations other than MindStackScriptEngineImpl that do not override this get their
     * input back unchanged.
     */
    default Object toJavaObject(Object jsObject) {
        if (this instanceof MindStackScriptEngineImpl) {
            return ((MindStackScriptEngineImpl) this).unwrapJSObject(jsObject);
        }
        return jsObject;
    }
}
