package kd.data.idi.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of the decisions of one area.
 */
public class AreaResult {
    private Area area;
    private List<DecisionResult> decisionResults = new ArrayList<>();

    /**
     * Adds a result; an executor that has nothing to show returns null, which is not added.
     */
    public void addDecisionResult(DecisionResult result) {
        if (result != null) {
            decisionResults.add(result);
        }
    }

    public Area getArea() {
        return area;
    }

    public void setArea(Area area) {
        this.area = area;
    }

    public List<DecisionResult> getDecisionResults() {
        return decisionResults;
    }

    public void setDecisionResults(List<DecisionResult> decisionResults) {
        this.decisionResults = decisionResults;
    }
}
