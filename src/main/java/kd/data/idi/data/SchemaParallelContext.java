/*
 * Extends the thread-bound schema context with a page id, a schema result id and a trace id, so
 * one object carries execution state and these identifiers together.
 */
package kd.data.idi.data;

public class SchemaParallelContext extends SchemaContext {
    private String pageId;
    private long schemaResultId;
    private String traceId;

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public long getSchemaResultId() {
        return schemaResultId;
    }

    public void setSchemaResultId(long schemaResultId) {
        this.schemaResultId = schemaResultId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
