/*
 * Carries the picture editor's settings as a Parcelable: paths, flags, a duration, a stroke scale
 * and a paint size. writeToParcel and CREATOR must handle fields in exactly the same order, with
 * each boolean sent as 1 or 0.
 */
package screen.recorder.modules.edit.picture.operation.graffiti;

import android.os.Parcel;
import android.os.Parcelable;

public class GraffitiParams implements Parcelable {
    public String picturePath;
    public String outputPath;
    public boolean autoSave;

    public String eraserPath;

    /**
     * These defaults hold only for instances built directly, since a parcel overwrites every
     * field.
     */
    public boolean eraserResizable = true;
    public long durationMs = 800L;
    public float strokeScale = 2.5F;
    public boolean optionFlag = false;
    public boolean modeFlag = false;

    /**
     * -1 marks the size as unset; GraffitiActivity falls back to the view's own paint size unless
     * this is above zero.
     */
    public float paintSize = -1.0F;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order differs from declaration order, with optionFlag before durationMs;
     * createFromParcel repeats it, and any new field must go at the same spot in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(picturePath);
        dest.writeString(outputPath);
        dest.writeInt(autoSave ? 1 : 0);
        dest.writeString(eraserPath);
        dest.writeInt(eraserResizable ? 1 : 0);
        dest.writeInt(optionFlag ? 1 : 0);
        dest.writeLong(durationMs);
        dest.writeFloat(strokeScale);
        dest.writeInt(modeFlag ? 1 : 0);
        dest.writeFloat(paintSize);
    }

    public static final Creator<GraffitiParams> CREATOR = new Creator<GraffitiParams>() {
        @Override
        public GraffitiParams createFromParcel(Parcel source) {
            GraffitiParams params = new GraffitiParams();
            params.picturePath = source.readString();
            params.outputPath = source.readString();
            // Only a stored 1 reads back as true.
            params.autoSave = source.readInt() == 1;
            params.eraserPath = source.readString();
            params.eraserResizable = source.readInt() == 1;
            params.optionFlag = source.readInt() == 1;
            params.durationMs = source.readLong();
            params.strokeScale = source.readFloat();
            params.modeFlag = source.readInt() == 1;
            params.paintSize = source.readFloat();
            return params;
        }

        @Override
        public GraffitiParams[] newArray(int size) {
            return new GraffitiParams[size];
        }
    };
}
