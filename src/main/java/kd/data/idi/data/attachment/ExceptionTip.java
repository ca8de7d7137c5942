package kd.data.idi.data.attachment;

/**
 * A tip shown for an attachment that could not be checked; showErrorTips false hides results with that text.
 */
public class ExceptionTip {
    private String tipWords;

    private boolean showErrorTips;

    public boolean getShowErrorTips() {
        return showErrorTips;
    }

    public void setShowErrorTips(boolean showErrorTips) {
        this.showErrorTips = showErrorTips;
    }

    public String getTipWords() {
        return tipWords;
    }

    public void setTipWords(String tipWords) {
        this.tipWords = tipWords;
    }
}
