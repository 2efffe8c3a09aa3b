/*
 * Launches the Node stub server as a child process against a fresh temporary directory, so each
 * instance gets its own copy of the JSON data and empty aura/ and combat/ track folders. The
 * constructor blocks until the server's first output line and keeps it as origin, and close()
 * kills the process and waits for it to exit.
 */
package com.lanrolio.livedonatesetup;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Starts stubs/livestream-server.js on a free port with a temporary copy of its data. */
final class LivestreamStub implements AutoCloseable {
    final String origin;
    /** The stub's tracks: put files in aura/ and combat/. */
    final File mediaDir;
    private final Process process;

    LivestreamStub() throws Exception {
        Path dir = Files.createTempDirectory("livestream");
        Path data = dir.resolve("livestream-data.json");
        Files.copy(Paths.get("stubs/livestream-data.json"), data);
        mediaDir = dir.resolve("phonk").toFile();
        new File(mediaDir, "aura").mkdirs();
        new File(mediaDir, "combat").mkdirs();
        process = new ProcessBuilder("node", "stubs/livestream-server.js", "0", data.toString(), mediaDir.toString())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        // Stderr is merged into stdout, so a failed start shows its first message here instead of
        // an origin; null means the process ended without any output.
        if (line == null || !line.startsWith("http://127.0.0.1:")) {
            process.destroy();
            throw new IllegalStateException("the stub server did not start: " + line);
        }
        origin = line.trim();
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
