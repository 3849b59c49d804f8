/*
 * Stores two sets of player UUIDs in data.yml in the plugin's data folder, each as a list of UUID
 * strings under its own key. The file is read once, when the manager is built, and each save
 * changes one list in that in-memory copy and then writes the whole file. The other list is
 * therefore written as loaded or as last saved.
 */
package com.Welbetix.chattoggle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Keeps the players with chat off and the admin-muted players in data.yml, as lists of UUID
 * strings, across restarts.
 */
public class DataManager {

    private final ChatToggle plugin;
    private final File file;
    private final FileConfiguration data;

    public DataManager(ChatToggle plugin) {
        this.plugin = plugin;
        file = new File(plugin.getDataFolder(), "data.yml");
        // Loaded only here, so edits made to data.yml by hand after construction are not seen and
        // are overwritten by the next save.
        data = YamlConfiguration.loadConfiguration(file);
    }

    public Set<UUID> loadDisabledPlayers() {
        return load("disabled-players");
    }

    public Set<UUID> loadAdminMutedPlayers() {
        return load("admin-muted-players");
    }

    public void saveDisabledPlayers(Set<UUID> players) {
        save("disabled-players", players);
    }

    public void saveAdminMutedPlayers(Set<UUID> players) {
        save("admin-muted-players", players);
    }

    private Set<UUID> load(String path) {
        // A set backed by ConcurrentHashMap, so callers can read and change it from more than one
        // thread without their own locking.
        Set<UUID> players = ConcurrentHashMap.newKeySet();
        for (String uuid : data.getStringList(path)) {
            // UUID.fromString throws IllegalArgumentException on an entry that is not a UUID, and
            // the exception leaves this method without returning a set.
            players.add(UUID.fromString(uuid));
        }
        return players;
    }

    private void save(String path, Set<UUID> players) {
        List<String> uuids = new ArrayList<>();
        for (UUID uuid : players) {
            uuids.add(uuid.toString());
        }
        data.set(path, uuids);
        try {
            // A failed write is only logged, and the new list stays in memory, so a later
            // successful save of either list also writes it.
            data.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save data.yml: " + e.getMessage());
        }
    }
}
