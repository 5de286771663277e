/*
 * Holds one file entry: path, display label, modification time, length, directory flag and numeric
 * type, plus three preformatted text fields (permission, date, size) that only setters or copy
 * fill in. Identity rests on the path alone, so equals treats two entries for the same path as one
 * item even when their other fields differ. copy makes a separate entry that can be changed
 * without touching the source.
 */
package syrivel.project.com.audioconvert.utils.file;

// 文件相关信息

public class FileInfo {
    /**
     * permission, date and size stay null until their setters run, and are kept apart from the
     * numeric modified and length values.
     */
    private String label, path, permission = null, date = null, size = null;
    private long modified, length;
    private boolean directory = false;
    /**
     * Stays -1 when an entry is built with the path-only constructor.
     */
    private int type = -1;

    /**
     * Public and mutable, so it is read and written directly instead of through accessors; copy
     * carries it over.
     */
    public boolean selected = false;


    public FileInfo(String path, String label, long modified, long length, boolean isDirectory, int type) {
        this.path = path;
        this.label = label;
        this.modified = modified;
        this.length = length;
        this.directory = isDirectory;
        this.type = type;
    }

    /**
     * Sets only the path, leaving label null, modified and length 0, directory false and type -1.
     */
    public FileInfo(String path) {
        this.path = path;
    }


    public String getPath() {
        return path;
    }


    public void setPath(String path) {
        this.path = path;
    }


    public String getLabel() {
        return label;
    }


    public void setLabel(String label) {
        this.label = label;
    }


    public long getModified() {
        return modified;
    }


    public void setModified(long modified) {
        this.modified = modified;
    }


    public long getLength() {
        return length;
    }


    public void setLength(long length) {
        this.length = length;
    }


    public boolean isDirectory() {
        return directory;
    }


    public void setDirectory(boolean directory) {
        this.directory = directory;
    }


    public int getType() {
        return type;
    }


    public void setType(int type) {
        this.type = type;
    }


    public String getPermission() {
        return permission;
    }


    public void setPermission(String permission) {
        this.permission = permission;
    }


    public String getDate() {
        return date;
    }


    public void setDate(String date) {
        this.date = date;
    }


    public String getSize() {
        return size;
    }


    public void setSize(String size) {
        this.size = size;
    }


    @Override
    public String toString() {

        // Leaves out modified, length and selected.
        return FileInfo.class.getSimpleName() + ":\n" + "\tlabel=" + label + "\n" + 
                "\tpath=" + path + "\n" + "\tdate=" + date + "\n" + 
                "\tsize=" + size + "\n" + "\tisDir=" + directory + "\n" + 
                "\ttype=" + type + "\n" + "\tpermission=" + permission;
    }


    @Override
    public boolean equals(Object obj) {
        boolean objret = false;
        // Anything that is not a FileInfo, null included, counts as unequal.
        if(!(obj instanceof FileInfo)) {
            objret = false;
        } else {
            FileInfo info = (FileInfo)obj;
            objret = getPath().equals(info.getPath());
        }
        return objret;
    }


    public FileInfo copy() {
        // The six-argument constructor has no slots for permission, date, size or selected, so
        // they are set after it; sharing the String references is enough because Strings cannot
        // change.
        FileInfo info = new FileInfo(path, label, modified, length, directory, type);
        info.setPermission(permission);
        info.setDate(date);
        info.setSize(size);
        info.selected = selected;
        return info;
    }
}
