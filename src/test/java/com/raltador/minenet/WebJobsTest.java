/*
 * Covers the MineNet jobs that talk to the web end, through the Spigot host: the plug-in list
 * upload, link commands with the themed prefix, the /manage ban link and command toggles, and
 * /mineid account linking. Each test edits web.yml or server files before start and runs player
 * commands with as. It then checks the player's messages, the MineNet config or what web.yml
 * stored.
 */
package com.raltador.minenet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2 to 5: plug-in list, link commands, /manage and /mineid, through the Spigot host and the web stand-in. */
class WebJobsTest {

    @Test
    void pluginListReachesWebEnd(@TempDir Path dir) throws Exception {
        try (HostRun host = new HostRun(dir)) {
            host.start("standin.SpigotHost");
            // The uploaded list holds only MCGMineNet, the one plug-in loaded here.
            assertTrue(host.output().contains("Pluginlist Sync Completed (OK!)"));
            assertEquals(List.of("MCGMineNet"), host.yaml("web/web.yml").getStringList("stored.pluginlist"));
        }
    }

    @Test
    void pluginListSwitchedOffOnWebEndIsSwitchedOffHere(@TempDir Path dir) throws Exception {
        try (HostRun host = new HostRun(dir)) {
            // With the web end off and the local config on, the web end wins. The local switch is
            // written back as false and no list is stored.
            host.write("web/web.yml", HostRun.WEB.replace("pluginlist: 1", "pluginlist: 0"));
            host.write("plugins/MCGMineNet/config.yml", host.yaml("plugins/MCGMineNet/config.yml").saveToString()
                    .replace("pluginlist: false", "pluginlist: true"));
            host.start("standin.SpigotHost");
            assertFalse(host.yaml("plugins/MCGMineNet/config.yml").getBoolean("minenet.modules.pluginlist"));
            assertFalse(host.yaml("web/web.yml").isSet("stored.pluginlist"));
        }
    }

    @Test
    void linkCommandsSendThemedClickableLinks(@TempDir Path dir) throws Exception {
        try (HostRun host = new HostRun(dir)) {
            host.start("standin.SpigotHost");
            host.run("join Steve 127.0.0.5");
            String website = host.run("as Steve website");
            // Each link command sends the Mine-Net prefix in blue and white colour codes, then the
            // link, clickable to the same URL.
            assertTrue(website.contains("[to Steve] \u00a79[\u00a7fMine-Net\u00a79]"), website);
            assertTrue(website.contains("[to Steve] https://site.example [click] [click: https://site.example]"), website);
            assertTrue(host.run("as Steve map").contains("https://map.example [click] [click: https://map.example]"));
        }
    }

    @Test
    void mapSendsNothingWithoutMapLink(@TempDir Path dir) throws Exception {
        try (HostRun host = new HostRun(dir)) {
            // Removes the map entry from the web data, leaving the map command nothing to send.
            host.write("web/web.yml", HostRun.WEB.replace(", map: 'https://map.example'", ""));
            host.start("standin.SpigotHost");
            host.run("join Steve 127.0.0.5");
            assertFalse(host.run("as Steve map").contains("[to Steve]"));
        }
    }

    /**
     * With bansystem on, manage bans is refused without the permission. Once Steve is opped, it
     * returns a link built from the host URL and a token the web end records in banlinks.
     */
    @Test
    void manageShowsBanLinkAndTogglesCommands(@TempDir Path dir) throws Exception {
        try (HostRun host = new HostRun(dir)) {
            host.write("web/web.yml", HostRun.WEB.replace("bansystem: 0", "bansystem: 1"));
            host.start("standin.SpigotHost");
            host.run("join Steve 127.0.0.5");
            assertTrue(host.run("as Steve manage bans").contains("Missing permission minenet.managebans"));
            host.run("op Steve");
            String link = host.run("as Steve manage bans");
            String token = host.yaml("web/web.yml").getStringList("banlinks").get(0);
            assertTrue(link.contains("[to Steve] \u00a79" + host.url + "manage/" + token), link);
            // The toggle is saved in config.yml and only takes effect at the next start, where the
            // map command is no longer registered but discord still is.
            assertTrue(host.run("as Steve manage togglecmd map").contains("map command disabled for next restarts"));
            assertFalse(host.yaml("plugins/MCGMineNet/config.yml").getBoolean("minenet.socialtheme.commands.map"));
            host.stop();
            host.start("standin.SpigotHost");
            assertFalse(host.output().contains("Map command registered"));
            assertTrue(host.output().contains("Discord command registered"));
        }
    }

    @Test
    void mineIdRepliesReachThePlayer(@TempDir Path dir) throws Exception {
        try (HostRun host = new HostRun(dir)) {
            host.start("standin.SpigotHost");
            host.run("join Steve 127.0.0.5");
            host.run("join Alex 127.0.0.6");
            // Tokens take the form id-secret. Id 9 fails with code 01, id 7 with a wrong secret
            // fails with 02, and a token without a dash gets the usage line.
            assertTrue(host.run("as Steve mineid 9-secret").contains("invalid Token try again! (Code: 01)"));
            assertTrue(host.run("as Steve mineid 7-wrong").contains("invalid Token try again! (Code: 02)"));
            assertTrue(host.run("as Steve mineid 7secret").contains("Usage: /mineid TOKEN"));
            // A good token stores the player's name under that id; a second player using it is
            // then told it is already activated.
            assertTrue(host.run("as Steve mineid 7-secret").contains("Success! you can now login using Mine-ID"));
            assertEquals("Steve", host.yaml("web/web.yml").getString("mineid.7.nick"));
            assertTrue(host.run("as Alex mineid 7-secret").contains("already activated your account"));
        }
    }

    /**
     * In offline mode the command is refused and no uuid is stored for the token.
     */
    @Test
    void mineIdRefusedInOfflineMode(@TempDir Path dir) throws Exception {
        try (HostRun host = new HostRun(dir)) {
            host.write("server.properties", "online-mode=false\n");
            host.start("standin.SpigotHost");
            host.run("join Steve 127.0.0.5");
            assertTrue(host.run("as Steve mineid 7-secret").contains("this server is in Offline mode"));
            assertFalse(host.yaml("web/web.yml").isSet("mineid.7.uuid"));
        }
    }
}
