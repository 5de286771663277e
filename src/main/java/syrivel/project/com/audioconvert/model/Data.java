/*
 * Carries what one conversion job needs (command arguments, output path, media type, duration,
 * title, artist and album) across components in one Parcelable. The parcel order is args, title,
 * path, type, duration, artist, album, and both writeToParcel and the Parcel constructor follow
 * it.
 */
package syrivel.project.com.audioconvert.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable bundle describing one conversion job: the ffmpeg arguments in args, the output
 * path, the media type and tag metadata.
 */
public class Data implements Parcelable {
    /**
     * Fields have package access, so other classes in the model package can read them without the
     * getters.
     */
    String[] args;
    String title;
    String path;
    int type;
    int duration;
    String artist;
    String album;

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Stores the args array reference itself, so the caller and this object share one array until
     * it is parcelled.
     */
    public Data(String[] args, String title, String path, int type, int duration, String artist, String album) {
        this.args = args;
        this.title = title;
        this.path = path;
        this.type = type;
        this.duration = duration;
        this.album = album;
        this.artist = artist;
    }

    /**
     * createStringArray pairs with writeStringArray, so a null args array comes back as null
     * rather than empty.
     */
    protected Data(Parcel in) {
        args = in.createStringArray();
        title = in.readString();
        path = in.readString();
        type = in.readInt();
        duration = in.readInt();
        artist = in.readString();
        album = in.readString();
    }

    public static final Creator<Data> CREATOR = new Creator<Data>() {
        @Override
        public Data createFromParcel(Parcel in) {
            return new Data(in);
        }

        @Override
        public Data[] newArray(int size) {
            return new Data[size];
        }
    };

    /**
     * Returns the same array instance, not a copy, so edits through it change this object.
     */
    public String[] getArgs() {
        return args;
    }

    public void setArgs(String[] args) {
        this.args = args;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Written first because the Parcel constructor reads it first; the remaining values follow
        // in the same order as the reads.
        parcel.writeStringArray(args);
        parcel.writeString(title);
        parcel.writeString(path);
        // In the service, a type value of 1 reads the accompanying entity as audio and any other
        // value as video.
        parcel.writeInt(type);
        parcel.writeInt(duration);
        parcel.writeString(artist);
        parcel.writeString(album);
    }
}
