// Stand-in for the Bukkit/Spigot API (not served by Maven Central): called members only, written for the stand-in hosts.
package org.bukkit;

import java.util.Date;

public interface BanList<T> {
    enum Type { PROFILE, IP }

    void addBan(T target, String reason, Date expires, String source);

    boolean isBanned(T target);

    void pardon(T target);
}
