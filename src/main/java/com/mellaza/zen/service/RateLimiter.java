/*
 * Per-key token bucket limiter. Each key's bucket is created on first use with burst tokens, and
 * each successful call uses one. A token comes back every 60 s divided by messagesPerMinute.
 * Buckets persist until reset or shutdown removes them.
 */
package com.mellaza.zen.service;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class RateLimiter {

    private final int messagesPerMinute;
    private final int burst;
    private final ConcurrentHashMap<String, TokenBucket> buckets = new ConcurrentHashMap<>();
    private final long refillIntervalNanos;

    public RateLimiter(int messagesPerMinute, int burst) {
        this.messagesPerMinute = messagesPerMinute;
        this.burst = burst;
        // For example, 20 per minute gives 3,000,000,000 ns, one token every 3 s; a
        // messagesPerMinute of 0 throws ArithmeticException here.
        this.refillIntervalNanos = 60_000_000_000L / messagesPerMinute;
    }

    public boolean tryAcquire(String key) {
        // computeIfAbsent is atomic, so concurrent first calls for a key share one bucket.
        TokenBucket bucket = buckets.computeIfAbsent(key, k -> new TokenBucket(burst));
        return bucket.tryConsume();
    }

    public void reset(String key) {
        buckets.remove(key);
    }

    public void shutdown() {
        buckets.clear();
    }

    private class TokenBucket {
        private final AtomicInteger tokens;
        private final AtomicLong lastRefill;
        private final int maxTokens;

        TokenBucket(int maxTokens) {
            this.tokens = new AtomicInteger(maxTokens);
            this.lastRefill = new AtomicLong(System.nanoTime());
            this.maxTokens = maxTokens;
        }

        /**
         * Synchronizing makes the refill, check and decrement one step per bucket, so two threads
         * cannot both take the last token.
         */
        synchronized boolean tryConsume() {
            refill();
            int current = tokens.get();
            if (current > 0) {
                tokens.decrementAndGet();
                return true;
            }
            return false;
        }

        // Adds one token per full refill interval elapsed, capped at maxTokens.
        private void refill() {
            long now = System.nanoTime();
            long last = lastRefill.get();
            long elapsed = now - last;
            if (elapsed >= refillIntervalNanos) {
                long tokensToAdd = elapsed / refillIntervalNanos;
                if (tokensToAdd > 0) {
                    // lastRefill advances by whole intervals, not to now, so leftover time carries
                    // over; with a 3 s interval and 7 s elapsed, 2 tokens are added and 1 s
                    // remains.
                    long newLast = last + (tokensToAdd * refillIntervalNanos);
                    if (lastRefill.compareAndSet(last, newLast)) {
                        // With a burst of 5, a bucket holding 4 that earns 2 tokens ends at 5.
                        tokens.updateAndGet(current -> Math.min(maxTokens, current + (int) tokensToAdd));
                    }
                }
            }
        }
    }
}
