package com.plugin.coinsandpoint;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import standin.StandInServer;

/**
 * The stand-in server started in a folder with the plug-in from the test class path, as a server
 * owner starts it; lines are typed at its console.
 */
final class TestServer implements AutoCloseable {
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final StandInServer server;
    private boolean stopped;

    TestServer(Path folder) throws Exception {
        server = new StandInServer(folder.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        server.load(TestServer.class.getClassLoader());
        server.enable();
    }

    /** Types each line and returns what they printed. */
    String type(String... lines) {
        // Each line is carried out on the server's main thread before type returns, so all it
        // printed is in by the substring below.
        int start = output().length();
        for (String line : lines) {
            server.type(line);
        }
        return output().substring(start);
    }

    /** All that the server printed since it started. */
    String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws InterruptedException {
        // Tests may close explicitly and again at the end of try-with-resources; the server is
        // stopped only once.
        if (!stopped) {
            stopped = true;
            server.stop();
        }
    }
}
