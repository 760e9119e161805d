/*
 * Names the JavaScript engine choices and probes the running JVM to see which ones can run.
 * detectDefault tries candidates in a fixed order: the GraalVM polyglot class, then a javax.script
 * engine registered as "nashorn", then a "javascript" engine whose factory reports a Nashorn name,
 * then the JDK-bundled and standalone Nashorn classes. If none of these is found it returns AUTO.
 * isAvailable reruns the same probes for a single constant.
 */
package kd.ai.mindstack.script.engine;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public enum ScriptEngineType {
    
    AUTO,
    
    GRAALJS,
    
    NASHORN;
    
    public static ScriptEngineType detectDefault() {
        try {
            // GraalJS is checked first, so it wins whenever its polyglot class is on the
            // classpath, even if Nashorn is present too.
            Class.forName("org.graalvm.polyglot.Context");
            return GRAALJS;
        } catch (ClassNotFoundException ignored) {
        }
        
        // Any exception thrown while the script engine manager discovers or builds engines is
        // swallowed here, so the class-name probes below still run.
        try {
            ScriptEngineManager manager = new ScriptEngineManager();
            
            ScriptEngine engine = manager.getEngineByName("nashorn");
            if (engine != null) {
                return NASHORN;
            }
            
            // The generic "javascript" name can resolve to some other engine, so its factory name
            // decides whether it counts as Nashorn.
            engine = manager.getEngineByName("javascript");
            if (engine != null) {
                String engineName = engine.getFactory().getEngineName();
                if (engineName.toLowerCase().contains("nashorn")) {
                    return NASHORN;
                }
            }
        } catch (Exception ignored) {
        }
        
        try {
            Class.forName("jdk.nashorn.api.scripting.NashornScriptEngineFactory");
            return NASHORN;
        } catch (ClassNotFoundException ignored) {
        }
        
        try {
            Class.forName("org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory");
            return NASHORN;
        } catch (ClassNotFoundException ignored) {
        }
        
        // AUTO here means no probe succeeded.
        return AUTO;
    }
    
    public boolean isAvailable() {
        switch (this) {
            case GRAALJS:
                try {
                    Class.forName("org.graalvm.polyglot.Context");
                    return true;
                } catch (ClassNotFoundException e) {
                    return false;
                }
            
            case NASHORN:
                try {
                    ScriptEngineManager manager = new ScriptEngineManager();
                    
                    ScriptEngine engine = manager.getEngineByName("nashorn");
                    if (engine != null) {
                        return true;
                    }
                    
                    // A "javascript" engine found here ends the check with its factory-name
                    // result, without trying the class probes below.
                    engine = manager.getEngineByName("javascript");
                    if (engine != null) {
                        String engineName = engine.getFactory().getEngineName();
                        return engineName.toLowerCase().contains("nashorn");
                    }
                } catch (Exception ignored) {
                }
                
                try {
                    Class.forName("jdk.nashorn.api.scripting.NashornScriptEngineFactory");
                    return true;
                } catch (ClassNotFoundException e) {
                    try {
                        Class.forName("org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory");
                        return true;
                    } catch (ClassNotFoundException e2) {
                        return false;
                    }
                }
            
            case AUTO:
            default:
                // AUTO carries no requirement of its own, so it is always reported as available.
                return true;
        }
    }
}
