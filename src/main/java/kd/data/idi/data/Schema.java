/*
 * Models an inspection scheme and works out which data its enabled decisions need.
 * extractProperties and achieveLcTemplateField both walk the areas through forEachEnabledDecision.
 * That walk skips a null area list, areas without decisions and disabled decisions. Each remaining
 * decision, or its attachment config, adds to one shared collection.
 */
package kd.data.idi.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.data.idi.data.attachment.AttachmentConfig;
import kd.data.idi.data.attachment.CheckMethodEnum;

/**
 * An inspection scheme (idi_schema.rule_tag): its areas of decisions and its score grades.
 */
public class Schema {
    private long id;
    private String name;
    /**
     * An AnalysisMode code.
     */
    private String analysisMode;
    private List<Area> area;
    private List<GradeItem> grade;

    /**
     * The fields of the checked bill that the enabled decisions read, so that only they are loaded.
     */
    public Set<String> extractProperties(String entityType) {
        Set<String> varSet = new HashSet<>();
        forEachEnabledDecision(decision -> decision.extractProperties(varSet, entityType));
        // Decisions may add null or empty names, and removing them leaves only real field names;
        // e.g. {amount, null, ""} becomes {amount}.
        varSet.remove(null);
        varSet.remove("");
        return varSet;
    }

    /**
     * The fields that the enabled LC attachment decisions read from the recognised attachments, by LC template id.
     */
    public Map<Long, Set<String>> achieveLcTemplateField(String entityType) {
        Map<Long, Set<String>> fieldMap = new HashMap<>();
        forEachEnabledDecision(decision -> {
            AttachmentConfig config = decision.getAttachmentConfig();
            // Only LC decisions with a template id count. Two decisions with the same template id
            // merge their fields into one set through computeIfAbsent.
            if (config != null && config.getCheckMethod() == CheckMethodEnum.LC && config.getLcTemplateId() != null) {
                fieldMap.computeIfAbsent(config.getLcTemplateId(), k -> new HashSet<>())
                        .addAll(config.achieveLcTemplateFieldFromScript(entityType));
            }
        });
        // The map is empty when no enabled LC decision has a template id.
        return fieldMap;
    }

    /**
     * Runs the action on each enabled decision of each area in list order; nothing runs when the
     * scheme has no areas.
     */
    private void forEachEnabledDecision(Consumer<Decision> action) {
        if (area == null) {
            return;
        }
        for (Area oneArea : area) {
            if (oneArea.getDecision() != null) {
                oneArea.getDecision().stream().filter(Decision::isEnabled).forEach(action);
            }
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAnalysisMode() {
        return analysisMode;
    }

    public void setAnalysisMode(String analysisMode) {
        this.analysisMode = analysisMode;
    }

    public List<Area> getArea() {
        return area;
    }

    public void setArea(List<Area> area) {
        this.area = area;
    }

    public List<GradeItem> getGrade() {
        return grade;
    }

    public void setGrade(List<GradeItem> grade) {
        this.grade = grade;
    }
}
