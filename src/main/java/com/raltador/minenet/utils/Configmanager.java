package com.raltador.minenet.utils;

import com.raltador.minenet.NetCore;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Wraps one YAML file in the plugin data folder; a missing file gives an empty config that is only
 * written to disk on save.
 */
public class Configmanager {
    private FileConfiguration config;
    private NetCore pl;
    File f;

    public Configmanager(NetCore pl, String filename) {
        this.pl = pl;
        // With filename "settings" this resolves to "<data folder>/settings.yml"; the ".yml"
        // suffix is added here, so callers pass it without one.
        this.f = new File(pl.getDataFolder() + "/" + filename + ".yml");
        if (f.exists()) {
            config = YamlConfiguration.loadConfiguration(f);
        } else {
            config = new YamlConfiguration();
        }
    }

    /**
     * Get the config file.
     * @return FileConfiguration config file.
     */
    public FileConfiguration getConfig() {
        return this.config;
    }

    /**
     * save the config.
     * @param config the config file
     */
    public void saveconfig(FileConfiguration config) {
        // Try to save the config.
        try {
            // Saves the config passed in, not the field, to this manager's file; a write failure
            // only prints the stack trace.
            config.save(f);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
