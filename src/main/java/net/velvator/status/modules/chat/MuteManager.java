package net.velvator.status.modules.chat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Chat mutes with an end time, kept in chat_mutes.dat ("uuid|endMillis", 0 = permanent). The
 * whole file is rewritten after every change.
 */
public class MuteManager {

    private final File   file;
    private final Logger logger;
    /** End time in epoch milliseconds; 0 means the mute never ends. */
    private final Map<UUID, Long> mutes = new ConcurrentHashMap<>();

    public MuteManager(File dataFolder, Logger logger) {
        this.file   = new File(dataFolder, "chat_mutes.dat");
        this.logger = logger;
    }

    /** Mutes for the given minutes; 0 or less mutes for ever. A new mute replaces the old one. */
    public void mute(UUID uuid, int minutes) {
        mutes.put(uuid, minutes <= 0 ? 0L : System.currentTimeMillis() + minutes * 60_000L);
        save();
    }

    public void unmute(UUID uuid) {
        if (mutes.remove(uuid) != null) save();
    }

    /** Expired mutes count as not muted; they are dropped from the file on the next save. */
    public boolean isMuted(UUID uuid) {
        Long end = mutes.get(uuid);
        return end != null && (end == 0L || end > System.currentTimeMillis());
    }

    /** Restzeit als Text, z.B. "1h 5m", "4m 12s" oder "permanent". */
    public String getRemainingTime(UUID uuid) {
        Long end = mutes.get(uuid);
        if (end == null) return "0s";
        if (end == 0L) return "permanent";
        long s = Math.max(0L, (end - System.currentTimeMillis()) / 1000);
        if (s >= 3600) return (s / 3600) + "h " + (s % 3600 / 60) + "m";
        if (s >= 60)   return (s / 60) + "m " + (s % 60) + "s";
        return s + "s";
    }

    public synchronized void save() {
        long now = System.currentTimeMillis();
        try (BufferedWriter bw = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
            for (Map.Entry<UUID, Long> e : mutes.entrySet()) {
                if (e.getValue() != 0L && e.getValue() <= now) continue;
                bw.write(e.getKey() + "|" + e.getValue());
                bw.newLine();
            }
        } catch (IOException e) {
            logger.warning("[ChatModule] Fehler beim Speichern der Mutes: " + e.getMessage());
        }
    }

    public void load() {
        mutes.clear();
        if (!file.exists()) return;
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] p = line.trim().split("\\|");
                if (p.length < 2) continue;
                try { mutes.put(UUID.fromString(p[0]), Long.parseLong(p[1])); }
                catch (IllegalArgumentException ignored) {}
            }
        } catch (IOException e) {
            logger.warning("[ChatModule] Fehler beim Laden der Mutes: " + e.getMessage());
        }
    }
}
