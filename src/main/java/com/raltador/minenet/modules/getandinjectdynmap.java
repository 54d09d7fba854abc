/*
 * Fetches link and color settings for the dynmap web page from the remote service and stores them
 * under minenet.dynmap in the plugin config. It then edits dynmap's index.html to add a stylesheet
 * link and, when enabled, a floating link box. Construction triggers the whole chain: getdata
 * saves the settings and calls injectdynmap only when the reply parses. Each edit is guarded by a
 * marker comment written into the file, so a page is changed at most once until the file is
 * replaced.
 */
package com.raltador.minenet.modules;

import com.raltador.minenet.NetCore;
import com.raltador.minenet.utils.ApiCommunicator;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public class getandinjectdynmap {

    private NetCore pl;
    private ApiCommunicator comline;

    public getandinjectdynmap(NetCore pl, ApiCommunicator comline){
        pl.log.info("MineNet > Dynmap module ready for first run");
        this.pl = pl;
        this.comline = comline;
        getdata();

    }
    /* Injects the MineNet stylesheet and website link directly into dynmap's index.html */
    public void injectdynmap(){
        // Both edits need the dynmap module key to be set, and getmoduledata writes that key only
        // when the module is switched on.
        if (this.pl.getConfig().isSet("minenet.modules.dynmap")) {
            try {
                // The path is relative to the server's working directory.
                Path path = Paths.get("plugins/dynmap/web/index.html");
                if (path.toFile().exists()) {
                    List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
                    // indexOf compares whole lines, so the marker, and "</head>" below, are found
                    // only when they sit alone on a line with no surrounding spaces.
                    if (lines.indexOf("<!--MineNet Coloring-->") < 0) {
                        // The marker and stylesheet go in just before "</head>". If "</head>" is
                        // missing, position is -1 and add throws, which the catch below logs.
                        int position = lines.indexOf("</head>");
                        String marker = "<!--MineNet Coloring-->";
                        String extraLine = "<link rel=\"stylesheet\" type=\"text/css\" href=\"https://portal.example/css2/" + escapeHtml(this.pl.getConfig().getString("minenet.servername")) + "\" media=\"screen\" />";
                        lines.add(position, marker);
                        lines.add(position + 1, extraLine);
                        // Files.write writes each list element followed by the platform line
                        // separator, in UTF-8.
                        Files.write(path, lines, StandardCharsets.UTF_8);
                        pl.Debug().log("injected style in line: " + position, "Dynmap Injector", "Mine-Net");
                    } else {
                        this.pl.log.info("MineNet > Dynmap already injected with coloring skipping (if u wanna re-inject please delete the html file and restart the server");
                    }
                } else {
                    this.pl.log.warning("MineNet > Dynmap module is enabled but dynmap is not found. canceling..");
                }
            } catch (Exception e) {
                this.pl.log.warning(e.getMessage());
            }
        }
        // The link box is added only when getdata stored uselink as "1".
        if (this.pl.getConfig().isSet("minenet.modules.dynmap") && this.pl.getConfig().isSet("minenet.dynmap.uselink") && this.pl.getConfig().getString("minenet.dynmap.uselink").equalsIgnoreCase("1")) {
            try {
                Path path = Paths.get("plugins/dynmap/web/index.html");
                if (path.toFile().exists()) {
                    List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
                    if (lines.indexOf("<!--MineNet Linking-->") < 0) {
                        // As with the head marker, a missing "</body>" line gives -1, and the add
                        // throws into the catch.
                        int position = lines.indexOf("</body>");
                        String marker = "<!--MineNet Linking-->";
                        String extraLine = "<div style=\" border-radius: 7px; position:fixed; bottom:38px; left:8px; width:196px; height:16px; background-color: " + escapeHtml(this.pl.getConfig().getString("minenet.dynmap.bgcolor")) + "; border-style: solid; border-color: " + escapeHtml(this.pl.getConfig().getString("minenet.dynmap.borcolor")) + "; \"><center><b><a href=\"https://portal.example/s/" + escapeHtml(this.pl.getConfig().getString("minenet.servername")) + "\" title=\"Return to website\" style=\"color:" + escapeHtml(this.pl.getConfig().getString("minenet.dynmap.textcolor")) + "; text-decoration:none; border-radius: 7px;\">Return to website</a></b></center></div>";
                        lines.add(position, marker);
                        // Inserting at the same index pushes the marker down, so the div ends up
                        // above the marker, and both sit just before "</body>".
                        lines.add(position, extraLine);
                        Files.write(path, lines, StandardCharsets.UTF_8);
                        pl.Debug().log("injected script in line: " + position, "Dynmap Injector", "Mine-Net");
                    } else {
                        this.pl.log.info("MineNet > Dynmap already injected with linking skipping (if u wanna re-inject please delete the html file and restart the server");
                    }
                } else {
                    this.pl.log.warning("MineNet > Dynmap module is enabled but dynmap is not found. canceling..");
                }
            } catch (Exception e) {
                this.pl.log.warning(e.getMessage());
            }
        }
    }
    /**
     * Escapes the five HTML-special characters so config values stay inside their attribute; for
     * example a"b becomes a&quot;b. String.valueOf turns a null config value into the text "null".
     */
    private static String escapeHtml(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    private void getdata(){
        String returnval = comline.sendcmd("dynmapdata", "get");
        this.pl.Debug().log("Gotten Dynmap Data:"+returnval, "Dynmap Injector", "Mine-Net");
        if (returnval.contains("ok")){
            this.pl.log.info("MineNet > Got dynmap data! continueing");
            String[] splitted = returnval.split("@");
            // Exactly five '@' parts are needed: a leading part, then uselink, background, border
            // and text colors, as in "ok@1@bg@bor@txt".
            if (splitted.length == 5) {
                String uselink = splitted[1];
                String colorbg = splitted[2];
                String colorbor = splitted[3];
                String colortxt = splitted[4];
                this.pl.getConfig().set("minenet.dynmap.bgcolor", colorbg);
                this.pl.getConfig().set("minenet.dynmap.borcolor", colorbor);
                this.pl.getConfig().set("minenet.dynmap.textcolor", colortxt);
                this.pl.getConfig().set("minenet.dynmap.uselink", uselink);
                this.pl.saveConfig();
                this.pl.log.info("MineNet > dynmap data Save Completed!");
                this.pl.log.info("MineNet > dynmap injecting code...");
                // Injection runs only after a successful parse and save, so the page is built from
                // the values just stored.
                injectdynmap();
                this.pl.log.info("MineNet > dynmap injection completed!");
            } else {
                this.pl.log.info("MineNet > dynmap data Save failed : " + returnval);
            }
        }else if (returnval.equalsIgnoreCase("disabled")){
            this.pl.log.warning("Warning > dynmap Module is disabled on the website enable it to use this function!");
        }else{
            this.pl.log.severe("MineNet > dynmap data Sync Failed!");
            this.pl.log.severe("MineNet > Details: " + returnval);
        }
    }
}
