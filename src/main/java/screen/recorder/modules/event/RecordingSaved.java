package screen.recorder.modules.event;

import java.io.File;

/**
 * Holds one File, set and read through accessors; it is null until setFile is called.
 */
public class RecordingSaved {

    File mFile;

    public File getFile() {
        return mFile;
    }

    public void setFile(File file) {
        this.mFile = file;
    }

}
