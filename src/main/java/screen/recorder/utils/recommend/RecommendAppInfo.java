/*
 * Carries one recommended app's package name, title, description, icon address and store link, and
 * lets it travel through Android's Parcel mechanism. The protected constructor and writeToParcel
 * must keep the same five-field order.
 */
package screen.recorder.utils.recommend;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An app recommended in the main screen's menu and the settings page.
 */
public class RecommendAppInfo implements Parcelable {

    public String packageName;
    public String title;
    public String description;
    /** The icon's address. */
    public String iconUrl;
    /** The store page the recommendation opens. */
    public String url;

    public RecommendAppInfo() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; swapping two reads would
     * silently swap their values.
     */
    protected RecommendAppInfo(Parcel in) {
        packageName = in.readString();
        title = in.readString();
        description = in.readString();
        iconUrl = in.readString();
        url = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(iconUrl);
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    public static final Creator<RecommendAppInfo> CREATOR = new Creator<RecommendAppInfo>() {
        @Override
        public RecommendAppInfo createFromParcel(Parcel in) {
            return new RecommendAppInfo(in);
        }

        @Override
        public RecommendAppInfo[] newArray(int size) {
            return new RecommendAppInfo[size];
        }
    };
}
