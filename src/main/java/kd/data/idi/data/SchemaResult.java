/*
 * Carries the outcome of one schema run: an overall score, the results of each area and a status
 * string.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * Schema执行结果
 */
public class SchemaResult {

    private int score; // 得分
    private List<AreaResult> areaResults; // 各区域的执行结果
    /**
     * Defaults to "success", so a result reads as successful unless setStatus changes it.
     */
    private String status = "success"; // 执行状态，成功或失败

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public List<AreaResult> getAreaResults() {
        return areaResults;
    }

    public void setAreaResults(List<AreaResult> areaResults) {
        this.areaResults = areaResults;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
