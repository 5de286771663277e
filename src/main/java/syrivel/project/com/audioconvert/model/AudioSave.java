/*
 * Carries one saved audio record (id, tags, duration, path and size) as a Parcelable.
 * writeToParcel and the Parcel constructor share one fixed field order, id first and album last,
 * so any added field must be placed identically in both.
 */
package syrivel.project.com.audioconvert.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioSave implements Parcelable {
    private int id;
    private String title;
    private String artist;
    private String album;
    private long duration;
    private String path;
    private long size;

    /**
     * album is the last parameter though it is declared before duration; duration and size are
     * longs, unlike the int duration of AudioEnity.
     */
    public AudioSave(int id, String title, String artist, long duration, String path, long size, String album) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.duration = duration;
        this.path = path;
        this.size = size;
        this.album = album;
    }

    /**
     * Leaves every field at its default: 0 for id, duration and size, null for the strings.
     */
    public AudioSave() {
    }

    protected AudioSave(Parcel in) {
        id = in.readInt();
        title = in.readString();
        artist = in.readString();
        // Must stay readLong to match writeLong in writeToParcel; reading an int here would
        // misalign every value after it.
        duration = in.readLong();
        path = in.readString();
        size = in.readLong();
        album = in.readString();
    }

    /**
     * Parcel uses CREATOR to rebuild records through the protected constructor.
     */
    public static final Creator<AudioSave> CREATOR = new Creator<AudioSave>() {
        @Override
        public AudioSave createFromParcel(Parcel in) {
            return new AudioSave(in);
        }

        @Override
        public AudioSave[] newArray(int size) {
            return new AudioSave[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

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

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Write order is id, title, artist, duration, path, size, album; the flags argument is not
        // used.
        parcel.writeInt(id);
        parcel.writeString(title);
        parcel.writeString(artist);
        parcel.writeLong(duration);
        parcel.writeString(path);
        parcel.writeLong(size);
        parcel.writeString(album);
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }
}
