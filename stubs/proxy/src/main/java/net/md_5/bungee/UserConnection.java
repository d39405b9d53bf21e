// Stand-in for the BungeeCord proxy: an online player. What the player is sent is printed; the tab
// list packets it gets (sendPacketQueued) build the tab list that the `tablist` line shows.
package net.md_5.bungee;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.ServerConnectRequest;
import net.md_5.bungee.api.ServerLink;
import net.md_5.bungee.api.SkinConfiguration;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.dialog.Dialog;
import net.md_5.bungee.api.event.PermissionCheckEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.score.Scoreboard;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.packet.PlayerListHeaderFooter;
import net.md_5.bungee.protocol.packet.PlayerListItem;
import net.md_5.bungee.protocol.packet.PlayerListItemRemove;
import net.md_5.bungee.protocol.packet.PlayerListItemUpdate;
import net.md_5.bungee.tab.TabList;
import net.velvator.stubs.proxy.StandinPendingConnection;
import net.velvator.stubs.proxy.StandinProxy;
import net.velvator.stubs.proxy.StandinTitle;

public class UserConnection implements ProxiedPlayer {

    private final StandinProxy proxy;
    private final StandinPendingConnection pending;
    private final AtomicBoolean connected = new AtomicBoolean(true);
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final Set<String> groups = ConcurrentHashMap.newKeySet();
    private volatile Server server;
    private volatile String displayName;
    private volatile ServerInfo reconnectServer;
    private volatile TabList tabListHandler = new GlobalTab();

    /** What the player's tab list shows, by entry UUID; guarded by itself. */
    private final Map<UUID, Entry> tab = new LinkedHashMap<>();
    private String header = "";
    private String footer = "";

    private static final class Entry {
        String name;
        BaseComponent displayName;
        int ping;
        int order;
        boolean listed;
    }

    public UserConnection(StandinProxy proxy, StandinPendingConnection pending) {
        this.proxy = proxy;
        this.pending = pending;
        this.displayName = pending.getName();
    }

    /** Until a plug-in replaces it: the proxy's own tab list, every online player with ping. */
    private class GlobalTab implements TabList {
        private Set<UUID> shown = new HashSet<>();

        @Override
        public synchronized void onUpdate() {
            Set<UUID> online = new HashSet<>();
            List<PlayerListItem.Item> items = new ArrayList<>();
            for (ProxiedPlayer p : proxy.getPlayers()) {
                PlayerListItem.Item it = new PlayerListItem.Item();
                it.setUuid(p.getUniqueId());
                it.setUsername(p.getName());
                it.setListed(true);
                it.setPing(p.getPing());
                items.add(it);
                online.add(p.getUniqueId());
            }
            shown.removeAll(online);
            if (!shown.isEmpty()) {
                PlayerListItemRemove gone = new PlayerListItemRemove();
                gone.setUuids(shown.toArray(new UUID[0]));
                sendPacketQueued(gone);
            }
            PlayerListItemUpdate add = new PlayerListItemUpdate();
            add.setActions(EnumSet.of(PlayerListItemUpdate.Action.ADD_PLAYER,
                    PlayerListItemUpdate.Action.UPDATE_LISTED, PlayerListItemUpdate.Action.UPDATE_LATENCY));
            add.setItems(items.toArray(new PlayerListItem.Item[0]));
            sendPacketQueued(add);
            shown = online;
        }
    }

    public TabList tabListHandler() {
        return tabListHandler;
    }

    /** Applies a tab list packet as a client would; other packets are ignored. */
    public void sendPacketQueued(DefinedPacket packet) {
        // Nothing is sent to a client here, whereas BungeeCord sends every packet on to the
        // player's connection.
        synchronized (tab) {
            if (packet instanceof PlayerListItemUpdate u) {
                EnumSet<PlayerListItemUpdate.Action> a = u.getActions();
                for (PlayerListItem.Item it : u.getItems()) {
                    Entry e = a.contains(PlayerListItemUpdate.Action.ADD_PLAYER)
                            ? tab.computeIfAbsent(it.getUuid(), k -> new Entry()) : tab.get(it.getUuid());
                    if (e == null) continue;
                    if (a.contains(PlayerListItemUpdate.Action.ADD_PLAYER)) e.name = it.getUsername();
                    if (a.contains(PlayerListItemUpdate.Action.UPDATE_LISTED)) e.listed = Boolean.TRUE.equals(it.getListed());
                    if (a.contains(PlayerListItemUpdate.Action.UPDATE_LATENCY)) e.ping = it.getPing();
                    if (a.contains(PlayerListItemUpdate.Action.UPDATE_DISPLAY_NAME)) e.displayName = it.getDisplayName();
                    if (a.contains(PlayerListItemUpdate.Action.UPDATE_LIST_ORDER)) e.order = it.getListOrder();
                }
            } else if (packet instanceof PlayerListItem l) {
                for (PlayerListItem.Item it : l.getItems()) {
                    if (l.getAction() == PlayerListItem.Action.REMOVE_PLAYER) { tab.remove(it.getUuid()); continue; }
                    Entry e = l.getAction() == PlayerListItem.Action.ADD_PLAYER ? new Entry() : tab.get(it.getUuid());
                    if (e == null) continue;
                    if (l.getAction() == PlayerListItem.Action.ADD_PLAYER) {
                        e.name = it.getUsername();
                        e.listed = true;
                        tab.put(it.getUuid(), e);
                    }
                    if (it.getPing() != null) e.ping = it.getPing();
                    if (it.getDisplayName() != null || l.getAction() == PlayerListItem.Action.UPDATE_DISPLAY_NAME)
                        e.displayName = it.getDisplayName();
                }
            } else if (packet instanceof PlayerListItemRemove r) {
                for (UUID id : r.getUuids()) tab.remove(id);
            } else if (packet instanceof PlayerListHeaderFooter hf) {
                String h = hf.getHeader() == null ? "" : StandinProxy.text(hf.getHeader());
                String f = hf.getFooter() == null ? "" : StandinProxy.text(hf.getFooter());
                // Printed only when it changes, as plug-ins resend it on every refresh.
                if (!h.equals(header)) StandinProxy.out("[" + getName() + "] (tab header) " + h);
                if (!f.equals(footer)) StandinProxy.out("[" + getName() + "] (tab footer) " + f);
                header = h;
                footer = f;
            }
        }
    }

    /** Prints the tab list as a client shows it: listed entries by list order, then profile name. */
    public void printTabList() {
        String me = "[" + getName() + "] ";
        synchronized (tab) {
            List<Entry> shown = new ArrayList<>();
            for (Entry e : tab.values()) if (e.listed) shown.add(e);
            shown.sort(Comparator.<Entry>comparingInt(e -> -e.order)
                    .thenComparing(e -> e.name == null ? "" : e.name, String.CASE_INSENSITIVE_ORDER));
            // As many columns as it takes to have at most 20 rows, filled top to bottom.
            int rows = shown.size();
            for (int columns = 1; rows > 20; ) rows = (shown.size() + ++columns - 1) / columns;
            StandinProxy.out(me + "tab header: " + header);
            for (int i = 0; i < shown.size(); i++) {
                Entry e = shown.get(i);
                String text = e.displayName != null ? StandinProxy.text(e.displayName) : e.name;
                StandinProxy.out(me + "tab c" + (i / rows + 1) + " r" + (i % rows + 1) + ": " + text + " (" + e.ping + " ms)");
            }
            StandinProxy.out(me + "tab footer: " + footer);
        }
    }

    /** Connects to a server as BungeeCord does: ServerConnectEvent, then the switch. */
    public synchronized boolean connectTo(ServerInfo target, ServerConnectEvent.Reason reason) {
        if (!isConnected()) return false;
        ServerConnectEvent event = proxy.getPluginManager().callEvent(new ServerConnectEvent(this, target, reason));
        if (event.isCancelled()) return false;
        ServerInfo from = server == null ? null : server.getInfo();
        if (event.getTarget() == from) {
            sendMessage(proxy.getTranslation("already_connected"));
            return false;
        }
        // The switch happens here at once, with no backend contacted and no ServerConnectedEvent
        // fired. BungeeCord connects asynchronously and fires ServerSwitchEvent only once the new
        // server has accepted the player.
        server = ((net.velvator.stubs.proxy.StandinServer) event.getTarget()).connection();
        StandinProxy.out("* " + getName() + " connected to " + event.getTarget().getName());
        proxy.updateTabLists();
        proxy.getPluginManager().callEvent(new ServerSwitchEvent(this, from));
        return true;
    }

    /** Leaves (quit or kick): PlayerDisconnectEvent, then the player is gone. */
    public void leave(String how) {
        if (!connected.compareAndSet(true, false)) return;
        StandinProxy.out("* " + getName() + " " + how);
        proxy.remove(this);
    }

    private void print(String kind, BaseComponent... message) {
        if (isConnected()) StandinProxy.out("[" + getName() + "] " + kind + StandinProxy.text(message));
    }

    @Override public String getName() { return pending.getName(); }
    @Override public void sendMessage(String message) { sendMessage(TextComponent.fromLegacyText(message)); }
    @Override public void sendMessages(String... messages) { for (String m : messages) sendMessage(m); }
    @Override public void sendMessage(BaseComponent... message) { print("", message); }
    @Override public void sendMessage(BaseComponent message) { print("", message); }
    @Override public void sendMessage(ChatMessageType type, BaseComponent... message) {
        print(type == ChatMessageType.ACTION_BAR ? "(action bar) " : "", message);
    }
    @Override public void sendMessage(ChatMessageType type, BaseComponent message) { sendMessage(type, new BaseComponent[]{message}); }
    @Override public void sendMessage(UUID sender, BaseComponent... message) { print("", message); }
    @Override public void sendMessage(UUID sender, BaseComponent message) { print("", message); }
    @Override public Collection<String> getGroups() { return Set.copyOf(groups); }
    @Override public void addGroups(String... g) { groups.addAll(List.of(g)); }
    @Override public void removeGroups(String... g) { groups.removeAll(List.of(g)); }

    @Override
    public boolean hasPermission(String permission) {
        return proxy.getPluginManager().callEvent(
                new PermissionCheckEvent(this, permission, permissions.contains(permission))).hasPermission();
    }

    @Override
    public void setPermission(String permission, boolean value) {
        if (value) permissions.add(permission);
        else permissions.remove(permission);
    }

    @Override public Collection<String> getPermissions() { return Set.copyOf(permissions); }
    @Override public InetSocketAddress getAddress() { return pending.getAddress(); }
    @Override public SocketAddress getSocketAddress() { return pending.getSocketAddress(); }
    @Override public void disconnect(String reason) { disconnect(TextComponent.fromLegacyText(reason)); }
    @Override public void disconnect(BaseComponent... reason) { leave("kicked: " + StandinProxy.text(reason)); }
    @Override public void disconnect(BaseComponent reason) { leave("kicked: " + StandinProxy.text(reason)); }
    @Override public boolean isConnected() { return connected.get(); }
    /**
     * No Unsafe is given here; BungeeCord returns one for sending raw packets to the client.
     */
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
    @Override public String getDisplayName() { return displayName; }
    @Override public void setDisplayName(String name) { displayName = name; }
    @Override public void connect(ServerInfo target) { connectTo(target, ServerConnectEvent.Reason.PLUGIN); }
    @Override public void connect(ServerInfo target, ServerConnectEvent.Reason reason) { connectTo(target, reason); }
    @Override public void connect(ServerInfo target, Callback<Boolean> callback) { connect(target, callback, ServerConnectEvent.Reason.PLUGIN); }
    @Override public void connect(ServerInfo target, Callback<Boolean> callback, ServerConnectEvent.Reason reason) {
        // The callback runs before this method returns, always with a null error. In BungeeCord it
        // runs later, once the connection attempt has finished.
        boolean done = connectTo(target, reason);
        if (callback != null) callback.done(done, null);
    }
    /**
     * A ServerConnectRequest throws here, whereas BungeeCord connects as the request describes.
     */
    @Override public void connect(ServerConnectRequest request) { throw new UnsupportedOperationException(); }
    @Override public Server getServer() { return server; }
    /**
     * A fixed ping of 1 ms, where BungeeCord reports the ping it measured for the client.
     */
    @Override public int getPing() { return 1; }
    /**
     * Plugin messages throw here instead of being sent to the client as in BungeeCord.
     */
    @Override public void sendData(String channel, byte[] data) { throw new UnsupportedOperationException(); }
    @Override public StandinPendingConnection getPendingConnection() { return pending; }
    @Override public void chat(String message) { proxy.forward(this, message); }
    @Override public ServerInfo getReconnectServer() { return reconnectServer; }
    @Override public void setReconnectServer(ServerInfo server) { reconnectServer = server; }
    @Override public String getUUID() { return pending.getUUID(); }
    @Override public UUID getUniqueId() { return pending.getUniqueId(); }
    /**
     * Locale, view distance, chat mode, colours, main hand and brand are fixed here and skin parts
     * throw. BungeeCord takes them from the client's settings and brand message, and gives a null
     * locale before the settings arrive.
     */
    @Override public Locale getLocale() { return Locale.GERMANY; }
    @Override public byte getViewDistance() { return 10; }
    @Override public ChatMode getChatMode() { return ChatMode.SHOWN; }
    @Override public boolean hasChatColors() { return true; }
    @Override public SkinConfiguration getSkinParts() { throw new UnsupportedOperationException(); }
    @Override public MainHand getMainHand() { return MainHand.RIGHT; }
    @Override public void setTabHeader(BaseComponent header, BaseComponent footer) {
        sendPacketQueued(new PlayerListHeaderFooter(header, footer));
    }
    @Override public void setTabHeader(BaseComponent[] header, BaseComponent[] footer) {
        setTabHeader(TextComponent.fromArray(header), TextComponent.fromArray(footer));
    }
    @Override public void resetTabHeader() { setTabHeader((BaseComponent) null, null); }
    @Override public void sendTitle(Title title) {
        StandinTitle t = (StandinTitle) title;
        if (t.title() != null) print("(title) ", t.title());
        if (t.subTitle() != null) print("(subtitle) ", t.subTitle());
    }
    /**
     * Always a client without Forge and mods here; BungeeCord reports what the client announced in
     * its handshake.
     */
    @Override public boolean isForgeUser() { return false; }
    @Override public Map<String, String> getModList() { return Map.of(); }
    /**
     * Scoreboard, cookies, transfer, dialogs and server links throw here, while BungeeCord
     * supports each of them.
     */
    @Override public Scoreboard getScoreboard() { throw new UnsupportedOperationException(); }
    @Override public CompletableFuture<byte[]> retrieveCookie(String cookie) { throw new UnsupportedOperationException(); }
    @Override public void storeCookie(String cookie, byte[] data) { throw new UnsupportedOperationException(); }
    @Override public void transfer(String host, int port) { throw new UnsupportedOperationException(); }
    @Override public String getClientBrand() { return "vanilla"; }
    @Override public void clearDialog() { throw new UnsupportedOperationException(); }
    @Override public void showDialog(Dialog dialog) { throw new UnsupportedOperationException(); }
    @Override public void sendServerLinks(List<ServerLink> links) { throw new UnsupportedOperationException(); }
}
