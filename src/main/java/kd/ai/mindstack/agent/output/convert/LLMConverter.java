/*
 * Converts an LLM call result to a requested type, preferring an OutputParser registered for that
 * type and otherwise delegating to ObjectConverter.
 */
package kd.ai.mindstack.agent.output.convert;

import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.output.parser.OutputParser;
import kd.ai.mindstack.agent.output.parser.OutputParsers;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.observation.log.Logable;
import kd.ai.mindstack.utils.AgentUtil;

/**
 * 调用LLM得到的结果做一次转换处理，根据<br/>
 * 1、自定义转换逻辑处理结果：数据清洗等 <br/>
 * 2、使用默认逻辑转换结果
 */
public final class LLMConverter implements Logable {

	private LLMConverter() {

	}

	/**
	 * With a parser, an AIMessage is reduced to its non-thinking text unless the target is itself
	 * an AIMessage type, and only a String result is parsed, after thinking content is removed; the
	 * parsed value is then converted to toType. A
	 * non-String result, or a type with no parser, falls through to ObjectConverter.
	 */
	public static <T> T convert(Object result, Class<T> toType, AgentContext context) {
		OutputParser<T> outputParser = OutputParsers.getOutputParser(toType);
		if (outputParser != null) {
			// 处理为OutputParser约定的格式，
			if (result instanceof AIMessage && !AIMessage.class.isAssignableFrom(toType)) {
				result = ((AIMessage) result).getNonThinkText();
			}
			if (result instanceof String) {
				// 解析结果再转为目标类型，如 BigDecimal 转 int、Date 转 Timestamp
				return ObjectConverter.convert(outputParser.parse(AgentUtil.removeThinking((String) result)), toType);
			}
		}
		// 否则当成普通类型转换：String OR 对象
		return ObjectConverter.convert(result, toType);
	}

}
