/*
 * Parses a reply into a java.util.Date in the yyyy-MM-dd HH:mm:ss shape (or yyyy-MM-dd, or epoch
 * milliseconds) that ObjectConverter's DateConverter reads; the caller converts it on to
 * java.sql.Date or Timestamp.
 */
package kd.ai.mindstack.agent.output.parser;

import java.util.Date;

import kd.ai.mindstack.agent.output.convert.ObjectConverter;
import kd.ai.mindstack.exception.OutputParsingException;

public class DateOutputParser implements OutputParser<Date> {

	private static final ObjectConverter.DateConverter DATE_CONVERTER = new ObjectConverter.DateConverter();

	@Override
	public String getFormatInstructions() {
		return "yyyy-MM-dd HH:mm:ss";
	}

	@Override
	public Date parse(String text) {
		try {
			Date date = DATE_CONVERTER.convert(text);
			if (date == null) {
				throw new IllegalArgumentException("empty");
			}
			return date;
		} catch (Exception e) {
			throw new OutputParsingException("cannot parse Date from: " + text);
		}
	}
}
