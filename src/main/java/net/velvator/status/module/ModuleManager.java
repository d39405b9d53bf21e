package net.velvator.status.module;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import net.md_5.bungee.api.plugin.Plugin;

/**
 * Hält die Module in ihrer Registrierungsreihenfolge. Aktiviert wird in dieser Reihenfolge,
 * deaktiviert in umgekehrter, damit Module, die Konfigurationen anderer lesen, nach diesen starten.
 */
public class ModuleManager {

    private final List<Module> modules = new ArrayList<>();
    /** Wie viele Module (von vorn) schon aktiviert sind. */
    private int enabled;

    public void register(Module module) {
        modules.add(module);
    }

    /** Sucht ein Modul über Module.getName(); null, wenn keins so heißt. */
    public Module getModule(String name) {
        for (Module m : modules) if (m.getName().equals(name)) return m;
        return null;
    }

    public <T extends Module> T getModule(Class<T> type) {
        for (Module m : modules) if (type.isInstance(m)) return type.cast(m);
        return null;
    }

    /** Aktiviert die Module, die seit dem letzten Aufruf registriert wurden. */
    public void enableAll(Plugin plugin) {
        for (; enabled < modules.size(); enabled++) {
            Module m = modules.get(enabled);
            try {
                m.onEnable(plugin);
            } catch (Throwable t) {
                // Ein fehlerhaftes Modul hält die übrigen nicht auf
                plugin.getLogger().log(Level.SEVERE, "[StatusAPI] Modul " + m.getName() + " konnte nicht aktiviert werden", t);
            }
        }
    }

    public void disableAll(Plugin plugin) {
        for (int i = modules.size() - 1; i >= 0; i--) {
            Module m = modules.get(i);
            try {
                m.onDisable(plugin);
            } catch (Throwable t) {
                plugin.getLogger().log(Level.SEVERE, "[StatusAPI] Modul " + m.getName() + " konnte nicht deaktiviert werden", t);
            }
        }
    }
}
