/*
 * Base for pipeline contexts. It holds a read-only map of request and response attributes under
 * the string keys declared here.
 */
package kd.ai.mindstack.agent.pipeline;

import java.util.Collections;
import java.util.Map;

public abstract class ChatPipelineContext {

    /**
     * ReqResCtxAttrs#model The name of the model.
     */
    public static final String REQ_RES_CTX_ATTRS_MODEL = "model";

    /**
     * ReqResCtxAttrs#endpoint
     */
    public static final String REQ_RES_CTX_ATTRS_ENDPOINT = "endpoint";

    /**
     * ReqResCtxAttrs#requestId
     */
    public static final String REQ_RES_CTX_ATTRS_REQUEST_ID = "requestId";

    /**
     * ReqResCtxAttrs#parentRequestId
     */
    public static final String REQ_RES_CTX_ATTRS_PARENT_REQUEST_ID = "parentId";

    /**
     * ReqResCtxAttrs#agentCallId
     */
    public static final String REQ_RES_CTX_ATTRS_AGENT_CALL_ID = "agentCallId";

    /**
     * ReqResCtxAttrs#sessionId
     */
    public static final String REQ_RES_CTX_ATTRS_SESSION_ID = "sessionId";

    /**
     * ReqResCtxAttrs#isToolCall
     */
    public static final String REQ_RES_CTX_ATTRS_IS_TOOL_CALL = "isToolCall";


    /**
     * Keyed by the constants above. The parent request id is stored under "parentId", not a key
     * matching the constant's name.
     */
    private final Map<String, Object> reqResCtxAttrs;

    protected ChatPipelineContext(Map<String, Object> reqResCtxAttrs) {
        // The map is wrapped, not copied, so later changes to the caller's map show through, while
        // pipeline code cannot write to it. A null map throws here.
        this.reqResCtxAttrs = Collections.unmodifiableMap(reqResCtxAttrs);
    }

    public Map<String, Object> getAttributes() {
        return this.reqResCtxAttrs;
    }

    public final boolean isToolCall() {
        // Unboxing cast: it throws NullPointerException when the isToolCall attribute is absent
        // and ClassCastException when it holds a non-Boolean.
        return (Boolean) reqResCtxAttrs.get(REQ_RES_CTX_ATTRS_IS_TOOL_CALL);
    }

}
