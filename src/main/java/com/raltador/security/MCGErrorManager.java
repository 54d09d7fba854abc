/*
 * Sets up shared error handling for a plugin at startup. It first makes sure an "MCG" command
 * exists, then makes sure plugins/MCGSecurity/Settings.yml holds its default keys, and prints a
 * welcome notice when showstartup is true. Finally it reads the file again and, when
 * checkforupdates is true, runs an update check whose result is logged from a completion callback.
 * The same settings file supplies the debugmode key that MCGDebug reads.
 */
package com.raltador.security;

import com.raltador.security.lib.utils.MCGUpdateCheck;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandMap;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class MCGErrorManager {

    /**
     * register MCG command for the player to manage the reports.
     * @param pl the plugin
     */
    public void registerMCGifneeded(Plugin pl) {

        // Registration goes through the server's private commandMap field, read by reflection. Any
        // failure, such as a server class without that field, is only printed, and the rest of the
        // constructor still runs.
        if (pl.getServer().getPluginCommand("MCG") == null) {
            try {
                final Field bukkitCommandMap = Bukkit.getServer().getClass().getDeclaredField("commandMap");
                bukkitCommandMap.setAccessible(true);

                CommandMap commandMap = (CommandMap) bukkitCommandMap.get(Bukkit.getServer());
                commandMap.register("MCG", new MCGCommand(pl,"MCG"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public MCGErrorManager(Plugin pl, String plugin, int spigotid) {
        registerMCGifneeded(pl);
        File f = new File("plugins/MCGSecurity/Settings.yml");
        Logger log = Logger.getLogger("Plugin");
        // On first run the three default keys are written. This new config never holds friendsid,
        // so this branch always prints the not-linked message.
        if (!(f.exists())) {
            FileConfiguration newConfig = new YamlConfiguration();
            newConfig.set("showstartup", true);
            newConfig.set("checkforupdates", true);
            newConfig.set("debugmode", false);
            try {
                newConfig.save(f);
            } catch (IOException e) {
                // A failed save is only logged; because the file is still missing, the defaults
                // are written again on the next start.
                log.info("MCG Plugin Security Initialized for " + plugin + " Cannot save the Configuration.. trying next restart");
            }
            log.info("MCG Plugin Security Initialized for " + plugin);
            if (newConfig.getBoolean("showstartup")) {
                log.info("Welcome to MCG");
                log.info("Thanks for supporting MCG by your plugin usage!");
                log.info("Any error? use /mcg reports to view/send them");
                if (newConfig.isSet("friendsid")) {
                    log.info("Your CentralID is connected! you can send reports!");
                } else {
                    log.info("You have not linked your friends Account yet");
                    log.info("use /mcg register [ID] [KEY]");
                    log.info("to link your central account");
                    log.info("https://central.example");
                }
            }
        } else {
            FileConfiguration config = YamlConfiguration.loadConfiguration(f);
            // An existing file only gets checkforupdates filled in; a missing showstartup key
            // reads as false, so no welcome is shown.
            if (!config.isSet("checkforupdates")) {
                config.set("checkforupdates", true);
                try {
                    config.save(f);
                } catch (IOException e) {
                    log.info("MCG Plugin Security Initialized for " + plugin + " Cannot save the Configuration.. trying next restart");
                }
            }
            log.info("MCG Plugin Security Initialized for " + plugin);
            if (config.getBoolean("showstartup")) {
                log.info("Welcome to MCG");
                log.info("Thanks for supporting MCG by your plugin usage!");
                log.info("Any error? use /mcg reports to view/send them");
                if (config.isSet("friendsid")) {
                    log.info("Your CentralID is connected! you can send reports!");
                } else {
                    log.info("You have not linked your friends Account yet");
                    log.info("use /mcg register [ID] [KEY]");
                    log.info("to link your central account");
                    log.info("https://central.example");
                }
            }
        }
        // The file is read again so that values saved above are seen; if the first save failed,
        // checkforupdates is absent, getBoolean gives false and the check is skipped.
        FileConfiguration config = YamlConfiguration.loadConfiguration(f);
        if (config.getBoolean("checkforupdates")) {
            log.info("Checking for updates started...");
            // The callback runs when the future completes; a required update logs the newest
            // version and returns early, otherwise the reason picks the message.
            MCGUpdateCheck.init((JavaPlugin) pl, spigotid).requestUpdateCheck().whenComplete((result, exception) -> {
                if (result.requiresUpdate()) {
                    log.info(String.format("MCG Found a update for " + plugin + " (%s) You can download it on spigot (or other platforms)!",
                            result.getNewestVersion()));
                    return;
                }

                MCGUpdateCheck.UpdateReason reason = result.getReason();
                if (reason == MCGUpdateCheck.UpdateReason.UP_TO_DATE) {
                    log.info(String.format("MCG Update check " + plugin + " (%s) is up to date!", result.getNewestVersion()));
                } else if (reason == MCGUpdateCheck.UpdateReason.UNRELEASED_VERSION) {
                    log.info(String.format("MCG Update check " + plugin + " (%s) is a unreleased Test build report errors!",
                            result.getNewestVersion()));
                } else {
                    // Any reason other than up-to-date or unreleased is logged as a warning using
                    // its enum name.
                    log.warning("Could not check for updates (" + plugin + ") Reason: " + reason);
                }
            });
        } else {
            log.info("MCG Update check is disabled for this plugin wanna get notified? enable it ingame using /mcg");
        }
    }
}
