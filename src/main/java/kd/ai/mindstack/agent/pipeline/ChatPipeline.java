/*
 * Hook interface for rewriting the raw request body before it goes to the model. It also rewrites
 * the raw response text, either per streamed chunk or per line, before parsing. Every method
 * defaults to passing its input through unchanged, so an implementation overrides only the hooks
 * it needs. Ordering comes from the Ordered contract it extends.
 */
package kd.ai.mindstack.agent.pipeline;

import java.util.Map;

import kd.ai.mindstack.agent.interceptor.Ordered;

/**
 * Intercepting and modifying the raw request body and response text of the model before they are parsed.
 */
public interface ChatPipeline extends Ordered {

    /**
     * Intercepts the request body before it is sent to the model.
     *
     * @param requestBody api请求体
     * @param context  The request context.
     *
     * @return 处理后的请求体
     */
    default Map<String, Object> onRequest(Map<String, Object> requestBody, ChatPipelineRequestContext context) {
        // Identity default. The context carries the agent name, the tool calls and the request
        // attributes.
        return requestBody;
    }

    /***
     * Intercepts the response content at the chunk level, allowing for modification of each chunk.
     * <p>
     * If no modification is required for this chunk, you can directly return the input string,
     * or you may return a new chunk as needed.
     *
     * @param responseChunk 正在处理的流中的当前响应块
     * @param context 当模型回调被触发时，由模型填充的上下文
     *
     * @return 处理后的新响应
     */
    default String onResponseChunk(String responseChunk, ChatPipelineResponseContext context) {

        // Identity default. The response context adds the chunk index, streaming and finish
        // details to the shared attributes.
        return responseChunk;
    }

    /***
     * Intercepts each line of the raw text returned from the API for modification.
     * <p>
     * The default implementation returns the input line as is.
     *
     * @param line The current line of text from the API.
     * @param context 当模型回调被触发时，由模型填充的上下文
     *
     * @return The processed line, which can be either modified or returned unchanged.
     */
    default String onResponseLine(String line, ChatPipelineResponseContext context) {
        return line;
    }
}
