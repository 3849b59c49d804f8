// Stand-in for the Bukkit API (stubs/, not the real one): only the members that ChatToggle and the stand-in server call.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
