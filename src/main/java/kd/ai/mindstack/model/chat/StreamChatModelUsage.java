/*
 * Per-stream state of one streamed reply: the chunk counter, the finish reason and the usage.
 * Written on the stream-reader thread and read in callbacks, so every field is atomic or volatile.
 */
package kd.ai.mindstack.model.chat;

import kd.ai.mindstack.data.message.FinishReason;
import kd.ai.mindstack.data.message.TokenUsage;

import java.util.concurrent.atomic.AtomicInteger;

class StreamChatModelUsage {

    private final AtomicInteger chunks = new AtomicInteger();
    private volatile FinishReason finishReason;
    private volatile TokenUsage tokenUsage;

    AtomicInteger chunks() {
        return chunks;
    }

    FinishReason getFinishReason() {
        return finishReason;
    }

    void setFinishReason(FinishReason finishReason) {
        this.finishReason = finishReason;
    }

    TokenUsage getTokenUsage() {
        return tokenUsage;
    }

    void setTokenUsage(TokenUsage tokenUsage) {
        this.tokenUsage = tokenUsage;
    }
}
