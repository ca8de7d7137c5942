/* Stand-in for the host's integration resource service (isc/iscb/IscResourceService). */
package host;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Imports an API script (a .dts resource: JSON with "number" and "name") into isc_apic_script,
 * where the integration gateway looks it up.
 */
public class IscResourceService {

	/** Stores the script under its number, replacing an earlier import when overwrite is set; returns the number. */
	public static String importResourceWithPattern(String dts, Boolean overwrite) {
		JSONObject script = JSONObject.parseObject(dts);
		String number = script.getString("number");
		DynamicObject row = BusinessDataServiceHelper.loadSingleFromCache("isc_apic_script", new QFilter[]{new QFilter("number", "=", number)});
		if (row != null && !Boolean.TRUE.equals(overwrite)) {
			return number;
		}
		if (row == null) {
			row = BusinessDataServiceHelper.newDynamicObject("isc_apic_script");
		}
		row.set("number", number);
		row.set("name", script.getString("name"));
		row.set("content", dts);
		SaveServiceHelper.save(new DynamicObject[]{row});
		return number;
	}
}
