package com.mivorio.dev619794.app683962;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a path under the playlist's asset folder for an asset, and
 * a web address for the other types.
 */
public final class AudioItem implements Parcelable {

    /**
     * The track types, as the *_track_types arrays spell them.
     */
    enum Type {
        /** A file under assets/. */
        ASSET("asset"),
        /** An audio file on the web. */
        URL("url"),
        /** A live SHOUTcast stream. */
        STREAM("stream"),
        /** An M3U file on the web; expanding replaces it by its entries. */
        PLAYLIST("playlist");

        final String spelling;

        Type(String spelling) {
            this.spelling = spelling;
        }

        boolean isLiveStream() {
            return this == STREAM;
        }

        /** An unknown spelling is read as an audio file on the web. */
        static Type fromSpelling(String spelling) {
            for (Type type : values()) {
                if (type.spelling.equals(spelling)) {
                    return type;
                }
            }
            return URL;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", Type.URL, "", "", "", "", "");

    final String uri;
    final Type type;
    final String title;
    final String description;
    final String album;
    final String artist;
    final String year;

    AudioItem(String uri, Type type, String title, String description, String album, String artist, String year) {
        this.uri = uri;
        this.type = type;
        this.title = title;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    static boolean same(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    /** The same track: the same uri of the same type. */
    boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && uri.equals(other.uri);
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Only audio files on the web are downloaded into the cache. */
    boolean isCacheable() {
        return type == Type.URL;
    }

    /** A web address that means something to whoever the track is shared with. */
    boolean isShareableUri() {
        return !isAsset() && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(type.name());
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), Type.valueOf(in.readString()), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
