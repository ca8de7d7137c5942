package kd.data.idi.data;

/**
 * How a scheme is analysed; only a SCORE scheme shows a total score.
 */
public enum AnalysisMode {
    SCORE("SCORE");

    private final String type;

    AnalysisMode(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
