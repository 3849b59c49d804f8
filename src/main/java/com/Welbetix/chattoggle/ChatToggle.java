/*
 * Bukkit plugin that lets each player hide other players' chat from themselves and lets admins
 * mute a player completely. Two UUID sets hold all the toggle state. chatDisabled filters
 * recipients of player chat and death messages. adminMuted cancels the muted player's own chat,
 * blocks listed commands and, when ProtocolLib is running, cancels outgoing chat packets to that
 * player. onEnable must run before everything else: it builds the managers and the packet
 * listener, optionally loads both sets, then registers listeners and commands; onDisable writes
 * the sets back when persistence is on. Muting also floods the target's chat window with blank
 * lines, using packets, messages or both as the config selects.
 */
package com.Welbetix.chattoggle;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.WrappedChatComponent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ComponentBuilder;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts as plugin main class, command executor for both commands and event listener at once. Its
 * sets are read from the main thread, from async chat events and from ProtocolLib's packet
 * listener.
 */
public class ChatToggle extends JavaPlugin implements Listener {

    /**
     * UUIDs of players who do not receive other players' chat. It starts as a concurrent set
     * because the async chat handler reads it, but onEnable may replace it with whatever set
     * DataManager loads. Admin-muting adds to it as well, and unmuting removes from it.
     */
    private Set<UUID> chatDisabled = ConcurrentHashMap.newKeySet();
    /**
     * UUIDs of admin-muted players, read by the packet listener at send time, so a mute or unmute
     * affects the very next packet without re-registering anything.
     */
    private Set<UUID> adminMuted = ConcurrentHashMap.newKeySet();
    /**
     * Epoch-millisecond time of each player's last chat toggle. It is written only by toggleChat
     * and removed on quit, so a cooldown does not survive a rejoin.
     */
    private Map<UUID, Long> cooldowns = new HashMap<>();
    private DataManager dataManager;
    private MessagesManager messagesManager;
    /**
     * Stays null when ProtocolLib is absent or getProtocolManager throws; every packet-clearing
     * method checks for null before using it.
     */
    private ProtocolManager protocolManager;

    @Override
    public void onEnable() {
        // Writes the bundled config only if none exists yet; it must come before any getConfig
        // read below, such as persistent-toggle.
        saveDefaultConfig();
        // Created first so the getMessage call at the end of onEnable returns the configured text
        // rather than the raw key.
        messagesManager = new MessagesManager(this);

        // Check for ProtocolLib and initialize if available
        boolean protocolLibAvailable = getServer().getPluginManager().isPluginEnabled("ProtocolLib");
        // protocolManager is assigned before setupPacketListener runs, and that method catches its
        // own errors, so a listener failure still leaves packet clearing usable.
        if (protocolLibAvailable) {
            try {
                protocolManager = ProtocolLibrary.getProtocolManager();
                setupPacketListener();
                getLogger().info("ProtocolLib integration enabled - command message blocking available.");
            } catch (Exception e) {
                getLogger().warning("ProtocolLib found but failed to initialize: " + e.getMessage());
                // Clearing the flag makes the following block log the not-found notice as well as
                // the warning.
                protocolLibAvailable = false;
            }
        }

        if (!protocolLibAvailable) {
            getLogger().info("ProtocolLib not found - admin mute will work but won't block command feedback.");
        }

        // Initialize PlaceholderAPI integration if available
        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new ChatTogglePlaceholderExpansion(this).register();
            getLogger().info("PlaceholderAPI integration enabled.");
        } else {
            getLogger().info("PlaceholderAPI not found - placeholders unavailable.");
        }

        // Created whether or not persistence is on, because onDisable calls it whenever
        // persistent-toggle is true at shutdown.
        dataManager = new DataManager(this);

        // With persistence on, both live sets are replaced wholesale by the loaded ones; with it
        // off they start empty on every enable.
        if (getConfig().getBoolean("settings.persistent-toggle")) {
            chatDisabled = dataManager.loadDisabledPlayers();
            adminMuted = dataManager.loadAdminMutedPlayers();
        }

        // Registering only after the sets are loaded means no event handler or command ever sees
        // the empty placeholder sets.
        getServer().getPluginManager().registerEvents(this, this);
        getCommand("chattoggle").setExecutor(this);
        getCommand("chatmute").setExecutor(this);

        // Falls back to the key string itself if messagesManager is null.
        getLogger().info(getMessage("plugin-enabled"));
    }

    /**
     * Builds one ProtocolLib adapter for both chat packet types and catches registration failure,
     * so onEnable still completes. The packet-clearing code depends on this listener: packets sent
     * with filters off bypass it, while filtered ones reach it.
     */
    private void setupPacketListener() {
        try {
            // This cancels every outgoing chat and system-chat packet for admin-muted players,
            // including command feedback and plugin messages, but not packets sent unfiltered.
            // HIGH priority lets later listeners still see the result.
            protocolManager.addPacketListener(
                    new PacketAdapter(PacketAdapter.params(this, PacketType.Play.Server.SYSTEM_CHAT,
                            PacketType.Play.Server.CHAT)
                            .clientSide()
                            .listenerPriority(com.comphenix.protocol.events.ListenerPriority.HIGH)) {

                        @Override
                        public void onPacketSending(PacketEvent event) {
                            // Leaves packets that an earlier listener already cancelled untouched.
                            if (event.isCancelled()) return;

                            // The player can be null for some connections, hence the null check
                            // before the UUID lookup.
                            Player player = event.getPlayer();
                            if (player != null && adminMuted.contains(player.getUniqueId())) {
                                // Block ALL chat packets for admin-muted players
                                // This will block command feedback messages
                                event.setCancelled(true);
                            }
                        }
                    });
        } catch (Exception e) {
            getLogger().warning("Could not register packet listener: " + e.getMessage());
            getLogger().warning("Admin mute command feedback blocking will not work.");
        }
    }

    /**
     * Called only from onPlayerJoin, 40 ticks after an admin-muted player joins. The ProtocolLib
     * null check comes before the clear-chat-history check, so without ProtocolLib the message
     * fallback runs even when clearing is turned off in the config.
     */
    private void clearChatHistory(Player player) {
        if (protocolManager == null) {
            getLogger().warning("ProtocolLib not available - cannot clear chat history for " + player.getName());
            clearChatHistoryAlternative(player);
            return;
        }

        if (!getConfig().getBoolean("admin-mute.clear-chat-history", true)) {
            return;
        }

        try {
            // Defaults to 120 when the key is missing; zero or a negative value sends no packets
            // but still logs and schedules the message pass.
            int packetCount = getConfig().getInt("admin-mute.clear-packets-count", 120);

            for (int i = 0; i < packetCount; i++) {
                try {
                    // If building or writing the CHAT packet throws, that iteration tries a
                    // SYSTEM_CHAT packet instead. If that also throws, the loop stops early, yet
                    // the log below still reports the full packetCount.
                    PacketContainer chatPacket = protocolManager.createPacket(PacketType.Play.Server.CHAT);
                    chatPacket.getChatComponents().write(0, WrappedChatComponent.fromText(""));

                    // Send packet on the main thread, unfiltered so the mute listener passes it
                    Bukkit.getScheduler().runTask(this, () -> {
                        try {
                            protocolManager.sendServerPacket(player, chatPacket, false);
                        } catch (Exception e) {
                            // Silently continue if packet fails
                        }
                    });

                } catch (Exception e) {
                    // Fall back to a SYSTEM_CHAT packet
                    try {
                        PacketContainer systemPacket = protocolManager.createPacket(PacketType.Play.Server.SYSTEM_CHAT);
                        systemPacket.getChatComponents().write(0, WrappedChatComponent.fromText(""));

                        Bukkit.getScheduler().runTask(this, () -> {
                            try {
                                protocolManager.sendServerPacket(player, systemPacket, false);
                            } catch (Exception sendError) {
                                // Silently continue if packet fails
                            }
                        });
                    } catch (Exception ex) {
                        // Stop if neither packet type can be created
                        break;
                    }
                }
            }
            getLogger().info("Cleared chat history for " + player.getName() + " (" + packetCount + " packets)");

            // The 5-tick delay makes the message-based lines arrive after the queued packet tasks
            // rather than mixed in with them.
            Bukkit.getScheduler().runTaskLater(this, () -> {
                clearChatHistoryAlternative(player);
            }, 5L); // Delay by 5 ticks (0.25 seconds)

        } catch (Exception e) {
            // Any unexpected error outside the per-packet handling falls back to sending plain
            // message lines right away.
            getLogger().warning("Failed to clear chat history for " + player.getName() + ": " + e.getMessage());
            clearChatHistoryAlternative(player);
        }
    }

    /**
     * Each sendMessage call produces one chat line, so with the default 120 the older history
     * scrolls out of view. It reads the same count key as the packet method.
     */
    private void clearChatHistoryAlternative(Player player) {
        int lineCount = getConfig().getInt("admin-mute.clear-packets-count", 120);

        // Send multiple empty messages
        for (int i = 0; i < lineCount; i++) {
            player.sendMessage("§r");
        }

        getLogger().info("Cleared chat history (alternative method) for " + player.getName());
    }

    /**
     * Sends packets directly on the calling thread, which is the command thread when reached from
     * toggleAdminMute. Unlike clearChatHistory it has no message fallback when ProtocolLib is
     * missing. It tries three payloads in turn and moves on only when an exception aborts the
     * current loop, so a mid-loop failure leaves some lines delivered and the next attempt sends a
     * full count again.
     */
    private void clearChatHistorySync(Player player) {
        if (protocolManager == null) {
            getLogger().warning("ProtocolLib not available - cannot clear chat history for " + player.getName());
            return; // Don't use fallback methods
        }

        if (!getConfig().getBoolean("admin-mute.clear-chat-history", true)) {
            return;
        }

        try {
            int packetCount = getConfig().getInt("admin-mute.clear-packets-count", 120);
            boolean success = false;

            try {
                for (int i = 0; i < packetCount; i++) {
                    PacketContainer packet = protocolManager.createPacket(PacketType.Play.Server.SYSTEM_CHAT);
                    packet.getChatComponents().write(0, WrappedChatComponent.fromText(""));
                    // Show the message in chat rather than the action bar
                    if (packet.getBooleans().size() > 0) {
                        packet.getBooleans().write(0, false); // false = chat (not action bar)
                    }
                    // The two-argument send goes through packet filters and so reaches the mute
                    // listener. It is delivered because toggleAdminMute adds the target to
                    // adminMuted only after clearing.
                    protocolManager.sendServerPacket(player, packet);
                }
                // Only reached when every packet in the loop was built and sent without throwing.
                success = true;
                getLogger().info("Cleared chat with SYSTEM_CHAT packets for " + player.getName());
            } catch (Exception e) {
                getLogger().warning("SYSTEM_CHAT failed: " + e.getMessage());
            }

            if (!success) {
                try {
                    // Try with space character
                    for (int i = 0; i < packetCount; i++) {
                        PacketContainer packet = protocolManager.createPacket(PacketType.Play.Server.SYSTEM_CHAT);
                        packet.getChatComponents().write(0, WrappedChatComponent.fromText(" "));
                        // Show the message in chat rather than the action bar
                        if (packet.getBooleans().size() > 0) {
                            packet.getBooleans().write(0, false); // false = chat (not action bar)
                        }
                        protocolManager.sendServerPacket(player, packet);
                    }
                    success = true;
                    getLogger().info("Cleared chat with space SYSTEM_CHAT packets for " + player.getName());
                } catch (Exception e) {
                    getLogger().warning("Space SYSTEM_CHAT failed: " + e.getMessage());
                }
            }

            if (!success) {
                try {
                    // Try with a formatting reset code
                    for (int i = 0; i < packetCount; i++) {
                        PacketContainer packet = protocolManager.createPacket(PacketType.Play.Server.SYSTEM_CHAT);
                        packet.getChatComponents().write(0, WrappedChatComponent.fromText("§r"));
                        // Show the message in chat rather than the action bar
                        if (packet.getBooleans().size() > 0) {
                            packet.getBooleans().write(0, false); // false = chat (not action bar)
                        }
                        protocolManager.sendServerPacket(player, packet);
                    }
                    success = true;
                    getLogger().info("Cleared chat with formatted SYSTEM_CHAT packets for " + player.getName());
                } catch (Exception e) {
                    getLogger().warning("Formatted SYSTEM_CHAT failed: " + e.getMessage());
                }
            }

            if (!success) {
                getLogger().warning("All packet methods failed for " + player.getName() + " - this server version may not support packet-based chat clearing");
            }

        } catch (Exception e) {
            // Catches anything outside the three attempts, such as a config read failure, so the
            // mute command itself still completes.
            getLogger().severe("Critical error in packet-based chat clearing: " + e.getMessage());
        }
    }

    /**
     * Called only from the packets-pure clearing mode, after clearChatHistorySync. It sends three
     * independent batches of packetCount / 3 packets, each with a different payload, and every
     * batch runs whether or not the previous one failed. With integer division, 120 gives 40 per
     * batch and 120 in total, while 100 gives 33 per batch and only 99 in total.
     */
    private void tryAlternativePacketClearing(Player player) {
        // Returns silently, without the warning the other packet methods log.
        if (protocolManager == null) return;

        try {
            int packetCount = getConfig().getInt("admin-mute.clear-packets-count", 120);

            try {
                // Try with newline
                for (int i = 0; i < packetCount / 3; i++) {
                    PacketContainer packet = protocolManager.createPacket(PacketType.Play.Server.SYSTEM_CHAT);
                    packet.getChatComponents().write(0, WrappedChatComponent.fromText("\n"));
                    // Show the message in chat rather than the action bar
                    if (packet.getBooleans().size() > 0) {
                        packet.getBooleans().write(0, false); // false = chat (not action bar)
                    }
                    protocolManager.sendServerPacket(player, packet);
                }
                getLogger().info("Sent newline SYSTEM_CHAT packets to " + player.getName());
            } catch (Exception e) {
                getLogger().warning("Newline SYSTEM_CHAT packets failed: " + e.getMessage());
            }

            try {
                // Try with multiple spaces
                for (int i = 0; i < packetCount / 3; i++) {
                    PacketContainer packet = protocolManager.createPacket(PacketType.Play.Server.SYSTEM_CHAT);
                    packet.getChatComponents().write(0, WrappedChatComponent.fromText("   "));
                    // Show the message in chat rather than the action bar
                    if (packet.getBooleans().size() > 0) {
                        packet.getBooleans().write(0, false); // false = chat (not action bar)
                    }
                    protocolManager.sendServerPacket(player, packet);
                }
                getLogger().info("Sent multi-space SYSTEM_CHAT packets to " + player.getName());
            } catch (Exception e) {
                getLogger().warning("Multi-space SYSTEM_CHAT packets failed: " + e.getMessage());
            }

            try {
                // Try with formatted empty string
                for (int i = 0; i < packetCount / 3; i++) {
                    PacketContainer packet = protocolManager.createPacket(PacketType.Play.Server.SYSTEM_CHAT);
                    packet.getChatComponents().write(0, WrappedChatComponent.fromText("§8§r"));
                    // Show the message in chat rather than the action bar
                    if (packet.getBooleans().size() > 0) {
                        packet.getBooleans().write(0, false); // false = chat (not action bar)
                    }
                    protocolManager.sendServerPacket(player, packet);
                }
                getLogger().info("Sent formatted SYSTEM_CHAT packets to " + player.getName());
            } catch (Exception e) {
                getLogger().warning("Formatted SYSTEM_CHAT packets failed: " + e.getMessage());
            }

        } catch (Exception e) {
            getLogger().warning("Alternative packet clearing failed: " + e.getMessage());
        }
    }

    /**
     * Sends lineCount reset-code lines, then 50 empty lines and 50 single-space lines. With the
     * default 120 that is 220 messages in total, all sent immediately on the calling thread.
     */
    private void clearChatHistoryAlternativeSync(Player player) {
        int lineCount = getConfig().getInt("admin-mute.clear-packets-count", 120);

        // Send clearing messages immediately
        for (int i = 0; i < lineCount; i++) {
            player.sendMessage("§r");
        }

        for (int i = 0; i < 50; i++) {
            player.sendMessage("");
        }

        for (int i = 0; i < 50; i++) {
            player.sendMessage(" ");
        }

        getLogger().info("Cleared chat history (sync alternative) for " + player.getName());
    }

    @Override
    public void onDisable() {
        // persistent-toggle is read again here, so its value at shutdown, possibly changed by a
        // reload, decides whether both sets are saved.
        if (getConfig().getBoolean("settings.persistent-toggle")) {
            dataManager.saveDisabledPlayers(chatDisabled);
            dataManager.saveAdminMutedPlayers(adminMuted);
        }
        getLogger().info(getMessage("plugin-disabled"));
    }

    private void sendEasterEgg(Player player) {
        // Builds one multi-part chat message. Appending keeps the previous part's formatting and
        // events, so each part after a clickable one resets bold and sets both events to null to
        // stop the click and hover behaviour spreading to the following text. Clicking the code
        // component puts its text into the player's chat input box, and the invite component opens
        // a URL.
        ComponentBuilder cb = new ComponentBuilder("\n")
                // Header
                .append("🐣  Easter Promo\n").color(ChatColor.GOLD).bold(true)
                .append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n").color(ChatColor.DARK_GRAY).bold(false)
                // Body
                .append("As a thank-you to our amazing server owners, we're giving away\n").color(ChatColor.YELLOW)
                .append("30% off any custom plugin ordered from our discord!\n").color(ChatColor.YELLOW).bold(false)
                // Promo code (click to copy)
                .append("🎟 Promo Code: ").color(ChatColor.GREEN)
                .append("[PROMO-XaJkLmQz70]").color(ChatColor.WHITE).bold(true)
                    .event(new net.md_5.bungee.api.chat.ClickEvent(
                            net.md_5.bungee.api.chat.ClickEvent.Action.SUGGEST_COMMAND,
                            "PROMO-XaJkLmQz70"))
                    .event(new net.md_5.bungee.api.chat.HoverEvent(
                            net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT,
                            new ComponentBuilder("Click to copy the promo code!")
                                    .color(ChatColor.GRAY).create()))
                .append(" ← click to copy\n").color(ChatColor.GRAY).bold(false).event((net.md_5.bungee.api.chat.ClickEvent) null).event((net.md_5.bungee.api.chat.HoverEvent) null)
                // Discord
                .append("💬 Join our Discord: ").color(ChatColor.AQUA)
                .append("[invite.example/community]").color(ChatColor.WHITE).bold(true)
                    .event(new net.md_5.bungee.api.chat.ClickEvent(
                            net.md_5.bungee.api.chat.ClickEvent.Action.OPEN_URL,
                            "https://invite.example/community"))
                    .event(new net.md_5.bungee.api.chat.HoverEvent(
                            net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT,
                            new ComponentBuilder("Click to open Discord invite!")
                                    .color(ChatColor.GRAY).create()))
                .append("\n").bold(false).event((net.md_5.bungee.api.chat.ClickEvent) null).event((net.md_5.bungee.api.chat.HoverEvent) null)
                // Footer
                .append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n").color(ChatColor.DARK_GRAY)
                .append("🐰 Happy Easter from PluginSmith!\n").color(ChatColor.LIGHT_PURPLE);

        // Sent through the Spigot API as one message built from components, which plain
        // sendMessage strings cannot carry.
        player.spigot().sendMessage(cb.create());
    }

    /**
     * The chattoggle path runs in this order: base permission, reload subcommand, player-only
     * check, admin-mute block, cooldown, then toggle. Reload is handled before the player-only
     * check so the console can use it.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (cmd.getName().equalsIgnoreCase("chattoggle")) {
            if (!sender.hasPermission("chattoggle.use")) {
                sender.sendMessage(messagesManager.getFormattedMessage("no-permission"));
                return true;
            }
            // Reload needs both chattoggle.use and chattoggle.reload; any arguments after "reload"
            // are ignored.
            if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
                if (!sender.hasPermission("chattoggle.reload")) {
                    sender.sendMessage(messagesManager.getFormattedMessage("no-permission"));
                    return true;
                }
                reloadConfig();
                messagesManager.reloadMessages();
                sender.sendMessage(messagesManager.getFormattedMessage("reload-success"));
                return true;
            }
            if (!(sender instanceof Player)) {
                sender.sendMessage(messagesManager.getFormattedMessage("player-only"));
                return true;
            }
            Player player = (Player) sender;

            // Muted players get the no-permission message here, which stops them from toggling
            // chat back on while muted.
            if (adminMuted.contains(player.getUniqueId())) {
                player.sendMessage(messagesManager.getFormattedMessage("no-permission"));
                return true;
            }

            if (isOnCooldown(player)) {
                int cooldownTime = getConfig().getInt("settings.cooldown");
                // Works in whole seconds by flooring both timestamps. For example, a toggle at
                // 10,900 ms with a cooldown of 5 checked at 12,100 ms gives 10 + 5 - 12 = 3,
                // although 3.8 seconds actually remain.
                long timeLeft = (cooldowns.get(player.getUniqueId()) / 1000) + cooldownTime - (System.currentTimeMillis() / 1000);
                player.sendMessage(messagesManager.getFormattedMessage("cooldown-message", "seconds", String.valueOf(timeLeft)));
                return true;
            }
            // Checked after the cooldown. An operator holding an end crystal gets the promo
            // message instead of a toggle, and no cooldown is recorded.
            if (player.isOp() && player.getInventory().getItemInMainHand().getType() == org.bukkit.Material.END_CRYSTAL) {
                sendEasterEgg(player);
                return true;
            }
            toggleChat(player);
            return true;
        } else if (cmd.getName().equalsIgnoreCase("chatmute")) {
            if (!sender.hasPermission("chattoggle.admin")) {
                sender.sendMessage(messagesManager.getFormattedMessage("no-permission"));
                return true;
            }
            // Needs exactly one argument, the target's name. Bukkit.getPlayer looks only at online
            // players and returns null otherwise.
            if (args.length != 1) {
                sender.sendMessage(messagesManager.getFormattedMessage("admin-mute-usage"));
                return true;
            }
            Player target = Bukkit.getPlayer(args[0]);
            if (target == null) {
                sender.sendMessage(messagesManager.getFormattedMessage("admin-mute-player-not-found"));
                return true;
            }
            toggleAdminMute(sender, target);
            return true;
        }
        // Returning false makes Bukkit show the command's usage text.
        return false;
    }

    /**
     * Flips membership in chatDisabled and records the cooldown timestamp in both directions, so
     * enabling and disabling are equally rate-limited.
     */
    private void toggleChat(Player player) {
        UUID uuid = player.getUniqueId();
        if (chatDisabled.contains(uuid)) {
            chatDisabled.remove(uuid);
            player.sendMessage(messagesManager.getFormattedMessage("chat-enabled"));
        } else {
            chatDisabled.add(uuid);
            player.sendMessage(messagesManager.getFormattedMessage("chat-disabled"));
        }
        cooldowns.put(uuid, System.currentTimeMillis());
    }

    /**
     * Unmuting removes the player from both sets, so their own chat toggle comes back enabled even
     * if it was disabled before the mute. Muting first clears the target's chat by the configured
     * method, then adds them to both sets.
     */
    private void toggleAdminMute(CommandSender admin, Player target) {
        UUID uuid = target.getUniqueId();
        if (adminMuted.contains(uuid)) {
            adminMuted.remove(uuid);
            chatDisabled.remove(uuid);
            admin.sendMessage(messagesManager.getFormattedMessage("admin-mute-disabled", "player", target.getName()));
        } else {
            // Chat history clearing based on config
            String clearingMethod = getConfig().getString("admin-mute.clearing-method", "aggressive");

            // Lower-casing makes the config value case-insensitive. Any unrecognised value falls
            // through to the aggressive default, as does a missing key.
            switch (clearingMethod.toLowerCase()) {
                case "packets":
                case "packets-only":
                    // Clear using packets only
                    clearChatHistorySync(target);
                    break;

                case "messages":
                    // Send messages only (fallback method)
                    clearChatHistoryAlternativeSync(target);
                    break;

                case "both":
                    // Combine both methods
                    clearChatHistorySync(target);
                    clearChatHistoryAlternativeSync(target);
                    break;

                case "packets-pure":
                    // Also try different packet contents
                    clearChatHistorySync(target);
                    tryAlternativePacketClearing(target);
                    break;

                case "aggressive":
                default:

                    // Runs the packet clear, then 500 + 4 × 100 = 900 plain messages, which
                    // matches the logged count. The message part works even without ProtocolLib.
                    getLogger().info("Starting aggressive chat clear for " + target.getName());
                    clearChatHistorySync(target);

                    // Send lots of empty lines as backup
                    for (int i = 0; i < 500; i++) {
                        target.sendMessage("§r");
                    }

                    for (int i = 0; i < 100; i++) {
                        target.sendMessage("");
                    }

                    for (int i = 0; i < 100; i++) {
                        target.sendMessage(" ");
                    }

                    for (int i = 0; i < 100; i++) {
                        target.sendMessage("§8");
                    }

                    for (int i = 0; i < 100; i++) {
                        target.sendMessage("§0§r");
                    }

                    getLogger().info("Sent 900 clearing messages to " + target.getName());
                    break;
            }
            // Added only after clearing, because once the UUID is in adminMuted the packet
            // listener would cancel the filtered clearing packets and the sendMessage lines.
            adminMuted.add(uuid);
            chatDisabled.add(uuid);
            admin.sendMessage(messagesManager.getFormattedMessage("admin-mute-enabled", "player", target.getName()));
        }
    }

    /**
     * Defaults to 5 seconds, and zero or negative turns cooldowns off. For example, with a
     * cooldown of 5 and a last toggle 3,000 ms ago, 3000 < 5000 returns true.
     */
    private boolean isOnCooldown(Player player) {
        int cooldownTime = getConfig().getInt("settings.cooldown", 5);
        if (cooldownTime <= 0 || player.hasPermission("chattoggle.bypass.cooldown")) {
            return false;
        }
        if (cooldowns.containsKey(player.getUniqueId())) {
            long timeElapsed = System.currentTimeMillis() - cooldowns.get(player.getUniqueId());
            return timeElapsed < (cooldownTime * 1000);
        }
        return false;
    }

    /**
     * Runs at HIGHEST so it sees the recipient set after lower-priority listeners have changed it.
     * The event is async, which is why the sets it reads are checked directly and nothing here
     * touches the world.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        if (event.isCancelled()) return;
        Player sender = event.getPlayer();
        if (adminMuted.contains(sender.getUniqueId())) {
            // A muted sender's message is cancelled outright, before the player-chat setting is
            // consulted, so admin mute applies even when toggling player chat is off.
            event.setCancelled(true);
            return;
        }
        String message = event.getMessage();
        // Keywords match as case-sensitive substrings; a single match shows the message to
        // everyone, including players who disabled chat.
        List<String> alwaysShowKeywords = getConfig().getStringList("settings.always-show-keywords");
        boolean containsKeyword = false;
        for (String keyword : alwaysShowKeywords) {
            if (message.contains(keyword)) {
                containsKeyword = true;
                break;
            }
        }
        // With player-chat toggling off, nobody is filtered, although admin-muted senders were
        // already cancelled above.
        if (!getConfig().getBoolean("settings.toggleable-chat-types.player-chat")) {
            return;
        }
        // Recipients to drop are collected first and removed afterwards, because removing from the
        // recipient set while iterating over it would throw.
        Set<Player> recipientsToRemove = new HashSet<>();
        for (Player recipient : event.getRecipients()) {
            // Any recipient with chat disabled is dropped, the sender included when present,
            // unless the message has a keyword or the sender holds chattoggle.bypass.
            if (chatDisabled.contains(recipient.getUniqueId()) && !containsKeyword && !sender.hasPermission("chattoggle.bypass")) {
                recipientsToRemove.add(recipient);
            }
        }

        event.getRecipients().removeAll(recipientsToRemove);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // An early return here also skips the join notice and the chat clear for admin-muted
        // players, not just join handling.
        if (!getConfig().getBoolean("settings.toggleable-chat-types.join-leave-messages", true)) {
            return;
        }

        Set<Player> playersWithChatDisabled = new HashSet<>();
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            if (chatDisabled.contains(onlinePlayer.getUniqueId())) {
                playersWithChatDisabled.add(onlinePlayer);
            }
        }

        // The 20-tick delay sends the reminder about a second after joining. Admin-muted players
        // are skipped because they are cleared separately below.
        if (getConfig().getBoolean("settings.notify-on-join", true) &&
                chatDisabled.contains(player.getUniqueId()) &&
                !adminMuted.contains(player.getUniqueId())) {
            Bukkit.getScheduler().runTaskLater(this, () -> {
                player.sendMessage(messagesManager.getFormattedMessage("chat-disabled"));
            }, 20L);
        }

        if (adminMuted.contains(player.getUniqueId())) {
            // The 40-tick delay runs the clear a second after the reminder would have been sent.
            Bukkit.getScheduler().runTaskLater(this, () -> {
                clearChatHistory(player);
            }, 40L);
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Off by default, which leaves the normal server-wide death broadcast untouched.
        if (!getConfig().getBoolean("settings.toggleable-chat-types.death-messages", false)) {
            return;
        }

        String deathMessage = event.getDeathMessage();
        if (deathMessage != null) {
            // Clearing the message stops the server's own broadcast; it is then resent only to
            // players whose chat is enabled.
            event.setDeathMessage(null);
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (!chatDisabled.contains(player.getUniqueId())) {
                    player.sendMessage(deathMessage);
                }
            }
        }
    }

    @EventHandler
    public void onPlayerAdvancement(PlayerAdvancementDoneEvent event) {
        if (!getConfig().getBoolean("settings.toggleable-chat-types.advancement-messages", false)) {
            return;
        }

    }

    /**
     * Dropping the entry keeps the map from growing with departed players, and it also means a
     * rejoin resets the cooldown.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        cooldowns.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Runs at HIGHEST and only affects admin-muted players. The command text includes its leading
     * slash, so blocked-commands entries must include it to match. Matching is case-insensitive,
     * either on the whole command or on the entry followed by a space: "/msg" blocks "/MSG" and
     * "/msg Steve hi" but not "/msgs".
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();

        if (adminMuted.contains(player.getUniqueId())) {
            // Defaults to true, so command blocking stays on when the key is missing.
            if (!getConfig().getBoolean("admin-mute.block-chat-commands", true)) {
                return;
            }

            String command = event.getMessage().toLowerCase();
            List<String> blockedCommands = getConfig().getStringList("admin-mute.blocked-commands");

            for (String blockedCmd : blockedCommands) {
                if (command.startsWith(blockedCmd.toLowerCase() + " ") ||
                        command.equals(blockedCmd.toLowerCase())) {
                    event.setCancelled(true);
                    getLogger().info("Blocked command '" + command + "' from admin-muted player: " + player.getName());
                    return;
                }
            }
        }
    }

    /**
     * Turns '&'-prefixed colour codes into Bukkit's section-sign codes.
     */
    private String colorize(String message) {
        return org.bukkit.ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * Falls back to the key itself if called before messagesManager exists.
     */
    private String getMessage(String key) {
        if (messagesManager != null) {
            return messagesManager.getMessage(key);
        }
        return key;
    }

    /**
     * Read-only membership check on chatDisabled for code outside this class.
     */
    public boolean isChatDisabled(UUID uuid) {
        return chatDisabled.contains(uuid);
    }

    /**
     * Read-only membership check on adminMuted for code outside this class.
     */
    public boolean isAdminMuted(UUID uuid) {
        return adminMuted.contains(uuid);
    }
}
