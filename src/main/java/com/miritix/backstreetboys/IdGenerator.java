/*
 * Gives a process-unique int on each call to next().
 */
package com.miritix.backstreetboys;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are new in this process, such as PendingIntent request codes.
 */
public final class IdGenerator {
  private static final AtomicInteger lastId = new AtomicInteger();

  private IdGenerator() {
  }

  public static int next() {
    // The first call returns 1. The counter starts again in every new process and wraps to
    // negative numbers after Integer.MAX_VALUE calls.
    return lastId.incrementAndGet();
  }
}
