/*
 * Guards proxy logins against connection floods by scoring and blocking source IPs during the
 * pre-login event. Each pre-login is counted into a per-second counter, which the one-second
 * tick() turns into the CPS value that drives attack mode. The attempt then passes an active-block
 * check, the optional learning score, a per-IP one-minute rate limit and an optional ip-api.com
 * proxy/hosting lookup, and any of these may cancel the login. Blocks live in blockedIpsUntil
 * until they expire; the listener, tick, the admin command and blockIpExternal all share that map.
 * Settings come from network-guard.properties, which is copied from the jar on first enable, and
 * the /antibot command shows status, lifts blocks, switches and saves a profile, or reloads.
 */
package net.velvator.status.modules.antibot;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;
import net.velvator.status.StatusAPI;
import net.velvator.status.modules.network.NetworkInfoModule;

/**
 * AntiBot-Modul fuer BungeeCord/Waterfall.
 * <p>
 * Features:
 * <ol>
 * <li>IP-Rate-Limiting pro Minute, unabhaengig vom Attack Mode.</li>
 * <li>Blocks bleiben nach Attack-Ende fuer Reconnects bestehen; geblockte
 * Logins werden ohne Grundtext abgewiesen.</li>
 * <li>VPN/Proxy-Pruefung via ip-api.com (proxy + hosting Felder).</li>
 * <li>Learning-Mode: dynamischer Score statt harter Sofortsperre.</li>
 * <li>Security-Log: persistente Logdatei fuer Block-Ereignisse.</li>
 * <li>Alle Einstellungen aus network-guard.properties.</li>
 * </ol>
 * Konfigurationsdatei: network-guard.properties (Plugin-Datenordner)
 */
public class AntiBotModule implements net.velvator.status.module.Module, Listener {

    /**
     * Resolved inside the plugin data folder; it is also the name of the bundled default resource
     * that ensureModuleConfigExists copies out.
     */
    private static final String CONFIG_FILE_NAME = "network-guard.properties";

    /**
     * Set only in onEnable; if the module is enabled with a plugin that is not StatusAPI it stays
     * null and nothing else in the module is started.
     */
    private StatusAPI plugin;

    /**
     * Read from antibot.enabled with default true; the listener, tick and command each check it,
     * and when it is false at startup onEnable registers nothing.
     */
    private boolean enabled = true;
    /**
     * After normalizeProfile this is only ever "strict" or "high-traffic"; any other config value
     * falls back to high-traffic.
     */
    private String profile = "high-traffic";

    // CPS Limits
    private int maxCps = 120;
    /**
     * Attack mode begins when one second's count reaches attackStartCps and ends only after CPS
     * stays at or below attackStopCps for attackCalmSeconds; the gap between start and stop keeps
     * the mode from flipping on every tick. Values below 1 are treated as 1.
     */
    private int attackStartCps = 220;
    private int attackStopCps = 120;
    private int attackCalmSeconds = 20;

    // IP Limits
    private int ipConnectionsPerMinute = 18;
    /**
     * Length of each block set by blockIp and the fallback duration for blockIpExternal; values
     * below 1 become one second.
     */
    private int ipBlockSeconds = 600;

    // Kick message
    private String kickMessage = "Zu viele Verbindungen von deiner IP. Bitte warte kurz.";

    /**
     * When true, a pre-login without a fresh cache entry starts an async ip-api.com request; the
     * two block flags choose which answer fields count as a hit.
     */
    private boolean vpnCheckEnabled = false;
    private boolean vpnBlockProxy = true;
    private boolean vpnBlockHosting = true;
    private int vpnCacheMinutes = 30;
    /**
     * Used for both the connect timeout and the read timeout of the lookup, so one request can
     * hold a login open for up to roughly twice this value.
     */
    private int vpnTimeoutMs = 2500;

    // Persistent security log
    private boolean securityLogEnabled = true;
    private String securityLogFileName = "antibot-security.log";
    /**
     * Resolved by ensureSecurityLogFile from securityLogFileName; if a reload changes the name,
     * later lines go to the new file.
     */
    private File securityLogFile;
    /**
     * Serialises appends so that lines from the event thread and from async VPN tasks do not
     * interleave in the file.
     */
    private final Object securityLogLock = new Object();

    /**
     * With learning on, rate-limit and VPN hits add points instead of blocking at once, and a
     * block follows only when the decayed score reaches learningScoreThreshold.
     */
    private boolean learningModeEnabled = true;
    private int learningScoreThreshold = 100;
    /**
     * Points removed per whole elapsed second; example: at 2 per second a score of 100 drains to
     * zero in 50 seconds without new points.
     */
    private int learningDecayPerSecond = 2;
    /**
     * After this many idle seconds (at least 30) a score resets to zero, and cleanupExpired drops
     * zero-score profiles idle longer than max(60, this) seconds.
     */
    private int learningStateWindowSeconds = 120;
    /**
     * Two connects from one IP within this many milliseconds (at least 250) count as a rapid
     * reconnect.
     */
    private int learningRapidWindowMs = 1500;
    /**
     * Base points for each rapid reconnect; evaluateLearningBaseline adds the current streak,
     * capped at 5, on top.
     */
    private int learningRapidPoints = 12;
    private int learningIpRateExceededPoints = 30;
    private int learningVpnProxyPoints = 40;
    private int learningVpnHostingPoints = 30;
    private int learningAttackModePoints = 12;
    private int learningHighCpsPoints = 10;
    /**
     * Size cap for learningRecentEvents; it is never allowed below 5.
     */
    private int learningRecentEventLimit = 30;

    // --- Globaler CPS-Zaehler ---
    private final AtomicInteger currentSecondConnections = new AtomicInteger(0);
    /**
     * Count of the last completed second, written only by tick; volatile so the event thread reads
     * the newest value.
     */
    private volatile int lastCps = 0;
    /**
     * Highest lastCps since enable or reload; it only ever rises until reloadRuntimeState resets
     * it.
     */
    private final AtomicInteger peakCps = new AtomicInteger(0);

    // --- Attack-Mode ---
    private volatile boolean attackMode = false;
    /**
     * Time the current calm stretch began during attack mode; 0 means no calm stretch is running.
     */
    private volatile long attackCalmSince = 0L;

    // --- Blocking-Statistik ---
    private final AtomicLong blockedConnectionsTotal = new AtomicLong(0);
    /**
     * Counts blockIp calls made while attack mode is on; it is reset when a new attack starts and
     * reported when the attack ends.
     */
    private final AtomicLong blockedConnectionsCurrentAttack = new AtomicLong(0);
    /**
     * IPs blocked during the current attack; its size is the blocked-IP count sent with the stop
     * notification.
     */
    private final Set<String> blockedIpsCurrentAttack = ConcurrentHashMap.newKeySet();

    // --- Per-IP State ---
    // Pruefe alle Verbindungen ab dem ersten Request.
    private final Map<String, IpWindow> perIpWindows = new ConcurrentHashMap<>();
    /**
     * Maps an IP to its block expiry in epoch ms; an entry blocks only while its value is later
     * than now, and cleanupExpired removes the rest.
     */
    private final Map<String, Long> blockedIpsUntil = new ConcurrentHashMap<>();
    /**
     * Only successful lookups are stored, so after a failed lookup the next login from that IP
     * asks again.
     */
    private final Map<String, VpnCacheEntry> vpnCache = new ConcurrentHashMap<>();
    /**
     * Last known name and UUID per IP, filled at pre-login and post-login and used to complete
     * security log lines; cleanupExpired drops entries older than 10 minutes.
     */
    private final Map<String, RecentPlayerIdentity> recentIdentityByIp = new ConcurrentHashMap<>();
    private final Map<String, LearningProfile> learningProfiles = new ConcurrentHashMap<>();
    /**
     * ArrayDeque is not thread-safe, so every access synchronizes on the deque itself.
     */
    private final Deque<String> learningRecentEvents = new ArrayDeque<>();

    @Override
    public String getName() {
        return "AntiBotModule";
    }

    @Override
    public void onEnable(Plugin instance) {
        // Any other plugin type leaves the module inert: no config, no listener and no tick.
        if (!(instance instanceof StatusAPI p))
            return;
        this.plugin = p;

        // The order matters: the default file must exist before loadConfig reads it, and the log
        // file name is known only after the config is loaded.
        ensureModuleConfigExists();
        loadConfig();
        ensureSecurityLogFile();

        if (!enabled) {
            StatusAPI.debugLog(plugin, "[AntiBotModule] deaktiviert via " + CONFIG_FILE_NAME);
            return;
        }

        // The listener and command are registered only when the module is enabled at startup; if a
        // later reload sets enabled to false they stay registered but return early.
        ProxyServer.getInstance().getPluginManager().registerListener(plugin, this);
        ProxyServer.getInstance().getPluginManager().registerCommand(plugin, new AntiBotCommand());

        // CPS-Tick jede Sekunde
        ProxyServer.getInstance().getScheduler().schedule(
                plugin, this::tick, 1L, 1L, TimeUnit.SECONDS);

        plugin.getLogger().fine("[AntiBotModule] aktiviert. maxCps=" + maxCps
                + ", attackStartCps=" + attackStartCps
                + ", ip/min=" + ipConnectionsPerMinute);
    }

    @Override
    public void onDisable(Plugin instance) {
        // Clears blocks, caches and learning state and drops attack mode, so a restart begins with
        // no active blocks or scores.
        perIpWindows.clear();
        blockedIpsUntil.clear();
        vpnCache.clear();
        learningProfiles.clear();
        synchronized (learningRecentEvents) {
            learningRecentEvents.clear();
        }
        blockedIpsCurrentAttack.clear();
        attackMode = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Wipes every block, cache and counter before re-reading the config, so a reload also lifts
     * all active IP blocks and ends a running attack without sending a stop notification.
     */
    private void reloadRuntimeState() {
        perIpWindows.clear();
        blockedIpsUntil.clear();
        vpnCache.clear();
        learningProfiles.clear();
        synchronized (learningRecentEvents) {
            learningRecentEvents.clear();
        }
        blockedIpsCurrentAttack.clear();

        attackMode = false;
        attackCalmSince = 0L;
        blockedConnectionsCurrentAttack.set(0L);

        currentSecondConnections.set(0);
        lastCps = 0;
        peakCps.set(0);

        // When the file exists, loadConfig re-applies profile defaults first, so missing CPS, IP
        // and VPN keys take profile values while missing learning keys keep their current values.
        loadConfig();
        ensureSecurityLogFile();
    }

    /** Snapshot des aktuellen Modulzustands. */
    public Map<String, Object> buildSnapshot() {
        // The LinkedHashMap keeps insertion order, which fixes the key order consumers see;
        // protection_enabled repeats enabled.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("enabled", enabled);
        out.put("profile", profile);
        out.put("attack_mode", attackMode);
        out.put("protection_enabled", enabled);

        out.put("attack_mode_status", attackMode ? "active" : "normal");
        out.put("attack_mode_display", attackMode ? "Angriff erkannt" : "Normalbetrieb");
        out.put("status_message", enabled
                ? (attackMode ? "AntiBot aktiv: Angriff erkannt" : "AntiBot aktiv: kein Angriff erkannt")
                : "AntiBot deaktiviert");

        out.put("last_cps", lastCps);
        out.put("peak_cps", peakCps.get());
        // Counts the entries still in the map, which may include blocks that expired after the
        // last cleanup pass.
        out.put("blocked_ips_active", blockedIpsUntil.size());
        out.put("blocked_connections_total", blockedConnectionsTotal.get());

        out.put("vpn_check_enabled", vpnCheckEnabled);
        out.put("learning_mode_enabled", learningModeEnabled);
        out.put("learning_profiles", learningProfiles.size());

        out.put("thresholds", buildThresholds());
        return out;
    }

    private Map<String, Object> buildThresholds() {
        // Only the CPS, IP-limit and learning score settings are exposed; the point values per
        // signal are not part of the snapshot.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("max_cps", maxCps);
        m.put("attack_start_cps", attackStartCps);
        m.put("attack_stop_cps", attackStopCps);
        m.put("attack_calm_seconds", attackCalmSeconds);
        m.put("ip_connections_per_minute", ipConnectionsPerMinute);
        m.put("ip_block_seconds", ipBlockSeconds);
        m.put("learning_score_threshold", learningScoreThreshold);
        m.put("learning_decay_per_second", learningDecayPerSecond);
        return m;
    }

    // -------------------------------------------------------------------------
    // Event Handler
    // -------------------------------------------------------------------------

    @EventHandler
    public void onPreLogin(PreLoginEvent event) {
        // Runs for every login attempt; the checks go from cheapest to most costly, and the first
        // one that blocks ends the method.
        if (!enabled)
            return;
        String ip = extractIp(event.getConnection());
        if (ip == null || ip.isEmpty())
            return;

        // The identity is cached before any check, so security log lines for this attempt can show
        // a name even when the block comes before post-login.
        cacheRecentIdentity(ip, event.getConnection(), System.currentTimeMillis());

        // Every attempt counts toward CPS, including attempts from IPs that are already blocked.
        recordConnection();
        long now = System.currentTimeMillis();
        // Expired entries are purged on each attempt, so the maps shrink only while logins keep
        // arriving.
        cleanupExpired(now);

        // Bereits aktiver Block (Rate-Limit, Learning oder VPN).
        Long blockedUntil = blockedIpsUntil.get(ip);
        // Already-blocked IPs are rejected before any scoring, so their reconnects add no learning
        // points and do not extend the block.
        if (blockedUntil != null && blockedUntil > now) {
            logSecurityEvent("ip_block_active", ip, event.getConnection(), "blocked_until_ms=" + blockedUntil);
            blockEvent(event);
            return;
        }

        if (learningModeEnabled) {
            // Score-Bewertung: Rapid-Connect, Attack Mode, hohe CPS.
            evaluateLearningBaseline(ip, now);
            // A block set by evaluateLearningBaseline shows up here as a new map entry; that block
            // is written only to the learning event list, not to the security log.
            Long learningBlock = blockedIpsUntil.get(ip);
            if (learningBlock != null && learningBlock > now) {
                blockEvent(event);
                return;
            }
        }

        // --- IP-Rate-Limit – greift bei jedem Reconnect, auch ohne Attack Mode ---
        boolean ipRateExceeded = isIpRateExceeded(ip, now);
        // The window counter rises even on attempts that end in a block, so a flooding IP stays
        // over the limit for the rest of its minute.
        if (ipRateExceeded) {
            if (!learningModeEnabled) {
                blockIp(ip, now);
                logSecurityEvent("ip_rate_limit_block", ip, event.getConnection(), "mode=direct");
                blockEvent(event);
                return;
            }

            // With checkThreshold true, addLearningScore calls blockIp itself on reaching the
            // threshold, so later attempts are caught by the active-block check. Example: at 30
            // points per over-limit attempt and threshold 100, the fourth such attempt blocks if
            // no other points or decay intervene.
            int score = addLearningScore(ip, now, learningIpRateExceededPoints, "ip-rate-exceeded", true);
            logSecurityEvent("ip_rate_exceeded_scored", ip, event.getConnection(),
                    "score=" + score + ", threshold=" + learningScoreThreshold);
            // Below the threshold the login goes on to the VPN check even though the rate limit
            // was exceeded.
            if (score >= learningScoreThreshold) {
                logSecurityEvent("learning_threshold_block", ip, event.getConnection(),
                        "reason=ip-rate-exceeded, score=" + score);
                blockEvent(event);
                return;
            }
        }

        // --- VPN-Pruefung ---
        if (vpnCheckEnabled) {
            // A fresh cache hit is decided on this thread; a missing or expired entry goes to the
            // async lookup below.
            VpnCacheEntry cached = vpnCache.get(ip);
            if (cached != null && cached.expiresAt > now) {
                if (cached.result != null) {
                    boolean shouldBlock = (vpnBlockProxy && cached.result.proxy)
                            || (vpnBlockHosting && cached.result.hosting);
                    if (shouldBlock) {
                        logSecurityEvent("vpn_detected", ip, event.getConnection(),
                                "proxy=" + cached.result.proxy + ", hosting=" + cached.result.hosting);
                        // In learning mode the VPN points are added without the built-in threshold
                        // check and the block is applied after reading the decayed score; below
                        // the threshold the login is allowed despite the VPN flag.
                        if (learningModeEnabled) {
                            if (vpnBlockProxy && cached.result.proxy) {
                                addLearningScore(ip, now, learningVpnProxyPoints, "vpn-proxy", false);
                            }
                            if (vpnBlockHosting && cached.result.hosting) {
                                addLearningScore(ip, now, learningVpnHostingPoints, "vpn-hosting", false);
                            }
                            int current = getLearningScore(ip, now);
                            if (current >= learningScoreThreshold) {
                                blockIp(ip, now);
                                logSecurityEvent("learning_threshold_block", ip, event.getConnection(),
                                        "reason=vpn, score=" + current);
                                recordLearningEvent("BLOCK " + ip + " reason=vpn score=" + current);
                                blockEvent(event);
                            }
                        } else {
                            blockIp(ip, now);
                            logSecurityEvent("vpn_block", ip, event.getConnection(),
                                    "mode=direct, proxy=" + cached.result.proxy + ", hosting=" + cached.result.hosting);
                            blockEvent(event);
                        }
                    }
                }
            } else {
                // registerIntent holds the login open until completeIntent runs, so a cancel set
                // from the async task still takes effect.
                event.registerIntent(plugin);
                ProxyServer.getInstance().getScheduler().runAsync(plugin, () -> {
                    try {
                        // A null result, from a timeout, a non-2xx status or a failed lookup, lets
                        // the login through and caches nothing.
                        VpnCheckResult info = requestIpApi(ip);
                        if (info == null)
                            return;

                        VpnCacheEntry entry = new VpnCacheEntry();
                        entry.result = info;
                        // Expiry counts from the time the login arrived, not from when the answer
                        // came back. Example: 30 minutes gives now + 1,800,000 ms; 0 or a
                        // negative value still caches for 1 minute.
                        entry.expiresAt = now + (Math.max(1, vpnCacheMinutes) * 60_000L);
                        // The cache entry is stored before the block decision, so the next attempt
                        // from this IP is judged on the event thread.
                        vpnCache.put(ip, entry);

                        // Same decision as on a cache hit; the learning score is decayed to the
                        // original pre-login time because now was captured before the request.
                        boolean shouldBlock = (vpnBlockProxy && info.proxy) || (vpnBlockHosting && info.hosting);
                        if (shouldBlock) {
                            logSecurityEvent("vpn_detected", ip, event.getConnection(),
                                    "proxy=" + info.proxy + ", hosting=" + info.hosting);
                            if (learningModeEnabled) {
                                if (vpnBlockProxy && info.proxy) {
                                    addLearningScore(ip, now, learningVpnProxyPoints, "vpn-proxy", false);
                                }
                                if (vpnBlockHosting && info.hosting) {
                                    addLearningScore(ip, now, learningVpnHostingPoints, "vpn-hosting", false);
                                }
                                int current = getLearningScore(ip, now);
                                if (current >= learningScoreThreshold) {
                                    blockIp(ip, now);
                                    logSecurityEvent("learning_threshold_block", ip, event.getConnection(),
                                            "reason=vpn, score=" + current);
                                    recordLearningEvent("BLOCK " + ip + " reason=vpn score=" + current);
                                    blockEvent(event);
                                }
                            } else {
                                blockIp(ip, now);
                                logSecurityEvent("vpn_block", ip, event.getConnection(),
                                        "mode=direct, proxy=" + info.proxy + ", hosting=" + info.hosting);
                                blockEvent(event);
                            }
                        }
                    } finally {
                        // completeIntent sits in finally so the login is released even when the
                        // lookup returns early or throws.
                        event.completeIntent(plugin);
                    }
                });
            }
        }
    }

    @EventHandler
    public void onPostLogin(PostLoginEvent event) {
        if (!enabled || event == null || event.getPlayer() == null)
            return;

        ProxiedPlayer player = event.getPlayer();
        String ip = extractIpFromPlayer(player);
        if (ip == null || ip.isEmpty())
            return;

        // The post-login identity overwrites the pre-login name and UUID stored for this IP.
        cacheRecentIdentityDirect(ip, player.getName(), player.getUniqueId(), System.currentTimeMillis());
    }

    /** Bricht den Login ohne Grundangabe ab. */
    private void blockEvent(PreLoginEvent event) {
        event.setCancelled(true);
    }

    // -------------------------------------------------------------------------
    // Hilfsmethoden
    // -------------------------------------------------------------------------

    private String extractIp(PendingConnection conn) {
        // Prefers the numeric address, falls back to the unresolved host string, and for any other
        // address type uses its string form.
        if (conn == null || conn.getAddress() == null)
            return null;
        if (conn.getAddress() instanceof InetSocketAddress) {
            InetSocketAddress sa = conn.getAddress();
            return sa.getAddress() != null ? sa.getAddress().getHostAddress() : sa.getHostString();
        }
        return String.valueOf(conn.getAddress());
    }

    /**
     * Same rules as extractIp, so pre-login and post-login produce the same map key for one
     * client.
     */
    private String extractIpFromPlayer(ProxiedPlayer player) {
        if (player == null || player.getAddress() == null)
            return null;
        if (player.getAddress() instanceof InetSocketAddress) {
            InetSocketAddress sa = player.getAddress();
            return sa.getAddress() != null ? sa.getAddress().getHostAddress() : sa.getHostString();
        }
        return String.valueOf(player.getAddress());
    }

    private void recordConnection() {
        // Only tick() takes and zeroes the counter, so it always holds one full second.
        currentSecondConnections.incrementAndGet();
    }

    /** Liefert true, wenn diese IP das Rate-Limit ueberschritten hat. */
    private boolean isIpRateExceeded(String ip, long now) {
        // The window is fixed, not sliding: it restarts on the first connect more than 60 s after
        // windowStart. Example with a limit of 24: the 25th connect inside one window returns
        // true, and so does every later connect in that window.
        IpWindow window = perIpWindows.computeIfAbsent(ip, k -> new IpWindow(now));
        // Several logins from one IP can run at once, so the window is read and updated under its
        // own lock.
        synchronized (window) {
            long diff = now - window.windowStart;
            if (diff > 60_000L) {
                window.windowStart = now;
                window.count = 0;
            }
            window.count++;
            return window.count > Math.max(1, ipConnectionsPerMinute);
        }
    }

    /**
     * Entry point for other code; a duration of 0 or less uses ipBlockSeconds. Unlike blockIp it
     * does not touch the current attack counters, and it replaces any expiry already stored, later
     * or earlier.
     */
    public void blockIpExternal(String ip, int durationSeconds) {
        long now = System.currentTimeMillis();
        long duration = durationSeconds > 0 ? durationSeconds : Math.max(1, ipBlockSeconds);
        blockedIpsUntil.put(ip, now + duration * 1000L);
        blockedConnectionsTotal.incrementAndGet();
    }

    private void blockIp(String ip, long now) {
        // Each call restarts the block from now; blockedConnectionsTotal counts calls of blockIp
        // and blockIpExternal, not every cancelled login.
        blockedIpsUntil.put(ip, now + Math.max(1, ipBlockSeconds) * 1000L);
        blockedConnectionsTotal.incrementAndGet();
        if (attackMode) {
            blockedConnectionsCurrentAttack.incrementAndGet();
            blockedIpsCurrentAttack.add(ip);
        }
    }

    private void cleanupExpired(long now) {
        blockedIpsUntil.entrySet().removeIf(e -> e.getValue() <= now);
        vpnCache.entrySet().removeIf(e -> e.getValue().expiresAt <= now);
        // A window older than 60 s would restart on the next connect anyway, so it can go.
        perIpWindows.entrySet().removeIf(e -> {
            synchronized (e.getValue()) {
                return now - e.getValue().windowStart > 60_000L;
            }
        });
        recentIdentityByIp.entrySet().removeIf(e -> {
            RecentPlayerIdentity id = e.getValue();
            return id == null || (now - id.updatedAtMs) > TimeUnit.MINUTES.toMillis(10);
        });

        if (learningModeEnabled) {
            // Profiles are removed only when idle longer than max(60, state window) seconds and
            // their stored score is zero or less; the check uses the stored score, not a decayed
            // one.
            long staleAfter = Math.max(60, learningStateWindowSeconds) * 1000L;
            learningProfiles.entrySet().removeIf(e -> {
                LearningProfile lp = e.getValue();
                return lp == null || ((now - lp.lastSeenAt) > staleAfter && lp.score <= 0);
            });
        }
    }

    private void tick() {
        if (!enabled)
            return;
        // getAndSet(0) takes the count of the second that just ended and starts the next one at
        // zero.
        int cps = currentSecondConnections.getAndSet(0);
        lastCps = cps;
        if (cps > peakCps.get()) {
            peakCps.set(cps);
        }

        long now = System.currentTimeMillis();

        // Outside attack mode only the start threshold is checked, and the return keeps the calm
        // logic from running in the same tick.
        if (!attackMode) {
            if (cps >= Math.max(1, attackStartCps)) {
                attackMode = true;
                attackCalmSince = 0L;
                // Per-attack statistics start fresh with each new attack.
                blockedConnectionsCurrentAttack.set(0L);
                blockedIpsCurrentAttack.clear();

                // The notification is skipped silently when no NetworkInfoModule is loaded.
                sendAttackToWebhook("detected", cps, null, null, "StatusAPI AntiBot");
                plugin.getLogger().warning("[AntiBotModule] Attack erkannt. CPS=" + cps);
            }
            return;
        }

        // Example with high-traffic defaults: CPS at or below 170 for 25 s, counted from the first
        // calm tick, ends the attack; a single tick above 170 resets the calm timer in the else
        // branch.
        if (cps <= Math.max(1, attackStopCps)) {
            if (attackCalmSince == 0L) {
                attackCalmSince = now;
            }
            long calmFor = now - attackCalmSince;
            if (calmFor >= Math.max(1, attackCalmSeconds) * 1000L) {
                attackMode = false;
                attackCalmSince = 0L;
                int blockedIps = blockedIpsCurrentAttack.size();
                long blockedConns = blockedConnectionsCurrentAttack.get();

                // Blocklist bleibt fuer Reconnects bestehen (kein blockedIpsUntil.clear()).
                sendAttackToWebhook("stopped", cps, blockedIps, blockedConns, "StatusAPI AntiBot");
                plugin.getLogger().warning("[AntiBotModule] Attack beendet. blockedIps=" + blockedIps
                        + ", blockedConnections=" + blockedConns);
            }
        } else {
            attackCalmSince = 0L;
        }
    }

    /**
     * Boxed parameters allow null for the counts, which the detected notification sends.
     */
    private void sendAttackToWebhook(String type, Integer cps, Integer blockedIps, Long blockedConnections,
            String source) {
        NetworkInfoModule networkInfoModule = getNetworkInfoModule();
        if (networkInfoModule == null)
            return;
        networkInfoModule.sendAttackNotification(type, cps, blockedIps, blockedConnections, source);
    }

    private NetworkInfoModule getNetworkInfoModule() {
        if (plugin == null || plugin.getModuleManager() == null)
            return null;
        // The module is looked up by name and cast, so whatever is registered under that name must
        // be a NetworkInfoModule.
        return (NetworkInfoModule) plugin.getModuleManager().getModule("NetworkInfoModule");
    }

    // -------------------------------------------------------------------------
    // Konfiguration
    // -------------------------------------------------------------------------

    private void loadConfig() {
        // Without the file nothing is read and the field initialisers or previous values stay in
        // effect.
        File file = new File(plugin.getDataFolder(), CONFIG_FILE_NAME);
        if (!file.exists())
            return;

        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            // Reading through a UTF-8 reader avoids the ISO-8859-1 encoding that Properties.load
            // uses for a raw stream.
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));

            enabled = parseBoolean(props.getProperty("antibot.enabled"), true);
            profile = normalizeProfile(props.getProperty("antibot.profile", "high-traffic"));
            // Profile defaults are applied before the individual keys, so each explicit key
            // overrides the profile value and each missing key takes it.
            applyProfileDefaults(profile);

            maxCps = parseInt(props.getProperty("antibot.max_cps"), maxCps);
            attackStartCps = parseInt(props.getProperty("antibot.attack.start_cps"), attackStartCps);
            attackStopCps = parseInt(props.getProperty("antibot.attack.stop_cps"), attackStopCps);
            attackCalmSeconds = parseInt(props.getProperty("antibot.attack.stop_grace_seconds"), attackCalmSeconds);

            ipConnectionsPerMinute = parseInt(props.getProperty("antibot.ip.max_connections_per_minute"),
                    ipConnectionsPerMinute);
            ipBlockSeconds = parseInt(props.getProperty("antibot.ip.block_seconds"), ipBlockSeconds);
            kickMessage = props.getProperty("antibot.kick_message", kickMessage);

            vpnCheckEnabled = parseBoolean(props.getProperty("antibot.vpn_check.enabled"), vpnCheckEnabled);
            vpnBlockProxy = parseBoolean(props.getProperty("antibot.vpn_check.block_proxy"), vpnBlockProxy);
            vpnBlockHosting = parseBoolean(props.getProperty("antibot.vpn_check.block_hosting"), vpnBlockHosting);
            vpnCacheMinutes = parseInt(props.getProperty("antibot.vpn_check.cache_minutes"), vpnCacheMinutes);
            vpnTimeoutMs = parseInt(props.getProperty("antibot.vpn_check.timeout_ms"), vpnTimeoutMs);

            securityLogEnabled = parseBoolean(
                    props.getProperty("antibot.security_log.enabled"), securityLogEnabled);
            // A blank file name falls back to the default name instead of pointing at the data
            // folder itself.
            securityLogFileName = props.getProperty("antibot.security_log.file", securityLogFileName).trim();
            if (securityLogFileName.isEmpty())
                securityLogFileName = "antibot-security.log";

            learningModeEnabled = parseBoolean(props.getProperty("antibot.learning.enabled"), learningModeEnabled);
            learningScoreThreshold = parseInt(props.getProperty("antibot.learning.score_threshold"), learningScoreThreshold);
            learningDecayPerSecond = parseInt(props.getProperty("antibot.learning.decay_per_second"), learningDecayPerSecond);
            learningStateWindowSeconds = parseInt(props.getProperty("antibot.learning.state_window_seconds"), learningStateWindowSeconds);
            learningRapidWindowMs = parseInt(props.getProperty("antibot.learning.rapid.window_ms"), learningRapidWindowMs);
            learningRapidPoints = parseInt(props.getProperty("antibot.learning.rapid.points"), learningRapidPoints);
            learningIpRateExceededPoints = parseInt(props.getProperty("antibot.learning.ip_rate_exceeded.points"), learningIpRateExceededPoints);
            learningVpnProxyPoints = parseInt(props.getProperty("antibot.learning.vpn_proxy.points"), learningVpnProxyPoints);
            learningVpnHostingPoints = parseInt(props.getProperty("antibot.learning.vpn_hosting.points"), learningVpnHostingPoints);
            learningAttackModePoints = parseInt(props.getProperty("antibot.learning.attack_mode.points"), learningAttackModePoints);
            learningHighCpsPoints = parseInt(props.getProperty("antibot.learning.high_cps.points"), learningHighCpsPoints);
            learningRecentEventLimit = parseInt(props.getProperty("antibot.learning.recent_events.limit"), learningRecentEventLimit);
        } catch (Exception e) {
            plugin.getLogger().warning("[AntiBotModule] Fehler beim Laden von " + CONFIG_FILE_NAME + ": "
                    + e.getMessage());
        }
    }

    /**
     * Anything other than strict (trimmed, ignoring case) becomes high-traffic, including null and
     * misspelt names.
     */
    private String normalizeProfile(String raw) {
        if (raw == null)
            return "high-traffic";
        String v = raw.trim().toLowerCase(Locale.ROOT);
        if ("strict".equals(v))
            return "strict";
        return "high-traffic";
    }

    /**
     * Sets only CPS, IP and VPN fields; learning and security log settings are not part of a
     * profile.
     */
    private void applyProfileDefaults(String profileName) {
        if ("strict".equals(profileName)) {
            maxCps = 120;
            attackStartCps = 220;
            attackStopCps = 120;
            attackCalmSeconds = 20;
            ipConnectionsPerMinute = 18;
            ipBlockSeconds = 900;
            vpnCheckEnabled = true;
            vpnBlockProxy = true;
            vpnBlockHosting = true;
            vpnCacheMinutes = 30;
            vpnTimeoutMs = 2500;
            return;
        }

        maxCps = 180;
        attackStartCps = 300;
        attackStopCps = 170;
        attackCalmSeconds = 25;
        ipConnectionsPerMinute = 24;
        ipBlockSeconds = 600;
        vpnCheckEnabled = false;
        vpnBlockProxy = true;
        vpnBlockHosting = true;
        vpnCacheMinutes = 30;
        vpnTimeoutMs = 2500;
    }

    /**
     * Stricter than normalizeProfile: the command uses it so an unknown name is rejected instead
     * of quietly becoming high-traffic.
     */
    private boolean isSupportedProfile(String raw) {
        if (raw == null)
            return false;
        String v = raw.trim().toLowerCase(Locale.ROOT);
        return "strict".equals(v) || "high-traffic".equals(v);
    }

    /**
     * The live settings change first and are written afterwards; if writing fails the new profile
     * stays active in memory while the file keeps the old values.
     */
    private boolean applyProfileAndPersist(String requestedProfile) {
        if (!isSupportedProfile(requestedProfile))
            return false;

        String normalized = normalizeProfile(requestedProfile);
        profile = normalized;
        applyProfileDefaults(normalized);

        Map<String, String> values = new LinkedHashMap<>();
        values.put("antibot.profile", normalized);
        values.put("antibot.max_cps", String.valueOf(maxCps));
        values.put("antibot.attack.start_cps", String.valueOf(attackStartCps));
        values.put("antibot.attack.stop_cps", String.valueOf(attackStopCps));
        values.put("antibot.attack.stop_grace_seconds", String.valueOf(attackCalmSeconds));
        values.put("antibot.ip.max_connections_per_minute", String.valueOf(ipConnectionsPerMinute));
        values.put("antibot.ip.block_seconds", String.valueOf(ipBlockSeconds));
        values.put("antibot.vpn_check.enabled", String.valueOf(vpnCheckEnabled));
        values.put("antibot.vpn_check.block_proxy", String.valueOf(vpnBlockProxy));
        values.put("antibot.vpn_check.block_hosting", String.valueOf(vpnBlockHosting));
        values.put("antibot.vpn_check.cache_minutes", String.valueOf(vpnCacheMinutes));
        values.put("antibot.vpn_check.timeout_ms", String.valueOf(vpnTimeoutMs));

        try {
            updateConfigValues(values);
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("[AntiBotModule] Konnte Profil nicht speichern: " + e.getMessage());
            return false;
        }
    }

    /**
     * Rewrites the file line by line to keep comments and other keys: the first line whose trimmed
     * text starts with key= is replaced and keys not found are appended. Because Properties keeps
     * the last occurrence of a key, an appended line takes effect even if an earlier line differs
     * in spacing.
     */
    private synchronized void updateConfigValues(Map<String, String> keyValues) throws Exception {
        File target = new File(plugin.getDataFolder(), CONFIG_FILE_NAME);
        List<String> lines = target.exists() ? Files.readAllLines(target.toPath(), StandardCharsets.UTF_8)
                : new ArrayList<>();

        for (Map.Entry<String, String> entry : keyValues.entrySet()) {
            String key = entry.getKey();
            String newLine = key + "=" + entry.getValue();
            boolean replaced = false;
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                String trimmed = line.trim();
                if (trimmed.startsWith(key + "=")) {
                    lines.set(i, newLine);
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                lines.add(newLine);
            }
        }

        Files.write(target.toPath(), lines, StandardCharsets.UTF_8);
    }

    /**
     * Copies the bundled default byte for byte only when no file exists, so an edited file is
     * never overwritten.
     */
    private void ensureModuleConfigExists() {
        File target = new File(plugin.getDataFolder(), CONFIG_FILE_NAME);
        if (target.exists())
            return;

        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }

        // The output file is opened before the resource null check, so a missing resource leaves
        // an empty file, which loadConfig then reads as all defaults.
        try (InputStream in = plugin.getResourceAsStream(CONFIG_FILE_NAME);
                FileOutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                plugin.getLogger().warning("[AntiBotModule] Standarddatei nicht im JAR.");
                return;
            }
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[AntiBotModule] Konnte Config nicht erstellen: " + e.getMessage());
        }
    }

    /**
     * Adds baseline points for every pre-login that passes the active-block check: rapid
     * reconnect, active attack mode and high global CPS, after first decaying the stored score.
     * Example with defaults: a third connect within 1.5 s has streak 2 and adds 12 + 2 = 14
     * points.
     */
    private void evaluateLearningBaseline(String ip, long now) {
        LearningProfile lp = learningProfiles.computeIfAbsent(ip, k -> new LearningProfile(now));
        synchronized (lp) {
            decayLearningProfile(lp, now);

            long delta = now - lp.lastConnectionAt;
            if (lp.lastConnectionAt > 0L && delta <= Math.max(250, learningRapidWindowMs)) {
                lp.rapidStreak++;
                // The streak bonus caps at 5, so with defaults one rapid connect adds at most 17
                // points.
                int points = learningRapidPoints + Math.min(lp.rapidStreak, 5);
                lp.score += Math.max(1, points);
                recordLearningEvent("IP=" + ip + " +" + points + " rapid-connect score=" + lp.score);
            } else {
                lp.rapidStreak = 0;
            }

            if (attackMode) {
                lp.score += Math.max(1, learningAttackModePoints);
                recordLearningEvent("IP=" + ip + " +" + learningAttackModePoints + " attack-mode score=" + lp.score);
            }

            // lastCps belongs to the previous completed second, not to the second in progress.
            if (lastCps >= Math.max(1, maxCps)) {
                lp.score += Math.max(1, learningHighCpsPoints);
                recordLearningEvent("IP=" + ip + " +" + learningHighCpsPoints + " high-cps score=" + lp.score);
            }

            lp.lastConnectionAt = now;
            lp.lastSeenAt = now;

            // The score is not reset by a block, so if it is still at or above the threshold when
            // the block ends, the next attempt blocks again unless decay has brought it down.
            if (lp.score >= learningScoreThreshold) {
                blockIp(ip, now);
                recordLearningEvent("BLOCK " + ip + " reason=learning-threshold score=" + lp.score);
            }
        }
    }

    /**
     * Decays first so the points land on the current score, and returns the total after adding;
     * points below 1 count as 1.
     */
    private int addLearningScore(String ip, long now, int points, String reason, boolean checkThreshold) {
        LearningProfile lp = learningProfiles.computeIfAbsent(ip, k -> new LearningProfile(now));
        synchronized (lp) {
            decayLearningProfile(lp, now);
            int add = Math.max(1, points);
            lp.score += add;
            lp.lastSeenAt = now;
            recordLearningEvent("IP=" + ip + " +" + add + " " + reason + " score=" + lp.score);

            if (checkThreshold && lp.score >= learningScoreThreshold) {
                blockIp(ip, now);
                recordLearningEvent("BLOCK " + ip + " reason=" + reason + " score=" + lp.score);
            }
            return lp.score;
        }
    }

    /**
     * Reading applies decay and stores the result, so a read also changes the profile.
     */
    private int getLearningScore(String ip, long now) {
        LearningProfile lp = learningProfiles.get(ip);
        if (lp == null)
            return 0;
        synchronized (lp) {
            decayLearningProfile(lp, now);
            return lp.score;
        }
    }

    /**
     * Only whole seconds count, and lastScoreUpdateAt moves to now on every call. Example: at 2
     * per second, 3.7 s since the last update removes 6 points and the remaining 0.7 s is dropped.
     */
    private void decayLearningProfile(LearningProfile lp, long now) {
        long elapsedMs = Math.max(0L, now - lp.lastScoreUpdateAt);
        if (elapsedMs > 0L) {
            long decay = ((elapsedMs / 1000L) * Math.max(0, learningDecayPerSecond));
            if (decay > 0L) {
                lp.score = (int) Math.max(0L, lp.score - decay);
            }
            lp.lastScoreUpdateAt = now;
        }

        // Separately from decay, a profile not seen for longer than max(30, window) seconds is
        // zeroed, streak included.
        long resetAfter = Math.max(30, learningStateWindowSeconds) * 1000L;
        if (lp.lastSeenAt > 0L && (now - lp.lastSeenAt) > resetAfter) {
            lp.score = 0;
            lp.rapidStreak = 0;
        }
    }

    private void recordLearningEvent(String event) {
        // A new SimpleDateFormat per call because the class is not thread-safe; lines carry only
        // the time of day.
        String line = new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + event;
        synchronized (learningRecentEvents) {
            learningRecentEvents.addLast(line);
            // The oldest lines are dropped first, so the deque holds the newest entries in arrival
            // order.
            while (learningRecentEvents.size() > Math.max(5, learningRecentEventLimit)) {
                learningRecentEvents.pollFirst();
            }
        }
    }

    /**
     * Creates the file up front; FileWriter in append mode would also create it on the first
     * write.
     */
    private void ensureSecurityLogFile() {
        if (plugin == null)
            return;
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        securityLogFile = new File(plugin.getDataFolder(), securityLogFileName);
        try {
            if (!securityLogFile.exists()) {
                securityLogFile.createNewFile();
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[AntiBotModule] Konnte Sicherheitslog nicht erstellen: " + e.getMessage());
        }
    }

    private void logSecurityEvent(String eventType, String ip, PendingConnection conn, String details) {
        if (!securityLogEnabled || plugin == null)
            return;
        if (securityLogFile == null) {
            ensureSecurityLogFile();
            if (securityLogFile == null)
                return;
        }

        // The name comes from the connection first; if it is empty or unknown, the cached identity
        // for the IP supplies the name and, if still missing, the UUID.
        String name = extractPlayerName(conn);
        String uuid = extractPlayerUuid(conn, name);
        if ((name == null || name.isEmpty() || "unknown".equalsIgnoreCase(name)) && ip != null) {
            RecentPlayerIdentity cached = recentIdentityByIp.get(ip);
            if (cached != null) {
                if (cached.playerName != null && !cached.playerName.trim().isEmpty()) {
                    name = cached.playerName;
                }
                if ((uuid == null || uuid.isEmpty()) && cached.playerUuid != null && !cached.playerUuid.trim().isEmpty()) {
                    uuid = cached.playerUuid;
                }
            }
        }
        if (name == null || name.trim().isEmpty()) {
            name = "unknown";
        }
        if (uuid == null || uuid.trim().isEmpty()) {
            uuid = "unknown";
        }
        // One pipe-separated key=value line per event; safeLog turns line breaks into spaces so an
        // event never spans two lines.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
                + " | event=" + safeLog(eventType)
                + " | ip=" + safeLog(ip)
                + " | player=" + safeLog(name)
            + " | uuid=" + safeLog(uuid)
                + " | details=" + safeLog(details);

        synchronized (securityLogLock) {
            // Each event opens a fresh appending writer and closes it, so no file handle stays
            // open between events.
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(securityLogFile, true))) {
                bw.write(line);
                bw.newLine();
            } catch (Exception e) {
                plugin.getLogger().warning("[AntiBotModule] Sicherheitslog-Schreibfehler: " + e.getMessage());
            }
        }
    }

        /**
         * Fields are overwritten only with non-empty values, so a later attempt without a name
         * keeps the name already known.
         */
        private void cacheRecentIdentity(String ip, PendingConnection conn, long now) {
            if (ip == null || ip.isEmpty() || conn == null)
                return;
            String name = extractPlayerName(conn);
            String uuid = extractPlayerUuid(conn, name);
            if ((name == null || name.isEmpty()) && (uuid == null || uuid.isEmpty()))
                return;

            // computeIfAbsent gives all threads the same holder for an IP, and its lock keeps
            // name, UUID and time consistent.
            RecentPlayerIdentity identity = recentIdentityByIp.computeIfAbsent(ip, k -> new RecentPlayerIdentity());
            synchronized (identity) {
                if (name != null && !name.trim().isEmpty()) {
                    identity.playerName = name.trim();
                }
                if (uuid != null && !uuid.trim().isEmpty()) {
                    identity.playerUuid = uuid.trim();
                }
                identity.updatedAtMs = now;
            }
        }

        /**
         * Called from post-login with the authenticated player's data; the UUID is stored as its
         * string form.
         */
        private void cacheRecentIdentityDirect(String ip, String playerName, UUID playerUuid, long now) {
            if (ip == null || ip.isEmpty())
                return;
            String name = playerName == null ? "" : playerName.trim();
            String uuid = playerUuid == null ? "" : playerUuid.toString();
            if (name.isEmpty() && uuid.isEmpty())
                return;

            RecentPlayerIdentity identity = recentIdentityByIp.computeIfAbsent(ip, k -> new RecentPlayerIdentity());
            synchronized (identity) {
                if (!name.isEmpty()) {
                    identity.playerName = name;
                }
                if (!uuid.isEmpty()) {
                    identity.playerUuid = uuid;
                }
                identity.updatedAtMs = now;
            }
        }

        /**
         * Any exception becomes an empty name, so logging and caching never fail because of it.
         */
        private String extractPlayerName(PendingConnection conn) {
            if (conn == null)
                return "";
            try {
                String raw = conn.getName();
                return raw == null ? "" : raw.trim();
            } catch (Exception ignored) {
                return "";
            }
        }

        /**
         * Falls back to a name-based (type 3) UUID built from "OfflinePlayer:" plus the trimmed
         * name; an empty name gives an empty string.
         */
        private String extractPlayerUuid(PendingConnection conn, String playerName) {
            if (conn != null) {
                try {
                    UUID uuid = conn.getUniqueId();
                    if (uuid != null) {
                        return uuid.toString();
                    }
                } catch (Exception ignored) {
                    // Versionen ohne UUID in PendingConnection
                }
            }
            if (playerName == null || playerName.trim().isEmpty())
                return "";
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName.trim())
                    .getBytes(StandardCharsets.UTF_8)).toString();
        }

    /**
     * Null or empty input becomes "-"; CR and LF become spaces so a value cannot start a new log
     * line.
     */
    private String safeLog(String input) {
        if (input == null || input.isEmpty())
            return "-";
        return input.replace("\n", " ").replace("\r", " ").trim();
    }

    /**
     * Returns the newest max lines in oldest-first order. Example: with 30 stored lines and max 3
     * the first 27 are skipped.
     */
    private List<String> getRecentLearningEvents(int max) {
        List<String> out = new ArrayList<>();
        synchronized (learningRecentEvents) {
            int skip = Math.max(0, learningRecentEvents.size() - Math.max(1, max));
            int idx = 0;
            for (String line : learningRecentEvents) {
                if (idx++ < skip)
                    continue;
                out.add(line);
            }
        }
        return out;
    }

    /**
     * Any non-null value other than true (ignoring case) gives false, not the fallback.
     */
    private boolean parseBoolean(String s, boolean fallback) {
        if (s == null)
            return fallback;
        return Boolean.parseBoolean(s.trim());
    }

    /**
     * Null, blank and non-numeric text all give the fallback; negative numbers are accepted as
     * written.
     */
    private int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Plain HTTP GET limited to the status, proxy and hosting fields; the body is checked with
     * substring matches, which assumes the compact JSON form with no spaces around colons.
     */
    private VpnCheckResult requestIpApi(String ip) {
        HttpURLConnection conn = null;
        try {
            String url = "http://ip-api.com/json/" + ip + "?fields=status,proxy,hosting";
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(vpnTimeoutMs);
            conn.setReadTimeout(vpnTimeoutMs);
            conn.setRequestProperty("User-Agent", "StatusAPI-AntiBot/1.0");

            // Any status outside 2xx ends the lookup with null before the body is read.
            if (conn.getResponseCode() < 200 || conn.getResponseCode() >= 300) {
                return null;
            }

            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            }

            String json = sb.toString();
            // A body without a success status yields null, which callers treat as allow.
            if (json.isEmpty() || !json.contains("\"status\":\"success\""))
                return null;

            VpnCheckResult result = new VpnCheckResult();
            result.proxy = json.contains("\"proxy\":true");
            result.hosting = json.contains("\"hosting\":true");
            return result;
        } catch (Exception ignored) {
            return null;
        } finally {
            // Disconnect runs on every path, success or failure.
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Guarded by its own monitor; count holds the connects seen since windowStart.
     */
    private static class IpWindow {
        long windowStart;
        int count;

        IpWindow(long now) {
            this.windowStart = now;
            this.count = 0;
        }
    }

    /**
     * expiresAt is in epoch ms and is counted from the login time of the request that filled the
     * entry.
     */
    private static class VpnCacheEntry {
        VpnCheckResult result;
        long expiresAt;
    }

    private static class VpnCheckResult {
        boolean proxy;
        boolean hosting;
    }

    /**
     * All fields are epoch milliseconds or counters, guarded by this instance's lock.
     * lastConnectionAt stays 0 until the first connection, so that one is never rapid.
     */
    private static class LearningProfile {
        long lastConnectionAt;
        long lastScoreUpdateAt;
        long lastSeenAt;
        int rapidStreak;
        int score;

        /**
         * Starting lastScoreUpdateAt at now makes the first decay count from creation.
         */
        LearningProfile(long now) {
            this.lastSeenAt = now;
            this.lastScoreUpdateAt = now;
        }
    }

    /**
     * Written under its own monitor; updatedAtMs drives the 10-minute expiry in cleanupExpired.
     */
    private static class RecentPlayerIdentity {
        String playerName;
        String playerUuid;
        long updatedAtMs;
    }

    // -------------------------------------------------------------------------
    // Admin Command
    // -------------------------------------------------------------------------

    private class AntiBotCommand extends Command {

        /**
         * Registered as /antibot and requires the statusapi.antibot permission.
         */
        AntiBotCommand() {
            super("antibot", "statusapi.antibot");
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            // Every subcommand is refused while disabled, reload included, so after a reload turns
            // the module off it cannot be turned back on through this command.
            if (!enabled) {
                sender.sendMessage(ChatColor.RED + "AntiBotModule ist deaktiviert.");
                return;
            }

            // No argument or "status" prints the summary; each later branch handles one subcommand
            // and returns.
            if (args.length == 0 || "status".equalsIgnoreCase(args[0])) {
                sender.sendMessage(ChatColor.GOLD + "----- AntiBot Status -----");
                sender.sendMessage(ChatColor.YELLOW + "Schutz aktiv: " + ChatColor.WHITE + enabled);
                sender.sendMessage(ChatColor.YELLOW + "Profil: " + ChatColor.WHITE + profile);
                if (attackMode) {
                    sender.sendMessage(ChatColor.YELLOW + "Attack Mode: " + ChatColor.RED + "AKTIV");
                } else {
                    sender.sendMessage(ChatColor.YELLOW + "Attack Mode: " + ChatColor.GREEN + "Normal");
                }
                sender.sendMessage(ChatColor.YELLOW + "CPS: " + ChatColor.WHITE + lastCps
                        + ChatColor.GRAY + " (Peak " + peakCps.get() + ")");
                sender.sendMessage(ChatColor.YELLOW + "Schwellen: " + ChatColor.WHITE
                        + "start " + attackStartCps + ChatColor.GRAY + " / "
                        + ChatColor.WHITE + "stop " + attackStopCps + ChatColor.GRAY + " CPS");
                sender.sendMessage(ChatColor.YELLOW + "Active IP Blocks: " + ChatColor.WHITE + blockedIpsUntil.size());
                sender.sendMessage(ChatColor.YELLOW + "Total blocked connections: " + ChatColor.WHITE
                        + blockedConnectionsTotal.get());
                sender.sendMessage(ChatColor.YELLOW + "VPN Check: " + ChatColor.WHITE + vpnCheckEnabled);
                sender.sendMessage(ChatColor.YELLOW + "Learning Mode: " + ChatColor.WHITE + learningModeEnabled
                    + ChatColor.GRAY + " (threshold=" + learningScoreThreshold + ")");
                // Shows at most the three newest learning events.
                List<String> recent = getRecentLearningEvents(3);
                if (!recent.isEmpty()) {
                    sender.sendMessage(ChatColor.YELLOW + "Learning Events:");
                    for (String line : recent) {
                        sender.sendMessage(ChatColor.GRAY + "- " + line);
                    }
                }
                return;
            }

            if ("clearblocks".equalsIgnoreCase(args[0])) {
                // Removes blocks only; learning scores stay, so an IP whose score is still at or
                // above the threshold is blocked again on its next connect.
                blockedIpsUntil.clear();
                sender.sendMessage(ChatColor.GREEN + "Alle IP-Blocks wurden entfernt.");
                return;
            }

            if ("unblock".equalsIgnoreCase(args[0]) && args.length >= 2) {
                // The argument must match the stored key exactly, in the form that extractIp
                // produces.
                String ip = args[1].trim();
                if (blockedIpsUntil.remove(ip) != null) {
                    sender.sendMessage(ChatColor.GREEN + "IP entblockt: " + ip);
                } else {
                    sender.sendMessage(ChatColor.RED + "IP war nicht geblockt: " + ip);
                }
                return;
            }

            if ("profile".equalsIgnoreCase(args[0])) {
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.YELLOW + "Aktuelles Profil: " + ChatColor.WHITE + profile);
                    sender.sendMessage(ChatColor.YELLOW + "Benutzung: /antibot profile <strict|high-traffic>");
                    return;
                }

                // The name is lowercased before checking, so the confirmation shows the normalized
                // name.
                String requested = args[1].trim().toLowerCase(Locale.ROOT);
                if (!isSupportedProfile(requested)) {
                    sender.sendMessage(ChatColor.RED + "Unbekanntes Profil. Erlaubt: strict, high-traffic");
                    return;
                }

                boolean ok = applyProfileAndPersist(requested);
                if (!ok) {
                    sender.sendMessage(ChatColor.RED + "Profil konnte nicht gespeichert werden.");
                    return;
                }
                sender.sendMessage(ChatColor.GREEN + "AntiBot-Profil umgestellt auf: " + requested);
                sender.sendMessage(ChatColor.GRAY + "Werte wurden in " + CONFIG_FILE_NAME + " gespeichert.");
                return;
            }

            if ("reload".equalsIgnoreCase(args[0])) {
                // A reload also lifts every active block and resets CPS and attack state.
                reloadRuntimeState();
                sender.sendMessage(ChatColor.GREEN + "AntiBot-Konfiguration neu geladen.");
                sender.sendMessage(ChatColor.GRAY + "Aktives Profil: " + profile);
                return;
            }

            // Reached for unknown subcommands and for unblock without an IP.
            sender.sendMessage(ChatColor.YELLOW + "/antibot status");
            sender.sendMessage(ChatColor.YELLOW + "/antibot clearblocks");
            sender.sendMessage(ChatColor.YELLOW + "/antibot unblock <ip>");
            sender.sendMessage(ChatColor.YELLOW + "/antibot profile <strict|high-traffic>");
            sender.sendMessage(ChatColor.YELLOW + "/antibot reload");
        }
    }
}
