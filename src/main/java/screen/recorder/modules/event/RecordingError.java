package screen.recorder.modules.event;

/**
 * 正在录制时，或者录制结束时，应用出错了
 */
public class RecordingError {


    public boolean isReportErrorInfo() {
        return reportErrorInfo;
    }

    public void setReportErrorInfo(boolean reportErrorInfo) {
        this.reportErrorInfo = reportErrorInfo;
    }

    /**
     * Defaults to true, so error info is reported unless a sender clears it.
     */
    private boolean reportErrorInfo = true;

}
