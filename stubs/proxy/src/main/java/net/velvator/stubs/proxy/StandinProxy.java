// Stand-in for the BungeeCord proxy: a runnable jar that loads plugins/*.jar through the real
// PluginManager and plays players from lines typed on standard input (EOF = stop):
//   join <name> [ip]        PreLogin, PostLogin, then connect to the first server
//   chat <name> <text>      ChatEvent; "/cmd" runs a proxy command, anything else goes to the backend
//   switch <name> <server>  tab <name> <text>  quit <name>  perm <name> <node>  tablist <name>  stop
//   anything else           a console command ("/chat hi" too, for commands named like a line above)
// What players and the console receive is printed as "[Alice] text" / "[Console] text", click
// events as {run_command:/x}, line breaks as \n; proxy happenings start with "* ", log records
// with "[INFO]" etc.
// System properties: standin.servers=a,b (default lobby,survival), standin.maxPlayers (100),
// standin.colors=true (legacy colour codes with & instead of plain text), standin.debug=true (FINE
// log records), standin.ack=true ("[ack] n" once the n-th line is done).
package net.velvator.stubs.proxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.introspector.PropertyUtils;

import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.Favicon;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.AsyncEvent;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.event.EventBus;
import net.md_5.bungee.tab.TabList;

public class StandinProxy extends ProxyServer {

    static final int PROTOCOL = 767;
    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    private static final boolean COLORS = Boolean.getBoolean("standin.colors");
    private static final Map<String, String> TRANSLATIONS = Map.of(
            "no_permission", "§cYou do not have permission to execute this command!",
            "already_connected", "§cYou are already connected to this server!");

    private final Logger logger = Logger.getLogger("StandinProxy");
    private final PluginManager pluginManager;
    private final StandinScheduler scheduler = new StandinScheduler();
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final Map<UUID, UserConnection> players = new ConcurrentHashMap<>();
    private final Set<String> channels = ConcurrentHashMap.newKeySet();
    private final ListenerInfo listener;
    private final ProxyConfig config;
    private final CommandSender console = new Console();

    StandinProxy() {
        logger.setUseParentHandlers(false);
        logger.setLevel(Boolean.getBoolean("standin.debug") ? Level.FINE : Level.INFO);
        logger.addHandler(new Handler() {
            private final SimpleFormatter format = new SimpleFormatter();

            @Override
            public void publish(LogRecord r) {
                // Colour codes are dropped, as a console without colours shows them.
                out("[" + r.getLevel().getName() + "] " + ChatColor.stripColor(format.formatMessage(r))
                        + (r.getThrown() == null ? "" : " (" + r.getThrown() + ")"));
                if (r.getThrown() != null) r.getThrown().printStackTrace();
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
        int port = 25566;
        for (String name : System.getProperty("standin.servers", "lobby,survival").split(","))
            servers.put(name.trim(), new StandinServer(name.trim(), new InetSocketAddress("127.0.0.1", port++)));
        int limit = Integer.getInteger("standin.maxPlayers", 100);
        listener = new ListenerInfo(new InetSocketAddress("127.0.0.1", 25565), "Stand-in proxy", limit, 60,
                new ArrayList<>(servers.keySet()), false, Map.of(), "GLOBAL_PING", false, false, 25565, false, false);
        config = new Config(limit);
        // As PluginManager(ProxyServer) sets it up, but without a LibraryLoader: the Maven resolver
        // it needs is not shipped, and the plug-ins here declare no libraries.
        Constructor yamlConstructor = new Constructor(new LoaderOptions());
        PropertyUtils propertyUtils = yamlConstructor.getPropertyUtils();
        propertyUtils.setSkipMissingProperties(true);
        yamlConstructor.setPropertyUtils(propertyUtils);
        pluginManager = new PluginManager(this, new Yaml(yamlConstructor), new EventBus(logger), null);
    }

    public static void main(String[] args) throws IOException {
        System.setOut(OUT);
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        StandinProxy proxy = new StandinProxy();
        ProxyServer.setInstance(proxy);
        File plugins = proxy.getPluginsFolder();
        plugins.mkdirs();
        proxy.pluginManager.detectPlugins(plugins);
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        out("* stand-in proxy started with servers " + proxy.servers.keySet());

        boolean ack = Boolean.getBoolean("standin.ack");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        for (int n = 1; (line = in.readLine()) != null && !line.trim().equals("stop"); n++) {
            try {
                proxy.handle(line);
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                out("* cannot do '" + line + "': " + e.getMessage());
            } catch (RuntimeException e) {
                out("* line '" + line + "' failed: " + e);
                e.printStackTrace();
            }
            if (ack) out("[ack] " + n);
        }
        proxy.stop();
    }

    private void handle(String line) {
        String[] a = line.split(" ", 3);
        switch (a[0]) {
            case "" -> { }
            case "join" -> join(a[1], a.length > 2 ? a[2].trim() : "127.0.0.1");
            case "chat" -> chat(user(a[1]), a[2]);
            case "switch" -> {
                ServerInfo target = getServerInfo(a[2].trim());
                if (target == null) throw new IllegalArgumentException("no server " + a[2]);
                user(a[1]).connect(target);
            }
            case "tab" -> tab(user(a[1]), a[2]);
            case "quit" -> user(a[1]).leave("left");
            case "perm" -> {
                user(a[1]).setPermission(a[2].trim(), true);
                out("* " + a[1] + " has permission " + a[2].trim());
            }
            case "tablist" -> user(a[1]).printTabList();
            default -> {
                String command = line.startsWith("/") ? line.substring(1) : line;
                if (!pluginManager.dispatchCommand(console, command)) out("* unknown command: " + command);
            }
        }
    }

    private UserConnection user(String name) {
        UserConnection user = (UserConnection) getPlayer(name.trim());
        if (user == null) throw new IllegalArgumentException(name + " is not online");
        return user;
    }

    /**
     * Only PreLoginEvent and PostLoginEvent are fired and the player limit is not checked;
     * BungeeCord fires LoginEvent between the two and refuses logins once the proxy is full.
     */
    private void join(String name, String ip) {
        StandinPendingConnection pending = new StandinPendingConnection(name, new InetSocketAddress(ip, 50000), listener);
        PreLoginEvent pre = fire(done -> new PreLoginEvent(pending, done));
        if (pre.isCancelled() || !pending.isConnected()) {
            BaseComponent reason = pre.isCancelled() ? pre.getReason() : pending.refusal();
            out("* login of " + name + " refused" + (reason == null ? "" : ": " + text(reason)));
            return;
        }
        UserConnection user = new UserConnection(this, pending);
        players.put(user.getUniqueId(), user);
        out("* " + name + " joined from " + ip);
        PostLoginEvent post = fire(done -> new PostLoginEvent(user, servers.values().iterator().next(), done));
        // A player kicked during PostLogin is already gone; connectTo then does nothing.
        if (post.getTarget() != null) user.connectTo(post.getTarget(), ServerConnectEvent.Reason.JOIN_PROXY);
    }

    /** Calls an async event and waits until every plug-in that registered an intent completed it. */
    private <T extends AsyncEvent<T>> T fire(Function<Callback<T>, T> event) {
        CompletableFuture<T> done = new CompletableFuture<>();
        pluginManager.callEvent(event.apply((result, error) -> done.complete(result)));
        // Blocks the input loop for up to 30 seconds, after which join throws and the main loop
        // reports the line as failed; BungeeCord instead goes on with the login from the callback
        // without blocking a thread.
        return done.orTimeout(30, TimeUnit.SECONDS).join();
    }

    private void chat(UserConnection user, String text) {
        ChatEvent event = pluginManager.callEvent(new ChatEvent(user, user.getServer(), text));
        if (event.isCancelled()) return;
        String message = event.getMessage();
        if (!message.startsWith("/") || !pluginManager.dispatchCommand(user, message.substring(1))) forward(user, message);
    }

    /** A chat line or command the player's backend server gets. */
    public void forward(UserConnection user, String message) {
        String server = user.getServer() == null ? "no server" : user.getServer().getInfo().getName();
        out("* " + user.getName() + " -> " + server + ": " + message);
    }

    private void tab(UserConnection user, String cursor) {
        List<String> suggestions = new ArrayList<>();
        if (cursor.startsWith("/")) pluginManager.dispatchCommand(user, cursor.substring(1), suggestions);
        TabCompleteEvent event = pluginManager.callEvent(new TabCompleteEvent(user, user.getServer(), cursor, suggestions));
        out("* suggestions for " + user.getName() + ": "
                + (event.isCancelled() ? "(cancelled)" : String.join(", ", event.getSuggestions())));
    }

    /** After UserConnection.leave: PlayerDisconnectEvent, then the player is gone. */
    public void remove(UserConnection user) {
        pluginManager.callEvent(new PlayerDisconnectEvent(user));
        players.remove(user.getUniqueId());
        updateTabLists();
    }

    public void updateTabLists() {
        for (UserConnection user : players.values()) {
            TabList handler = user.tabListHandler();
            if (handler != null) handler.onUpdate();
        }
    }

    public static void out(String line) {
        OUT.println(line);
    }

    /** Plain text of a message (legacy text with & under standin.colors), click events in braces. */
    public static String text(BaseComponent... message) {
        StringBuilder sb = new StringBuilder();
        for (BaseComponent c : message) if (c != null) render(c, null, sb);
        // One message stays one output line.
        return sb.toString().replace("\n", "\\n");
    }

    private static void render(BaseComponent c, ClickEvent outer, StringBuilder sb) {
        BaseComponent own = c.duplicate();
        own.setExtra(new ArrayList<>());
        if (COLORS) {
            // The formatting a child inherits from its parents, which a lone copy would lose.
            own.setColor(c.getColor());
            own.setBold(c.isBold());
            own.setItalic(c.isItalic());
            own.setUnderlined(c.isUnderlined());
            own.setStrikethrough(c.isStrikethrough());
            own.setObfuscated(c.isObfuscated());
            sb.append(own.toLegacyText().replace('§', '&'));
        } else {
            // A client shows § codes inside a component's text as formatting, not as text.
            sb.append(ChatColor.stripColor(own.toPlainText()));
        }
        ClickEvent click = c.getClickEvent() != null ? c.getClickEvent() : outer;
        if (c.getExtra() != null) for (BaseComponent extra : c.getExtra()) render(extra, click, sb);
        if (click != outer)
            sb.append('{').append(click.getAction().name().toLowerCase(Locale.ROOT)).append(':').append(click.getValue()).append('}');
    }

    @Override public String getName() { return "BungeeCord"; }
    @Override public String getVersion() { return "stand-in"; }

    @Override
    public String getTranslation(String name, Object... args) {
        // Only two keys are known, and any other name is formatted as the text itself, whereas
        // BungeeCord reads every key from its messages bundle and gives a placeholder naming a
        // missing one.
        return MessageFormat.format(TRANSLATIONS.getOrDefault(name, name), args);
    }

    @Override public Logger getLogger() { return logger; }
    @Override public Collection<ProxiedPlayer> getPlayers() { return List.copyOf(players.values()); }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        for (ProxiedPlayer p : players.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override public ProxiedPlayer getPlayer(UUID uuid) { return players.get(uuid); }
    @Override public Map<String, ServerInfo> getServers() { return servers; }
    public Map<String, ServerInfo> getServersCopy() { return new LinkedHashMap<>(servers); }
    @Override public ServerInfo getServerInfo(String name) { return servers.get(name); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    /**
     * The configuration adapter, reconnect handler, constructServerInfo, matchPlayer and unsafe
     * throw here; BungeeCord provides each of them, matchPlayer for example returning the online
     * players that match the given name.
     */
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
    @Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
    @Override public void stop() { stop("Proxy stopping"); }

    /** Kicks everyone, disables the plug-ins in reverse load order, cancels their tasks, exits 0. */
    @Override
    public synchronized void stop(String reason) {
        for (ProxiedPlayer p : getPlayers()) p.disconnect(reason);
        List<Plugin> plugins = new ArrayList<>(pluginManager.getPlugins());
        Collections.reverse(plugins);
        for (Plugin plugin : plugins) {
            logger.info("Disabling plugin " + plugin.getDescription().getName());
            try {
                plugin.onDisable();
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Exception disabling plugin " + plugin.getDescription().getName(), t);
            }
            scheduler.cancel(plugin);
        }
        out("* proxy stopped");
        System.exit(0);
    }

    @Override public void registerChannel(String channel) { channels.add(channel); }
    @Override public void unregisterChannel(String channel) { channels.remove(channel); }
    @Override public Collection<String> getChannels() { return Set.copyOf(channels); }
    /**
     * A fixed version text, where BungeeCord names the range of game versions it supports.
     */
    @Override public String getGameVersion() { return "1.21"; }
    @Override public int getProtocolVersion() { return PROTOCOL; }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public CommandSender getConsole() { return console; }
    @Override public File getPluginsFolder() { return new File("plugins"); }
    @Override public StandinScheduler getScheduler() { return scheduler; }
    @Override public int getOnlineCount() { return players.size(); }
    @Override public void broadcast(String message) { broadcast(TextComponent.fromLegacyText(message)); }

    @Override
    public void broadcast(BaseComponent... message) {
        for (ProxiedPlayer p : getPlayers()) p.sendMessage(message);
        console.sendMessage(message);
    }

    @Override public void broadcast(BaseComponent message) { broadcast(new BaseComponent[]{message}); }
    @Override public Collection<String> getDisabledCommands() { return List.of(); }
    @Override public ProxyConfig getConfig() { return config; }
    @Override public Collection<ProxiedPlayer> matchPlayer(String prefix) { throw new UnsupportedOperationException(); }
    @Override public Title createTitle() { return new StandinTitle(); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }

    private static final class Console implements CommandSender {
        @Override public String getName() { return "CONSOLE"; }
        @Override public void sendMessage(String message) { sendMessage(TextComponent.fromLegacyText(message)); }
        @Override public void sendMessages(String... messages) { for (String m : messages) sendMessage(m); }
        @Override public void sendMessage(BaseComponent... message) { out("[Console] " + text(message)); }
        @Override public void sendMessage(BaseComponent message) { out("[Console] " + text(message)); }
        @Override public Collection<String> getGroups() { return List.of(); }
        @Override public void addGroups(String... groups) { throw new UnsupportedOperationException(); }
        @Override public void removeGroups(String... groups) { throw new UnsupportedOperationException(); }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public void setPermission(String permission, boolean value) { throw new UnsupportedOperationException(); }
        @Override public Collection<String> getPermissions() { return List.of(); }
    }

    /**
     * Fixed settings, with only the player limit and the servers taken from system properties;
     * BungeeCord reads these from its config.yml.
     */
    private final class Config implements ProxyConfig {
        private final int limit;

        Config(int limit) { this.limit = limit; }

        @Override public int getTimeout() { return 30000; }
        @Override public String getUuid() { return "stand-in"; }
        @Override public Collection<ListenerInfo> getListeners() { return List.of(listener); }
        @Override public Map<String, ServerInfo> getServers() { return servers; }
        @Override public boolean isOnlineMode() { return false; }
        @Override public boolean isLogCommands() { return false; }
        @Override public int getRemotePingCache() { return -1; }
        @Override public int getPlayerLimit() { return limit; }
        @Override public Collection<String> getDisabledCommands() { return List.of(); }
        @Override public int getServerConnectTimeout() { return 5000; }
        @Override public int getRemotePingTimeout() { return 5000; }
        @Override public int getThrottle() { return 0; }
        @Override public boolean isIpForward() { return false; }
        @Override public String getFavicon() { return null; }
        @Override public Favicon getFaviconObject() { return null; }
    }
}
