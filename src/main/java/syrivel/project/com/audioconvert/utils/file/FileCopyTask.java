/*
 * Copies a list of source files and folders into one destination directory on a background thread,
 * and can delete each source after it is copied. doInBackground checks free space first. It then
 * finds a source folder that contains the destination and, under DO_NOT_REPLACE, the items whose
 * names already exist there. Both countTotalFiles and copyItems skip those indexes. Each success
 * raises copiedCount and publishes progress; each failure lands in failedFiles, and onPostExecute
 * turns these results into CopyListener callbacks. setReplacePolicy and setListener must be called
 * before execution, because the background step reads the policy.
 */
package syrivel.project.com.audioconvert.utils.file;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import syrivel.project.com.audioconvert.utils.DebugLog;
import syrivel.project.com.audioconvert.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FileCopyTask extends AsyncTask<Void, File, Void> {
    private static final String TAG = FileCopyTask.class.getSimpleName();
    /**
     * Positions in this list are the indexes stored in duplicateIndexes and overlapIndex.
     */
    private ArrayList<FileInfo> sourceItems;
    private ArrayList<Integer> duplicateIndexes;
    /**
     * -1 means no source folder contains the destination.
     */
    private int overlapIndex = -1;
    private File destDir = null;
    private int mode = 16;
    /**
     * Held weakly so the task does not keep the context alive; if it has been collected,
     * doInBackground does nothing.
     */
    private WeakReference<Context> contextRef = null;
    private boolean insufficientSpace = false;
    private CopyListener listener = null;
    /**
     * Sources whose copy, folder creation or traversal failed; onPostExecute reports them.
     */
    private ArrayList<File> failedFiles;
    private ReplacePolicy replacePolicy = ReplacePolicy.DO_NOT_REPLACE;
    /**
     * The background thread writes totalCount and copiedCount, and onProgressUpdate reads them.
     */
    private int totalCount = 0;
    private int copiedCount = 0;

    public FileCopyTask(Context context, ArrayList<FileInfo> sourceItems, String destFolder, int mode) {
        contextRef = new WeakReference<>(context);
        // initLists runs first, so the caller's list replaces the empty source list it creates and
        // the task iterates the caller's own list.
        initLists();
        this.sourceItems = sourceItems;
        destDir = new File(destFolder);
        this.mode = mode;
    }

    private void initLists() {
        sourceItems = new ArrayList<>();
        duplicateIndexes = new ArrayList<>();
        failedFiles = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Void... params) {
        Context context = contextRef.get();
        // With no context, every list stays empty, so onPostExecute still reports success with a
        // total of 0.
        if (context == null) return null;

        DebugLog.log(TAG, "dstDir=" + destDir.getAbsolutePath());
        // The whole source size is compared with usable space; on a shortfall nothing is copied
        // and only onNoSpace follows.
        insufficientSpace = hasInsufficientSpace();
        if (!insufficientSpace) {
            // The overlap is found before duplicates because findDuplicates leaves out the
            // overlapping index.
            overlapIndex = findOverlapFolder();
            if (replacePolicy == ReplacePolicy.DO_NOT_REPLACE) {
                findDuplicates();
            } else {
                // Under REPLACE no index is skipped for its name, so items that already exist in
                // the destination are copied too.
                duplicateIndexes.clear();
            }
            // Counting runs after the skip indexes are known, so the total covers only what will
            // be copied.
            countTotalFiles();
            copyItems(context);
        }

        return null;
    }

    private void countTotalFiles() {
        ArrayList<FileInfo> items = new ArrayList<>();
        int index = 0;
        // For example, with three items where index 1 is a duplicate, only items 0 and 2 reach
        // FileStats.countFiles.
        for (FileInfo item : sourceItems) {
            if (!isSkipped(index)) {
                items.add(item);
            }
            index++;
        }
        DebugLog.log(TAG, "countTotalFiles 1=" + items.size());
        totalCount = FileStats.countFiles(items);
        DebugLog.log(TAG, "countTotalFiles 2=" + totalCount);
    }

    @Override
    protected void onProgressUpdate(File... values) {
        if (values != null && values.length > 0) {
            File file = values[0];
            DebugLog.log(TAG, "onProgressUpdate: " + "file" + file.getName() + "_cnt=" + copiedCount + "_tot=" + totalCount);
            // Clamping keeps the label at or below 100%, and raising a zero total to 1 avoids
            // division by zero; for example 3 of 4 files shows "75%". Local copies leave the
            // counts of the copying thread alone.
            int copied = copiedCount;
            int total = totalCount;
            if (copied > total) {
                copied = total;
            }
            if (total <= 0) {
                total = 1;
            }
            String percentLabel = String.valueOf((copied * 100) / total) + "%";
            String progressMsg = percentLabel + "\n" + file.getName();
            if (listener != null) {
                listener.onProgressText(progressMsg);
            }
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // onComplete always fires first, and a space shortfall excludes every other report.
        if (listener != null) {
            listener.onComplete();
        }

        if (insufficientSpace) {
            if (listener != null) {
                listener.onNoSpace();
            }
        } else {
            //copy failures
            if (failedFiles.size() > 0) {
                // Failures, duplicates and an overlap can all be reported in one run; onProgress
                // fires only when none of them occurred.
                String msg = FileUtils.buildFileListMessage(failedFiles);
                if (listener != null) {
                    listener.onFailures(msg);
                }
            }

            //copy duplicates
            if (duplicateIndexes.size() > 0) {
                // This builds a numbered list in source order, such as "1. a.mp3\n2. b.mp3\n", and
                // returns the skipped items so the caller can act on them.
                StringBuilder sb = new StringBuilder();
                ArrayList<FileInfo> results = new ArrayList<>();
                int index = 0;
                int cnt = 0;
                for (FileInfo item : sourceItems) {
                    if (duplicateIndexes.contains(index)) {
                        DebugLog.log(TAG, "duplicated " + index + "_" + item.getPath());
                        cnt++;
                        sb.append(cnt);
                        sb.append(". ");
                        sb.append(item.getLabel());
                        sb.append("\n");
                        results.add(item);
                    }
                    index++;
                }
                String msg = sb.toString();
                if (listener != null) {
                    listener.onDuplicates(msg, results);
                }
            }

            if (overlapIndex > -1) {
                FileInfo item = sourceItems.get(overlapIndex);
                DebugLog.log(TAG, "folder overlap " + overlapIndex + "_" + item.getPath());
                if (listener != null) {
                    listener.onFolderOverlap(item);
                }
            }

            //copy success
            if (overlapIndex == -1 && duplicateIndexes.size() <= 0 && failedFiles.size() <= 0) {
                if (listener != null) {
                    // The full file total is passed as the final progress value.
                    listener.onProgress(totalCount);
                }
            }
        }
    }

    private void copyItems(Context context) {
        failedFiles.clear();
        copiedCount = 0;
        int index = 0;
        for (FileInfo item : sourceItems) {
            if (!isSkipped(index)) {
                File srcFile = new File(item.getPath());
                File dstFile = new File(destDir.getAbsolutePath() + File.separator + item.getLabel());
                DebugLog.log(TAG, "copying.. " + index + "src_" + srcFile.getAbsolutePath() + "_srcDir=" + srcFile.isDirectory());
                DebugLog.log(TAG, "copying.. " + index + "dst_" + dstFile.getAbsolutePath() + "_dstDir=" + dstFile.isDirectory());
                if (srcFile.isDirectory()) {
                    // copyRecursive appends the source folder's own name to the path it receives,
                    // so destDir, the parent of dstFile, is passed. A folder therefore lands under
                    // its file system name, while a single file is written under its label.
                    copyRecursive(context, srcFile.getAbsolutePath(), dstFile.getParentFile().getAbsolutePath());
                } else {
                    boolean success = FileUtils.copyFile(context, false, srcFile, dstFile);
                    recordResult(success, srcFile);
                    deleteSourceIfMoved(context, success, srcFile, dstFile);
                }
            }
            index++;
        }
    }

    /**
     * Walks depth first. For example, /a/Music holding x.mp3 and sub/y.mp3, copied into /d, yields
     * /d/Music/x.mp3 and /d/Music/sub/y.mp3. A folder counts as a result only when it is empty and
     * must be created.
     */
    private void copyRecursive(Context context, String srcPath, String dstPath) {
        File srcFile = new File(srcPath);
        File dstFile = new File(dstPath, srcFile.getName());
        try {
            if (srcFile.isDirectory()) {
                String[] children = srcFile.list();
                // If list() returns null, reading its length throws, and the catch records the
                // folder as failed.
                int childrenCnt = children.length;
                for (int i = 0; i < childrenCnt; i++) {
                    copyRecursive(context, new File(srcFile, children[i]).getPath(), dstFile.getPath());
                }
                if (childrenCnt <= 0) {
                    boolean mkDir = FileUtils.mkdir(context, dstFile);
                    recordResult(mkDir, srcFile);
                }
                deleteSourceIfMoved(context, true, srcFile, dstFile);
            } else {

                boolean success = copyFileWithParents(context, srcFile, dstFile);
                recordResult(success, srcFile);
                deleteSourceIfMoved(context, success, srcFile, dstFile);
            }
        } catch (Exception e) {
            // Any exception, including IOException from copyFileWithParents, marks this source as
            // failed without stopping the siblings.
            e.printStackTrace();
            recordResult(false, srcFile);
        }
    }

    /**
     * Creates a missing parent folder and an empty target file, then copies. The result is the AND
     * of every step, and because &= does not short-circuit, the copy is still attempted after an
     * earlier step fails.
     */
    private boolean copyFileWithParents(Context context, @NonNull File srcFile, @NonNull File dstFile) throws IOException {
        boolean result = true;
        if (!dstFile.getParentFile().exists()) {
            result = FileUtils.mkdir(context, dstFile.getParentFile());
        }
        DebugLog.log(TAG, "mkdirs=" + result);
        if (!dstFile.exists()) {
            result &= FileUtils.mkfile(context, dstFile);
        }
        DebugLog.log(TAG, "mkfiles=" + result);
        result &= FileUtils.copyFile(context, false, srcFile, dstFile);
        return result;
    }

    private void deleteSourceIfMoved(Context context, boolean success, File srcFile, File dstFile) {
        //delete source if copy success & operation is move
        if (!srcFile.equals(dstFile)) {
            if (success) {
                removeSource(context, srcFile);
            }
        }
    }

    /**
     * Each successful file or created empty folder adds one to copiedCount, and publishProgress
     * hands the source to onProgressUpdate.
     */
    private void recordResult(boolean success, File srcFile) {
        if (success) {
            copiedCount++;
            publishProgress(srcFile);
        } else {
            failedFiles.add(srcFile);
        }
    }

    // only mode 18 removes the source after copying
    private void removeSource(Context context, File srcFile) {
        // Mode 17 and any other value leave the source in place.
        switch (mode) {
            case 17:
                break;
            case 18:
                FileUtils.deleteFile(context, srcFile);
                break;
        }
    }

    private boolean isSkipped(int index) {
        // An index is skipped when it is the overlapping folder or a name already in the
        // destination.
        return (index == overlapIndex) || (duplicateIndexes.contains(index));
    }

    /**
     * Item labels are compared with the names of the destination's entries. For example, an item
     * labelled song.mp3 at index 2 is recorded when the destination holds song.mp3, unless index 2
     * is the overlap, which is reported only as an overlap.
     */
    private void findDuplicates() {
        duplicateIndexes.clear();
        int index = 0;
        File[] destChildrenList = destDir.listFiles();
        for (FileInfo item : sourceItems) {
            String itemLabel = item.getLabel();
            for (File destFile : destChildrenList) {
                if (destFile.getName().equals(itemLabel)) {
                    if (index != overlapIndex) {
                        duplicateIndexes.add(index);
                        break;
                    }
                }
            }
            index++;
        }
    }

    /**
     * Adding a separator to both paths stops partial name matches. For a folder /sdcard/Music,
     * "/sdcard/Music/Sub/" starts with "/sdcard/Music/" and overlaps, but "/sdcard/Music2/" does
     * not.
     */
    private int findOverlapFolder() {
        String destPath = destDir.getAbsolutePath();
        int index = 0;
        for (FileInfo item : sourceItems) {
            String itemPath = item.getPath();
            if (item.isDirectory()) {
                // The destination counts as overlapping when it is the source folder or lies
                // inside it. Only the first such item is returned.
                if ((destPath + File.separator).startsWith(new File(itemPath).getAbsolutePath() + File.separator)) {
                    return index;
                }
            }
            index++;
        }
        return -1;
    }

    private boolean hasInsufficientSpace() {
        // The size covers every source item, including ones later skipped as duplicates or
        // overlap.
        long sourceSize = FileStats.getTotalSize(sourceItems);
        long destFreeSpace = destDir.getUsableSpace();
        return destFreeSpace < sourceSize;
    }

    /**
     * Returns this so calls can be chained before execution.
     */
    public FileCopyTask setReplacePolicy(ReplacePolicy replacePolicy) {
        this.replacePolicy = replacePolicy;
        return this;
    }

    public FileCopyTask setListener(CopyListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * AsyncTask calls these from onProgressUpdate and onPostExecute on the main thread.
     */
    public interface CopyListener {
        void onComplete();

        void onProgress(int newValue);

        void onFolderOverlap(FileInfo item);

        void onProgressText(String msg);

        void onDuplicates(String msg, ArrayList<FileInfo> items);

        void onNoSpace();

        void onFailures(String msg);
    }

    /**
     * DO_NOT_REPLACE skips items whose names exist in the destination and reports them as
     * duplicates; REPLACE copies every item except an overlapping folder.
     */
    public enum ReplacePolicy {
        DO_NOT_REPLACE,
        REPLACE
    }
}
