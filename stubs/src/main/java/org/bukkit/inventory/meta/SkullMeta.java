// Stand-in for the Bukkit/Spigot API (not served by Maven Central): called members only, written for the stand-in hosts.
package org.bukkit.inventory.meta;

import com.mojang.authlib.GameProfile;

/** A player head's meta; its profile is set by reflection, as on a server. */
public class SkullMeta extends ItemMeta {
    private GameProfile profile;
}
