/*
 * Holds the tag and file details of one audio item and lets it travel between Android components
 * as a Parcelable. The Parcel constructor, reached through CREATOR, reads the fields in exactly
 * the order writeToParcel writes them, so the two lists must change together or values shift into
 * the wrong fields.
 */
package syrivel.project.com.audioconvert.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioEnity implements Parcelable {
    private String title;
    private String artist;
    private String album;
    private String path;
    private String folder;
    private int duration;
    private String dateAdded;
    private String displayName;
    private String mimeType;

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Parameter order differs from field order: displayName comes before duration here, so callers
     * must follow this signature, not the field list.
     */
    public AudioEnity(String title, String artist, String album, String path, String folder, String displayName, int duration, String dateAdded, String mimeType) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.path = path;
        this.folder = folder;
        this.duration = duration;
        this.displayName = displayName;
        this.dateAdded = dateAdded;
        this.mimeType = mimeType;
    }


    /**
     * Reads nine values in the sequence title, artist, album, path, folder, duration, displayName,
     * dateAdded, mimeType; duration is the only int among them.
     */
    protected AudioEnity(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        path = in.readString();
        folder = in.readString();
        duration = in.readInt();
        displayName = in.readString();
        dateAdded = in.readString();
        mimeType = in.readString();
    }

    /**
     * Parcel and Intent extras use this to rebuild instances; newArray only allocates a
     * null-filled array of the requested size.
     */
    public static final Creator<AudioEnity> CREATOR = new Creator<AudioEnity>() {
        @Override
        public AudioEnity createFromParcel(Parcel in) {
            return new AudioEnity(in);
        }

        @Override
        public AudioEnity[] newArray(int size) {
            return new AudioEnity[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(String dateAdded) {
        this.dateAdded = dateAdded;
    }

    @Override
    public int describeContents() {
        // Zero tells Android the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(title);
        parcel.writeString(artist);
        parcel.writeString(album);
        parcel.writeString(path);
        parcel.writeString(folder);
        parcel.writeInt(duration);
        parcel.writeString(displayName);
        parcel.writeString(dateAdded);
        parcel.writeString(mimeType);
    }
}
