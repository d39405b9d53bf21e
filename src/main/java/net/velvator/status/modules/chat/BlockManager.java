/*
 * Keeps one-way block lists in memory, keyed by the blocking player, and rewrites the whole file
 * after each change. block and unblock change the map and save; isBlocked looks one way and
 * canReceive looks both ways. load replaces the memory with the file contents, so it must run
 * before the first change or the file loses its earlier entries.
 */
package net.velvator.status.modules.chat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Ignore lists (/ignore). A block goes one way, from blocker to blocked; chat_blocks.dat holds one
 * "blocker|blocked" pair per line and is rewritten after every change.
 */
public class BlockManager {

    private final File   file;
    private final Logger logger;
    /**
     * Concurrent map and concurrent key sets, so save can iterate while another thread adds or
     * removes blocks.
     */
    private final Map<UUID, Set<UUID>> blocks = new ConcurrentHashMap<>();

    public BlockManager(File dataFolder, Logger logger) {
        this.file   = new File(dataFolder, "chat_blocks.dat");
        this.logger = logger;
    }

    /**
     * Adding an existing block changes nothing but still rewrites the file.
     */
    public void block(UUID blocker, UUID blocked) {
        blocks.computeIfAbsent(blocker, k -> ConcurrentHashMap.newKeySet()).add(blocked);
        save();
    }

    /**
     * Saves only when something was removed; an emptied set stays in the map but writes no lines.
     */
    public void unblock(UUID blocker, UUID blocked) {
        Set<UUID> set = blocks.get(blocker);
        if (set != null && set.remove(blocked)) save();
    }

    /** True when blocker has blocked the other player. */
    public boolean isBlocked(UUID blocker, UUID blocked) {
        Set<UUID> set = blocks.get(blocker);
        return set != null && set.contains(blocked);
    }

    /** False as soon as either side has blocked the other. */
    public boolean canReceive(UUID receiver, UUID sender) {
        // If A blocks B, both canReceive(A, B) and canReceive(B, A) are false.
        return !isBlocked(receiver, sender) && !isBlocked(sender, receiver);
    }

    /** The players this player has blocked, as a copy. */
    public Set<UUID> getBlockedBy(UUID blocker) {
        Set<UUID> set = blocks.get(blocker);
        // A copy, so callers cannot change the stored set.
        return set == null ? Collections.emptySet() : new HashSet<>(set);
    }

    /**
     * Synchronized so two saves do not write the same file at once; FileOutputStream empties the
     * file before the pairs are written.
     */
    public synchronized void save() {
        try (BufferedWriter bw = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
            for (Map.Entry<UUID, Set<UUID>> e : blocks.entrySet()) {
                for (UUID blocked : e.getValue()) {
                    bw.write(e.getKey() + "|" + blocked);
                    bw.newLine();
                }
            }
        } catch (IOException e) {
            logger.warning("[ChatModule] Fehler beim Speichern der Ignore-Listen: " + e.getMessage());
        }
    }

    public void load() {
        blocks.clear();
        if (!file.exists()) return;
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line;
            while ((line = br.readLine()) != null) {
                // trim drops trailing spaces and carriage returns; parts after the second are
                // ignored.
                String[] p = line.trim().split("\\|");
                // Lines without a "|" are skipped.
                if (p.length < 2) continue;
                try {
                    blocks.computeIfAbsent(UUID.fromString(p[0]), k -> ConcurrentHashMap.newKeySet())
                          .add(UUID.fromString(p[1]));
                } catch (IllegalArgumentException ignored) {}
            }
        } catch (IOException e) {
            logger.warning("[ChatModule] Fehler beim Laden der Ignore-Listen: " + e.getMessage());
        }
    }
}
