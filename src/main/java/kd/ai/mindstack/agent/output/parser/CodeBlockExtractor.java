/*
 * Pulls the body of the first Markdown fenced block tagged with a given language out of model
 * text. When no block has that tag, it falls back to the code field of the first json block
 * instead.
 */
package kd.ai.mindstack.agent.output.parser;

import com.alibaba.fastjson.JSONObject;

import kd.ai.mindstack.exception.NoScriptCodeBlockException;
import kd.ai.mindstack.utils.JsonUtil;

public class CodeBlockExtractor {
	private static final String CODE_BLOCK = "```";

	public static String extractFirst(final String language, final String text) {
		if (!text.contains(CODE_BLOCK)) {
			throw new NoScriptCodeBlockException("No " + language + " blocks found: " + text);
		}
		int index = text.indexOf(CODE_BLOCK + language);
		if (index == -1) {
			// 没有 json 代码块时不能再递归查找
			if ("json".equals(language)) {
				throw new NoScriptCodeBlockException("No " + language + " blocks found: " + text);
			}
			// 未找到指定语言的代码块时，取 json 代码块中的 code 字段
			try {
				String json = extractFirst("json", text);
				JSONObject jsonObject = JsonUtil.parseObject(json);
				return jsonObject.getString("code");
			} catch (NoScriptCodeBlockException e) {
				throw new NoScriptCodeBlockException("No " + language + " blocks found: " + text);
			}
		}
		// Example: for "```python\nprint(1)\n```" this keeps "\nprint(1)\n```". The cut below
		// leaves "\nprint(1)\n", and the trims then return "print(1)".
		String code = text.substring(index + (CODE_BLOCK + language).length());
		index = code.indexOf(CODE_BLOCK);
		// If the fence is never closed, everything up to the end of the text is kept.
		if (index != -1) {
			code = code.substring(0, index);
		}

		// Only one newline is removed at each end; any other whitespace stays.
		if (!code.isEmpty() && code.charAt(0) == '\n') {
			code = code.substring(1);
		}
		if (!code.isEmpty() && code.charAt(code.length() - 1) == '\n') {
			code = code.substring(0, code.length() - 1);
		}
		return code;
	}
}
