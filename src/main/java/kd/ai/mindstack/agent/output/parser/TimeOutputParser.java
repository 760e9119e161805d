/*
 * Parses a reply as a LocalTime using the ISO local time pattern.
 */
package kd.ai.mindstack.agent.output.parser;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import kd.ai.mindstack.exception.OutputParsingException;

public class TimeOutputParser implements OutputParser<LocalTime> {

    @Override
    public String getFormatInstructions() {
        return "HH:mm:ss";
    }

    @Override
    public LocalTime parse(final String text) {
        try {
            // ISO_LOCAL_TIME also accepts "14:05" and "14:05:30.250", not only the HH:mm:ss shape
            // the instructions ask for. Surrounding spaces are trimmed first.
            return LocalTime.parse(text.trim(), DateTimeFormatter.ISO_LOCAL_TIME);
        } catch (final Exception e) {
            throw new OutputParsingException("cannot parse LocalTime from: " + text);
        }
    }
}
