/*
 * Runs the ban system end to end in a child Spigot host whose web end keeps its state in
 * web/web.yml. Each test turns the ban module on in that file before start. Each test then drives
 * joins, bans and unbans through console lines and checks both the console output and the YAML
 * files. The output of a wait 15 line is where the periodic sync's work shows up.
 */
package com.raltador.minenet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltador.minenet.utils.ApiCommunicator;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 6: the ban system, through the Spigot host and the web stand-in. */
class BanSystemTest {

    /**
     * Builds the name-based UUID that offline-mode servers give a player, so expected values match
     * what the host records.
     */
    static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * The flag is changed in web.yml before the host starts, so the plug-in sees the ban module
     * enabled from its first run.
     */
    static HostRun banHost(Path dir) throws Exception {
        HostRun host = new HostRun(dir);
        host.write("web/web.yml", HostRun.WEB.replace("bansystem: 0", "bansystem: 1"));
        return host.start("standin.SpigotHost");
    }

    @Test
    void banAndUnbanFromTheServer(@TempDir Path dir) throws Exception {
        try (HostRun host = banHost(dir)) {
            host.run("join Steve 127.0.0.5");
            // A join alone records the player's IP in bansystem.yml under their UUID.
            assertEquals("127.0.0.5", host.yaml("plugins/MCGMineNet/bansystem.yml").getString("PlayerDBIP." + uuid("Steve")));
            assertTrue(host.run("ban Steve griefing hard").contains("Steve was kicked: griefing hard"));
            // The web end stores a ban as a list under the player's name, with the UUID first.
            assertEquals(uuid("Steve"), host.yaml("web/web.yml").getStringList("bans.Steve").get(0));
            assertTrue(host.run("join Steve 127.0.0.5").contains("Steve was refused"));
            // A different name from the same IP is also refused, which shows the ban covers the
            // address as well as the player.
            assertTrue(host.run("join Other 127.0.0.5").contains("Other was refused"));
            host.run("join Alex 127.0.0.6");
            host.run("op Alex");
            assertTrue(host.run("as Alex unban Steve").contains("[to Alex] Player unbanned!"));
            assertFalse(host.yaml("web/web.yml").isSet("bans.Steve"));
            assertTrue(host.run("join Steve 127.0.0.5").contains("Steve[/127.0.0.5] logged in"));
        }
    }

    @Test
    void syncAppliesEveryBanAndUnbanOfAReply(@TempDir Path dir) throws Exception {
        try (HostRun host = banHost(dir)) {
            // Acts as a second server using the same key and server name, so the bans it adds and
            // removes reach this host only through the sync.
            ApiCommunicator otherServer = new ApiCommunicator(host.url + "api/", "testkey", "testnet");
            host.run("join Dave 127.0.0.11");
            host.run("join Erin 127.0.0.12");
            host.run("ban Dave spam");
            host.run("ban Erin spam");
            assertEquals("ok", otherServer.sendcmd("remban", "Dave"));
            assertEquals("ok", otherServer.sendcmd("remban", "Erin"));
            // The addban data is name, UUID, banning player, reason and IP, joined by #.
            assertEquals("ok", otherServer.sendcmd("addban", "Bob#" + uuid("Bob") + "#Mod#cheating#127.0.0.21"));
            assertEquals("ok", otherServer.sendcmd("addban", "Carl#" + uuid("Carl") + "#Mod#cheating#127.0.0.22"));
            host.run("wait 15");
            for (String[] unbanned : new String[][] {{"Dave", "127.0.0.11"}, {"Erin", "127.0.0.12"}}) {
                // The full host output is the failure message, so a failed check shows the whole
                // run.
                assertTrue(host.run("join " + unbanned[0] + " " + unbanned[1]).contains("logged in"), host.output());
                // A different name on the same IP checks that the IP ban was lifted too; it quits
                // again so the next round starts clean.
                assertTrue(host.run("join Someone " + unbanned[1]).contains("logged in"));
                host.run("quit Someone");
            }
            for (String[] banned : new String[][] {{"Bob", "127.0.0.21"}, {"Carl", "127.0.0.22"}}) {
                // Joining from an unrelated IP checks the ban by player, and the second join
                // checks the ban by address.
                assertTrue(host.run("join " + banned[0] + " 127.0.0.30").contains("refused"));
                assertTrue(host.run("join Someone " + banned[1]).contains("refused"));
            }
        }
    }

    @Test
    void syncAndCommandsRefuseWhatTheyCannotDo(@TempDir Path dir) throws Exception {
        try (HostRun host = banHost(dir)) {
            // With nothing pending, both halves of the sync still report that they found nothing.
            String quiet = host.run("wait 15");
            assertTrue(quiet.contains("No new unbans found for this run") && quiet.contains("No new bans found for this run"), quiet);
            host.run("join Steve 127.0.0.5");
            assertTrue(host.run("as Steve ban Alex spam").contains("Access Denied!"));
            // A ban without a reason gets the usage text instead.
            assertTrue(host.run("ban Steve").contains("/ban usertoban reason"));
            host.run("op Steve");
            assertTrue(host.run("as Steve unban Nobody").contains("[to Steve] User ban Not found"));
            // The file is rewritten with the module switched off while the host runs, and the next
            // sync reports it as off.
            host.write("web/web.yml", host.yaml("web/web.yml").saveToString().replace("bansystem: 1", "bansystem: 0"));
            assertTrue(host.run("wait 15").contains("The ban system is not enabled on the web end!"));
        }
    }
}
