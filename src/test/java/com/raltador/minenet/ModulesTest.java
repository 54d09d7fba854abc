/*
 * Checks the modules switched on from the web end, through the Spigot host. It covers member lists
 * pushed to the web end and kept across restarts, style and link blocks written into a dynmap
 * index page, and BlueMap style and script registration. Each test turns a module on by editing
 * its switch in web.yml before starting. It then reads back web.yml, the MineNet config, the
 * patched page or the console output.
 */
package com.raltador.minenet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 7 to 9: members, dynmap and BlueMap, through the Spigot host and the web stand-in. */
class ModulesTest {

    /**
     * A minimal dynmap index.html with a script block before the head closes and an empty body, so
     * the insert positions can be checked as line offsets from </head> and </body>.
     */
    static final String PAGE = "<html>\n<head>\n<script>\nvar map;\n</script>\n</head>\n<body>\n<div id=\"mcmap\"></div>\n</body>\n</html>\n";

    /**
     * Alex joins and quits, so the current list ends with only Steve while the all-time list keeps
     * both in join order. The all-time list is saved as playerdb on stop and still grows with Bob
     * after a restart.
     */
    @Test
    void memberListsReachWebEndAndSurviveRestart(@TempDir Path dir) throws Exception {
        try (HostRun host = new HostRun(dir)) {
            host.write("web/web.yml", HostRun.WEB.replace("members: 0", "members: 1"));
            host.start("standin.SpigotHost");
            host.run("join Steve 127.0.0.5");
            host.run("join Alex 127.0.0.6");
            host.run("quit Alex");
            // Lets host time pass so the periodic member push runs before web.yml is read.
            host.run("wait 15");
            assertEquals(List.of("Steve"), host.yaml("web/web.yml").getStringList("stored.currentmembers"));
            assertEquals(List.of("Steve", "Alex"), host.yaml("web/web.yml").getStringList("stored.allmembers"));
            host.stop();
            assertEquals(List.of("Steve", "Alex"), host.yaml("plugins/MCGMineNet/config.yml").getStringList("playerdb"));
            // Switches currentmembers off on the web end while keeping the stored lists, to check
            // the disabled widget separately from the all-time list.
            host.write("web/web.yml", host.yaml("web/web.yml").saveToString().replace("currentmembers: 1", "currentmembers: 0"));
            host.start("standin.SpigotHost");
            host.run("join Bob 127.0.0.7");
            // The disabled notice comes once: the first wait reports it and the second does not.
            assertTrue(host.run("wait 15").contains("Current online member widget is disabled"));
            assertFalse(host.run("wait 15").contains("Current online member widget is disabled"));
            assertEquals(List.of("Steve", "Alex", "Bob"), host.yaml("web/web.yml").getStringList("stored.allmembers"));
        }
    }

    /**
     * A comment marker and a stylesheet link go in just before </head>, after the existing script.
     * A style line and a marker go in just before </body>. A second start finds the marker and
     * leaves the page line for line as it was.
     */
    @Test
    void dynmapPageGetsStyleBeforeHeadEndOnce(@TempDir Path dir) throws Exception {
        try (HostRun host = new HostRun(dir)) {
            host.write("web/web.yml", HostRun.WEB.replace("dynmap: 0", "dynmap: 1"));
            host.write("plugins/dynmap/web/index.html", PAGE);
            host.start("standin.SpigotHost");
            // The colours come from the web end and are saved into config.yml.
            assertEquals("#ff0000", host.yaml("plugins/MCGMineNet/config.yml").getString("minenet.dynmap.textcolor"));
            List<String> lines = Files.readAllLines(dir.resolve("plugins/dynmap/web/index.html"));
            int head = lines.indexOf("</head>");
            // Counting back from </head>: the script end keeps its place, and the two inserted
            // lines sit between it and </head>.
            assertEquals("</script>", lines.get(head - 3));
            assertEquals("<!--MineNet Coloring-->", lines.get(head - 2));
            assertTrue(lines.get(head - 1).contains("href=\"https://portal.example/css2/testnet\""));
            // In the body the marker comes last, with the style line just above it.
            int body = lines.indexOf("</body>");
            assertEquals("<!--MineNet Linking-->", lines.get(body - 1));
            assertTrue(lines.get(body - 2).contains("background-color: #000000"));
            host.stop();
            host.start("standin.SpigotHost");
            assertTrue(host.output().contains("Dynmap already injected with coloring"));
            assertEquals(lines, Files.readAllLines(dir.resolve("plugins/dynmap/web/index.html")));
        }
    }

    /**
     * With no dynmap folder the module only warns and loading still completes; once switched off
     * on the web end, the module is not loaded at all.
     */
    @Test
    void dynmapMissingIsAWarningUntilSwitchedOff(@TempDir Path dir) throws Exception {
        try (HostRun host = new HostRun(dir)) {
            host.write("web/web.yml", HostRun.WEB.replace("dynmap: 0", "dynmap: 1"));
            host.start("standin.SpigotHost");
            assertTrue(host.output().contains("Dynmap module is enabled but dynmap is not found"));
            assertTrue(host.output().contains("MineNet Load Completed!"));
            host.stop();
            host.write("web/web.yml", HostRun.WEB);
            host.start("standin.SpigotHost");
            assertFalse(host.output().contains("Loading Dynmap module"));
        }
    }

    /**
     * Enabling BlueMap registers the style, and because the default web data has uselink on, the
     * script too. The messages reach the host output through the web app's logging.
     */
    @Test
    void blueMapGetsStyleAndScript(@TempDir Path dir) throws Exception {
        try (HostRun host = new HostRun(dir)) {
            host.write("web/web.yml", HostRun.WEB.replace("bluemap: 0", "bluemap: 1"));
            host.start("standin.SpigotHost");
            assertEquals("#445566", host.yaml("plugins/MCGMineNet/config.yml").getString("minenet.bluemap.c2"));
            assertTrue(host.output().contains("registered style https://mine-net.eu/css/testnet"));
            assertTrue(host.output().contains("registered script https://mine-net.eu/js/testnet"));
        }
    }

    /**
     * With uselink off, only the style is registered.
     */
    @Test
    void blueMapWithoutLinkGetsStyleOnly(@TempDir Path dir) throws Exception {
        try (HostRun host = new HostRun(dir)) {
            host.write("web/web.yml", HostRun.WEB.replace("bluemap: 0", "bluemap: 1").replace("uselink: 1}", "uselink: 0}"));
            host.start("standin.SpigotHost");
            assertTrue(host.output().contains("registered style https://mine-net.eu/css/testnet"));
            assertFalse(host.output().contains("registered script"));
        }
    }
}
