// Stand-in for the BungeeCord proxy: a connection that is logging in (offline mode), with the
// address typed after `join` and a login profile carrying a textures property.
package net.velvator.stubs.proxy;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.connection.LoginResult;
import net.md_5.bungee.protocol.data.Property;

public class StandinPendingConnection implements PendingConnection {

    private final String name;
    private UUID uniqueId;
    private final InetSocketAddress address;
    private final ListenerInfo listener;
    private final LoginResult profile;
    private volatile BaseComponent refusal;

    StandinPendingConnection(String name, InetSocketAddress address, ListenerInfo listener) {
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.address = address;
        this.listener = listener;
        String textures = Base64.getEncoder().encodeToString(
                ("{\"profileName\":\"" + name + "\",\"textures\":{}}").getBytes(StandardCharsets.UTF_8));
        this.profile = new LoginResult(getUUID(), name, new Property[]{new Property("textures", textures)});
    }

    public LoginResult getLoginProfile() { return profile; }

    /** Reason given to disconnect() while logging in, null if none was. */
    BaseComponent refusal() { return refusal; }

    @Override public String getName() { return name; }
    @Override public int getVersion() { return StandinProxy.PROTOCOL; }
    /**
     * The listener's own address, where BungeeCord gives the host the client named in its
     * handshake.
     */
    @Override public InetSocketAddress getVirtualHost() { return listener.getHost(); }
    @Override public ListenerInfo getListener() { return listener; }
    @Override public String getUUID() { return uniqueId.toString().replace("-", ""); }
    @Override public UUID getUniqueId() { return uniqueId; }
    @Override public void setUniqueId(UUID uuid) { uniqueId = uuid; }
    @Override public boolean isOnlineMode() { return false; }
    /**
     * Throws here, while BungeeCord lets PreLogin listeners change the mode.
     */
    @Override public void setOnlineMode(boolean onlineMode) { throw new UnsupportedOperationException(); }
    @Override public boolean isLegacy() { return false; }
    @Override public boolean isTransferred() { return false; }
    @Override public CompletableFuture<byte[]> retrieveCookie(String cookie) { throw new UnsupportedOperationException(); }
    @Override public CompletableFuture<byte[]> sendData(String channel, byte[] data) { throw new UnsupportedOperationException(); }
    @Override public InetSocketAddress getAddress() { return address; }
    @Override public SocketAddress getSocketAddress() { return address; }
    @Override public void disconnect(String reason) { disconnect(TextComponent.fromLegacy(reason)); }
    @Override public void disconnect(BaseComponent... reason) { disconnect(new TextComponent(reason)); }
    /**
     * Only records the reason, which the join line reads afterwards; BungeeCord sends it to the
     * client and closes the connection.
     */
    @Override public void disconnect(BaseComponent reason) { refusal = reason; }
    @Override public boolean isConnected() { return refusal == null; }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
