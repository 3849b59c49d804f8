// Stand-in for a Minecraft server (stubs/, not a real one): it loads one plugin from its folder or jar, runs it
// from typed console lines and prints what each player and the console receive. See the README for the lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import me.clip.placeholderapi.PlaceholderAPI;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Acts as server, plugin manager and scheduler in one object: console lines become events and
 * command calls, and handlers, tasks and plugin.yml commands sit in its lists and maps. Unlike a
 * real server nothing runs by itself, so tasks run only when a wait line advances the tick count.
 */
public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private record Handler(Listener listener, Method method, EventHandler annotation) {
    }

    private record Task(long dueTick, Runnable task) {
    }

    private final File folder;
    private final PrintStream out;
    private final Map<String, OnlinePlayer> online = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private long tick;
    private JavaPlugin plugin;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println("[console] " + message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            // A real console is refused permissions whose default is false; this stub's console is
            // granted every node.
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }
    };

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        server.start(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                if (!server.console(line)) {
                    break;
                }
            } catch (RuntimeException e) {
                System.out.println("Cannot run '" + line + "': " + e);
            }
        }
        server.stop();
    }

    /** Reads plugin.yml from the plugin's folder or jar, creates its main class and enables it. */
    @SuppressWarnings("unchecked")
    public void start(File pluginFile) throws Exception {
        Map<String, Object> description;
        try (URLClassLoader loader = new URLClassLoader(new URL[] {pluginFile.toURI().toURL()}, null);
                InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        String main = String.valueOf(description.get("main"));
        Bukkit.setServer(this);
        // The main class comes from this program's own class path, not from the plugin jar that
        // plugin.yml was read from, as a real server's loader would use.
        plugin = (JavaPlugin) Class.forName(main).getDeclaredConstructor().newInstance();
        ((Map<String, Object>) description.getOrDefault("commands", Map.of()))
                .keySet().forEach(command -> commands.put(command.toLowerCase(), new PluginCommand(command, plugin)));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of()))
                .forEach((node, permission) -> permissionDefaults.put(node, String.valueOf(permission.get("default"))));
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new java.util.logging.Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + name + "] " + (record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ") + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin.init(this, new PluginDescriptionFile(name, String.valueOf(description.get("version")), main),
                new File(folder, "plugins/" + name), logger);
        plugin.onEnable();
    }

    public void stop() {
        plugin.onDisable();
    }

    /** Runs one console line (see the README); answers false for "stop". */
    public boolean console(String line) {
        String[] words = line.trim().split(" ", 3);
        OnlinePlayer player = words.length > 1 ? online.get(words[1]) : null;
        if (player == null && Set.of("quit", "chat", "cmd", "hold", "die", "papi").contains(words[0])) {
            out.println("No player online named " + words[1]);
        } else if (line.startsWith("/")) {
            dispatch(console, line.substring(1));
        } else if (words[0].equals("stop")) {
            return false;
        } else if (words[0].equals("wait")) {
            runTicks(Long.parseLong(words[1]));
        } else if (words[0].equals("join")) {
            OnlinePlayer joined = new OnlinePlayer(words[1], words.length > 2 && words[2].equals("op"));
            online.put(joined.name, joined);
            callEvent(new PlayerJoinEvent(joined));
        } else if (words[0].equals("quit")) {
            callEvent(new PlayerQuitEvent(player));
            online.remove(player.name);
        } else if (words[0].equals("chat")) {
            AsyncPlayerChatEvent event = callEvent(new AsyncPlayerChatEvent(false, player, words[2], new LinkedHashSet<>(online.values())));
            if (!event.isCancelled()) {
                // Bukkit formats chat through the event's format with the display name and also
                // logs it to the console; here each recipient gets "<name> message" and the
                // console gets nothing.
                event.getRecipients().forEach(recipient -> recipient.sendMessage("<" + player.name + "> " + event.getMessage()));
            }
        } else if (words[0].equals("cmd")) {
            PlayerCommandPreprocessEvent event = callEvent(new PlayerCommandPreprocessEvent(player, words[2]));
            if (!event.isCancelled()) {
                dispatch(player, event.getMessage().substring(1));
            }
        } else if (words[0].equals("hold")) {
            player.hand = Material.valueOf(words[2].toUpperCase());
        } else if (words[0].equals("die")) {
            PlayerDeathEvent event = callEvent(new PlayerDeathEvent(words[2]));
            if (event.getDeathMessage() != null) {
                online.values().forEach(recipient -> recipient.sendMessage(event.getDeathMessage()));
            }
        } else if (words[0].equals("papi")) {
            out.println(PlaceholderAPI.setPlaceholders(player, words[2]));
        } else {
            out.println("Unknown console line; the lines are in the README.");
        }
        return true;
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command");
        } else {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        }
    }

    /** Each handler for the event's type, LOWEST to MONITOR; a cancelled event skips those that ignore cancelled ones. */
    private <T extends Event> T callEvent(T event) {
        for (Handler handler : handlers) {
            boolean skipped = handler.annotation().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled();
            if (handler.method().getParameterTypes()[0].isInstance(event) && !skipped) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException e) {
                    out.println("Could not pass event " + event.getClass().getSimpleName() + ": " + e.getCause());
                }
            }
        }
        return event;
    }

    private void runTicks(long ticks) {
        for (long end = tick + ticks; tick < end; ) {
            tick++;
            List<Task> due = tasks.stream().filter(task -> task.dueTick() <= tick).toList();
            tasks.removeAll(due);
            due.forEach(task -> task.task().run());
        }
    }

    @Override
    public boolean isPluginEnabled(String name) {
        // The real ProtocolLib needs a Minecraft server's network layer; PlaceholderAPI's stand-in is here.
        return name.equals("PlaceholderAPI");
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit also registers non-public handler methods declared in the listener; getMethods
        // finds only public ones, so a private handler is never called here.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null) {
                handlers.add(new Handler(listener, method, annotation));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.annotation().priority()));
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        tasks.add(new Task(tick + Math.max(delay, 1), task));
        return new BukkitTask() {
        };
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Player getPlayer(String name) {
        // Bukkit's getPlayer also falls back to a name that starts with the given text; this stub
        // matches only whole names, ignoring case.
        return online.values().stream().filter(player -> player.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    private class OnlinePlayer implements Player {
        private final String name;
        private final boolean op;
        private Material hand = Material.AIR;

        OnlinePlayer(String name, boolean op) {
            this.name = name;
            this.op = op;
        }

        @Override
        public UUID getUniqueId() {
            // As an offline-mode server does, so that the same name keeps its UUID across restarts.
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void sendMessage(String message) {
            out.println("[" + name + "] " + message);
        }

        /** plugin.yml's default: true, op or false; a permission that it doesn't declare is for ops only. */
        @Override
        public boolean hasPermission(String node) {
            String permissionDefault = permissionDefaults.getOrDefault(node, "op");
            // A "not op" default, which Bukkit grants to non-ops, gives false here for everyone.
            return permissionDefault.equals("true") || permissionDefault.equals("op") && op;
        }

        @Override
        public boolean isOp() {
            return op;
        }

        @Override
        public PlayerInventory getInventory() {
            return () -> new ItemStack(hand);
        }

        @Override
        public Spigot spigot() {
            return new Spigot() {
                @Override
                public void sendMessage(BaseComponent... components) {
                    OnlinePlayer.this.sendMessage(BaseComponent.toLegacyText(components));
                }
            };
        }
    }
}
