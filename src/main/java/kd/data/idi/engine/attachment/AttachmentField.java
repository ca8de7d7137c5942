/*
 * Describes one field that a recognition template can yield, with its template and, for a table
 * column, the table's own field. AttachmentFieldHelper builds these, and its processField prefixes
 * columns with the table's field and description, so column 'amount' of table 'items' becomes
 * 'items.amount'.
 */
package kd.data.idi.engine.attachment;

/**
 * 识别模板的一个字段。表格的标题字段 isTableTitle 为 true，表头字段通过 parentTable 指向所属表格。
 */
public class AttachmentField {
    private String field;
    private String desc;
    private boolean isTableTitle;
    private AITemplate template;
    private AttachmentField parentTable;

    public AttachmentField(String field, String desc, boolean isTableTitle, AITemplate template) {
        // Fields built with this constructor have no parent table, so processField leaves their
        // names as they are.
        this(field, desc, isTableTitle, template, null);
    }

    public AttachmentField(String field, String desc, boolean isTableTitle, AITemplate template, AttachmentField parentTable) {
        this.field = field;
        this.desc = desc;
        this.isTableTitle = isTableTitle;
        this.template = template;
        this.parentTable = parentTable;
    }

    public String getField() {
        return field;
    }

    /**
     * The field and the description can be changed so that processField can rewrite them in place;
     * the other members are fixed at construction.
     */
    public void setField(String field) {
        this.field = field;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isTableTitle() {
        return isTableTitle;
    }

    public AITemplate getTemplate() {
        return template;
    }

    public AttachmentField getParentTable() {
        return parentTable;
    }
}
