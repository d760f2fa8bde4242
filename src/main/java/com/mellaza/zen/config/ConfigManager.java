/*
 * Reads config.yml into a Bukkit YAML tree and exposes each setting through a getter with a
 * fallback default. Each getter reads the in-memory tree on every call, so it reflects the last
 * load or reload. loadConfig must run first, since it sets both the file and the tree.
 * reloadConfig re-reads the same file without writing defaults.
 */
package com.mellaza.zen.config;

import com.mellaza.zen.ZenBaleBridge;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {
    private final ZenBaleBridge plugin;
    private FileConfiguration config;
    private File configFile;

    public ConfigManager(ZenBaleBridge plugin) {
        this.plugin = plugin;
    }

    public void loadConfig() {
        configFile = new File(plugin.getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            // Copies the bundled default file only when none exists, so edits are never
            // overwritten.
            plugin.saveDefaultConfig();
        }
        // If the file is missing or unreadable, loadConfiguration yields an empty tree and every
        // getter falls back to its default.
        config = YamlConfiguration.loadConfiguration(configFile);
    }

    public void reloadConfig() {
        // Relies on configFile having been set by loadConfig.
        config = YamlConfiguration.loadConfiguration(configFile);
    }

    // ── Bale settings ──
    public String getToken() {
        // Defaults to empty, which isValid rejects.
        return config.getString("bale.token", "");
    }

    public String getGroupId() {
        // getString also returns a numeric YAML value as text, so an unquoted numeric id is
        // accepted.
        return config.getString("bale.group-id", "");
    }

    public String getApiBase() {
        return config.getString("bale.api-base", "https://tapi.bale.ai");
    }

    public int getPollInterval() {
        // Default 3; the poll loop passes it as the second argument to getUpdates.
        return config.getInt("bale.poll-interval", 3);
    }

    public int getTimeout() {
        return config.getInt("bale.timeout", 30);
    }

    // ── Bridge settings ──
    public boolean isMinecraftToBale() {
        return config.getBoolean("bridge.minecraft-to-bale", true);
    }

    public boolean isBaleToMinecraft() {
        return config.getBoolean("bridge.bale-to-minecraft", true);
    }

    public boolean isJoinLeaveEnabled() {
        return config.getBoolean("bridge.join-leave-events", true);
    }

    public boolean isDeathEnabled() {
        // Death and advancement events default to off, while the other bridge switches default to
        // on.
        return config.getBoolean("bridge.death-events", false);
    }

    public boolean isAdvancementEnabled() {
        return config.getBoolean("bridge.advancement-events", false);
    }

    public boolean isCommandEvents() {
        return config.getBoolean("bridge.command-events", true);
    }

    // ── Formatting ──
    public String getMinecraftChatFormat() {
        return config.getString("formatting.minecraft-chat-format",
                "§7[MC] §a%player%§7: %message%");
    }

    public String getBaleChatFormat() {
        return config.getString("formatting.bale-chat-format",
                "§7[Bale] §b%player%§7: %message%");
    }

    public String getJoinFormat() {
        return config.getString("formatting.join-format",
                "§a+ §7%player% joined the game");
    }

    public String getLeaveFormat() {
        return config.getString("formatting.leave-format",
                "§c- §7%player% left the game");
    }

    // ── Filters ──
    public List<String> getIgnoredPlayers() {
        // getStringList returns an empty list for a missing key, so nothing is filtered.
        return config.getStringList("filters.ignored-players");
    }

    public List<String> getBannedWords() {
        return config.getStringList("filters.banned-words");
    }

    // ── Rate limiting ──
    public int getMessagesPerMinute() {
        // Defaults of 20 per minute and a burst of 5 are passed to the RateLimiter constructor.
        return config.getInt("rate-limiter.messages-per-minute", 20);
    }

    public int getBurst() {
        return config.getInt("rate-limiter.burst", 5);
    }

    // ── Validation ──
    public boolean isValid() {
        // Both values must be non-empty and differ from the placeholder text. For example, a set
        // token with an empty group id gives false.
        String token = getToken();
        String groupId = getGroupId();
        return token != null && !token.isEmpty()
                && !token.equals("YOUR_BALE_BOT_TOKEN")
                && groupId != null && !groupId.isEmpty()
                && !groupId.equals("YOUR_GROUP_ID");
    }
}
