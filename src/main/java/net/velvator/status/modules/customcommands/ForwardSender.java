/*
 * Wraps a ProxiedPlayer as a CommandSender and Connection, passing every call straight to that
 * player except the permission queries. With admin true, hasPermission always returns true and
 * getPermissions adds "*" to a copy of the player's permissions; with false both give the player's
 * own answers. CustomCommandModule builds one for admin-sender commands, so output and disconnects
 * still reach the real player.
 */
package net.velvator.status.modules.customcommands;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * Forwarding-Wrapper um einen echten ProxiedPlayer – erlaubt, dass der CustomCommandModule-
 * Router Befehle im Namen des Spielers ausführen kann (z.B. "sender: admin").
 *
 * admin=true lässt jeden Permission-Check bestehen und ergänzt "*" in den Permissions.
 */
public class ForwardSender implements CommandSender, Connection {

    /**
     * The player that every delegated call goes to.
     */
    private ProxiedPlayer target;
    /**
     * Boxed, so hasPermission and getPermissions unbox it on each call; the module passes true.
     */
    private Boolean admin;

    public ForwardSender(ProxiedPlayer sender, Boolean admin) {
        this.target = sender;
        this.admin = admin;
    }

    /**
     * Gives callers the wrapped player back.
     */
    public ProxiedPlayer target() {
        return target;
    }

    @Override public String getName()                                  { return target.getName(); }
    @Override public void sendMessage(String s)                        { target.sendMessage(s); }
    @Override public void sendMessages(String... vs)                   { target.sendMessages(vs); }
    @Override public void sendMessage(BaseComponent... bs)             { target.sendMessage(bs); }
    @Override public void sendMessage(BaseComponent b)                 { target.sendMessage(b); }
    /**
     * Group and setPermission changes act on the real player, not on the wrapper.
     */
    @Override public Collection<String> getGroups()                   { return target.getGroups(); }
    @Override public void addGroups(String... g)                      { target.addGroups(g); }
    @Override public void removeGroups(String... g)                   { target.removeGroups(g); }

    @Override
    public boolean hasPermission(String permission) {
        // Als Admin besteht jeder Check.
        return admin ? true : target.hasPermission(permission);
    }

    @Override public void setPermission(String p, boolean v)           { target.setPermission(p, v); }

    @Override
    public Collection<String> getPermissions() {
        // Kopie der Rechte des Spielers, bei admin um "*" ergänzt.
        Collection<String> perms = new ArrayList<>(target.getPermissions());
        if (admin) perms.add("*");
        return perms;
    }

    @Override public InetSocketAddress getAddress()                   { return target.getAddress(); }
    @Override public SocketAddress getSocketAddress()                 { return target.getSocketAddress(); }

    // Connection-Interface, an den Spieler durchgereicht.
    @Override public void disconnect(String s)             { target.disconnect(s); }
    @Override public void disconnect(BaseComponent... bs)  { target.disconnect(bs); }
    @Override public void disconnect(BaseComponent b)      { target.disconnect(b); }
    @Override public boolean isConnected()                 { return target.isConnected(); }
    /**
     * Unsafe access is the player's own, so packets sent through it go to the real connection.
     */
    @Override public Unsafe unsafe()                       { return target.unsafe(); }
}
