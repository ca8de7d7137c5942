/* Stand-in for the host platform's RequestContext: who calls, per thread. */
package kd.bos.context;

public class RequestContext {
	private static final ThreadLocal<RequestContext> LOCAL = new ThreadLocal<>();
	/** The context of threads that were given none (the host sets it when it loads data). */
	private static volatile RequestContext root;

	private final String userId;
	private final long orgId;
	private final String accountId;
	private final String tenantId;
	private final String traceId;

	public RequestContext(String userId, long orgId, String accountId, String tenantId, String traceId) {
		this.userId = userId;
		this.orgId = orgId;
		this.accountId = accountId;
		this.tenantId = tenantId;
		this.traceId = traceId;
	}

	public static RequestContext get() {
		RequestContext rc = LOCAL.get();
		return rc != null ? rc : root;
	}

	/** Binds a copy of the context to the current thread and returns it. */
	public static RequestContext copyAndSet(RequestContext rc) {
		RequestContext copy = new RequestContext(rc.userId, rc.orgId, rc.accountId, rc.tenantId, rc.traceId);
		LOCAL.set(copy);
		return copy;
	}

	/** Host side: the context of every thread that has none of its own. */
	public static void setRoot(RequestContext rc) {
		root = rc;
		LOCAL.remove();
	}

	public String getUserId() {
		return userId;
	}

	public long getCurrUserId() {
		return Long.parseLong(userId);
	}

	public long getOrgId() {
		return orgId;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getTraceId() {
		return traceId;
	}
}
