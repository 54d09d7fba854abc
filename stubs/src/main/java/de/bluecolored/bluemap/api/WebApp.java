// Stand-in for BlueMap's API (not served by Maven Central): the web app records what is registered.
package de.bluecolored.bluemap.api;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class WebApp {
    private final List<String> styles = new ArrayList<>();
    private final List<String> scripts = new ArrayList<>();

    public void registerStyle(String url) {
        styles.add(url);
        Logger.getLogger("BlueMap").info("BlueMap > registered style " + url);
    }

    public void registerScript(String url) {
        scripts.add(url);
        Logger.getLogger("BlueMap").info("BlueMap > registered script " + url);
    }

    public List<String> getStyles() {
        return styles;
    }

    public List<String> getScripts() {
        return scripts;
    }
}
