package net.velvator.status.modules.broadcast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.velvator.status.module.Module;

/**
 * BroadcastModule (Bungee-seitig)
 *
 * - lädt Konfiguration aus plugin.getDataFolder()/verify.properties
 * - verarbeitet direkte Broadcasts und plant zukünftige Broadcasts
 * - geplante Nachrichten werden in plugin.getDataFolder()/broadcasts.schedules persistiert
 */
public class BroadcastModule implements Module, Listener {

    /**
     * Set in onEnable. Every other method reads it, so none of them may run before onEnable.
     */
    private Plugin plugin;

    // Standardwerte (werden beim onEnable/loadConfig überschrieben)
    private boolean enabled = true;
    /**
     * Empty means no key check at all. Any non-empty value must equal the caller's header exactly
     * and case-sensitively.
     */
    private String requiredApiKey = "";

    // Globales Format (fallback)
    private String format = "%prefix% %message%";

    // Global fallback styling (über verify.properties konfigurierbar)
    private String fallbackPrefix = "[Broadcast]";
    private String fallbackPrefixColor = "&c";
    private String fallbackBracketColor = "&8";
    private String fallbackMessageColor = "&f";

    // Scheduling storage
    private final Map<String, ScheduledBroadcast> scheduledByClientId = new ConcurrentHashMap<>();
    /**
     * Properties file with keys of the form id.field, e.g. "abc.nextRunMillis". loadSchedules
     * splits them at the last dot, so an id may contain dots itself.
     */
    private File schedulesFile;

    // Zeit-Formatierer für lesbare Logs (UTC-basiert)
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");

    /**
     * With the zone pattern "z" and UTC, logged times read the same on any host time zone.
     */
    public BroadcastModule() {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); // Verwende UTC für einheitliche Logs
    }

    @Override
    public String getName() {
        return "BroadcastModule";
    }

    /**
     * The config must be loaded before the enabled check. When disabled, neither the listener nor
     * the tick is set up, so stored schedules are not loaded and never fire.
     */
    @Override
    public void onEnable(Plugin plugin) {
        this.plugin = plugin;

        // Schedules-Datei initialisieren
        schedulesFile = new File(plugin.getDataFolder(), "broadcasts.schedules");

        loadConfig();

        if (!enabled) {
            plugin.getLogger().info("[BroadcastModule] deaktiviert via verify.properties (broadcast.enabled=false)");
            return;
        }

        // Listener registrieren
        try {
            plugin.getProxy().getPluginManager().registerListener(plugin, this);
        } catch (Throwable ignored) {}

        plugin.getLogger().info("[BroadcastModule] aktiviert. Format: " + this.format);

        // Schedules laden und Scheduler starten (Sekunden-Tick)
        loadSchedules();
        // First tick after 1 s, then every 1 s, so a due entry fires up to about a second late.
        plugin.getProxy().getScheduler().schedule(plugin, this::processScheduled, 1L, 1L, TimeUnit.SECONDS);
    }

    @Override
    public void onDisable(Plugin plugin) {
        plugin.getLogger().info("[BroadcastModule] deaktiviert.");
        // Saved before clearing, so the file keeps what was pending. Clearing keeps a later
        // loadSchedules, which merges with putAll, from adding onto stale entries. A module
        // disabled at enable never loaded the file, so it leaves the file as it is.
        if (enabled) saveSchedules();
        scheduledByClientId.clear();
    }

    // ------------------ Konfiguration ------------------

    /**
     * Lädt Konfig aus plugin.getDataFolder()/verify.properties
     *
     * Erwartete Keys (Beispiel):
     * broadcast.enabled=true
     * broadcast.api_key=YOUR_API_KEY
     * broadcast.format=%prefix% §8» §f%message%
     * broadcast.prefix=[BC]      # fallback prefix if caller doesn't provide
     * broadcast.prefix-color=&c  # fallback prefix color (&-codes supported)
     * broadcast.bracket-color=&8 # fallback bracket color
     * broadcast.message-color=&f # fallback message color
     */
    private void loadConfig() {
        File file = new File(plugin.getDataFolder(), "verify.properties");
        // A missing file resets every setting to the built-in defaults. An IOException below
        // instead keeps whatever values were loaded before.
        if (!file.exists()) {
            // Standardwerte setzen
            this.enabled = true;
            this.requiredApiKey = "";
            this.format = "%prefix% %message%";
            this.fallbackPrefix = "[Broadcast]";
            this.fallbackPrefixColor = "&c";
            this.fallbackBracketColor = "&8";
            this.fallbackMessageColor = "&f";
            return;
        }

        try (InputStream in = new FileInputStream(file)) {
            Properties props = new Properties();
            // Read as UTF-8 so § codes can be written literally in the file.
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));

            // Any value other than "true" (case-insensitive) disables the module.
            this.enabled = Boolean.parseBoolean(props.getProperty("broadcast.enabled", "true"));
            this.requiredApiKey = props.getProperty("broadcast.api_key", "").trim();

            this.format = props.getProperty("broadcast.format", this.format).trim();
            // A blank format would print nothing, so it falls back to the default.
            if (this.format.isEmpty()) this.format = "%prefix% %message%";

            this.fallbackPrefix = props.getProperty("broadcast.prefix", this.fallbackPrefix).trim();
            this.fallbackPrefixColor = props.getProperty("broadcast.prefix-color", this.fallbackPrefixColor).trim();
            this.fallbackBracketColor = props.getProperty("broadcast.bracket-color", this.fallbackBracketColor).trim();
            this.fallbackMessageColor = props.getProperty("broadcast.message-color", this.fallbackMessageColor).trim();

        } catch (IOException e) {
            plugin.getLogger().warning("[BroadcastModule] Fehler beim Laden von verify.properties: " + e.getMessage());
        }
    }

    // ------------------ API (direkter Broadcast) ------------------

    /**
     * API: sofortiger Broadcast; erlaubt vom Caller modifizierte Prefix- und Farb-Parameter.
     * type: optional (z.B. "site" / "global" / ...)
     */
    public boolean handleBroadcast(String sourceName, String message, String type,
                                   String apiKeyHeader, String prefix, String prefixColor,
                                   String bracketColor, String messageColor) {
        // Reloaded on every call so edits to verify.properties apply without a restart.
        // processScheduled calls this too, so each due entry rereads the file.
        loadConfig(); // achten, dass die Konfiguration aktuell ist

        if (!enabled) {
            plugin.getLogger().info("[BroadcastModule] Broadcast abgelehnt: Modul ist deaktiviert.");
            return false;
        }

        // Wenn API-Key gesetzt ist, prüfen
        if (requiredApiKey != null && !requiredApiKey.isEmpty()) {
            if (apiKeyHeader == null || !requiredApiKey.equals(apiKeyHeader)) {
                plugin.getLogger().warning("[BroadcastModule] Broadcast abgelehnt: API-Key fehlt oder inkorrekt.");
                return false;
            }
        }

        // Normalize inputs (ersetze null => leerer String)
        if (message == null) message = "";
        // An empty source becomes "System", but an empty type string is kept as is.
        if (sourceName == null || sourceName.isEmpty()) sourceName = "System";
        if (type == null) type = "global";

        // Verwende caller-provided parameter, sonst fallback
        String usedPrefix = (prefix != null && !prefix.trim().isEmpty()) ? prefix.trim() : this.fallbackPrefix;
        // Null or blank caller values fall back to the configured defaults, so a caller can
        // override single parts of the styling.
        String usedPrefixColor = (prefixColor != null && !prefixColor.trim().isEmpty()) ? prefixColor.trim() : this.fallbackPrefixColor;
        String usedBracketColor = (bracketColor != null && !bracketColor.trim().isEmpty()) ? bracketColor.trim() : this.fallbackBracketColor;
        String usedMessageColor = (messageColor != null && !messageColor.trim().isEmpty()) ? messageColor.trim() : this.fallbackMessageColor;

        // Values containing & become § codes, e.g. "&c" becomes "§c". Values without & pass
        // through unchanged.
        String prefixColorCode = normalizeColorCode(usedPrefixColor);
        String bracketColorCode = normalizeColorCode(usedBracketColor);
        String messageColorCode = normalizeColorCode(usedMessageColor);

        // Example: prefix "[BC]", prefix color "&c", bracket color "&8" gives "§8[§cBC§8]§r". One
        // outer bracket pair is stripped first so brackets are not doubled. The else branch runs
        // only when the configured bracket-color is empty and the caller gives none.
        String finalPrefix;
        // Wenn bracket-color feste wird (nicht leer), zeichnet man Klammern außenrum und die Farbe der Klammern bleibt das bracket-farbe.
        if (!bracketColorCode.isEmpty()) {
            // Entferne ggf. vorhandene Klammern in usedPrefix (damit doppelte Klammern vermieden werden)
            String textContent = usedPrefix;
            if (textContent.startsWith("[")) textContent = textContent.substring(1);
            if (textContent.endsWith("]")) textContent = textContent.substring(0, textContent.length() - 1);

            finalPrefix = bracketColorCode + "[" + prefixColorCode + textContent + bracketColorCode + "]" + ChatColor.RESET;
        } else {
            // Keine bracket-color gesetzt -> einfach prefix in die prefix-color
            finalPrefix = prefixColorCode + usedPrefix + ChatColor.RESET;
        }

        // Farbig formatierte Nachricht (für %messageColored% Nutzung)
        String coloredMessage = (messageColorCode.isEmpty() ? "" : messageColorCode) + message;
        // (Kein RESET direkt nach messageColor.)

        // Platzhalter im globalen Format ersetzen
        // Support both %prefix% (colored prefix) and explicit %prefixColored% / %messageColored%
        String out = this.format;
        out = out.replace("%name%", sourceName);
        out = out.replace("%prefix%", finalPrefix); // colored prefix
        out = out.replace("%prefixColored%", finalPrefix); // explicit alias
        // RAW message (kein color injection) — enthält weder den Prefix noch color letters
        out = out.replace("%message%", message);
        // COLORED message: wenn vom Core/Caller übergeben -> genau die bereitgestellte messageColor onto message
        out = out.replace("%messageColored%", coloredMessage);
        out = out.replace("%type%", type);

        // Wenn das Format keine der message/prefix-Detektoren enthält, hänge Prefix + Colored Message an (safe default)
        if (!format.contains("%prefixColored%") && !format.contains("%messageColored%") && !format.contains("%prefix%") && !format.contains("%message%")) {
            out = finalPrefix + " " + coloredMessage;
        }

        // Senden an alle Spieler
        TextComponent tc = new TextComponent(out);
        int sent = 0;
        // The same component goes to every player. A player whose sendMessage throws is skipped
        // and not counted, and the loop goes on.
        for (ProxiedPlayer p : plugin.getProxy().getPlayers()) {
            try {
                p.sendMessage(tc);
                sent++;
            } catch (Throwable ignored) {
            }
        }

        // Kurzes Log für Broadcasts
        plugin.getLogger().info("[BroadcastModule] Broadcast gesendet (Empfänger=" + sent + "): " + message);
        // Returns true even when nobody is online (sent = 0).
        return true;
    }

    // SimpleDateFormat ist nicht thread-safe: API-Aufrufe und der Scheduler-Tick formatieren nacheinander.
    private String formatTime(long millis) {
        synchronized (dateFormat) {
            return dateFormat.format(new Date(millis));
        }
    }

    // Helper: normalisiert Farbcode-Strings (akzeptiert & und § formate)
    private String normalizeColorCode(String code) {
        // Null or blank yields "", which handleBroadcast treats as no color.
        if (code == null) return "";
        code = code.trim();
        if (code.isEmpty()) return "";
        // If user supplied used & codes -> convert to section symbol
        if (code.contains("&")) {
            return ChatColor.translateAlternateColorCodes('&', code);
        }
        // else assume caller provided already the ACTUAL section code or plain character(s)
        return code;
    }

    // ------------------ Scheduling (erweitert) ------------------

    /**
     * Persistiert aktuelle geplante Broadcasts in die schedulesFile (Java Properties)
     */
    private void saveSchedules() {
        Properties props = new Properties();

        for (Map.Entry<String, ScheduledBroadcast> entry : scheduledByClientId.entrySet()) {
            String id = entry.getKey(); // AKTUELLE ID (Wichtig)
            ScheduledBroadcast sb = entry.getValue();
            // Keys are id.field, e.g. "abc.message". loadSchedules splits them at the last dot.
            props.setProperty(id + ".nextRunMillis", String.valueOf(sb.nextRunMillis));
            props.setProperty(id + ".sourceName", sb.sourceName);
            props.setProperty(id + ".message", sb.message);
            props.setProperty(id + ".type", sb.type);
            props.setProperty(id + ".prefix", sb.prefix);
            props.setProperty(id + ".prefixColor", sb.prefixColor);
            props.setProperty(id + ".bracketColor", sb.bracketColor);
            props.setProperty(id + ".messageColor", sb.messageColor);
            props.setProperty(id + ".recur", sb.recur);
        }

        try (OutputStream out = new FileOutputStream(schedulesFile)) {
            props.store(out, "PulseCast Scheduled Broadcasts");
        } catch (IOException e) {
            plugin.getLogger().severe("[BroadcastModule] Konnte Schedules nicht speichern: " + e.getMessage());
        }
    }

    /**
     * Lädt persistierte Schedules aus der Datei und setzt sie in scheduledByClientId
     */
    private void loadSchedules() {
        // A missing file is not an error, and the map is left as it is.
        if (!schedulesFile.exists()) {
            plugin.getLogger().info("[BroadcastModule] Keine bestehenden Schedules gefunden (Neustart).");
            return;
        }

        Properties props = new Properties();
        try (InputStream in = new FileInputStream(schedulesFile)) {
            props.load(in);
        } catch (IOException e) {
            plugin.getLogger().severe("[BroadcastModule] Konnte Schedules nicht laden: " + e.getMessage());
            // On a read failure nothing is restored.
            return;
        }

        Map<String, ScheduledBroadcast> loaded = new HashMap<>();
        // Wir nutzen einen temporären Filter, um alle ScheduledBroadcast-Felder zu trennen
        for (String key : props.stringPropertyNames()) {
            if (!key.contains(".")) continue;
            String[] parts = key.split("\\.(?=[^.]*$)");
            // The key is split at its last dot only, as field names have none; the id before it
            // may contain dots.
            if (parts.length != 2) continue;

            String id = parts[0];
            String field = parts[1];
            String value = props.getProperty(key);

            ScheduledBroadcast sb = loaded.get(id);
            if (sb == null) {
                // Erstelle ein leeres Objekt, das dann mit den Werten gefüllt wird
                sb = new ScheduledBroadcast(id, 0, "", "", "", "", "", "", "", "");
                loaded.put(id, sb);
            }

            // Unknown field names are ignored.
            switch (field) {
                case "nextRunMillis":
                    try { sb.nextRunMillis = Long.parseLong(value); } catch (NumberFormatException ignored) {}
                    break;
                case "sourceName":
                    sb.sourceName = value;
                    break;
                case "message":
                    sb.message = value;
                    break;
                case "type":
                    sb.type = value;
                    break;
                case "prefix":
                    sb.prefix = value;
                    break;
                case "prefixColor":
                    sb.prefixColor = value;
                    break;
                case "bracketColor":
                    sb.bracketColor = value;
                    break;
                case "messageColor":
                    sb.messageColor = value;
                    break;
                case "recur":
                    sb.recur = value;
                    break;
            }
        }

        // Gefilterte Einträge in den Haupt-Storage übernehmen
        scheduledByClientId.putAll(loaded);

        // putAll overwrites any in-memory entry that has the same id.
        plugin.getLogger().info("[BroadcastModule] " + loaded.size() + " geplante Broadcasts aus Datei wiederhergestellt.");
    }


    /**
     * Planung einer Nachricht.
     *
     * @param timestampMillis Zeitpunkt in epoch millis
     * @param sourceName      Name des Absenders (z.B. "Website" oder Spielname)
     * @param message         Nachricht
     * @param type            z.B. "site" oder "global"
     * @param apiKeyHeader    optionaler API-Key
     * @param prefix          optionaler custom prefix
     * @param prefixColor     &-codes like "&c" oder "§c"
     * @param bracketColor    &-codes
     * @param messageColor    &-codes
     * @param recur           "none" | "hourly" | "daily" | "weekly"
     * @param clientScheduleId Optionaler Client-Provided-Key (für Anpassung/Up- oder Cancel)
     */
    public boolean scheduleBroadcast(long timestampMillis, String sourceName, String message,
                                     String type, String apiKeyHeader, String prefix,
                                     String prefixColor, String bracketColor, String messageColor,
                                     String recur, String clientScheduleId) {
        // Same config, enabled and key checks as handleBroadcast, so a rejected request is never
        // stored.
        loadConfig();

        if (!enabled) {
            plugin.getLogger().info("[BroadcastModule] schedule abgelehnt: Modul deaktiviert.");
            return false;
        }

        if (requiredApiKey != null && !requiredApiKey.isEmpty()) {
            if (apiKeyHeader == null || !requiredApiKey.equals(apiKeyHeader)) {
                plugin.getLogger().warning("[BroadcastModule] schedule abgelehnt: API-Key fehlt oder inkorrekt.");
                return false;
            }
        }

        if (message == null) message = "";
        if (sourceName == null || sourceName.isEmpty()) sourceName = "System";
        if (type == null) type = "global";
        // Other recur values are kept as given and only checked when the entry fires.
        if (recur == null) recur = "none";
        // Null prefix and colours are stored blank, so saveSchedules can write them; blank falls back to the config.
        if (prefix == null) prefix = "";
        if (prefixColor == null) prefixColor = "";
        if (bracketColor == null) bracketColor = "";
        if (messageColor == null) messageColor = "";

        // Schlüssel-Logik: Client-ID oder neue UUID
        String id = (clientScheduleId != null && !clientScheduleId.trim().isEmpty()) ? clientScheduleId.trim() : UUID.randomUUID().toString();

        // Logging: Zeige geplante Zeit für Debugging
        long now = System.currentTimeMillis();
        String scheduledTimeStr = formatTime(timestampMillis);
        plugin.getLogger().info("[BroadcastModule] Neue geplante Nachricht registriert: " + id + " @ " + scheduledTimeStr);

        // Wenn Zeitpunkt in der Vergangenheit, sende sofort und nicht eintragen
        if (timestampMillis <= now) {
            // Past or current timestamps are sent right away and never stored, so a recurring
            // request with a past start runs only once. The result is that of handleBroadcast.
            plugin.getLogger().warning("[BroadcastModule] Geplante Zeit liegt in der Vergangenheit -> sende sofort!");
            // Direkt senden
            return handleBroadcast(sourceName, message, type, apiKeyHeader, prefix, prefixColor, bracketColor, messageColor);
        }

        // An existing entry with the same id is replaced, including its next run time.
        ScheduledBroadcast sb = new ScheduledBroadcast(id, timestampMillis, sourceName, message, type,
                prefix, prefixColor, bracketColor, messageColor, recur);

        // ÜBERSCHREIBT, wenn die Client-ID bereits existiert (Update-Logik)
        scheduledByClientId.put(id, sb);

        // Saved on every change so a pending entry survives a restart.
        saveSchedules(); // Persistieren, kritisch für Neustart
        return true;
    }

    /**
     * Bricht einen bereits geplanten Broadcast ab.
     * @param clientScheduleId Die ID, die vom Client übergeben wurde.
     * @return true, wenn ein geplanter Eintrag gefunden und gelöscht wurde, oder false, wenn er nicht gefunden wurde.
     */
    public boolean cancelScheduled(String clientScheduleId) {
        // Blank ids never match, because scheduleBroadcast never stores one.
        if (clientScheduleId == null || clientScheduleId.trim().isEmpty()) {
            return false;
        }

        // The file is rewritten only when something was actually removed.
        ScheduledBroadcast removed = scheduledByClientId.remove(clientScheduleId);
        if (removed != null) {
            plugin.getLogger().info("[BroadcastModule] Geplante Nachricht abgebrochen: id=" + clientScheduleId);
            saveSchedules(); // WICHTIG: Persistiere die Löschung
            return true;
        }
        return false;
    }

    /**
     * Wird auf dem Scheduler ausgeführt (1/Sekunde). Prüft fällige Schedules,
     * sendet sie, setzt nächsten Lauf bei "recur" oder löscht Einmal-Schedules.
     */
    private void processScheduled() {
        // ConcurrentHashMap iteration tolerates scheduleBroadcast and cancelScheduled calls from
        // other threads without ConcurrentModificationException.
        if (scheduledByClientId.isEmpty()) return; // Sofort aussteigen, wenn leer.

        long now = System.currentTimeMillis();
        // Sammle Keys, die entfernt werden sollen
        List<String> toRemove = new ArrayList<>();
        boolean changed = false;

        for (Map.Entry<String, ScheduledBroadcast> entry : scheduledByClientId.entrySet()) {
            ScheduledBroadcast sb = entry.getValue();
            // The entry is advanced or removed whether or not handleBroadcast succeeds, e.g. when
            // the module was disabled in the file meanwhile.
            if (sb.nextRunMillis <= now) {
                // Geplanter Zeitpunkt ist erreicht/überschritten -> Versuch, zu senden

                String timeStr = formatTime(sb.nextRunMillis);
                plugin.getLogger().info("[BroadcastModule] ⏰ Sende geplante Nachricht (ID: " + entry.getKey() + ", Zeit: " + timeStr + ")");

                // 1. Sende den Broadcast (interner Aufruf nutzt den konfigurierten API-Key)
                // Wir rufen die Haupt-Methode auf, die das Senden an Spieler steuert.
                handleBroadcast(sb.sourceName, sb.message, sb.type, requiredApiKey,
                        sb.prefix, sb.prefixColor, sb.bracketColor, sb.messageColor);

                // 2. Definiere den nächsten Schritt
                if (!"none".equalsIgnoreCase(sb.recur)) {
                    // The next run counts from the previous due time, not from now, so the slot
                    // does not drift by the tick delay. After downtime an overdue entry moves one
                    // interval per tick. For example, an hourly entry 2.5 hours overdue fires on
                    // three consecutive ticks.
                    long next = computeNextMillis(sb.nextRunMillis, sb.recur);
                    // -1 means an unrecognised recur value. Such an entry fires once and is
                    // dropped.
                    if (next > 0L) {
                        sb.nextRunMillis = next; // SETZE DEN NÄCHSTEN TERMIN!

                        String nextTimeStr = formatTime(next);
                        plugin.getLogger().info("[BroadcastModule] Nächste Wiederholung (" + sb.recur + "): " + nextTimeStr);

                        changed = true;
                    } else {
                        // Unbekanntes Wiederholungsintervall -> löschen
                        toRemove.add(entry.getKey());
                        changed = true;
                    }
                } else {
                    // Einmaliger Termin -> löschen
                    toRemove.add(entry.getKey());
                    changed = true;
                }
            }
        }

        // Entferne fällige/fehlerhafte Einträge UND persistiere die Änderung
        if (changed || !toRemove.isEmpty()) {
            // Removals happen after the loop. One save per tick covers both advanced and removed
            // entries.
            for (String k : toRemove) {
                scheduledByClientId.remove(k);
                plugin.getLogger().info("[BroadcastModule] Schedule entfernt: " + k);
            }
            saveSchedules(); // Wichtig: Persistiere das Löschen von einmaligen ODER fehlerhaften Terminen
        }
    }

    /**
     * Berechnet das nächste Millis-Datum nach currentMillis entsprechend recur.
     */
    private long computeNextMillis(long currentMillis, String recur) {
        // Case-insensitive via Locale.ROOT. Fixed offsets are used: hourly adds 3,600,000 ms,
        // daily 86,400,000, weekly 604,800,000. Local daylight-saving shifts are therefore not
        // followed.
        switch (recur.toLowerCase(Locale.ROOT)) {
            case "hourly":
                return currentMillis + TimeUnit.HOURS.toMillis(1L);
            case "daily":
                return currentMillis + TimeUnit.DAYS.toMillis(1L);
            case "weekly":
                return currentMillis + TimeUnit.DAYS.toMillis(7L);
            default:
                return -1L;
        }
    }

    // ------------------ geplanter Broadcast Datenklasse ------------------

    private static class ScheduledBroadcast {
        /**
         * Mutable holder. processScheduled updates nextRunMillis in place, and saveSchedules
         * writes each field under its own key.
         */
        final String clientId;
        long nextRunMillis;
        String sourceName;
        String message;
        String type;
        String prefix;
        String prefixColor;
        String bracketColor;
        String messageColor;
        String recur;

        ScheduledBroadcast(String clientId, long nextRunMillis, String sourceName, String message,
                           String type, String prefix, String prefixColor, String bracketColor,
                           String messageColor, String recur) {
            this.clientId = clientId;
            this.nextRunMillis = nextRunMillis;
            this.sourceName = sourceName;
            this.message = message;
            this.type = type;
            this.prefix = prefix;
            this.prefixColor = prefixColor;
            this.bracketColor = bracketColor;
            this.messageColor = messageColor;
            // Null recur becomes "none", which marks a one-off entry.
            this.recur = (recur == null) ? "none" : recur;
        }
    }
}
