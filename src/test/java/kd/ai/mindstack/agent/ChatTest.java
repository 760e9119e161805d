package kd.ai.mindstack.agent;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.StandIn;
import kd.ai.mindstack.model.chat.ChatOptions;

class ChatTest {

    @Test
    void plainLlmStreamedAndNot() {
        String model = StandIn.model();
        assertEquals("hello there model", MindStack.llmBuilder().model(model).build().generate("hello there model").getText());
        assertEquals("not streamed", MindStack.llmBuilder().model(model)
                .modelOptions(ChatOptions.builder().stream(false).build()).build().generate("not streamed").getText());
        String think = MindStack.llmBuilder().model(model).build().generate("```\n<think>one\ntwo\n</think>done\n```").getThinkText();
        assertEquals("one\ntwo\n", think, "streamed thinking keeps single line breaks");
    }
}
