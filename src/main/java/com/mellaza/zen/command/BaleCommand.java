/*
 * Handles /bale <message>. It first checks for arguments, then the command toggle, then a valid
 * bridge config, and stops with a red notice at the first check that fails. It then fills the
 * configured Minecraft chat format and hands the line to the plugin's message queue, telling the
 * sender whether the queue accepted it.
 */
package com.mellaza.zen.command;

import com.mellaza.zen.ZenBaleBridge;
import com.mellaza.zen.config.ConfigManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class BaleCommand implements CommandExecutor {
    private final ZenBaleBridge plugin;

    public BaleCommand(ZenBaleBridge plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (args.length == 0) {
            sender.sendMessage("§cUsage: /bale <message>");
            return true;
        }
        ConfigManager config = plugin.getConfigManager();
        if (!config.isCommandEvents()) {
            sender.sendMessage("§c[Zen] The /bale command is disabled.");
            return true;
        }
        if (!config.isValid()) {
            sender.sendMessage("§c[Zen] Bale bridge is not configured.");
            return true;
        }

        // Both %player% and %displayname% get the sender's plain name, since the sender may be the
        // console rather than a player. With args hello world, %message% becomes hello world.
        String formattedMessage = config.getMinecraftChatFormat()
                .replace("%player%", sender.getName())
                .replace("%message%", String.join(" ", args))
                .replace("%displayname%", sender.getName());

        if (plugin.getMessageQueue().enqueue(sender.getName(), formattedMessage)) {
            sender.sendMessage("§a[Zen] Message sent to Bale.");
        } else {
            sender.sendMessage("§c[Zen] Message not sent (rate limit).");
        }
        return true;
    }
}
