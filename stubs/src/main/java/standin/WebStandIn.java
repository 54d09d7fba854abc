// Stand-in for the community's web services, which can't be had here: the Mine-Net web end and Mine-ID
// (POST /api/), the MCG central report service (POST /report), the plug-in version lookup
// (GET /legacy/update.php) and the update download host (GET /pluginupdates/<name>.jar).
// Its state is <folder>/web.yml, read on each request and saved after each change; every reply is worked out from it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class WebStandIn {
    private final File folder;
    private YamlConfiguration state;

    private WebStandIn(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Web stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(File folder, int port) throws IOException {
        WebStandIn web = new WebStandIn(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", web::serve);
        server.start();
        return server;
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        state = YamlConfiguration.loadConfiguration(new File(folder, "web.yml"));
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parse(exchange.getRequestMethod().equals("POST")
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : exchange.getRequestURI().getRawQuery());
        byte[] reply;
        int status = 200;
        if (path.equals("/api/")) {
            reply = api(form, exchange.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/report")) {
            reply = report(form).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/legacy/update.php") && state.isSet("versions." + form.get("resource"))) {
            reply = state.getString("versions." + form.get("resource")).getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/pluginupdates/") && new File(folder, "cdn/" + path.substring(15)).isFile()) {
            reply = Files.readAllBytes(new File(folder, "cdn/" + path.substring(15)).toPath());
        } else {
            status = 404;
            reply = "Not found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> form = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    private void save() throws IOException {
        state.save(new File(folder, "web.yml"));
    }

    private boolean on(String path) {
        return "1".equals(state.getString(path, "0"));
    }

    private String api(Map<String, String> form, String host) throws IOException {
        if (!form.getOrDefault("key", "").equals(state.getString("key")) || !form.getOrDefault("server", "").equals(state.getString("server"))) {
            return "Forbidden";
        }
        String cmd = form.getOrDefault("cmd", "");
        String data = form.getOrDefault("data", "");
        String module = switch (cmd) {
            case "pluginlist" -> "pluginlist";
            case "currentmembers", "allmembers" -> "members";
            case "bluemapdata" -> "bluemap";
            case "dynmapdata" -> "dynmap";
            case "addban", "getbans", "remban", "getunbans", "managebanlink" -> "bansystem";
            default -> null;
        };
        if (module != null && !on("modules." + module) || "members".equals(module) && !on("widgets." + cmd)) {
            return "disabled";
        }
        switch (cmd) {
            case "modules":
                return "ok#" + String.join("#", Arrays.stream(new String[] {"members", "bluemap", "dynmap", "pluginlist", "bansystem"})
                        .map(m -> on("modules." + m) ? "1" : "0").toList());
            case "socials":
                return "ok#" + state.getString("socials.url") + "#" + state.getString("socials.discord")
                        + (state.isSet("socials.map") ? "#" + state.getString("socials.map") : "");
            case "pluginlist":
            case "currentmembers":
            case "allmembers":
                state.set("stored." + cmd, Arrays.stream(data.split("#")).filter(n -> !n.isEmpty()).toList());
                save();
                return "ok";
            case "bluemapdata":
                return "ok@" + state.getString("bluemap.c1") + "@" + state.getString("bluemap.c2") + "@" + state.getString("bluemap.uselink");
            case "dynmapdata":
                return "ok@" + state.getString("dynmap.uselink") + "@" + state.getString("dynmap.bgcolor") + "@"
                        + state.getString("dynmap.borcolor") + "@" + state.getString("dynmap.textcolor");
            case "addban":
                String[] ban = data.split("#", 5);
                state.set("bans." + ban[0], List.of(ban[1], ban.length > 4 ? ban[4] : "", ban[3], ban[2]));
                save();
                return "ok";
            case "getbans":
                StringBuilder bans = new StringBuilder("ok!");
                ConfigurationSection all = state.getConfigurationSection("bans");
                for (String name : all == null ? List.<String>of() : all.getKeys(false)) {
                    bans.append(name).append('#').append(String.join("#", all.getStringList(name))).append('/');
                }
                return bans.length() > 3 ? bans.toString() : "nan";
            case "remban":
                if (!state.isSet("bans." + data)) {
                    return "Player " + data + " is not banned";
                }
                state.set("bans." + data, null);
                List<String> queue = state.getStringList("unbanqueue");
                queue.add(data);
                state.set("unbanqueue", queue);
                save();
                return "ok";
            case "getunbans":
                List<String> names = state.getStringList("unbanqueue");
                if (names.isEmpty()) {
                    return "nan";
                }
                state.set("unbanqueue", null);
                save();
                return "ok#" + String.join("#", names) + "#";
            case "managebanlink":
                String token = UUID.randomUUID().toString();
                List<String> links = state.getStringList("banlinks");
                links.add(token);
                state.set("banlinks", links);
                save();
                return "ok#http://" + host + "/manage/" + token;
            case "mineid":
                return mineid(form);
            default:
                return "Unknown command " + cmd;
        }
    }

    private String mineid(Map<String, String> form) throws IOException {
        String user = "mineid." + form.get("userid");
        if (!state.isSet(user + ".token")) {
            return "usertokeninvalid";
        }
        if (!state.getString(user + ".token").equals(form.get("token"))) {
            return "tokeninvalid";
        }
        for (String other : state.getConfigurationSection("mineid").getKeys(false)) {
            if (state.isSet(user + ".uuid") || form.get("uuid").equals(state.getString("mineid." + other + ".uuid"))) {
                return "alreadyexists";
            }
        }
        state.set(user + ".uuid", form.get("uuid"));
        state.set(user + ".nick", form.get("nick"));
        save();
        return "allok";
    }

    private String report(Map<String, String> form) throws IOException {
        if (!form.getOrDefault("id", "").equals(state.getString("central.id")) || !form.getOrDefault("key", "").equals(state.getString("central.key"))) {
            return "Forbidden";
        }
        List<String> reports = new ArrayList<>(state.getStringList("reports"));
        reports.add(form.get("pack"));
        state.set("reports", reports);
        save();
        return "ok";
    }
}
