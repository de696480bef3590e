/*
 * Holds one picture's record and lets Android pass it between components as a Parcel.
 * writeToParcel writes the fields in a fixed order and the Parcel constructor reads them back in
 * exactly that order and type, so adding, removing or moving a field means changing both in step.
 * CREATOR is how the platform reaches that constructor.
 */
package screen.recorder.dao.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One screenshot or edited picture, a row of the Picture table (DaoUtil). url is the file path,
 * displayName the file name, dateAdded the creation time in ms. type ("picture" or "ad") and
 * selectState are grid-only and not stored.
 */
public class Picture implements Parcelable {
    public long id;
    public String url;
    public String displayName;
    public long size;
    public String mimeType;
    public String description;
    public long dateAdded;
    public long dateModified;
    public int isDelete;
    public int favorite;
    public String field1;
    public String field2;
    public String field3;
    /**
     * Only a default for new objects: the Parcel constructor overwrites it with whatever was
     * written, so a null written comes back null.
     */
    public String type = "picture";
    public int selectState;

    public Picture() {
    }

    protected Picture(Parcel in) {
        id = in.readLong();
        url = in.readString();
        displayName = in.readString();
        size = in.readLong();
        mimeType = in.readString();
        description = in.readString();
        dateAdded = in.readLong();
        dateModified = in.readLong();
        isDelete = in.readInt();
        favorite = in.readInt();
        field1 = in.readString();
        field2 = in.readString();
        field3 = in.readString();
        type = in.readString();
        selectState = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(url);
        dest.writeString(displayName);
        dest.writeLong(size);
        dest.writeString(mimeType);
        dest.writeString(description);
        dest.writeLong(dateAdded);
        dest.writeLong(dateModified);
        dest.writeInt(isDelete);
        dest.writeInt(favorite);
        dest.writeString(field1);
        dest.writeString(field2);
        dest.writeString(field3);
        dest.writeString(type);
        dest.writeInt(selectState);
    }

    @Override
    public int describeContents() {
        // 0 says the contents hold no file descriptors.
        return 0;
    }

    public static final Creator<Picture> CREATOR = new Creator<Picture>() {
        @Override
        public Picture createFromParcel(Parcel in) {
            return new Picture(in);
        }

        @Override
        public Picture[] newArray(int size) {
            // Returns an array of the given size filled with nulls.
            return new Picture[size];
        }
    };
}
