package syrivel.project.com.audioconvert.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Folder paths of the save location and the file operations of FileCopyTask.
 */
public class FileUtils {

    /**
     * True when the file lies on a removable storage volume such as an SD card.
     */
    public static boolean isOnExternalSd(File file) {
        try {
            return Environment.isExternalStorageRemovable(file);
        } catch (IllegalArgumentException e) {
            // not on any storage volume
            return false;
        }
    }

    public static String getFolderPath(File file) {
        return file.isDirectory() ? file.getAbsolutePath() : file.getParent();
    }

    /**
     * The folder path of a tree URI from the system folder picker: "primary:Music" is the Music
     * folder of the primary external storage, "1234-5678:Music" that of the volume
     * /storage/1234-5678. The root of a volume gives "/", which MainActivity replaces by its
     * Download folder. A null URI gives null.
     */
    public static String getPathFromUri(Uri treeUri) {
        if (treeUri == null) {
            return null;
        }
        String[] parts = DocumentsContract.getTreeDocumentId(treeUri).split(":", 2);
        if (parts.length < 2 || parts[1].isEmpty()) {
            return File.separator;
        }
        String volume = "primary".equalsIgnoreCase(parts[0])
                ? Environment.getExternalStorageDirectory().getAbsolutePath() : "/storage/" + parts[0];
        return volume + File.separator + parts[1];
    }

    /**
     * A save folder is usable only when it is an existing directory that can be written.
     */
    public static boolean isInvalidDirectory(File folder) {
        return !folder.isDirectory() || !folder.canWrite();
    }

    /**
     * Numbered lines of file names, e.g. "1. a.mp3\n2. b.mp3\n".
     */
    public static String buildFileListMessage(List<File> files) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < files.size(); i++) {
            sb.append(i + 1).append(". ").append(files.get(i).getName()).append("\n");
        }
        return sb.toString();
    }

    public static boolean copyFile(Context context, boolean append, File src, File dst) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst, append)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean mkdir(Context context, File folder) {
        return folder.mkdirs() || folder.isDirectory();
    }

    public static boolean mkfile(Context context, File file) throws IOException {
        return file.createNewFile();
    }

    public static boolean deleteFile(Context context, File file) {
        return file.delete();
    }
}
