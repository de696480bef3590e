/*
 * Event object carrying two counts, allNum and selectNum, each with its own getter and setter;
 * both are zero until set.
 */
package screen.recorder.modules.event;

public class RefreshSelectedNumView {

    private int allNum;
    private int selectNum;

    public int getAllNum() {
        return allNum;
    }

    public void setAllNum(int allNum) {
        this.allNum = allNum;
    }

    public int getSelectNum() {
        return selectNum;
    }

    public void setSelectNum(int selectNum) {
        this.selectNum = selectNum;
    }
}
