/*
 * Watches logins on a BungeeCord proxy and, when a joining player's IP address matches that of
 * another online player, disconnects one of the two accounts. onEnable first reads
 * network-guard.properties into the fields, then registers the listener only if the guard is
 * enabled. A match found in onPostLogin goes to handleConflict, which kicks one player, appends a
 * line to the log file and messages staff. It then counts conflicts per IP toward a temporary ban
 * through the AntiBot module and posts a Discord embed from an async task. Bypass is granted only
 * by a true permission node on the player's LuckPerms user, and the per-IP attempt map is the only
 * mutable state shared across login events.
 */
package net.velvator.status.modules.network;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;
import net.velvator.status.module.Module;

/**
 * MultiAccountGuard – Verhindert gleichzeitiges Einloggen mit zwei Accounts.
 *
 * Ablauf:
 *   1. Spieler meldet sich an (PostLoginEvent)
 *   2. IP wird gegen alle bereits online befindlichen Spieler verglichen
 *   3. Bei Konflikt:
 *      &lt;p&gt;
 *      • Beide Accounts werden im Log festgehalten (multiaccountguard.log im Plugin-Ordner)
 *      • Staff werden per Broadcast benachrichtigt
 *      • Optional: Discord-Webhook mit Details (Name, UUID, IP)
 *      • Der jüngere Login wird blockiert (kickExisting=false, Standard)
 *        oder der ältere Login wird getrennt (kickExisting=true)
 *   &lt;/p&gt;
 *
 * Bypass:
 *   - Permission statusapi.multiaccountguard.bypass
 *   - ausschließlich über LuckPerms vergeben
 *
 * Konfiguration: network-guard.properties
 */
public class MultiAccountGuard implements Module, Listener {

    private static final String CONFIG_FILE       = "network-guard.properties";
    private static final String LOG_FILE          = "multiaccountguard.log";
    public  static final String BYPASS_PERM       = "statusapi.multiaccountguard.bypass";
    public  static final String STAFF_PERM        = "statusapi.staff.notify";
    /**
     * The zone is required because an Instant carries none, and formatting it with date fields
     * like yyyy would otherwise throw; timestamps come out in the server's local time.
     */
    private static final DateTimeFormatter LOG_FMT = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    private Plugin plugin;
    private Logger log;
    /**
     * Resolved once in onEnable; both writeLog and banIp append to this same file.
     */
    private File   logFile;

    // ── Konfiguration ─────────────────────────────────────────────────────
    private boolean enabled             = true;
    private boolean checkIp             = true;           // IP-Kollision prüfen
    private boolean kickExisting        = false;          // true = alten Account trennen, false = neuen blockieren
    private String  kickMessage         = "&cDu bist bereits mit einem anderen Account online!\n&7Bitte trenne deinen anderen Account zuerst.";
    private boolean staffNotifyEnabled  = true;
    private String  staffNotifyFormat   = "&8[&cMAG&8] &e{blocked} &7wurde blockiert &8(2. Account von &e{existing}&8) &7| IP: &f{ip}";

    // ── Temp-IP-Bann nach X Versuchen ────────────────────────────────────
    private boolean tempBanEnabled      = true;
    /**
     * Number of conflicts from one IP that triggers the ban; with 3, the first two are only
     * counted and the third bans.
     */
    private int     tempBanMaxAttempts  = 3;
    /**
     * Passed unchanged to the AntiBot module as a duration in seconds and shown in staff messages
     * and the log.
     */
    private int     tempBanDurationSecs = 300;
    // Versuche pro IP (IP → Anzahl)
    private final java.util.Map<String, Integer> attemptsByIp = new java.util.concurrent.ConcurrentHashMap<>();

    // ── Webhook ───────────────────────────────────────────────────────────
    private boolean webhookEnabled      = true;
    /**
     * Replaced by loadConfig from the networkinfo.* keys; an empty URL suppresses the webhook even
     * when webhookEnabled is true.
     */
    private String  webhookUrl          = "";
    private String  webhookUsername     = "StatusAPI";
    private String  webhookThumbnailUrl = "";

    @Override public String getName() { return "MultiAccountGuard"; }

    // ── Lifecycle ─────────────────────────────────────────────────────────

    @Override
    public void onEnable(Plugin plugin) {
        // plugin and log must be set before loadConfig, which uses the data folder and logs its
        // outcome.
        this.plugin  = plugin;
        this.log     = plugin.getLogger();
        this.logFile = new File(plugin.getDataFolder(), LOG_FILE);
        loadConfig();
        // When disabled, the listener is never registered, so no login is checked for the rest of
        // the session.
        if (!enabled) { log.info("[MultiAccountGuard] Deaktiviert."); return; }
        ProxyServer.getInstance().getPluginManager().registerListener(plugin, this);
        log.info("[MultiAccountGuard] Aktiv | IP-Check=" + checkIp
                + " | kickExisting=" + kickExisting
                + " | staffNotify=" + staffNotifyEnabled
                + " | tempBan=" + tempBanEnabled + "(max=" + tempBanMaxAttempts + ", " + tempBanDurationSecs + "s)"
                + " | Webhook=" + (webhookEnabled && !webhookUrl.isEmpty()));
        log.info("[MultiAccountGuard] Bypass NUR via LuckPerms: /lp user <Name> permission set statusapi.multiaccountguard.bypass true");
        log.info("[MultiAccountGuard] Log-Datei: " + logFile.getAbsolutePath());
    }

    /**
     * Nothing to release: the attempt map is kept in memory, and no other resource stays open.
     */
    @Override public void onDisable(Plugin plugin) { }

    // ── Hauptlogik ────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPostLogin(PostLoginEvent event) {
        // Guards the handler in case the listener is registered while enabled is false.
        if (!enabled) return;
        ProxiedPlayer joining = event.getPlayer();
        // A bypassing joiner skips all checks, including IP comparison, logging and attempt
        // counting.
        if (hasBypass(joining)) {
            log.info("[MultiAccountGuard] " + joining.getName() + " hat Bypass (LuckPerms) – übersprungen.");
            return;
        }
        UUID   joiningUuid = joining.getUniqueId();
        String joiningIp   = extractIp(joining.getSocketAddress());
        // Only an InetSocketAddress yields an IP; any other address type returns null and the
        // login passes unchecked.
        if (joiningIp == null) {
            log.warning("[MultiAccountGuard] Konnte IP von " + joining.getName() + " nicht lesen – übersprungen.");
            return;
        }
        log.info("[MultiAccountGuard] Login-Check: " + joining.getName()
                + " | UUID=" + joiningUuid + " | IP=" + joiningIp);

        // Alle bereits online befindlichen Spieler prüfen
        List<ProxiedPlayer> others = new java.util.ArrayList<>();
        // Excluding the joiner's own UUID keeps a player from being matched against themselves.
        for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
            if (!p.getUniqueId().equals(joiningUuid)) others.add(p);
        }

        for (ProxiedPlayer online : others) {
            // Online players with bypass are never a conflict partner, so an account can join
            // beside a bypassing account on the same IP.
            if (hasBypass(online)) continue;
            String onlineIp = extractIp(online.getSocketAddress());
            if (onlineIp == null) continue;

            boolean conflict = false;
            // With checkIp false, conflict stays false for every player and the loop ends with no
            // conflict.
            if (checkIp     && joiningIp.equals(onlineIp)) conflict = true;

            if (conflict) {
                log.warning("[MultiAccountGuard] KONFLIKT: " + joining.getName()
                        + " (" + joiningUuid + ")  <->  "
                        + online.getName() + " (" + online.getUniqueId() + ")"
                        + "  IP=" + joiningIp);
                handleConflict(joining, online, joiningIp);
                // Stops at the first match, so only one conflict is handled per login even if
                // several online accounts share the IP.
                return;
            }
        }
        log.info("[MultiAccountGuard] " + joining.getName() + " – kein Konflikt.");
    }

    private void handleConflict(ProxiedPlayer joining, ProxiedPlayer existing, String ip) {
        // Wer wird getrennt?
        ProxiedPlayer toKick  = kickExisting ? existing  : joining;
        ProxiedPlayer toAllow = kickExisting ? joining   : existing;

        // The configured message has its & color codes translated to section-sign codes before it
        // is sent as the kick reason.
        TextComponent msg = new TextComponent(ChatColor.translateAlternateColorCodes('&', kickMessage));
        toKick.disconnect(msg);

        String blockedName  = toKick .getName();
        UUID   blockedUuid  = toKick .getUniqueId();
        String allowedName  = toAllow.getName();
        UUID   allowedUuid  = toAllow.getUniqueId();

        // Names the kicked side only; the blocked and kept names also go to the file log and the
        // staff message below.
        log.warning("[MultiAccountGuard] " + (kickExisting ? "Bestehender Account " + existing.getName() : "Neuer Account " + joining.getName()) + " " + (kickExisting ? "getrennt." : "blockiert."));

        // Log schreiben
        writeLog(blockedName, blockedUuid, allowedName, allowedUuid, ip);

        // Staff-Benachrichtigung
        if (staffNotifyEnabled) {
            notifyStaff(blockedName, allowedName, ip);
        }

        // IP temporär bannen wenn konfiguriert
        if (tempBanEnabled) {
            // merge is atomic on the ConcurrentHashMap: the first conflict for an IP stores 1, and
            // each later one adds 1 and returns the new total.
            int attempts = attemptsByIp.merge(ip, 1, Integer::sum);
            log.info("[MultiAccountGuard] IP " + ip + " hat " + attempts + "/"
                    + tempBanMaxAttempts + " Versuche.");
            // With a maximum of 3, the third conflict reaches 3, so the entry is removed (the
            // count restarts from 1 after the ban) and banIp runs.
            if (attempts >= tempBanMaxAttempts) {
                attemptsByIp.remove(ip);
                banIp(ip);
            }
        }

        // Webhook asynchron senden
        if (webhookEnabled && webhookUrl != null && !webhookUrl.isEmpty()) {
            // Read on the event thread so the async task gets a fixed value; after a ban the entry
            // is gone, so the default of tempBanMaxAttempts makes the embed show e.g. "3 / 3 → IP
            // gebannt!".
            final int    att = attemptsByIp.getOrDefault(ip, tempBanMaxAttempts);
            // The HTTP call can block for up to 5 s connect plus 8 s read, so it runs off the
            // event thread.
            ProxyServer.getInstance().getScheduler().runAsync(plugin, () ->
                sendWebhook(blockedName, blockedUuid, allowedName, allowedUuid, ip, att));
        }
    }

    // ── Datei-Log ─────────────────────────────────────────────────────────

    private void writeLog(String blockedName, UUID blockedUuid,
                          String allowedName, UUID allowedUuid, String ip) {
        try {
            // Creates the plugin data folder on the first write if it does not exist yet.
            if (!logFile.getParentFile().exists()) logFile.getParentFile().mkdirs();
            String line = String.format(
                    "[%s] KONFLIKT | Geblockt: %s (%s) | Online: %s (%s) | IP: %s%n",
                    LOG_FMT.format(Instant.now()),
                    blockedName, blockedUuid,
                    allowedName, allowedUuid,
                    ip);
            // CREATE plus APPEND keeps earlier lines; %n in the format ends each entry with the
            // platform line separator.
            java.nio.file.Files.write(logFile.toPath(),
                    line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (Exception e) {
            // Write failures are only logged, so staff notification, attempt counting and the
            // webhook still run.
            log.warning("[MultiAccountGuard] Log-Fehler: " + e.getMessage());
        }
    }

    // ── Staff-Benachrichtigung ────────────────────────────────────────────

    private void notifyStaff(String blockedName, String existingName, String ip) {
        // replace substitutes every occurrence of each placeholder; placeholders absent from a
        // custom format are simply left out.
        String raw = staffNotifyFormat
                .replace("{blocked}",  blockedName)
                .replace("{existing}", existingName)
                .replace("{ip}",       ip);
        String formatted = ChatColor.translateAlternateColorCodes('&', raw);
        TextComponent msg = new TextComponent(formatted);
        int notified = 0;
        // Staff are chosen by the proxy's own permission check, unlike bypass, which asks
        // LuckPerms directly.
        for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
            if (p.hasPermission(STAFF_PERM)) {
                p.sendMessage(msg);
                notified++;
            }
        }
        log.info("[MultiAccountGuard] Staff-Benachrichtigung gesendet an " + notified + " Spieler.");
    }

    // ── IP-Bann via StatusAPI AntiBot ────────────────────────────────────

    private void banIp(String ip) {
        try {
            // The StatusAPI plugin is fetched by name and cast; any cast or lookup failure lands
            // in the outer catch and is logged.
            net.velvator.status.StatusAPI statusApi =
                    (net.velvator.status.StatusAPI) ProxyServer.getInstance()
                            .getPluginManager().getPlugin("StatusAPI");
            if (statusApi == null) {
                log.warning("[MultiAccountGuard] StatusAPI nicht gefunden – IP-Bann nicht möglich.");
                return;
            }
            net.velvator.status.modules.antibot.AntiBotModule antiBot =
                    statusApi.getModuleManager().getModule(net.velvator.status.modules.antibot.AntiBotModule.class);
            if (antiBot == null) {
                log.warning("[MultiAccountGuard] AntiBotModule nicht gefunden – IP-Bann nicht möglich.");
                return;
            }
            // The actual blocking is delegated to AntiBotModule; this class keeps no ban list of
            // its own.
            antiBot.blockIpExternal(ip, tempBanDurationSecs);
            log.warning("[MultiAccountGuard] IP " + ip + " für "
                    + tempBanDurationSecs + "s gebannt (zu viele Multi-Account-Versuche).");
            // Staff auch über Temp-Bann informieren
            String banMsg = ChatColor.translateAlternateColorCodes('&',
                    "&8[&cMAG&8] &7IP &f" + ip + " &7wurde für &c" + tempBanDurationSecs
                    + "s &7gebannt &8(zu viele Versuche).");
            for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
                if (p.hasPermission(STAFF_PERM)) p.sendMessage(new TextComponent(banMsg));
            }
            // Datei-Log
            try {
                // A nested try keeps a failed log write from being reported as a ban error after
                // the ban has already been applied.
                String line = String.format("[%s] IP-BANN | IP: %s | Dauer: %ds%n",
                        LOG_FMT.format(Instant.now()), ip, tempBanDurationSecs);
                java.nio.file.Files.write(logFile.toPath(), line.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (Exception ignored) {}
        } catch (Exception e) {
            log.warning("[MultiAccountGuard] IP-Bann Fehler: " + e.getMessage());
        }
    }

    // ── Discord-Webhook ───────────────────────────────────────────────────

    private void sendWebhook(String blockedName, UUID blockedUuid,
                             String allowedName, UUID allowedUuid,
                             String ip, int attempts) {
        // Each field becomes a JSON object, and appendField inserts the separating commas.
        StringBuilder fields = new StringBuilder();
        appendField(fields, "🚫 Geblockter Account", blockedName + "\n`" + blockedUuid + "`", false);
        appendField(fields, "✅ Verbundener Account", allowedName  + "\n`" + allowedUuid + "`", false);
        appendField(fields, "🌐 IP",                 "`" + ip + "`", true);
        appendField(fields, "Aktion",
                kickExisting ? "Alter Account getrennt" : "Neuer Account blockiert", true);
        if (tempBanEnabled) {
            appendField(fields, "⚠️ Versuche",
                    attempts + " / " + tempBanMaxAttempts
                    + (attempts >= tempBanMaxAttempts ? " → IP gebannt!" : ""), true);
        }
        // The JSON is assembled by hand, so every configurable or user-derived string passes
        // through esc; Instant.toString gives an ISO-8601 UTC timestamp.
        String body = "{\"username\":\"" + esc(webhookUsername) + "\","
                + "\"embeds\":[{"
                + "\"title\":\"🔒 Multi-Account erkannt\","
                + "\"description\":\"Ein Spieler hat versucht mit einem zweiten Account beizutreten.\","
                + "\"color\":15158332,"
                + "\"fields\":[" + fields + "],"
                + "\"footer\":{\"text\":\"StatusAPI • MultiAccountGuard\"},"
                + "\"timestamp\":\"" + Instant.now() + "\""
                + (webhookThumbnailUrl == null || webhookThumbnailUrl.isEmpty() ? ""
                   : ",\"thumbnail\":{\"url\":\"" + esc(webhookThumbnailUrl) + "\"}")
                + "}]}";
        java.net.HttpURLConnection conn = null;
        try {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // An invalid URL throws here and is caught below, so a bad webhook setting only
            // produces a warning.
            conn = (java.net.HttpURLConnection) new java.net.URL(webhookUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(8000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The length is the UTF-8 byte count rather than the character count, because the
            // emoji in the field names take several bytes each.
            conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            try (java.io.OutputStream os = conn.getOutputStream()) { os.write(bytes); }
            // Reading the response code completes the request and waits for the reply, bounded by
            // the read timeout set above.
            int code = conn.getResponseCode();
            if (code >= 200 && code < 300)
                log.info("[MultiAccountGuard] Webhook gesendet (HTTP " + code + ")");
            else
                log.warning("[MultiAccountGuard] Webhook HTTP " + code);
        } catch (Exception e) {
            log.warning("[MultiAccountGuard] Webhook-Fehler: " + e.getMessage());
        } finally {
            // Runs on success and failure alike, so the connection is released whether the post
            // worked or not.
            if (conn != null) conn.disconnect();
        }
    }

    private void appendField(StringBuilder sb, String name, String value, boolean inline) {
        // A comma is written only when the builder already holds a field, so the first field has
        // none in front of it.
        if (sb.length() > 0) sb.append(",");
        sb.append("{\"name\":\"").append(esc(name))
          .append("\",\"value\":\"").append(esc(value))
          .append("\",\"inline\":").append(inline).append("}");
    }
    /**
     * Backslashes are escaped first so the backslashes added for quotes and newlines are not
     * doubled; e.g. a"b becomes a\"b, and null becomes an empty string.
     */
    private String esc(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    // ── Permission-Check (nur LuckPerms) ─────────────────────────────────

    private boolean hasBypass(ProxiedPlayer player) {
        try {
            net.luckperms.api.model.user.User user =
                    net.luckperms.api.LuckPermsProvider.get().getUserManager().getUser(player.getUniqueId());
            // A user not loaded in LuckPerms, any LuckPerms error or a proxy without LuckPerms
            // (NoClassDefFoundError) means no bypass, so the check still applies.
            if (user == null) return false;
            // Only the nodes that getNodes returns for this user are examined.
            for (net.luckperms.api.node.Node node : user.getNodes()) {
                // Non-permission nodes are skipped; the bypass node matches case-insensitively and
                // counts only if its value is true, so a node set to false grants nothing.
                if (!(node instanceof net.luckperms.api.node.types.PermissionNode pn)) continue;
                String p = pn.getPermission();
                if (p.equalsIgnoreCase(BYPASS_PERM) && pn.getValue()) return true;
            }
            return false;
        } catch (Exception | NoClassDefFoundError e) {
            log.warning("[MultiAccountGuard] LuckPerms-Check fehlgeschlagen für "
                    + player.getName() + ": " + e.getMessage());
            return false;
        }
    }

    // ── Config ────────────────────────────────────────────────────────────

    private void loadConfig() {
        File file = new File(plugin.getDataFolder(), CONFIG_FILE);
        // Without a config file, the field initializers stay in effect.
        if (!file.exists()) { log.info("[MultiAccountGuard] Config nicht gefunden – Defaults werden verwendet."); return; }
        Properties p = new Properties();
        try (java.io.FileInputStream fis = new java.io.FileInputStream(file);
             java.io.InputStreamReader r = new java.io.InputStreamReader(fis, StandardCharsets.UTF_8)) {
            p.load(r);
            // parseBoolean is true only for "true" in any case, so values like "yes" or "1" turn
            // the option off.
            enabled            = Boolean.parseBoolean(p.getProperty("multiaccountguard.enabled",                    "true"));
            checkIp            = Boolean.parseBoolean(p.getProperty("multiaccountguard.check_ip",                   "true"));
            kickExisting       = Boolean.parseBoolean(p.getProperty("multiaccountguard.kick_existing",              "false"));
            kickMessage        = p.getProperty("multiaccountguard.kick_message",        kickMessage);
            staffNotifyEnabled = Boolean.parseBoolean(p.getProperty("multiaccountguard.staff_notify.enabled",      "true"));
            staffNotifyFormat  = p.getProperty("multiaccountguard.staff_notify.format", staffNotifyFormat);
            tempBanEnabled      = Boolean.parseBoolean(p.getProperty("multiaccountguard.tempban.enabled",      "true"));
            // Non-numeric values fall back to the given default instead of aborting the load.
            tempBanMaxAttempts  = parseInt(p.getProperty("multiaccountguard.tempban.max_attempts",   "3"),   3);
            tempBanDurationSecs = parseInt(p.getProperty("multiaccountguard.tempban.duration_secs",  "300"), 300);
            webhookEnabled      = Boolean.parseBoolean(p.getProperty("multiaccountguard.webhook.enabled", "true"));
            // Webhook-Einstellungen stehen unter den networkinfo.*-Schlüsseln
            webhookUrl          = p.getProperty("networkinfo.webhook.url",           "").trim();
            webhookUsername     = p.getProperty("networkinfo.webhook.username",      "StatusAPI").trim();
            webhookThumbnailUrl = p.getProperty("networkinfo.webhook.thumbnail_url", "").trim();
        } catch (Exception e) {
            // A read error leaves every field at its previous value, since the properties are
            // loaded before any field is assigned.
            log.warning("[MultiAccountGuard] Config-Fehler: " + e.getMessage());
        }
    }

    private int parseInt(String s, int fallback) {
        // Null or blank input gives the fallback; " 5 " is trimmed and parsed as 5.
        try { return Integer.parseInt(s != null ? s.trim() : ""); } catch (Exception ignored) { return fallback; }
    }

    /**
     * Returns the IP in textual form without the port, so two connections from one address compare
     * equal.
     */
    private String extractIp(java.net.SocketAddress addr) {
        if (addr instanceof java.net.InetSocketAddress)
            return ((java.net.InetSocketAddress) addr).getAddress().getHostAddress();
        return null;
    }

    // ── Getter ───────────────────────────────────────────────────────────

    public boolean isEnabled()       { return enabled; }
    /**
     * These getters expose the loaded settings read-only to other code.
     */
    public boolean isCheckIp()       { return checkIp; }
    public boolean isKickExisting()  { return kickExisting; }
}
