/*
 * Terminal chat step that turns a method call into a model conversation. call builds system and
 * user messages from the method's tool spec prompts or from its rendered arguments, and appends
 * output-format instructions for the return type. It then records both messages in the context
 * memory and sends the memory window to the model through the reasoner. A moderation check of the
 * same window runs on a background thread while the model executes and is awaited only afterwards,
 * so a flagged result puts the memory back as it was and throws before the answer reaches memory.
 */
package kd.ai.mindstack.agent.interceptor.chat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.engine.AgentContextImpl;
import kd.ai.mindstack.agent.interceptor.Ordered;
import kd.ai.mindstack.agent.memory.Memory;
import kd.ai.mindstack.agent.output.parser.OutputParsers;
import kd.ai.mindstack.agent.prompt.Prompt;
import kd.ai.mindstack.agent.reasoner.Reasoner;
import kd.ai.mindstack.agent.reasoner.Reasoners;
import kd.ai.mindstack.agent.spec.ToolSpec;
import kd.ai.mindstack.agent.tool.action.InvokeData;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.data.message.Message;
import kd.ai.mindstack.data.message.StreamingAIMessage;
import kd.ai.mindstack.data.message.SystemMessage;
import kd.ai.mindstack.data.message.UserMessage;
import kd.ai.mindstack.exception.ModerationException;
import kd.ai.mindstack.guardrail.GuardrailPhase;
import kd.ai.mindstack.guardrail.result.GuardrailResult;
import kd.ai.mindstack.model.chat.ChatModel;
import kd.ai.mindstack.model.chat.ChatOptions;
import kd.ai.mindstack.model.chat.response.ChatResponse;
import kd.ai.mindstack.model.moderation.Moderation;
import kd.ai.mindstack.model.moderation.ModerationModel;
import kd.ai.mindstack.taskgraph.Executable;
import kd.ai.mindstack.taskgraph.TaskGraph;
import kd.ai.mindstack.thread.ThreadExecutors;
import kd.ai.mindstack.utils.AgentUtil;
import kd.ai.mindstack.utils.ExceptionUtil;
import kd.ai.mindstack.utils.StringUtil;

public final class ChatModelChatInterceptor extends FinalChatInterceptor {

    private final Method method;
    private final Object[] args;
    private final AgentContext context;

    public ChatModelChatInterceptor(Method method, Object[] args, AgentContext context) {
        this.method = method;
        this.args = args;
        this.context = context;
    }

    @Override
    public int getOrder() {
        return Ordered.LOWEST;
    }

    @Override
    public InvokeData call(InvokeData data) {
        SystemMessage systemMessage = null;
        UserMessage userMessage = null;
        // Starts from the runtime options; a prompt's own options replace them only when the
        // context's merge condition accepts that prompt, which needs the context to be an
        // AgentContextImpl.
        ChatOptions modelOptions = context.getRuntimeModelOptions();
        Predicate<Prompt> mergeModelOptionsCondition = ((AgentContextImpl) context).getMergeModelOptionsCondition();

        // The system and user prompts come from the tool spec parsed for the invoked method;
        // either may yield null, which the checks below handle.
        ToolSpec toolSpec = context.getToolService().getToolParser().getOrParseToolSpec(method);
        Prompt systemPrompt = toolSpec.getSystem().toPrompt(context);
        Prompt userPrompt = toolSpec.getUser().toPrompt(context);
        if (systemPrompt != null) {
            // Request values become prompt variables before rendering, so placeholders resolve
            // against this call's data.
            systemPrompt.getVarProvider().setAll(data.getAll());
            systemMessage = systemPrompt.toSystemMessage(context);
            if (systemPrompt.getModelOptions() != null && mergeModelOptionsCondition.test(systemPrompt)) {
                modelOptions = systemPrompt.getModelOptions();
            }

        }
        if (userPrompt != null) {
            userPrompt.getVarProvider().setAll(data.getAll());
            userMessage = userPrompt.toUserMessage(context);
            // Checked after the system prompt, so user-prompt options win when both qualify.
            if (userPrompt.getModelOptions() != null && mergeModelOptionsCondition.test(userPrompt)) {
                modelOptions = userPrompt.getModelOptions();
            }
        }
        // Without a user prompt, the method arguments become the user text, one per line; with
        // null args no user message is made.
        if (userMessage == null) {
            // 渲染参数
            AgentUtil.renderArgs(args, context);
            if (args != null) {
                userMessage = new UserMessage(StringUtil.join("\n", args));
            }
        }

        Class<?> returnType = data.returnType();
        AgentContextImpl contextImpl = (AgentContextImpl) context;
        // 输入护栏：MASK 替换发送的文本；REFUSE 以其提示作答，不再调用模型
        if (userMessage != null) {
            GuardrailResult guarded = contextImpl.guard(GuardrailPhase.INPUT, userMessage::getText, data.getAll());
            if (guarded.type() == GuardrailResult.ResultType.REFUSE) {
                return InvokeData.fromResult(AIMessage.fromText(AgentContextImpl.guardedText(guarded, null)), returnType);
            }
            if (guarded.type() == GuardrailResult.ResultType.MASK) {
                userMessage = new UserMessage(AgentContextImpl.guardedText(guarded, null));
            }
        }
        String formatInstructions = OutputParsers.getFormatInstructions(returnType);
        if (!StringUtil.isEmpty(formatInstructions)) {
            // Instructions not already phrased as a command get the standard lead-in; e.g. "JSON"
            // with user text "Hi" becomes "Hi\n\nYou must answer strictly in the following format:
            // JSON".
            if (!formatInstructions.startsWith("\nYou must")) {
                formatInstructions = "\nYou must answer strictly in the following format: " + formatInstructions;
            }
            if (userMessage == null) {
                userMessage = new UserMessage(formatInstructions);
            } else {
                userMessage = new UserMessage(userMessage.getText() + '\n' + formatInstructions);
            }
        }

        // The system message is stored before the user message, and both go in before the window
        // is read, so the model sees them in that order.
        Memory chatMemory = context.getMemory();
        // The memory as it was before this call, put back when moderation flags the call.
        List<Message> unflagged = new ArrayList<>(chatMemory.getSnapshot());
        if (systemMessage != null) {
            chatMemory.add(systemMessage);
        }
        if (userMessage != null) {
            chatMemory.add(userMessage);
        }

        // The window is copied so that moderation and the reasoner share one fixed list.
        List<Message> messages = new ArrayList<>(chatMemory.getWindow());
        // Started before model execution so both run at the same time.
        Future<ModerationException> moderationFuture = verifyModeration(messages);
        String taskName = toolSpec.getName();
        Executable<AIMessage> executable = reasonAndPlan(messages, modelOptions);
        TaskGraph graph = TaskGraph.create(taskName, context.getEventEmitter());
        // Blocks until the plan finishes; the graph is created with the tool spec name and the
        // context's event emitter.
        AIMessage ret = executable.execute(graph);

        // The moderation task returns a flagged result instead of throwing it. It is thrown here,
        // caught by the catch below, and passed through wrapAsRuntimeException, as are
        // interruption and task failure. The model answer is then dropped and never stored, and
        // the flagged messages are taken out of memory again.
        if (moderationFuture != null) {
            try {
                ModerationException moderationException = moderationFuture.get();
                if (moderationException != null) {
                    chatMemory.setSnapshot(unflagged);
                    throw moderationException;
                }
            } catch (Exception e) {
                throw ExceptionUtil.wrapAsRuntimeException(e);
            }
        }

        // Streaming messages are not added to memory here; complete answers are.
        if (!(ret instanceof StreamingAIMessage)) {
            chatMemory.add(ret);
        }
        // 输出护栏：MASK 替换回复文本，REFUSE 以其提示替换回复
        GuardrailResult guarded = contextImpl.guard(GuardrailPhase.OUTPUT, ret::getText, data.getAll());
        if (guarded.type() != GuardrailResult.ResultType.PASS) {
            ret = AIMessage.fromText(AgentContextImpl.guardedText(guarded, null));
        }
        // The answer is converted for the method's declared return type.
        return InvokeData.fromResult(ret, returnType);
    }

    private Executable<AIMessage> reasonAndPlan(List<Message> messages, ChatOptions modelOptions) {
        // The model name comes from the chosen options, else from the context default; the
        // instance is shared through ChatModelCache.
        String model = modelOptions.model();
        if (StringUtil.isEmpty(model)) {
            model = context.getModel();
        }
        ChatModel chatModel = ChatModelCache.getOrCreateModel(context, model);
        Reasoner reasoner = context.getReasoner();
        // With no configured reasoner, NON_REASON is used.
        if (reasoner == null) {
            reasoner = Reasoners.NON_REASON;
        }
        return reasoner.reasonAndPlan(messages, chatModel, context);
    }

    private Future<ModerationException> verifyModeration(List<Message> messages) {
        // Returns null when no moderation model is set, which call treats as nothing to check.
        ModerationModel moderationModel = context.getModerationModel();
        if (moderationModel != null) {
            return ThreadExecutors.get().submit(() -> {
                // All message texts are joined with newlines and moderated as one string.
                StringBuilder text = new StringBuilder(256);
                for (Message message : messages) {
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    text.append(message.getText());

                }
                ChatResponse<Moderation> response = moderationModel.moderate(text.toString());
                // A null response counts as not flagged.
                if (response != null) {
                    Moderation moderation = response.content();
                    if (moderation.flagged()) {
                        return new ModerationException("Violates content policy: " + moderation.flaggedText());
                    }
                }
                return null;
            });
        }
        return null;
    }

}
