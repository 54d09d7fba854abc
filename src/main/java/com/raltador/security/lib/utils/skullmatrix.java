/*
 * Builds a player-head item stack whose profile carries a skin texture URL, and gives each display
 * name a stable UUID kept in itemdata.data under the plugin's data folder. Each constructor stores
 * the plugin first, because checkuuid and insertuuid read its data folder. It then looks up the
 * name, creating and saving a random UUID on first use, puts the Base64 textures JSON into a
 * GameProfile, and writes that profile into the item meta's "profile" field by reflection. get
 * hands out the finished stack.
 */
package com.raltador.security.lib.utils;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public class skullmatrix {
	private Plugin pl;

	/**
	 * Reloads the YAML file on every call and returns the stored UUID string for the name, or null
	 * when the key is absent.
	 */
	public String checkuuid(String itemname) throws Exception {
		File f = new File(pl.getDataFolder() + "/itemdata.data");

		FileConfiguration conf = YamlConfiguration.loadConfiguration(f);

		if (conf.isSet(itemname)) {
			return conf.getString(itemname);
		} else {
			return null;
		}

	}

	/**
	 * Sets or overwrites the name's entry and saves the whole file; a failed save is only printed,
	 * so the caller keeps using the new UUID while a later lookup will not find it.
	 */
	public void insertuuid(String itemname, String uuid) throws Exception {
		File f = new File(pl.getDataFolder() + "/itemdata.data");

		FileConfiguration conf = YamlConfiguration.loadConfiguration(f);

		conf.set(itemname, uuid);

		try {
			conf.save(f);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Built by the constructors and returned as-is by get.
	 */
	ItemStack skull;

	public skullmatrix(String name, String encodeurl, List<String> lore, Plugin plug) throws Exception {
		pl = plug;
		Base64.Encoder encoder = Base64.getEncoder();
		skull = new ItemStack(Material.PLAYER_HEAD, 1);
		// Example: a url of "abc" becomes the JSON {textures:{SKIN:{url:"abc"}}}, and the Base64
		// of those bytes becomes the "textures" property value.
		byte[] encodedtexture = encoder
				.encode(String.format("{textures:{SKIN:{url:\"%s\"}}}", encodeurl).getBytes());
		System.out.println(encodedtexture);
		if (encodedtexture == null) {
			return;
		}
		ItemMeta skullMeta = skull.getItemMeta();
		skullMeta.setDisplayName(name);
		if (lore != null) {
			skullMeta.setLore(lore);
		}
		GameProfile profile = null;
		// Keyed by display name only, so two heads with the same name share one UUID even when
		// their textures differ.
		if (checkuuid(name) == null) {
			UUID newid = UUID.randomUUID();
			profile = new GameProfile(newid, name);
			insertuuid(name, newid.toString());
		} else {
			profile = new GameProfile(UUID.fromString(checkuuid(name)), name);
		}

		profile.getProperties().put("textures", new Property("textures", new String(encodedtexture)));
		Field profileField = null;
		try {
			// The lookup covers only the meta's own runtime class, not its superclasses;
			// setAccessible then allows the private field to be written.
			profileField = skullMeta.getClass().getDeclaredField("profile");
		} catch (NoSuchFieldException | SecurityException e) {
			e.printStackTrace();
		}
		profileField.setAccessible(true);
		try {
			profileField.set(skullMeta, profile);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
		skull.setItemMeta(skullMeta);
	}

	/**
	 * Repeats the first constructor's steps, then also sets custom model data to modelid and
	 * prints a summary of the item to standard output.
	 */
	public skullmatrix(String name, String encodeurl, List<String> lore, Plugin plug, int modelid) throws Exception {
		pl = plug;
		Base64.Encoder encoder = Base64.getEncoder();
		skull = new ItemStack(Material.PLAYER_HEAD, 1);
		byte[] encodedtexture = encoder
				.encode(String.format("{textures:{SKIN:{url:\"%s\"}}}", encodeurl).getBytes());
		if (encodedtexture == null) {
			return;
		}
		ItemMeta skullMeta = skull.getItemMeta();
		skullMeta.setDisplayName(name);
		if (lore != null) {
			skullMeta.setLore(lore);
		}
		GameProfile profile = null;
		if (checkuuid(name) == null) {
			UUID newid = UUID.randomUUID();
			profile = new GameProfile(newid, name);
			insertuuid(name, newid.toString());
		} else {
			profile = new GameProfile(UUID.fromString(checkuuid(name)), name);
		}

		profile.getProperties().put("textures", new Property("textures", new String(encodedtexture)));
		Field profileField = null;
		try {
			profileField = skullMeta.getClass().getDeclaredField("profile");
		} catch (NoSuchFieldException | SecurityException e) {
			e.printStackTrace();
		}
		profileField.setAccessible(true);
		try {
			profileField.set(skullMeta, profile);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
		skullMeta.setCustomModelData(modelid);
		skull.setItemMeta(skullMeta);
		System.out.println("------------------------------------------------");
		System.out.println("Item made: " + name + " " + modelid + " with lore: ");
		System.out.println(lore);
		System.out.println("------------------------------------------------");

	}

	/**
	 * Returns the same stack instance each time, so changes made by one caller are seen by later
	 * callers.
	 */
	public ItemStack get() {
		return skull;
	}

}
