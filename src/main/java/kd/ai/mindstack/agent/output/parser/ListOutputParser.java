/*
 * Parses a reply into a List: the whole reply, or else its first json fenced block, read as a
 * JSON array.
 */
package kd.ai.mindstack.agent.output.parser;

import java.util.List;

import kd.ai.mindstack.exception.OutputParsingException;
import kd.ai.mindstack.utils.JsonUtil;

public class ListOutputParser implements OutputParser<List> {
	@Override
	public String getFormatInstructions() {
		return "Your response should be a JSON array." +
				"Do not include any explanations, only provide a RFC8259 compliant JSON array following this format without deviation." +
				"Remove the ```json markdown surrounding the output including the trailing \"```\".";
	}

	@Override
	public List parse(String text) {
		try {
			String jsonString = text.contains("```") ? CodeBlockExtractor.extractFirst("json", text) : text;
			return JsonUtil.parseObject(jsonString.trim(), List.class);
		} catch (Exception e) {
			throw new OutputParsingException("cannot parse list from:\n" + text);
		}
	}
}
