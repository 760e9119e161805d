/*
 * Parses a trimmed reply as a BigDecimal. For example, "42" and "3.5e2" both succeed, while "42
 * apples" throws OutputParsingException.
 */
package kd.ai.mindstack.agent.output.parser;

import java.math.BigDecimal;

import kd.ai.mindstack.exception.OutputParsingException;

public class NumberOutputParser implements OutputParser<Number> {

    @Override
    public String getFormatInstructions() {
        return "an number";
    }

    @Override
    public Number parse(final String text) {
        try {
            // The same BigDecimal type comes back whichever numeric type was registered.
            return new BigDecimal(text.trim());
        } catch (final Exception ex) {
            throw new OutputParsingException("cannot parse number from :" + text);
        }
    }
}
