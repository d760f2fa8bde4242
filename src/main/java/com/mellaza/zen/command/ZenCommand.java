/*
 * Executes /zen by dispatching on its first argument. No argument or an unknown subcommand prints
 * help. reload, which needs zen.admin, calls the plugin's reloadPlugin. status reads settings and
 * queue size through the plugin's getters, and info prints fixed text.
 */
package com.mellaza.zen.command;

import com.mellaza.zen.ZenBaleBridge;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class ZenCommand implements CommandExecutor {
    private final ZenBaleBridge plugin;

    public ZenCommand(ZenBaleBridge plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // The subcommand matches case-insensitively, and any further arguments are ignored.
        switch (args[0].toLowerCase()) {
            case "reload":
                // Only reload checks a permission in this method; status and info do not.
                if (!sender.hasPermission("zen.admin")) {
                    sender.sendMessage("§cYou don't have permission to use this command.");
                    return true;
                }
                // Runs on the thread that dispatched the command, so the reply below is sent only
                // after polling has stopped and the components have been rebuilt.
                plugin.reloadPlugin();
                sender.sendMessage("§a[Zen] Configuration reloaded successfully.");
                break;

            case "status":
                sender.sendMessage("§6§l=== Zen Status ===");
                sender.sendMessage("§7Token: " + (plugin.getConfigManager().isValid() ? "§aConfigured" : "§cNot configured"));
                sender.sendMessage("§7Group ID: §f" + plugin.getConfigManager().getGroupId());
                // Fetches the queue on each call, so after a reload this shows the new queue's
                // size.
                sender.sendMessage("§7Queue size: §f" + plugin.getMessageQueue().getQueueSize());
                sender.sendMessage("§7MC → Bale: " + bool(plugin.getConfigManager().isMinecraftToBale()));
                sender.sendMessage("§7Bale → MC: " + bool(plugin.getConfigManager().isBaleToMinecraft()));
                break;

            case "info":
                sender.sendMessage("§6§l=== Zen ===");
                sender.sendMessage("§7Author: §fVantrel");
                sender.sendMessage("§7Version: §f1.0.0");
                sender.sendMessage("§7Bridges Minecraft ↔ Bale messenger");
                break;

            default:
                sendHelp(sender);
                break;
        }
        // Returning true on every path keeps Bukkit from printing the command's usage text.
        return true;
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage("§6§l=== Zen Commands ===");
        sender.sendMessage("§e/zen reload §7- Reload configuration");
        sender.sendMessage("§e/zen status §7- Show bridge status");
        sender.sendMessage("§e/zen info §7- Show plugin info");
        sender.sendMessage("§e/bale <message> §7- Send message to Bale group");
    }

    /**
     * Colour-coded label for a bridge direction switch.
     */
    private String bool(boolean b) { return b ? "§aenabled" : "§cdisabled"; }
}
