/*
 * Relays Minecraft chat, joins, quits, deaths and advancements to the plugin's message queue for
 * sending to Bale, once the config toggles allow it. Each handler builds a line of text from a
 * config format or from event data, strips colour codes and enqueues it. Chat is enqueued under
 * the player's name, so each player is rate-limited separately. The other four events all use the
 * sender "system" and so share one rate-limit bucket. Every handler runs at MONITOR priority,
 * after other listeners have acted.
 */
package com.mellaza.zen.listener;

import com.mellaza.zen.ZenBaleBridge;
import com.mellaza.zen.config.ConfigManager;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class ChatListener implements Listener {

    private final ZenBaleBridge plugin;
    private final ConfigManager configManager;

    public ChatListener(ZenBaleBridge plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
    }

    /**
     * With ignoreCancelled, chat cancelled by another listener is never forwarded, and MONITOR
     * priority means the message text seen here is final; Bukkit can fire this event off the main
     * thread.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        // Of all the handlers, only chat also requires the config to report itself valid.
        if (!configManager.isMinecraftToBale()) return;
        if (!configManager.isValid()) return;

        Player player = event.getPlayer();
        String playerName = player.getName();

        // List.contains uses equals, so ignored names must match the player name exactly,
        // including case.
        List<String> ignored = configManager.getIgnoredPlayers();
        if (ignored.contains(playerName)) return;

        String rawMessage = event.getMessage();
        // A hit drops the whole message rather than masking the word.
        if (containsBannedWord(rawMessage)) return;

        String format = configManager.getMinecraftChatFormat();
        // Only the chat text is colour-stripped, so colour codes in the display name are kept; for
        // example, format "<%player%> %message%" with player Steve and message "&ahi" gives
        // "<Steve> hi".
        String formattedMessage = format
                .replace("%player%", playerName)
                .replace("%message%", stripColor(rawMessage))
                .replace("%displayname%", player.getDisplayName());

        // The boolean from enqueue is ignored, so a message refused for rate limit or a full queue
        // is not retried.
        plugin.getMessageQueue().enqueue(playerName, formattedMessage);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        if (!configManager.isJoinLeaveEnabled()) return;
        if (!configManager.isMinecraftToBale()) return;

        String format = configManager.getJoinFormat()
                .replace("%player%", event.getPlayer().getName());
        // Join, quit, death and advancement lines share the "system" key, so a burst of them can
        // use up that bucket.
        plugin.getMessageQueue().enqueue("system", stripColor(format));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        if (!configManager.isJoinLeaveEnabled()) return;
        if (!configManager.isMinecraftToBale()) return;

        String format = configManager.getLeaveFormat()
                .replace("%player%", event.getPlayer().getName());
        plugin.getMessageQueue().enqueue("system", stripColor(format));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        if (!configManager.isDeathEnabled()) return;
        if (!configManager.isMinecraftToBale()) return;

        String deathMessage = event.getDeathMessage();
        // A null death message is skipped, so nothing is sent for that death.
        if (deathMessage == null) return;
        plugin.getMessageQueue().enqueue("system", stripColor("☠ " + deathMessage));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onAdvancement(PlayerAdvancementDoneEvent event) {
        if (!configManager.isAdvancementEnabled()) return;
        if (!configManager.isMinecraftToBale()) return;

        // The inner getKey returns the key's path without its namespace, e.g. "story/mine_stone".
        String advancement = event.getAdvancement().getKey().getKey();
        plugin.getMessageQueue().enqueue("system", stripColor("🏆 " + event.getPlayer().getName() + " earned advancement [" + advancement + "]"));
    }

    /**
     * The match is a case-insensitive substring test, so a banned "ass" also matches "Class"; an
     * empty banned list never blocks.
     */
    private boolean containsBannedWord(String message) {
        String lower = message.toLowerCase();
        for (String banned : configManager.getBannedWords()) {
            if (lower.contains(banned.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private String stripColor(String input) {
        if (input == null) return "";
        // Only § or & followed by one lowercase code character is removed, so "§cRed &lbold"
        // becomes "Red bold" while "&A" stays.
        return input.replaceAll("§[0-9a-fk-or]", "")
                    .replaceAll("&[0-9a-fk-or]", "");
    }
}
