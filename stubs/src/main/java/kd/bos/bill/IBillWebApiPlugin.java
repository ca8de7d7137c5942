// Stand-in for the host platform's interface of the same name: the contract of a bill web-API plug-in.
package kd.bos.bill;

import java.util.Map;

import kd.bos.bill.events.AICommandEvent;
import kd.bos.bill.events.ConvertPkEvent;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;

/**
 * A plug-in the host calls for the web API of one entity. Every method has a default, so a plug-in
 * overrides only what it serves.
 */
public interface IBillWebApiPlugin {

	default String getVersion() {
		return "1.0";
	}

	default String getFormId() {
		return null;
	}

	default void setFormId(String formId) {
	}

	default void convertPk(ConvertPkEvent e) {
	}

	default void doAICommand(AICommandEvent e) {
	}

	/**
	 * A custom service: the host hands over the request's JSON body as a map.
	 */
	default ApiResult doCustomService(Map<String, Object> params) {
		return null;
	}

	default ApiResult doCustomService(WebApiContext ctx) {
		return null;
	}
}
