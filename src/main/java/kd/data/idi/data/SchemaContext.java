/*
 * Holds per-run state for a schema execution and binds one instance to the current thread, so code
 * deeper in the call chain can reach it through get() instead of passing it along. A caller runs
 * one of the create methods on the thread first. The instance then carries the schema, the bill
 * type and id, the loaded bill object and some flags. It also holds two small caches:
 * general-ledger periods keyed by period type, and account books keyed by organisation and book
 * type. All state is plain fields and HashMaps, and no locking is done here.
 */
package kd.data.idi.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.format.FormatObject;
import kd.data.idi.engine.courier.service.CourierParam;

public class SchemaContext {
    /**
     * Each thread sees its own binding; get() returns null on a thread where neither create method
     * has run.
     */
    private static ThreadLocal<SchemaContext> current = new ThreadLocal<>();

    private Schema schema;
    private String entityType; // billType
    private Long billId;
    /**
     * Starts as true, so a fresh context is in debug mode unless setDebug(false) is called.
     */
    private boolean debug = true;
    private FormatObject userFormatObject;
    //存储当前财务周期，key：周期类型，value：周期
    private Map<Long, Long> currentGLPeriodId = new HashMap<>();
    //存储当前总账账簿，key：组织_账簿类型，value：账簿
    private Map<String, DynamicObject> currentGLAccountTable = new HashMap<>();
    //缓存courier接口的配置参数
    private Map<String,CourierParam> courierParam;
    //缓存业务对象
    private DynamicObject billObj;

    //是否需要根据字段的控制策略转换对应的数据
    private boolean billControl;

    //联查模板中需要披露的字段 key：模板id,value:字段信息
    private Map<Long, Set<String>> lcTemplateFieldMap;

    /**
     * Always makes a fresh context with empty caches and replaces whatever was bound to this
     * thread before.
     */
    public static SchemaContext create() {
        SchemaContext context = new SchemaContext();
        current.set(context);
        return context;
    }

    /**
     * Binds an existing context, such as a SchemaParallelContext, to the calling thread and
     * returns the same object, so threads bound this way share its fields and caches.
     */
    public static SchemaContext create(SchemaContext context) {
        current.set(context);
        return context;
    }

    public static SchemaContext get() {
        return current.get();
    }

    public Long getCurrentGLPeriodId(Long periodType) {
        return this.currentGLPeriodId.get(periodType);
    }

    public void setCurrentGLPeriodId(Long periodType, Long currentGLPeriodId) {
        this.currentGLPeriodId.put(periodType, currentGLPeriodId);
    }

    /**
     * The key is the text of both numbers joined by an underscore, e.g. orgId 100 and bookTypeId 2
     * look up "100_2"; returns null when nothing was stored for that pair.
     */
    public DynamicObject getCurrentGLAccountTable(Number orgId, Number bookTypeId) {
        return this.currentGLAccountTable.get(orgId + "_" + bookTypeId);
    }

    /**
     * Uses the same key as the getter, so a second call for the same org and book type replaces
     * the earlier book.
     */
    public void setCurrentGLAccountTable(Number orgId, Number bookTypeId, DynamicObject accountTable) {
        this.currentGLAccountTable.put(orgId + "_" + bookTypeId, accountTable);
    }

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public DynamicObject getSelfBill(){
        return this.billObj;
    }
    public void setSelfBill(DynamicObject bill){
        this.billObj = bill;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public FormatObject getUserFormatObject() {
        return userFormatObject;
    }

    public void setUserFormatObject(FormatObject userFormatObject) {
        this.userFormatObject = userFormatObject;
    }

    /**
     * Null until setCourierParam is called; the stored map itself is returned, not a copy.
     */
    public Map<String, CourierParam> getCourierParam() {
        return courierParam;
    }

    public void setCourierParam(Map<String, CourierParam> courierParam) {
        this.courierParam = courierParam;
    }

    public boolean isBillControl() {
        return billControl;
    }

    public void setBillControl(boolean billControl) {
        this.billControl = billControl;
    }

    public Map<Long, Set<String>> getLcTemplateFieldMap() {
        return lcTemplateFieldMap;
    }

    public void setLcTemplateFieldMap(Map<Long, Set<String>> lcTemplateFieldMap) {
        this.lcTemplateFieldMap = lcTemplateFieldMap;
    }


}
