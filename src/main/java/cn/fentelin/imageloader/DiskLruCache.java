package cn.fentelin.imageloader;

import java.io.File;
import java.io.IOException;

/**
 * File helpers for the disk caches.
 */
public final class DiskLruCache {

    private DiskLruCache() {
    }

    /**
     * Deletes everything under {@code dir} (files and sub folders), keeping {@code dir} itself.
     *
     * @throws IOException if {@code dir} is not a readable folder or a file cannot be deleted
     */
    public static void deleteContents(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("not a readable directory: " + dir);
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            if (!file.delete() && file.exists()) {
                throw new IOException("failed to delete file: " + file);
            }
        }
    }
}
