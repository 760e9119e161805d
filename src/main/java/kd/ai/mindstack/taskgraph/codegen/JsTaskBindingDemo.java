/*
 * Runs one JavaScript line through the JSR-223 engine named "js", where a host function Task
 * forwards a name and a JS function to TaskGraph.Task, then prints what eval returns.
 */
package kd.ai.mindstack.taskgraph.codegen;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import kd.ai.mindstack.taskgraph.TaskGraph;

public class JsTaskBindingDemo {

	public static void main(String[] args) throws ScriptException {
		ScriptEngine js = new ScriptEngineManager().getEngineByName("js");
		js.put("Task", (BiConsumer<String, Consumer>) (name, fn) -> {
			TaskGraph.Task(name, fn);
		});

		Object obj = js.eval("Task('准备', function(g) { print('hello from js'); });");
		System.out.println(obj);
	}
}
