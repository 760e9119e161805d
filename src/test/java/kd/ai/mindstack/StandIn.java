package kd.ai.mindstack;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import kd.ai.mindstack.provider.model.ModelFactory;
import kd.ai.mindstack.provider.model.ModelRegistry;
import kd.ai.mindstack.provider.model.chat.CommonChatModel;
import kd.ai.mindstack.stubs.ModelServerStandIn;

/** Starts the model stand-in once for all tests and registers the chat model "standin" on it. */
public final class StandIn {

    private static final String MODEL = "standin";
    public static final ModelServerStandIn SERVER;

    static {
        try {
            SERVER = ModelServerStandIn.start(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ModelFactory.register(new ModelRegistry(Map.of("name", MODEL, "model", "stand-in",
                "baseUrl", SERVER.url("/v1/chat/completions"), "apiKey", ""), CommonChatModel::new));
    }

    private StandIn() {
    }

    /** The registered model's name; calling it starts the stand-in. */
    public static String model() {
        return MODEL;
    }
}
