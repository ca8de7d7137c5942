/*
 * Sends attachments to an external recognition service and collects its answer through a shared
 * cache. recognizer builds a field filter for each selected template and splits the attachments by
 * file type and Excel size. It then starts the call through toLc, either directly or under a
 * distributed lock named after the lock message value. It polls the cache until the stored value
 * is no longer the request number, or 240 seconds pass. The parsed result then gets one error
 * entry per unsupported or oversized file. queryTemplateField only checks a template and returns
 * its configured fields.
 */
package kd.data.idi.engine.attachment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.api.external.IExternalApiAbutment;
import kd.data.idi.api.external.impl.LCAttachmentApiAbutmentImpl;
import kd.data.idi.api.external.impl.LCAttachmentParam;
import kd.data.idi.api.external.impl.UrlParam;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.util.AttachmentFieldHelper;
import kd.data.idi.util.Pair;

/**
 * 临才附件识别服务
 */
public class LCAttachmentServiceImpl implements IAttachmentService<AIRecognizerResult>{
    private static final Log logger = LogFactory.getLog(LCAttachmentServiceImpl.class);

    /**
     * 临才支持的类型
     */
    private static final Set<String> supportedFileTypeSet = new HashSet<>();
    static {
        // Membership is an exact, case-sensitive match on the attachment's file type, so a type
        // given as "PDF" would fall into the unsupported group.
        supportedFileTypeSet.add("eml");
        supportedFileTypeSet.add("gif");
        supportedFileTypeSet.add("html");
        supportedFileTypeSet.add("htm");
        supportedFileTypeSet.add("jpg");
        supportedFileTypeSet.add("png");
        supportedFileTypeSet.add("jpeg");
        supportedFileTypeSet.add("msg");
        supportedFileTypeSet.add("ofd");
        supportedFileTypeSet.add("xls");
        supportedFileTypeSet.add("xlsx");
        supportedFileTypeSet.add("ppt");
        supportedFileTypeSet.add("pptx");
        supportedFileTypeSet.add("doc");
        supportedFileTypeSet.add("docx");
        supportedFileTypeSet.add("csv");
        supportedFileTypeSet.add("xlsm");
        supportedFileTypeSet.add("txt");
        supportedFileTypeSet.add("plain");
        supportedFileTypeSet.add("rar");
        supportedFileTypeSet.add("7z");
        supportedFileTypeSet.add("webp");
        supportedFileTypeSet.add("zip");
        supportedFileTypeSet.add("pdf");
    }

    /**
     * 文件大小限制（excel类型）
     */
    private static long excelFileSizeLimit = 2 * 1024 * 1024;

    /**
     * Fails fast in two cases: when no template id is given, and when the helper returns a null or
     * empty field list. Otherwise it returns the helper's list unchanged.
     */
    @Override
    public List<AttachmentField> queryTemplateField(AIParam fieldQueryParam) {
        Long templateId = fieldQueryParam.getLcTemplateId();
        if (templateId == null) {
            throw new KDBizException("lc template is null");
        }

        List<AttachmentField> fieldList = AttachmentFieldHelper.queryLcTemplateAndField(templateId);
        if (CollectionUtils.isEmpty(fieldList)) {
            throw new KDBizException("lc field not setting");
        }
        return fieldList;
    }

    /**
     * Requires a non-empty template-to-field map; a null or empty map skips all work and ends in
     * the "no lc template selected" exception at the bottom.
     */
    @Override
    public AIRecognizerResult recognizer(AIRecognizerParam param) {
        IExternalApiAbutment<LCAttachmentParam, AIRecognizerResult> lcAttachmentApiAbutment
                = new LCAttachmentApiAbutmentImpl();
        UrlParam urlParam = lcAttachmentApiAbutment.getUrlParam("lincai_sign", null);
        Map<String, List<String>> zmcFilterConditionMap = new HashMap<>(3);
        Map<Long, Set<String>> lcTemplateFieldMap = param.getLcTemplateFieldMap();
        if (lcTemplateFieldMap != null && !(lcTemplateFieldMap.isEmpty())) {
            Set<Long> templateIdSet = lcTemplateFieldMap.keySet();
            Map<Long, AITemplate> templateMap = AttachmentFieldHelper.queryLcTemplateById(templateIdSet);
            // Every selected template gets an entry keyed by its number, even when its field set
            // is empty. In that case it is sent with an empty list.
            lcTemplateFieldMap.forEach((templateId, fieldSet) -> {
                AITemplate template = templateMap.get(templateId);
                template.setCustomTemplate(false);
                String templateNumber = template.getNumber();
                List<String> fieldList = new ArrayList<>(10);
                zmcFilterConditionMap.put(templateNumber, fieldList);
                if (CollectionUtils.isNotEmpty(fieldSet)) {
                    Set<String> repeatSet = new HashSet<>(fieldSet.size());
                    for (String field: fieldSet) {
                        if (StringUtils.isNotEmpty(field)) {
                            // Dotted paths are split into segments and merged into one set, so
                            // "a.b" and "a.c" give a, b and c once each. The list order follows
                            // the set, not the input.
                            if (field.contains(".")) {
                                String[] fields = field.split("\\.");
                                Collections.addAll(repeatSet, fields);
                            } else {
                                repeatSet.add(field);
                            }
                        }
                    }
                    fieldList.addAll(repeatSet);
                }
            });

            AITemplate currTemplate = templateMap.get(param.getLcTemplateId());
            // A group key exists only if at least one attachment falls into it, so the later
            // lookups may return null; isNotEmpty covers that.
            Map<String, List<Attachment>> attachmentTypeMap = param.getAttachmentList().stream().collect(Collectors.groupingBy(att -> {
                if (supportedFileTypeSet.contains(att.getFileType())) {
                    return "support";
                }
                return "unsupported";
            }));
            List<Attachment> supportList = attachmentTypeMap.getOrDefault("support", Collections.emptyList());
            Map<String, List<Attachment>> attachmentSizeMap = supportList.stream().collect(Collectors.groupingBy(att -> {
                // Only xls and xlsx are size-checked; xlsm and csv pass regardless. The limit is 2
                // * 1024 * 1024 = 2,097,152 bytes: a file of exactly that size is kept, one byte
                // more is rejected.
                if (("xls".equals(att.getFileType()) || "xlsx".equals(att.getFileType())) && att.getSize() > excelFileSizeLimit) {
                    return "exceed";
                }
                return "notExceed";
            }));
            List<Attachment> notExceedList = attachmentSizeMap.get("notExceed");
            AIRecognizerResult result;
            // When nothing passes both filters, no call is made and the result starts empty,
            // gathering only the error entries added below.
            if (CollectionUtils.isNotEmpty(notExceedList)) {
                // The lock message value doubles as the request number. No lock message, an empty
                // value or the literal text "null" is replaced by the current trace id below.
                String requestNo = param.getLockMessage() == null ? null : param.getLockMessage().getValue();
                logger.info(String.format("[DATA-IDI] SchemaParallelExecutor childThread traceId：%s!", requestNo));
                if (StringUtils.isEmpty(requestNo) || "null".equalsIgnoreCase(requestNo)) {
                    requestNo = RequestContext.get().getTraceId();
                    logger.info(String.format("[DATA-IDI] SchemaParallelExecutor childThread reset requestNo to RequestContext.get().getTraceId()：%s!", requestNo));
                }
                // The same key and request number are used by toLc and by the polling loop, so all
                // three refer to one cache entry.
                String cacheKey = lcAttachmentApiAbutment.buildCacheKey(null);
                logger.info("[DATA-IDI] LCAttachmentServiceImpl cacheKey:" + cacheKey + "/r/n");
                Pair<Boolean, String> lockMessage = param.getLockMessage();
                LCAttachmentParam lcAttachmentParam =
                        new LCAttachmentParam(param.getBillName(), param.getBillNo(), zmcFilterConditionMap, notExceedList, currTemplate);
                lcAttachmentParam.setRequestNo(requestNo);
                // If the lock is not won within 120,000 ms, toLc is skipped but polling still
                // runs, so the result then depends on another holder filling the same cache entry.
                // Try-with-resources releases the lock either way.
                if (lockMessage != null && lockMessage.getKey()) {
                    try (DLock dLock = createDlock(lockMessage.getValue())) {
                        if (dLock.tryLock(2 * 60 * 1000)) {
                            logger.info("[DATA-IDI] LCAttachmentServiceImpl parallel execute!");
                            toLc(cacheKey, requestNo, urlParam, lcAttachmentParam, lcAttachmentApiAbutment);
                        }
                    }
                } else {
                    logger.info("[DATA-IDI] LCAttachmentServiceImpl execute!");
                    toLc(cacheKey, requestNo, urlParam, lcAttachmentParam, lcAttachmentApiAbutment);
                }

                String data = CacheManager.get(cacheKey, requestNo);

                // 缓存值仍为 requestNo 时表示识别结果未返回，轮询等待
                long interval = 500;
                long limit = 240000;
                // Sleeps 500 ms per round for at most 240,000 ms, that is up to 480 sleeps. Any
                // cached value other than the request number, including none at all, ends the loop
                // at once. An interrupt is rethrown as a business exception.
                for (long time = 0; requestNo.equals(data) && time < limit; time += interval) {
                    try {
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        logger.error(e);
                        throw new KDBizException(e, new ErrorCode("", ""), e.getMessage());
                    }
                    data = CacheManager.get(cacheKey, requestNo);
                }
                // Still holding the request number after the full wait means no answer arrived,
                // which is reported as a timeout rather than parsed.
                if (requestNo.equals(data)) {
                    logger.error("[DATA-IDI] LCAttachmentServiceImpl recognizer time out（240s）! requestNo：" + requestNo);
                    throw new KDBizException("lc recognizer time out");
                }
                // parseResult receives the same parameter object that was sent, so the parsing can
                // relate the answer to the submitted attachments and template.
                result = lcAttachmentApiAbutment.parseResult(data, lcAttachmentParam);
            } else {
                result = new AIRecognizerResult();
            }

            // Each unsupported file gets code lc406 with its type appended; a file of type "exe"
            // gets the localized message followed by "exe".
            List<Attachment> unsupportedList = attachmentTypeMap.get("unsupported");
            if (CollectionUtils.isNotEmpty(unsupportedList)) {
                String errorMesg = ResManager.loadKDString("识别失败，不支持文件类型：", "LCAttachmentServiceImpl_2", "data-idi-core");
                unsupportedList.forEach(attr -> {
                    AIRecognizerErrorInfo errorInfo = new AIRecognizerErrorInfo();
                    errorInfo.setFileName(attr.getFileName());
                    errorInfo.setErrorCode("lc406");
                    errorInfo.setDescription(errorMesg + attr.getFileType());
                    result.addErrorInfo(errorInfo);
                });
            }
            // Oversized Excel files get code lc407 with a fixed message. They are reported
            // alongside any recognition result, not instead of it.
            List<Attachment> exceedList = attachmentSizeMap.get("exceed");
            if (CollectionUtils.isNotEmpty(exceedList)) {
                String errorMesg = ResManager.loadKDString("excel文件大小超过2M", "LCAttachmentServiceImpl_3", "data-idi-core");
                exceedList.forEach(attr -> {
                    AIRecognizerErrorInfo errorInfo = new AIRecognizerErrorInfo();
                    errorInfo.setFileName(attr.getFileName());
                    errorInfo.setErrorCode("lc407");
                    errorInfo.setDescription(errorMesg);
                    result.addErrorInfo(errorInfo);
                });
            }
            return result;
        }

        logger.error("[DATA-IDI] LCAttachmentServiceImpl recognizer : no lc template selected!");
        throw new KDBizException("no lc template selected");
    }


    /**
     * Sends the request only when the cache has no value for this key and request number. A repeat
     * with the same request number whose entry already exists, whether pending or finished,
     * therefore does not send again.
     */
    private void toLc(String cacheKey, String requestNo, UrlParam urlParam, LCAttachmentParam lcAttachmentParam,
                      IExternalApiAbutment<LCAttachmentParam, AIRecognizerResult> lcAttachmentApiAbutment) {
        String data = CacheManager.get(cacheKey, requestNo);
        logger.info(String.format("[DATA-IDI] LCAttachmentServiceImpl toLc data:%s", data));
        if (StringUtils.isEmpty(data)) {
            logger.info("[DATA-IDI] LCAttachmentServiceImpl apiAction start!");
            lcAttachmentApiAbutment.apiAction(urlParam, lcAttachmentParam);
            logger.info("[DATA-IDI] LCAttachmentServiceImpl apiAction end!");
        }
    }

    /**
     * Callers that pass the same value share one lock, because the key is just the fixed prefix
     * plus that value.
     */
    private DLock createDlock(String traceId) {
        String key = String.format("data/idi/lc/%s", traceId);
        return DLock.create(key);
    }

}
