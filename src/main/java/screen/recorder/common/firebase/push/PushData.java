/*
 * Holds one push message so it can travel inside an Intent or Bundle as a Parcelable. The eight
 * string fields are written and read back in one fixed order, and that order is the whole parcel
 * format. Nothing else in the class ties the fields to the KEY_ names.
 */
package screen.recorder.common.firebase.push;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A push message, taken from the extras a push notification leaves on the launch intent.
 */
public class PushData implements Parcelable {

    /**
     * Extra names for the eight fields. This class never reads them itself, so they only matter to
     * code that fills a PushData from a notification's extras.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_TITLE = "title";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_LINK = "link";
    public static final String KEY_TYPE = "type";
    public static final String KEY_TARGET = "target";
    public static final String KEY_IMAGE = "image";
    public static final String KEY_EXTRA = "extra";

    public String id;
    public String title;
    public String content;
    public String link;
    public String type;
    public String target;
    public String imageUrl;
    public String extra;

    public PushData() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. Adding or moving a field in only one of the
     * two shifts every later value into the wrong field.
     */
    protected PushData(Parcel in) {
        id = in.readString();
        title = in.readString();
        content = in.readString();
        link = in.readString();
        type = in.readString();
        target = in.readString();
        imageUrl = in.readString();
        extra = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(link);
        dest.writeString(type);
        dest.writeString(target);
        dest.writeString(imageUrl);
        dest.writeString(extra);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PushData> CREATOR = new Creator<PushData>() {
        @Override
        public PushData createFromParcel(Parcel in) {
            return new PushData(in);
        }

        @Override
        public PushData[] newArray(int size) {
            return new PushData[size];
        }
    };
}
