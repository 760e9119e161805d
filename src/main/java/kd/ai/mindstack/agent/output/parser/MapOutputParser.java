/*
 * Parses a reply into a Map: the whole reply, or else its first json fenced block, read as a JSON
 * object.
 */
package kd.ai.mindstack.agent.output.parser;

import java.util.Map;

import kd.ai.mindstack.exception.OutputParsingException;
import kd.ai.mindstack.utils.JsonUtil;

public class MapOutputParser implements OutputParser<Map> {
	@Override
	public String getFormatInstructions() {
		return "Your response should be in JSON format." +
				"The data structure for the JSON should match this Java class: HashMap" +
				"Do not include any explanations, only provide a RFC8259 compliant JSON response following this format without deviation." +
				"Remove the ```json markdown surrounding the output including the trailing \"```\".";
	}

	@Override
	public Map parse(String text) {
		try {
			String jsonString = text.contains("```") ? CodeBlockExtractor.extractFirst("json", text) : text;
			return JsonUtil.parseObject(jsonString.trim(), Map.class);
		} catch (Exception e) {
			throw new OutputParsingException("cannot parse map from:\n" + text);
		}
	}
}
