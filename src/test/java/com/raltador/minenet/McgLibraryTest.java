/*
 * Drives the bundled MCG library end to end through the Spigot host. It covers error reports,
 * which are saved to disk and sent to a central service, as well as update checks and bulk jar
 * downloads. It also runs the head builder and the config file manager directly inside the test.
 * Each test gets its own temporary folder wrapped by a HostRun, which it starts, stops and
 * restarts to see what survives a restart. Settings between runs are changed in the security
 * library's Settings.yml through the settings helper. Results are read from the console output,
 * from files the plug-ins write, and from web/web.yml, where the web end keeps what it receives.
 */
package com.raltador.minenet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.raltador.minenet.utils.Configmanager;
import com.raltador.security.lib.utils.skullmatrix;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 11 to 14: the bundled MCG library. */
class McgLibraryTest {

    /**
     * Binds a free ephemeral port and closes the socket on return, so nothing is likely to listen
     * there afterwards; the tests point URLs at it to get connection failures.
     */
    static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Loads Settings.yml through the host, changes one key and writes the file back under the host
     * folder. As the send and updateall checks show, the running host picks up the new value for
     * later mcg commands.
     */
    static void settings(HostRun host, String key, Object value) throws Exception {
        YamlConfiguration settings = host.yaml("plugins/MCGSecurity/Settings.yml");
        settings.set(key, value);
        settings.save(host.dir.resolve("plugins/MCGSecurity/Settings.yml").toFile());
    }

    /**
     * Breaks the suffix colour so the discord command throws, then follows the resulting report.
     * It checks the reply to the player, the saved log and plug-in list, the debug log and the
     * reports listing. Last, it sends the report with no account, with a wrong key, with the right
     * key and to an unreachable URL.
     */
    @Test
    void failureIsReportedSavedAndSent(@TempDir Path dir) throws Exception {
        try (HostRun host = new HostRun(dir)) {
            settings(host, "debugmode", true);
            // The first start writes the default MineNet config.yml that is edited next; the
            // restart after the edit loads the broken colour.
            host.start("standin.SpigotHost");
            // notacolour names no colour, so building the message throws IllegalArgumentException,
            // which the report below traces to ChatColor.java.
            host.write("plugins/MCGMineNet/config.yml", host.yaml("plugins/MCGMineNet/config.yml").saveToString()
                    .replace("suffixcolor: gold", "suffixcolor: notacolour"));
            host.stop();
            host.start("standin.SpigotHost");
            host.run("join Steve 127.0.0.5");
            String report = host.run("as Steve discord");
            assertTrue(report.contains("The found problem: java.lang.IllegalArgumentException"), report);
            assertTrue(report.contains("IllegalArgumentException in: "), report);
            // Only one failure happened, so the reports folder holds one .yml file. Its base name
            // is the report id that also names the _log.txt and _plugins.txt files beside it.
            File[] reports = dir.resolve("plugins/MCGSecurity/reports").toFile().listFiles((d, n) -> n.endsWith(".yml"));
            String id = reports[0].getName().replace(".yml", "");
            assertTrue(Files.readString(dir.resolve("plugins/MCGSecurity/reports/" + id + "_log.txt")).contains("Steve[/127.0.0.5] logged in"));
            // The plug-in list holds name:version pairs; here it holds only MCGMineNet at 1.0.0.
            assertEquals("MCGMineNet:1.0.0", Files.readString(dir.resolve("plugins/MCGSecurity/reports/" + id + "_plugins.txt")).trim());
            assertTrue(Files.readString(dir.resolve("plugins/MCGSecurity/debuglog.txt")).contains("{Core} > Module Data received: ok#"));
            assertTrue(host.run("mcg reports").contains(id + "\u00a7f MCGMineNet java.lang.IllegalArgumentException in ChatColor.java line "));

            // Sending needs a linked central account, so the first try is refused. The wrong key
            // registered next is rejected by the central service as Forbidden, and the right key
            // then succeeds.
            assertTrue(host.run("mcg send " + id).contains("Link your central account first"));
            host.run("mcg register acc1 wrongkey");
            assertTrue(host.run("mcg send " + id).contains("Central replied: Forbidden"));
            host.run("mcg register acc1 acckey");
            assertTrue(host.run("mcg send " + id).contains("Central replied: ok"));
            // The web end keeps each received report pack as a string. The escaped quotes show
            // JSON text nested inside it, carrying the server id acc1 and the log text.
            String pack = host.yaml("web/web.yml").getStringList("reports").get(0);
            assertTrue(pack.contains("\\\"serverid\\\":\\\"acc1\\\"") && pack.contains("logged in"), pack);
            // A closed port as the central URL makes the next send fail to connect.
            settings(host, "centralurl", "http://127.0.0.1:" + closedPort() + "/report");
            assertTrue(host.run("mcg send " + id).contains("Cannot reach the central service"));
            host.stop();
            // After a restart the stored account link is announced at startup.
            host.start("standin.SpigotHost");
            assertTrue(host.output().contains("Your CentralID is connected!"));
        }
    }

    /**
     * With stack traces switched off, the thrown exception has no frames, so the report falls back
     * to unknown on line -1.
     */
    @Test
    void failureWithoutStackTraceIsStillReported(@TempDir Path dir) throws Exception {
        try (HostRun host = new HostRun(dir)) {
            host.write("plugins/MCGMineNet/config.yml", host.yaml("plugins/MCGMineNet/config.yml").saveToString()
                    .replace("suffixcolor: gold", "suffixcolor: notacolour"));
            // The extra argument is the HotSpot option that stops throwables from filling in their
            // stack traces.
            host.start("standin.SpigotHost", "-XX:-StackTraceInThrowable");
            host.run("join Steve 127.0.0.5");
            assertTrue(host.run("as Steve discord").contains("IllegalArgumentException in: unknown on line: -1"));
            assertTrue(host.run("mcg reports").contains("MCGMineNet java.lang.IllegalArgumentException in unknown line -1"));
        }
    }

    /**
     * The web end's version is set above the installed 1.0.0, then below it, then made
     * unreachable, and each case has its own console message. After that, mcg updates switches
     * checking off in Settings.yml, and the next start says it is disabled.
     */
    @Test
    void updateCheckTellsEachOutcome(@TempDir Path dir) throws Exception {
        try (HostRun host = new HostRun(dir)) {
            host.write("web/web.yml", HostRun.WEB.replace("1.0.0}", "1.2.0}"));
            host.start("standin.SpigotHost");
            host.await("MCG Found a update for Mine-Net (1.2.0)");
            host.stop();
            host.write("web/web.yml", HostRun.WEB.replace("1.0.0}", "0.9.5}"));
            host.start("standin.SpigotHost");
            host.await("(0.9.5) is a unreleased Test build");
            host.stop();
            // A closed port as the update URL produces the COULD_NOT_CONNECT reason.
            settings(host, "updateurl", "http://127.0.0.1:" + closedPort() + "/?resource=");
            host.start("standin.SpigotHost");
            host.await("Could not check for updates (Mine-Net) Reason: COULD_NOT_CONNECT");
            // Checking was on before, since the checks above ran, so toggling it leaves
            // checkforupdates false.
            host.run("mcg updates");
            assertFalse(host.yaml("plugins/MCGSecurity/Settings.yml").getBoolean("checkforupdates"));
            host.stop();
            host.start("standin.SpigotHost");
            assertTrue(host.output().contains("MCG Update check is disabled for this plugin"));
        }
    }

    /**
     * First the CDN has only MCGStarCraft's jar, so updateall installs it but does not finish.
     * Next, a server that breaks off mid-body makes the download fail and leaves the installed jar
     * untouched. Last, with every jar present, all updates finish and the server stops.
     */
    @Test
    void updateAllDownloadsThePluginsAndStops(@TempDir Path dir) throws Exception {
        try (HostRun host = new HostRun(dir)) {
            host.write("web/cdn/MCGStarCraft.jar", "starcraft");
            host.start("standin.SpigotHost");
            String partial = host.run("mcg updateall");
            // The run gets as far as MCGStreamerGUISE, whose jar is not on the CDN yet, and does
            // not report completion.
            assertTrue(partial.contains("Updating MCGStreamerGUISE") && !partial.contains("All plugins updated!"), partial);
            assertEquals("starcraft", Files.readString(dir.resolve("plugins/MCGStarCraft.jar")));
            // A length of 0 in sendResponseHeaders means a chunked, open-ended body. The handler
            // writes four bytes and then throws, so the client sees the transfer cut off.
            HttpServer dropping = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            dropping.createContext("/", exchange -> {
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write("part".getBytes());
                exchange.getResponseBody().flush();
                throw new IOException("connection lost");
            });
            dropping.start();
            settings(host, "cdnurl", "http://127.0.0.1:" + dropping.getAddress().getPort() + "/");
            assertTrue(host.run("mcg updateall").contains("Update of MCGStarCraft failed: java.io.IOException"));
            dropping.stop(0);
            // The cut-off download never replaces the jar installed earlier.
            assertEquals("starcraft", Files.readString(dir.resolve("plugins/MCGStarCraft.jar")));
            // Points the CDN back at the host's own web end, which serves the files written under
            // web/cdn.
            settings(host, "cdnurl", host.url);
            for (String name : new String[] {"MCGStreamerGUISE", "MCGMineNet", "MCGUltimateQuester", "MCGBluemapEssentialsplus"}) {
                host.write("web/cdn/" + name + ".jar", name);
            }
            assertTrue(host.run("mcg updateall").contains("All plugins updated!"));
            // A complete update ends by shutting the server down.
            host.await("Stopping server");
            assertEquals("MCGUltimateQuester", Files.readString(dir.resolve("plugins/MCGUltimateQuester.jar")));
        }
    }

    /**
     * Runs in-process: NetCore is set up with the real plugin.yml and the temporary folder, then
     * builds heads and config files directly.
     */
    @Test
    void headsKeepTheirIdAndConfigFilesRoundTrip(@TempDir Path dir) throws Exception {
        NetCore plugin = new NetCore();
        plugin.init(null, new PluginDescriptionFile(new FileInputStream("src/main/resources/plugin.yml")), dir.toFile());
        ItemMeta meta = new skullmatrix("Guide", "http://textures.example/abc", List.of("Right-click me"), plugin).get().getItemMeta();
        assertEquals("Guide", meta.getDisplayName());
        assertEquals(List.of("Right-click me"), meta.getLore());
        // The profile sits in a private field of the meta, so it is read by reflection to check
        // its id and texture property.
        Field field = meta.getClass().getDeclaredField("profile");
        field.setAccessible(true);
        GameProfile profile = (GameProfile) field.get(meta);
        // The head's profile id is the one stored under the head's name in itemdata.data, which is
        // how the same name gets the same id again.
        assertEquals(YamlConfiguration.loadConfiguration(dir.resolve("itemdata.data").toFile()).getString("Guide"), profile.getId().toString());
        // The textures property holds, in Base64, the skin text naming the given URL.
        assertArrayEquals("{textures:{SKIN:{url:\"http://textures.example/abc\"}}}".getBytes(),
                Base64.getDecoder().decode(profile.getProperties().get("textures").iterator().next().getValue()));
        // The trailing number becomes custom model data; the name is the same, so the stored id is
        // reused.
        ItemMeta modelled = new skullmatrix("Guide", "http://textures.example/abc", null, plugin, 1001).get().getItemMeta();
        assertEquals(1001, modelled.getCustomModelData());
        assertEquals(profile.getId(), ((GameProfile) field.get(modelled)).getId());

        // A second Configmanager with the same name reads the saved file back, proving the value
        // reached disk.
        Configmanager settings = new Configmanager(plugin, "settings");
        settings.getConfig().set("greeting", "hi");
        settings.saveconfig(settings.getConfig());
        assertEquals("hi", new Configmanager(plugin, "settings").getConfig().getString("greeting"));
    }
}
