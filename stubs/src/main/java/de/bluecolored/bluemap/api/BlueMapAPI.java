// Stand-in for BlueMap's API (not served by Maven Central): the host enables it after the plug-ins.
package de.bluecolored.bluemap.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class BlueMapAPI {
    private static final List<Consumer<BlueMapAPI>> enableListeners = new ArrayList<>();
    private static final List<Consumer<BlueMapAPI>> disableListeners = new ArrayList<>();
    private static BlueMapAPI instance;
    private final WebApp webApp = new WebApp();

    public WebApp getWebApp() {
        return webApp;
    }

    public static void onEnable(Consumer<BlueMapAPI> consumer) {
        enableListeners.add(consumer);
        if (instance != null) {
            consumer.accept(instance);
        }
    }

    public static void onDisable(Consumer<BlueMapAPI> consumer) {
        disableListeners.add(consumer);
    }

    /** Called by the host: a new API instance is handed to every onEnable consumer. */
    public static void enable() {
        instance = new BlueMapAPI();
        enableListeners.forEach(consumer -> consumer.accept(instance));
    }

    /** Called by the host on shutdown. */
    public static void disable() {
        if (instance != null) {
            disableListeners.forEach(consumer -> consumer.accept(instance));
            instance = null;
        }
    }
}
