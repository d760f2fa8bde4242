/*
 * Checks that new RateLimiter(600, 2) grants Steve two acquisitions and then refuses him, counts
 * Alex separately, and after 120 ms grants Steve exactly one more.
 */
package com.mellaza.zen.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class RateLimiterTest {
    @Test
    void burstThenRefusalThenRefillForEachSender() throws InterruptedException {
        RateLimiter limiter = new RateLimiter(600, 2);
        assertEquals(List.of(true, true, false, true),
                List.of(limiter.tryAcquire("Steve"), limiter.tryAcquire("Steve"), limiter.tryAcquire("Steve"), limiter.tryAcquire("Alex")));
        Thread.sleep(120);
        assertEquals(List.of(true, false), List.of(limiter.tryAcquire("Steve"), limiter.tryAcquire("Steve")));
    }
}
