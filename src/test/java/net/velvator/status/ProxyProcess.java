package net.velvator.status;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Runs the stand-in proxy (stubs/proxy) as a user does, in its own JVM, with target/StatusAPI.jar
 * in its plugins/ folder, and drives it by typed lines. Paths are relative to the project root.
 */
public class ProxyProcess implements AutoCloseable {

    private static final long TIMEOUT_MS = 15_000;

    private final Path dir;
    private final List<String> args = new ArrayList<>();
    /** Output lines without the "[ack] n" lines; guarded by itself. */
    private final List<String> lines = new ArrayList<>();
    /** Index into lines at which "[ack] n" arrived, for n = 1, 2, ... of the running process. */
    private final List<Integer> acks = new ArrayList<>();
    private Process process;
    private Thread reader;
    private Writer in;
    private int sent;
    private int sendFrom;
    private int cursor;

    public ProxyProcess() {
        try {
            dir = Files.createTempDirectory("proxy");
            Files.createDirectories(dir.resolve("plugins"));
            Files.copy(Path.of("target/StatusAPI.jar"), dir.resolve("plugins/StatusAPI.jar"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Adds the LuckPerms stand-in plug-in (if it has been built). */
    public ProxyProcess withLuckPerms() {
        Path jar = Path.of("stubs/luckperms/target/LuckPerms.jar");
        try {
            if (Files.exists(jar)) Files.copy(jar, dir.resolve("plugins/LuckPerms.jar"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** Writes plugins/StatusAPI/{name}. */
    public ProxyProcess file(String name, String content) {
        try {
            Files.createDirectories(data(name).getParent());
            Files.writeString(data(name), content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** Writes plugins/StatusAPI/{name} as shipped in src/main/resources, with each "key=value" of settings set. */
    public ProxyProcess properties(String name, String... settings) {
        try {
            String text = Files.readString(Path.of("src/main/resources", name), StandardCharsets.UTF_8);
            for (String setting : settings) {
                String key = setting.substring(0, setting.indexOf('=') + 1);
                text = text.contains("\n" + key) ? text.replaceAll("(?m)^" + Pattern.quote(key) + ".*$", Matcher.quoteReplacement(setting))
                        : text + "\n" + setting + "\n";
            }
            return file(name, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Adds a JVM option such as "-Dstandin.colors=true". */
    public ProxyProcess jvmArg(String option) {
        args.add(option);
        return this;
    }

    public Path data(String name) {
        return dir.resolve("plugins/StatusAPI").resolve(name);
    }

    public ProxyProcess start() {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dstandin.ack=true", "-Duser.language=en", "-Duser.country=US")); // numbers as the tests expect them
        cmd.addAll(args);
        cmd.addAll(List.of("-jar", Path.of("stubs/proxy/target/standin-proxy.jar").toAbsolutePath().toString()));
        try {
            process = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        synchronized (lines) {
            acks.clear();
            sent = 0;
            sendFrom = lines.size();
        }
        reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (lines) {
                        if (line.matches("\\[ack] \\d+")) acks.add(lines.size());
                        else lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // the process ended
            }
            synchronized (lines) {
                lines.notifyAll();
            }
        });
        reader.setDaemon(true);
        reader.start();
        return this;
    }

    /** Types a line and returns what was printed since the previous send, up to this line's ack. */
    public List<String> send(String line) {
        int n = ++sent;
        write(line);
        synchronized (lines) {
            waitFor(() -> acks.size() >= n, "no [ack] for '" + line + "'", sendFrom);
            List<String> result = new ArrayList<>(lines.subList(sendFrom, acks.get(n - 1)));
            sendFrom = acks.get(n - 1);
            return result;
        }
    }

    /** Waits for the next output line (after the previous match) in which the regex finds a match. */
    public String await(String regex) {
        Pattern pattern = Pattern.compile(regex);
        int from = cursor;
        synchronized (lines) {
            waitFor(() -> {
                for (; cursor < lines.size(); cursor++)
                    if (pattern.matcher(lines.get(cursor)).find()) return true;
                return false;
            }, "no line matching " + regex, from);
            return lines.get(cursor++);
        }
    }

    public String output() {
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }

    /** Types stop, waits for the exit and returns the lines printed meanwhile. */
    public List<String> stop() {
        int from;
        synchronized (lines) {
            from = lines.size();
        }
        try {
            write("stop");
        } catch (UncheckedIOException ignored) {
            // already gone
        }
        try {
            if (!process.waitFor(TIMEOUT_MS, TimeUnit.MILLISECONDS)) process.destroyForcibly().waitFor();
            reader.join(TIMEOUT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (lines) {
            return new ArrayList<>(lines.subList(from, lines.size()));
        }
    }

    /** Stops and starts again in the same folder, so the plug-in's data is kept. */
    public ProxyProcess restart() {
        stop();
        return start();
    }

    /** Stops the proxy and deletes its folder. */
    @Override
    public void close() throws IOException {
        if (process != null && process.isAlive()) stop();
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    private void write(String line) {
        try {
            in.write(line + "\n");
            in.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Waits, holding lines, until done or the process ended or 15 s passed; fails with the output from {@code from}. */
    private void waitFor(BooleanSupplier done, String failure, int from) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        try {
            while (!done.getAsBoolean()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0 || !reader.isAlive())
                    fail(failure + "; output:\n" + String.join("\n", lines.subList(Math.max(from, lines.size() - 80), lines.size())));
                lines.wait(Math.min(left, 200));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            fail(failure + ": interrupted");
        }
    }
}
