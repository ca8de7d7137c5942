/*
 * Reads joint-query templates and their fields from the idi_lctemplate and idi_attachmentfield
 * entities and arranges template fields for rule design. queryLcTemplateAndField looks up the
 * template through queryLcTemplateById. It then builds the plain fields, then each table title
 * followed by its columns, and ends with processField, which turns column names into
 * table-qualified paths.
 */
package kd.data.idi.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.attachment.AITemplate;
import kd.data.idi.engine.attachment.AttachmentField;

/**
 * 识别模板字段的处理：自定义模板字段的整理，联查模板（idi_lctemplate）及其字段（idi_attachmentfield）的读取
 */
public class AttachmentFieldHelper {

    private static final String LC_TEMPLATE = "idi_lctemplate";

    private static final String LC_FIELD = "idi_attachmentfield";

    /**
     * 表格的表头字段改为“表格.字段”的路径（描述同样加上表格描述），以便不同表格的同名字段在规则中可以区分
     */
    public static void processField(List<AttachmentField> fieldList, AITemplate template) {
        // The template argument is not read; only each field's parent table matters.
        for (AttachmentField field : fieldList) {
            AttachmentField table = field.getParentTable();
            // The startsWith guard keeps the prefix from stacking: a field already named
            // 'items.amount' is left alone on a second run, and so is its description.
            if (table != null && !field.getField().startsWith(table.getField() + ".")) {
                field.setField(table.getField() + "." + field.getField());
                field.setDesc(table.getDesc() + "." + field.getDesc());
            }
        }
    }

    /**
     * 联查模板的字段：普通字段在前，然后每个表格的标题字段后跟它的表头字段。模板不存在时返回空列表。
     */
    public static List<AttachmentField> queryLcTemplateAndField(Long lcTemplateId) {
        List<AttachmentField> fieldList = new ArrayList<>(10);
        // One id goes through the batch lookup; if the template is missing, an empty list comes
        // back rather than null.
        AITemplate template = queryLcTemplateById(Collections.singleton(lcTemplateId)).get(lcTemplateId);
        if (template == null) {
            return fieldList;
        }
        // Joint-query templates are marked non-custom, and every field built below shares this one
        // instance.
        template.setCustomTemplate(false);
        // Fields belong to the template through the group column. The rows are fetched once and
        // then scanned once per table below.
        DynamicObjectCollection rows = QueryServiceHelper.query(LC_FIELD, "number,name,istable,tablefield",
                new QFilter[]{new QFilter("group", "=", lcTemplateId)});
        List<AttachmentField> tableFieldList = new ArrayList<>(4);
        for (DynamicObject row : rows) {
            // A table row becomes a title, and a non-table row with an empty tablefield becomes a
            // plain field. Rows that name a table are held back for the loop below.
            if (row.getBoolean("istable")) {
                tableFieldList.add(new AttachmentField(row.getString("number"), row.getString("name"), true, template));
            } else if (StringUtils.isEmpty(row.getString("tablefield"))) {
                fieldList.add(new AttachmentField(row.getString("number"), row.getString("name"), false, template));
            }
        }
        for (AttachmentField table : tableFieldList) {
            fieldList.add(table);
            for (DynamicObject row : rows) {
                // A column attaches when its tablefield equals the title's number. A column whose
                // table is missing, or whose table row is not flagged istable, is never added.
                if (table.getField().equals(row.getString("tablefield"))) {
                    fieldList.add(new AttachmentField(row.getString("number"), row.getString("name"), false, template, table));
                }
            }
        }
        // For example, title 'items' named 'Items' with column 'amount' named 'Amount' becomes
        // field 'items.amount' with the description 'Items.Amount'.
        processField(fieldList, template);
        return fieldList;
    }

    /**
     * 按 id 读取联查模板，key 为模板 id；不存在的 id 不在结果中
     */
    public static Map<Long, AITemplate> queryLcTemplateById(Set<Long> templateIds) {
        // Ids that are not found are simply absent, so callers must expect null from get.
        Map<Long, AITemplate> templateMap = new HashMap<>(templateIds.size());
        DynamicObjectCollection rows = QueryServiceHelper.query(LC_TEMPLATE, "id,number,name",
                new QFilter[]{new QFilter("id", "in", templateIds)});
        for (DynamicObject row : rows) {
            // The key is the row's id boxed to Long, so lookups must use Long keys.
            long id = row.getLong("id");
            templateMap.put(id, new AITemplate(id, row.getString("number"), row.getString("name")));
        }
        return templateMap;
    }
}
