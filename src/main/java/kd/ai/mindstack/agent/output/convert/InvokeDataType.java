/*
 * Helpers that decide how ObjectConverter treats a value. singleValueToString renders a value and
 * recurses into arrays. isSingleValue reports whether a value is null, a string, an array, a
 * number, a boolean, a date or, when asked, a List or Set.
 */
package kd.ai.mindstack.agent.output.convert;

import java.lang.reflect.Array;
import java.util.Date;
import java.util.List;
import java.util.Set;

class InvokeDataType {

	/**
	 * Arrays of any component type are read reflectively, so an int array {1, 2} gives "[1, 2]"
	 * and a null value gives "null".
	 */
	static String singleValueToString(Object v) {
		if (v != null && v.getClass().isArray()) {
			int len = Array.getLength(v);
			StringBuilder buf = new StringBuilder(1024);
			buf.append('[');
			for (int i = 0; i < len; i++) {
				if (i > 0) {
					buf.append(", ");
				}
				buf.append(singleValueToString(Array.get(v, i)));
			}
			buf.append(']');
			return buf.toString();
		}
		return String.valueOf(v);

	}

	public static boolean isSingleValue(final Object v, final boolean isListAndSet) {
		if (v == null) {
			return true;
		}
		final Class<?> cls = v.getClass();
		if (String.class == cls || cls.isArray()) {
			return true;
		}
		if (Number.class.isAssignableFrom(cls) || short.class == cls || int.class == cls || //
				long.class == cls || float.class == cls || double.class == cls || byte.class == cls) {
			return true;
		}
		if (Boolean.class.isAssignableFrom(cls) || boolean.class == cls) {
			return true;
		}
		if (Date.class.isAssignableFrom(cls)) {
			return true;
		}
		// Collections count only when the flag is set; ObjectConverter passes false, so lists and
		// sets go on to its JSON step.
		return isListAndSet && (List.class.isAssignableFrom(cls) || Set.class.isAssignableFrom(cls));
	}
}
