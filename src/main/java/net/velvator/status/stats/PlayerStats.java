/*
 * Holds one player's activity record keyed by UUID, with all times in epoch seconds: onJoin opens
 * a session, onQuit closes it and adds its length to totalPlaytime, and
 * getPlaytimeWithCurrentSession adds the open part without changing state. toLine and fromLine
 * convert the record to and from a seven-column pipe-separated line in field order. The methods
 * lock on the instance, so outside code touching session fields should lock the same object.
 */
package net.velvator.status.stats;

import java.util.UUID;

public class PlayerStats {
    public final UUID uuid;
    public String name;

    public long firstSeen;          // epoch seconds
    public long lastSeen;           // epoch seconds
    public long totalPlaytime;      // seconds
    public long currentSessionStart;// epoch seconds; 0 = offline
    public int joins;

    public PlayerStats(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
        long now = System.currentTimeMillis() / 1000L;
        this.firstSeen = now;
        this.lastSeen = now;
        this.totalPlaytime = 0L;
        this.currentSessionStart = 0L;
        this.joins = 0;
    }

    /** Start (oder falls nötig) Sitzung, lastSeen aktualisieren, joins++. */
    public synchronized void onJoin() {
        long now = System.currentTimeMillis() / 1000L;
        // A join while a session is already open keeps the earlier start, so the running time is
        // not reset, but joins still increments.
        if (this.currentSessionStart == 0L) {
            this.currentSessionStart = now;
        }
        this.lastSeen = now;
        this.joins++;
        if (this.firstSeen == 0L) {
            this.firstSeen = now;
        }
    }

    /** Sitzung schließen, Playtime anrechnen, lastSeen aktualisieren. */
    public synchronized void onQuit() {
        long now = System.currentTimeMillis() / 1000L;
        if (this.currentSessionStart > 0L) {
            long session = now - this.currentSessionStart;
            // For example, a start of 1000 and a now of 1300 add 300; a zero or negative length
            // adds nothing, yet the session is closed either way.
            if (session > 0L) this.totalPlaytime += session;
            this.currentSessionStart = 0L;
        }
        this.lastSeen = now;
    }

    /** Playtime inkl. aktueller (noch offener) Sitzung. */
    public synchronized long getPlaytimeWithCurrentSession() {
        long now = System.currentTimeMillis() / 1000L;
        if (this.currentSessionStart > 0L) {
            return this.totalPlaytime + (now - this.currentSessionStart);
        }
        return this.totalPlaytime;
    }

    /* ---------------- CSV (Pipe-Style) ---------------- */

    /** UUID|Name|firstSeen|lastSeen|totalPlaytime|currentSessionStart|joins */
    public synchronized String toLine() {
        // Pipes in the name become underscores, so "a|b" is written as "a_b" and cannot add a
        // column.
        return uuid + "|" + name.replace("|", "_") + "|" + firstSeen + "|" + lastSeen + "|" + totalPlaytime + "|" + currentSessionStart + "|" + joins;
    }

    /** Erwartet Pipe-Style, min. 7 Spalten; sonst null. */
    public static PlayerStats fromLine(String line) {
        // Limit -1 keeps trailing empty fields; any column past the seventh is ignored.
        String[] p = line.split("\\|", -1);
        if (p.length < 7) return null;
        try {
            // The constructor's current-time values are overwritten by the parsed ones; a
            // malformed UUID or number makes the method return null.
            PlayerStats ps = new PlayerStats(UUID.fromString(p[0]), p[1]);
            ps.firstSeen = Long.parseLong(p[2]);
            ps.lastSeen = Long.parseLong(p[3]);
            ps.totalPlaytime = Long.parseLong(p[4]);
            ps.currentSessionStart = Long.parseLong(p[5]);
            ps.joins = Integer.parseInt(p[6]);
            return ps;
        } catch (Exception ignore) { return null; }
    }
}
