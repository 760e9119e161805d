/*
 * Holds a main that looks up a script engine by the js extension, binds Task to null in engine
 * scope and evaluates one script; it also declares a one-method callback interface.
 */
package kd.ai.mindstack.taskgraph.codegen;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class JavaScriptEngine {
	public static void main(String[] args) throws Exception {
		String script = "";
		ScriptEngine js = new ScriptEngineManager().getEngineByExtension("js");
		Bindings bindings = js.getBindings(ScriptContext.ENGINE_SCOPE);
		bindings.put("Task", null);
		js.eval("Task('准备', g->print('hello');");
	}

	@FunctionalInterface
	public interface Callback {
		void callback(String value);
	}
}
