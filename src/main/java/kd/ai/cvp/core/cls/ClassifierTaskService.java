/*
 * Runs batch classification of files with a combined classifier as a saved cvp_cls_history task.
 * createClsTask saves the task with one entry row per file, with invalid files already marked as
 * failed, and hands the task id to a background thread. classifyFiles reloads the task, classifies
 * each running row in turn, and saves the task after every file. setFileResult ends a row as
 * success or error, and finishIfDone marks the task complete once no row is running. A classifier
 * with LLM numbers sends the file to an LLM instead; the row is then left running.
 */
package kd.ai.cvp.core.cls;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.ai.cvp.common.Enum.LicenseCountServiceNameEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.core.op.ClassifierOperateMService;
import kd.ai.cvp.entity.classifier.ClsMServiceSingleData;
import kd.ai.cvp.entity.classifier.ClsTargetFile;
import kd.ai.cvp.utils.ClsUtils;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Creates classification tasks of a combined classifier over a set of files.
 */
public class ClassifierTaskService {
    private static final Log logger = LogFactory.getLog(ClassifierTaskService.class);
    private static final String APPID = "ai-cvp-mservice";

    /**
     * 保存分类任务（每个文件一行分录，无效文件直接记为失败），在后台逐个分类有效文件，返回任务id
     */
    public static String createClsTask(String clsId, String fileIds, String invalidFileIds, String callFrom, boolean isTest) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("cvp_cls_history");
        task.set("classifier", Long.parseLong(clsId));
        task.set("callfrom", callFrom);
        task.set("istest", isTest);
        task.set("createtime", new Date());
        task.set("creator", RequestContext.get().getCurrUserId());
        DynamicObjectCollection rows = task.getDynamicObjectCollection("entryentity");
        // Valid files start as running rows, and classifyFiles picks up only running rows.
        for (String url : split(fileIds)) {
            DynamicObject row = rows.addNew();
            row.set("fileid", url);
            row.set("status", "running");
            row.set("progress", ResManager.loadKDString("正在分类中，请稍后...", "ClassifierTaskService_1", APPID, new Object[0]));
        }
        // Invalid files get a finished error row at once, with code 40002, and are never
        // classified.
        for (String url : split(invalidFileIds)) {
            DynamicObject row = rows.addNew();
            row.set("fileid", url);
            setFileResult(row, "40002", ResManager.loadKDString("文件不存在或已过期，请检查文件地址。", "ClassifierTaskService_2", APPID, new Object[0]), null);
        }
        task.set("status", "running");
        // When every file is invalid or no file is given, no row is running and the task is saved
        // as already complete.
        finishIfDone(task);
        // The save comes before the thread starts, so the background loadSingle finds the record
        // and getPkValue returns the generated id.
        SaveServiceHelper.save(new DynamicObject[]{task});
        Object taskId = task.getPkValue();
        // Classification runs asynchronously; the caller gets the id at once and follows progress
        // through the record.
        ThreadUtils.get().execute(() -> classifyFiles(taskId));
        return String.valueOf(taskId);
    }

    /**
     * Splits a comma list and drops blank items: "a,,b" gives [a, b], and an empty value gives an
     * empty list.
     */
    private static List<String> split(String ids) {
        return StringUtils.isEmpty(ids) ? List.of() : Arrays.stream(ids.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toList());
    }

    private static void classifyFiles(Object taskId) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "cvp_cls_history");
        DynamicObject classifier = task.getDynamicObject("classifier");
        for (DynamicObject row : task.getDynamicObjectCollection("entryentity")) {
            // Rows already finished, such as invalid files, are skipped.
            if ("running".equals(row.getString("status"))) {
                // The request id ties the licence count to this file; for example, task 100 and
                // row 7 give "100_7".
                row.set("requestid", taskId + "_" + row.getPkValue());
                classifyFile(row, classifier, task.getLong("classifier_id"));
                // The task is saved after each file, so per-file progress shows while later files
                // are still being classified.
                finishIfDone(task);
                SaveServiceHelper.update(new DynamicObject[]{task});
            }
        }
    }

    /** 与单文件分类相同：先校验文件，再占用许可次数，分类结束后核销（大模型分类在回调结束时核销） */
    private static void classifyFile(DynamicObject row, DynamicObject classifier, long clsId) {
        String url = row.getString("fileid");
        String requestId = row.getString("requestid");
        // status turns true only when the algorithm service returns no error code. async marks the
        // LLM path, for which finally skips ensureLic.
        boolean status = false;
        boolean async = false;
        try {
            Map<String, Object> file = CommonUtil.validFileUrl(url);
            // An empty map means the url could not be resolved to a file, so the row fails with
            // 40002 before any licence is taken.
            if (file.isEmpty()) {
                setFileResult(row, "40002", ResManager.loadKDString("文件不存在或已过期，请检查文件地址。", "ClassifierTaskService_2", APPID, new Object[0]), null);
                return;
            }
            String fileName = (String) file.get("fileName");
            row.set("filename", fileName);
            // Takes one licence count for this request before any classification work.
            if (!ClsUtils.validLicense(1, clsId, LicenseCountServiceNameEnum.COMBINATION_OCR.getName(), requestId)) {
                setFileResult(row, "40004", ResManager.loadKDString("您没有相关视觉识别服务许可，无法使用本功能。", "ClassifierTaskService_3", APPID, new Object[0]), null);
                return;
            }
            byte[] bytes = (byte[]) file.get("bytes");
            // The extension is the text after the last dot, lower-cased: "Scan.PDF" gives "pdf". A
            // name without a dot gives the whole name, lower-cased.
            String fileType = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
            // Only the first configured LLM number is used. With no classifier or no LLM numbers,
            // the algorithm service path below runs.
            String llmNumber = classifier == null ? null : split(classifier.getString("llmnumbers")).stream().findFirst().orElse(null);
            if (llmNumber != null) {
                row.set("llmtaskid", createLlmTask(classifier, llmNumber, fileType, bytes));
                // async is set only after createLlmTask returns, so a failed task creation still
                // reaches finally with status false.
                async = true;
                return;
            }
            // Urls found in the temp file cache are read from TMP storage; all others are read
            // from the attachment store.
            StorageTypeEnum storage = CacheFactory.getCommonCacheFactory().getTempFileCache().exists(url) ? StorageTypeEnum.TMP : StorageTypeEnum.ATT;
            ClsMServiceSingleData data = ClassifierOperateMService.instance.operate(
                    new ClsTargetFile(url, String.valueOf(row.getPkValue()), fileName, fileType, String.valueOf(bytes.length), storage), clsId);
            // ClassifierOperateMService leaves the error code null on success, so a blank code
            // means the file was classified.
            status = StringUtils.isBlank(data.getErrorCode());
            setFileResult(row, data.getErrorCode(), data.getProgress(), data.getTemplateNumber());
        } catch (Exception e) {
            logger.error("组合识别器分类异常，requestId：{}", requestId, e);
            setFileResult(row, "40000", e.getMessage(), null);
        } finally {
            if (!async) {
                ClsUtils.ensureLic(status, false, clsId, requestId);
            }
        }
    }

    /** 以文件图片与模板清单请求大模型分类，结果由 llmResponseHandlerForCls 回调写回 */
    @SuppressWarnings("unchecked")
    private static String createLlmTask(DynamicObject classifier, String llmNumber, String fileType, byte[] bytes) {
        // The prompt follows the instruction with one line per template of the classifier, written
        // as "number：name".
        StringBuilder prompt = new StringBuilder(ResManager.loadKDString("请判断图片中的单据属于以下哪一类，只回答类别编码：", "ClassifierTaskService_4", APPID, new Object[0]));
        for (DynamicObject row : classifier.getDynamicObjectCollection("templateentry")) {
            prompt.append('\n').append(row.getString("template.number")).append('：').append(row.getString("template.name"));
        }
        JSONObject image = new JSONObject();
        // The whole file is sent inline as a base64 data URL. A pdf gets application/pdf; any
        // other type gets image/<type>, for example image/png.
        image.put("url", "data:" + ("pdf".equals(fileType) ? "application/pdf" : "image/" + fileType) + ";base64," + Base64.getEncoder().encodeToString(bytes));
        JSONArray content = new JSONArray();
        content.add(new JSONObject().fluentPut("type", "text").fluentPut("text", prompt.toString()));
        content.add(new JSONObject().fluentPut("type", "image_url").fluentPut("image_url", image));
        JSONArray messages = new JSONArray();
        messages.add(new JSONObject().fluentPut("role", "user").fluentPut("content", content));
        // The callback parameters name the business service and method to be called with the
        // answer.
        Map<String, String> callback = CommonUtil.buildCallBackParam();
        callback.put("bizCallBackService", "OcrClassifierService");
        callback.put("bizCallBackMethod", "llmResponseHandlerForCls");
        // Sends the messages with stream set to the given LLM number through the aicc
        // asyncService. The returned map carries errorCode and the LLM task id.
        Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService", "asyncService",
                callback, llmNumber, new JSONObject().fluentPut("messages", messages).fluentPut("stream", true).toJSONString());
        // A missing result, or any error code other than "0", aborts with 40000; classifyFile then
        // records that error on the row.
        if (result == null || !"0".equals(result.get("errorCode"))) {
            throw new KDBizException(new ErrorCode("40000", ResManager.loadKDString("大模型任务创建失败,请联系管理员检查。", "ClassifierTaskService_5", APPID, new Object[0])));
        }
        return result.get("id");
    }

    /** 记录文件的分类结果：无错误码为成功 */
    public static void setFileResult(DynamicObject row, String errorCode, String message, String templateNumber) {
        // On success the message is replaced by a fixed completion text. The template number is
        // stored as given, which is null for failures.
        boolean success = StringUtils.isBlank(errorCode);
        row.set("status", success ? "success" : "error");
        row.set("errorcode", errorCode);
        row.set("progress", success ? ResManager.loadKDString("分类完成", "ClassifierTaskService_6", APPID, new Object[0]) : message);
        row.set("templatenumber", templateNumber);
    }

    /** 没有分类中的文件时任务完成 */
    public static void finishIfDone(DynamicObject task) {
        // A task with no rows at all also counts as done.
        if (task.getDynamicObjectCollection("entryentity").stream().noneMatch(row -> "running".equals(row.getString("status")))) {
            task.set("status", "complete");
        }
    }
}
