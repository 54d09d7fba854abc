// Stand-in for the Bukkit/Spigot API (not served by Maven Central): called members only, written for the stand-in hosts.
package org.bukkit.ban;

import java.net.InetAddress;

import org.bukkit.BanList;

public interface IpBanList extends BanList<InetAddress> {
}
