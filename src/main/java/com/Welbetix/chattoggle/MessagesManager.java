package com.Welbetix.chattoggle;

import java.io.File;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The player-facing texts, read from messages.yml in the data folder. The jar's default file is
 * written there on first start.
 */
public class MessagesManager {

    private final ChatToggle plugin;
    private FileConfiguration messages;

    public MessagesManager(ChatToggle plugin) {
        this.plugin = plugin;
        reloadMessages();
    }

    public void reloadMessages() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        messages = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * A key missing from messages.yml gives the key itself.
     */
    public String getMessage(String key) {
        return ChatColor.translateAlternateColorCodes('&', messages.getString(key, key));
    }

    public String getFormattedMessage(String key) {
        return getMessage("prefix") + getMessage(key);
    }

    public String getFormattedMessage(String key, String placeholder, String value) {
        return getFormattedMessage(key).replace("{" + placeholder + "}", value);
    }
}
