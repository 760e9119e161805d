/*
 * Registry that picks an OutputParser for a Java type, so callers can get format instructions and
 * parse replies. Primitive, wrapper, date and time types are preloaded. String, AIMessage and void
 * get null, meaning no parsing. List and Map supertypes share single parsers. Enums and any other
 * class get a parser built on first request and then cached in the map.
 */
package kd.ai.mindstack.agent.output.parser;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.mindstack.data.message.AIMessage;

/** 一种简单的结构化格式解析输出 */
public final class OutputParsers {
	private OutputParsers() {
	}

	/**
	 * A concurrent map is used because getOutputParser still writes enum and POJO parsers into it
	 * after class initialisation.
	 */
	private static final Map<Class<?>, OutputParser> formatterMap = new ConcurrentHashMap<>();

	static {
		NumberOutputParser numberOP = new NumberOutputParser();
		formatterMap.put(int.class, numberOP);
		formatterMap.put(Integer.class, numberOP);
		formatterMap.put(short.class, numberOP);
		formatterMap.put(Short.class, numberOP);

		formatterMap.put(float.class, numberOP);
		formatterMap.put(Float.class, numberOP);
		formatterMap.put(double.class, numberOP);
		formatterMap.put(Double.class, numberOP);
		formatterMap.put(long.class, numberOP);
		formatterMap.put(Long.class, numberOP);

		BooleanOutputParser booleanOP = new BooleanOutputParser();
		formatterMap.put(boolean.class, booleanOP);
		formatterMap.put(Boolean.class, booleanOP);

		DateOutputParser dateOP = new DateOutputParser();
		formatterMap.put(Date.class, dateOP);
		formatterMap.put(java.sql.Date.class, dateOP);
		formatterMap.put(Timestamp.class, dateOP);

		formatterMap.put(Time.class, new TimeOutputParser());
	}

	private static final ListOutputParser listOP = new ListOutputParser();
	private static final MapOutputParser mapOP = new MapOutputParser();

	public static String getFormatInstructions(final Class<?> type) {
		final OutputParser outputParser = getOutputParser(type);
		// Null means the type needs no format instructions.
		return outputParser == null ? null : outputParser.getFormatInstructions();
	}

	public static OutputParser getOutputParser(final Class<?> type) {
		if (type == String.class || type == AIMessage.class || type == void.class || type == Void.class) {
			return null;
		}

		OutputParser outputParser = formatterMap.get(type);
		if (outputParser != null) {
			return outputParser;
		}

		// This is true when type is List or a supertype such as Collection. A request for
		// ArrayList is false here, so it falls through to the POJO parser.
		if (type.isAssignableFrom(List.class)) {
			return listOP;
		}

		if (type.isAssignableFrom(Map.class)) {
			return mapOP;
		}

		if (type.isEnum()) {
			// Cached so later lookups for this enum return from the map without building the
			// constant list again.
			outputParser = new EnumOutputParser(type);
			formatterMap.put(type, outputParser);
			return outputParser;
		}

		// 普通的类，json输出解析
		outputParser = new PojoOutputParser(type);
		formatterMap.put(type, outputParser);
		return outputParser;
	}
}
