package kd.data.idi.data;

/**
 * One line of the mobile panel; status is "agree" or "none".
 */
public class MobileRelationItem {
    private final String content;
    private final String status;

    public MobileRelationItem(String content, String status) {
        this.content = content;
        this.status = status;
    }

    public String getContent() {
        return content;
    }

    public String getStatus() {
        return status;
    }
}
