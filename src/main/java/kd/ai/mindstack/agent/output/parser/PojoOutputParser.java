/*
 * Parses a reply into an instance of a given class through JSON. The format instructions give the
 * model a JSON schema generated from that class.
 */
package kd.ai.mindstack.agent.output.parser;

import kd.ai.mindstack.agent.spec.SchemaGenerator;
import kd.ai.mindstack.exception.OutputParsingException;
import kd.ai.mindstack.utils.JsonUtil;

public class PojoOutputParser implements OutputParser<Object> {
	private final Class<?> cls;

	public PojoOutputParser(Class<?> cls) {
		this.cls = cls;
	}

	@Override
	public String getFormatInstructions() {
		return "Your response should be in JSON format." +
				"Do not include any explanations, only provide a RFC8259 compliant JSON response following this format without deviation." +
				"Do not include markdown code blocks in your response." +
				"Remove the ```json markdown from the output." +
				"Here is the JSON Schema instance your output must adhere to:```json\n" +
				SchemaGenerator.genFunctionSchemaJson(cls).getValue() +
				"\n```";
	}

	@Override
	public Object parse(final String text) {
		try {
			try {
				// First the whole reply is tried as JSON; if that fails, the first json fenced
				// block is tried instead.
				return JsonUtil.parseObject(text, cls);
			} catch (Exception ignore) {
				String jsonString = CodeBlockExtractor.extractFirst("json", text);
				return JsonUtil.parseObject(jsonString, cls);
			}
		} catch (Exception e) {
			throw new OutputParsingException("cannot parse " + cls.getName() + " from:\n" + text);
		}
	}
}
