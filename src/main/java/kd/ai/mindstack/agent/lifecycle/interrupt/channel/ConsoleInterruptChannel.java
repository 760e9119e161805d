/*
 * Prints the prompt to the console, then reads one line from standard input on a background
 * thread. It completes the session with that line, or cancels the session if reading throws.
 */
package kd.ai.mindstack.agent.lifecycle.interrupt.channel;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public final class ConsoleInterruptChannel extends AbstractInterruptChannel {

    public ConsoleInterruptChannel(String requestId) {
        super(requestId);
    }

    @Override
    protected void sendMessage(String message, String fullSessionId) {
        System.out.println("\n[INPUT REQUIRED] " + message);
        System.out.print("> ");

        // 使用守护线程读取用户输入，避免阻塞JVM退出
        Thread inputThread = new Thread(() -> {
            try {
                // A new reader wraps System.in on every send.
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(System.in)
                );
                // readLine returns null at end of input, which then completes the future with
                // null.
                String input = reader.readLine();
                complete(input);
            } catch (Exception e) {
                System.err.println("[ERROR] Failed to read input: " + e.getMessage());
                cancel();
            }
        }, "console-input-" + fullSessionId);

        inputThread.setDaemon(true);
        inputThread.start();
    }
}
