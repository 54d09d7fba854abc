package com.raltador.minenet;

import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.WebStandIn;

/**
 * A stand-in host run as a server runs: a child java process in a fresh server folder, the plug-in
 * jar in its plugins/, and a web stand-in on 127.0.0.1 that the plug-in is pointed at.
 */
class HostRun implements AutoCloseable {
    /**
     * Tests edit this text with string replace, so keys like "bansystem: 0" must keep this exact
     * spelling.
     */
    static final String WEB = String.join("\n", "key: testkey", "server: testnet",
            "modules: {members: 0, bluemap: 0, dynmap: 0, pluginlist: 1, bansystem: 0}",
            "widgets: {currentmembers: 1, allmembers: 1}",
            "socials: {url: 'https://site.example', discord: 'https://discord.example/x', map: 'https://map.example'}",
            "bluemap: {c1: '#112233', c2: '#445566', uselink: 1}",
            "dynmap: {uselink: 1, bgcolor: '#000000', borcolor: '#ffffff', textcolor: '#ff0000'}",
            "mineid: {'7': {token: secret}}", "central: {id: acc1, key: acckey}", "versions: {'112270': 1.0.0}", "");

    final Path dir;
    final String url;
    private final HttpServer web;
    private final StringBuffer out = new StringBuffer();
    private Process process;
    private Writer in;
    private int prompts;

    /** A server folder with the plug-in configured for the web stand-in, key and server name set. */
    HostRun(Path dir) throws IOException {
        this.dir = dir;
        // Port 0 lets the system pick a free port, and url is built from the port actually bound.
        web = WebStandIn.start(dir.resolve("web").toFile(), 0);
        url = "http://127.0.0.1:" + web.getAddress().getPort() + "/";
        write("web/web.yml", WEB);
        // An empty classifier matches only the main jar, not the -stubs one.
        Files.copy(jar(""), Files.createDirectories(dir.resolve("plugins")).resolve("MCGMineNet.jar"));
        // Points the update, central and file lookups at the local web end, so no outside host is
        // contacted.
        write("plugins/MCGSecurity/Settings.yml", "showstartup: true\ncheckforupdates: true\ndebugmode: false\nupdateurl: '" + url
                + "legacy/update.php?resource='\ncentralurl: '" + url + "report'\ncdnurl: '" + url + "'\n");
        config("plugins/MCGMineNet", "testkey", "testnet");
    }

    /** Adds a proxy folder beside the server: the plug-in jar, its configured config.yml, and spigot.yml for a backend. */
    HostRun proxy(String key, String servername) throws IOException {
        Files.copy(jar(""), Files.createDirectories(dir.resolve("proxy/plugins")).resolve("MCGMineNet.jar"));
        config("proxy/plugins/MCGMineNet", key, servername);
        write("spigot.yml", "settings:\n  bungeecord: true\n");
        return this;
    }

    /** Writes the default config.yml with the given key and server name into a data folder. */
    void config(String folder, String key, String servername) throws IOException {
        // Built by text replacement on the real default config. If a searched string changes
        // there, the replace does nothing and the setting stays at its default.
        write(folder + "/config.yml", Files.readString(Path.of("src/main/resources/config.yml"))
                .replace("Putkeyhere!", key).replace("servername: \"\"", "servername: \"" + servername + "\"")
                .replace("https://mine-net.eu/api/", url + "api/"));
    }

    void write(String file, String text) throws IOException {
        Files.createDirectories(dir.resolve(file).getParent());
        Files.writeString(dir.resolve(file), text);
    }

    YamlConfiguration yaml(String file) {
        return YamlConfiguration.loadConfiguration(dir.resolve(file).toFile());
    }

    private static Path jar(String classifier) throws IOException {
        // Files.list holds the directory open until it is closed. orElseThrow fails when no
        // matching jar has been built.
        try (var files = Files.list(Path.of("target"))) {
            return files.filter(p -> p.getFileName().toString().matches("MCGMineNet-[\\d.]+" + classifier + "\\.jar")).findFirst().orElseThrow();
        }
    }

    /** Starts the host's main class, with the given java options, and waits until it is up. */
    HostRun start(String host, String... options) throws IOException, InterruptedException {
        // A classpath entry ending in "*" takes every jar in target/lib.
        String cp = jar("-stubs").toAbsolutePath() + File.pathSeparator + Path.of("target/lib").toAbsolutePath() + File.separator + "*";
        // Cleared on each start, so output() and await see only this run.
        out.setLength(0);
        prompts = 0;
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
        Collections.addAll(command, options);
        Collections.addAll(command, "-cp", cp, host);
        process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    // Uses the same monitor that run and await wait on, so notifyAll wakes them
                    // after every line.
                    synchronized (this) {
                        out.append(line).append('\n');
                        // A line that is exactly ">" counts as a prompt. run treats the next
                        // prompt as the end of its command.
                        prompts += line.equals(">") ? 1 : 0;
                        notifyAll();
                    }
                }
            } catch (IOException e) {
                // the process ended
            }
        });
        // A daemon thread, so the reader never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        await("Done!");
        return this;
    }

    /** Sends a console line and returns what the host printed while handling it. */
    synchronized String run(String line) throws IOException, InterruptedException {
        int from = out.length();
        // run holds the monitor, but wait releases it so the reader can keep counting.
        int expected = prompts + 1;
        in.write(line + "\n");
        in.flush();
        // After 60 s, or when the process dies, whatever was printed is returned instead of
        // failing.
        long end = System.currentTimeMillis() + 60000;
        while (prompts < expected && process.isAlive() && System.currentTimeMillis() < end) {
            wait(200);
        }
        // Includes every line printed since the write, even lines from tasks unrelated to this
        // command.
        return out.substring(from);
    }

    /** Waits until the host has printed the text. */
    synchronized void await(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Searches all output since start, so text printed earlier already satisfies the wait.
        while (out.indexOf(text) < 0) {
            if (System.currentTimeMillis() > end) {
                fail("No \"" + text + "\" in:\n" + out);
            }
            wait(500);
        }
    }

    String output() {
        return out.toString();
    }

    /** Stops the host as its console would. */
    void stop() throws IOException, InterruptedException {
        if (process != null && process.isAlive()) {
            try {
                // Bounded by run's 60 s limit, or ends sooner when the process exits.
                run("stop");
            } catch (IOException e) {
                // it was stopping already
            }
            // Force-killed after 30 s, so close never hangs.
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        }
    }

    @Override
    public void close() throws Exception {
        stop();
        // Stopped after the host, so the web end is still reachable while the host shuts down.
        web.stop(0);
    }
}
