/*
 * Carries one video's metadata as eight String fields between components through a Parcel. The
 * public constructor fills every field except folder, which stays null until setFolder is called.
 * writeToParcel and the Parcel constructor must list the fields in the same order. Adding,
 * removing or reordering a field on one side only would shift every later value into the wrong
 * field.
 */
package syrivel.project.com.audioconvert.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable record of one source video item, passed to the convert screen and the service as an
 * extra. The duration is kept as a String of milliseconds, as the media store gives it.
 */
public class VideoEnity implements Parcelable {
    private String title;
    private String artist;
    private String album;
    private String path;
    private String folder;
    private String displayName;
    private String duration;
    private String resolution;

    /**
     * folder is not a parameter, so it stays null here and is written to the parcel as null until
     * setFolder assigns it.
     */
    public VideoEnity(String title, String artist, String album, String path, String displayName, String duration, String resolution) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.path = path;
        this.displayName = displayName;
        this.duration = duration;
        this.resolution = resolution;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    protected VideoEnity(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        path = in.readString();
        folder = in.readString();
        displayName = in.readString();
        duration = in.readString();
        resolution = in.readString();
    }

    /**
     * Android finds this public static field by the name CREATOR when it rebuilds the object from
     * a Parcel, so the name cannot change.
     */
    public static final Creator<VideoEnity> CREATOR = new Creator<VideoEnity>() {
        @Override
        public VideoEnity createFromParcel(Parcel in) {
            return new VideoEnity(in);
        }

        @Override
        public VideoEnity[] newArray(int size) {
            return new VideoEnity[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getPath() {
        return path;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDuration() {
        return duration;
    }

    public String getResolution() {
        return resolution;
    }

    @Override
    public int describeContents() {
        // Returns 0 because none of the fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(title);
        parcel.writeString(artist);
        parcel.writeString(album);
        parcel.writeString(path);
        // A null folder is written as a null string, and readString gives null back on the other
        // side.
        parcel.writeString(folder);
        parcel.writeString(displayName);
        parcel.writeString(duration);
        parcel.writeString(resolution);
    }
}
