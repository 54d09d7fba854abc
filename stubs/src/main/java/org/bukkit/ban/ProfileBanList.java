// Stand-in for the Bukkit/Spigot API (not served by Maven Central): called members only, written for the stand-in hosts.
package org.bukkit.ban;

import org.bukkit.BanList;
import org.bukkit.profile.PlayerProfile;

public interface ProfileBanList extends BanList<PlayerProfile> {
}
