/*
 * Example from the README: an agent interface with one @Agent method and one @Tool, built over
 * the model ollama_tool_only (a local Ollama, or the model stand-in started on port 11434).
 */
import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.agent.spec.annotation.Agent;
import kd.ai.mindstack.agent.spec.annotation.Message;
import kd.ai.mindstack.agent.spec.annotation.Tool;

public class Example {

    public interface Assistant {
        @Agent(system = @Message("You are a helpful assistant."), user = @Message("{{question}}"))
        String ask(String question);

        @Tool(description = "Tells the weather of a city")
        default String weather(String city) {
            return "sunny in " + city;
        }
    }

    public static void main(String[] args) {
        Assistant assistant = MindStack.agentBuilder(Assistant.class).model("ollama_tool_only").build();
        System.out.println(assistant.ask("Use the weather tool with {\"city\": \"Paris\"}"));
    }
}
