package syrivel.project.com.audioconvert.utils.file;

import java.io.File;
import java.util.List;

/**
 * Counts and sizes of FileInfo items as they are on disk, folders taken whole.
 */
public class FileStats {

    /**
     * Files in the items, counting into folders; an empty folder counts as one item, as
     * FileCopyTask counts its creation as one copied item.
     */
    public static int countFiles(List<FileInfo> items) {
        int count = 0;
        for (FileInfo item : items) {
            count += countFiles(new File(item.getPath()));
        }
        return count;
    }

    private static int countFiles(File file) {
        File[] children = file.listFiles();
        if (children == null || children.length == 0) {
            return 1;
        }
        int count = 0;
        for (File child : children) {
            count += countFiles(child);
        }
        return count;
    }

    public static long getTotalSize(List<FileInfo> items) {
        long size = 0;
        for (FileInfo item : items) {
            size += getSize(new File(item.getPath()));
        }
        return size;
    }

    private static long getSize(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getSize(child);
        }
        return size;
    }
}
