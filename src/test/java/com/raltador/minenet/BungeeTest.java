/*
 * Runs the plug-in on a child BungeeCord host, with a backend Spigot host behind it, sharing the
 * same web end file. The tests cover three things: a refused start with unset credentials, member
 * lists gathered from proxy logins and kept across a restart, and bans and unbans pulled from the
 * web end reaching the backend. The last also shows that ban data cannot be forwarded while no
 * player is online.
 */
package com.raltador.minenet;

import static com.raltador.minenet.BanSystemTest.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltador.minenet.utils.ApiCommunicator;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 15 to 17 and 10: the BungeeCord start, through the Bungee host with its backend Spigot host. */
class BungeeTest {

    /**
     * Turns on both the members and ban modules in the web end settings.
     */
    static final String ALL_ON = HostRun.WEB.replace("members: 0", "members: 1").replace("bansystem: 0", "bansystem: 1");

    @Test
    void startRefusesDefaultKey(@TempDir Path dir) throws Exception {
        // The key keeps its default text and the server name stays empty, so both startup checks
        // fail and both warnings must appear.
        try (HostRun host = new HostRun(dir).proxy("Putkeyhere!", "")) {
            host.start("standin.BungeeHost");
            assertTrue(host.output().contains("[MCGMineNet] Whoops! we cannot start yet you did not enter your pluginkey yet!"));
            assertTrue(host.output().contains("[MCGMineNet] Whoops! we cannot start yet you did not enter the servername yet!"));
            assertFalse(host.output().contains("[MCGMineNet] MineNet Load Completed!"));
        }
    }

    @Test
    void memberListsFromProxyLogins(@TempDir Path dir) throws Exception {
        try (HostRun host = new HostRun(dir).proxy("testkey", "testnet")) {
            host.write("web/web.yml", ALL_ON);
            host.start("standin.BungeeHost");
            // The module flags in the proxy's config.yml end up matching the web end's settings
            // after start.
            assertTrue(host.yaml("proxy/plugins/MCGMineNet/config.yml").getBoolean("minenet.modules.members"));
            assertTrue(host.yaml("proxy/plugins/MCGMineNet/config.yml").getBoolean("minenet.modules.bansystem"));
            host.run("join Steve 127.0.0.5");
            host.run("join Alex 127.0.0.6");
            host.run("quit Alex");
            assertTrue(host.run("wait 15").contains("[MCGMineNet] All time memberlist Sync Completed (OK!)"));
            // Only players still online count as current members; Alex quit before the sync.
            assertEquals(List.of("Steve"), host.yaml("web/web.yml").getStringList("stored.currentmembers"));
            // All-time members keep join order and include players who have left.
            assertEquals(List.of("Steve", "Alex"), host.yaml("web/web.yml").getStringList("stored.allmembers"));
            host.stop();
            // After a stop the proxy's config holds the same all-time list under playerdb.
            assertEquals(List.of("Steve", "Alex"), host.yaml("proxy/plugins/MCGMineNet/config.yml").getStringList("playerdb"));
            host.write("web/web.yml", HostRun.WEB.replace("bansystem: 0", "bansystem: 1"));
            host.start("standin.BungeeHost");
            // Restarting with members off on the web end turns the local flag off as well.
            assertFalse(host.yaml("proxy/plugins/MCGMineNet/config.yml").getBoolean("minenet.modules.members"));
        }
    }

    @Test
    void bansAndUnbansReachTheBackend(@TempDir Path dir) throws Exception {
        try (HostRun host = new HostRun(dir).proxy("testkey", "testnet")) {
            host.write("web/web.yml", ALL_ON);
            host.start("standin.BungeeHost");
            ApiCommunicator otherServer = new ApiCommunicator(host.url + "api/", "testkey", "testnet");
            host.run("join Dave 127.0.0.11");
            host.run("join Erin 127.0.0.12");
            host.run("server ban Dave spam");
            host.run("server ban Erin spam");
            host.run("quit Dave");
            host.run("quit Erin");
            // Keeps one player online, since sendbandata can only forward ban data through a
            // connected player.
            host.run("join Steve 127.0.0.5");
            otherServer.sendcmd("remban", "Dave");
            otherServer.sendcmd("remban", "Erin");
            otherServer.sendcmd("addban", "Bob#" + uuid("Bob") + "#Mod#cheating#127.0.0.21");
            String sync = host.run("wait 15");
            assertTrue(sync.contains("Player with the name: Erin is now unbanned"), sync);
            // An IP ban from another server is applied on the backend, checked by the next two
            // joins from a fresh IP and from the banned one.
            assertTrue(sync.contains("Player with the ip: 127.0.0.21 is now banned"), sync);
            assertTrue(host.run("join Dave 127.0.0.11").contains("logged in"));
            assertTrue(host.run("join Erin 127.0.0.12").contains("logged in"));
            assertTrue(host.run("join Bob 127.0.0.30").contains("Bob was refused"));
            assertTrue(host.run("join Someone 127.0.0.21").contains("Someone was refused"));
            // A join from another address still logs in, so the IP ban does not block unrelated
            // addresses.
            assertTrue(host.run("join Local 127.0.0.1").contains("logged in"));
            for (String name : new String[] {"Dave", "Erin", "Steve", "Local", "Bob", "Someone"}) {
                host.run("quit " + name);
            }
            // With everyone gone, the next sync cannot forward Bob's ban and logs the warning
            // instead, naming the banuser command and its data.
            assertTrue(host.run("wait 15").contains("No player online, cannot send banuser Bob#"));
        }
    }
}
