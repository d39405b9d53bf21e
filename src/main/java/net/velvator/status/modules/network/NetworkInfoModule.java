/*
 * Monitors a proxy network by sampling its own scheduler rhythm as a TPS estimate and collecting
 * memory, player, ping, backend and system figures into one nested, ordered map. onEnable must run
 * first: it sets the plugin handle, copies and loads the properties file, registers the netinfo
 * command, starts a one-second TPS sampler and, when a webhook is configured, sends a start notice
 * and schedules periodic alert checks. Both the command and the alert check read the same snapshot
 * map by key name. Alerts and attack reports are built as JSON embeds by hand and posted over
 * HTTP, mostly on async tasks, with a separate cooldown timestamp per alert kind. onDisable
 * cancels both tasks and then posts a stop notice synchronously.
 */
package net.velvator.status.modules.network;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.velvator.status.module.Module;

public class NetworkInfoModule implements Module {
    /**
     * Used twice: as the file name inside the plugin data folder and as the name of the bundled
     * jar resource that is copied there on first run.
     */
    private static final String CONFIG_FILE_NAME = "network-guard.properties";

    private Plugin plugin;
    /**
     * Set in onEnable, so the uptime in snapshots counts from module start rather than from JVM
     * start.
     */
    private long startedAtMillis;

    /**
     * loadConfig overwrites these values on every onEnable, so they only hold between construction
     * and the first load.
     */
    private boolean enabled = true;
    private boolean commandEnabled = true;
    private boolean includePlayerNames = false;
    private boolean webhookEnabled = false;
    private String webhookUrl = "";
    private String webhookUsername = "StatusAPI";
    private String webhookThumbnailUrl = "";
    private boolean webhookNotifyStartStop = true;
    private String webhookEmbedMode = "detailed";
    private int webhookCheckSeconds = 30;
    private int alertMemoryPercent = 90;
    private int alertPlayerPercent = 95;
    private int alertCooldownSeconds = 300;
    private boolean alertTpsEnabled = true;
    private double alertTpsThreshold = 18.0D;
    private boolean attackNotificationsEnabled = true;
    /**
     * When this is empty, isAttackApiKeyValid accepts any key, including null.
     */
    private String attackApiKey = "";
    private String attackDefaultSource = "Viper-Network";

    /**
     * A value of zero lets the first breach alert at once, because now - 0 is always far past any
     * cooldown.
     */
    private long lastMemoryAlertAt = 0L;
    private long lastPlayerAlertAt = 0L;
    private long lastTpsAlertAt = 0L;
    /**
     * Volatile because the sampler task writes it while the alert task, the command and
     * getProxyTps read it. It starts at 20 so that no TPS alert fires before real samples exist.
     */
    private volatile double currentProxyTps = 20.0D;
    /**
     * Returns the smoothed estimate. It stays at 20.0 until the sampler has run at least twice.
     */
    public double getProxyTps() { return currentProxyTps; }
    /**
     * Zero means no sample yet, so the first sampler tick only records a baseline time.
     */
    private long lastTpsSampleAtMs = 0L;

    /**
     * Task handles are kept so onDisable can cancel them. They stay null when their feature is not
     * scheduled.
     */
    private ScheduledTask alertTask;
    private ScheduledTask tpsSamplerTask;

    @Override
    public String getName() {
        return "NetworkInfoModule";
    }

    @Override
    public void onEnable(Plugin plugin) {
        // The plugin has to be stored before the config steps, because both resolve the data
        // folder through it.
        this.plugin = plugin;
        this.startedAtMillis = System.currentTimeMillis();
        // Copying runs before loading so that a fresh install reads the shipped defaults instead
        // of falling back to built-in values.
        ensureModuleConfigExists();
        loadConfig();

        // A disabled module registers nothing and schedules nothing. onDisable then finds null
        // tasks and skips the stop notice, because enabled is false.
        if (!enabled) {
            return;
        }

        if (commandEnabled) {
            ProxyServer.getInstance().getPluginManager().registerCommand(plugin, new NetInfoCommand());
        }

        // Runs after 1 second and then every second. sampleProxyTps treats exactly 1000 ms between
        // calls as 20 TPS.
        tpsSamplerTask = ProxyServer.getInstance().getScheduler().schedule(
            plugin,
            this::sampleProxyTps,
            1,
            1,
            TimeUnit.SECONDS
        );

        // Webhook features need both the flag and a non-empty URL. The URL has already been
        // trimmed by loadConfig.
        if (webhookEnabled && !webhookUrl.isEmpty()) {
            if (webhookNotifyStartStop) {
                // Sent synchronously so its result can be checked. This can block onEnable for up
                // to the 5 s connect timeout plus the 8 s read timeout.
                boolean delivered = sendLifecycleStartNotification();
                if (!delivered) {
                    plugin.getLogger().warning("[NetworkInfoModule] Start-Webhook konnte nicht direkt zugestellt werden. Wiederhole in 10 Sekunden.");
                    // Only one retry, 10 seconds later. If that also fails, it is only logged.
                    ProxyServer.getInstance().getScheduler().schedule(
                        plugin,
                        () -> {
                            boolean retryDelivered = sendLifecycleStartNotification();
                            if (!retryDelivered) {
                                plugin.getLogger().warning("[NetworkInfoModule] Start-Webhook auch beim zweiten Versuch fehlgeschlagen.");
                            }
                        },
                        10,
                        TimeUnit.SECONDS
                    );
                }
            }

            // The period is clamped to at least 10 s: check_seconds 5 gives 10 and 60 gives 60.
            // The first check runs one full interval after enable.
            int interval = Math.max(10, webhookCheckSeconds);
            alertTask = ProxyServer.getInstance().getScheduler().schedule(
                    plugin,
                    this::evaluateAndSendAlerts,
                    interval,
                    interval,
                    TimeUnit.SECONDS
            );
        }
    }

    @Override
    public void onDisable(Plugin plugin) {
        // Tasks are cancelled before the stop notice, so no scheduled alert or sample runs after
        // monitoring has been reported as stopped.
        if (alertTask != null) {
            alertTask.cancel();
            alertTask = null;
        }

        if (tpsSamplerTask != null) {
            tpsSamplerTask.cancel();
            tpsSamplerTask = null;
        }

        if (enabled && webhookEnabled && webhookNotifyStartStop && webhookUrl != null && !webhookUrl.isEmpty()) {
            // Synchronous, so the POST has finished or failed before onDisable returns.
            boolean delivered = sendLifecycleStopNotification();
            if (!delivered) {
                plugin.getLogger().warning("[NetworkInfoModule] Stop-Webhook konnte nicht zugestellt werden.");
            }
        }
    }

    /**
     * Compact mode puts the proxy name into the description and sends no fields. Detailed mode
     * moves it into an inline field. The boolean is the real delivery result because async is
     * false.
     */
    private boolean sendLifecycleStartNotification() {
        if (isCompactEmbedMode()) {
            return sendWebhookEmbed(
                    webhookUrl,
                    "✅ NetworkInfo gestartet",
                    "Proxy: **" + ProxyServer.getInstance().getName() + "**\nÜberwachung und Webhook-Alerts sind jetzt aktiv.",
                    0x2ECC71,
                    null,
                    false
            );
        }
        StringBuilder fields = new StringBuilder();
        appendEmbedField(fields, "Proxy", ProxyServer.getInstance().getName(), true);
        appendEmbedField(fields, "Modus", "Detailed", true);
        // Uses the same 10-second clamp as the scheduled alert task, so the shown interval matches
        // the actual period.
        appendEmbedField(fields, "Check-Intervall", Math.max(10, webhookCheckSeconds) + "s", true);
        return sendWebhookEmbed(
                webhookUrl,
                "✅ NetworkInfo gestartet",
                "Überwachung und Webhook-Alerts sind jetzt aktiv.",
                0x2ECC71,
                fields.toString(),
                false
        );
    }

    /**
     * Mirrors the start notice: red colour, compact text without fields, or detailed fields with a
     * status line. It also posts synchronously.
     */
    private boolean sendLifecycleStopNotification() {
        if (isCompactEmbedMode()) {
            return sendWebhookEmbed(
                    webhookUrl,
                    "🛑 NetworkInfo gestoppt",
                    "Die NetworkInfo-Überwachung wurde gestoppt.\nKeine weiteren Auto-Alerts bis zum nächsten Start.",
                    0xE74C3C,
                    null,
                    false
            );
        }
        StringBuilder fields = new StringBuilder();
        appendEmbedField(fields, "Proxy", ProxyServer.getInstance().getName(), true);
        appendEmbedField(fields, "Modus", "Detailed", true);
        appendEmbedField(fields, "Status", "Monitoring pausiert", false);
        return sendWebhookEmbed(
                webhookUrl,
                "🛑 NetworkInfo gestoppt",
                "Die NetworkInfo-Überwachung wurde gestoppt.",
                0xE74C3C,
                fields.toString(),
                false
        );
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isAttackNotificationsEnabled() {
        // Attack reports need both the module switch and the attack switch.
        return enabled && attackNotificationsEnabled;
    }

    /**
     * A null or empty configured key turns the check off. Otherwise the provided key is trimmed
     * and compared case-sensitively; the stored key was already trimmed on load.
     */
    public boolean isAttackApiKeyValid(String providedKey) {
        if (attackApiKey == null || attackApiKey.isEmpty()) {
            return true;
        }
        return providedKey != null && attackApiKey.equals(providedKey.trim());
    }

    /**
     * Returns false when notifications are off or no webhook URL is set. Otherwise the post is
     * queued asynchronously and true only means it was queued. Null or negative counters are left
     * out of the embed.
     */
    public boolean sendAttackNotification(String eventType, Integer connectionsPerSecond, Integer blockedIps, Long blockedConnections, String source) {
        if (!isAttackNotificationsEnabled()) {
            return false;
        }

        // A null or blank source falls back to the configured default.
        String usedSource = source == null || source.trim().isEmpty() ? attackDefaultSource : source.trim();
        // A null type becomes "detected". Only "stopped" and "mitigated" give the green embed; any
        // other value, known or not, is reported as a detection. For example " Mitigated " becomes
        // "mitigated", green, with Event shown as MITIGATED.
        String type = eventType == null ? "detected" : eventType.trim().toLowerCase(Locale.ROOT);

        String title;
        String shortText;
        int color;
        if ("stopped".equals(type) || "mitigated".equals(type)) {
            title = "✅ Attack Stopped";
            shortText = "Traffic hat sich normalisiert.";
            color = 0x2ECC71;
        } else {
            title = "🚨 Attack Detected";
            shortText = "Ungewöhnlich hoher Verbindungs-Traffic erkannt.";
            color = 0xE74C3C;
        }

        // appendEmbedField skips blank values, so a blank source or event type leaves that field
        // out. The array can even be empty.
        StringBuilder fields = new StringBuilder();
        appendEmbedField(fields, "Source", usedSource, true);
        appendEmbedField(fields, "Event", type.toUpperCase(Locale.ROOT), true);

        if (connectionsPerSecond != null && connectionsPerSecond >= 0) {
            appendEmbedField(fields, "Connections / Second", String.valueOf(connectionsPerSecond), true);
        }
        if (blockedIps != null && blockedIps >= 0) {
            appendEmbedField(fields, "Blocked IPs", String.valueOf(blockedIps), true);
        }
        if (blockedConnections != null && blockedConnections >= 0) {
            appendEmbedField(fields, "Blocked Connections", String.valueOf(blockedConnections), true);
        }

        return sendWebhookAttackEmbed(webhookUrl, title, shortText, color, fields.toString());
    }

    /**
     * Builds nested LinkedHashMaps so the key order is stable in output. The command and the alert
     * check read these maps by key and cast them, so renamed keys or changed value types break
     * both.
     */
    public Map<String, Object> buildSnapshot() {
        Map<String, Object> out = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        // Clamped to zero in case the wall clock moved back since enable.
        long uptimeMs = Math.max(0L, now - startedAtMillis);

        Runtime rt = Runtime.getRuntime();
        long maxMemory = rt.maxMemory();
        long totalMemory = rt.totalMemory();
        long freeMemory = rt.freeMemory();
        // Used memory counts only the committed heap, yet the percentage divides by the max heap.
        // For example, 512 MB used of a 2048 MB max gives 25.
        long usedMemory = totalMemory - freeMemory;

        Map<String, Object> memory = new LinkedHashMap<>();
        memory.put("used_mb", bytesToMb(usedMemory));
        memory.put("free_mb", bytesToMb(freeMemory));
        memory.put("total_mb", bytesToMb(totalMemory));
        memory.put("max_mb", bytesToMb(maxMemory));
        memory.put("usage_percent", percent(usedMemory, Math.max(1L, maxMemory)));

        // A player limit of zero or less falls back to the first listener's max players. If that
        // is also not positive, max keeps the original value and the occupancy divisor is clamped
        // to 1.
        int onlinePlayers = ProxyServer.getInstance().getPlayers().size();
        int maxPlayers = ProxyServer.getInstance().getConfig().getPlayerLimit();
        if (maxPlayers <= 0) {
            try {
                Iterator<ListenerInfo> listenerIt = ProxyServer.getInstance().getConfig().getListeners().iterator();
                if (listenerIt.hasNext()) {
                    int listenerMax = listenerIt.next().getMaxPlayers();
                    if (listenerMax > 0) {
                        maxPlayers = listenerMax;
                    }
                }
            } catch (Exception ignored) {
            }
        }

        Map<String, Object> ping = buildPingSummary(ProxyServer.getInstance().getPlayers());

        Map<String, Object> players = new LinkedHashMap<>();
        players.put("online", onlinePlayers);
        players.put("max", maxPlayers);
        players.put("occupancy_percent", percent(onlinePlayers, Math.max(1, maxPlayers)));
        // Stays 0 when Floodgate is absent or any reflective call fails.
        players.put("bedrock_online", countBedrockPlayers());
        players.put("ping", ping);

        List<Map<String, Object>> backend = buildBackendDistribution();

        Map<String, Object> system = new LinkedHashMap<>();
        system.put("java_version", System.getProperty("java.version"));
        system.put("java_vendor", System.getProperty("java.vendor"));
        system.put("os_name", System.getProperty("os.name"));
        system.put("os_arch", System.getProperty("os.arch"));
        system.put("available_processors", Runtime.getRuntime().availableProcessors());
        system.put("system_load_percent", getSystemLoadPercent());
        // Rounded to two decimals: 17.456 becomes 17.46.
        system.put("proxy_tps", roundDouble(currentProxyTps, 2));

        out.put("enabled", true);
        // Timestamp and uptime are whole seconds, truncated from milliseconds.
        out.put("timestamp_unix", now / 1000L);
        out.put("uptime_seconds", uptimeMs / 1000L);
        out.put("uptime_human", formatDuration(uptimeMs));
        out.put("players", players);
        out.put("backend_servers", backend);
        out.put("memory", memory);
        out.put("system", system);
        out.put("features", buildFeatureSummary());

        // Names appear only when configured. The UUID and server lookups are guarded separately,
        // so a failure drops just that key. A player not yet on a backend has no server key.
        if (includePlayerNames) {
            List<Map<String, Object>> playerNames = new ArrayList<>();
            for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("name", p.getName());
                try {
                    entry.put("uuid", p.getUniqueId().toString());
                } catch (Exception ignored) {
                }
                try {
                    if (p.getServer() != null && p.getServer().getInfo() != null) {
                        entry.put("server", p.getServer().getInfo().getName());
                    }
                } catch (Exception ignored) {
                }
                playerNames.add(entry);
            }
            out.put("player_names", playerNames);
        }

        return out;
    }

    /**
     * An empty collection returns zeros right away, which avoids dividing by zero. Negative pings
     * count as 0. The average is rounded: pings 40, 55 and 61 sum to 156, and 156 / 3 gives 52.
     */
    private Map<String, Object> buildPingSummary(Collection<ProxiedPlayer> players) {
        Map<String, Object> ping = new LinkedHashMap<>();
        if (players.isEmpty()) {
            ping.put("avg_ms", 0);
            ping.put("min_ms", 0);
            ping.put("max_ms", 0);
            return ping;
        }

        long sum = 0L;
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (ProxiedPlayer p : players) {
            int ms = Math.max(0, p.getPing());
            sum += ms;
            if (ms < min) {
                min = ms;
            }
            if (ms > max) {
                max = ms;
            }
        }
        ping.put("avg_ms", Math.round((double) sum / players.size()));
        // The checks turn untouched sentinel values into 0, so the extremes of Integer never reach
        // the output.
        ping.put("min_ms", min == Integer.MAX_VALUE ? 0 : min);
        ping.put("max_ms", max == Integer.MIN_VALUE ? 0 : max);
        return ping;
    }

    /**
     * One row per registered server, including empty ones. String.valueOf turns a null address
     * into the text "null" instead of throwing.
     */
    private List<Map<String, Object>> buildBackendDistribution() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, ServerInfo> entry : ProxyServer.getInstance().getServers().entrySet()) {
            ServerInfo info = entry.getValue();
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("name", entry.getKey());
            row.put("online_players", info.getPlayers().size());
            row.put("address", String.valueOf(info.getAddress()));
            list.add(row);
        }
        return list;
    }

    private Map<String, Object> buildFeatureSummary() {
        Map<String, Object> features = new LinkedHashMap<>();
        // LuckPerms is detected only by looking up a loaded plugin with that exact name.
        features.put("luckperms", ProxyServer.getInstance().getPluginManager().getPlugin("LuckPerms") != null);
        features.put("floodgate", isFloodgateAvailable());
        return features;
    }

    /**
     * Only checks that the API class can be loaded. Throwable is caught so that linkage errors
     * also count as unavailable.
     */
    private boolean isFloodgateAvailable() {
        try {
            Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Uses reflection so the module runs without Floodgate on the classpath. A failure for any
     * single player drops the whole count to 0. The method is looked up again for each player.
     */
    private int countBedrockPlayers() {
        try {
            Class<?> apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            Object api = apiClass.getMethod("getInstance").invoke(null);
            int count = 0;
            for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
                Boolean isBedrock = (Boolean) api.getClass().getMethod("isBedrockPlayer", UUID.class).invoke(api, p.getUniqueId());
                if (Boolean.TRUE.equals(isBedrock)) {
                    count++;
                }
            }
            return count;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * CPU load is only exposed by the com.sun extension of the bean. Null means unknown, and the
     * snapshot keeps that null.
     */
    private Integer getSystemLoadPercent() {
        try {
            OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
            if (!(bean instanceof com.sun.management.OperatingSystemMXBean)) {
                return null;
            }
            double load = ((com.sun.management.OperatingSystemMXBean) bean).getSystemCpuLoad();
            // also rejects NaN
            if (!(load >= 0)) {
                // A negative value means the platform has no reading yet.
                return null;
            }
            // The load is a fraction from 0 to 1: 0.237 becomes 24.
            return (int) Math.round(load * 100.0D);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private int bytesToMb(long bytes) {
        // Integer division truncates: 1,572,864 bytes is 1 MB, not 1.5.
        return (int) (bytes / (1024L * 1024L));
    }

    /**
     * Rounds first and then caps at 100: 2 of 3 gives 66.67, which becomes 67, and 5 of 1 gives
     * 100.
     */
    private int percent(long value, long max) {
        if (max <= 0L) {
            return 0;
        }
        return (int) Math.min(100L, Math.round((value * 100.0D) / max));
    }

    /**
     * For example, 93,784,000 ms is 93,784 s, which gives "1d 02h 03m 04s". Days are not padded
     * and may run past two digits.
     */
    private String formatDuration(long ms) {
        long totalSeconds = ms / 1000L;
        long days = totalSeconds / 86400L;
        long hours = (totalSeconds % 86400L) / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        return String.format(Locale.ROOT, "%dd %02dh %02dm %02ds", days, hours, minutes, seconds);
    }

    /**
     * A missing file and a failed read both end with the same full set of defaults, so values
     * parsed before an error are not kept. Boolean.parseBoolean treats anything other than "true"
     * (any case) as false.
     */
    private void loadConfig() {
        File file = new File(plugin.getDataFolder(), CONFIG_FILE_NAME);
        if (!file.exists()) {
            enabled = true;
            commandEnabled = true;
            includePlayerNames = false;
            webhookEnabled = false;
            webhookUrl = "";
            webhookUsername = "StatusAPI";
            webhookThumbnailUrl = "";
            webhookNotifyStartStop = true;
            webhookEmbedMode = "detailed";
            webhookCheckSeconds = 30;
            alertMemoryPercent = 90;
            alertPlayerPercent = 95;
            alertCooldownSeconds = 300;
            alertTpsEnabled = true;
            alertTpsThreshold = 18.0D;
            attackNotificationsEnabled = true;
            attackApiKey = "";
            attackDefaultSource = "BetterBungee";
            return;
        }

        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            // Reads explicitly as UTF-8. Properties.load on a raw stream would use ISO-8859-1 and
            // mangle umlauts or emoji in names and sources.
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                enabled = Boolean.parseBoolean(props.getProperty("networkinfo.enabled", "true"));
                commandEnabled = Boolean.parseBoolean(props.getProperty("networkinfo.command.enabled", "true"));
                includePlayerNames = Boolean.parseBoolean(props.getProperty("networkinfo.include_player_names", "false"));
                webhookEnabled = Boolean.parseBoolean(props.getProperty("networkinfo.webhook.enabled", "false"));
                webhookUrl = props.getProperty("networkinfo.webhook.url", "").trim();
                webhookUsername = props.getProperty("networkinfo.webhook.username", "StatusAPI").trim();
                webhookThumbnailUrl = props.getProperty("networkinfo.webhook.thumbnail_url", "").trim();
                webhookNotifyStartStop = Boolean.parseBoolean(props.getProperty("networkinfo.webhook.notify_start_stop", "true"));
                webhookEmbedMode = props.getProperty("networkinfo.webhook.embed_mode", "detailed").trim();
                // Unparsable numbers fall back to their defaults ("abc" gives 30). No range check
                // happens here; the lower bounds are applied where the values are used.
                webhookCheckSeconds = parseInt(props.getProperty("networkinfo.webhook.check_seconds", "30"), 30);
                alertMemoryPercent = parseInt(props.getProperty("networkinfo.alert.memory_percent", "90"), 90);
                alertPlayerPercent = parseInt(props.getProperty("networkinfo.alert.player_percent", "95"), 95);
                alertCooldownSeconds = parseInt(props.getProperty("networkinfo.alert.cooldown_seconds", "300"), 300);
                alertTpsEnabled = Boolean.parseBoolean(props.getProperty("networkinfo.alert.tps_enabled", "true"));
                alertTpsThreshold = parseDouble(props.getProperty("networkinfo.alert.tps_threshold", "18.0"), 18.0D);
                attackNotificationsEnabled = Boolean.parseBoolean(props.getProperty("networkinfo.attack.enabled", "true"));
                attackApiKey = props.getProperty("networkinfo.attack.api_key", "").trim();
                attackDefaultSource = props.getProperty("networkinfo.attack.source", "BetterBungee").trim();
        } catch (Exception e) {
            plugin.getLogger().warning("[NetworkInfoModule] Fehler beim Laden von network-guard.properties: " + e.getMessage());
            enabled = true;
            commandEnabled = true;
            includePlayerNames = false;
            webhookEnabled = false;
            webhookUrl = "";
            webhookUsername = "StatusAPI";
            webhookThumbnailUrl = "";
                webhookNotifyStartStop = true;
                webhookEmbedMode = "detailed";
                webhookCheckSeconds = 30;
                alertMemoryPercent = 90;
                alertPlayerPercent = 95;
                alertCooldownSeconds = 300;
                alertTpsEnabled = true;
                alertTpsThreshold = 18.0D;
                attackNotificationsEnabled = true;
                attackApiKey = "";
                attackDefaultSource = "BetterBungee";
        }
    }

    /**
     * Copies the bundled file only when no file exists yet, so edited settings are never
     * overwritten.
     */
    private void ensureModuleConfigExists() {
        File target = new File(plugin.getDataFolder(), CONFIG_FILE_NAME);
        if (target.exists()) {
            return;
        }

        // The mkdirs result is ignored. If the folder still cannot be created, opening the output
        // stream throws and the catch below logs it.
        if (!plugin.getDataFolder().exists()) {
            //noinspection ResultOfMethodCallIgnored
            plugin.getDataFolder().mkdirs();
        }

        try (InputStream in = plugin.getResourceAsStream(CONFIG_FILE_NAME); OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                plugin.getLogger().warning("[NetworkInfoModule] Standarddatei " + CONFIG_FILE_NAME + " nicht im JAR gefunden.");
                return;
            }
            byte[] buffer = new byte[4096];
            int read;
            // Copies in 4 KB chunks until read returns -1 at the end of the resource.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[NetworkInfoModule] Konnte " + CONFIG_FILE_NAME + " nicht erstellen: " + e.getMessage());
        }
    }

    /**
     * Takes a fresh snapshot on each run and checks memory, players and TPS independently, so one
     * run can send up to three embeds. Each timestamp is updated before the async post, so a
     * failed delivery still starts that cooldown.
     */
    private void evaluateAndSendAlerts() {
        if (!enabled || !webhookEnabled || webhookUrl == null || webhookUrl.isEmpty()) {
            return;
        }

        long now = System.currentTimeMillis();
        Map<String, Object> snapshot = buildSnapshot();
        // These unchecked casts rely on the map types that buildSnapshot puts under these keys.
        Map<String, Object> memory = (Map<String, Object>) snapshot.get("memory");
        Map<String, Object> players = (Map<String, Object>) snapshot.get("players");

        int memoryPercent = toInt(memory.get("usage_percent"));
        int playerPercent = toInt(players.get("occupancy_percent"));
        double proxyTps = currentProxyTps;

        // A configured threshold below 1 acts as 1. With 91 % used and a threshold of 90, an alert
        // goes out once the cooldown has passed.
        if (memoryPercent >= Math.max(1, alertMemoryPercent) && canSend(lastMemoryAlertAt, now)) {
            lastMemoryAlertAt = now;
            if (isCompactEmbedMode()) {
                sendWebhookEmbed(
                        webhookUrl,
                        "⚠️ Hohe RAM-Auslastung",
                        "Aktuell: **" + memoryPercent + "%**\nVerbrauch: **" + memory.get("used_mb") + " MB / " + memory.get("max_mb") + " MB**\nSchwelle: **" + alertMemoryPercent + "%**",
                        0xF39C12
                );
            } else {
                StringBuilder fields = new StringBuilder();
                appendEmbedField(fields, "RAM-Nutzung", memoryPercent + "%", true);
                appendEmbedField(fields, "Schwelle", alertMemoryPercent + "%", true);
                appendEmbedField(fields, "Verbrauch", memory.get("used_mb") + " MB / " + memory.get("max_mb") + " MB", false);
                sendWebhookEmbed(webhookUrl, "⚠️ Hohe RAM-Auslastung", "Ein Schwellwert wurde überschritten.", 0xF39C12, fields.toString());
            }
        }

        // Occupancy is capped at 100 by percent, so a threshold above 100 can never trigger this
        // alert.
        if (playerPercent >= Math.max(1, alertPlayerPercent) && canSend(lastPlayerAlertAt, now)) {
            lastPlayerAlertAt = now;
            if (isCompactEmbedMode()) {
                sendWebhookEmbed(
                        webhookUrl,
                        "📈 Hohe Spieler-Auslastung",
                        "Auslastung: **" + playerPercent + "%**\nSpieler: **" + players.get("online") + "/" + players.get("max") + "**\nSchwelle: **" + alertPlayerPercent + "%**",
                        0x3498DB
                );
            } else {
                StringBuilder fields = new StringBuilder();
                appendEmbedField(fields, "Auslastung", playerPercent + "%", true);
                appendEmbedField(fields, "Schwelle", alertPlayerPercent + "%", true);
                appendEmbedField(fields, "Spieler", players.get("online") + "/" + players.get("max"), true);
                sendWebhookEmbed(webhookUrl, "📈 Hohe Spieler-Auslastung", "Die Spielerlast ist aktuell sehr hoch.", 0x3498DB, fields.toString());
            }
        }

        // The estimate is never below 0.1 once sampled, so the positive check only excludes odd
        // values. The threshold is clamped to at least 1.0. With 17.96 TPS and a threshold of
        // 18.0, an alert is sent.
        if (alertTpsEnabled && proxyTps > 0.0D && proxyTps < Math.max(1.0D, alertTpsThreshold) && canSend(lastTpsAlertAt, now)) {
            lastTpsAlertAt = now;
            // Locale.ROOT keeps a dot as the decimal separator whatever the server locale is.
            String tpsText = String.format(Locale.ROOT, "%.2f", proxyTps);
            String thresholdText = String.format(Locale.ROOT, "%.2f", Math.max(1.0D, alertTpsThreshold));
            if (isCompactEmbedMode()) {
                sendWebhookEmbed(
                        webhookUrl,
                        "🟥 Niedrige Proxy-TPS",
                        "Aktuell: **" + tpsText + " TPS**\nSchwelle: **" + thresholdText + " TPS**",
                        0xE74C3C
                );
            } else {
                StringBuilder fields = new StringBuilder();
                appendEmbedField(fields, "Proxy TPS", tpsText, true);
                appendEmbedField(fields, "Schwelle", thresholdText, true);
                appendEmbedField(fields, "Check-Intervall", Math.max(10, webhookCheckSeconds) + "s", true);
                sendWebhookEmbed(webhookUrl, "🟥 Niedrige Proxy-TPS", "Die gemessene Proxy-TPS liegt unter der konfigurierten Schwelle.", 0xE74C3C, fields.toString());
            }
        }
    }

    /**
     * The first call only seeds the baseline and resets the estimate to 20. A zero or negative
     * delta, such as after a clock step back, moves the baseline but drops that sample.
     */
    private void sampleProxyTps() {
        long now = System.currentTimeMillis();
        if (lastTpsSampleAtMs <= 0L) {
            lastTpsSampleAtMs = now;
            currentProxyTps = 20.0D;
            return;
        }

        long deltaMs = now - lastTpsSampleAtMs;
        lastTpsSampleAtMs = now;
        if (deltaMs <= 0L) {
            return;
        }

        // A tick 1000 ms after the last one gives 20, a tick after 1250 ms gives 16, and an early
        // tick after 500 ms gives 40, which is clamped to 20. The estimate therefore only falls
        // when ticks arrive late.
        double instantTps = 1000.0D / deltaMs * 20.0D;
        instantTps = Math.max(0.1D, Math.min(20.0D, instantTps));

        // Event-loop gap detection: sample ~= 1s expected; larger gaps easily indicate TPS drops.
        currentProxyTps = (currentProxyTps * 0.7D) + (instantTps * 0.3D);
    }

    private boolean isCompactEmbedMode() {
        // Only "compact", ignoring case and surrounding spaces, selects compact mode. Null, empty
        // or any other text means detailed.
        return "compact".equalsIgnoreCase(webhookEmbedMode == null ? "" : webhookEmbedMode.trim());
    }

    private boolean canSend(long lastSentAt, long now) {
        // The cooldown is at least 10 s: 300 gives 300,000 ms, and 0 or a negative value gives
        // 10,000 ms.
        long cooldownMs = Math.max(10, alertCooldownSeconds) * 1000L;
        return (now - lastSentAt) >= cooldownMs;
    }

    /**
     * Trims the input. Null becomes "", which fails to parse, so null also returns the fallback.
     */
    private int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private double parseDouble(String s, double fallback) {
        try {
            return Double.parseDouble(s == null ? "" : s.trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Numbers are truncated by intValue. Other objects are parsed from their text, and null
     * becomes "null", which fails and returns 0.
     */
    private int toInt(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(o));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * A negative digit count is treated as 0. Math.round returns a long, and dividing that by the
     * factor gives the rounded double back.
     */
    private double roundDouble(double value, int digits) {
        double factor = Math.pow(10.0D, Math.max(0, digits));
        return Math.round(value * factor) / factor;
    }

    /**
     * The shorter overloads always post asynchronously, so their true result only means the
     * request was queued.
     */
    private boolean sendWebhookEmbed(String targetWebhookUrl, String title, String description, int color) {
        return sendWebhookEmbed(targetWebhookUrl, title, description, color, null, true);
    }

    private boolean sendWebhookEmbed(String targetWebhookUrl, String title, String description, int color, String fieldsJson) {
        return sendWebhookEmbed(targetWebhookUrl, title, description, color, fieldsJson, true);
    }

    /**
     * Builds the JSON by string concatenation. Text values go through escapeJson, but fieldsJson
     * is inserted as is and must already be comma-joined field objects like those from
     * appendEmbedField. The fields key is left out when blank, the thumbnail only appears when
     * configured, and the timestamp is ISO-8601 UTC from Instant.toString.
     */
    private boolean sendWebhookEmbed(String targetWebhookUrl, String title, String description, int color, String fieldsJson, boolean async) {
        if (targetWebhookUrl == null || targetWebhookUrl.isEmpty()) {
            return false;
        }

        StringBuilder embed = new StringBuilder();
        embed.append("{\"username\":\"").append(escapeJson(webhookUsername)).append("\",");
        embed.append("\"embeds\":[{");
        embed.append("\"title\":\"").append(escapeJson(title)).append("\",");
        embed.append("\"description\":\"").append(escapeJson(description)).append("\",");
        embed.append("\"color\":").append(color).append(",");
        if (fieldsJson != null && !fieldsJson.trim().isEmpty()) {
            embed.append("\"fields\":[").append(fieldsJson).append("],");
        }
        embed.append("\"footer\":{\"text\":\"StatusPulse • NetworkInfo\"},");
        embed.append("\"timestamp\":\"").append(Instant.now().toString()).append("\"");
        if (webhookThumbnailUrl != null && !webhookThumbnailUrl.isEmpty()) {
            embed.append(",\"thumbnail\":{\"url\":\"").append(escapeJson(webhookThumbnailUrl)).append("\"}");
        }
        embed.append("}]}");

        return postWebhookPayload(targetWebhookUrl, embed.toString(), async);
    }

    /**
     * Differs from sendWebhookEmbed in its footer text, in always writing the fields array (even
     * when empty) and in always posting asynchronously.
     */
    private boolean sendWebhookAttackEmbed(String targetWebhookUrl, String title, String description, int color, String fieldsJson) {
        if (targetWebhookUrl == null || targetWebhookUrl.isEmpty()) {
            return false;
        }

        StringBuilder embed = new StringBuilder();
        embed.append("{\"username\":\"").append(escapeJson(webhookUsername)).append("\",");
        embed.append("\"embeds\":[{");
        embed.append("\"title\":\"").append(escapeJson(title)).append("\",");
        embed.append("\"description\":\"").append(escapeJson(description)).append("\",");
        embed.append("\"color\":").append(color).append(",");
        embed.append("\"fields\":[").append(fieldsJson).append("],");
        embed.append("\"footer\":{\"text\":\"StatusPulse • Network Guard\"},");
        embed.append("\"timestamp\":\"").append(Instant.now().toString()).append("\"");
        if (webhookThumbnailUrl != null && !webhookThumbnailUrl.isEmpty()) {
            embed.append(",\"thumbnail\":{\"url\":\"").append(escapeJson(webhookThumbnailUrl)).append("\"}");
        }
        embed.append("}]}");

        return postWebhookPayload(targetWebhookUrl, embed.toString(), true);
    }

    /**
     * Blank values are skipped completely, so no empty field reaches the embed. The comma is
     * written only when something is already in the buffer, which keeps the list valid for
     * embedding in brackets.
     */
    private void appendEmbedField(StringBuilder out, String name, String value, boolean inline) {
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        if (out.length() > 0) {
            out.append(",");
        }
        out.append("{\"name\":\"")
                .append(escapeJson(name))
                .append("\",")
                .append("\"value\":\"")
                .append(escapeJson(value.trim()))
                .append("\",")
                .append("\"inline\":")
                .append(inline ? "true" : "false")
                .append("}");
    }

    /**
     * When async, it returns true as soon as the task is queued, and a later failure is only
     * logged. When synchronous, it returns the real HTTP outcome.
     */
    private boolean postWebhookPayload(String targetWebhookUrl, String payload, boolean async) {
        if (async) {
            ProxyServer.getInstance().getScheduler().runAsync(plugin, () -> executeWebhookPost(targetWebhookUrl, payload));
            return true;
        } else {
            return executeWebhookPost(targetWebhookUrl, payload);
        }
    }

    /**
     * Any 2xx code counts as success. Other codes log up to the first 1024 bytes of the error
     * body, and exceptions log their message. Content-Length comes from the UTF-8 byte count, not
     * the character count, which matters for emoji and umlauts.
     */
    private boolean executeWebhookPost(String targetWebhookUrl, String payload) {
        HttpURLConnection conn = null;
        try {
            byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
            conn = (HttpURLConnection) new URL(targetWebhookUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(8000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            try (OutputStream os = conn.getOutputStream()) {
                os.write(bytes);
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                plugin.getLogger().warning("[NetworkInfoModule] Discord Webhook HTTP " + code + ": " + readErrorBody(conn));
                return false;
            }
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("[NetworkInfoModule] Discord Webhook Fehler: " + e.getMessage());
            return false;
        } finally {
            if (conn != null) {
                // Disconnects in finally so the connection is released on success, on a non-2xx
                // code and on an exception alike.
                conn.disconnect();
            }
        }
    }

    /**
     * Reads a single chunk of at most 1024 bytes, so a long body is cut off. A multibyte character
     * split at the end decodes as a replacement character. Any error returns an empty string.
     */
    private String readErrorBody(HttpURLConnection conn) {
        if (conn == null) {
            return "";
        }
        try (InputStream errorStream = conn.getErrorStream()) {
            if (errorStream == null) {
                return "";
            }
            byte[] bytes = new byte[1024];
            int read = errorStream.read(bytes);
            if (read <= 0) {
                return "";
            }
            return new String(bytes, 0, read, StandardCharsets.UTF_8).trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Backslashes are escaped first. Otherwise the backslashes added by the later quote and
     * newline replacements would be doubled again. Null returns an empty string.
     */
    private String escapeJson(String s) {
        if (s == null) {
            return "";
        }
        return s
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * Inner class, so it reads the module's live config and builds snapshots through the outer
     * instance. The second constructor argument is the permission node required to run netinfo.
     */
    private class NetInfoCommand extends Command {
        NetInfoCommand() {
            super("netinfo", "statusapi.netinfo");
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            if (!enabled) {
                sender.sendMessage(ChatColor.RED + "NetworkInfoModule ist deaktiviert.");
                return;
            }

            // Each call builds a fresh snapshot and reads the same keys the alert check uses, so
            // any change to the snapshot layout must be matched here.
            Map<String, Object> snapshot = buildSnapshot();
            Map<String, Object> players = (Map<String, Object>) snapshot.get("players");
            Map<String, Object> memory = (Map<String, Object>) snapshot.get("memory");
            Map<String, Object> system = (Map<String, Object>) snapshot.get("system");
            Map<String, Object> ping = (Map<String, Object>) players.get("ping");

            sender.sendMessage(ChatColor.GOLD + "----- StatusAPI NetworkInfo -----");
            sender.sendMessage(ChatColor.YELLOW + "Uptime: " + ChatColor.WHITE + snapshot.get("uptime_human"));
            sender.sendMessage(ChatColor.YELLOW + "Spieler: " + ChatColor.WHITE + players.get("online") + "/" + players.get("max")
                    + ChatColor.GRAY + " (Bedrock: " + players.get("bedrock_online") + ")");
            sender.sendMessage(ChatColor.YELLOW + "Ping: " + ChatColor.WHITE
                    + "avg " + ping.get("avg_ms") + "ms, min " + ping.get("min_ms") + "ms, max " + ping.get("max_ms") + "ms");
            sender.sendMessage(ChatColor.YELLOW + "RAM: " + ChatColor.WHITE + memory.get("used_mb") + "MB / " + memory.get("max_mb") + "MB"
                    + ChatColor.GRAY + " (" + memory.get("usage_percent") + "%)");
            // proxy_tps is the value already rounded to two decimals. The alert threshold is
            // printed as configured, formatted with a dot decimal separator.
            sender.sendMessage(ChatColor.YELLOW + "Proxy TPS: " + ChatColor.WHITE + system.get("proxy_tps")
                + ChatColor.GRAY + " (Alert < " + String.format(Locale.ROOT, "%.2f", alertTpsThreshold) + ")");
            // Counts every registered backend, including servers with no players.
            sender.sendMessage(ChatColor.YELLOW + "Backends: " + ChatColor.WHITE + ((List<?>) snapshot.get("backend_servers")).size());
        }
    }
}
