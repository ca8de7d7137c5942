/*
 * Looks up several waybills in parallel. query loads the KDGJ API parameters once and submits one
 * CourierQueryTask per CourierParam through IDITaskManager with the caller's RequestContext.
 * Futures are pushed onto a deque and popped from its head, so they are awaited in reverse
 * submission order, each for up to 30 seconds. A failed or timed-out task is cancelled and
 * replaced by an error object from CourierLogisticParser.createError. A null result is dropped, so
 * the list can be shorter than the input.
 */
package kd.data.idi.engine.courier.service;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.data.idi.api.external.IExternalApiAbutment;
import kd.data.idi.api.external.impl.CourierLogisticsApiAbutmentImpl;
import kd.data.idi.api.external.impl.UrlParam;
import kd.data.idi.engine.IDITaskManager;
import kd.data.idi.engine.SchemaExecutorLogger;

public class CourierServiceImpl implements ICourierService {

    @Override
    public List<DynamicObject> query(List<CourierParam> params) {
        // Null or empty input returns null, not an empty list.
        if (params == null || params.isEmpty()) {
            return null;
        }
        int size = params.size();
        List<DynamicObject> result = new ArrayList<>(size);
        RequestContext context = RequestContext.get();
        IExternalApiAbutment<CourierParam, DynamicObject> courierLogisticsApiAbutment =
            new CourierLogisticsApiAbutmentImpl();
        UrlParam urlParam = courierLogisticsApiAbutment.getUrlParam("KDGJ", null);
        SchemaExecutorLogger.error("param for execute query :" + params);
        long beginTime = System.currentTimeMillis();
        Deque<Future<DynamicObject>> futureList = new LinkedBlockingDeque<>(params.size());
        Map<Future<DynamicObject>, CourierParam> futureMap = new HashMap<>(params.size());

        for (CourierParam param : params) {
            CourierQueryTask courierTask = new CourierQueryTask(param, urlParam, context, courierLogisticsApiAbutment);
            Future<DynamicObject> future = IDITaskManager.submitCourier(courierTask, context);
            futureList.push(future);
            futureMap.put(future, param);
        }
        Future<DynamicObject> checkFuture;
        while ((!futureList.isEmpty()) && (checkFuture = futureList.pop()) != null) {
            try {
                // The 30-second limit applies to each wait separately, so with many slow tasks the
                // total time can exceed 30 seconds.
                DynamicObject data = checkFuture.get(30, TimeUnit.SECONDS);
                if (data != null) {
                    result.add(data);
                }
            } catch (Exception e) {
                checkFuture.cancel(true);
                SchemaExecutorLogger.error(e);
                // The map recovers which input produced the failed future, so the error object can
                // be built from that parameter.
                CourierParam param = futureMap.get(checkFuture);
                String errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
                // 超出255个字符不能存储,进行截取
                errorMessage = errorMessage.length() > 255 ? errorMessage.substring(0, 255) : errorMessage;
                DynamicObject error = CourierLogisticParser.createError(errorMessage, param);
                result.add(error);
            }

        }
        SchemaExecutorLogger.error("cost time:" + (System.currentTimeMillis() - beginTime));
        return result;
    }

    /**
     * Runs one lookup on a pool thread. It copies the submitting request's context onto that
     * thread, calls apiAction and turns the response into a DynamicObject with parseResult.
     * Exceptions are logged and rethrown, so the waiting future reports them.
     */
    protected static class CourierQueryTask implements Callable<DynamicObject> {
        private CourierParam param;
        private UrlParam urlParam;
        private RequestContext taskContext;
        private IExternalApiAbutment<CourierParam, DynamicObject> courierLogisticsApiAbutment;

        public CourierQueryTask(CourierParam param, UrlParam urlParam, RequestContext taskContext,
            IExternalApiAbutment<CourierParam, DynamicObject> courierLogisticsApiAbutment) {
            this.param = param;
            this.urlParam = urlParam;
            this.taskContext = taskContext;
            this.courierLogisticsApiAbutment = courierLogisticsApiAbutment;
        }

        @Override
        public DynamicObject call() throws Exception {
            DynamicObject result = null;
            try {
                RequestContext.copyAndSet(taskContext);
                String content = courierLogisticsApiAbutment.apiAction(urlParam, param);
                result = courierLogisticsApiAbutment.parseResult(content, param);
                return result;
            } catch (Exception e) {
                SchemaExecutorLogger.error(e);
                throw e;
            }
        }
    }
}
