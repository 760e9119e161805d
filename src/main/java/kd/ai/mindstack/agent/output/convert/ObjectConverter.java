/*
 * Converts any value, including AIMessage results, to a requested Java type through a fixed
 * sequence of steps in convert. A void target discards the value, and a value already assignable
 * to the target is returned as is. A per-class converter from the static map handles primitives,
 * wrappers, BigDecimal and date types, and AIMessage targets are built from text or streams.
 * Remaining single values are rejected, and anything else takes a JSON round trip.
 */
package kd.ai.mindstack.agent.output.convert;

import com.alibaba.fastjson.JSONException;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.data.message.AbstractAIMessage;
import kd.ai.mindstack.utils.DateUtil;
import kd.ai.mindstack.utils.JsonUtil;

public final class ObjectConverter {
	/**
	 * Returned by BigDecimalConverter for a null value.
	 */
	public final static BigDecimal ZERO_BIGDECIMAL = BigDecimal.ZERO;

	@SuppressWarnings("rawtypes")
	private final static Map<Class<?>, Converter> converterMap = new HashMap<>();

	static {
		converterMap.put(String.class, new StringConverter());

		LongConverter longc = new LongConverter();
		converterMap.put(Long.class, longc);
		converterMap.put(long.class, longc);
		IntegerConverter intc = new IntegerConverter();
		converterMap.put(Integer.class, intc);
		converterMap.put(int.class, intc);
		ShortConverter shortc = new ShortConverter();
		converterMap.put(Short.class, shortc);
		converterMap.put(short.class, shortc);

		FloatConverter floatc = new FloatConverter();
		converterMap.put(Float.class, floatc);
		converterMap.put(float.class, floatc);
		DoubleConverter doublec = new DoubleConverter();
		converterMap.put(Double.class, doublec);
		converterMap.put(double.class, doublec);
		ByteConverter bytec = new ByteConverter();
		converterMap.put(Byte.class, bytec);
		converterMap.put(byte.class, bytec);

		BooleanConverter booleanc = new BooleanConverter();
		converterMap.put(Boolean.class, booleanc);
		converterMap.put(boolean.class, booleanc);
		CharConverter charc = new CharConverter();
		converterMap.put(Character.class, charc);
		converterMap.put(char.class, charc);

		converterMap.put(BigDecimal.class, new BigDecimalConverter());

		DateConverter datec = new DateConverter();
		converterMap.put(java.util.Date.class, datec);
		converterMap.put(Timestamp.class, new SQLTimestampConverter());
		converterMap.put(java.sql.Date.class, new SQLDateConverter());
		converterMap.put(java.sql.Time.class, new SQLTimeConverter());

	}

	/**
	 * Order matters: the assignable check runs before the map lookup, so an Integer asked for as
	 * Integer is returned untouched, while int.class is never assignable from a boxed value and
	 * always reaches its converter.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T convert(Object value, Class<T> toType) throws ClassCastException {
		// 规则：如果返回空，需要释放占用的资源（主要是AIMessage）
		if (toType == void.class || toType == Void.class) {
			// A message whose result is thrown away is consumed so it releases what it holds.
			if (value instanceof AbstractAIMessage) {
				((AbstractAIMessage) value).consume();
			}
			return null;
		}
		// 不需要转换
		if (toType == null || toType == Object.class || (value != null && toType.isAssignableFrom(value.getClass()))) {
			return (T) value;
		}

		// 1. 基础数据类型/日期时间类型转换
		@SuppressWarnings("rawtypes")
		Converter<T> converter = converterMap.get(toType);
		if (converter != null) {
			return converter.convert(value);
		}

		if (value == null) {
			return null;
		}

		// 2. String/AIMessage 都可以使用AIMessage.fromText() 转换。
		if (toType == AIMessage.class) {
			// Streams are wrapped into a message, and every other value becomes a message of its
			// text, so Integer 5 gives a message with text "5".
			if (value instanceof Stream) {
				return (T) AIMessage.fromStream((Stream) value, null, null);
			} else if (value instanceof InputStream) {
				return (T) AIMessage.fromStream((InputStream) value, null, null);
			}
			return (T) AIMessage.fromText(String.valueOf(value));
		}
		if (value instanceof AIMessage) {
			value = ((AIMessage) value).getText();
		}
		// AIMessage转String，直接取文本内容
		if (toType == String.class) {
			return (T) String.valueOf(value);
		}

		// 3. 单值类型不能经Json转换
		if (InvokeDataType.isSingleValue(value, false)) {
			// 单值类型转换成Json后不能再转为该类型参数
			throw new ClassCastException("Can't convert to " + toType.getName() + ": " + value);
		}

		// 4. 复杂的Json对象类型，先转为Json字符串，再执行Json转为该对象
		try {
			// A Map with key name and value a is serialized to a JSON object and parsed into
			// toType, and a JSONException is rethrown as ClassCastException so this step fails the
			// same way as the one above.
			return JsonUtil.parseObject(JsonUtil.toJSONString(value), toType);
		} catch (JSONException e) {
			throw new ClassCastException(e.getMessage());
		}
	}

	private interface Converter<T> {
		T convert(Object value);
	}

	private static class StringConverter implements Converter<String> {
		@Override
		public String convert(Object value) {
			if (value == null) {
				return null;
			}
			if (value instanceof AIMessage) {
				// AIMessage转String，直接取文本内容
				return ((AIMessage) value).getText();
			}
			return String.valueOf(value);
		}
	}

	/**
	 * Shared shape of the numeric converters: null or an empty String gives zero, a Number is
	 * narrowed with the matching xxxValue method, and anything else is parsed from its String
	 * form. As a result, Double 12.7 gives 12L while the String "12.7" throws
	 * NumberFormatException.
	 */
	static class LongConverter implements Converter<Long> {
		@Override
		public Long convert(Object value) {
			if (value == null || (value instanceof String && ((String) value).isEmpty())) {
				return Long.valueOf(0L);
			}
			if (value instanceof Number) {
				return Long.valueOf(((Number) value).longValue());
			} else {
				return Long.parseLong(String.valueOf(value));
			}
		}
	}

	static class IntegerConverter implements Converter<Integer> {
		@Override
		public Integer convert(Object value) {
			if (value == null || (value instanceof String && ((String) value).isEmpty())) {
				return Integer.valueOf(0);
			}
			if (value instanceof Number) {
				// Narrowing a Long keeps its low 32 bits, so 4294967297L gives 1.
				return Integer.valueOf(((Number) value).intValue());
			} else {
				return Integer.parseInt(String.valueOf(value));
			}
		}
	}

	static class FloatConverter implements Converter<Float> {
		@Override
		public Float convert(Object value) {
			if (value == null || (value instanceof String && ((String) value).isEmpty())) {
				return Float.valueOf(0.0F);
			}
			if (value instanceof Number) {
				return Float.valueOf(((Number) value).floatValue());
			} else {
				return Float.parseFloat(String.valueOf(value));
			}
		}
	}

	static class DoubleConverter implements Converter<Double> {
		@Override
		public Double convert(Object value) {
			if (value == null || (value instanceof String && ((String) value).isEmpty())) {
				return Double.valueOf(0.0);
			}
			if (value instanceof Number) {
				return Double.valueOf(((Number) value).doubleValue());
			} else {
				return Double.parseDouble(String.valueOf(value));
			}
		}
	}

	static class ShortConverter implements Converter<Short> {
		@Override
		public Short convert(Object value) {
			if (value == null || (value instanceof String && ((String) value).isEmpty())) {
				return Short.valueOf((short) 0);
			}
			if (value instanceof Number) {
				return Short.valueOf(((Number) value).shortValue());
			} else {
				return Short.parseShort(String.valueOf(value));
			}
		}
	}

	/**
	 * Only "1" and a case-insensitive "true", after trimming, give true; "0", "yes" or any other
	 * text gives false rather than failing.
	 */
	static class BooleanConverter implements Converter<Boolean> {
		@Override
		public Boolean convert(Object value) {
			if (value == null) {
				return Boolean.FALSE;
			}
			if (value instanceof Boolean) {
				return (Boolean) value;
			}
			String ret = String.valueOf(value).trim();
			if ("1".equals(ret)) {
				return Boolean.TRUE;
			}
			return Boolean.valueOf(ret);
		}
	}

	/**
	 * Takes the first character of a non-empty String, so "ab" gives 'a'; numbers, empty strings
	 * and null give null, so a char target can come back null.
	 */
	static class CharConverter implements Converter<Character> {
		@Override
		public Character convert(Object value) {
			if (value instanceof String && !((String) value).isEmpty()) {
				return ((String) value).charAt(0);
			} else if (value instanceof Character) {
				return (Character) value;
			}
			return null;
		}
	}

	/**
	 * Only a Byte or a non-empty String is accepted: Integer 5 gives null, and "300" throws
	 * NumberFormatException because it is out of byte range.
	 */
	static class ByteConverter implements Converter<Byte> {
		@Override
		public Byte convert(Object value) {
			if (value instanceof String && !((String) value).isEmpty()) {
				return Byte.valueOf(((String) value));
			} else if (value instanceof Byte) {
				return (Byte) value;
			}
			return null;
		}
	}

	/**
	 * Float and Double go through their shortest decimal string, so 0.1f gives 0.1 rather than its
	 * binary expansion. Long and BigInteger keep every digit. Other Numbers pass through
	 * doubleValue, so Integer 5 gives 5.0, and any other value is parsed as text and fails if it is
	 * not numeric.
	 */
	static class BigDecimalConverter implements Converter<BigDecimal> {
		@Override
		public BigDecimal convert(Object value) {
			if (value == null) {
				return ZERO_BIGDECIMAL;
			} else if (value instanceof BigDecimal) {
				return (BigDecimal) value;
			} else if (value instanceof Number) {
				if (value instanceof Float) {
					return new BigDecimal(Float.toString(((Float) value).floatValue()));
				} else if (value instanceof Double) {
					return new BigDecimal(Double.toString(((Double) value).doubleValue()));
				} else if (value instanceof Long || value instanceof BigInteger) {
					return new BigDecimal(value.toString());
				}
				return BigDecimal.valueOf(((Number) value).doubleValue());
			}
			return new BigDecimal(String.valueOf(value));
		}
	}

	public static class DateConverter implements Converter<java.util.Date> {
		/**
		 * SimpleDateFormat is not thread-safe, so each thread keeps its own parser for each
		 * pattern.
		 */
		private static final ThreadLocal<SimpleDateFormat> datetime = ThreadLocal
				.withInitial(() -> DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss"));
		private static final ThreadLocal<SimpleDateFormat> date = ThreadLocal
				.withInitial(() -> DateUtil.getDateFormat("yyyy-MM-dd"));
		private static final ThreadLocal<SimpleDateFormat> time = ThreadLocal
				.withInitial(() -> DateUtil.getDateFormat("HH:mm:ss"));

		@Override
		public java.util.Date convert(Object value) {
			if (value == null) {
				return null;
			} else if (value instanceof java.util.Date) {
				return (java.util.Date) value;
			} else if (value instanceof Number) {
				return new java.util.Date(((Number) value).longValue());
			}

			String ret = String.valueOf(value).trim();
			if (ret.isEmpty()) {
				return null;
			} else {
				// An all-digit string is also read as epoch milliseconds, so a compact yyyyMMdd
				// form is not parsed as a calendar date.
				if (ret.matches("\\d+")) {
					return new java.util.Date(Long.parseLong(ret));
				} else {
					try {
						// Dots become dashes first, then the pattern is chosen by shape: a space
						// means date and time, a colon alone means time only, and anything else
						// means date only.
						ret = ret.replace('.', '-'); // 支持yyyy.MM.dd格式
						if (ret.indexOf(' ') != -1) { // 带日期的时间
							return datetime.get().parse(ret);
						} else if (ret.indexOf(':') != -1) { // 只有时间
							return time.get().parse(ret);
						} else {
							return date.get().parse(ret);
						}
					} catch (ParseException e) {
						throw new IllegalArgumentException("Date format error: " + ret, e);
					}
				}
			}
		}
	}

	/**
	 * The SQL converters reuse the parent's parsing and rewrap the resulting milliseconds in their
	 * own type unless the result already has it; plain java.util.Date values reach them because a
	 * Date is not assignable to the SQL subclasses.
	 */
	public static class SQLDateConverter extends DateConverter {
		@Override
		public java.util.Date convert(Object value) {
			java.util.Date ret = super.convert(value);
			if (ret == null || ret instanceof java.sql.Date) {
				return ret;
			}
			return new java.sql.Date(ret.getTime());
		}
	}

	public static class SQLTimeConverter extends DateConverter {
		@Override
		public java.util.Date convert(Object value) {
			java.util.Date ret = super.convert(value);
			if (ret == null || ret instanceof Time) {
				return ret;
			}
			return new Time(ret.getTime());
		}
	}

	public static class SQLTimestampConverter extends DateConverter {
		@Override
		public java.util.Date convert(Object value) {
			java.util.Date ret = super.convert(value);
			if (ret == null || ret instanceof Timestamp) {
				return ret;
			}
			return new Timestamp(ret.getTime());
		}
	}

}
