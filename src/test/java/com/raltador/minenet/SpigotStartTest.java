/*
 * Checks the MineNet start on the Spigot host in three cases. With the placeholder key and an
 * empty server name it warns and disables itself. With a working config it syncs settings from the
 * web end and registers its commands. With a wrong key the syncs fail, but the commands are still
 * registered.
 */
package com.raltador.minenet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the Spigot start, through the Spigot host. */
class SpigotStartTest {

    @Test
    void defaultConfigWarnsAndDisables(@TempDir Path dir) throws Exception {
        try (HostRun host = new HostRun(dir)) {
            // Puts Putkeyhere! as the key and an empty server name into the config; both count as
            // not entered.
            host.config("plugins/MCGMineNet", "Putkeyhere!", "");
            host.start("standin.SpigotHost");
            String out = host.output();
            assertTrue(out.contains("you did not enter your pluginkey yet!"), out);
            assertTrue(out.contains("you did not enter the servername yet!"), out);
            assertTrue(out.contains("Disabling MCGMineNet"), out);
            assertFalse(out.contains("MineNet Load Completed!"), out);
            // Once the plug-in is disabled, its commands answer that it is disabled.
            assertTrue(host.run("discord").contains("plugin is disabled"));
        }
    }

    @Test
    void configuredStartSyncsAndRegistersCommands(@TempDir Path dir) throws Exception {
        try (HostRun host = new HostRun(dir)) {
            host.start("standin.SpigotHost");
            host.await("MineNet Load Completed!");
            // The update check runs at start as well, after the load message.
            host.await("is up to date!");
            assertEquals(true, host.yaml("plugins/MCGMineNet/config.yml").getBoolean("minenet.modules.pluginlist"));
            assertEquals("https://discord.example/x", host.yaml("plugins/MCGMineNet/config.yml").getString("minenet.socials.discord"));
            assertTrue(host.run("mcg").contains("/mcg reports"));
            host.run("join Steve 127.0.0.5");
            // The discord link synced from the web end is sent to the player as a clickable
            // message.
            assertTrue(host.run("as Steve discord").contains("[to Steve] https://discord.example/x [click]"));
            assertTrue(host.run("as Steve manage").contains("/manage bans"));
        }
    }

    @Test
    void wrongKeyLogsFailedSyncsAndStillStartsCommands(@TempDir Path dir) throws Exception {
        try (HostRun host = new HostRun(dir)) {
            host.config("plugins/MCGMineNet", "wrongkey", "testnet");
            host.start("standin.SpigotHost");
            host.await("MineNet Load Completed!");
            // Forbidden is the web end's answer to the wrong key, shown in the sync failure
            // details.
            assertTrue(host.output().contains("modules Sync Failed!"));
            assertTrue(host.output().contains("Details: Forbidden"));
            host.run("join Steve 127.0.0.5");
            assertTrue(host.run("as Steve manage").contains("/manage bans"));
        }
    }
}
