/*
 * Keeps chat reports in a concurrent map keyed by upper-case id and mirrors the whole map to a
 * UTF-8 text file after each change. createReport assigns the next RPT number, stores the report
 * and saves, closeReport marks a report closed and saves, and the getters only read the map. load
 * clears the map, reads the file back and raises the id counter to the highest stored number, so
 * it belongs before the first createReport if stored ids are not to be reused. Text fields are
 * escaped so that each report fits on one line of '|'-separated fields.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public class ReportManager {

    /**
     * Plain mutable record of one report; createReport, closeReport and load set its fields
     * directly, and save writes them in declaration order.
     */
    public static class ChatReport {
        public String id;
        public String reporterName;
        public UUID   reporterUUID;
        public String reportedName;
        public String server;
        public String messageContext;
        public String reason;
        public long   timestamp;
        public boolean closed;
        public String closedBy;

        public String getFormattedTime() {
            // Uses the per-thread formatter because one SimpleDateFormat instance must not be used
            // by several threads at once; the time is shown in the JVM's default time zone.
            return DATE_FMT.get().format(new Date(timestamp));
        }
    }

    private final File   file;
    private final Logger logger;
    private final ConcurrentHashMap<String, ChatReport> reports = new ConcurrentHashMap<>();
    /**
     * Holds the number of the last id handed out; load sets it to the highest number found in the
     * file.
     */
    private final AtomicInteger idCounter = new AtomicInteger(0);

    private static final ThreadLocal<SimpleDateFormat> DATE_FMT =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("dd.MM.yyyy HH:mm:ss"));

    public ReportManager(File dataFolder, Logger logger) {
        // The constructor only names the file; it is read by load and written by save.
        this.file   = new File(dataFolder, "chat_reports.dat");
        this.logger = logger;
    }

    public String createReport(String reporterName, UUID reporterUUID,
                               String reportedName, String server,
                               String messageContext, String reason) {
        // incrementAndGet gives each concurrent caller a distinct number; with the counter at 6
        // the id is RPT-0007, and past 9999 the number simply grows to five digits, as in
        // RPT-10000.
        String id = String.format("RPT-%04d", idCounter.incrementAndGet());
        ChatReport r = new ChatReport();
        r.id             = id;
        r.reporterName   = reporterName;
        r.reporterUUID   = reporterUUID;
        r.reportedName   = reportedName;
        r.server         = server;
        // A null context is stored as empty text; other null text fields are written by esc as
        // empty fields.
        r.messageContext = messageContext != null ? messageContext : "";
        r.reason         = reason;
        r.timestamp      = System.currentTimeMillis();
        r.closed         = false;
        r.closedBy       = "";
        reports.put(id, r);
        // Each creation rewrites the whole file, so the cost grows with the number of stored
        // reports.
        save();
        return id;
    }

    /** Synchronized, so of two admins closing the same report at once only the first succeeds. */
    public synchronized boolean closeReport(String id, String adminName) {
        // getReport upper-cases the id, so rpt-0007 and RPT-0007 close the same report.
        ChatReport r = getReport(id);
        // Returns false both for an unknown id and for an already closed report.
        if (r == null || r.closed) return false;
        r.closed   = true;
        r.closedBy = adminName;
        save();
        return true;
    }

    public ChatReport getReport(String id) {
        if (id == null) return null;
        return reports.get(id.toUpperCase());
    }

    public List<ChatReport> getOpenReports() {
        List<ChatReport> list = new ArrayList<>();
        for (ChatReport r : reports.values()) if (!r.closed) list.add(r);
        // Oldest first by creation time; the map itself keeps no order.
        list.sort(Comparator.comparingLong(r -> r.timestamp));
        return list;
    }

    public List<ChatReport> getAllReports() {
        // A copy of the values, so sorting or changing the list does not touch the map.
        List<ChatReport> list = new ArrayList<>(reports.values());
        list.sort(Comparator.comparingLong(r -> r.timestamp));
        return list;
    }

    public int getOpenCount() {
        int count = 0;
        for (ChatReport r : reports.values()) if (!r.closed) count++;
        return count;
    }

    /**
     * Rewrites the file from scratch, one line per report with ten '|'-separated fields. A failed
     * write is only logged and leaves the in-memory state unchanged. Synchronized, so two writers
     * never truncate and write the file at the same time.
     */
    public synchronized void save() {
        try (BufferedWriter bw = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
            for (ChatReport r : reports.values()) {
                bw.write(esc(r.id)          + "|" + esc(r.reporterName) + "|" + r.reporterUUID + "|"
                        + esc(r.reportedName) + "|" + esc(r.server)        + "|"
                        + esc(r.messageContext) + "|" + esc(r.reason)      + "|"
                        + r.timestamp     + "|" + r.closed               + "|"
                        + esc(r.closedBy != null ? r.closedBy : ""));
                bw.newLine();
            }
        } catch (IOException e) {
            logger.warning("[ChatModule] Fehler beim Speichern der Reports: " + e.getMessage());
        }
    }

    public void load() {
        // Clearing first means a second load does not keep reports that are no longer in the file.
        reports.clear();
        // On a fresh manager with no file the counter stays at 0, so the first id is RPT-0001.
        if (!file.exists()) return;
        int maxNum = 0;
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                // The limit -1 keeps trailing empty fields, so a report with an empty closedBy
                // still yields ten parts; a '|' inside a field is stored as \p and never splits
                // it.
                String[] p = line.split("\\|", -1);
                // Lines with fewer than ten fields are skipped; fields beyond the tenth are
                // ignored.
                if (p.length < 10) continue;
                // A field that fails to parse, such as a malformed UUID or timestamp, drops only
                // its own line.
                try {
                    ChatReport r = new ChatReport();
                    r.id             = unesc(p[0]);
                    r.reporterName   = unesc(p[1]);
                    r.reporterUUID   = UUID.fromString(p[2]);
                    r.reportedName   = unesc(p[3]);
                    r.server         = unesc(p[4]);
                    r.messageContext = unesc(p[5]);
                    r.reason         = unesc(p[6]);
                    r.timestamp      = Long.parseLong(p[7]);
                    r.closed         = Boolean.parseBoolean(p[8]);
                    r.closedBy       = unesc(p[9]);
                    // Keyed by the upper-cased id to match the lookup in getReport.
                    reports.put(r.id.toUpperCase(), r);
                    if (r.id.toUpperCase().startsWith("RPT-")) {
                        try {
                            // The digits after the prefix raise the counter floor: for RPT-0007
                            // and RPT-0012 maxNum ends at 12, so the next created id is RPT-0013.
                            // A suffix that is not a number leaves maxNum as it was.
                            int num = Integer.parseInt(r.id.substring(4));
                            if (num > maxNum) maxNum = num;
                        } catch (NumberFormatException ignored) {}
                    }
                } catch (Exception ignored) {}
            }
        } catch (IOException e) {
            logger.warning("[ChatModule] Fehler beim Laden der Reports: " + e.getMessage());
        }
        // Also runs after a read error, keeping the highest number reached before it.
        idCounter.set(maxNum);
    }

    private static String esc(String s) {
        if (s == null) return "";
        // Backslashes are doubled first so the backslashes added for '|' and line breaks are not
        // doubled again; a|b becomes a\pb, a line break becomes the two characters \n, and
        // carriage returns are dropped.
        return s.replace("\\", "\\\\").replace("|", "\\p").replace("\n", "\\n").replace("\r", "");
    }

    /**
     * Reverses esc: a doubled backslash becomes one backslash, \p becomes '|' and \n a line break,
     * while any other backslash pair stays as written.
     */
    private static String unesc(String s) {
        if (s == null) return "";
        // One left-to-right pass, so a stored "C:\\new" comes back as C:\new, not with a line break.
        return java.util.regex.Pattern.compile("\\\\([\\\\pn])").matcher(s).replaceAll(m ->
            m.group(1).equals("n") ? "\n" : m.group(1).equals("p") ? "|" : "\\\\");
    }
}
