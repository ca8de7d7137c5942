/*
 * Fetches field definitions and recognition results for attachments from the ai/cvp OCR services.
 * The CheckMethodEnum of each request picks the path: a preset template, a custom template, or a
 * recognizer (classifier) that groups several templates. Field queries load the template number
 * from cvp_template_base, or the templates under a recognizer from cvp_cls_info, then parse the
 * JSON field list returned by OcrTemplateFiledsService. Recognition handles a single attachment on
 * the calling thread and fans two or more out as Callable tasks through IDITaskManager, copying
 * the RequestContext into each. Every outcome is merged into one AIRecognizerResult.
 */
package kd.data.idi.engine.attachment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.attachment.CheckMethodEnum;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.engine.IDITaskManager;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.AttachmentFieldHelper;

/**
 * Implements IAttachmentService with AIRecognizerResult as the recognition output; the class holds
 * no fields, so each call builds its own lists and result.
 */
public class AIAttachmentServiceImpl implements IAttachmentService<AIRecognizerResult> {

    @Override
    public List<AttachmentField> queryTemplateField(AIParam fieldQueryParam) {
        CheckMethodEnum checkMethod = fieldQueryParam.getCheckMethod();
        String entityNumber = fieldQueryParam.getEntityNumber();
        List<AttachmentField> fieldList = new ArrayList<>();
        // A method with no case falls through to the empty list built above; CUSTOM runs
        // AttachmentFieldHelper.processField after the fetch while PRESET does not.
        switch (checkMethod) {
            case PRESET:
                Long validTemplateId = fieldQueryParam.getValidTemplateId();
                return this.queryPresetField(validTemplateId, entityNumber);
            case CUSTOM:
                Long customTemplateId = fieldQueryParam.getCustomTemplateId();
                AITemplate template = this.queryTemplateNumber(customTemplateId);
                return this.queryCustomField(entityNumber, template);
            case RECOGNIZER:
                Long recognizerId = fieldQueryParam.getRecognizerId();
                return this.queryClassifierField(recognizerId, entityNumber);
            default: break;
        }
        return fieldList;
    }

    /**
     * Collects the fields of every template linked to the recognizer, in query order, each passed
     * through queryCustomField; a recognizer with no templates throws instead of returning an
     * empty list.
     */
    private List<AttachmentField> queryClassifierField(Long classifierId, String entityNumber) {
        List<AttachmentField> fieldList = new ArrayList<>(10);
        List<AITemplate> templateList = this.queryTemplateByRecognizer(classifierId);
        if (!templateList.isEmpty()) {
            for (AITemplate template : templateList) {
                fieldList.addAll(this.queryCustomField(entityNumber, template));
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("识别器下无模板，无法查询字段", "AIAttachmentServiceImpl_1", "data-idi-core"));
        }
        return fieldList;
    }

    /**
     * Reads one row per included template of the cvp_cls_info record with this id;
     * try-with-resources closes the DataSet once the rows have been copied into AITemplate
     * objects.
     */
    private List<AITemplate> queryTemplateByRecognizer(Long classifierId) {
        List<AITemplate> templateList = new ArrayList<>(10);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("AIAttachmentServiceImpl.queryClassfierField", "cvp_cls_info",
                "template_infos.included_template.id,template_infos.included_template.number,template_infos.included_template.name",
                new QFilter[] { new QFilter("id", "=", classifierId) }, null)) {

            for (Row row : dataSet) {
                templateList.add(new AITemplate(row.getLong("template_infos.included_template.id"),
                        row.getString("template_infos.included_template.number"),
                        row.getString("template_infos.included_template.name")));
            }
        }
        return templateList;
    }

    /**
     * Marks the template as non-custom and returns the raw service fields without
     * AttachmentFieldHelper processing, logging the elapsed milliseconds.
     */
    private List<AttachmentField> queryPresetField(Long validTemplateId, String entityNumber) {
        AITemplate template = this.queryTemplateNumber(validTemplateId);
        template.setCustomTemplate(false);
        Long start = System.currentTimeMillis();
        List<AttachmentField> fieldList = this.queryAIField(entityNumber, template);
        SchemaExecutorLogger.info("  cost time %d for queryPresetField ",System.currentTimeMillis()- start);
        return fieldList;
    }

    /**
     * Asks OcrTemplateFiledsService for the fields of the template number and flattens the reply
     * into one list: first each recognitionAreaFiled entry as a plain field, then for each table a
     * title field flagged true followed by its header columns. For example, one area field and one
     * table with two headers give four entries in that order. An empty reply yields an empty list,
     * and an errorCode other than "0" throws KDBizException carrying the reply's description.
     */
    private List<AttachmentField> queryAIField(String entityNumber, AITemplate template) {
        String resultStr = (String)DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrTemplateFiledsService",
                "getFiledInfoByNumber",
                new Object[] { entityNumber, template.getNumber() });
        List<AttachmentField> fieldList = new ArrayList<>(10);
        if (StringUtils.isEmpty(resultStr)) {
            return fieldList;
        }
        JSONObject jsonObject = JSONObject.parseObject(resultStr);
        String errorCode = jsonObject.getString("errorCode");
        if ("0".equals(errorCode)) {
            JSONObject dataJson = jsonObject.getJSONObject("data");
            JSONArray recognitionAreaFiled = dataJson.getJSONArray("recognitionAreaFiled");
            //1、处理普通字段
            for (int index = 0; index < recognitionAreaFiled.size(); index++) {
                JSONObject fieldJson = recognitionAreaFiled.getJSONObject(index);
                AttachmentField af = new AttachmentField(fieldJson.getString("filed"), fieldJson.getString("desc"), false, template);
                fieldList.add(af);
            }

            //2、处理分录字段数据
            JSONArray tableArray = dataJson.getJSONArray("tableFiled");
            // Tables are optional: a missing or empty tableFiled leaves only the area fields.
            if (tableArray != null && !tableArray.isEmpty()) {
                for (int index = 0; index < tableArray.size(); index++) {
                    JSONObject tableJson = tableArray.getJSONObject(index);
                    JSONObject tableTitle = tableJson.getJSONObject("tableInfo");
                    AttachmentField title = new AttachmentField(tableTitle.getString("filed"), tableTitle.getString("desc"), true, template);
                    fieldList.add(title);
                    JSONArray tableHeadArray = tableJson.getJSONArray("tableHeader");
                    if (tableHeadArray != null && !tableHeadArray.isEmpty()) {
                        for (int headIndex = 0; headIndex < tableHeadArray.size(); headIndex++) {
                            JSONObject tableHead = tableHeadArray.getJSONObject(headIndex);
                            // Header columns take the table title as their parent, which ties each
                            // entry column to its table.
                            AttachmentField head = new AttachmentField(tableHead.getString("filed"),
                                    tableHead.getString("desc"), false, template, title);
                            fieldList.add(head);
                        }
                    }
                }
            }
        }else{
            throw new KDBizException(jsonObject.getString("description"));
        }
        return fieldList;
    }

    /**
     * Loads number and name through the cache-backed loader; the returned template keeps the id
     * passed in.
     */
    private AITemplate queryTemplateNumber(Long templateId) {
        DynamicObject tempObj = BusinessDataServiceHelper.loadSingleFromCache(templateId, "cvp_template_base", "number,name");
        return new AITemplate(templateId, tempObj.getString("number"), tempObj.getString("name"));
    }

    /**
     * Fetches the raw fields, then hands the list and template to
     * AttachmentFieldHelper.processField, timing each step separately.
     */
    private List<AttachmentField> queryCustomField(String entityNumber, AITemplate template) {
        Long start = System.currentTimeMillis();
        List<AttachmentField> fieldList = this.queryAIField(entityNumber, template);
        SchemaExecutorLogger.info("cost time %d for queryCustomField", System.currentTimeMillis()- start);
        start = System.currentTimeMillis();
        AttachmentFieldHelper.processField(fieldList, template);
        SchemaExecutorLogger.info("cost time %d for processField", System.currentTimeMillis()- start);
        return fieldList;
    }

    /**
     * Returns null for a null or empty attachment list; otherwise returns one result that collects
     * success and error entries for all attachments.
     */
    @Override
    public AIRecognizerResult recognizer(AIRecognizerParam param) {

        CheckMethodEnum checkMethod = param.getCheckMethod();
        List<Attachment> attachmentList = param.getAttachmentList();
        if (attachmentList == null || attachmentList.isEmpty()) {
            return null;
        }
        String entityNumber = param.getEntityNumber();
        AIRecognizerResult aiRecognizerResult = new AIRecognizerResult();
        switch (checkMethod) {
            case PRESET:
            case CUSTOM:
                // PRESET and CUSTOM share one path and differ only in which template id is read
                // and in the customTemplate flag; the method and template number also pick the
                // AttachmentTypeEnum that parses replies.
                Long templateId = checkMethod == CheckMethodEnum.PRESET ? param.getValidTemplateId() : param.getCustomTemplateId();
                AITemplate template = this.queryTemplateNumber(templateId);
                template.setCustomTemplate(checkMethod == CheckMethodEnum.CUSTOM);
                AttachmentTypeEnum attachmentTypeEnum = AttachmentTypeEnum.getEnum(checkMethod, template.getNumber());
                this.processAttachment(attachmentList, entityNumber, template, attachmentTypeEnum, aiRecognizerResult);
                break;
            case RECOGNIZER:
                Long recognizerId = param.getRecognizerId();
                this.processRecognizerAttachment(attachmentList, entityNumber, recognizerId, AttachmentTypeEnum.RECOGNIZER, aiRecognizerResult);
                // After classification, each success entry whose template id matches a template
                // loaded from cvp_cls_info gets that AITemplate, which carries number and name;
                // entries with no match keep their own template.
                List<AITemplate> templateList = this.queryTemplateByRecognizer(recognizerId);
                List<AIRecognizerSuccessInfo> successInfoList = aiRecognizerResult.getDetailDatas();
                if(successInfoList!=null && !successInfoList.isEmpty()){
                    for(AIRecognizerSuccessInfo aiRecognizerSuccessInfo:successInfoList){
                        Long id = aiRecognizerSuccessInfo.getTemplate().getId();
                        Optional<AITemplate>  templateObj = templateList.stream().filter(aiTemplate -> {
                            return id.equals(aiTemplate.getId());
                        }).findFirst();
                        if(templateObj.isPresent()){
                            aiRecognizerSuccessInfo.setTemplate(templateObj.get());
                        }
                    }
                }
            default: break;
        }
        return aiRecognizerResult;
    }

    /**
     * Classifies attachments with OcrClassifierService.singleClassify, sending file name, type,
     * size and file id with storage type "att" rather than file content.
     */
    private void processRecognizerAttachment(List<Attachment> attachmentList, String entityNumber, Long recognizerId,
                                             AttachmentTypeEnum attachmentTypeEnum, AIRecognizerResult aiRecognizerResult) {
        // Two or more attachments go to worker tasks; the RequestContext is captured here on the
        // calling thread so each task can install it on its pool thread.
        if (attachmentList.size() > 1) {
            RequestContext context = RequestContext.get();
            // The recognizer id reaches the classify task as the id of a bare AITemplate, which
            // the task reads back as the classifier id.
            AITemplate template = new AITemplate();
            template.setId(recognizerId);
            Function<Attachment, AIAttachmentRecognizerTask> function = at ->
                     new AIAttachmentRecognizerClassifyTask(entityNumber, template, at, attachmentTypeEnum, context);
            SchemaExecutorLogger.info("mul thread process recognizer attachment");
            mulProcessAttachment(attachmentList, entityNumber, template, attachmentTypeEnum, aiRecognizerResult, function);
        } else {
            Attachment attachment = attachmentList.get(0);
            String fileName = attachment.getFileName();
            String fileType = attachment.getFileType();
            long fileSize = attachment.getSize();
            String filePath = attachment.getFileId();
            String storageType = "att";
            long start = System.currentTimeMillis();
            String dataText = (String)DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrClassifierService",
                    "singleClassify", new Object[] {entityNumber, recognizerId, fileName,
                    fileType, fileSize, filePath,  storageType});
            SchemaExecutorLogger.info("Attachment result filename:%s, data:%s", attachment.getFileName(), dataText);
            // The template argument is null here because the classifier, not the caller, chooses
            // the template; parsing works from the reply text and the attachment.
            AIRecognizerResultBase aiRecognizerResultBase = attachmentTypeEnum.parseAttachment(dataText, null, attachment);
            aiRecognizerResult.addInfo(aiRecognizerResultBase);
            SchemaExecutorLogger.info("cost time %d for single task process Attachment on recognizer", (System.currentTimeMillis()- start));
        }
    }

    /**
     * Runs template OCR: a single attachment is sent inline as Base64 to
     * OcrService.distinguishOcrImage with the template number, and more are handed to
     * AIAttachmentRecognizerTask workers, which also consult a local cache.
     */
    private void processAttachment(List<Attachment> attachmentList, String entityNumber, AITemplate template, AttachmentTypeEnum attachmentTypeEnum, AIRecognizerResult aiRecognizerResult) {
        if (attachmentList.size() > 1) {
            RequestContext context = RequestContext.get();
            Function<Attachment, AIAttachmentRecognizerTask> function = at -> new AIAttachmentRecognizerTask(entityNumber, template, at, attachmentTypeEnum, context);
            SchemaExecutorLogger.info("mul thread process custom attachment");
            mulProcessAttachment(attachmentList, entityNumber, template, attachmentTypeEnum, aiRecognizerResult, function);
        } else {
            long start = System.currentTimeMillis();
            Attachment attachment = attachmentList.get(0);
            String fileData = attachment.toBase64();
            SchemaExecutorLogger.info("Start invoke AI mservice, single attachement ");
            String dataText = (String)DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService",
                    "distinguishOcrImage", new Object[]{entityNumber, template.getNumber(), fileData});
            SchemaExecutorLogger.info("Attachment result filename:%s, data:%s", attachment.getFileName(), dataText);
            AIRecognizerResultBase aiRecognizerResultBase = attachmentTypeEnum.parseAttachment(dataText, template, attachment);
            aiRecognizerResult.addInfo(aiRecognizerResultBase);
            SchemaExecutorLogger.info("cost time %d for single task process Attachment", (System.currentTimeMillis()- start));
        }
    }

    /**
     * Submits one task per attachment, then waits on each future in turn with a 12-second limit
     * per wait. push and pop use the deque as a stack, so outcomes are gathered in reverse
     * submission order: with attachments A, B and C, C's outcome comes first. futureMap leads each
     * future back to its attachment for error reporting.
     */
    private void mulProcessAttachment(List<Attachment> attachmentList, String entityNumber, AITemplate template, AttachmentTypeEnum attachmentTypeEnum, AIRecognizerResult aiRecognizerResult, Function<Attachment, AIAttachmentRecognizerTask> function) {
        long start = System.currentTimeMillis();
        Deque<Future<AIRecognizerResultBase>> futureList = new LinkedBlockingDeque<>(attachmentList.size());
        Map<Future<AIRecognizerResultBase>, Attachment> futureMap = new HashMap<>(attachmentList.size());
        for (Attachment attachment : attachmentList) {
            AIAttachmentRecognizerTask task = function.apply(attachment);
            Future<AIRecognizerResultBase> future = IDITaskManager.submitAI(task);
            futureList.push(future);
            futureMap.put(future, attachment);
        }

        while (!futureList.isEmpty()) {
            Future<AIRecognizerResultBase> checkFuture = futureList.pop();
            if (checkFuture != null) {
                try {
                    // A null result is logged but not added; only an exception or timeout produces
                    // an error entry.
                    AIRecognizerResultBase data = checkFuture.get(12L, TimeUnit.SECONDS);
                    if (data != null) {
                        aiRecognizerResult.addInfo(data );
                    }
                    SchemaExecutorLogger.info("AIAttachmentServiceImpl.mulProcessAttachment, attachment data: %s", data);
                } catch (Exception e) {
                    checkFuture.cancel(true);
                    SchemaExecutorLogger.error(e);
                    Attachment attachment = futureMap.get(checkFuture);
                    AIRecognizerErrorInfo errorInfo = new AIRecognizerErrorInfo();
                    errorInfo.setErrorCode("500");
                    errorInfo.setDescription(ResManager.loadKDString("多线程调用失败，请联系管理员查看日志处理", "AIAttachmentServiceImpl_0", "data-idi-core"));
                    errorInfo.setFileName(attachment.getFileName());
                    aiRecognizerResult.addErrorInfo(errorInfo);
                }
            }
        }
        SchemaExecutorLogger.info("cost time %d for mul task process attachment", (System.currentTimeMillis()- start));
    }

    /**
     * Worker that installs the captured RequestContext, then returns the parsed OCR reply for one
     * attachment against one template.
     */
    private static class AIAttachmentRecognizerTask implements Callable<AIRecognizerResultBase> {
        String entityNumber;
        AITemplate template;
        Attachment attachment;
        AttachmentTypeEnum attachmentTypeEnum;
        RequestContext taskContext;

        public AIAttachmentRecognizerTask(String entityNumber, AITemplate template, Attachment attachment, AttachmentTypeEnum attachmentTypeEnum, RequestContext taskContext) {
            this.entityNumber = entityNumber;
            this.template = template;
            this.attachment = attachment;
            this.attachmentTypeEnum = attachmentTypeEnum;
            this.taskContext = taskContext;
        }

        @Override
        public AIRecognizerResultBase call() throws Exception {
            // Runs first so that the service call and logging on this pool thread see the caller's
            // context.
            RequestContext.copyAndSet(this.taskContext);
            long start = System.currentTimeMillis();
            StringBuilder sb = new StringBuilder();
            sb.append("IDI_AI");
            sb.append("_");
            sb.append(entityNumber);
            sb.append("_");
            sb.append(template.getNumber());
            sb.append("_");
            sb.append(attachment.getAttrId());
            // The key joins entity number, template number and attachment attr id, then lowercases
            // the result; for entity ap_bill, template INV01 and attr id 42 it is
            // idi_ai_ap_bill_inv01_42.
            String ckey = sb.toString().toLowerCase();
            SchemaExecutorLogger.info("IDI: pget data text from cache, cache key:" + ckey);
            Object dataText = CacheManager.getLocalMemoryCache().get(ckey);
            // On a miss the reply is stored as returned, so the same attachment under the same
            // entity and template skips Base64 encoding and the service call next time.
            if(ObjectUtils.isEmpty(dataText)){
                String fileData = this.attachment.toBase64();
                SchemaExecutorLogger.info("Start invoke AI mservice ");
                dataText = DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService",
                        "distinguishOcrImage", new Object[] { entityNumber, this.template.getNumber(), fileData });
                SchemaExecutorLogger.info("Attachment result filename:%s, data:%s", this.attachment.getFileName(), dataText);
                SchemaExecutorLogger.info("cost time %d for mul task process Attachment in thread ", (System.currentTimeMillis()- start));
                SchemaExecutorLogger.info("IDI: put data text into cache, cache key:" + ckey);
                CacheManager.getLocalMemoryCache().put(ckey,dataText);
            }else{
                SchemaExecutorLogger.info("IDI: get data text from cache, data text : " + dataText);
            }
            // A null reply becomes an empty string before parsing.
            return this.attachmentTypeEnum.parseAttachment(dataText == null ? "" : dataText.toString(), this.template, this.attachment);
        }
    }

    /**
     * Classification variant: reuses the parent's fields and constructor but calls the classifier
     * service without the cache and parses with a null template.
     */
    private static class AIAttachmentRecognizerClassifyTask extends AIAttachmentRecognizerTask {

        public AIAttachmentRecognizerClassifyTask(String entityNumber, AITemplate template, Attachment attachment, AttachmentTypeEnum attachmentTypeEnum, RequestContext taskContext) {
            super(entityNumber, template, attachment, attachmentTypeEnum, taskContext);
        }

        @Override
        public AIRecognizerResultBase call() throws Exception {
            RequestContext.copyAndSet(this.taskContext);
            long start = System.currentTimeMillis();
            // Unboxing to long relies on the id set on the bare template in
            // processRecognizerAttachment.
            long classifierId = this.template.getId();
            String fileName = this.attachment.getFileName();
            String fileType = this.attachment.getFileType();
            long fileSize = this.attachment.getSize();
            String filePath = this.attachment.getFileId();
            String storageType = "att";
            String dataText = (String)DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrClassifierService",
                    "singleClassify", new Object[] {entityNumber, classifierId, fileName,
                            fileType, fileSize, filePath,  storageType});
            SchemaExecutorLogger.info("Attachment result filename:%s, data:%s", this.attachment.getFileName(), dataText);
            SchemaExecutorLogger.info("cost time %d for mul task process Attachment on recognizer in thread ", (System.currentTimeMillis()- start));
            return this.attachmentTypeEnum.parseAttachment(dataText, null, this.attachment);
        }
    }
}
