/*
 * Checks whether a newer release of a plugin exists. init pairs a plugin with a resource id, and
 * requestUpdateCheck fetches the newest version text on the common pool. The fetch address comes
 * from the updateurl setting in Settings.yml, or a built-in default, with the resource id
 * appended. compare then ranks the running version against the fetched one part by part, as
 * numbers, and the outcome is wrapped in an UpdateResult.
 */
package com.raltador.security.lib.utils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Asks the version lookup for the newest release of a resource and compares it with the running
 * plugin's version, dotted number by dotted number.
 */
public class MCGUpdateCheck {

    /**
     * UNRELEASED_VERSION means the running version is ahead of the newest published one;
     * INVALID_VERSION means either version is not plain dotted digits.
     */
    public enum UpdateReason {
        NEW_UPDATE, UP_TO_DATE, UNRELEASED_VERSION, COULD_NOT_CONNECT, INVALID_VERSION
    }

    /**
     * newestVersion is null when the lookup failed and holds the fetched text otherwise, even for
     * INVALID_VERSION.
     */
    public static class UpdateResult {
        private final UpdateReason reason;
        private final String newestVersion;

        UpdateResult(UpdateReason reason, String newestVersion) {
            this.reason = reason;
            this.newestVersion = newestVersion;
        }

        public boolean requiresUpdate() {
            return reason == UpdateReason.NEW_UPDATE;
        }

        public String getNewestVersion() {
            return newestVersion;
        }

        public UpdateReason getReason() {
            return reason;
        }
    }

    private final JavaPlugin plugin;
    private final int resourceId;

    private MCGUpdateCheck(JavaPlugin plugin, int resourceId) {
        this.plugin = plugin;
        this.resourceId = resourceId;
    }

    public static MCGUpdateCheck init(JavaPlugin plugin, int resourceId) {
        return new MCGUpdateCheck(plugin, resourceId);
    }

    /**
     * Runs the check in the background; the future always completes normally, a failure being
     * told by the result's reason.
     */
    public CompletableFuture<UpdateResult> requestUpdateCheck() {
        // supplyAsync without an executor runs the blocking HTTP call on the common fork-join
        // pool, not on the server thread.
        return CompletableFuture.supplyAsync(() -> {
            String newest;
            try {
                // The settings file is read again on each check, and the resource id is appended
                // to the end of the base address.
                String base = YamlConfiguration.loadConfiguration(new File("plugins/MCGSecurity/Settings.yml")).getString("updateurl", "https://api.spigotmc.org/legacy/update.php?resource=");
                HttpURLConnection con = (HttpURLConnection) new URL(base + resourceId).openConnection();
                con.setConnectTimeout(10000);
                con.setReadTimeout(10000);
                // Any status other than 200, a redirect included, is reported as
                // COULD_NOT_CONNECT.
                if (con.getResponseCode() != 200) {
                    return new UpdateResult(UpdateReason.COULD_NOT_CONNECT, null);
                }
                try (InputStream in = con.getInputStream()) {
                    newest = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                }
            } catch (Exception e) {
                return new UpdateResult(UpdateReason.COULD_NOT_CONNECT, null);
            }
            return compare(plugin.getDescription().getVersion(), newest);
        });
    }

    private static UpdateResult compare(String current, String newest) {
        // Both strings must be dotted digits, so a version such as 1.0-SNAPSHOT gives
        // INVALID_VERSION before any number is parsed.
        if (!current.matches("\\d+(\\.\\d+)*") || !newest.matches("\\d+(\\.\\d+)*")) {
            return new UpdateResult(UpdateReason.INVALID_VERSION, newest);
        }
        String[] mine = current.split("\\.");
        String[] theirs = newest.split("\\.");
        // The shorter version is padded with zeros: 1.2 against 1.2.0 gives UP_TO_DATE. Parts
        // compare as numbers, so 1.9 against 1.10 finds 9 < 10 and gives NEW_UPDATE.
        for (int i = 0; i < Math.max(mine.length, theirs.length); i++) {
            int a = i < mine.length ? Integer.parseInt(mine[i]) : 0;
            int b = i < theirs.length ? Integer.parseInt(theirs[i]) : 0;
            if (a != b) {
                return new UpdateResult(a < b ? UpdateReason.NEW_UPDATE : UpdateReason.UNRELEASED_VERSION, newest);
            }
        }
        return new UpdateResult(UpdateReason.UP_TO_DATE, newest);
    }
}
