/*
 * Publishes messages to the platform MQ in the "data" region. sendSaveInvoiceAction packs a bill's
 * data into a map and hands it to publishMessage, which opens one publisher per call and closes it
 * afterwards.
 */
package kd.data.idi.mq;

import java.util.HashMap;
import java.util.Map;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * <b>描述</b>：idi mq 消息发送器
 **/
public class IDIMqMessagePublisher {

    public static void sendSaveInvoiceAction(String billType, String billId, String dataText) {
        // InvoiceConsumer reads billId and dataStr from a map of this shape; billType is carried
        // along but not read there.
        Map<String, String> paramMap = new HashMap<>(3);
        paramMap.put("billType", billType);
        paramMap.put("billId", billId);
        paramMap.put("dataStr", dataText);
        publishMessage("kd.data.idi.mq.invoice_queue", paramMap);
    }

    /**
     * 发布消息
     *
     * @param queueName   消息名
     * @param messageBody 消息内容
     */
    public static void publishMessage(final String queueName, final Object messageBody) {
        // The publisher is closed in the finally block, so a failed publish does not leave it
        // open.
        final MessagePublisher pub = MQFactory.get().createSimplePublisher("data", queueName);
        try {
            pub.publish(messageBody);
        } finally {
            // 记得关闭
            pub.close();
        }
    }
}
