/* Stand-in for the host platform's DispatchServiceHelper: calls the stand-in services registered below. */
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;

import host.GlBalanceService;
import host.IntegrationGateway;
import host.InvoiceInputService;
import host.IscResourceService;
import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
	/** A stand-in for one host service. */
	public interface BizService {
		Object invoke(String method, Object... args);
	}

	/** The stand-in services by "cloud/app/service", one line each. */
	static final Map<String, BizService> SERVICES = new HashMap<>();

	static {
		SERVICES.put("fi/gl/BalanceService", (method, args) -> GlBalanceService.getBalance((String) args[0]));
		SERVICES.put("ai/cvp/OcrTemplateFiledsService", host.CvpOcrServices.service("OcrTemplateFiledsService"));
		SERVICES.put("ai/cvp/OcrService", host.CvpOcrServices.service("OcrService"));
		SERVICES.put("ai/cvp/OcrClassifierService", host.CvpOcrServices.service("OcrClassifierService"));
		SERVICES.put("imc/rim/InputService", (method, args) -> InvoiceInputService.queryInvoiceByExpenseId((String) args[0]));
		SERVICES.put("isc/iscb/IscResourceService", (method, args) -> IscResourceService.importResourceWithPattern((String) args[0], (Boolean) args[1]));
		SERVICES.put("fi/fas/IndexQueryService", (method, args) -> host.IndexQueryService.queryIndexValue((String) args[0], (String) args[1], (Map<String, String>) args[2]));
	}

	public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
		BizService stand = SERVICES.get(cloud + "/" + app + "/" + service);
		if (stand == null) {
			throw new KDBizException("no service " + cloud + "/" + app + "/" + service);
		}
		return stand.invoke(method, args);
	}

	/** The integration gateway: runs the imported API script apiNumber, the HTTP call that params.paramMap describes. */
	public static Object invokeExternalService(String appId, String apiNumber, Map<String, Object> params) {
		return IntegrationGateway.call(apiNumber, params);
	}
}
