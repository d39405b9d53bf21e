package net.velvator.status.modules.chat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Thread-sicherer Chatlogger.
 * Speichert Nachrichten täglich in chatlogs/chatlog_yyyy-MM-dd.log.
 * Format: [HH:mm:ss] [MSG-xxxxxx] [server] [channel] name: message
 *
 * SimpleDateFormat via ThreadLocal (nicht thread-safe ohne).
 * logDir.mkdirs() nur einmal im Konstruktor.
 */
public class ChatLogger {

    private final File logDir;
    private final Logger logger;
    private final int retentionDays;
    /**
     * The sequence is mixed into the ID so two IDs made in the same millisecond differ.
     */
    private final AtomicInteger counter = new AtomicInteger(0);

    // ThreadLocal für thread-sichere Formatter ohne synchronized-Overhead
    private static final ThreadLocal<SimpleDateFormat> DATE_FMT =
        ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));
    private static final ThreadLocal<SimpleDateFormat> TIME_FMT =
        ThreadLocal.withInitial(() -> new SimpleDateFormat("HH:mm:ss"));

    public ChatLogger(File dataFolder, Logger logger, int retentionDays) {
        this.logDir = new File(dataFolder, "chatlogs");
        this.logger = logger;
        // A retention of 0 or less becomes 1 day.
        this.retentionDays = Math.max(1, retentionDays);
        logDir.mkdirs();
        // Files older than the retention period are deleted as soon as the logger is built.
        cleanup();
    }

    /**
     * Erzeugt eine Nachrichten-ID im Format MSG-xxxxxx.
     * Basiert auf Zeitstempel und Zähler.
     */
    public String generateMessageId() {
        int seq = counter.incrementAndGet();
        long ts = System.currentTimeMillis();
        // Only the low 24 bits survive, giving six uppercase hex digits such as "MSG-00A1F3". With
        // 16,777,216 possible values, IDs can repeat.
        int hash = (int) (ts ^ (ts >>> 32)) ^ (seq * 0x9E3779B9);
        return "MSG-" + String.format("%06X", hash & 0xFFFFFF);
    }

    /**
     * Loggt eine Nachricht in die tagesaktuelle Logdatei.
     * @param msgId    Nachrichten-ID (z.B. MSG-ABC123)
     * @param server   Server-Name als rawName (z.B. "lobby", "survival")
     * @param channel  Kanal-Name
     * @param player   Spielername
     * @param message  Nachrichteninhalt (Farbcodes werden entfernt)
     */
    public void log(String msgId, String server, String channel, String player, String message) {
        SimpleDateFormat sdfDate = DATE_FMT.get();
        SimpleDateFormat sdfTime = TIME_FMT.get();
        // The target file is chosen by the date at write time in the default time zone.
        String date = sdfDate.format(new Date());
        String time = sdfTime.format(new Date());
        String cleanMsg = stripColor(message);
        String line = "[" + time + "] [" + msgId + "] [" + server + "] [" + channel + "] " + player + ": " + cleanMsg;

        File logFile = new File(logDir, "chatlog_" + date + ".log");
        // Each call opens the file in append mode and closes it again, so no handle is held
        // between calls.
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(logFile, true), "UTF-8"))) {
            bw.write(line);
            bw.newLine();
        } catch (IOException e) {
            // Write failures are logged, not thrown. The line is lost.
            logger.warning("[ChatLogger] Fehler beim Schreiben: " + e.getMessage());
        }
    }

    /** Bereinigt Logdateien die älter als konfiguriertes Aufbewahrungslimit sind. */
    public void cleanup() {
        if (!logDir.exists()) return;
        // The long cast matters: 25 days × 86,400,000 ms is 2,160,000,000, which exceeds the int
        // maximum. Seven days gives 604,800,000 ms.
        long cutoff = System.currentTimeMillis() - (long) retentionDays * 24 * 60 * 60 * 1000;
        File[] files = logDir.listFiles((dir, name) -> name.startsWith("chatlog_") && name.endsWith(".log"));
        // listFiles returns null if the directory cannot be read.
        if (files == null) return;
        for (File f : files) {
            // Age comes from the last-modified time, not from the date in the file name.
            if (f.lastModified() < cutoff) {
                if (f.delete()) {
                    logger.info("[ChatLogger] Altes Log gelöscht: " + f.getName());
                }
            }
        }
    }

    private static String stripColor(String input) {
        if (input == null) return "";
        // Strips § and & codes for 0–9, a–f, k–o and r. "&#RRGGBB" sequences stay in the text.
        return input.replaceAll("(?i)§[0-9A-FK-OR]", "").replaceAll("(?i)&[0-9A-FK-OR]", "");
    }

    public int getRetentionDays() { return retentionDays; }

    /** Gibt das Log-Verzeichnis zurück. */
    public File getLogDir() { return logDir; }

    /**
     * Liest die letzten {@code maxLines} Zeilen aus der aktuellen Tagesdatei.
     * Optional kann nach einem Spielernamen gefiltert werden.
     */
    public List<String> readLastLines(String playerFilter, int maxLines) {
        // Only today's file is read. Earlier days are never searched.
        String date = DATE_FMT.get().format(new Date());
        File logFile = new File(logDir, "chatlog_" + date + ".log");
        if (!logFile.exists()) return Collections.emptyList();

        List<String> allLines = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(logFile), "UTF-8"))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                if (playerFilter != null) {
                    // Format: [HH:mm:ss] [MSG-xxx] [server] [channel] name: msg
                    // Spielername steht zwischen dem letzten "] " vor dem ersten ": " und diesem ": "
                    int nameEnd = line.indexOf(": ");
                    // In "[12:00:01] [MSG-1A2B3C] [lobby] [global] Steve: hi", the name is
                    // "Steve", between the last "] " and the first ": ".
                    int lastBracket = nameEnd >= 0 ? line.lastIndexOf("] ", nameEnd) : -1;
                    // Lines that do not fit the layout are kept even when a filter is set.
                    if (lastBracket >= 0) {
                        String rest = line.substring(lastBracket + 2);
                        String name = rest.contains(":") ? rest.substring(0, rest.indexOf(":")).trim() : "";
                        if (!name.equalsIgnoreCase(playerFilter)) continue;
                    }
                }
                allLines.add(line);
            }
        } catch (IOException e) {
            logger.warning("[ChatLogger] Fehler beim Lesen: " + e.getMessage());
        }

        if (allLines.size() <= maxLines) return allLines;
        // Returns a view of the last maxLines entries. A maxLines of 0 yields an empty list.
        return allLines.subList(allLines.size() - maxLines, allLines.size());
    }
}
