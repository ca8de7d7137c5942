/* Recognition shared by the OCR stand-in services and the LC audit replacement. */
package host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a demo attachment's plain text as the recognised content: one "field: value" a line; a
 * line "table.field: value" belongs to a table, and a field that the table's current row already
 * has starts a new row. Lines without a colon are ignored.
 */
public final class DemoRecognizer {

    /** The confidence reported for every value read from the text. */
    private static final double CONFIDENCE = 0.99;

    private DemoRecognizer() {
    }

    /**
     * The fields of the text: a plain field maps to its text value, a table to its rows.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> read(String text) {
        Map<String, Object> content = new LinkedHashMap<>();
        for (String line : text.split("\\r?\\n")) {
            int colon = line.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String field = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            int dot = field.indexOf('.');
            if (dot < 0) {
                content.put(field, value);
                continue;
            }
            String table = field.substring(0, dot);
            String sub = field.substring(dot + 1);
            List<Map<String, String>> rows = (List<Map<String, String>>) content.computeIfAbsent(table, k -> new ArrayList<>());
            if (rows.isEmpty() || rows.get(rows.size() - 1).containsKey(sub)) {
                rows.add(new LinkedHashMap<>());
            }
            rows.get(rows.size() - 1).put(sub, value);
        }
        return content;
    }

    /**
     * The number of the given fields (plain or table names) that the content holds.
     */
    public static int matches(Map<String, Object> content, Collection<String> fields) {
        int count = 0;
        for (String field : fields) {
            if (content.containsKey(field)) {
                count++;
            }
        }
        return count;
    }

    /**
     * The template whose fields the content holds most, null when it holds none of any.
     */
    public static String classify(Map<String, Object> content, Map<String, ? extends Collection<String>> templates) {
        String best = null;
        int bestCount = 0;
        for (Map.Entry<String, ? extends Collection<String>> template : templates.entrySet()) {
            int count = matches(content, template.getValue());
            if (count > bestCount) {
                best = template.getKey();
                bestCount = count;
            }
        }
        return best;
    }

    /**
     * The recognised values of the wanted fields (all fields when null) in the detail shape
     * {field: {"value", "confidence"}}, a table's value being its rows of such cells.
     */
    @SuppressWarnings("unchecked")
    public static JSONObject detail(Map<String, Object> content, Collection<String> wanted) {
        JSONObject detail = new JSONObject(true);
        for (Map.Entry<String, Object> entry : content.entrySet()) {
            if (wanted != null && !wanted.contains(entry.getKey())) {
                continue;
            }
            if (entry.getValue() instanceof List) {
                JSONArray rows = new JSONArray();
                for (Map<String, String> row : (List<Map<String, String>>) entry.getValue()) {
                    JSONObject rowJson = new JSONObject(true);
                    row.forEach((sub, value) -> rowJson.put(sub, cell(value)));
                    rows.add(rowJson);
                }
                JSONObject table = new JSONObject();
                table.put("value", rows);
                detail.put(entry.getKey(), table);
            } else {
                detail.put(entry.getKey(), cell(entry.getValue()));
            }
        }
        return detail;
    }

    private static JSONObject cell(Object value) {
        JSONObject cell = new JSONObject(true);
        cell.put("value", value);
        cell.put("confidence", CONFIDENCE);
        return cell;
    }
}
