/*
 * Runs a BungeeCord plugin that builds its features from modules and reports their state over
 * HTTP. onEnable registers and enables VerifyModule alone, then registers the rest and enables
 * them with a second enableAll call, which picks up only the newly added modules. Both the chat
 * module choice and the HTTP port come from verify.properties, which is read once and cached. An
 * embedded JDK HttpServer sends every path to handleHttp. That method answers /status with
 * snapshots from the network, antibot and stats modules, and passes POST requests to the broadcast
 * and network modules or into the static per-player maps. Every reply, errors included, is a JSON
 * body.
 */
package net.velvator.status;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.velvator.status.module.Module;
import net.velvator.status.module.ModuleManager;
import net.velvator.status.modules.antibot.AntiBotModule;
import net.velvator.status.modules.broadcast.BroadcastModule;
import net.velvator.status.modules.chat.ChatModule;
import net.velvator.status.modules.commandblocker.CommandBlockerModule;
import net.velvator.status.modules.customcommands.CustomCommandModule;
import net.velvator.status.modules.economy.EconomyListener;
import net.velvator.status.modules.economy.EconomyModule;
import net.velvator.status.modules.globalchat.GlobalChatModule;
import net.velvator.status.modules.help.HelpModule;
import net.velvator.status.modules.navigation.NavigationModule;
import net.velvator.status.modules.network.MultiAccountGuard;
import net.velvator.status.modules.network.NetworkInfoModule;
import net.velvator.status.modules.serverswitcher.ServerSwitcherModule;
import net.velvator.status.modules.tablist.TablistModule;
import net.velvator.status.modules.vanish.VanishModule;
import net.velvator.status.modules.verify.VerifyModule;
import net.velvator.status.stats.PlayerStats;
import net.velvator.status.stats.StatsModule;

/**
 * Hauptklasse: erstellt und aktiviert alle Module und bietet die HTTP-Status-API.
 *
 * Spielerdaten der Backends (Welt, AFK, Kontostand, PlaceholderAPI-Werte) kommen über
 * POST /player herein und werden in den statischen Maps gehalten, die Tablist und Economy lesen.
 */
public class StatusAPI extends Plugin {

    /**
     * Written by handleHttp on the HTTP server's thread while other code reads them, hence
     * concurrent maps; a later /player update for the same UUID replaces the value.
     */
    public static final ConcurrentHashMap<UUID, Boolean> playerAfk = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<UUID, String> playerWorlds = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<UUID, Double> playerBalances = new ConcurrentHashMap<>();
    /** PAPI-Werte je Spieler, Token-Namen ohne %. */
    public static final ConcurrentHashMap<UUID, Map<String, String>> playerPapi = new ConcurrentHashMap<>();

    /**
     * Registration order is also enable order, and the reverse is disable order.
     */
    private final ModuleManager moduleManager = new ModuleManager();
    /**
     * Cache for getVerifyProperties; null means the file is read again on the next call.
     */
    private Properties verifyProperties;
    /**
     * Stays null when HttpServer.create fails, which is why onDisable checks it.
     */
    private HttpServer httpServer;

    /**
     * Logged at FINE, so it only appears when the plugin logger's level lets FINE through.
     */
    public static void debugLog(Plugin plugin, String message) {
        plugin.getLogger().fine(message);
    }

    @Override
    public void onEnable() {
        // Reihenfolge: Verify kopiert verify.properties vor Navigation und Help und wird zuerst
        // aktiviert, damit die Chat-Wahl die Datei liest: chat.enabled=true GlobalChat, sonst ChatModule.
        // AntiBot und NetworkInfo kopieren network-guard.properties vor MultiAccountGuard.
        moduleManager.register(new VerifyModule());
        // Enables only VerifyModule; the manager counts enabled modules, so the call at the end of
        // this method starts at the second module.
        moduleManager.enableAll(this);
        moduleManager.register(new NavigationModule());
        moduleManager.register(new HelpModule());
        moduleManager.register(new ServerSwitcherModule());
        moduleManager.register(new CommandBlockerModule());
        moduleManager.register(new CustomCommandModule());
        moduleManager.register(new BroadcastModule());
        moduleManager.register(new AntiBotModule());
        moduleManager.register(new NetworkInfoModule());
        moduleManager.register(new MultiAccountGuard());
        moduleManager.register(new StatsModule());
        moduleManager.register(new TablistModule());
        // This is the first getVerifyProperties call, made after VerifyModule is enabled; an
        // earlier call would have cached an empty Properties. A missing key means true, and
        // parseBoolean ignores case, so " TRUE " picks GlobalChatModule while "yes" picks
        // ChatModule.
        boolean globalChat = Boolean.parseBoolean(getVerifyProperties().getProperty("chat.enabled", "true").trim());
        moduleManager.register(globalChat ? new GlobalChatModule() : new ChatModule());
        moduleManager.register(new VanishModule());
        // Kept in a local so its manager can be handed to EconomyListener once enableAll has run.
        EconomyModule economy = new EconomyModule();
        moduleManager.register(economy);
        moduleManager.enableAll(this);

        getProxy().getPluginManager().registerListener(this, new EconomyListener(this, economy.getManager()));
        getProxy().getPluginManager().registerCommand(this, new StatusApiCommand());
        // Started last; it reads its port from the already cached properties.
        startHttpServer();
    }

    @Override
    public void onDisable() {
        // stop(0) does not wait for running exchanges; stopping before disableAll keeps new
        // requests from reaching modules that are shutting down.
        if (httpServer != null) httpServer.stop(0);
        moduleManager.disableAll(this);
    }

    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    /** verify.properties aus dem Datenordner (von VerifyModule angelegt). */
    public Properties getVerifyProperties() {
        // A missing file leaves props empty, so every caller falls back to its defaults; on a read
        // error whatever was loaded so far is cached.
        if (verifyProperties == null) {
            Properties props = new Properties();
            File file = new File(getDataFolder(), "verify.properties");
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    // Wrapped in a UTF-8 reader because Properties.load on a raw stream decodes as
                    // ISO-8859-1.
                    props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                } catch (IOException e) {
                    getLogger().warning("verify.properties konnte nicht gelesen werden: " + e.getMessage());
                }
            }
            verifyProperties = props;
        }
        return verifyProperties;
    }

    /** /statusapi reload: liest verify.properties neu und startet die Tablist neu. */
    private void reload() {
        // Clearing the cache forces the next line to read the file again; other modules see the
        // new values on their next getVerifyProperties call, but only the tablist is restarted.
        verifyProperties = null;
        getVerifyProperties();
        // Found by the name getName() reports; when no module has that name, the reload only
        // refreshes the properties.
        Module tablist = moduleManager.getModule("TablistModule");
        if (tablist != null) {
            tablist.onDisable(this);
            // The cast requires the tablist module to implement Listener, otherwise a
            // ClassCastException leaves this command.
            getProxy().getPluginManager().unregisterListener((Listener) tablist);
            tablist.onEnable(this);
        }
    }

    /**
     * Inner class so execute can call the private reload; name "statusapi", permission
     * "statusapi.admin", alias "sapi".
     */
    private class StatusApiCommand extends Command {
        StatusApiCommand() {
            super("statusapi", "statusapi.admin", "sapi");
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            // Exactly one argument, matched without regard to case; anything else prints the usage
            // line.
            if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
                reload();
                sender.sendMessage(new TextComponent(ChatColor.GREEN + "StatusAPI neu geladen (verify.properties, Tablist)."));
            } else {
                sender.sendMessage(new TextComponent(ChatColor.RED + "Benutzung: /statusapi reload"));
            }
        }
    }

    // ── HTTP-API ──────────────────────────────────────────────────────────────

    private void startHttpServer() {
        // Default 9876; the value is trimmed before parsing.
        int port = Integer.parseInt(getVerifyProperties().getProperty("statusapi.http.port", "9876").trim());
        try {
            // Binds the wildcard address on that port; a backlog of 0 lets the system choose.
            httpServer = HttpServer.create(new InetSocketAddress(port), 0);
            // A single root context, so handleHttp receives every path and does its own routing.
            httpServer.createContext("/", this::handleHttp);
            // No executor is set, so the JDK default runs each exchange on the server's own
            // thread, one after another.
            httpServer.start();
            getLogger().info("HTTP-API lauscht auf Port " + port + ".");
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "HTTP-API konnte nicht auf Port " + port + " starten", e);
        }
    }

    /**
     * Every branch sets code and answer, and any RuntimeException becomes a 400, so the reply code
     * below always runs.
     */
    private void handleHttp(HttpExchange ex) throws IOException {
        int code = 200;
        Object answer;
        try {
            // getPath excludes the query string, so "/status?x=1" still matches "/status".
            String path = ex.getRequestURI().getPath();
            // Null when the header is absent; only /attack checks it here, the broadcast calls get
            // it as it is.
            String key = ex.getRequestHeaders().getFirst("X-API-Key");
            // /status is served for any HTTP method and without a key.
            if (path.equals("/status")) {
                Map<String, Object> status = new LinkedHashMap<>();
                status.put("network", moduleManager.getModule(NetworkInfoModule.class).buildSnapshot());
                status.put("antibot", moduleManager.getModule(AntiBotModule.class).buildSnapshot());
                List<Map<String, Object>> stats = new ArrayList<>();
                // A LinkedHashMap keeps the top-level order network, antibot, stats, while the
                // fields of each Map.of entry come out in no fixed order; Map.of also throws on a
                // null value, which turns into a 400.
                for (PlayerStats ps : moduleManager.getModule(StatsModule.class).getManager().all())
                    stats.add(Map.of("uuid", ps.uuid.toString(), "name", ps.name, "joins", ps.joins, "firstSeen", ps.firstSeen,
                            "lastSeen", ps.lastSeen, "playtime", ps.getPlaytimeWithCurrentSession()));
                status.put("stats", stats);
                answer = status;
            } else if (!"POST".equals(ex.getRequestMethod())) {
                code = 405;
                answer = Map.of("error", "POST erwartet");
            } else {
                // The body must be one JSON object; malformed JSON, an array or an empty body
                // throws a runtime exception and yields 400.
                JsonObject body = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
                // Both modules are looked up for every POST path, even where unused; a missing
                // module only fails once it is called.
                BroadcastModule broadcast = moduleManager.getModule(BroadcastModule.class);
                NetworkInfoModule network = moduleManager.getModule(NetworkInfoModule.class);
                switch (path) {
                    case "/broadcast":
                        // The presence of timestampMillis chooses a scheduled broadcast, which
                        // also takes recur and clientScheduleId, over an immediate one.
                        answer = Map.of("success", body.has("timestampMillis")
                                ? broadcast.scheduleBroadcast(body.get("timestampMillis").getAsLong(), str(body, "sourceName"),
                                        str(body, "message"), str(body, "type"), key, str(body, "prefix"), str(body, "prefixColor"),
                                        str(body, "bracketColor"), str(body, "messageColor"), str(body, "recur"), str(body, "clientScheduleId"))
                                : broadcast.handleBroadcast(str(body, "sourceName"), str(body, "message"), str(body, "type"), key,
                                        str(body, "prefix"), str(body, "prefixColor"), str(body, "bracketColor"), str(body, "messageColor")));
                        break;
                    case "/broadcast/cancel":
                        answer = Map.of("success", broadcast.cancelScheduled(str(body, "clientScheduleId")));
                        break;
                    case "/attack":
                        // The break inside the if leaves the switch with the 403 answer.
                        if (!network.isAttackApiKeyValid(key)) {
                            code = 403;
                            answer = Map.of("success", false, "error", "API-Key fehlt oder ist falsch");
                            break;
                        }
                        // Absent numeric fields are passed as null rather than 0.
                        answer = Map.of("success", network.sendAttackNotification(str(body, "event"),
                                body.has("connectionsPerSecond") ? body.get("connectionsPerSecond").getAsInt() : null,
                                body.has("blockedIps") ? body.get("blockedIps").getAsInt() : null,
                                body.has("blockedConnections") ? body.get("blockedConnections").getAsLong() : null,
                                str(body, "source")));
                        break;
                    case "/player":
                        // uuid is required; a missing one gives UUID.fromString(null) and a
                        // malformed one an IllegalArgumentException, both answered with 400.
                        UUID uuid = UUID.fromString(str(body, "uuid"));
                        // Each field is optional and only present ones are written;
                        // {"uuid":…,"afk":true} changes AFK and keeps the stored world and
                        // balance.
                        if (body.has("world")) playerWorlds.put(uuid, str(body, "world"));
                        if (body.has("afk")) playerAfk.put(uuid, body.get("afk").getAsBoolean());
                        if (body.has("balance")) playerBalances.put(uuid, body.get("balance").getAsDouble());
                        // The placeholder map replaces the old one rather than merging; an object,
                        // array or JSON null value makes getAsString throw, after world, afk and
                        // balance were already stored.
                        if (body.has("placeholders")) {
                            Map<String, String> papi = new HashMap<>();
                            for (Map.Entry<String, JsonElement> e : body.getAsJsonObject("placeholders").entrySet())
                                papi.put(e.getKey(), e.getValue().getAsString());
                            playerPapi.put(uuid, papi);
                        }
                        answer = Map.of("success", true);
                        break;
                    default:
                        code = 404;
                        answer = Map.of("error", "Unbekannter Pfad");
                }
            }
        } catch (RuntimeException e) {
            // A null exception message becomes the text "null" through String.valueOf, since
            // Map.of rejects null values.
            code = 400;
            answer = Map.of("error", String.valueOf(e.getMessage()));
        }
        byte[] out = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The length must be the exact byte count of the UTF-8 body and must be sent before the
        // body is written.
        ex.sendResponseHeaders(code, out.length);
        // Closing the response stream ends the exchange.
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * Returns null for an absent field or JSON null; a number comes back as its text, 5 as "5",
     * and an object or array throws.
     */
    private static String str(JsonObject body, String name) {
        JsonElement e = body.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
