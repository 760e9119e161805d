package kd.ai.mindstack.agent.output.parser;

/**
 * 提供输出值类型的格式要求以及解析规则
 */
public interface OutputParser<T> {

	/** 返回给模型的输出格式说明 */
	String getFormatInstructions();

    /** 根据ai回复来实现类型转换 */
    T parse(final String text);
}
