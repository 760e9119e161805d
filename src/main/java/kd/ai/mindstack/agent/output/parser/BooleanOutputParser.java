/*
 * Turns a model reply into a Boolean. It accepts only the words true or false, in any case and
 * with surrounding whitespace.
 */
package kd.ai.mindstack.agent.output.parser;

import kd.ai.mindstack.exception.OutputParsingException;

public class BooleanOutputParser implements OutputParser<Boolean> {

	@Override
	public String getFormatInstructions() {
		return "only reply true or false";
	}

	@Override
	public Boolean parse(String text) {
		text = text.trim().toLowerCase();
		// The explicit check is needed because parseBoolean would quietly map any other text, such
		// as "yes", to false.
		if (!text.equals("true") && !text.equals("false")) {
			throw new OutputParsingException(text + " is not an boolean value");
		}
		return Boolean.parseBoolean(text);
	}
}
