/* Stand-in for the host's AI recognition services ai/cvp: OcrTemplateFiledsService, OcrService, OcrClassifierService. */
package host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Answers from the templates stored in cvp_template_base (entry fieldentry: fieldnumber, fieldname,
 * istable, tablenumber) and the classifiers in cvp_cls_info; a file's content is read by
 * {@link DemoRecognizer}. Replies are JSON text: errorCode "0" with data, else a description.
 */
public final class CvpOcrServices {

    private CvpOcrServices() {
    }

    /**
     * The stand-in of one of the three services, for DispatchServiceHelper's registry.
     */
    public static DispatchServiceHelper.BizService service(String service) {
        return (method, args) -> invoke(service, method, args);
    }

    /**
     * Dispatches a call of service.method with the caller's arguments.
     */
    static Object invoke(String service, String method, Object[] args) {
        switch (service + "." + method) {
            case "OcrTemplateFiledsService.getFiledInfoByNumber":
                return templateFields((String) args[1]);
            case "OcrService.distinguishOcrImage":
                return recognise((String) args[1], new String(Base64.getDecoder().decode((String) args[2]), StandardCharsets.UTF_8));
            case "OcrClassifierService.singleClassify":
                return classify(((Number) args[1]).longValue(), (String) args[5]);
            default:
                throw new IllegalArgumentException("no ai/cvp service " + service + "." + method);
        }
    }

    /**
     * The template's plain fields and its tables with their header fields.
     */
    static String templateFields(String templateNumber) {
        List<DynamicObject> rows = fieldRows(templateNumber);
        if (rows.isEmpty()) {
            return error("404", "template " + templateNumber + " not found");
        }
        JSONArray plain = new JSONArray();
        JSONArray tables = new JSONArray();
        for (DynamicObject row : rows) {
            if (row.getBoolean("fieldentry.istable")) {
                JSONObject table = new JSONObject(true);
                table.put("tableInfo", field(row));
                JSONArray headers = new JSONArray();
                for (DynamicObject sub : rows) {
                    if (row.getString("fieldentry.fieldnumber").equals(sub.getString("fieldentry.tablenumber"))) {
                        headers.add(field(sub));
                    }
                }
                table.put("tableHeader", headers);
                tables.add(table);
            } else if (isEmpty(row.getString("fieldentry.tablenumber"))) {
                plain.add(field(row));
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("recognitionAreaFiled", plain);
        data.put("tableFiled", tables);
        return reply(data);
    }

    /**
     * Recognises the text against one template: the template's fields (plain and tables) found in it.
     */
    static String recognise(String templateNumber, String text) {
        List<DynamicObject> rows = fieldRows(templateNumber);
        if (rows.isEmpty()) {
            return error("404", "template " + templateNumber + " not found");
        }
        Map<String, Object> content = DemoRecognizer.read(text);
        List<String> names = names(rows);
        if (DemoRecognizer.matches(content, names) == 0) {
            return error("1", "no field of template " + templateNumber + " was recognised");
        }
        JSONObject data = new JSONObject(true);
        data.put("templateId", rows.get(0).getLong("id"));
        data.put("templateNumber", templateNumber);
        data.put("templateName", rows.get(0).getString("name"));
        data.put("detail", DemoRecognizer.detail(content, names));
        return reply(data);
    }

    /**
     * Picks the classifier's template whose fields the stored file holds most, then recognises it.
     */
    static String classify(long classifierId, String fileId) {
        String text;
        try {
            text = new String(Files.readAllBytes(Paths.get(fileId)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return error("2", "file " + fileId + " can not be read");
        }
        Map<String, List<String>> templates = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cvp_cls_info", "template_infos.included_template.number",
                new QFilter[]{new QFilter("id", "=", classifierId)})) {
            String number = row.getString("template_infos.included_template.number");
            templates.put(number, names(fieldRows(number)));
        }
        String best = DemoRecognizer.classify(DemoRecognizer.read(text), templates);
        if (best == null) {
            return error("1", "the file matches no template of classifier " + classifierId);
        }
        return recognise(best, text);
    }

    private static List<DynamicObject> fieldRows(String templateNumber) {
        return new ArrayList<>(QueryServiceHelper.query("cvp_template_base",
                "id,name,fieldentry.fieldnumber,fieldentry.fieldname,fieldentry.istable,fieldentry.tablenumber",
                new QFilter[]{new QFilter("number", "=", templateNumber)}));
    }

    /** The names that a text can hold: plain fields and table names. */
    private static List<String> names(List<DynamicObject> rows) {
        List<String> names = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            if (isEmpty(row.getString("fieldentry.tablenumber"))) {
                names.add(row.getString("fieldentry.fieldnumber"));
            }
        }
        return names;
    }

    private static JSONObject field(DynamicObject row) {
        JSONObject field = new JSONObject(true);
        field.put("filed", row.getString("fieldentry.fieldnumber"));
        field.put("desc", row.getString("fieldentry.fieldname"));
        return field;
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static String reply(JSONObject data) {
        JSONObject reply = new JSONObject(true);
        reply.put("errorCode", "0");
        reply.put("description", "");
        reply.put("data", data);
        return reply.toJSONString();
    }

    private static String error(String code, String description) {
        JSONObject reply = new JSONObject(true);
        reply.put("errorCode", code);
        reply.put("description", description);
        return reply.toJSONString();
    }
}
