package com.ralreza.hires;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Test helper: starts the stand-in client with the mod as its own process in a fresh game directory,
 * types console lines and reads the lines it prints.
 */
final class GameClient implements AutoCloseable {
    static {
        // Lets ImageIO decode the saved PNGs without a display.
        System.setProperty("java.awt.headless", "true");
    }

    final Path dir;
    private final Process process;
    private final PrintWriter console;
    /**
     * await consumes lines. printed keeps every line for printedLine and failure messages, and the
     * reader thread appends to it under its monitor.
     */
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    final List<String> printed = new ArrayList<>();

    /** Starts the client with the given config/hires.json (none when null) and launch arguments. */
    GameClient(String config, String... args) throws IOException {
        dir = Files.createTempDirectory("hires-game");
        if (config != null) {
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/hires.json"), config);
        }
        // The client runs in a new JVM on the tests' own java and class path. The two flags allow
        // native and Unsafe memory access there.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--enable-native-access=ALL-UNNAMED", "--sun-misc-unsafe-memory-access=allow",
                "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.launch.Knot"));
        command.addAll(List.of(args));
        process = new ProcessBuilder(command).directory(dir.toFile())
                .redirectError(dir.resolve("stderr.txt").toFile()).start();
        // Autoflush sends each typed line at once.
        console = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                // Added to printed before the queue, so a line await returns is already visible to
                // printedLine.
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (printed) {
                        printed.add(line);
                    }
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // the process is gone
            }
        });
        // Daemon, so a client that never closes its output cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // The constructor returns only once the client answers a status request, or fails after 60
        // s.
        status(); // the client answers once its window, world and mods are up
    }

    void type(String line) {
        console.println(line);
    }

    /** Waits for the next printed line that contains the text, skipping others. */
    String await(String text) {
        return await(line -> line.contains(text), text);
    }

    String await(Predicate<String> test, String what) {
        // 60 s overall. Polling every 100 ms lets a dead process be noticed.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        try {
            while (System.nanoTime() < deadline) {
                String line = lines.poll(100, TimeUnit.MILLISECONDS);
                if (line != null && test.test(line)) return line;
                // Checked only when no line arrived, so queued output is drained before failing on
                // exit.
                if (line == null && !process.isAlive()) fail("client exited waiting for " + what + ": " + stderr());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // fail() throws; the return only satisfies the compiler.
        return fail("no line with " + what + " in " + printed);
    }

    String status() {
        type("status");
        return await("[STATUS]");
    }

    /** Asks for the status until a capture's overlay shows; returns that status line. */
    String statusWhileCapturing() {
        // Up to 200 status round trips. texts=[] means no overlay text is shown yet.
        for (int i = 0; i < 200; i++) {
            String status = status();
            if (!status.endsWith("texts=[]")) return status;
        }
        return fail("no capture overlay in " + printed);
    }

    static String field(String status, String name) {
        // The leading space stops a match on the tail of a longer field name. The value runs to
        // the next whitespace.
        Matcher m = Pattern.compile(" " + name + "=(\\S+)").matcher(status);
        assertTrue(m.find(), name + " in " + status);
        return m.group(1);
    }

    boolean printedLine(String text) {
        synchronized (printed) {
            return printed.stream().anyMatch(line -> line.contains(text));
        }
    }

    String stderr() {
        try {
            return Files.readString(dir.resolve("stderr.txt"));
        } catch (IOException e) {
            return e.toString();
        }
    }

    /** The file named in a "Saved screenshot to" line, from screenshots/Hi-Res. */
    Path saved(String chatLine) {
        // The file name is everything after " to ".
        return dir.resolve("screenshots/Hi-Res").resolve(chatLine.substring(chatLine.indexOf(" to ") + 4));
    }

    /** Waits for a file that is written after the chat message (a depth map is written on its own thread). */
    Path awaitFile(String folder, String prefix) throws InterruptedException {
        // Polls every 100 ms for about 30 s. The file must be non-empty, then 200 ms more lets the
        // writer finish.
        for (int i = 0; i < 300; i++) {
            File[] found = dir.resolve(folder).toFile().listFiles((d, name) -> name.startsWith(prefix));
            if (found != null && found.length > 0 && found[0].length() > 0) {
                Thread.sleep(200); // let the writer finish
                return found[0].toPath();
            }
            Thread.sleep(100);
        }
        return fail("no " + prefix + " file in " + folder);
    }

    static BufferedImage image(Path file) throws IOException {
        BufferedImage image = ImageIO.read(file.toFile());
        assertTrue(image != null, "readable PNG " + file);
        return image;
    }

    @Override
    public void close() throws InterruptedException {
        type("quit");
        // If the client has not quit after 20 s, it is killed.
        if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly();
    }
}
