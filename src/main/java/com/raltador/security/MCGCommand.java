/*
 * Handles the /mcg command for operators. Each call reloads Settings.yml from disk and dispatches
 * on the lower-cased first argument. Error reports live in a reports folder as ID.yml files, each
 * with optional ID_log.txt and ID_plugins.txt attachments. Sending one copies the YAML fields and
 * both attachments into an errorreport, wraps its JSON in a reportpack, and posts that with the
 * linked account id and key through postform. postform is a static form POST helper that also
 * serves other callers, such as ApiCommunicator.
 */
package com.raltador.security;

import com.google.gson.Gson;
import com.raltador.security.lib.utils.MCGUpdater;
import com.raltador.security.types.errorreport;
import com.raltador.security.types.reportpack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * The /mcg command: lists and sends the saved error reports, links the central account and
 * switches the update check. Operators and the console only.
 */
public class MCGCommand extends Command {
    /**
     * Relative to the server process's working directory, as are all the files this class reads
     * and writes.
     */
    private static final File SETTINGS = new File("plugins/MCGSecurity/Settings.yml");
    /**
     * Holds the ID.yml report files and their ID_log.txt and ID_plugins.txt attachments.
     */
    private static final File REPORTS = new File("plugins/MCGSecurity/reports");
    public MCGCommand(Plugin pl, String name) {
        super(name);
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!sender.isOp()) {
            sender.sendMessage(ChatColor.RED + "MCG > Only operators can use this command");
            return true;
        }
        // Reloaded on every call, so changes made to the file on disk take effect without a
        // restart; keys that are absent read as their defaults.
        FileConfiguration settings = YamlConfiguration.loadConfiguration(SETTINGS);
        // With no arguments the subcommand is empty and falls to the help text. Only the
        // subcommand is lower-cased; ids and keys keep their case.
        String sub = args.length > 0 ? args[0].toLowerCase() : "";
        if (sub.equals("reports")) {
            listreports(sender);
        } else if (sub.equals("send") && args.length == 2) {
            sendreport(sender, settings, args[1]);
        } else if (sub.equals("register") && args.length == 3) {
            settings.set("friendsid", args[1]);
            settings.set("friendskey", args[2]);
            save(sender, settings, "MCG > Your central account is linked, reports can be sent!");
        } else if (sub.equals("updates")) {
            // An unset key reads as false, so the first use turns checks on. With checkforupdates:
            // true, the value becomes false and the reply says disabled.
            boolean check = !settings.getBoolean("checkforupdates");
            settings.set("checkforupdates", check);
            save(sender, settings, "MCG > Update checks " + (check ? "enabled" : "disabled"));
        } else if (sub.equals("updateall")) {
            new MCGUpdater().updateall(sender);
        } else {
            sender.sendMessage(ChatColor.BLUE + "MCG > /mcg reports" + ChatColor.WHITE + " list the saved error reports");
            sender.sendMessage(ChatColor.BLUE + "MCG > /mcg send [ID]" + ChatColor.WHITE + " send a report for investigation");
            sender.sendMessage(ChatColor.BLUE + "MCG > /mcg register [ID] [KEY]" + ChatColor.WHITE + " link your central account");
            sender.sendMessage(ChatColor.BLUE + "MCG > /mcg updates" + ChatColor.WHITE + " switch the update check on or off");
            sender.sendMessage(ChatColor.BLUE + "MCG > /mcg updateall" + ChatColor.WHITE + " update all MCG plugins and restart");
        }
        return true;
    }

    /**
     * The confirmation is sent only after the write succeeds; on failure the sender sees the
     * exception message instead.
     */
    private void save(CommandSender sender, FileConfiguration settings, String done) {
        try {
            settings.save(SETTINGS);
            sender.sendMessage(ChatColor.BLUE + done);
        } catch (IOException e) {
            sender.sendMessage(ChatColor.RED + "MCG > Cannot save the settings: " + e.getMessage());
        }
    }

    private void listreports(CommandSender sender) {
        // The .yml filter keeps the _log.txt and _plugins.txt attachments out of the list.
        // listFiles returns null when the folder does not exist, which the next check treats like
        // an empty folder.
        File[] files = REPORTS.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null || files.length == 0) {
            sender.sendMessage(ChatColor.BLUE + "MCG > No error reports saved");
            return;
        }
        // Files sort by path name as text, so a report named 10 lists before one named 9.
        Arrays.sort(files);
        for (File f : files) {
            FileConfiguration r = YamlConfiguration.loadConfiguration(f);
            // Keys missing from a report print as null.
            sender.sendMessage(ChatColor.BLUE + r.getString("id") + ChatColor.WHITE + " " + r.getString("plugin") + " "
                    + r.getString("errortype") + " in " + r.getString("errorfile") + " line " + r.getString("errorline"));
        }
        sender.sendMessage(ChatColor.BLUE + "MCG > Send one using /mcg send [ID]");
    }

    private void sendreport(CommandSender sender, FileConfiguration settings, String id) {
        // Only the account id is tested here; the key is read later as it stands.
        if (!settings.isSet("friendsid")) {
            sender.sendMessage(ChatColor.RED + "MCG > Link your central account first: /mcg register [ID] [KEY]");
            return;
        }
        // The id typed in the command is used directly as the report's file name.
        File f = new File(REPORTS, id + ".yml");
        if (!f.exists()) {
            sender.sendMessage(ChatColor.RED + "MCG > No report with the id " + id);
            return;
        }
        FileConfiguration r = YamlConfiguration.loadConfiguration(f);
        errorreport report = new errorreport();
        report.plugin = r.getString("plugin");
        report.version = r.getString("version");
        report.errorline = r.getString("errorline");
        report.errortype = r.getString("errortype");
        report.errorfile = r.getString("errorfile");
        report.stacktrace = r.getString("stacktrace");
        // attachment gives null for a missing file, and Gson leaves null fields out of its output
        // by default, so a report without attachments is still sent.
        report.logfile = attachment(id + "_log.txt");
        report.pluginlist = attachment(id + "_plugins.txt");
        report.serverid = settings.getString("friendsid");
        reportpack pack = new reportpack();
        // The report is encoded to JSON first and that text is stored in the pack, so the posted
        // pack field carries the report as an escaped JSON string.
        pack.data = new Gson().toJson(report);
        try {
            // Settings.yml can override the address with centralurl. The form always holds three
            // fields, id, key and pack.
            String reply = postform(settings.getString("centralurl", "https://central.example/report"),
                    "id", settings.getString("friendsid"), "key", settings.getString("friendskey"), "pack", new Gson().toJson(pack));
            sender.sendMessage(ChatColor.BLUE + "MCG > Central replied: " + reply);
        } catch (IOException e) {
            sender.sendMessage(ChatColor.RED + "MCG > Cannot reach the central service: " + e);
        }
    }

    private static String attachment(String name) {
        try {
            return Files.readString(new File(REPORTS, name).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * POST the name/value pairs as a form.
     * @return the reply body, trimmed
     */
    public static String postform(String url, String... fields) throws IOException {
        // fields must alternate name, value. Names go in as they are; values are URL-encoded as
        // UTF-8, and a null value becomes empty. Example: ("a", "x y", "b", null) gives a=x+y&b=.
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        // Ten-second connect and read limits; running into either surfaces as an IOException to
        // the caller.
        con.setConnectTimeout(10000);
        con.setReadTimeout(10000);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = con.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Replies with status 400 or above are read from the error stream, so their body comes
        // back as the result instead of an exception being thrown. When that stream is null, the
        // result is an empty string.
        try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }
}
