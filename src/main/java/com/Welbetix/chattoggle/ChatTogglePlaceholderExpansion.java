/*
 * Answers two PlaceholderAPI placeholders under the identifier chattoggle by asking the plugin
 * about the requesting player's UUID and returning the boolean as the text true or false.
 */
package com.Welbetix.chattoggle;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * Serves %chattoggle_chat_disabled% and %chattoggle_admin_muted% as true or false.
 */
public class ChatTogglePlaceholderExpansion extends PlaceholderExpansion {

    private final ChatToggle plugin;

    public ChatTogglePlaceholderExpansion(ChatToggle plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "chattoggle";
    }

    @Override
    public String getAuthor() {
        return "Welbetix";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // The params are the text after chattoggle_ and match ignoring case, so
        // %chattoggle_CHAT_DISABLED% gets the same answer.
        if (params.equalsIgnoreCase("chat_disabled")) {
            return String.valueOf(plugin.isChatDisabled(player.getUniqueId()));
        }
        if (params.equalsIgnoreCase("admin_muted")) {
            return String.valueOf(plugin.isAdminMuted(player.getUniqueId()));
        }
        // Null for any other params leaves the placeholder text unchanged, as %chattoggle_other%
        // shows in the tests.
        return null;
    }
}
