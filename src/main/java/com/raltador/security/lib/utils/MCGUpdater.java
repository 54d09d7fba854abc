package com.raltador.security.lib.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

public class MCGUpdater {

	/**
	 * 
	 * Update and reboot all plugins
	 * 
	 * @param s
	 *            The command sender
	 * @return If success or failure
	 */
	public boolean updateall(CommandSender s) {
		s.sendMessage(ChatColor.BLUE + "MCG > Update All started standby...");
		// The && chain stops at the first failure, so later plugins are skipped and there is no
		// restart, but earlier jars stay replaced and their plugins disabled. Each call passes
		// false so the server shuts down only once, below.
		if (updateinstallplugin(s, "MCGStarCraft", "MCGStarCraft", false) && updateinstallplugin(s,
				"MCGStreamerGUI", "MCGStreamerGUISE", false)
				&& updateinstallplugin(s, "MCGMineNet", "MCGMineNet", false)
				&& updateinstallplugin(s, "MCGUltimateQuester", "MCGUltimateQuester", false)
				&& updateinstallplugin(s, "MCGBluemapEssentialsPlus", "MCGBluemapEssentialsplus", false)) {
			s.sendMessage(ChatColor.BLUE + "MCG > All plugins updated!");
			s.sendMessage(ChatColor.BLUE + "MCG > Force restarting server");
			Bukkit.broadcastMessage("MCG > restarting server to apply update!");
			Bukkit.getServer().shutdown();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 
	 * Update and install a plugin
	 * 
	 * @param s
	 *            Command sender
	 * @param internalname
	 *            internal name of the plugin (can be found in plugin.yml)
	 * @param pluginname
	 *            the file name of the plugin
	 * @param restart
	 *            If this will reboot the server
	 * @return if the update was a success
	 */
	public boolean updateinstallplugin(CommandSender s, String internalname, String pluginname, boolean restart) {
		s.sendMessage(ChatColor.BLUE + "MCG > Updating " + pluginname + " Standby...");

		// The plugin is disabled only if it is loaded. An absent plugin is still downloaded, which
		// makes this an install as well.
		if (Bukkit.getPluginManager().getPlugin(internalname) != null) {
			s.sendMessage(ChatColor.BLUE + "MCG > Plugin is loaded disabling plugin...");
			Bukkit.getPluginManager().disablePlugin(Bukkit.getPluginManager().getPlugin(internalname));
		}

		s.sendMessage(ChatColor.BLUE + "MCG > Starting Download");

		// The settings file is read on every call, and a missing cdnurl falls back to the default.
		// The base must end with "/": for MCGMineNet the path becomes base +
		// "pluginupdates/MCGMineNet.jar".
		String url = YamlConfiguration.loadConfiguration(new File("plugins/MCGSecurity/Settings.yml")).getString("cdnurl", "https://cdn.updates.example/") + "pluginupdates/" + pluginname + ".jar";

		// Downloaded beside the plugin first, so a failed download leaves the installed jar as it was.
		File part = new File("plugins/" + pluginname + ".jar.part");
		try (BufferedInputStream in = new BufferedInputStream(new URL(url).openStream());
				FileOutputStream fileOutputStream = new FileOutputStream(part)) {
			byte dataBuffer[] = new byte[1024];
			int bytesRead;
			s.sendMessage(ChatColor.BLUE + "MCG > Downloading...");
			while ((bytesRead = in.read(dataBuffer, 0, dataBuffer.length)) != -1) {
				fileOutputStream.write(dataBuffer, 0, bytesRead);
			}

			// Closing here flushes the whole download before the jar is replaced.
			in.close();
			fileOutputStream.close();
			// The disabled plugin is not reloaded, so the new jar takes effect only after a
			// restart.
			Files.move(part.toPath(), new File("plugins/" + pluginname + ".jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
			s.sendMessage(ChatColor.BLUE + "MCG > Update Completed!");
			if (restart) {
				s.sendMessage(ChatColor.BLUE + "MCG > Force restarting server");
				Bukkit.broadcastMessage("MCG > restarting server to apply update!");
				Bukkit.getServer().shutdown();
			}
		} catch (Exception ex) {
			// Dropping the partial file lets the next attempt start empty.
			part.delete();
			s.sendMessage(ChatColor.RED + "MCG > Update of " + pluginname + " failed: " + ex);
			return false;
		}

		return true;
	}

}
