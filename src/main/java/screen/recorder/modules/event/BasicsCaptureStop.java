/*
 * Holds a list of clipped file paths and an output file path, set and read through plain
 * accessors; both are null until set.
 */
package screen.recorder.modules.event;

import java.util.ArrayList;

public class BasicsCaptureStop {

    /**
     * 截断后的文件列表
     */
    private ArrayList<String> clipLists;


    /**
     * 输出文件位置
     */
    private String outFilePath;

    public ArrayList<String> getClipLists() {
        return clipLists;
    }

    public String getOutFilePath() {
        return outFilePath;
    }

    public void setClipLists(ArrayList<String> clipLists) {
        this.clipLists = clipLists;
    }

    public void setOutFilePath(String outFilePath) {
        this.outFilePath = outFilePath;
    }
}
