/*
 * A sliding-window rate limiter, reached through one shared instance, that counts hits per scope
 * and actor key. check adds each admitted call's timestamp to that key's bucket and drops
 * timestamps older than the window. Once the count exceeds the rule's limit, check sets a block
 * deadline. Until that deadline passes, calls are rejected without being recorded. Buckets live in
 * a concurrent map and each is locked during its check. clearActor removes an actor's buckets in
 * every scope.
 */
package net.velvator.status.ratelimit;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 全局限流框架：按“作用域+用户”独立计数。
 */
public final class GlobalRateLimitFramework {
  private static final GlobalRateLimitFramework INSTANCE = new GlobalRateLimitFramework();

  private final Map<String, Bucket> buckets = new ConcurrentHashMap<String, Bucket>();

  private GlobalRateLimitFramework() {
  }

  public static GlobalRateLimitFramework getInstance() {
    return INSTANCE;
  }

  public Result check(String scope, String actorId, Rule rule) {
    return check(scope, actorId, rule, System.currentTimeMillis());
  }

  public Result check(String scope, String actorId, Rule rule, long now) {
    // A missing rule, a disabled rule, or a blank scope or actor passes with zero hits and creates
    // no bucket.
    if (rule == null || !rule.enabled || scope == null || scope.isEmpty() || actorId == null || actorId.isEmpty()) {
      return Result.allowed(0, 0L);
    }
    // Example: scope "login" and actor "42" give the key "login:42".
    final String key = scope + ":" + actorId;
    final Bucket bucket = buckets.computeIfAbsent(key, k -> new Bucket());
    synchronized (bucket) {
      if (bucket.blockedUntil > now) {
        return Result.blocked(Math.max(0L, bucket.blockedUntil - now), bucket.hits.size());
      }

      // Example: with windowMs 1000 and now 5000, hits at 3900 and 4200 leave only 4200, and
      // adding 5000 gives a count of 2. A hit exactly at minTs is kept.
      final long minTs = now - Math.max(1L, rule.windowMs);
      while (!bucket.hits.isEmpty() && bucket.hits.peekFirst() < minTs) {
        bucket.hits.pollFirst();
      }
      bucket.hits.addLast(now);

      // With maxActions 3, the fourth hit inside the window blocks for blockMs from now. That hit
      // stays counted.
      if (bucket.hits.size() > Math.max(1, rule.maxActions)) {
        final long blockMs = Math.max(1L, rule.blockMs);
        bucket.blockedUntil = now + blockMs;
        return Result.blocked(blockMs, bucket.hits.size());
      }
      return Result.allowed(bucket.hits.size(), 0L);
    }
  }

  public void clearActor(String actorId) {
    if (actorId == null || actorId.isEmpty()) {
      return;
    }
    // A ConcurrentHashMap key set can be iterated while entries are removed. The suffix match
    // reaches the actor's bucket under every scope.
    for (String key : buckets.keySet()) {
      if (key.endsWith(":" + actorId)) {
        buckets.remove(key);
      }
    }
  }

  private static final class Bucket {
    final Deque<Long> hits = new ArrayDeque<Long>();
    long blockedUntil = 0L;
  }

  public static final class Rule {
    public final boolean enabled;
    public final long windowMs;
    public final int maxActions;
    public final long blockMs;

    public Rule(boolean enabled, long windowMs, int maxActions, long blockMs) {
      this.enabled = enabled;
      // Values below one are raised to one, so the clamps in check do not change a rule's values.
      this.windowMs = Math.max(1L, windowMs);
      this.maxActions = Math.max(1, maxActions);
      this.blockMs = Math.max(1L, blockMs);
    }
  }

  public static final class Result {
    private final boolean blocked;
    private final int currentHits;
    private final long remainingBlockMs;

    private Result(boolean blocked, int currentHits, long remainingBlockMs) {
      this.blocked = blocked;
      this.currentHits = Math.max(0, currentHits);
      this.remainingBlockMs = Math.max(0L, remainingBlockMs);
    }

    public static Result blocked(long remainingBlockMs, int currentHits) {
      return new Result(true, currentHits, remainingBlockMs);
    }

    public static Result allowed(int currentHits, long remainingBlockMs) {
      return new Result(false, currentHits, remainingBlockMs);
    }

    public boolean isBlocked() {
      return blocked;
    }

    public int getCurrentHits() {
      return currentHits;
    }

    public long getRemainingBlockMs() {
      return remainingBlockMs;
    }
  }
}
