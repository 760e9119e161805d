/*
 * Chat response format names, each rendered as a one-field JSON type object.
 */
package kd.ai.mindstack.model.chat.request;

import kd.ai.mindstack.agent.spec.SchemaGenerator;

public enum ResponseFormat {
	text, json_object;

	public String toJson() {
		// For example, json_object gives {"type":"json_object"}.
		return "{\"type\":\"" + name() + "\"}";
	}

	public static String format(final Class<?> dataType) {
		return SchemaGenerator.genFunctionSchemaJson(dataType).getValue();
	}
}
