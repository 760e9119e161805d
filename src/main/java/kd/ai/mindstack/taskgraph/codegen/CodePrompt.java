/*
 * Assembles the code-generation prompt as plain text: fixed instructions naming the allowed DSL
 * components, one worked example, then the user request followed by an output label.
 */
package kd.ai.mindstack.taskgraph.codegen;

final class CodePrompt {
	private CodePrompt() {
	}

	private static String systemPrompt() {
		return "你是一个流程编排助手，专门将用户的自然语言请求转换为 Java 的 GraphTask DSL 结构。\n"
				+ "你只能使用以下组件来生成结构化流程：\n" + "- Task(name, action)\n" + "- Sequence(...)\n"
				+ "- If(cond, task).ElseIf(cond, task).Else(task)\n" + "- While(cond, task)\n"
				+ "- Parallel(threadContext, task1, task2, ...)\n" + "- Switch(selector).Case(value, task).Default(task)\n"
				+ "\n" + "请只输出 Java 代码，不要加入额外解释。\n" + "\n"
				+ "输出的 Java 代码风格要求用java.util.function.Consumer代替lambda。\n" + "\n"
				+ "不要用组件以外的其它函数或方法。";
	}

	private static String fewShotExample() {
		return "用户请求：先准备 -> 判断是否联网 -> 联网则下载数据，否则提示联网失败 -> 最后初始化模型\n" + "\n" + "输出：\n"
				+ "Sequence(\n" + "    Task(\"准备\", g -> System.out.println(\"准备阶段...\")),\n"
				+ "    If(g -> isConnected(),\n" + "        Task(\"下载数据\", g -> System.out.println(\"下载中...\"))\n"
				+ "    ).Else(\n" + "        Task(\"联网失败\", g -> System.out.println(\"无法联网\"))\n" + "    ),\n"
				+ "    Task(\"初始化模型\", g -> System.out.println(\"初始化模型中...\"))\n" + ")";
	}

	static String buildPrompt(String userInput) {
		// The user input is appended as is, with no escaping, and the text ends on the output
		// label so the reply starts with the code.
		return systemPrompt() +
				"\n\n" + fewShotExample() + "\n\n用户请求：" + userInput + "\n\n输出：\n";
	}
}
