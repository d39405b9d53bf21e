// Stand-in for the BungeeCord proxy: a backend server. Nothing runs behind it; plugin messages sent
// to it are printed, a ping answers with its player count and the proxy's limit.
package net.velvator.stubs.proxy;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.Favicon;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;

public class StandinServer implements ServerInfo {

    private final String name;
    private final InetSocketAddress address;
    private final Server connection = new Server() {
        @Override public ServerInfo getInfo() { return StandinServer.this; }
        @Override public void sendData(String channel, byte[] data) { StandinServer.this.sendData(channel, data); }
        @Override public InetSocketAddress getAddress() { return address; }
        @Override public SocketAddress getSocketAddress() { return address; }
        // Disconnecting throws here, where BungeeCord's server connection closes the player's link
        // to the backend.
        @Override public void disconnect(String reason) { throw new UnsupportedOperationException(); }
        @Override public void disconnect(BaseComponent... reason) { throw new UnsupportedOperationException(); }
        @Override public void disconnect(BaseComponent reason) { throw new UnsupportedOperationException(); }
        @Override public boolean isConnected() { return true; }
        @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
    };

    StandinServer(String name, InetSocketAddress address) {
        this.name = name;
        this.address = address;
    }

    /** The player's side of the connection to this server, as ProxiedPlayer.getServer() returns it. */
    public Server connection() { return connection; }

    @Override public String getName() { return name; }
    @Override public InetSocketAddress getAddress() { return address; }
    @Override public SocketAddress getSocketAddress() { return address; }
    /**
     * A fixed text built from the name, where BungeeCord gives the motd configured for the server.
     */
    @Override public String getMotd() { return "Stand-in server " + name; }
    @Override public boolean isRestricted() { return false; }
    @Override public String getPermission() { return "bungeecord.server." + name; }
    /**
     * Never restricted and open to every sender, where BungeeCord checks the permission above for
     * a restricted server.
     */
    @Override public boolean canAccess(CommandSender sender) { return true; }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        List<ProxiedPlayer> on = new ArrayList<>();
        for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers())
            if (p.getServer() != null && p.getServer().getInfo() == this) on.add(p);
        return on;
    }

    @Override
    public void sendData(String channel, byte[] data) {
        StandinProxy.out("* plugin message to " + name + " on " + channel + ": " + payload(data));
    }

    @Override
    public boolean sendData(String channel, byte[] data, boolean queue) {
        sendData(channel, data);
        // Prints at once and returns true even with no player on this server, where BungeeCord
        // sends only through a connected player's connection and otherwise returns false.
        return true;
    }

    @Override
    public void ping(Callback<ServerPing> callback) {
        int limit = ProxyServer.getInstance().getConfig().getPlayerLimit();
        callback.done(new ServerPing(new ServerPing.Protocol("stand-in", StandinProxy.PROTOCOL),
                new ServerPing.Players(limit, getPlayers().size(), null), getMotd(), (Favicon) null), null);
    }

    /** The payload as the UTF strings of a DataOutputStream ("a" "b") where it reads as such, else hex. */
    static String payload(byte[] data) {
        List<String> parts = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            while (in.available() > 0) parts.add('"' + in.readUTF() + '"');
            if (!parts.isEmpty()) return String.join(" ", parts);
        } catch (IOException e) {
            // not a sequence of UTF strings
        }
        return "0x" + HexFormat.of().formatHex(data);
    }
}
