/* Stand-in for the host platform's DispatchServiceHelper: calls the stand-in services registered below. */
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
	/** A stand-in for one host service. */
	public interface BizService {
		Object invoke(String method, Object... args);
	}

	/** The stand-in services by "cloud/app/service", one line each. */
	static final Map<String, BizService> SERVICES = new HashMap<>();

	static {
		SERVICES.put("fi/fas/IndexQueryService", (method, args) -> host.IndexQueryService.queryIndexValue((String) args[0], (String) args[1], (Map<String, String>) args[2]));
	}

	public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
		BizService stand = SERVICES.get(cloud + "/" + app + "/" + service);
		if (stand == null) {
			throw new KDBizException("no service " + cloud + "/" + app + "/" + service);
		}
		return stand.invoke(method, args);
	}
}
