/*
 * Rewrites lambdas of the form g -> ... in DSL code into raw anonymous java.util.function classes.
 * convert finds each call whose arguments start with such a lambda, optionally after a quoted
 * name, and picks the interface from the call name. bodyEnd finds where that lambda body stops.
 */
package kd.ai.mindstack.taskgraph.codegen;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class LambdaToAnonymousConverter {

	static String convert(String dslCode) {
		StringBuilder result = new StringBuilder();

		// Task("xxx", g -> ...) 转 Consumer，If/ElseIf/While/Assert(g -> ...) 转 Predicate，Switch(g -> ...) 转 Function
		Pattern pattern = Pattern.compile("(\\w+)\\s*\\(\\s*(?:\"[^\"]*\"\\s*,\\s*)?(g\\s*->\\s*)");
		Matcher matcher = pattern.matcher(dslCode);

		int lastEnd = 0;
		while (matcher.find(lastEnd)) {
			result.append(dslCode, lastEnd, matcher.start(2));

			String name = matcher.group(1);
			// Switch gets Function; If, ElseIf, While and Assert get Predicate; any other name
			// gets Consumer. The third entry wraps an expression body as a return or a statement.
			String[] type = "Switch".equals(name) ? new String[] { "Function", "Object apply", "return %s;" }
					: name.matches("If|ElseIf|While|Assert") ? new String[] { "Predicate", "boolean test", "return (Boolean) (%s);" }
					: new String[] { "Consumer", "void accept", "%s;" };
			// The search resumes after this body, so lambdas nested inside it are copied
			// unchanged.
			lastEnd = bodyEnd(dslCode, matcher.end());
			String body = dslCode.substring(matcher.end(), lastEnd).trim();
			body = body.startsWith("{") ? body.substring(1, body.length() - 1) : String.format(type[2], body);

			// The raw interfaces take Object, hence the cast back to TaskGraph g; for example,
			// Task("a", g -> f()) becomes Task("a", new java.util.function.Consumer() { public
			// void accept(Object o) { TaskGraph g = (TaskGraph) o; f(); } }).
			result.append(String.format(
					"new java.util.function.%s() { public %s(Object o) { TaskGraph g = (TaskGraph) o; %s } }",
					type[0], type[1], body));
		}

		result.append(dslCode.substring(lastEnd));
		return result.toString();
	}

	// lambda 体的结尾：代码块数到配平的 '}'，表达式到同层的 ',' 或 ')'；跳过字符串
	private static int bodyEnd(String code, int from) {
		int depth = 0;
		for (int i = from; i < code.length(); i++) {
			char c = code.charAt(i);
			if (c == '"' || c == '\'') {
				// Skips a quoted literal, stepping over each backslash and the character it
				// escapes.
				while (code.charAt(++i) != c) {
					i += code.charAt(i) == '\\' ? 1 : 0;
				}
			} else if ("({[".indexOf(c) >= 0) {
				depth++;
			} else if (depth == 0 && (c == ',' || c == ')')) {
				return i;
			} else if (")}]".indexOf(c) >= 0 && --depth == 0 && code.charAt(from) == '{') {
				return i + 1;
			}
		}
		return code.length();
	}

	public static void main(String[] args) {
		String input = "new Task(\"准备\", g -> { System.out.println(\"准备中...\"); })";
		System.out.println(convert(input));
	}
}
