/*
 * Relays messages between the server chat and a Bale group. On enable it loads settings, builds
 * the client, rate limiter and outbound queue, and registers the chat listener and both commands.
 * When the settings are valid and Bale-to-Minecraft relay is on, it also starts a daemon thread
 * that long-polls for updates. That thread offsets each request from the client's recorded last
 * update id, skips stale or repeated updates, filters the rest, and hands the broadcast to the
 * main server thread. The pollingActive flag is shared between that thread and the enable, disable
 * and reload paths.
 */
package com.mellaza.zen;

import com.mellaza.zen.bale.BaleClient;
import com.mellaza.zen.bale.BaleMessage;
import com.mellaza.zen.bale.BaleUpdate;
import com.mellaza.zen.command.BaleCommand;
import com.mellaza.zen.command.ZenCommand;
import com.mellaza.zen.config.ConfigManager;
import com.mellaza.zen.listener.ChatListener;
import com.mellaza.zen.service.MessageQueue;
import com.mellaza.zen.service.RateLimiter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class ZenBaleBridge extends JavaPlugin {

    private ConfigManager configManager;
    /**
     * Replaced on reload; the poll loop reads this field on every pass, both to fetch updates and
     * to get or set the last update id.
     */
    private BaleClient baleClient;
    private MessageQueue messageQueue;
    private RateLimiter rateLimiter;

    /**
     * compareAndSet on this flag lets only one poller start, and clearing it makes the loop exit
     * at its next condition check.
     */
    private final AtomicBoolean pollingActive = new AtomicBoolean(false);
    private Thread pollThread;

    /**
     * Update ids already dispatched, stored as strings and capped by pollLoop; only the poller
     * thread touches it.
     */
    private final List<String> processedUpdateIds = new CopyOnWriteArrayList<>();

    @Override
    public void onEnable() {
        // Load config
        configManager = new ConfigManager(this);
        // Must run before any ConfigManager getter, because it sets the configuration they read.
        configManager.loadConfig();

        // An invalid config only logs warnings: components and commands are still set up, but
        // polling is not started below.
        if (!configManager.isValid()) {
            getLogger().warning("=".repeat(60));
            getLogger().warning("Bale bot token or group ID is not configured!");
            getLogger().warning("Please edit plugins/Zen/config.yml and set:");
            getLogger().warning("  bale.token: YOUR_BALE_BOT_TOKEN");
            getLogger().warning("  bale.group-id: YOUR_GROUP_ID");
            getLogger().warning("Plugin will load but bridge will be disabled.");
            getLogger().warning("=".repeat(60));
        } else {
            getLogger().info("Bale bot token configured. Group ID: " + configManager.getGroupId());
        }

        // Initialize components
        baleClient = new BaleClient(
                configManager.getToken(),
                configManager.getApiBase(),
                configManager.getTimeout()
        );
        rateLimiter = new RateLimiter(
                configManager.getMessagesPerMinute(),
                configManager.getBurst()
        );
        messageQueue = new MessageQueue(this, baleClient, configManager, rateLimiter);
        messageQueue.start();

        // Register listeners
        Bukkit.getPluginManager().registerEvents(new ChatListener(this), this);

        // Register commands
        ZenCommand zenCommand = new ZenCommand(this);
        BaleCommand baleCommand = new BaleCommand(this);
        // getCommand returns null for a name not declared in the plugin descriptor, which would
        // throw here.
        getCommand("zen").setExecutor(zenCommand);
        getCommand("bale").setExecutor(baleCommand);

        // Start polling if enabled and config is valid
        if (configManager.isValid() && configManager.isBaleToMinecraft()) {
            startPolling();
        }

        getLogger().info("Zen v" + getDescription().getVersion() + " by Vantrel enabled");
    }

    @Override
    public void onDisable() {
        // The poller is signalled first; it is interrupted but not joined, so it ends on its own
        // at the loop check.
        stopPolling();
        // These fields can still be null if onEnable failed before assigning them.
        if (messageQueue != null) {
            messageQueue.stop();
        }
        if (rateLimiter != null) {
            rateLimiter.shutdown();
        }
        getLogger().info("Zen disabled");
    }

    /**
     * The order matters: polling stops before the client is swapped, and the old limiter and queue
     * are shut down before replacements are built. Polling restarts only after the new queue is
     * running.
     */
    public void reloadPlugin() {
        // Stop polling
        stopPolling();

        // Reload config
        configManager.reloadConfig();

        // Recreate components with new config
        this.baleClient = new BaleClient(
                configManager.getToken(),
                configManager.getApiBase(),
                configManager.getTimeout()
        );
        // The old limiter is shut down so it does not keep running next to its replacement.
        rateLimiter.shutdown();
        this.rateLimiter = new RateLimiter(
                configManager.getMessagesPerMinute(),
                configManager.getBurst()
        );
        if (messageQueue != null) {
            messageQueue.stop();
        }
        // The new queue is bound to the new client and limiter, so it must be rebuilt whenever
        // those are.
        this.messageQueue = new MessageQueue(this, baleClient, configManager, rateLimiter);
        messageQueue.start();

        // Restart polling if enabled
        if (configManager.isValid() && configManager.isBaleToMinecraft()) {
            startPolling();
        }

        getLogger().info("Configuration reloaded");
    }

    private void startPolling() {
        if (!pollingActive.compareAndSet(false, true)) {
            return;
        }
        pollThread = new Thread(this::pollLoop, "Zen-Bale-Poller");
        // A daemon thread, so it does not keep the JVM alive at shutdown.
        pollThread.setDaemon(true);
        pollThread.start();
    }

    private void stopPolling() {
        // Only the call that flips the flag from true to false interrupts the thread; repeated
        // calls do nothing.
        if (!pollingActive.compareAndSet(true, false)) {
            return;
        }
        if (pollThread != null) {
            // The interrupt also cuts short a backoff sleep in handlePollingError.
            pollThread.interrupt();
            pollThread = null;
        }
    }

    private void pollLoop() {
        // The count of failures in a row, passed before it is incremented: the first failure logs
        // "#0" and waits 2 s.
        long consecutiveErrors = 0;
        // Epoch seconds, compared directly against msg.getTimestamp().
        long startupTime = System.currentTimeMillis() / 1000;

        while (pollingActive.get() && !Thread.currentThread().isInterrupted()) {
            try {
                // Requests start just past the last recorded id: if the last id is 41, the offset
                // is 42.
                long offset = baleClient.getLastUpdateId() + 1;
                String response = baleClient.getUpdates(offset, configManager.getPollInterval());

                // Handle error responses
                if (response == null) {
                    handlePollingError("Null response from Bale API", consecutiveErrors);
                    consecutiveErrors++;
                    continue;
                }

                // A response with one of these prefixes counts as a failure; anything else is
                // parsed as an update body.
                if (response.startsWith("HTTP ") || response.startsWith("IO_ERROR")) {
                    // Error response - log it and back off
                    handlePollingError(response, consecutiveErrors);
                    consecutiveErrors++;
                    continue;
                }

                // Success - reset error counter
                consecutiveErrors = 0;

                List<BaleMessage> messages = BaleUpdate.parse(response);
                for (BaleMessage msg : messages) {
                    // Skip messages older than plugin startup or already processed
                    if (msg.getTimestamp() < startupTime) {
                        // Messages from before startup are not shown, but they still advance the
                        // last id so the next offset moves past them.
                        baleClient.setLastUpdateId(msg.getUpdateId());
                        continue;
                    }
                    // An id at or below the recorded last id was already handled or skipped.
                    if (msg.getUpdateId() <= baleClient.getLastUpdateId()) {
                        continue;
                    }
                    // Deduplicate by update id (in case of overlapping updates)
                    if (processedUpdateIds.contains(String.valueOf(msg.getUpdateId()))) {
                        continue;
                    }
                    processedUpdateIds.add(String.valueOf(msg.getUpdateId()));
                    // Drop the oldest 500 IDs once more than 1000 are stored
                    if (processedUpdateIds.size() > 1000) {
                        // With 1001 entries, the first 500 are removed and 501 remain; insertion
                        // order makes these the oldest.
                        processedUpdateIds.subList(0, 500).clear();
                    }
                    // The id is recorded before handling, so if handleIncomingMessage throws, the
                    // same update is not requested again.
                    baleClient.setLastUpdateId(msg.getUpdateId());
                    handleIncomingMessage(msg);
                }
            } catch (Exception e) {
                // Any exception, including one from parsing, backs off like a failed request, then
                // the loop resumes from the last recorded id.
                handlePollingError("Exception in poll loop: " + e.getMessage(), consecutiveErrors);
                consecutiveErrors++;
            }
        }
    }

    /**
     * Picks the backoff from the count before this failure: 0 to 2 gives 2 s, 3 to 9 gives 5 s, 10
     * or more gives 30 s. For example, a fourth failure in a row has count 3 and waits 5 s.
     */
    private void handlePollingError(String error, long consecutiveErrors) {
        long backoffMs;
        if (consecutiveErrors < 3) {
            backoffMs = 2000;  // 2 seconds
        } else if (consecutiveErrors < 10) {
            backoffMs = 5000;  // 5 seconds
        } else {
            backoffMs = 30000; // 30 seconds
        }

        getLogger().warning("Bale polling error (#" + consecutiveErrors + "): " + error + " - retrying in " + backoffMs/1000 + "s");

        try {
            Thread.sleep(backoffMs);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the loop condition sees it and exits.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs on the poller thread. The sender is dropped when their username exactly matches an
     * ignored entry or the text contains a banned word. Only the broadcast is moved to the main
     * thread.
     */
    private void handleIncomingMessage(BaleMessage msg) {
        // Check if sender is ignored
        if (configManager.getIgnoredPlayers().contains(msg.getUsername())) {
            return;
        }

        // Check banned words filter
        if (containsBannedWord(msg.getText())) {
            return;
        }

        // Format message for Minecraft
        String display = msg.getDisplayName();
        // Placeholders are replaced in this order; %username% becomes empty when the sender has
        // none.
        String formatted = configManager.getBaleChatFormat()
                .replace("%player%", display)
                .replace("%message%", msg.getText())
                .replace("%username%", msg.getUsername() != null ? msg.getUsername() : "");

        // Broadcast to players with permission
        Bukkit.getScheduler().runTask(this, () -> {
            // This loop runs as a main-thread task scheduled by runTask, since Bukkit player calls
            // belong there.
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission("zen.chat")) {
                    // Only holders of zen.chat receive it, while the console log line below is
                    // written regardless.
                    player.sendMessage(formatted);
                }
            }
            getLogger().info("[Bale] " + display + ": " + msg.getText());
        });
    }

    /**
     * Case-insensitive substring match: with the banned word "Bad", the text "so BADLY" is
     * blocked. Null text never matches.
     */
    private boolean containsBannedWord(String message) {
        if (message == null) {
            return false;
        }
        String lower = message.toLowerCase();
        for (String word : configManager.getBannedWords()) {
            if (lower.contains(word.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    // Getters for commands/listeners
    public ConfigManager getConfigManager() {
        return configManager;
    }

    /**
     * Returns the current queue; reloadPlugin replaces it, so a reference kept across a reload
     * points at a stopped queue.
     */
    public MessageQueue getMessageQueue() {
        return messageQueue;
    }

    public BaleClient getBaleClient() {
        return baleClient;
    }
}
