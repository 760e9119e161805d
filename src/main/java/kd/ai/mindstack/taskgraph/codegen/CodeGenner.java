/*
 * Turns a natural-language request into a running task graph. It builds a prompt, asks a language
 * model for DSL code, and rewrites the lambdas in that code into anonymous classes. It then
 * compiles the code in memory with Janino inside a fixed wrapper class and executes the Task it
 * returns. planAndExecute drives the whole flow, while compileAndRun only compiles and invokes.
 */
package kd.ai.mindstack.taskgraph.codegen;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.agent.engine.AgentBuilder;
import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.llm.LLM;
import kd.ai.mindstack.agent.output.parser.CodeBlockExtractor;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.observation.log.Logable;
import kd.ai.mindstack.taskgraph.Task;
import kd.ai.mindstack.taskgraph.TaskGraph;
import kd.ai.mindstack.utils.AgentUtil;
import kd.ai.mindstack.utils.ExceptionUtil;

import org.codehaus.janino.SimpleCompiler;

public final class CodeGenner implements Logable {
	private CodeGenner() {
	}

	private static final String className = CodeGenner.class.getSimpleName() + "_CR";
	/**
	 * Wrapper source with one %s slot for the body of the static run method; generated code can
	 * use the AgentContext as context and the TaskGraph factories through the static import.
	 */
	private static final String classCode = "import java.util.function.*;" + "import "
			+ TaskGraph.class.getPackageName() + ".*;" + "import static " + TaskGraph.class.getName() + ".*;"
			+ "import " + AgentContext.class.getName() + ";" + "public class " + className + " {" + "   public static "
			+ Object.class.getSimpleName() + " run(" + AgentContext.class.getSimpleName() + " context) {" + "       %s"
			+ "   }" + "}";

	private static Object compileAndRun(String runCode, AgentContext context) {
		try {
			SimpleCompiler compiler = new SimpleCompiler();
			compiler.setTargetVersion(8);
			// String.replace fills the slot literally, so a percent sign in generated code is not
			// read as a format directive.
			compiler.cook(classCode.replace("%s", runCode));

			ClassLoader classLoader = compiler.getClassLoader();
			Class<?> clazz = classLoader.loadClass(className);
			Method method = clazz.getMethod("run", AgentContext.class);

			// run is static, so the receiver is null; any failure while compiling, loading or
			// invoking goes through ExceptionUtil.wrapAsRuntimeException.
			return method.invoke(null, context);
		} catch (Exception e) {
			throw ExceptionUtil.wrapAsRuntimeException(e);
		}
	}

	public static Object planAndExecute(String input, Consumer<AgentBuilder<LLM>> gennerAgentBuilder) {
		String prompt = CodePrompt.buildPrompt(input);
		logger.info("code gen prompt: {}", prompt);
		AgentBuilder<LLM> builder = MindStack.llmBuilder();
		if (gennerAgentBuilder != null) {
			gennerAgentBuilder.accept(builder);
		}
		LLM llm = builder.build();
		AIMessage am = llm.generate(prompt);
		am.print();

		AgentContext context = AgentContext.of(llm);
		String text = AgentUtil.removeThinking(am.getText());
		// Uses the first java code block when the reply has one, otherwise the whole reply, and
		// prefixes return so run yields the value of the DSL expression.
		String code = "return "
				+ LambdaToAnonymousConverter.convert(text.contains("```java") ? CodeBlockExtractor.extractFirst("java", text) : text)
				+ ";";

		logger.info("compileAndRun code: {}", code);
		// The expression must evaluate to a Task or this cast throws ClassCastException; it runs
		// on a new graph named after the wrapper class.
		Object ret = ((Task) compileAndRun(code, context)).execute(TaskGraph.create(className));
		logger.info("return: {}", ret);
		return ret;
	}

	public static void main(String[] args) {
		String input = "现在如果是晚上(>=18点)就执行休息任务，否则继续工作，然后打印结束";
		Object object = planAndExecute(input, builder -> builder.model("ollama_tool_thinking"));
		logger.info("任务执行结果: {}", object);
	}
}
