/* Stand-in for the host platform's AccountUtils: tenants from the data files' section "tenants". */
package kd.bos.dc.utils;

import com.alibaba.fastjson.JSONObject;

import host.DemoData;
import kd.bos.tenant.TenantInfo;

public class AccountUtils {
	/** The tenant {"tenants": {"<id>": {"name": "..."}}}, null when the data names none. */
	public static TenantInfo getTenantByid(String tenantId) {
		Object section = DemoData.section("tenants");
		JSONObject tenant = section instanceof JSONObject ? ((JSONObject) section).getJSONObject(tenantId) : null;
		return tenant == null ? null : new TenantInfo(tenant.getString("name"));
	}
}
