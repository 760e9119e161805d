/*
 * Checks that ClassifyAgent sends the text and label list to the model and maps the reply back to
 * one of the given labels, or throws ClassifyException when the reply names none.
 */
package kd.ai.mindstack.lib.agents.classify;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.mindstack.StandIn;
import kd.ai.mindstack.exception.ClassifyException;

class ClassifyAgentTest {

    private final ClassifyAgent agent = new ClassifyAgent(b -> b.model(StandIn.model()));

    @Test
    void classifiesIntoTheLabelTheReplyNames() {
        // 替身回复内容中最后一个代码块，即模型给出的标签
        assertEquals("positive", agent.classify("Great service!\n```\nPositive\n```", " negative", "positive"));

        // The prompt is read from the last message of the latest request; the reply Positive
        // mapped to positive, so matching ignores case.
        List<JSONObject> requests = StandIn.SERVER.requests();
        JSONArray messages = requests.get(requests.size() - 1).getJSONArray("messages");
        String prompt = messages.getJSONObject(messages.size() - 1).getString("content");
        // The label given as " negative" shows up trimmed, and labels are joined by commas without
        // spaces.
        assertTrue(prompt.contains("categories: negative,positive"), prompt);
        assertTrue(prompt.contains("Great service!"), prompt);

        // 一个标签是另一个的子串：回复说的是较长的那个
        assertEquals("not spam", agent.classify("Hi Bob\n```\nNot spam\n```", "spam", "not spam"));
    }

    @Test
    void aReplyNamingNoLabelFails() {
        ClassifyException e = assertThrows(ClassifyException.class,
                () -> agent.classify("So so.\n```\nneutral\n```", "negative", "positive"));
        // The message lists the labels as given and quotes the unmatched reply.
        assertEquals("Cannot classify to one of [negative, positive]: neutral", e.getMessage());
    }
}
