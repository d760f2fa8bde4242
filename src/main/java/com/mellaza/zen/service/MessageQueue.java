/*
 * Moves Bale sends off the event threads. Producers call enqueue, which checks the sender's rate
 * limit and offers the message into a queue bounded at 5000. A single daemon worker takes messages
 * in FIFO order and sends each one to the configured group. The running flag gates both sides, so
 * enqueue returns false before start and after stop. stop interrupts the worker and discards
 * pending messages, so nothing still queued is ever sent.
 */
package com.mellaza.zen.service;

import com.mellaza.zen.ZenBaleBridge;
import com.mellaza.zen.bale.BaleApiResponse;
import com.mellaza.zen.bale.BaleClient;
import com.mellaza.zen.config.ConfigManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MessageQueue {

    private final ZenBaleBridge plugin;
    private final BaleClient client;
    private final ConfigManager configManager;
    private final RateLimiter rateLimiter;

    /**
     * offer on this bounded queue returns false when full instead of blocking the caller.
     */
    private final BlockingQueue<QueuedMessage> queue = new LinkedBlockingQueue<>(5000);
    private final AtomicBoolean running = new AtomicBoolean(false);
    private Thread worker;

    public MessageQueue(ZenBaleBridge plugin, BaleClient client, ConfigManager configManager, RateLimiter rateLimiter) {
        this.plugin = plugin;
        this.client = client;
        this.configManager = configManager;
        this.rateLimiter = rateLimiter;
    }

    public void start() {
        // The compare-and-set turns a second start into a no-op, so only one worker runs per
        // started period.
        if (!running.compareAndSet(false, true)) return;
        worker = new Thread(this::process, "Zen-Bale-Worker");
        // As a daemon, the worker does not keep the JVM alive.
        worker.setDaemon(true);
        worker.start();
    }

    public void stop() {
        // After stop succeeds, start can create a fresh worker.
        if (!running.compareAndSet(true, false)) return;
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        queue.clear();
    }

    public boolean enqueue(String sender, String message) {
        if (!running.get()) return false;
        // A token is spent before offer, so a message rejected by a full queue still uses up rate
        // limit.
        if (!rateLimiter.tryAcquire(sender)) {
            plugin.getLogger().warning("Rate limit exceeded for sender: " + sender);
            return false;
        }
        QueuedMessage msg = new QueuedMessage(sender, message);
        return queue.offer(msg);
    }

    public int getQueueSize() {
        return queue.size();
    }

    private void process() {
        while (running.get() && !Thread.currentThread().isInterrupted()) {
            try {
                // The timed poll wakes at least once a second to re-check running even without an
                // interrupt.
                QueuedMessage msg = queue.poll(1, TimeUnit.SECONDS);
                if (msg == null) continue;

                // The group id is read for each message, so a changed config applies to the next
                // send; failed sends are logged and not retried.
                BaleApiResponse response = client.sendMessage(configManager.getGroupId(), msg.message);
                if (!response.isOk()) {
                    plugin.getLogger().severe("Failed to send Bale message [" + msg.sender + "]: " + response.getError());
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored before leaving the loop.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                plugin.getLogger().severe("Unexpected error in Bale worker: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private static class QueuedMessage {
        final String sender;
        final String message;

        QueuedMessage(String sender, String message) {
            this.sender = sender;
            this.message = message;
        }
    }
}
