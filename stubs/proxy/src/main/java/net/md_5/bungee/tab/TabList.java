// Stand-in for the BungeeCord proxy: a player's tab list handler. It is an interface here, so a
// plug-in can put a java.lang.reflect.Proxy of it into UserConnection.tabListHandler.
package net.md_5.bungee.tab;

public interface TabList {

    /** Called for every online player after a player connected to a server or left. */
    void onUpdate();
}
