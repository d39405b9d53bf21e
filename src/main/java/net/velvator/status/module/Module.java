/*
 * Lifecycle contract for a proxy plugin feature, started and stopped with its owning plugin.
 */
package net.velvator.status.module;

import net.md_5.bungee.api.plugin.Plugin;

public interface Module {
    void onEnable(Plugin plugin);
    /**
     * An implementation may persist its pending state here before clearing it.
     */
    void onDisable(Plugin plugin);
    String getName();
}
