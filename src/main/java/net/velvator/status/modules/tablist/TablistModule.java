/*
 * Replaces each player's tab list on a BungeeCord proxy with a grid of fake player entries, 20
 * rows per column, and sets a header and footer built from configurable text lines with
 * placeholders and color markup. loadConfig fills the shared fields from a properties file.
 * onEnable then sizes the grid and looks up the packet-sending method by reflection. A repeating
 * task and the login, switch and disconnect handlers call updateAll or updateTablist, which fill
 * slot texts, skins and pings in buildItems, send them with sendSlots and then unlist real players
 * in hideRealPlayers. Grid size, fake UUIDs and the skin cache are shared by all viewers, so a
 * grid change must first remove the old fake slots from every client.
 */
package net.velvator.status.modules.tablist;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.protocol.packet.PlayerListItem;
import net.md_5.bungee.protocol.packet.PlayerListItemUpdate;
import net.velvator.status.StatusAPI;

/**
 * Tablist-Modul: ersetzt die Tablist durch ein Raster aus Fake-Slots
 * (Spalten à 20 Zeilen) mit Header, Footer, Server-Spalten und Spieler-Einträgen.
 */
public class TablistModule implements net.velvator.status.module.Module, Listener {

    /**
     * Name of the properties file inside the plugin data folder; ensureConfigExists writes a
     * default copy there and loadConfig reads it back.
     */
    private static final String CONFIG_FILE = "tablist.properties";

    // ── Skin-Daten für leere Slots ───────────────────────────────────────────
    private static final net.md_5.bungee.protocol.data.Property[] EMPTY_SKIN =
            new net.md_5.bungee.protocol.data.Property[]{
                    new net.md_5.bungee.protocol.data.Property(
                            "textures",

                            "ewogICJ0aW1lc3RhbXAiIDogMTY0NDcwNTExNjQ2OCwKICAicHJvZmlsZUlkIiA6ICJmZDQ3Y2I4YjgzNjQ0YmY3YWIyYmUxODZkYjI1ZmMwZCIsCiAgInByb2ZpbGVOYW1lIiA6ICJDVUNGTDEyIiwKICAic2lnbmF0dXJlUmVxdWlyZWQiIDogdHJ1ZSwKICAidGV4dHVyZXMiIDogewogICAgIlNLSU4iIDogewogICAgICAidXJsIiA6ICJodHRwOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlL2ZmOWJiOWU1NjEyNWM4MjI3Yjk0YmJkYTlmNmUwZjg2MjkzMWMyMjkyNTViYThmMTIwNWQxM2M0NGMxYmI1NjEiCiAgICB9CiAgfQp9",
                            "D24yzbg+aBETxe5e+acQR8xJwBkhf8+CdkNYi1ufu3NgXk6YK67dIij8o3QtMx/y3rR6xupRq7bKHUGGgkw+joCC/mtG6yDdLbD32s//VAhA+VVDbIQq/CJrJ8oYarerElTjOF08zxQCw8n97cfI10gkoZvdTDouRfTfQYIIo6vvG9kTGyAJv7mIriTvxE/nwP3m6WlwRmtKWOqDhiMRNoWwo9btCp5JTZR9HVFaZdsNQvh6gUmjBqHoKtr/xWOVveEhQ5mc8WZh0dAiiC3Astfr0VIx7HW1+xNu+Z7xvRMgbZ+SbKuRwotW2KHCN+BDymTbiQ3GBljjXDjwFao0sBHQ24DjafWQcuEEWNsDnhDHtmG3tKdvGQbZ1bYhh97EjRYKXG+eZKMrFGG4jr9oCg0JD3JMBc88Z0mJWyKzPF9B+klFocmrFBF/UgkQnzkNShfkpC6RjUfCymrnAFAoV6XBcznbKQzyKKAMeNE3LPFZ3iS2Tygbrqo2Sjmq9zGpjva04RxWHJ1oeKzROQkge0z96AOO7ChTFTXqnNnAjdkfW2TjK7pSIwS0vMGsUgm1C/amzMpZdJuI0FXFEzz1jhFi5cdwHXSQY1gVpa4VTLNQvu1xgcnbOVJaV0Ty+AebI2s6CLt6OcpI3QKY+KPlITuwj5HydMiQvfYldhiHPjc=")
            };

    // ── Grid (berechnet in onEnable) ──────────────────────────────────────────
    private static final int ROWS              = 20; // Slots pro Spalte (fix)
    /**
     * Row count per column. It is only ever set to ROWS, and every slot index is computed as
     * column × rows + row, so a slot's column is index / 20 and its row is index % 20.
     */
    private int              rows              = ROWS;
    /**
     * Column count, recomputed by initGridSize and recalculateGrid as the configured
     * tablist.columns or, when that is 0 or less, the larger of 6 and the number of visible
     * servers.
     */
    private int              columns           = 6;
    /**
     * Slot count, kept equal to rows × columns; fakeUuids and the per-slot arrays in buildItems
     * all have this length, so it must only change together with a call to initUuids.
     */
    private int              total             = 120; // = ROWS × columns
    private int              tabSizeMax        = 0;
    /**
     * Value of tablist.tab_size, 0 when missing or not a number; in onEnable's fallback it decides
     * the column count as tab_size / 20.
     */
    private int              configuredTabSize = 0;
    /**
     * Value of tablist.columns; a positive value fixes the column count however many servers
     * exist, e.g. 4 gives 80 slots, and with 10 servers only the first 4 in the server order get a
     * column in compact layout.
     */
    private int              configuredColumns = 0;

    /**
     * One UUID per slot, rebuilt by initUuids whenever total changes; removeFakeSlots sends
     * exactly this array, so the old entries must be removed from clients before it is replaced.
     */
    private UUID[]                            fakeUuids;
    /**
     * Skin properties per player UUID, written at login, on server switch and in updateAll for
     * players not yet cached, read when a player's slot is built, and dropped on disconnect;
     * concurrent because event handlers and scheduler tasks both touch it.
     */
    private final ConcurrentHashMap<UUID, net.md_5.bungee.protocol.data.Property[]> skinCache = new ConcurrentHashMap<>();
    /**
     * Lowercased server name mapped to the raw symbol text of a tablist.symbol.* key; color codes
     * are applied only when getServerSymbol reads it.
     */
    private final Map<String, String>         serverSymbols  = new LinkedHashMap<>();
    /**
     * Only the value "none" turns the server-name row off in server display mode, so "full",
     * "small" and any other value all put the server name into row 0 of each server column.
     */
    private String  columnHeaderMode = "none";  // full | none | small
    /**
     * "custom" in any case lists all players in one rank-sorted block across the grid; any other
     * value gives one column per server.
     */
    private String  playerDisplayMode = "server"; // server | custom
    /**
     * False from tablist.enabled makes onEnable return before any listener or task is registered,
     * and each event handler checks it again.
     */
    private boolean                           enabled        = true;
    /**
     * Seconds between full updates; values below 1 are raised to 1 when the repeating task is
     * scheduled.
     */
    private int     updateInterval = 5;
    /**
     * "compact" builds header and footer from the compact lines and leaves column 0 for players;
     * any other value uses the three classic lines and fills column 0 with info entries.
     */
    private String  layoutMode     = "compact";

    // ── Classic Layout ────────────────────────────────────────────────────────
    private String headerLine1 = "&8&m" + rep('\u2501', 53);
    /**
     * Classic layout text. Each line passes through c() and the three are joined with line breaks,
     * without placeholder replacement; loadConfig replaces a line only when its key is present.
     */
    private String headerLine2 = "                    &6&lSample Realm";
    private String headerLine3 = "&8&m" + rep('\u2501', 53);
    private String footerLine1 = "&8&m" + rep('\u2501', 53);
    private String footerLine2 = " &7Discord: &ediscord.sample-realm.example  &8|  &7Shop: &esample-realm.example/shop";
    private String footerLine3 = "&8&m" + rep('\u2501', 53);

    // ── Compact Layout ────────────────────────────────────────────────────────
    private String compactHeader1   = "&6&lSample Realm &8\u2022 &2Hallo, &a%player%&7! &6Sch\u00f6n dass du da bist!";
    private String compactHeader2   = "";
    private String compactHeader3   = "";
    /**
     * Spacer flags decide what an empty compact line does: false drops it, true keeps it as a
     * blank line in the header or footer.
     */
    private boolean compactHeader1Spacer = false;
    private boolean compactHeader2Spacer = false;
    private boolean compactHeader3Spacer = false;
    private String compactHeader4   = "";   // leer → übersprungen
    private boolean compactHeader4Spacer = false;
    private String compactFooter1   = "";
    private String compactFooter2   = "&7Zeit: &f%time%  &8|  &7Spieler: &f%online%  &8|  &7Ping: &f%ping%ms";
    private String compactFooter3   = "&7Kontostand: &a$%balance%  &8|  &7Server: &f%server%  &8|  &7Welt: &f%world%";
    private String compactFooter4   = "";   // leer → übersprungen
    private String compactFooter5   = "";
    private String compactFooter6   = "";
    private boolean compactFooter1Spacer = false;
    private boolean compactFooter2Spacer = false;
    private boolean compactFooter3Spacer = false;
    private boolean compactFooter4Spacer = false;
    private boolean compactFooter5Spacer = false;
    private boolean compactFooter6Spacer = false;
    /**
     * Color prefix placed before each server name, both in the header row of a server column and
     * in the footer server list.
     */
    private String  colorSrvHeader = "&6&l";
    private boolean showFooterServerList = true;
    /**
     * SimpleDateFormat pattern; with this default, 14:05:09 formats as "14:05:09 / 2:05 PM" in an
     * English locale.
     */
    private String  timeFormat     = "HH:mm:ss / h:mm a";
    /**
     * Time zone id applied to sdf; an unknown id makes TimeZone.getTimeZone return GMT instead of
     * failing.
     */
    private String  timeZone       = "Europe/Berlin";
    /**
     * Built in loadConfig and shared by all updates, so every use goes through the lock in
     * formatTime.
     */
    private SimpleDateFormat sdf;

    /**
     * Explicit column order from tablist.server_order with spelling kept; when it is empty
     * getServerOrder derives the order from the proxy's server list instead.
     */
    private List<String>        serverOrder  = new ArrayList<>();
    /**
     * Entries are lowercased in loadConfig and every lookup lowercases the server name, so hiding
     * ignores case.
     */
    private Set<String>         hiddenServers = new HashSet<>(); // Server die nicht in der Tablist erscheinen
    /**
     * Lowercased group names from tablist.rank_order; a player's position is the index of their
     * primary group here, and unlisted groups sort after all listed ones.
     */
    private List<String>        rankOrder    = new ArrayList<>();
    /**
     * One classic-layout info row from the tablist.info.<id>.* keys: a label, a type (name, rank,
     * server, world, time, balance, online, or anything else to show value), a value and an
     * enabled flag.
     */
    private static class InfoEntry {
        String label, type, value; boolean enabled;
        InfoEntry(String l, String t, String v, boolean e) { label=l; type=t; value=v; enabled=e; }
    }
    /**
     * Info entries in the order of tablist.info.order; only read when the layout is not compact.
     */
    private List<InfoEntry> infoEntries = new ArrayList<>();

    /**
     * Owning plugin, assigned first in onEnable; ensureConfigExists, loadConfig, logging and
     * scheduling all depend on it.
     */
    private Plugin    plugin;
    /**
     * Handle of the repeating updateAll task; onDisable cancels it and clears the field.
     */
    private ScheduledTask updateTask;

    /**
     * UserConnection.sendPacketQueued found by reflection in onEnable and invoked with a
     * ProxiedPlayer as receiver, so the call only succeeds when that player object is a
     * UserConnection; while null, every packet-sending method returns without sending.
     */
    private Method sendPacketQueuedMethod;
    /**
     * UserConnection's tabListHandler field, or null if it could not be found;
     * disableBungeeTabHandler does nothing while it is null.
     */
    private Field  tabListHandlerField;

    @Override public String getName() { return "TablistModule"; }

    /**
     * Startup order matters: the config is loaded before the grid is sized, the grid before
     * initUuids, and the reflective lookup must succeed before the listener and the repeating task
     * are registered; if the lookup fails the method returns and the module stays passive.
     */
    @Override
    public void onEnable(Plugin plugin) {
        this.plugin = plugin;
        plugin.getLogger().info("[TablistModule] Starte...");

        // Writes the default file only when none exists, so loadConfig finds a file on first
        // start.
        ensureConfigExists();
        loadConfig();
        plugin.getLogger().info("[TablistModule] Config geladen. Layout=" + layoutMode + " enabled=" + enabled);
        if (!enabled) { plugin.getLogger().info("[TablistModule] Deaktiviert."); return; }

        // initGridSize mit direktem Fallback damit total nie 0 bleibt
        try {
            // initGridSize reads the proxy's server list through getServerOrder, so any exception
            // there falls back to the computation below instead of leaving the grid unsized.
            initGridSize();
        } catch (Exception e) {
            plugin.getLogger().warning("[TablistModule] initGridSize Fehler: " + e.getMessage());
            // Fallback direkt hier berechnen
            int fbSize = configuredTabSize > 0 ? configuredTabSize : 120;
            // Fallback example: no tab_size gives fbSize 120 and maxCols 6, so 6 columns and 120
            // slots; tab_size 200 gives maxCols 10 and so 10 columns and 200 slots, unless
            // tablist.columns is set.
            int maxCols = fbSize / ROWS;
            tabSizeMax = fbSize;
            rows       = ROWS;
            // Fallback: mindestens 6 Spalten
            columns = configuredColumns > 0 ? configuredColumns : Math.max(6, maxCols);
            total   = rows * columns;
        }
        // Must follow grid sizing because it allocates one UUID for each of the total slots.
        initUuids();

        // Reflection für sendPacketQueued und tabListHandler
        try {
            // The class is resolved by name at runtime; if it or the method is absent, the
            // exception reaches the outer catch, which logs it and ends onEnable early.
            Class<?> uc = Class.forName("net.md_5.bungee.UserConnection");
            sendPacketQueuedMethod = uc.getMethod("sendPacketQueued",
                    net.md_5.bungee.protocol.DefinedPacket.class);
            sendPacketQueuedMethod.setAccessible(true);
            // The tab-list field is optional: failure here only leaves tabListHandlerField null
            // and skips the handler swap, while the module still starts.
            try {
                tabListHandlerField = uc.getDeclaredField("tabListHandler");
                tabListHandlerField.setAccessible(true);
            } catch (Exception ignored) {}
            plugin.getLogger().info("[TablistModule] sendPacketQueued gefunden.");
        } catch (Exception e) {
            plugin.getLogger().severe("[TablistModule] sendPacketQueued NICHT gefunden: " + e.getMessage());
            return;
        }

        // Registered only after the reflective lookup succeeded, so the event handlers are never
        // active with sendPacketQueuedMethod unset.
        ProxyServer.getInstance().getPluginManager().registerListener(plugin, this);
        // First full update after 2 seconds, then every updateInterval seconds, e.g. 5 gives runs
        // at 2, 7, 12 seconds and so on.
        updateTask = ProxyServer.getInstance().getScheduler()
                .schedule(plugin, this::updateAll, 2L, Math.max(1, updateInterval), TimeUnit.SECONDS);
        // Debug: alle BungeeCord-Server-Namen loggen (hilft Symbol-Matching)
        ProxyServer.getInstance().getScheduler().schedule(plugin, () -> {
            // One-shot task 3 seconds after start: logs the proxy's server names and the column
            // order, then calls recalculateGrid so the grid follows the server list as it is at
            // that moment.
            plugin.getLogger().info("[TablistModule] Alle BungeeCord-Server: "
                    + new ArrayList<>(ProxyServer.getInstance().getServers().keySet()));
            plugin.getLogger().info("[TablistModule] Tablist-Spalten: " + getServerOrder());
            recalculateGrid();
        }, 3L, TimeUnit.SECONDS);

        plugin.getLogger().info("[TablistModule] Aktiviert. Grid=" + columns + "x" + rows + " layout=" + layoutMode + " column_header=" + columnHeaderMode + " symbols=" + serverSymbols.size());  }

    /**
     * Cancels the repeating task first so it cannot re-add slots, then for each player removes the
     * fake entries and clears header and footer; an exception for one player does not stop the
     * loop.
     */
    @Override
    public void onDisable(Plugin plugin) {
        if (updateTask != null) { updateTask.cancel(); updateTask = null; }
        for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
            try { removeFakeSlots(p); p.setTabHeader(new TextComponent(""), new TextComponent("")); }
            catch (Exception ignored) {}
        }    }

    /**
     * Grid-Berechnung: rows ist IMMER fest 20,
     * columns ist mindestens 6, bei mehr Servern so viele wie Server.
     */
    private void initGridSize() {
        // Same column rule as recalculateGrid, e.g. 3 visible servers give 6 columns and 120
        // slots, 9 servers give 9 columns and 180 slots; it neither removes old slots nor rebuilds
        // UUIDs, which onEnable does next with initUuids.
        if (configuredTabSize > 0) {
            tabSizeMax = configuredTabSize;
        } else {
            // Default: 400
            tabSizeMax = 400;
        }
        // rows IMMER 20
        rows = ROWS;
        int serverCount = getServerOrder().size();
        if (configuredColumns > 0) {
            columns = configuredColumns;
        } else {
            // Minimum: 6, sonst so viele wie Server
            columns = Math.max(6, serverCount);
        }
        total = rows * columns;
        plugin.getLogger().info("[TablistModule] Grid: " + columns + " Spalten × " + rows + " = " + total + " Slots | " + serverCount + " Server | tabSizeMax=" + tabSizeMax);
    }

    /**
     * Every UUID shares one fixed most-significant half and uses the slot index as
     * least-significant half, so slot i gets the same UUID on every rebuild and for every viewer,
     * and later packets can update or remove entries by slot.
     */
    private void initUuids() {
        fakeUuids = new UUID[total];
        for (int i = 0; i < total; i++)
            fakeUuids[i] = new UUID(-318115342712832L, i);
    }

    /**
     * Caches the skin and swaps the tab handler at once, then re-renders only this player's list
     * at 0.5, 1 and 2 seconds, and at 3 seconds runs updateAll so every viewer's grid includes the
     * new player and any skin cached by then.
     */
    @EventHandler
    public void onLogin(PostLoginEvent e) {
        if (!enabled) return;
        ProxiedPlayer p = e.getPlayer();
        net.md_5.bungee.protocol.data.Property[] skin = fetchSkin(p);
        if (skin != null && skin.length > 0) skinCache.put(p.getUniqueId(), skin);
        disableBungeeTabHandler(p);
        // 3 Versuche damit Skins ankommen: 500ms, 1s, 2s
        final long[] delays = {500L, 1000L, 2000L};
        for (long delayMs : delays) {
            ProxyServer.getInstance().getScheduler().schedule(plugin, () -> {
                disableBungeeTabHandler(p);
                updateTablist(p); // aktualisiert nur die Tablist dieses Spielers
            }, delayMs, TimeUnit.MILLISECONDS);
        }
        // Nach 3s alle neu — holt Skins die erst jetzt ankommen
        ProxyServer.getInstance().getScheduler().schedule(plugin, this::updateAll,
                3L, TimeUnit.SECONDS);
    }

    /**
     * Each of the four delayed runs, at 0.5, 1, 2 and 3 seconds, refetches the switching player's
     * skin, removes the fake slots from every viewer and runs updateAll, so one switch causes four
     * complete rebuilds for all players.
     */
    @EventHandler
    public void onSwitch(ServerSwitchEvent e) {
        if (!enabled) return;
        ProxiedPlayer switched = e.getPlayer();

        // Skin sofort holen (evtl. stale)
        net.md_5.bungee.protocol.data.Property[] skin = fetchSkin(switched);
        if (skin != null && skin.length > 0) skinCache.put(switched.getUniqueId(), skin);
        disableBungeeTabHandler(switched);

        // Mehrere Versuche: 500ms, 1s, 2s, 3s — fängt auch spätere Skin-Ladezeiten ab
        final long[] delays = {500L, 1000L, 2000L, 3000L};
        for (long delayMs : delays) {
            ProxyServer.getInstance().getScheduler().schedule(plugin, () -> {
                disableBungeeTabHandler(switched);
                // Skin bei jedem Versuch frisch holen
                net.md_5.bungee.protocol.data.Property[] freshSkin = fetchSkin(switched);
                if (freshSkin != null && freshSkin.length > 0)
                    skinCache.put(switched.getUniqueId(), freshSkin);
                // Alle Spieler bekommen frische Tablist — nicht nur der Switcher
                for (ProxiedPlayer viewer : ProxyServer.getInstance().getPlayers()) {
                    // Removing first means the following updateAll re-adds every slot with
                    // ADD_PLAYER, carrying the new skin properties along with the text.
                    try { removeFakeSlots(viewer); } catch (Exception ex) {}
                }
                updateAll();
            }, delayMs, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Drops the player's cached skin and AFK flag at once; one second later every viewer loses the
     * fake slots, and after a further second updateAll rebuilds them without the departed player.
     */
    @EventHandler
    public void onDisconnect(PlayerDisconnectEvent e) {
        if (!enabled) return;
        skinCache.remove(e.getPlayer().getUniqueId());
        StatusAPI.playerAfk.remove(e.getPlayer().getUniqueId());
        ProxyServer.getInstance().getScheduler().schedule(plugin, () -> {
            // Erst alle Fake-Slots entfernen dann neu aufbauen
            for (ProxiedPlayer viewer : ProxyServer.getInstance().getPlayers()) {
                try { removeFakeSlots(viewer); } catch (Exception ignored) {}
            }
            ProxyServer.getInstance().getScheduler().schedule(plugin, this::updateAll,
                    1L, TimeUnit.SECONDS);
        }, 1L, TimeUnit.SECONDS);
    }

    /**
     * The grid check runs first because a changed server count alters total and the UUIDs that
     * buildItems uses. Skins are fetched only for players missing from the cache, so a cached skin
     * is replaced only in onLogin and onSwitch.
     */
    private void updateAll() {
        // Grid neu berechnen falls sich Config oder Server geändert haben
        recalculateGrid();
        // Holt Skins erneut für Spieler ohne Skin im Cache
        for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
            if (!skinCache.containsKey(p.getUniqueId())) {
                net.md_5.bungee.protocol.data.Property[] skin = fetchSkin(p);
                if (skin != null && skin.length > 0)
                    skinCache.put(p.getUniqueId(), skin);
            }
        }
        for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers())
            updateTablist(p);
    }

    /**
     * Berechnet columns/total neu wenn sich Server-Anzahl oder Config ändert.
     * rows bleibt immer 20.
     */
    private void recalculateGrid() {
        // Returns early when nothing changed; otherwise the old slots must be removed from every
        // client while fakeUuids still holds the old UUIDs, and only then are size and UUIDs
        // rebuilt. Example: with 6 columns and a seventh visible server, columns becomes 7 and
        // total 140.
        if (configuredTabSize > 0) tabSizeMax = configuredTabSize;
        int serverCount = getServerOrder().size();
        int newColumns = configuredColumns > 0
                ? configuredColumns
                : Math.max(6, serverCount);

        int newTotal = ROWS * newColumns;
        // A missing fakeUuids array, or one whose length differs from the new total, also forces a
        // rebuild even when columns and total already match.
        if (newColumns == columns && newTotal == total && fakeUuids != null && fakeUuids.length == newTotal)
            return; // Keine Änderung

        // Grid hat sich geändert — alte Fake-Slots entfernen
        for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
            try { removeFakeSlots(p); } catch (Exception ignored) {}
        }
        rows    = ROWS;
        columns = newColumns;
        total   = newTotal;
        initUuids();
        plugin.getLogger().info("[TablistModule] Grid: " + columns + "x" + rows + "=" + total + " (" + serverCount + " Server)");
    }

    // ── Haupt-Update ──────────────────────────────────────────────────────────

    /** SimpleDateFormat is not thread-safe, and timer, login and switch updates overlap. */
    private String formatTime() {
        // Reads sdf once so the lock and the formatting use the same instance even if the field is
        // assigned a new formatter in between.
        SimpleDateFormat f = sdf;
        synchronized (f) { return f.format(new Date()); }
    }

    /**
     * Full refresh for one viewer in a fixed order: header and footer, then all slots, then the
     * packets that unlist real players. Any exception is logged with the player's name, and the
     * viewer keeps whatever was sent before it.
     */
    private void updateTablist(ProxiedPlayer viewer) {
        if (viewer == null || !viewer.isConnected()) return;
        try {
            // The server name is capitalized for display, e.g. "survival" becomes "Survival"; a
            // player without a current server shows an em dash.
            String srv     = viewer.getServer() != null
                    ? capitalize(viewer.getServer().getInfo().getName()) : "\u2014";
            // World name comes from StatusAPI.playerWorlds, falling back to "world" when that map
            // has no entry for this player.
            String world   = StatusAPI.playerWorlds.getOrDefault(viewer.getUniqueId(), "world");
            String rank    = getRank(viewer);
            String time    = formatTime();
            String balance = getBalance(viewer);
            int    online  = ProxyServer.getInstance().getOnlineCount();

            String header, footer;
            // Any layout value other than "compact" uses the classic lines, which are colored but
            // get no placeholder replacement.
            if ("compact".equalsIgnoreCase(layoutMode)) {
                header = buildCompactHeader(viewer, srv, world, rank, time, balance, online);
                footer = buildCompactFooter(viewer, srv, world, rank, time, balance, online);
            } else {
                header = c(headerLine1) + "\n" + c(headerLine2) + "\n" + c(headerLine3);
                footer = c(footerLine1) + "\n" + c(footerLine2) + "\n" + c(footerLine3);
            }

            // By now header and footer are legacy strings with § codes, so fromLegacyText turns
            // them into components before they are sent.
            net.md_5.bungee.api.chat.BaseComponent[] hComps = TextComponent.fromLegacyText(header);
            net.md_5.bungee.api.chat.BaseComponent[] fComps = TextComponent.fromLegacyText(footer);
            viewer.setTabHeader(new TextComponent(hComps), new TextComponent(fComps));

            sendSlots(viewer, buildItems(viewer));

            // Echte Spieler aus dem Viewer-Client ausblenden (nur Fake-Slots zeigen)
            hideRealPlayers(viewer);

        } catch (Exception ex) {
            plugin.getLogger().warning("[TablistModule] " + viewer.getName() + ": " + ex.getMessage());
        }
    }

    // ── Compact Header / Footer ───────────────────────────────────────────────

    private String buildCompactHeader(ProxiedPlayer viewer, String srv, String world,
                                      String rank, String time, String balance, int online) {
        // Four compact header lines in fixed order; appendLine decides per line whether it
        // appears, is skipped or becomes a blank line.
        StringBuilder sb = new StringBuilder();
        appendLine(sb, compactHeader1, compactHeader1Spacer, viewer, srv, world, rank, time, balance, online);
        appendLine(sb, compactHeader2, compactHeader2Spacer, viewer, srv, world, rank, time, balance, online);
        appendLine(sb, compactHeader3, compactHeader3Spacer, viewer, srv, world, rank, time, balance, online);
        appendLine(sb, compactHeader4, compactHeader4Spacer, viewer, srv, world, rank, time, balance, online);
        return sb.toString();
    }

    private String buildCompactFooter(ProxiedPlayer viewer, String srv, String world,
                                      String rank, String time, String balance, int online) {
        StringBuilder sb = new StringBuilder();
        appendLine(sb, compactFooter1, compactFooter1Spacer, viewer, srv, world, rank, time, balance, online);
        // Server-Liste direkt nach Zeile 1
        List<String> servers = getServerOrder();
        if (showFooterServerList && !servers.isEmpty()) {
            // Builds one line such as "Lobby ● 3  |  Survival ● 5" with colors, where each count
            // is the number of players the proxy lists on that server, or 0 when the proxy does
            // not know the name.
            StringBuilder sLine = new StringBuilder();
            for (String sName : servers) {
                net.md_5.bungee.api.config.ServerInfo si =
                        ProxyServer.getInstance().getServerInfo(sName);
                int cnt = si != null ? si.getPlayers().size() : 0;
                if (sLine.length() > 0) sLine.append("  &8|  ");
                sLine.append(c(colorSrvHeader)).append(capitalize(sName))
                        .append(" &8\u25cf &7").append(cnt);
            }
            if (sb.length() > 0) sb.append("\n");
            sb.append(c(sLine.toString()));
        }
        appendLine(sb, compactFooter2, compactFooter2Spacer, viewer, srv, world, rank, time, balance, online);
        appendLine(sb, compactFooter3, compactFooter3Spacer, viewer, srv, world, rank, time, balance, online);
        appendLine(sb, compactFooter4, compactFooter4Spacer, viewer, srv, world, rank, time, balance, online);
        appendLine(sb, compactFooter5, compactFooter5Spacer, viewer, srv, world, rank, time, balance, online);
        appendLine(sb, compactFooter6, compactFooter6Spacer, viewer, srv, world, rank, time, balance, online);
        return sb.toString();
    }

    /**
     * Fügt eine Line hinzu.
     * Leer + spacer=true  → "\u00a0" (non-breaking space, belegt Leerzeile im Client)
     * Leer + spacer=false → überspringen (wird nicht angezeigt)
     * Inhalt             → normale Anzeige
     */
    private void appendLine(StringBuilder sb, String line, boolean spacer,
                            ProxiedPlayer viewer,
                            String srv, String world, String rank, String time, String balance, int online) {
        // A line of only spaces counts as empty. The break is added before each line rather than
        // after, so the result never ends with a line break.
        boolean empty = (line == null || line.trim().isEmpty());
        if (empty && !spacer) return; // überspringen
        if (sb.length() > 0) sb.append("\n");
        // The non-breaking space keeps a visible blank line; placeholders are replaced before c(),
        // so placeholder values may carry color codes of their own.
        sb.append(empty ? "\u00a0" : c(replacePlaceholders(line, viewer, srv, world, rank, time, balance, online)));
    }

    // ── Slot-Pakete ───────────────────────────────────────────────────────────

    private PlayerListItem.Item[] buildItems(ProxiedPlayer viewer) {
        // Three parallel arrays indexed by slot, where slot = column × rows + row; every slot
        // starts as a single space with EMPTY_SKIN and ping 0, so unused slots still get a
        // complete entry.
        String[]                               texts  = new String[total];
        net.md_5.bungee.protocol.data.Property[][]  skins  = new net.md_5.bungee.protocol.data.Property[total][];
        int[] pings = new int[total];
        for (int i = 0; i < total; i++) { texts[i]=" "; skins[i]=EMPTY_SKIN; pings[i]=0; }

        boolean compact    = "compact".equalsIgnoreCase(layoutMode);
        // Any column_header value other than "none" reserves row 0 of each server column for the
        // server name.
        boolean useSlotHeader = !"none".equalsIgnoreCase(columnHeaderMode);

        // ── Spalte 0: bei CLASSIC = Info-Struktur, bei COMPACT komplett frei ──
        if (!compact) {
            // Classic info block in column 0, slots 0 to 19: each enabled entry takes up to three
            // rows (label, value, blank), so the seven default entries fill rows 0 to 20 in turn,
            // and an entry is skipped once fewer than two rows remain.
            int base = 0, row = 0;
            String srv     = viewer.getServer() != null
                    ? capitalize(viewer.getServer().getInfo().getName()) : "—";
            String world   = StatusAPI.playerWorlds.getOrDefault(viewer.getUniqueId(), "world");
            String rank    = getRank(viewer);
            String time    = formatTime();
            String balance = getBalance(viewer);
            int    online  = ProxyServer.getInstance().getOnlineCount();

            for (InfoEntry entry : infoEntries) {
                if (!entry.enabled || row + 1 >= rows) continue;
                if (entry.label != null && !entry.label.isEmpty())
                    row = set(texts, base, row, c(replacePlaceholders(entry.label, viewer, srv, world, rank, time, balance, online)));
                String val;
                // website, teamspeak and any other unknown type take the default branch and show
                // the entry's value with placeholders applied, without the "&f" that the built-in
                // types get.
                switch (entry.type) {
                    case "name":    val = "&f" + viewer.getName(); break;
                    case "rank":    val = "&f" + rank;  break;
                    case "server":  val = "&f" + srv;   break;
                    case "world":   val = "&f" + world; break;
                    case "time":    val = "&f[" + time + "]"; break;
                    case "balance": val = "&f" + balance; break;
                    case "online":  val = "&f" + online;  break;
                    default:        val = replacePlaceholders(entry.value, viewer, srv, world, rank, time, balance, online); break;
                }
                row = set(texts, base, row, c(val));
                row = set(texts, base, row, " ");
            }
        }
        // bei compact: col=0 direkt für Spieler frei

        // ── Spieler-Sektion ───
        if ("custom".equalsIgnoreCase(playerDisplayMode)) {
            // Zeigt ALLE Spieler zusammen, nach Rang sortiert
            List<ProxiedPlayer> allPlayers = new ArrayList<>(ProxyServer.getInstance().getPlayers());
            allPlayers = sortPlayersByRank(allPlayers);
            // Verfügbare Spalten (bei compact Spalte 0 frei, bei classic ab 1)
            int startCol  = compact ? 0 : 1;
            int playerIdx = 0;
            // Players fill the grid row by row across the usable columns: in compact layout with 6
            // columns, players 0 to 5 take row 0 of columns 0 to 5 (slots 0, 20, 40, 60, 80, 100)
            // and player 6 takes slot 1; the fill ends after rows × usable columns players.
            outer: for (int row = 0; row < rows; row++) {
                for (int col = startCol; col < columns; col++) {
                    if (playerIdx >= allPlayers.size()) break outer;
                    ProxiedPlayer p = allPlayers.get(playerIdx++);
                    // base is the first slot of the column, e.g. column 2 starts at slot 40.
                    int base = col * rows;
                    String prefix  = getLuckPermsPrefix(p);
                    // AFK state comes from StatusAPI.playerAfk; only a stored Boolean.TRUE counts,
                    // and a missing entry means not AFK.
                    boolean isAfk  = Boolean.TRUE.equals(StatusAPI.playerAfk.get(p.getUniqueId()));
                    String symbol  = getServerSymbol(p);
                    // A server symbol, if set, follows the name after a space; a non-AFK player
                    // with a prefix is shown as prefix, reset code, space and then that text, and
                    // one without a prefix in gray.
                    String nameStr = p.getName() + (symbol.isEmpty() ? "" : " " + symbol);
                    if (isAfk)
                        set(texts, base, row, c("&7[AFK] &r" + nameStr));
                    else
                        set(texts, base, row, prefix.isEmpty() ? c("&7" + nameStr) : c(prefix + "&r " + nameStr));
                    net.md_5.bungee.protocol.data.Property[] skin = skinCache.get(p.getUniqueId());
                    // Players without a cached skin get EMPTY_SKIN; a negative ping is sent as 1,
                    // any other value unchanged.
                    skins[base + row] = (skin != null && skin.length > 0) ? skin : EMPTY_SKIN;
                    pings[base + row] = p.getPing() < 0 ? 1 : p.getPing();
                }
            }
        } else {
            // Server-basierte Anzeige (Standard)
            List<String> servers = getServerOrder();
            int startCol = compact ? 0 : 1;
            // Column startCol + k shows servers[k], and the loop ends at the last grid column or
            // the last server, e.g. classic layout with 6 columns gives columns 1 to 5 to the
            // first 5 servers.
            for (int col = startCol; col < columns && col - startCol < servers.size(); col++) {
                int base = col * rows, row = 0;
                String sName = servers.get(col - startCol);
                // With a header the first player goes to row 1, so a column holds 19 players, or
                // 20 without a header; further players on that server get no slot.
                if (useSlotHeader) row = set(texts, base, row, c(colorSrvHeader + capitalize(sName)));
                net.md_5.bungee.api.config.ServerInfo si = ProxyServer.getInstance().getServerInfo(sName);
                // A server_order name the proxy does not know gives a null ServerInfo, leaving
                // that column with only its header row.
                if (si != null) {
                    List<ProxiedPlayer> srvPlayers = sortPlayersByRank(new ArrayList<>(si.getPlayers()));
                    for (ProxiedPlayer p : srvPlayers) {
                        if (row >= rows) break;
                        String prefix = getLuckPermsPrefix(p);
                        boolean isAfk = Boolean.TRUE.equals(StatusAPI.playerAfk.get(p.getUniqueId()));
                        String symbol = getServerSymbol(p);
                        String nameStr = p.getName() + (symbol.isEmpty() ? "" : " " + symbol);
                        if (isAfk) set(texts, base, row, c("&7[AFK] &r" + nameStr));
                        else set(texts, base, row, prefix.isEmpty() ? c("&7" + nameStr) : c(prefix + "&r " + nameStr));
                        net.md_5.bungee.protocol.data.Property[] skin = skinCache.get(p.getUniqueId());
                        skins[base + row] = (skin != null && skin.length > 0) ? skin : EMPTY_SKIN;
                        pings[base + row] = p.getPing() < 0 ? 1 : p.getPing();
                        row++;
                    }
                }
            }
        }

        // Every slot gets an item whether filled or not, with username fakeName(i), e.g. slot 43
        // is "~vt043", gamemode 0, the slot's ping and listed set to true.
        PlayerListItem.Item[] items = new PlayerListItem.Item[total];
        for (int i = 0; i < total; i++) {
            PlayerListItem.Item item = new PlayerListItem.Item();
            item.setUuid(fakeUuids[i]);
            item.setUsername(fakeName(i));
            item.setProperties(skins[i]);
            item.setGamemode(0);
            item.setPing(pings[i]);
            item.setListed(true);
            // displayName NUR hier gesetzt — kein separates UPDATE_DISPLAY_NAME-Paket
            String dn = (texts[i] != null && !texts[i].isEmpty()) ? texts[i] : " ";
            item.setDisplayName(new TextComponent(TextComponent.fromLegacyText(dn)));
            items[i] = item;
        }
        return items;
    }

    /**
     * Sendet zwei Pakete:
     * 1. Alle echten Spieler mit listed=false → Client sieht nur Fake-Slots
     * 2. Einträge mit aus den Server-Namen abgeleiteten UUIDs entfernen
     *    (Fallback: diese Einträge auf listed=false setzen)
     */
    private void hideRealPlayers(ProxiedPlayer viewer) {
        // Sends nothing without the reflected send method; both packets go to this viewer only,
        // and any exception in building or sending them is logged.
        if (sendPacketQueuedMethod == null) return;
        try {
            Collection<ProxiedPlayer> online = ProxyServer.getInstance().getPlayers();
            // Paket 1: echte Spieler ausblenden
            if (!online.isEmpty()) {
                // Packet 1 marks every online player, the viewer included, as not listed; it
                // carries only UPDATE_LISTED, so nothing else about those entries is changed.
                PlayerListItemUpdate playerPkt = new PlayerListItemUpdate();
                playerPkt.setActions(EnumSet.of(PlayerListItemUpdate.Action.UPDATE_LISTED));
                PlayerListItem.Item[] playerItems = new PlayerListItem.Item[online.size()];
                int i = 0;
                for (ProxiedPlayer p : online) {
                    PlayerListItem.Item it = new PlayerListItem.Item();
                    it.setUuid(p.getUniqueId());
                    it.setListed(false);
                    playerItems[i++] = it;
                }
                playerPkt.setItems(playerItems);
                sendPacketQueuedMethod.invoke(viewer, playerPkt);
            }

            // Paket 2: Einträge mit Server-Namen-UUIDs entfernen
            List<UUID> serverUuids = new ArrayList<>();
            // Two UUIDs per registered server: the name-based UUID of "OfflinePlayer:" + name, the
            // scheme used for offline-mode player UUIDs, and the name-based UUID of the bare name.
            for (String srvName : ProxyServer.getInstance().getServers().keySet()) {
                try {
                    serverUuids.add(UUID.nameUUIDFromBytes(("OfflinePlayer:" + srvName).getBytes(StandardCharsets.UTF_8)));
                    serverUuids.add(UUID.nameUUIDFromBytes(srvName.getBytes(StandardCharsets.UTF_8)));
                } catch (Exception ignored) {}
            }
            if (!serverUuids.isEmpty()) {
                try {
                    // PlayerListItemRemove is resolved by name at runtime; if any of these steps
                    // throws, the catch sends an UPDATE_LISTED packet that only hides the same
                    // UUIDs.
                    Class<?> removeClass = Class.forName("net.md_5.bungee.protocol.packet.PlayerListItemRemove");
                    Object removePkt = removeClass.getDeclaredConstructor().newInstance();
                    removeClass.getMethod("setUuids", UUID[].class)
                            .invoke(removePkt, (Object) serverUuids.toArray(new UUID[0]));
                    sendPacketQueuedMethod.invoke(viewer, removePkt);
                } catch (Exception ignored) {
                    // Fallback: nur ausblenden
                    PlayerListItemUpdate srvPkt = new PlayerListItemUpdate();
                    srvPkt.setActions(EnumSet.of(PlayerListItemUpdate.Action.UPDATE_LISTED));
                    PlayerListItem.Item[] srvItems = new PlayerListItem.Item[serverUuids.size()];
                    for (int j = 0; j < serverUuids.size(); j++) {
                        PlayerListItem.Item it = new PlayerListItem.Item();
                        it.setUuid(serverUuids.get(j));
                        it.setListed(false);
                        srvItems[j] = it;
                    }
                    srvPkt.setItems(srvItems);
                    sendPacketQueuedMethod.invoke(viewer, srvPkt);
                }
            }

        } catch (Exception e) {
            plugin.getLogger().warning("[TablistModule] hideRealPlayers: " + e.getMessage());
        }
    }

    /**
     * Packet 1 adds or updates each fake entry with display name, listed flag and latency in one
     * go; packet 2 repeats only the listed flag for the same items. A failure in either is logged
     * once per call.
     */
    private void sendSlots(ProxiedPlayer viewer, PlayerListItem.Item[] items) {
        if (sendPacketQueuedMethod == null) return;
        try {
            // Schritt 1: Spieler hinzufügen inkl. displayName, listed und Latenz
            PlayerListItemUpdate pkt = new PlayerListItemUpdate();
            pkt.setActions(EnumSet.of(
                    PlayerListItemUpdate.Action.ADD_PLAYER,
                    PlayerListItemUpdate.Action.UPDATE_DISPLAY_NAME,
                    PlayerListItemUpdate.Action.UPDATE_LISTED,
                    PlayerListItemUpdate.Action.UPDATE_LATENCY));
            pkt.setItems(items);
            sendPacketQueuedMethod.invoke(viewer, pkt);

            // Schritt 2: UPDATE_LISTED für ALLE Fake-UUIDs explizit erneut setzen.
            PlayerListItemUpdate listedPkt = new PlayerListItemUpdate();
            listedPkt.setActions(EnumSet.of(PlayerListItemUpdate.Action.UPDATE_LISTED));
            listedPkt.setItems(items); // nutzt dieselben Items — nur listed=true wird gesetzt
            sendPacketQueuedMethod.invoke(viewer, listedPkt);
        } catch (Exception e) { plugin.getLogger().warning("[TablistModule] sendSlots: " + e.getMessage()); }
    }

    /**
     * Sends the current fakeUuids, so it must run before initUuids replaces them. The array is
     * cloned so the packet holds its own copy; the fallback uses the single-action PlayerListItem
     * with REMOVE_PLAYER and one item per slot.
     */
    private void removeFakeSlots(ProxiedPlayer viewer) {
        if (sendPacketQueuedMethod == null || fakeUuids == null) return;
        try {
            Class<?> cls = Class.forName("net.md_5.bungee.protocol.packet.PlayerListItemRemove");
            Object pkt = cls.getDeclaredConstructor().newInstance();
            cls.getMethod("setUuids", UUID[].class).invoke(pkt, (Object) fakeUuids.clone());
            sendPacketQueuedMethod.invoke(viewer, pkt);
        } catch (Exception e) {
            // Ohne PlayerListItemRemove: REMOVE_PLAYER-Paket mit Item-UUIDs
            try {
                PlayerListItem rem = new PlayerListItem();
                rem.setAction(PlayerListItem.Action.REMOVE_PLAYER);
                PlayerListItem.Item[] items = new PlayerListItem.Item[total];
                for (int i = 0; i < total; i++) {
                    PlayerListItem.Item it = new PlayerListItem.Item();
                    it.setUuid(fakeUuids[i]);
                    items[i] = it;
                }
                rem.setItems(items);
                sendPacketQueuedMethod.invoke(viewer, rem);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Stores a dynamic proxy of the TabList type in the player's tabListHandler field; every call
     * on it returns false, 0, 0L or null according to the return type and does nothing else. Any
     * reflection failure is ignored and leaves the field as it was.
     */
    private void disableBungeeTabHandler(ProxiedPlayer player) {
        if (tabListHandlerField == null) return;
        try {
            Class<?> tabListClass = Class.forName("net.md_5.bungee.tab.TabList");
            Object noopProxy = Proxy.newProxyInstance(
                    tabListClass.getClassLoader(), new Class[]{tabListClass},
                    (proxy, method, args) -> {
                        Class<?> ret = method.getReturnType();
                        if (ret == boolean.class || ret == Boolean.class) return false;
                        if (ret == int.class     || ret == Integer.class) return 0;
                        if (ret == long.class    || ret == Long.class)    return 0L;
                        return null;
                    });
            tabListHandlerField.set(player, noopProxy);
        } catch (Exception ignored) {}
    }

    // ── Server-Symbole ────────────────────────────────────────────────────────

    /** Symbol für aktuellen Server des Spielers, leer wenn keins definiert. */
    private String getServerSymbol(ProxiedPlayer player) {
        // Lookup is by the lowercased server name, matching the lowercased keys from loadConfig,
        // e.g. server "SV1" finds tablist.symbol.sv1; the raw symbol is colored with c().
        if (serverSymbols.isEmpty()) return "";
        if (player.getServer() == null) return "";
        String srvKey = player.getServer().getInfo().getName().toLowerCase();
        String raw = serverSymbols.get(srvKey);
        return (raw == null || raw.isEmpty()) ? "" : c(raw);
    }

    // ── Skin-Abruf ────────────────────────────────────────────────────────────

    private net.md_5.bungee.protocol.data.Property[] fetchSkin(ProxiedPlayer player) {
        // Reads the login profile's properties through a reflected getLoginProfile on the pending
        // connection. An empty array, not null, signals no skin, and each caller checks length > 0
        // before caching.
        try {
            Object pending = player.getPendingConnection();
            net.md_5.bungee.connection.LoginResult profile =
                    (net.md_5.bungee.connection.LoginResult)
                            pending.getClass().getMethod("getLoginProfile").invoke(pending);
            if (profile != null && profile.getProperties() != null && profile.getProperties().length > 0)
                return profile.getProperties();
        } catch (Exception ignored) {}
        return new net.md_5.bungee.protocol.data.Property[0];
    }

    // ── Server-Reihenfolge ────────────────────────────────────────────────────

    private List<String> getServerOrder() {
        // Without server_order, the server named "lobby" (any case, kept as spelled) comes first
        // and the rest follow in case-insensitive alphabetical order; hidden servers, the lobby
        // included, are left out.
        if (serverOrder.isEmpty()) {
            List<String> list = new ArrayList<>();
            // Lobby immer zuerst
            String[] lobbyKey = {null};
            // Example: servers Survival, lobby and alpha give [lobby, alpha, Survival], and with
            // alpha hidden [lobby, Survival]. The one-element array lets the lambdas below read
            // the lobby name found in this loop.
            for (String key : ProxyServer.getInstance().getServers().keySet()) {
                if (key.equalsIgnoreCase("lobby")) { lobbyKey[0] = key; break; }
            }
            // The lobby keeps its original spelling in the list, while the hidden check uses its
            // lowercased name.
            if (lobbyKey[0] != null && !hiddenServers.contains(lobbyKey[0].toLowerCase())) list.add(lobbyKey[0]);
            // Rest alphabetisch, versteckte Server überspringen
            ProxyServer.getInstance().getServers().keySet().stream()
                    .filter(s -> lobbyKey[0] == null || !s.equalsIgnoreCase(lobbyKey[0]))
                    .filter(s -> !hiddenServers.contains(s.toLowerCase()))
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .forEach(list::add);
            return list;
        }
        // Manuelle Reihenfolge — versteckte Server herausfiltern
        List<String> list = new ArrayList<>(serverOrder);
        // Works on a copy so serverOrder itself keeps hidden names; the remaining names are used
        // as typed and not checked against the proxy's servers.
        list.removeIf(s -> hiddenServers.contains(s.toLowerCase()));
        return list;
    }

    // ── Rang-Sortierung ───────────────────────────────────────────────────────

    /** Sortiert Spieler nach konfigurierter Rang-Reihenfolge (höchste Rang zuerst). */
    private List<ProxiedPlayer> sortPlayersByRank(List<ProxiedPlayer> players) {
        // Without rank_order the list keeps the proxy's order. Otherwise it is sorted in place by
        // rank index, then by name ignoring case, e.g. with rank_order owner,mod a "mod" player
        // (index 1) precedes an unlisted "vip" player (index 2).
        if (rankOrder.isEmpty()) return players;
        players.sort((a, b) -> {
            int ia = getRankIndex(a), ib = getRankIndex(b);
            if (ia != ib) return Integer.compare(ia, ib);
            return a.getName().compareToIgnoreCase(b.getName());
        });
        return players;
    }

    /** Index des Spieler-Rangs in der konfigurierten Rangliste (niedrigerer Index = wichtiger). */
    private int getRankIndex(ProxiedPlayer player) {
        // Without LuckPerms on the classpath Class.forName throws and the player counts as
        // unknown; the same happens for an unloaded user, a null primary group or any failing
        // call.
        try {
            Class<?> prov = Class.forName("net.luckperms.api.LuckPermsProvider");
            Object api = prov.getMethod("get").invoke(null);
            Object um  = api.getClass().getMethod("getUserManager").invoke(api);
            Object usr = um.getClass().getMethod("getUser", UUID.class)
                    .invoke(um, player.getUniqueId());
            if (usr != null) {
                Object pg = usr.getClass().getMethod("getPrimaryGroup").invoke(usr);
                if (pg != null) {
                    String g = pg.toString().toLowerCase();
                    for (int i = 0; i < rankOrder.size(); i++)
                        if (rankOrder.get(i).equalsIgnoreCase(g)) return i;
                }
            }
        } catch (Exception ignored) {}
        return rankOrder.size(); // Unbekannte Ränge ganz ans Ende
    }

    // ── LuckPerms ─────────────────────────────────────────────────────────────

    private String getRank(ProxiedPlayer player) {
        // Returns the prefix from the default contextual metadata when non-empty, otherwise the
        // primary group in brackets and upper case, e.g. "vip" gives "[VIP]", otherwise "NONE";
        // "NONE" also covers an unloaded user and any reflection failure. The result is raw text
        // that callers color later.
        try {
            Class<?> prov = Class.forName("net.luckperms.api.LuckPermsProvider");
            Object api  = prov.getMethod("get").invoke(null);
            Object um   = api.getClass().getMethod("getUserManager").invoke(api);
            Object usr  = um.getClass().getMethod("getUser", UUID.class)
                    .invoke(um, player.getUniqueId());
            if (usr == null) return "NONE";
            Class<?> qo    = Class.forName("net.luckperms.api.query.QueryOptions");
            Object opts    = qo.getMethod("defaultContextualOptions").invoke(null);
            Object cache   = usr.getClass().getMethod("getCachedData").invoke(usr);
            Object meta    = cache.getClass().getMethod("getMetaData", qo).invoke(cache, opts);
            Object pfx     = meta.getClass().getMethod("getPrefix").invoke(meta);
            if (pfx != null && !pfx.toString().isEmpty()) return pfx.toString();
            Object pg = usr.getClass().getMethod("getPrimaryGroup").invoke(usr);
            return (pg == null || pg.toString().isEmpty()) ? "NONE"
                    : "[" + pg.toString().toUpperCase() + "]";
        } catch (Exception e) { return "NONE"; }
    }

    /** Holt den LuckPerms-Prefix des Spielers. Leer wenn kein Prefix gesetzt. */
    private String getLuckPermsPrefix(ProxiedPlayer player) {
        // Same lookup path as getRank but returns only the prefix, already colored by c(), or an
        // empty string when there is none; an empty result makes buildItems show the name in gray.
        try {
            Class<?> prov = Class.forName("net.luckperms.api.LuckPermsProvider");
            Object api  = prov.getMethod("get").invoke(null);
            Object um   = api.getClass().getMethod("getUserManager").invoke(api);
            Object usr  = um.getClass().getMethod("getUser", UUID.class)
                    .invoke(um, player.getUniqueId());
            if (usr == null) return "";
            Class<?> qo    = Class.forName("net.luckperms.api.query.QueryOptions");
            Object opts    = qo.getMethod("defaultContextualOptions").invoke(null);
            Object cache   = usr.getClass().getMethod("getCachedData").invoke(usr);
            Object meta    = cache.getClass().getMethod("getMetaData", qo).invoke(cache, opts);
            Object pfx     = meta.getClass().getMethod("getPrefix").invoke(meta);
            if (pfx == null) return "";
            return c(pfx.toString());
        } catch (Exception e) { return ""; }
    }

    // ── Balance ───────────────────────────────────────────────────────────────

    private String getBalance(ProxiedPlayer player) {
        // Reads StatusAPI.playerBalances by reflection, so a missing field or a non-number value
        // gives "0.00" just like a missing entry. %,.2f uses the default locale, e.g. 1234.5
        // becomes "1,234.50" in an English locale.
        try {
            Object val = ((Map<?,?>) StatusAPI.class.getField("playerBalances").get(null))
                    .get(player.getUniqueId());
            if (val == null) return "0.00";
            return String.format("%,.2f", ((Number) val).doubleValue());
        } catch (Exception e) { return "0.00"; }
    }

    // ── Platzhalter ───────────────────────────────────────────────────────────

    private String replacePlaceholders(String text, ProxiedPlayer viewer,
                                       String srv, String world, String rank, String time,
                                       String balance, int online) {
        // Cached per-player tokens are replaced first, so a cached key such as "player" would
        // replace %player% before the built-in value; null text gives an empty string.
        if (text == null) return "";
        String result = resolvePapiPlaceholders(text, viewer.getUniqueId());
        result = result
                .replace("%player%",  viewer.getName()).replace("%rank%",    rank)
                .replace("%server%",  srv).replace("%world%",   world).replace("%time%",    time)
                .replace("%balance%", balance).replace("%ping%", String.valueOf(viewer.getPing()))
                .replace("%online%", String.valueOf(online));
        return result;
    }

    /**
     * Ersetzt PlaceholderAPI-Tokens (%...%) im Text durch gecachte Werte des Spielers.
     */
    private static String resolvePapiPlaceholders(String text, UUID uuid) {
        // Percent signs pair up left to right: "%a% and %b%" with a cached value only for b copies
        // "%a%" unchanged and then replaces "%b%". Text after an unpaired % is copied as it is.
        if (text == null || !text.contains("%")) return text;
        Map<String, String> papiMap = StatusAPI.playerPapi.get(uuid);
        if (papiMap == null || papiMap.isEmpty()) return text;
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int start = text.indexOf('%', i);
            if (start < 0) { sb.append(text.substring(i)); break; }
            int end = text.indexOf('%', start + 1);
            if (end < 0)   { sb.append(text.substring(i)); break; }
            String token = text.substring(start + 1, end);
            if (papiMap.containsKey(token)) {
                sb.append(text, i, start);
                sb.append(papiMap.get(token));
                i = end + 1;
            } else {
                // Unbekannter Token — einfach weiterkopieren (inkl. aller % Zeichen)
                sb.append(text, i, end + 1);
                i = end + 1;
            }
        }
        return sb.toString();
    }

    // ── Hilfsmethoden ─────────────────────────────────────────────────────────

    private int set(String[] arr, int base, int row, String text) {
        // Writes only when the slot index lies inside the grid but always returns the next row, so
        // callers can keep counting past the end without an exception.
        if (base + row < total) arr[base + row] = text == null ? " " : text;
        return row + 1;
    }

    /**
     * Order matters: tag parsing turns <...> markup into & codes or §x sequences, hex parsing
     * turns &#RRGGBB and {#RRGGBB} into §x sequences, and only then are the remaining & codes
     * translated to §. Null becomes a single space.
     */
    private static String c(String s) {
        if (s == null) return " ";
        s = parseMiniMessage(s);  // <gradient>, <color>, <shadow>, Styles
        s = parseHexAmpersand(s); // &#RRGGBB
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    /**
     * Entfernt alle Farb- und Format-Codes und liefert nur den Klartext.
     */
    private static String stripColors(String s) {
        if (s == null) return "";
        // Erst alle Codes in §-Codes umwandeln, dann §-Codes entfernen
        return ChatColor.stripColor(c(s));
    }

    /**
     * Verarbeitet MiniMessage-ähnliche Tags:
     * <gradient:#HEX:#HEX:Text>             → Farbverlauf
     * <shadow:FARBE:Text>                   → Text in FARBE
     * <color:#HEX>                          → Einfarbig
     * <#HEX>  →  Kurzform
     * <b>, <i>, <u>, <st>, <obf>, <reset>   → Styles
     */
    private static String parseMiniMessage(String text) {
        // Gradients go first because their text may hold shadow tags, which applyGradientTag
        // resolves itself; simple tags come last and also strip closing tags left over from the
        // first two steps.
        if (text == null || !text.contains("<")) return text == null ? "" : text;

        // Zuerst <gradient:...> verarbeiten
        text = parseGradientTags(text);
        // Dann <shadow:...>
        text = parseShadowTags(text);
        // Dann einfache Tags: <color:...>, <#HEX>, Style-Tags
        text = parseSimpleTags(text);
        return text;
    }

    /**
     * Verarbeitet <gradient:#HEX:#HEX:...:Text>.
     * Erzeugt pro Zeichen eine §x-Sequenz mit interpolierter Farbe.
     */
    private static String parseGradientTags(String text) {
        // Each <gradient:...> tag is replaced by its colored text while text between tags is
        // copied unchanged; a tag with no matching > is copied literally together with everything
        // after it.
        if (!text.contains("<gradient:")) return text;

        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int start = text.indexOf("<gradient:", i);
            if (start < 0) {
                result.append(text, i, text.length());
                break;
            }
            result.append(text, i, start);

            // Schließendes > des Tags finden
            int tagEnd = findClosingAngle(text, start + 1);
            if (tagEnd < 0) {
                result.append(text, start, text.length());
                break;
            }
            String inner = text.substring(start + 1, tagEnd); // z.B. "gradient:#FF0000:#00FF00:Text"
            result.append(applyGradientTag(inner));
            i = tagEnd + 1;
        }
        return result.toString();
    }

    /**
     * Wertet den Inhalt eines gradient-Tags aus: führende #RRGGBB-Teile sind Farben,
     * der Rest ist der Text. Bei weniger als zwei Farben wird nur der Text geliefert.
     */
    private static String applyGradientTag(String inner) {
        // Example: "gradient:#FF0000:#0000FF:Hi:there" gives colors #FF0000 and #0000FF and text
        // "Hi:there", because once a non-color part appears all later parts, colons included,
        // belong to the text. A color is any part starting with # and 7 long; hexToRgb later turns
        // one with bad digits into white.
        List<String> colors = new ArrayList<>();
        int firstColon = inner.indexOf(':');
        if (firstColon < 0) return inner;
        String rest = inner.substring(firstColon + 1);
        StringBuilder gradText = new StringBuilder();
        boolean inText = false;
        String[] parts = rest.split(":", -1);
        for (int p = 0; p < parts.length; p++) {
            String part = parts[p];
            if (!inText && part.startsWith("#") && part.length() == 7) {
                colors.add(part);
            } else {
                inText = true;
                if (gradText.length() > 0) gradText.append(":");
                gradText.append(part);
            }
        }

        if (colors.size() < 2) {
            // Kein valider Gradient → nur Text
            return gradText.toString();
        }

        String rawText = parseShadowTags(gradText.toString());
        // Farbverlauf anwenden
        return applyGradient(rawText, colors);
    }

    /**
     * Wendet einen mehrstufigen Farbverlauf auf Text an.
     * Erkennt bestehende §/&-Codes im Text und überspringt sie.
     */
    private static String applyGradient(String text, List<String> colorStops) {
        // Interpolation runs over visible characters only, counted after removing §x sequences and
        // single § or & codes; codes in the text are copied through without using up a color step.
        // A single visible character gets the first stop's color.
        if (text == null || text.isEmpty()) return text;

        // Zeichen ohne Format-Codes zählen
        String plain = text.replaceAll("§x(§[0-9a-fA-F]){6}", "")
                .replaceAll("§[0-9a-fA-Fk-orK-ORx]", "")
                .replaceAll("&[0-9a-fA-Fk-orK-OR]", "");
        int len = plain.length();
        if (len == 0) return text;
        if (len == 1) return resolveColorToSection(colorStops.get(0)) + text;

        // Farben in RGB-Array umwandeln
        int[][] rgbStops = new int[colorStops.size()][3];
        for (int s = 0; s < colorStops.size(); s++)
            rgbStops[s] = hexToRgb(colorStops.get(s));

        StringBuilder result = new StringBuilder();
        int charIdx = 0;

        for (int ci = 0; ci < text.length(); ci++) {
            char ch = text.charAt(ci);

            // Bestehende §-Format-Codes durchlassen
            if (ch == '§' && ci + 1 < text.length() && text.charAt(ci + 1) == 'x') {
                // §x + 6×§hex — komplette Sequenz überspringen
                if (ci + 13 < text.length() + 1) {
                    // A §x sequence is 14 characters, §x plus six § pairs, and is copied whole;
                    // near the end of the text the copy stops at the text length.
                    result.append(text, ci, Math.min(ci + 14, text.length()));
                    ci = Math.min(ci + 14, text.length()) - 1;
                } else {
                    result.append(ch);
                }
                continue;
            }
            if (ch == '§' && ci + 1 < text.length()) {
                result.append(ch).append(text.charAt(ci + 1));
                ci++;
                continue;
            }
            if (ch == '&' && ci + 1 < text.length() && "&0123456789abcdefABCDEFklmnorKLMNOR".indexOf(text.charAt(ci + 1)) >= 0) {
                result.append(ch).append(text.charAt(ci + 1));
                ci++;
                continue;
            }

            // Normales Zeichen → Farbe interpolieren
            float t = len <= 1 ? 0f : (float) charIdx / (len - 1);
            // Example with stops #FF0000 and #0000FF over 3 visible characters: t is 0, 0.5 and 1,
            // giving FF0000, 7F007F and 0000FF, since 255 × 0.5 is truncated to 127 (7F). With
            // three stops, t = 0.5 lands exactly on the middle stop.
            int segments = colorStops.size() - 1;
            float scaled = t * segments;
            // min keeps t = 1 in the last segment, so seg + 1 never indexes past the final stop.
            int seg = Math.min((int) scaled, segments - 1);
            float segT = scaled - seg;

            int[] c1 = rgbStops[seg];
            int[] c2 = rgbStops[seg + 1];
            int r = clamp((int)(c1[0] + (c2[0] - c1[0]) * segT));
            int g = clamp((int)(c1[1] + (c2[1] - c1[1]) * segT));
            int b = clamp((int)(c1[2] + (c2[2] - c1[2]) * segT));

            String hex = String.format("%02X%02X%02X", r, g, b);
            appendHexSection(result, hex);
            result.append(ch);
            charIdx++;
        }
        return result.toString();
    }

    /** Verarbeitet <shadow:FARBE:Inhalt> — FARBE wird als Textfarbe vor den Inhalt gesetzt. */
    private static String parseShadowTags(String text) {
        // Example: "<shadow:#FF0000:Hi>" becomes §x§F§F§0§0§0§0 followed by "Hi", and
        // "<shadow:&6:Hi>" becomes §6Hi. Everything after the second colon, colons included, is
        // content; a tag without a second colon is kept literally.
        if (text == null || !text.contains("<shadow:")) return text == null ? "" : text;

        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int start = text.indexOf("<shadow:", i);
            if (start < 0) { result.append(text, i, text.length()); break; }
            result.append(text, i, start);
            int tagEnd = findClosingAngle(text, start + 1);
            if (tagEnd < 0) { result.append(text, start, text.length()); break; }
            String inner = text.substring(start + 1, tagEnd);
            // Erste Farbe = Textfarbe
            int colon1 = inner.indexOf(':');
            int colon2 = colon1 >= 0 ? inner.indexOf(':', colon1 + 1) : -1;
            if (colon1 >= 0 && colon2 >= 0) {
                String colorPart = inner.substring(colon1 + 1, colon2).trim();
                String content   = inner.substring(colon2 + 1);
                result.append(resolveColorToSection(colorPart)).append(content);
                i = tagEnd + 1;
            } else {
                result.append(text, start, tagEnd + 1);
                i = tagEnd + 1;
            }
        }
        return result.toString();
    }

    /** Verarbeitet <color:#HEX>Text</color>, <#HEX>, <b>, <i>, <u>, <st>, <obf>, <reset> */
    private static String parseSimpleTags(String text) {
        // Every closing style tag becomes &r, which resets all colors and styles rather than just
        // that one style, while </reset> is simply dropped.
        if (text == null || !text.contains("<")) return text == null ? "" : text;

        // Style-Tags → & Codes
        text = text.replace("<b>", "&l").replace("</b>", "&r");
        text = text.replace("<i>", "&o").replace("</i>", "&r");
        text = text.replace("<u>", "&n").replace("</u>", "&r");
        text = text.replace("<st>", "&m").replace("</st>", "&r");
        text = text.replace("<obf>", "&k").replace("</obf>", "&r");
        text = text.replace("<reset>", "&r").replace("</reset>", "");

        // schließende Tags entfernen die noch übrig sind
        text = text.replaceAll("</gradient>", "");
        text = text.replaceAll("</shadow>", "");
        text = text.replaceAll("</color>", "");

        // <color:#RRGGBB> und <#RRGGBB>
        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i);
            if (ch != '<') { result.append(ch); i++; continue; }

            // <color:#RRGGBB>
            if (text.startsWith("<color:#", i)) {
                int end = text.indexOf('>', i);
                if (end > 0) {
                    // The substring from i + 7 starts at the # after "<color:", e.g.
                    // "<color:#00FF00>" yields "#00FF00"; a malformed value falls through and the
                    // < is copied as text.
                    String hex = text.substring(i + 7, end).trim();
                    if (hex.startsWith("#") && hex.length() == 7 && hex.substring(1).matches("[0-9a-fA-F]{6}")) {
                        appendHexSection(result, hex.substring(1));
                        i = end + 1;
                        continue;
                    }
                }
            }

            // <#RRGGBB> Kurzform
            if (text.startsWith("<#", i) && i + 9 <= text.length()) {
                // The short form is exactly 9 characters, "<#RRGGBB>", so the > must sit at i + 8;
                // anything else is copied as text.
                int end = text.indexOf('>', i);
                if (end == i + 8) {
                    String hex = text.substring(i + 2, end);
                    if (hex.matches("[0-9a-fA-F]{6}")) {
                        appendHexSection(result, hex);
                        i = end + 1;
                        continue;
                    }
                }
            }

            // Unbekannter Tag → als Text übernehmen
            result.append(ch);
            i++;
        }
        return result.toString();
    }

    /**
     * Wandelt &#RRGGBB in §x§R§R§G§G§B§B um (Hex-Farbsequenz).
     * Unterstützt auch {#RRGGBB}.
     */
    private static String parseHexAmpersand(String text) {
        // Example: "&#12AB34" (8 characters) and "{#12AB34}" (9 characters) both become
        // §x§1§2§A§B§3§4; a sequence whose six characters are not all hex digits is copied as it
        // is.
        if (text == null) return "";
        if (!text.contains("&#") && !text.contains("{#")) return text;

        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            // &#RRGGBB
            if (i + 7 < text.length() + 1 && i + 8 <= text.length()
                    && text.charAt(i) == '&' && text.charAt(i + 1) == '#') {
                String hex = text.substring(i + 2, i + 8);
                if (hex.matches("[0-9a-fA-F]{6}")) {
                    appendHexSection(sb, hex);
                    i += 8;
                    continue;
                }
            }
            // {#RRGGBB}
            if (i + 8 < text.length() && text.charAt(i) == '{' && text.charAt(i + 1) == '#') {
                int end = text.indexOf('}', i + 2);
                if (end == i + 8) {
                    String hex = text.substring(i + 2, i + 8);
                    if (hex.matches("[0-9a-fA-F]{6}")) {
                        appendHexSection(sb, hex);
                        i += 9;
                        continue;
                    }
                }
            }
            sb.append(text.charAt(i++));
        }
        return sb.toString();
    }

    /** Schreibt §x§R§R§G§G§B§B an den StringBuilder (Hex-Sequenz). */
    private static void appendHexSection(StringBuilder sb, String hex) {
        // Does no checking; each caller passes six hex digits, and each digit becomes its own §
        // pair, e.g. "FFAA00" gives §x§F§F§A§A§0§0.
        sb.append('§').append('x');
        for (char ch : hex.toCharArray()) {
            sb.append('§').append(ch);
        }
    }

    /** Wandelt einen Farb-String (#RRGGBB oder &X) in §-Sequenz um, sonst unverändert. */
    private static String resolveColorToSection(String color) {
        // Anything other than #RRGGBB or a two-character & code is returned unchanged, so a word
        // such as "gold" ends up as visible text.
        if (color == null) return "";
        color = color.trim();
        // Hex
        if (color.startsWith("#") && color.length() == 7
                && color.substring(1).matches("[0-9a-fA-F]{6}")) {
            StringBuilder sb = new StringBuilder();
            appendHexSection(sb, color.substring(1));
            return sb.toString();
        }
        // & Code
        if (color.startsWith("&") && color.length() == 2)
            return "§" + color.charAt(1);
        return color;
    }

    /** Konvertiert #RRGGBB in [r, g, b]. */
    private static int[] hexToRgb(String color) {
        // Returns white (255, 255, 255) for null, wrong length or non-hex input, e.g. "#12345G",
        // so a bad gradient stop never throws.
        String hex = (color == null ? "" : color.trim());
        if (hex.startsWith("#")) hex = hex.substring(1);
        if (hex.length() != 6) return new int[]{255, 255, 255};
        try {
            return new int[]{
                Integer.parseInt(hex.substring(0, 2), 16),
                Integer.parseInt(hex.substring(2, 4), 16),
                Integer.parseInt(hex.substring(4, 6), 16)
            };
        } catch (Exception e) { return new int[]{255, 255, 255}; }
    }

    /**
     * Keeps each channel in 0 to 255, the range in which %02X always produces exactly two hex
     * digits.
     */
    private static int clamp(int v) { return Math.max(0, Math.min(255, v)); }

    /**
     * Findet die Position des schließenden > für einen Tag der bei fromIndex beginnt.
     * Überspringt innere Tags verschachtelt.
     */
    private static int findClosingAngle(String text, int fromIndex) {
        // Callers start one past the tag's own <, so depth 0 means the matching >; inner tags
        // raise and lower depth. In "<gradient:#F00000:#0000FF:<b>Hi</b>>" both inner tags are
        // skipped and the last > is returned; -1 means no match.
        int depth = 0;
        for (int i = fromIndex; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '<') depth++;
            else if (ch == '>') {
                if (depth == 0) return i;
                depth--;
            }
        }
        return -1;
    }

    /**
     * Zero-padded three-digit index, e.g. slot 7 gives "~vt007", so the names sort as text in slot
     * order for indices below 1000.
     */
    private static String fakeName(int i) { return String.format("~vt%03d", i); }

    /**
     * Only the first character is upper-cased, the rest is kept as is, e.g. "sV1" gives "SV1";
     * null and empty strings are returned unchanged.
     */
    private static String capitalize(String s) {
        return (s == null || s.isEmpty()) ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Builds the separator lines from repeated copies of one character; ensureConfigExists uses
     * the same 53-character line.
     */
    private static String rep(char ch, int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) sb.append(ch);
        return sb.toString();
    }

    /**
     * Trims before parsing and returns fb for null, empty or non-numeric input, e.g. " 8 " gives 8
     * and "eight" gives fb.
     */
    private int parseInt(String s, int fb) {
        try { return Integer.parseInt(s == null ? "" : s.trim()); } catch (Exception e) { return fb; }
    }

    // ── Config ────────────────────────────────────────────────────────────────

    private void ensureConfigExists() {
        // An existing file is never touched, so keys added here reach only new installs; a write
        // failure is logged and loadConfig then uses the built-in defaults. The written tab_size
        // of 160 gives 8 columns only in onEnable's fallback.
        File f = new File(plugin.getDataFolder(), CONFIG_FILE);
        if (f.exists()) return;
        if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
        String sep = rep('\u2501', 53);
        String content =
                "# TablistModule Konfiguration\n"
                        + "tablist.enabled=true\n"
                        + "tablist.tab_size=160\n"
                        + "tablist.update_interval=5\n"
                        + "# Layout-Modus: classic oder compact\n"
                        + "tablist.layout=compact\n"
                        + "tablist.server_order=\n"
                        + "tablist.hidden_servers=\n"
                        + "tablist.rank_order=owner,mod,primo,vip,scout,bewohner\n\n"
                        + "# column_header: full = großer Spalten-Header (alte Markierung)\n"
                        + "#                none = kein Header, Zeile 0 ist für Spieler frei (ExampleUser-Wunsch)\n"
                        + "#                small = wie none, aber Server-Namen erscheinen im Tab-Footer\n"
                        + "tablist.column_header=none\n"
                        + "# player_display: server = Server-basiert (default) | custom = alle zusammen nach Rang sortiert\n"
                        + "tablist.player_display=server\n\n"
                        + "tablist.header.line1=&8&m" + sep + "\n"
                        + "tablist.header.line2=                    &6&lSample Realm\n"
                        + "tablist.header.line3=&8&m" + sep + "\n\n"
                        + "tablist.footer.line1=&8&m" + sep + "\n"
                        + "tablist.footer.line2= &7Discord: &ediscord.sample-realm.example  &8|  &7Shop: &esample-realm.example/shop\n"
                        + "tablist.footer.line3=&8&m" + sep + "\n\n"
                        + "# \u2500\u2500 Compact Layout \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n"
                        + "# Platzhalter: %player% %rank% %server% %world% %time% %balance% %ping% %online%\n"
                        + "# spacer=true: leere Zeile = Abstand | spacer=false: leere Zeile = \u00fcberspringen\n"
                        + "tablist.compact.header.line1=&6&lSample Realm &8\u2022 &2Hallo, &a%player%&7!\n"
                        + "tablist.compact.header.line2=&dCitybuild &8\u2022 &aSurvival &8\u2022 &eMinigames\n"
                        + "tablist.compact.header.line2.spacer=false\n"
                        + "tablist.compact.header.line3=\n"
                        + "tablist.compact.header.line3.spacer=false\n\n"
                        + "tablist.compact.footer.line1=\n"
                        + "tablist.compact.footer.line1.spacer=false\n"
                        + "tablist.compact.footer.line2=&7Zeit: &f%time%  &8|  &7Spieler: &f%online%  &8|  &7Ping: &f%ping%ms\n"
                        + "tablist.compact.footer.line2.spacer=false\n"
                        + "tablist.compact.footer.line3=&7Kontostand: &a$%balance%  &8|  &7Server: &f%server%  &8|  &7Welt: &f%world%\n"
                        + "tablist.compact.footer.line3.spacer=false\n"
                        + "tablist.compact.footer.line4=\n"
                        + "tablist.compact.footer.line4.spacer=false\n"
                        + "tablist.compact.footer.line5=\n"
                        + "tablist.compact.footer.line5.spacer=false\n"
                        + "tablist.compact.footer.line6=\n"
                        + "tablist.compact.footer.line6.spacer=false\n\n"
                        + "tablist.color.server_header=&6&l\n"
                        + "# Server-Liste im Footer anzeigen (true/false)\n"
                        + "tablist.compact.footer.serverlist=true\n"
                        + "tablist.time_format=HH:mm:ss / h:mm a\n"
                        + "tablist.timezone=Europe/Berlin\n\n"
                        + "# \u2500\u2500 Info-Spalte (nur classic) \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n"
                        + "tablist.info.order=website,name,rank,server,world,time,teamspeak\n\n"
                        + "tablist.info.website.enabled=true\n"
                        + "tablist.info.website.label=&b&lWebsite:\n"
                        + "tablist.info.website.type=website\n"
                        + "tablist.info.website.value=&fsample-realm.example\n\n"
                        + "tablist.info.name.enabled=true\n"
                        + "tablist.info.name.label=&b&lName:\n"
                        + "tablist.info.name.type=name\n\n"
                        + "tablist.info.rank.enabled=true\n"
                        + "tablist.info.rank.label=&b&lRank:\n"
                        + "tablist.info.rank.type=rank\n\n"
                        + "tablist.info.server.enabled=true\n"
                        + "tablist.info.server.label=&b&lServer:\n"
                        + "tablist.info.server.type=server\n\n"
                        + "tablist.info.world.enabled=true\n"
                        + "tablist.info.world.label=&b&lWorld:\n"
                        + "tablist.info.world.type=world\n\n"
                        + "tablist.info.time.enabled=true\n"
                        + "tablist.info.time.label=&b&lTime:\n"
                        + "tablist.info.time.type=time\n\n"
                        + "tablist.info.teamspeak.enabled=true\n"
                        + "tablist.info.teamspeak.label=&b&lTeamspeak:\n"
                        + "tablist.info.teamspeak.type=teamspeak\n"
                        + "tablist.info.teamspeak.value=&fts.sample-realm.example\n\n"
                        + "# \u2500\u2500 Server-Symbole \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n"
                        + "# Format: tablist.symbol.<servername>=&FarbCode Symbol\n"
                        + "# Farben: & + Code (z.B. &6 = Gold) oder &#RRGGBB / {#RRGGBB} / <#RRGGBB>\n"
                        + "# Emojis und Unicode-Symbole werden unterstützt.\n"
                        + "# Der Symbol-Text erscheint hinter dem Spielernamen in der Tablist.\n"
                        + "tablist.symbol.lobby=&f\uD83C\uDFE0\n"
                        + "tablist.symbol.sv1=&6\u26CF\uFE0F\n"
                        + "# tablist.symbol.farmwelt=&a\uD83C\uDF3F\n"
                        + "# tablist.symbol.spielerwelt=&e\u2728\n"
                        + "# tablist.symbol.game=&d\uD83C\uDFAE\n";
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) { plugin.getLogger().warning("[TablistModule] Config: " + e.getMessage()); }
    }

    private void loadConfig() {
        File file = new File(plugin.getDataFolder(), CONFIG_FILE);
        Map<String,String> map = new LinkedHashMap<>();
        if (file.exists()) {
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    int eq = line.indexOf('=');
                    if (eq < 1) continue;
                    map.put(line.substring(0, eq).trim(), line.substring(eq + 1));
                }
            } catch (Exception e) { plugin.getLogger().warning("[TablistModule] Ladefehler: " + e.getMessage()); }
        }

        // Missing keys fall back to the given default; for text lines that default is the field's
        // current value, so an absent key leaves the built-in text in place.
        java.util.function.BiFunction<String,String,String> get =
                (k, d) -> map.getOrDefault(k, d);

        configuredTabSize = parseInt(get.apply("tablist.tab_size",    "0"), 0);
        configuredColumns = parseInt(get.apply("tablist.columns",     "0"), 0);
        // Boolean.parseBoolean treats anything but "true" in any case as false, so e.g. "yes"
        // disables the module, and the same holds for every flag below.
        enabled        = Boolean.parseBoolean(get.apply("tablist.enabled",   "true"));
        updateInterval = parseInt(get.apply("tablist.update_interval", "5"), 5);
        // Modes are trimmed and lowercased, so "Compact " matches "compact".
        layoutMode     = get.apply("tablist.layout", "compact").trim().toLowerCase();
        columnHeaderMode = get.apply("tablist.column_header", "none").trim().toLowerCase();
        playerDisplayMode = get.apply("tablist.player_display", "server").trim().toLowerCase();

        headerLine1 = get.apply("tablist.header.line1", headerLine1);
        headerLine2 = get.apply("tablist.header.line2", headerLine2);
        headerLine3 = get.apply("tablist.header.line3", headerLine3);
        footerLine1 = get.apply("tablist.footer.line1", footerLine1);
        footerLine2 = get.apply("tablist.footer.line2", footerLine2);
        footerLine3 = get.apply("tablist.footer.line3", footerLine3);

        compactHeader1 = get.apply("tablist.compact.header.line1", compactHeader1);
        compactHeader2 = get.apply("tablist.compact.header.line2", compactHeader2);
        compactHeader3 = get.apply("tablist.compact.header.line3", compactHeader3);
        compactHeader1Spacer = Boolean.parseBoolean(get.apply("tablist.compact.header.line1.spacer", "false"));
        compactHeader2Spacer = Boolean.parseBoolean(get.apply("tablist.compact.header.line2.spacer", "false"));
        compactHeader3Spacer = Boolean.parseBoolean(get.apply("tablist.compact.header.line3.spacer", "false"));
        compactHeader4 = get.apply("tablist.compact.header.line4", compactHeader4);
        compactHeader4Spacer = Boolean.parseBoolean(get.apply("tablist.compact.header.line4.spacer", "false"));
        compactFooter1 = get.apply("tablist.compact.footer.line1", compactFooter1);
        compactFooter2 = get.apply("tablist.compact.footer.line2", compactFooter2);
        compactFooter3 = get.apply("tablist.compact.footer.line3", compactFooter3);
        compactFooter4 = get.apply("tablist.compact.footer.line4", compactFooter4);
        compactFooter5 = get.apply("tablist.compact.footer.line5", compactFooter5);
        compactFooter6 = get.apply("tablist.compact.footer.line6", compactFooter6);
        compactFooter1Spacer = Boolean.parseBoolean(get.apply("tablist.compact.footer.line1.spacer", "false"));
        compactFooter2Spacer = Boolean.parseBoolean(get.apply("tablist.compact.footer.line2.spacer", "false"));
        compactFooter3Spacer = Boolean.parseBoolean(get.apply("tablist.compact.footer.line3.spacer", "false"));
        compactFooter4Spacer = Boolean.parseBoolean(get.apply("tablist.compact.footer.line4.spacer", "false"));
        compactFooter5Spacer = Boolean.parseBoolean(get.apply("tablist.compact.footer.line5.spacer", "false"));
        compactFooter6Spacer = Boolean.parseBoolean(get.apply("tablist.compact.footer.line6.spacer", "false"));

        colorSrvHeader = get.apply("tablist.color.server_header", colorSrvHeader);
        showFooterServerList = Boolean.parseBoolean(get.apply("tablist.compact.footer.serverlist", "true"));
        timeFormat     = get.apply("tablist.time_format", timeFormat);
        timeZone       = get.apply("tablist.timezone",    timeZone);

        // An invalid pattern makes SimpleDateFormat throw IllegalArgumentException, and the
        // default pattern is used instead, in the JVM's default time zone.
        try {
            sdf = new SimpleDateFormat(timeFormat);
            sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
        } catch (Exception e) { sdf = new SimpleDateFormat("HH:mm:ss / h:mm a"); }

        // Rang-Reihenfolge
        rankOrder.clear();
        // Example: "Owner, mod,,VIP" gives [owner, mod, vip]; blank items are dropped.
        String rankRaw = get.apply("tablist.rank_order", "").trim();
        if (!rankRaw.isEmpty())
            for (String s : rankRaw.split(",")) { String t = s.trim(); if (!t.isEmpty()) rankOrder.add(t.toLowerCase()); }

        serverOrder.clear();
        // Server names keep their case, since they are passed to getServerInfo and shown in
        // headers and the footer list.
        String raw = get.apply("tablist.server_order", "").trim();
        if (!raw.isEmpty())
            for (String s : raw.split(",")) { String t = s.trim(); if (!t.isEmpty()) serverOrder.add(t); }

        hiddenServers.clear();
        String hRaw = get.apply("tablist.hidden_servers", "").trim();
        if (!hRaw.isEmpty())
            for (String s : hRaw.split(",")) { String t = s.trim().toLowerCase(); if (!t.isEmpty()) hiddenServers.add(t); }

        infoEntries.clear();
        // Each id names a group of tablist.info.<id>.* keys, and missing keys give enabled true,
        // an empty label, type custom and an empty value. An order yielding no ids, such as an
        // empty value, restores the seven default entries below.
        String orderRaw = get.apply("tablist.info.order", "website,name,rank,server,world,time,teamspeak").trim();
        for (String id : orderRaw.split(",")) {
            id = id.trim(); if (id.isEmpty()) continue;
            boolean en   = Boolean.parseBoolean(get.apply("tablist.info."+id+".enabled", "true"));
            String label = get.apply("tablist.info."+id+".label", "");
            String type  = get.apply("tablist.info."+id+".type",  "custom");
            String value = get.apply("tablist.info."+id+".value", "");
            infoEntries.add(new InfoEntry(label, type, value, en));
        }
        if (infoEntries.isEmpty()) {
            infoEntries.add(new InfoEntry("&b&lWebsite:",    "website",  "&fsample-realm.example",     true));
            infoEntries.add(new InfoEntry("&b&lName:",       "name",     "",                       true));
            infoEntries.add(new InfoEntry("&b&lRank:",       "rank",     "",                       true));
            infoEntries.add(new InfoEntry("&b&lServer:",     "server",   "",                       true));
            infoEntries.add(new InfoEntry("&b&lWorld:",      "world",    "",                       true));
            infoEntries.add(new InfoEntry("&b&lTime:",       "time",     "",                       true));
            infoEntries.add(new InfoEntry("&b&lTeamspeak:",  "teamspeak","&fts.sample-realm.example",  true));
        }

        // ── Server-Symbole laden ────────────────────────────────────────────
        serverSymbols.clear();
        // Scans every loaded key for the symbol prefix; the server part is trimmed and lowercased,
        // the value trimmed, and entries with an empty name or symbol are skipped. Symbols keep
        // the order in which their keys first appeared in the file.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("tablist.symbol.")) {
                String srvName = key.substring("tablist.symbol.".length()).trim().toLowerCase();
                String symbol  = entry.getValue().trim();
                if (!srvName.isEmpty() && !symbol.isEmpty()) {
                    serverSymbols.put(srvName, symbol);
                    plugin.getLogger().info("[TablistModule] Symbol: " + srvName + " → " + symbol);
                }
            }
        }
    }
}
