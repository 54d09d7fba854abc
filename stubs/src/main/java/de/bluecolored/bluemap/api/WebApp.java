// Stand-in for BlueMap's API (not served by Maven Central): the web app records in the host's log what is registered.
package de.bluecolored.bluemap.api;

import java.util.logging.Logger;

public class WebApp {
    public void registerStyle(String url) {
        Logger.getLogger("BlueMap").info("BlueMap > registered style " + url);
    }

    public void registerScript(String url) {
        Logger.getLogger("BlueMap").info("BlueMap > registered script " + url);
    }
}
