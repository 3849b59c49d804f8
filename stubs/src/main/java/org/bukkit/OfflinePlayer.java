// Stand-in for the Bukkit API (stubs/, not the real one): only the members that ChatToggle and the stand-in server call.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();
}
