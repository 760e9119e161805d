/*
 * STAND-IN for an OpenAI-style chat-completions model server (a hosted LLM or a local Ollama);
 * it is not a model. It runs on the JDK's com.sun.net.httpserver at 127.0.0.1 and computes each
 * reply from the request:
 *  - the last message is a tool message: the contents of the tool messages since the last
 *    assistant message (the model reports the tool results);
 *  - else tools are sent, tool_choice is not "none" and the last user message names a tool: one
 *    call to that tool, its arguments the first JSON object in that message ({} if none);
 *  - else the last user message that holds a fenced code block (fences at the start of a line):
 *    the inside of its last one (so a question's block still answers when an agent appends a
 *    message of its own, such as format instructions, after it);
 *  - else the last user message's text (an echo).
 * "stream": true answers with server-sent events of delta pieces, else with one JSON body; a
 * request without messages gets HTTP 400 and an error body. Every chat request body is kept in
 * requests() so tests can check what reached the server.
 * A POST to a path ending in /embeddings answers {"input": [...]} with one vector per text: its
 * lower-cased words hashed into 64 buckets and normalised, so texts sharing words score near.
 * The same server also stands in for DuckDuckGo's HTML search page at /html/ (its own handler,
 * search): a form POST with field q is answered by the result blocks a DuckDuckGo page holds
 * (div.result.results_links_deep.web-result with a.result__a and a.result__snippet), one for each
 * entry of the corpus stubs/search-corpus.json (read from the working directory) whose title or
 * snippet holds a word of the query, in corpus order; the corpus holds an ad link and a repeated one.
 * Start by hand: java -cp <classpath> kd.ai.mindstack.stubs.ModelServerStandIn 11434
 */
package kd.ai.mindstack.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class ModelServerStandIn {

    private static final String WORD_GAP = "[^\\p{L}\\p{N}]+";

    private final HttpServer server;
    private final List<JSONObject> requests = new CopyOnWriteArrayList<>();

    private ModelServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.createContext("/html/", this::search);
        server.start();
    }

    /** Starts on the given port; 0 takes a free one. */
    public static ModelServerStandIn start(int port) throws IOException {
        return new ModelServerStandIn(port);
    }

    public static void main(String[] args) throws IOException {
        ModelServerStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 11434);
        System.out.println("model stand-in listening at " + standIn.url("/v1/chat/completions"));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public List<JSONObject> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/embeddings")) {
                embeddings(exchange);
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod()) || !path.endsWith("/chat/completions")) {
                send(exchange, 404, "application/json", error("not_found", "no such path: " + path));
                return;
            }
            JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            requests.add(request);
            JSONArray messages = request.getJSONArray("messages");
            if (messages == null || messages.isEmpty()) {
                send(exchange, 400, "application/json", error("invalid_request_error", "messages must not be empty"));
                return;
            }
            chat(exchange, request, messages);
        }
    }

    private void search(HttpExchange exchange) throws IOException {
        try (exchange) {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String query = "";
            for (String field : form.split("&")) {
                if (field.startsWith("q=")) {
                    query = URLDecoder.decode(field.substring(2), StandardCharsets.UTF_8);
                }
            }
            if (!"POST".equals(exchange.getRequestMethod()) || query.isBlank()) {
                send(exchange, 400, "text/html", "<html><body>Bad request</body></html>");
                return;
            }
            Set<String> words = new HashSet<>(Arrays.asList(query.toLowerCase().split(WORD_GAP)));
            words.remove("");
            StringBuilder html = new StringBuilder("<html><body><div id=\"links\" class=\"results\">\n");
            JSONArray corpus = JSON.parseArray(Files.readString(Path.of("stubs/search-corpus.json")));
            for (int i = 0; i < corpus.size(); i++) {
                JSONObject entry = corpus.getJSONObject(i);
                String title = entry.getString("title");
                String snippet = entry.getString("snippet");
                if (Arrays.stream((title + " " + snippet).toLowerCase().split(WORD_GAP)).noneMatch(words::contains)) {
                    continue;
                }
                String href = html(entry.getString("url"));
                html.append("<div class=\"result results_links results_links_deep web-result\">")
                        .append("<div class=\"links_main links_deep result__body\"><h2 class=\"result__title\">")
                        .append("<a rel=\"nofollow\" class=\"result__a\" href=\"").append(href).append("\">")
                        .append(html(title)).append("</a></h2><a class=\"result__snippet\" href=\"").append(href)
                        .append("\">").append(html(snippet)).append("</a></div></div>\n");
            }
            send(exchange, 200, "text/html", html.append("</div></body></html>").toString());
        }
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void chat(HttpExchange exchange, JSONObject request, JSONArray messages) throws IOException {
        String content = null;
        JSONObject toolCall = null;
        JSONObject last = messages.getJSONObject(messages.size() - 1);
        String userText = lastUserText(messages);
        if ("tool".equals(last.getString("role"))) {
            StringBuilder results = new StringBuilder();
            for (int i = messages.size() - 1; i >= 0 && "tool".equals(messages.getJSONObject(i).getString("role")); i--) {
                results.insert(0, (results.length() > 0 ? "\n" : "") + messages.getJSONObject(i).getString("content"));
            }
            content = results.toString();
        } else {
            String tool = calledTool(request, userText);
            if (tool != null) {
                toolCall = new JSONObject(true);
                toolCall.put("id", "call_" + UUID.randomUUID().toString().replace("-", ""));
                toolCall.put("type", "function");
                JSONObject function = new JSONObject(true);
                function.put("name", tool);
                function.put("arguments", firstJsonObject(userText));
                toolCall.put("function", function);
            } else {
                String block = null;
                for (int i = messages.size() - 1; i >= 0 && block == null; i--) {
                    if ("user".equals(messages.getJSONObject(i).getString("role"))) {
                        block = lastFencedBlock(String.valueOf(messages.getJSONObject(i).getString("content")));
                    }
                }
                content = block != null ? block : userText;
            }
        }
        String finishReason = toolCall != null ? "tool_calls" : "stop";
        String completion = toolCall != null ? toolCall.toJSONString() : content;
        JSONObject usage = new JSONObject(true);
        usage.put("prompt_tokens", tokens(messages.toJSONString()));
        usage.put("completion_tokens", tokens(completion));
        usage.put("total_tokens", usage.getIntValue("prompt_tokens") + usage.getIntValue("completion_tokens"));
        String model = request.getString("model");
        if (request.getBooleanValue("stream")) {
            StringBuilder events = new StringBuilder();
            if (toolCall != null) {
                // 第一段带 id 与函数名，其余按 index 续写参数
                String arguments = toolCall.getJSONObject("function").getString("arguments");
                int half = arguments.length() / 2;
                toolCall.getJSONObject("function").put("arguments", arguments.substring(0, half));
                events.append(event(model, delta("tool_calls", List.of(toolCall)), null, null));
                JSONObject rest = new JSONObject(true);
                rest.put("index", 0);
                rest.put("function", JSON.parseObject("{}").fluentPut("arguments", arguments.substring(half)));
                events.append(event(model, delta("tool_calls", List.of(rest)), null, null));
            } else {
                for (String piece : content.split("(?<=\\s)")) {
                    events.append(event(model, delta("content", piece), null, null));
                }
            }
            events.append(event(model, new JSONObject(), finishReason, usage));
            events.append("data: [DONE]\n\n");
            send(exchange, 200, "text/event-stream", events.toString());
        } else {
            JSONObject message = new JSONObject(true);
            message.put("role", "assistant");
            message.put("content", content);
            if (toolCall != null) {
                message.put("tool_calls", List.of(toolCall));
            }
            JSONObject choice = new JSONObject(true);
            choice.put("index", 0);
            choice.put("message", message);
            choice.put("finish_reason", finishReason);
            JSONObject body = new JSONObject(true);
            body.put("id", "chatcmpl-" + UUID.randomUUID());
            body.put("object", "chat.completion");
            body.put("model", model);
            body.put("choices", List.of(choice));
            body.put("usage", usage);
            send(exchange, 200, "application/json", body.toJSONString());
        }
    }

    private void embeddings(HttpExchange exchange) throws IOException {
        JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONArray data = new JSONArray();
        int tokens = 0;
        for (String text : request.getJSONArray("input").toJavaList(String.class)) {
            double[] vector = new double[64];
            for (String word : text.toLowerCase().split(WORD_GAP)) {
                if (!word.isEmpty()) {
                    vector[Math.floorMod(word.hashCode(), vector.length)]++;
                    tokens++;
                }
            }
            double norm = Math.sqrt(Arrays.stream(vector).map(v -> v * v).sum());
            JSONArray embedding = new JSONArray();
            for (double v : vector) {
                embedding.add(norm == 0 ? 0 : v / norm);
            }
            data.add(new JSONObject(true).fluentPut("index", data.size()).fluentPut("embedding", embedding));
        }
        JSONObject usage = new JSONObject(true).fluentPut("prompt_tokens", tokens).fluentPut("total_tokens", tokens);
        send(exchange, 200, "application/json",
                new JSONObject(true).fluentPut("data", data).fluentPut("model", request.getString("model")).fluentPut("usage", usage).toJSONString());
    }

    private static String lastUserText(JSONArray messages) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            JSONObject message = messages.getJSONObject(i);
            if ("user".equals(message.getString("role"))) {
                return String.valueOf(message.getString("content"));
            }
        }
        return "";
    }

    /**
     * The inside of the last closed fenced block: an opening line of three or more backticks
     * (optionally with a language), closed by a line of at least as many backticks, so a block
     * fenced with four backticks may hold a fenced block itself. Backticks inside a line are text.
     */
    private static String lastFencedBlock(String text) {
        String last = null;
        StringBuilder inside = null;
        int fence = 0;
        for (String line : text.split("\n", -1)) {
            String trimmed = line.strip();
            int ticks = trimmed.length() - trimmed.replaceFirst("^`+", "").length();
            if (inside == null && ticks >= 3 && trimmed.indexOf('`', ticks) < 0) {
                inside = new StringBuilder();
                fence = ticks;
            } else if (inside != null && ticks >= fence && ticks == trimmed.length()) {
                last = inside.toString().strip();
                inside = null;
            } else if (inside != null) {
                inside.append(line).append('\n');
            }
        }
        return last;
    }

    /** The tool whose name appears first in the user's text, when tools may be called. */
    private static String calledTool(JSONObject request, String userText) {
        JSONArray tools = request.getJSONArray("tools");
        if (tools == null || "none".equals(request.getString("tool_choice"))) {
            return null;
        }
        String found = null;
        int at = Integer.MAX_VALUE;
        for (int i = 0; i < tools.size(); i++) {
            String name = tools.getJSONObject(i).getJSONObject("function").getString("name");
            int index = userText.indexOf(name);
            if (index >= 0 && index < at) {
                found = name;
                at = index;
            }
        }
        return found;
    }

    /** The first balanced {...} in the text that parses as JSON, or {}. */
    private static String firstJsonObject(String text) {
        for (int start = text.indexOf('{'); start >= 0; start = text.indexOf('{', start + 1)) {
            int depth = 0;
            for (int i = start; i < text.length(); i++) {
                char c = text.charAt(i);
                depth += c == '{' ? 1 : c == '}' ? -1 : 0;
                if (depth == 0) {
                    try {
                        return JSON.parseObject(text.substring(start, i + 1)).toJSONString();
                    } catch (RuntimeException notJson) {
                        break;
                    }
                }
            }
        }
        return "{}";
    }

    private static int tokens(String text) {
        return text == null || text.isBlank() ? 0 : text.strip().split("\\s+").length;
    }

    private static JSONObject delta(String key, Object value) {
        JSONObject delta = new JSONObject(true);
        delta.put(key, value);
        return delta;
    }

    private static String event(String model, JSONObject delta, String finishReason, JSONObject usage) {
        JSONObject chunk = new JSONObject(true);
        chunk.put("object", "chat.completion.chunk");
        chunk.put("model", model);
        JSONObject choice = new JSONObject(true);
        choice.put("index", 0);
        choice.put("delta", delta);
        choice.put("finish_reason", finishReason);
        chunk.put("choices", List.of(choice));
        if (usage != null) {
            chunk.put("usage", usage);
        }
        return "data: " + JSON.toJSONString(chunk, com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue) + "\n\n";
    }

    private static String error(String type, String message) {
        JSONObject error = new JSONObject(true);
        error.put("code", type);
        error.put("type", type);
        error.put("message", message);
        JSONObject body = new JSONObject(true);
        body.put("error", error);
        body.put("error_code", type);
        body.put("error_msg", message);
        return body.toJSONString();
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
