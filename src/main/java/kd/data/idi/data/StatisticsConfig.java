/*
 * Describes a statistics setup: the target bill type to query, an optional filter condition,
 * whether the dimension field sits on the header or on an entry, and a list of processing steps.
 * Each processing step applies one aggregate method to one property. The nested enums turn stored
 * codes into constants, and extractProperties walks the whole configuration to gather the field
 * names that a later data load needs. Codes are matched exactly and case-sensitively, and unknown
 * codes come back as null.
 */
package kd.data.idi.data;

import java.util.List;
import java.util.Set;

public class StatisticsConfig {
    /**
     * 上次联查时间的map中key，默认值
     */
    public static final String LASTTIME = "lastTime";
    /**
     * 上上次联查时间的map中key，默认值
     */
    public static final String LASTTHREETIMES = "lastThreeTimes";

    private String targetBillType;

    private IDICondition condition;

    private DimFieldType dimFieldType;

    private String dimPropName;

    private List<DataProcessConfig> processConfigList;

    /**
     * Codes equal the constant names; convert("ENTRY") yields ENTRY, while "entry", any other
     * string or null yields null.
     */
    public enum DimFieldType {
        HEADER ("HEADER"), ENTRY("ENTRY");
        private String type;

        DimFieldType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public static DimFieldType convert(String type) {
            if (type != null) {
                for (DimFieldType e : DimFieldType.values()) {
                    if (type.equals(e.type)) {
                        return e;
                    }
                }
            }
            return null;
        }
    }

    public String getTargetBillType() {
        return targetBillType;
    }

    public void setTargetBillType(String targetBillType) {
        this.targetBillType = targetBillType;
    }

    public IDICondition getCondition() {
        return condition;
    }

    public void setCondition(IDICondition condition) {
        this.condition = condition;
    }

    public DimFieldType getDimFieldType() {
        return dimFieldType;
    }

    public void setDimFieldType(DimFieldType dimFieldType) {
        this.dimFieldType = dimFieldType;
    }

    public String getDimPropName() {
        return dimPropName;
    }

    public void setDimPropName(String dimPropName) {
        this.dimPropName = dimPropName;
    }

    public List<DataProcessConfig> getProcessConfigList() {
        return processConfigList;
    }

    public void setProcessConfigList(List<DataProcessConfig> processConfigList) {
        this.processConfigList = processConfigList;
    }

    /**
     * Adds to varSet, without clearing it, the names of the fields this config reads. These are
     * the equality fields of the filter condition, the property of each RANK step, and the
     * dimension property when the dimension is on an entry; a header dimension adds nothing.
     * Because varSet is a set, a repeated name is kept once.
     */
    public void extractProperties(Set<String> varSet, String billType) {
        if (getCondition() != null) {
            IDICondition.extractFieldEqualProperties(varSet, getCondition().getFilterCondition());
        }
        if (processConfigList != null && !processConfigList.isEmpty()) {
            for (DataProcessConfig dataProcessConfig : processConfigList) {
                // Compares enum identity, so a step whose method is null is skipped rather than
                // failing.
                if (MethodType.RANK == dataProcessConfig.getMethod()) {
                    // 排名类型的统计配置需要缓存所属的辅助维度
                    varSet.add(dataProcessConfig.getPropName());
                }
            }
        }

        if (DimFieldType.ENTRY == getDimFieldType()) {
            varSet.add(getDimPropName());
        }
    }

    /**
     * Each method pairs a stored code with a localizable display name.
     */
    public enum MethodType {
        MIN ("MIN", new IDIEnumLoadKDStringBridge("最小值","StatisticsConfig_0","data-idi-core")),
        MAX ("MAX", new IDIEnumLoadKDStringBridge("最大值","StatisticsConfig_1","data-idi-core")),
        AVG ("AVG", new IDIEnumLoadKDStringBridge("平均值","StatisticsConfig_2","data-idi-core")),
        SUM ("SUM", new IDIEnumLoadKDStringBridge("汇总","StatisticsConfig_3","data-idi-core")),
        COUNT ("COUNT", new IDIEnumLoadKDStringBridge("计数","StatisticsConfig_4","data-idi-core")),
        RANK ("RANK", new IDIEnumLoadKDStringBridge("排名","StatisticsConfig_5","data-idi-core")),
        LAST ("LAST",new IDIEnumLoadKDStringBridge("最近一次","StatisticsConfig_6","data-idi-core")),
        DISPLAY ("DISPLAY",new IDIEnumLoadKDStringBridge("仅展示","StatisticsConfig_7","data-idi-core"));
        private String type;
        private IDIEnumLoadKDStringBridge desc;

        MethodType(String type, IDIEnumLoadKDStringBridge desc) {
            this.type = type;
            this.desc = desc;
        }

        public String getType() {
            return type;
        }

        /**
         * Resolves the display text through the bridge each time it is called.
         */
        public String getDesc() {
            return desc.loadKDString();
        }

        public static MethodType convert(String type) {
            if (type != null) {
                for (MethodType e : MethodType.values()) {
                    if (type.equals(e.type)) {
                        return e;
                    }
                }
            }
            return null;
        }

        /**
         * Looks up a constant by code and returns its display text, e.g. "SUM" gives the text for
         * 汇总; returns null for a null or unknown code.
         */
        public static String getDesc(String type) {
            if (type == null) {
                return null;
            }
            for (MethodType e : MethodType.values()) {
                if (type.equals(e.getType())) {
                    return e.getDesc();
                }
            }
            return null;
        }
    }

    /**
     * One processing step: the method to apply, the property it works on, a display name entered
     * by the user and, for LAST, the date field used to pick the most recent record.
     */
    public static class DataProcessConfig {
        private MethodType method;
        private String propName;

        // 用户在配置页面输入的展示名称
        private String displayName;

        // 最近一次时用于过滤的日期字段
        private String lastTimePropName;

        public MethodType getMethod() {
            return method;
        }

        public void setMethod(MethodType method) {
            this.method = method;
        }

        public String getPropName() {
            return propName;
        }

        public void setPropName(String propName) {
            this.propName = propName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getLastTimePropName() {
            return lastTimePropName;
        }

        public void setLastTimePropName(String lastTimePropName) {
            this.lastTimePropName = lastTimePropName;
        }
    }
}
