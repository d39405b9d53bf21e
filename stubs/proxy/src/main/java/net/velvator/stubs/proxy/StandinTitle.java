// Stand-in for the BungeeCord proxy: a title as ProxyServer.createTitle() builds it; sending it
// prints title and subtitle with the player's name. Times are kept by no one.
package net.velvator.stubs.proxy;

import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class StandinTitle implements Title {

    private BaseComponent title;
    private BaseComponent subTitle;

    public BaseComponent title() { return title; }
    public BaseComponent subTitle() { return subTitle; }

    @Override public Title title(BaseComponent text) { title = text; return this; }
    @Override public Title title(BaseComponent... text) { return title(TextComponent.fromArray(text)); }
    @Override public Title subTitle(BaseComponent text) { subTitle = text; return this; }
    @Override public Title subTitle(BaseComponent... text) { return subTitle(TextComponent.fromArray(text)); }
    @Override public Title fadeIn(int ticks) { return this; }
    @Override public Title stay(int ticks) { return this; }
    @Override public Title fadeOut(int ticks) { return this; }
    @Override public Title clear() { title = null; return this; }
    @Override public Title reset() { title = null; subTitle = null; return this; }
    @Override public Title send(ProxiedPlayer player) { player.sendTitle(this); return this; }
}
