/*
 * Holds one recording's record, passes it through a Parcel, and defines identity by file path.
 * writeToParcel and the Parcel constructor list every field in the same order and type, so a
 * change to one must be mirrored in the other, or later fields read garbage. equals and hashCode
 * use url alone, so two objects with different ids, counts or selectState but the same path are
 * equal and hash alike. A recording built afresh from a database row can thus find its copy in a
 * list or set.
 */
package screen.recorder.dao.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One recording. A row of the Video table (DaoUtil) or a MediaStore video (VideoQueryHelper).
 * url is the file path, displayName the name shown, id goes to the video_id column. type ("video"
 * or "ad"), source ("course") and selectState (0 browse, 1 unselected, 2 selected) are list-only.
 */
public class Video implements Parcelable {
    public long id;
    public String url;
    public String displayName;
    public String mimeType;
    public String description;
    public long size;
    public int duration;
    public long dateAdded;
    public long dateModified;
    public int isDelete;
    public int favorite;
    public String field1;
    public String field2;
    public String field3;
    /**
     * Only a default for new objects; reading from a Parcel replaces it with the written value,
     * null included.
     */
    public String type = "video";
    public String source;
    public String orientation;
    public int selectState;
    public int playCount;
    public int shareCount;

    public Video() {
    }

    protected Video(Parcel in) {
        id = in.readLong();
        url = in.readString();
        displayName = in.readString();
        mimeType = in.readString();
        description = in.readString();
        size = in.readLong();
        duration = in.readInt();
        dateAdded = in.readLong();
        dateModified = in.readLong();
        isDelete = in.readInt();
        favorite = in.readInt();
        field1 = in.readString();
        field2 = in.readString();
        field3 = in.readString();
        type = in.readString();
        source = in.readString();
        orientation = in.readString();
        selectState = in.readInt();
        playCount = in.readInt();
        shareCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(url);
        dest.writeString(displayName);
        dest.writeString(mimeType);
        dest.writeString(description);
        dest.writeLong(size);
        dest.writeInt(duration);
        dest.writeLong(dateAdded);
        dest.writeLong(dateModified);
        dest.writeInt(isDelete);
        dest.writeInt(favorite);
        dest.writeString(field1);
        dest.writeString(field2);
        dest.writeString(field3);
        dest.writeString(type);
        dest.writeString(source);
        dest.writeString(orientation);
        dest.writeInt(selectState);
        dest.writeInt(playCount);
        dest.writeInt(shareCount);
    }

    /** The same recording (file), also when read again from the database. */
    @Override
    public boolean equals(Object o) {
        // TextUtils.equals counts two null urls as equal, so any two Videos without a path are
        // equal; instances of subclasses also pass the instanceof check.
        return o instanceof Video && TextUtils.equals(url, ((Video) o).url);
    }

    @Override
    public int hashCode() {
        // A null url hashes to 0, which keeps hashCode consistent with equals treating two null
        // urls as equal.
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        // 0 says the contents hold no file descriptors.
        return 0;
    }

    public static final Creator<Video> CREATOR = new Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };
}
