/*
 * Obtains one round of structured reasoning steps from the model: the static helper builds an
 * agent proxy for this interface and calls its reasoning method, whose reply is shaped as a
 * ReasoningSteps object; the structured reasoner calls the helper once per round.
 */
package kd.ai.mindstack.agent.reasoner.structured;

import java.util.List;

import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.agent.spec.SchemaGenerator;
import kd.ai.mindstack.agent.spec.annotation.Agent;
import kd.ai.mindstack.agent.tool.ToolObject;
import kd.ai.mindstack.data.message.Message;
import kd.ai.mindstack.model.chat.ChatOptions;
import kd.ai.mindstack.model.chat.request.ToolChoice;
import kd.ai.mindstack.observation.log.Logable;
import kd.ai.mindstack.utils.JsonUtil;

/**
 * Interface representing a reasoning step agent.
 * Extends the Logable interface to provide logging capabilities.
 */
interface ReasoningStepAgent extends Logable {
    /**
     * The name of this class, used for agent identification.
     */
    String NAME = ReasoningStepAgent.class.getSimpleName();

    /**
     * Retrieves the reasoning steps from the agent.
     *
     * @return An object containing the reasoning steps.
     */
    @Agent
    ReasoningSteps reasoning();

    /**
     * Static method to perform reasoning with the given messages, model, and tools.
     *
     * @param messages The list of messages to be processed.
     * @param model     The model to be used for reasoning.
     * @param tools     The list of tools to be used in the reasoning process.
     * @return An object containing the reasoning steps.
     */
    static ReasoningSteps reasoning(List<Message> messages, String model, List<ToolObject> tools) {
        // A fresh agent is built on every call. The tools are listed but tool choice is set to
        // NONE, streaming is off, and the "format" option carries the JSON schema generated from
        // ReasoningSteps so the reply can be read into that class.
        ReasoningStepAgent agent = MindStack.agentBuilder(ReasoningStepAgent.class)
                .model(model)
                .messages(messages.toArray(new Message[0]))
                .tools(tools.toArray(new ToolObject[0]))
                .toolChoice(ToolChoice.NONE)
                .modelOptions(ChatOptions.defaultBuilder()
                        .stream(false)
                        .additional("format",
                                JsonUtil.parseObject(SchemaGenerator.genFunctionSchemaJson(ReasoningSteps.class).getValue()))
                        .build())
                .build();
        return agent.reasoning();
    }
}
