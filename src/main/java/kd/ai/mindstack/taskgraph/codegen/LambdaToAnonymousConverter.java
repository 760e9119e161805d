package kd.ai.mindstack.taskgraph.codegen;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class LambdaToAnonymousConverter {

	static String convert(String dslCode) {
		StringBuilder result = new StringBuilder();

		// "xxx", g -> { ... }
		Pattern pattern = Pattern.compile("(\\\".*?\\\"),\\s*g\\s*->\\s*\\{([^}]*?)\\}\\s*");
		Matcher matcher = pattern.matcher(dslCode);

		int lastEnd = 0;
		while (matcher.find()) {
			result.append(dslCode, lastEnd, matcher.start());

			String taskName = matcher.group(1);
			String body = matcher.group(2).trim();

			String consumerCode = String.format(
					"%s, new java.util.function.Consumer() { public void accept(Object o) { TaskGraph g = (TaskGraph) o; %s } }",
					taskName, body);

			result.append(consumerCode);
			lastEnd = matcher.end();
		}

		result.append(dslCode.substring(lastEnd));
		return result.toString();
	}

	public static void main(String[] args) {
		String input = "new Task(\"准备\", g -> { System.out.println(\"准备中...\"); })";
		System.out.println(convert(input));
	}
}
