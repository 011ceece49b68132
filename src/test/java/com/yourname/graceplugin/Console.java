package com.yourname.graceplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/** The stand-in server with the plug-in from target/classes, run on its own main thread and fed lines as its console is. */
class Console implements AutoCloseable {
    /** Grace enabled in `world`, as the shipped config.yml has it. */
    static final String WORLD = "worlds:\n  world:\n    grace-enabled: true\n";
    /** The region `spawn` from 2 64 -5 to 10 70 3, with no flags of its own. */
    static final String SPAWN = "regions:\n  spawn:\n    world: world\n    min: {x: 2, y: 64, z: -5}\n    max: {x: 10, y: 70, z: 3}\n";

    /**
     * One buffer serves every server started by this object, so output() and waitFor also see text
     * printed before a restart.
     */
    private final File folder;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private StandInServer server;
    private Thread main;

    /** Files given as name, text pairs are written to plugins/GracePlugin/ before the start. */
    Console(File folder, String... files) throws Exception {
        this.folder = folder;
        // Files come as name, text pairs; an odd count throws at files[i + 1].
        for (int i = 0; i < files.length; i += 2)
            write(files[i], files[i + 1]);
        start();
    }

    void start() throws Exception {
        // Auto-flush sends each printed line to the buffer at once, so polling sees it without
        // waiting for close.
        server = new StandInServer(folder, new PrintStream(buffer, true, StandardCharsets.UTF_8));
        server.load(List.of(new File("target/classes")));
        // server.run() blocks until "stop"; an interrupt ends it and sets the flag again on this
        // thread.
        main = new Thread(() -> {
            try {
                server.run();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        main.start();
    }

    /** Runs the lines on the main thread and returns what they printed. */
    String send(String... lines) throws Exception {
        CompletableFuture<String> done = new CompletableFuture<>();
        server.submit(() -> {
            // The slice starts at the length before the first line, so only text printed while
            // these lines run is returned.
            int from = output().length();
            for (String line : lines)
                server.line(line);
            done.complete(output().substring(from));
        });
        // A stuck or stopped main thread makes this throw after 10 s instead of hanging the test.
        return done.get(10, TimeUnit.SECONDS);
    }

    String output() {
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /** Polls the whole output for the text, for up to 20 s. */
    String waitFor(String text) throws InterruptedException {
        // 200 polls of 100 ms give the 20 s; on a miss, has() fails with the whole output in the
        // message.
        for (int i = 0; i < 200 && !output().contains(text); i++)
            Thread.sleep(100);
        return has(output(), text);
    }

    /**
     * The same folder is used again, so files saved on stop are what the next start loads.
     */
    void restart() throws Exception {
        close();
        start();
    }

    String read(String name) throws IOException {
        return Files.readString(new File(folder, "plugins/GracePlugin/" + name).toPath());
    }

    void write(String name, String text) throws IOException {
        File file = new File(folder, "plugins/GracePlugin/" + name);
        // Creates plugins/GracePlugin on the first write, before the plug-in has run.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /**
     * Returns the text so a call can be checked and then kept or checked again.
     */
    static String has(String out, String... parts) {
        for (String part : parts)
            assertTrue(out.contains(part), "expected \"" + part + "\" in:\n" + out);
        return out;
    }

    @Override
    public void close() throws Exception {
        send("stop");
        // Waits at most 10 s and does not fail if the thread is still running.
        main.join(10000);
    }
}
