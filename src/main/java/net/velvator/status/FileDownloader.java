/*
 * Downloads a URL's content into a local file on a proxy async task, then schedules a callback
 * through the proxy scheduler after a 1 ms delay. On any failure it logs a warning and deletes
 * whatever was written to the destination.
 */
package net.velvator.status;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.plugin.Plugin;

public class FileDownloader {

    private final Plugin plugin;

    public FileDownloader(Plugin plugin) {
        this.plugin = plugin;
    }

    public void downloadFile(String urlString, File destination, Runnable onSuccess) {
        // The download runs as an async task, so this method returns before the file is written.
        plugin.getProxy().getScheduler().runAsync(plugin, () -> {
            try {
                URL url = new URL(urlString);
                try (BufferedInputStream bufferedInputStream = new BufferedInputStream(url.openStream());
                     FileOutputStream fileOutputStream = new FileOutputStream(destination)) {

                    byte[] buffer = new byte[1024];
                    int count;
                    // The loop ends when read returns -1. Only count bytes are written, because
                    // the last read may fill just part of the buffer.
                    while ((count = bufferedInputStream.read(buffer, 0, 1024)) != -1) {
                        fileOutputStream.write(buffer, 0, count);
                    }
                }
                // Both streams are already closed here, so onSuccess only sees a fully written
                // file.
                plugin.getProxy().getScheduler().schedule(plugin, onSuccess, 1L, TimeUnit.MILLISECONDS);
            } catch (Throwable e) {
                // Throwable also catches Errors. The delete below keeps a partly written file from
                // being left behind.
                plugin.getLogger().warning("Download fehlgeschlagen: " + e.getMessage());
                if (destination.exists()) {
                    destination.delete();
                }
            }
        });
    }
}
