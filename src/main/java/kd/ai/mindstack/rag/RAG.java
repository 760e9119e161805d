/*
 * Produces retrieval-augmented answers. builder() returns a new RAGBuilderImpl.
 */
package kd.ai.mindstack.rag;

import kd.ai.mindstack.data.message.AIMessage;

/**
 * RAG服务接口，提供generate接口
 *
 */
public interface RAG {

    AIMessage generate(String question, int limit);


    static RAGBuilder builder() {
        return new RAGBuilderImpl();
    }

}
