/*
 * Adapts an AbstractScriptEngine to the MindStackScriptEngine interface by pure delegation; its
 * only change is wrapping the context map read-only.
 */
package kd.ai.mindstack.script;

import java.util.Collections;
import java.util.Map;

import kd.ai.mindstack.script.engine.AbstractScriptEngine;
import kd.ai.mindstack.script.engine.ScriptConfig;

class MindStackScriptEngineImpl implements MindStackScriptEngine {

    private final AbstractScriptEngine delegate;

    MindStackScriptEngineImpl(AbstractScriptEngine delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object execute(String script) {
        return delegate.execute(script);
    }

    @Override
    public void setContext(String name, Object value) {
        delegate.setContext(name, value);
    }

    @Override
    public Map<String, Object> getContext() {
        // Script variables can only be added through setContext; the returned view still reflects
        // later changes made there.
        return Collections.unmodifiableMap(delegate.getContext());
    }

    @Override
    public ScriptConfig getConfig() {
        return delegate.getConfig();
    }

    @Override
    public Object toJavaObject(Object jsObject) {
        return delegate.unwrapJSObject(jsObject);
    }

    /**
     * Package-private twin of toJavaObject, reached from the interface's default method.
     */
    Object unwrapJSObject(Object jsObject) {
        return delegate.unwrapJSObject(jsObject);
    }
}
