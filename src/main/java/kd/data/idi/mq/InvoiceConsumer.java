/*
 * Consumes a map message carrying a bill id and invoice text. It parses the text into invoice
 * objects, saves them, then removes the bill's other idi_invoice rows. Success ends in ack; any
 * failure ends in deny, or in discard for a resent delivery.
 */
package kd.data.idi.mq;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.idi.util.InvoiceParser;

/**
 * <b>描述</b>：消费解析好的发票json串并保存发票数据
 **/
public class InvoiceConsumer implements MessageConsumer {
    private static Log logger = LogFactory.getLog(InvoiceConsumer.class);

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker messageAcker) {
        try {
            logger.info(String.valueOf(body));
            // Any other body type raises here and is handled by the catch below, in the same way
            // as a parse or save failure.
            if (!(body instanceof Map)) {
                throw new KDBizException("unsupport param type:" + body.getClass().getName());
            }
            Map<?, ?> dataMap = (Map) body;
            String billId = (String) dataMap.get("billId");
            String dataStr = (String) dataMap.get("dataStr");
            // The same list is saved first, and then its primary keys keep these rows out of the
            // delete below.
            List<DynamicObject> invoiceDataList = InvoiceParser.parseInvoiceResult(dataStr, billId);
            SaveServiceHelper.save(invoiceDataList.toArray(new DynamicObject[0]));
            // the bill's earlier invoices go once the new ones are saved, so a failure keeps them
            DeleteServiceHelper.delete("idi_invoice", new QFilter[]{new QFilter("billid", "in", billId),
                    new QFilter("id", "not in", invoiceDataList.stream().map(DynamicObject::getPkValue).toArray())});
            // 消费成功需要显式调用ack方法
            messageAcker.ack(messageId);
        } catch (Throwable e) {
            // Throwable is caught so that errors, not only exceptions, still end the message with
            // deny or discard rather than leaving it unanswered.
            logger.error("invoice message " + messageId + " not saved", e);
            if (resend) {
                // 重发的消息仍失败则丢弃
                messageAcker.discard(messageId);
            } else {
                // 消费失败需要显式调用deny方法
                messageAcker.deny(messageId);
            }
        }
    }
}
