/*
 * Runs the example program end to end against a KaleidoServerStub on a free loopback port, using a
 * copy of the example settings rewritten to that port. A run with the server up must return 0, and
 * a run after the server has shut down must return 1.
 */
package com.naver.kaleido.example;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.naver.kaleido.KaleidoServerStub;

/**
 * The example, run with its own settings pointed at an in-process stand-in.
 */
public class ExampleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Copies example/kaleido-example.json into a temp file and replaces each 8080 in its text with
     * the given port. The relative path is resolved against the working directory.
     */
    private File settingsFor(int port) throws Exception {
        String json = new String(Files.readAllBytes(Paths.get("example/kaleido-example.json")), StandardCharsets.UTF_8);
        File settings = folder.newFile();
        Files.write(settings.toPath(), json.replace("8080", String.valueOf(port)).getBytes(StandardCharsets.UTF_8));
        return settings;
    }

    @Test
    public void bothClientsEndWithTheSameValues() throws Exception {
        KaleidoServerStub stub = new KaleidoServerStub();
        stub.start(0);
        try {
            assertEquals(0, Example.run(settingsFor(stub.getPort()).getPath()));
        } finally {
            stub.shutdown();
        }
    }

    @Test
    public void stopsWhenTheStandInIsNotRunning() throws Exception {
        KaleidoServerStub stub = new KaleidoServerStub();
        // Starting and then shutting down leaves a known port where nothing listens, so the
        // example cannot connect.
        stub.start(0);
        stub.shutdown();
        assertEquals(1, Example.run(settingsFor(stub.getPort()).getPath()));
    }
}
