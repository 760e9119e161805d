/*
 * Checks that PromptChainAgent feeds each step's reply into the next step, the echoed replies
 * exposing how step prompts nest around the original input.
 */
package kd.ai.mindstack.lib.agents.chain;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.ai.mindstack.StandIn;

class PromptChainAgentTest {

    @Test
    void eachStepGetsThePreviousReply() {
        PromptChainAgent agent = new PromptChainAgent(b -> b.model(StandIn.model()));
        // 替身原样回显，所以每一步的回复就是该步收到的输入
        assertEquals("{Translate}\n {{Summarize}\n {some text}}", agent.chain("some text", "Summarize", "Translate"));
    }
}
