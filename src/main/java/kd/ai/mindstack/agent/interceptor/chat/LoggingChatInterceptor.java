/*
 * Stateless singleton that logs each request, passes it to the next chain step, then logs and
 * returns that step's response.
 */
package kd.ai.mindstack.agent.interceptor.chat;

import kd.ai.mindstack.agent.tool.action.InvokeData;
import kd.ai.mindstack.observation.log.LogMarkers;
import kd.ai.mindstack.observation.log.Logable;

public final class LoggingChatInterceptor implements Logable, ChatInterceptor {

    
    public final static LoggingChatInterceptor INSTANCE = new LoggingChatInterceptor();
    
    private LoggingChatInterceptor() {
        
    }
    
    @Override
    public InvokeData call(InvokeData request, ChatInterceptorChain chain) {
        logger.info(LogMarkers.INTERCEPTOR_REQUEST, "[request] {}", request.toString());
        // Anything thrown further down propagates, so failed calls log no response line.
        InvokeData response = chain.nextCall(request);
        logger.info(LogMarkers.INTERCEPTOR_RESPONSE, "[response] {}", response.toString());
        return response;
    }

}
