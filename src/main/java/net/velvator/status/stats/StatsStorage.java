package net.velvator.status.stats;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Speichert die Player-Stats in stats.dat im Datenordner, ein PlayerStats pro Zeile
 * (PlayerStats.toLine / fromLine).
 */
public class StatsStorage {
    private final File file;

    public StatsStorage(File dataFolder) {
        this.file = new File(dataFolder, "stats.dat");
    }

    /** Liest alle Zeilen in den Manager; fehlt die Datei, bleibt er leer. */
    public void load(StatsManager manager) throws IOException {
        if (!file.exists()) return;
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Lines that fromLine cannot parse are skipped.
                PlayerStats ps = PlayerStats.fromLine(line.trim());
                if (ps != null) manager.put(ps);
            }
        }
    }

    /** Überschreibt die Datei mit allen Einträgen des Managers. */
    public void save(StatsManager manager) throws IOException {
        File folder = file.getParentFile();
        if (folder != null && !folder.exists()) folder.mkdirs();
        try (BufferedWriter bw = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            for (PlayerStats ps : manager.all()) {
                bw.write(ps.toLine());
                bw.newLine();
            }
        }
    }
}
