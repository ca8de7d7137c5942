/*
 * Holds one area of a scheme: its key, its title and the list of decisions it groups.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * One area of a scheme: a titled group of decisions.
 */
public class Area {
    private String pk;
    private String title;
    /**
     * Kept in the order the setter receives; null until set.
     */
    private List<Decision> decision;

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Decision> getDecision() {
        return decision;
    }

    public void setDecision(List<Decision> decision) {
        this.decision = decision;
    }
}
