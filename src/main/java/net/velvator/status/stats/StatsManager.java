/*
 * Keeps one PlayerStats per UUID in a concurrent map, creating a record on the first get and
 * refreshing its name on later ones.
 */
package net.velvator.status.stats;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StatsManager {
    private final ConcurrentHashMap<UUID, PlayerStats> map = new ConcurrentHashMap<>();

    /** Existiert? sonst anlegen (mit letztbekanntem Namen). */
    public PlayerStats get(UUID uuid, String name) {
        // compute is atomic per key, so two simultaneous first lookups share one record; a null or
        // empty name leaves an existing name unchanged.
        return map.compute(uuid, (k, v) -> {
            if (v == null) return new PlayerStats(uuid, name != null ? name : "");
            // Name ggf. aktualisieren, wenn Login-Name bekannt ist
            if (name != null && !name.isEmpty()) v.name = name;
            return v;
        });
    }

    public PlayerStats getIfPresent(UUID uuid) { return map.get(uuid); }
    public Iterable<PlayerStats> all() { return map.values(); }

    public void put(PlayerStats ps) { map.put(ps.uuid, ps); }
    public void remove(UUID uuid) { map.remove(uuid); }
}
