/*
 * Starts an information extraction run and builds the field lists that a plan can map to.
 * ieStartTaskWitchCallBack checks the file, the published plan and the pages, then takes a licence
 * count keyed by a fresh task id. It hands off to startTask, which records a history row, asks the
 * algorithm service for the document text through requestDocContent and creates a large-model task
 * from that text. Exceptions are caught in ieStartTaskWitchCallBack and returned as AlgoResultData
 * JSON rather than thrown. getBusinessFieldsList walks an entity type recursively and builds one
 * path-to-name map for the header and one for each entry.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.entity.AlgoResultData;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Information extraction helpers: starts extraction tasks and lists the business fields a plan can map to.
 */
public class IeUtils {
    private static final Log logger = LogFactory.getLog(IeUtils.class);

    /**
     * Entry for service calls: there is no callback, and it is not a test run, so a real licence
     * count is taken.
     */
    public static String ieStartTaskForMservice(String url, String pageListStr, String planNumber, String businessObj,
            String billId, String flag) {
        return ieStartTaskWitchCallBack(url, pageListStr, planNumber, businessObj, billId, flag, null, false);
    }

    /** 支持的提取文件类型 */
    private static final String IE_FILE_TYPES = "pdf,jpg,jpeg,png,doc,docx,xls,xlsx";

    /**
     * 创建信息提取任务：校验文件（附件或临时文件，类型受支持）、已发布的方案与提取页码，按任务id占用 AI_CVP_EXT 次数
     * （测试任务只校验许可分组），再记录提取历史、请求算法服务解析文档并创建大模型任务。返回 AlgoResultData JSON，
     * 成功时 data 为 {"taskId": 任务id}；flag 为调用来源（I 开放接口，H 业务调用）。
     */
    public static String ieStartTaskWitchCallBack(String url, String pageListStr, String planNumber, String businessObj,
            String billId, String flag, Map<String, String> callback, boolean isTest) {
        // The trace id becomes the requestId of the returned JSON, on success and on failure
        // alike.
        String requestId = RequestContext.get().getTraceId();
        // A UUID without hyphens, 32 hex characters. The same id keys the licence count, the
        // history row and the algorithm request header, so the count can later be settled by it.
        String taskId = UUID.randomUUID().toString().replace("-", "");
        try {
            Map<String, Object> file = CommonUtil.validFileUrl(url);
            if (file.isEmpty()) {
                throw paramError(ResManager.loadKDString("文件不存在，请核实后再试。", "IeUtils_401", "ai-cvp-mservice", new Object[0]));
            }
            String fileName = (String) file.get("fileName");
            // The suffix is lowercased, so "Report.PDF" gives "pdf" and passes. A name with no dot
            // yields the whole name, which then fails the type check.
            String suffix = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
            if (!Arrays.asList(IE_FILE_TYPES.split(",")).contains(suffix)) {
                throw paramError(ResManager.loadKDString("文件类型不支持，仅支持pdf、jpg、jpeg、png、doc、docx、xls、xlsx格式的文件。", "IeUtils_402", "ai-cvp-mservice", new Object[0]));
            }
            // A blank plan number skips the query, leaving plan null, so that case reports the
            // same 40002 error as a missing or unpublished plan. Only a plan whose status is C is
            // loaded.
            DynamicObject plan = StringUtils.isBlank(planNumber) ? null : BusinessDataServiceHelper.loadSingle("cvp_ie_mouldplan",
                    "id,number,docdescrip,extractpages,extract_way,multi_model,llm,reserve_tokens,llmentryentity",
                    new QFilter[]{new QFilter("number", "=", planNumber), new QFilter("status", "=", "C")});
            if (plan == null) {
                throw paramError(ResManager.loadKDString("信息提取方案不存在，请检查方案是否存在或是否已发布。", "IeUtils_403", "ai-cvp-mservice", new Object[0]));
            }
            // Pages passed by the caller take precedence; the plan's extractpages is only the
            // fallback.
            String pages = StringUtils.isNotBlank(pageListStr) ? pageListStr : plan.getString("extractpages");
            if (StringUtils.isNotBlank(pages)) {
                // Called only as a check: the set it fills is discarded right away.
                CommonUtil.validAndGetInputPages(new HashSet<>(), pages);
                // Normalising happens after the check, so the validator sees the raw text. "1，3,
                // 5" is stored and sent as "1,3,5".
                pages = pages.replace('，', ',').replace(" ", "");
            }
            // A test run only checks that the group is held and takes no count. A normal run takes
            // one count keyed by taskId, which startTask hands back on failure.
            boolean licensed = isTest ? LicenseUtils.checkHasGroupLicenseD(new String[]{"AI_CVP_EXT"})
                    : LicenseUtils.checkLicense(1, "AI_CVP_EXT", planNumber, taskId);
            if (!licensed) {
                throw new KDBizException(OcrCommon.ResCode.no_cvp_auth());
            }
            // If this throws, startTask has already marked the history as failed and settled the
            // count, so the catch blocks below only log and build the reply.
            startTask(taskId, url, file, pages, plan, businessObj, billId, flag, callback, isTest);
            Map<String, Object> data = new HashMap<>(2);
            data.put("taskId", taskId);
            return SerializationUtils.toJsonString(new AlgoResultData(requestId, 0,
                    ResManager.loadKDString("请求成功。", "IeUtils_405", "ai-cvp-mservice", new Object[0]), data));
        } catch (KDException e) {
            logger.error("创建信息提取任务失败，任务id：" + taskId, e);
            // A digits-only error code becomes the reply code: paramError gives 40002 and
            // requestDocContent gives 42000. A null or non-numeric code falls back to 40000.
            String code = e.getErrorCode() == null ? null : e.getErrorCode().getCode();
            return SerializationUtils.toJsonString(new AlgoResultData(requestId, code != null && code.matches("\\d+") ? Integer.parseInt(code) : 40000, e.getMessage()));
        } catch (Exception e) {
            logger.error("创建信息提取任务失败，任务id：" + taskId, e);
            // String.valueOf keeps a null exception message from breaking the formatted text; the
            // reply then shows "null".
            return SerializationUtils.toJsonString(new AlgoResultData(requestId, 40000,
                    ResManager.loadKDString("创建信息提取任务失败：{0}", "IeUtils_406", "ai-cvp-mservice", new Object[]{String.valueOf(e.getMessage())})));
        }
    }

    /**
     * Returned rather than thrown, so each call site reads as "throw paramError(...)".
     */
    private static KDBizException paramError(String message) {
        return new KDBizException(new ErrorCode("40002", message));
    }

    /**
     * 已占用许可次数后：保存运行中的提取历史，请求算法服务取得文档内容，按方案创建大模型任务并记录子任务与大模型提取历史。
     * 失败时提取历史记为失败、按任务id退回次数，并抛出原异常。
     */
    private static void startTask(String taskId, String url, Map<String, Object> file, String pages, DynamicObject plan,
            String businessObj, String billId, String flag, Map<String, String> callback, boolean isTest) {
        // The history row is saved as running before any remote call, so a run that fails later
        // still leaves a row, which the catch block below updates.
        DynamicObject history = BusinessDataServiceHelper.newDynamicObject("cvp_ie_history");
        history.set("taskid", taskId);
        history.set("docpath", url);
        history.set("docname", file.get("fileName"));
        history.set("ieplan", plan.getPkValue());
        history.set("pagelist", pages);
        history.set("businessobj", businessObj);
        history.set("billid", billId);
        history.set("source", flag);
        // A null or empty callback is stored as null; otherwise the map is stored as JSON text.
        history.set("callback_tag", callback == null || callback.isEmpty() ? null : JSON.toJSONString(callback));
        history.set("istest", isTest);
        history.set("extractstatus", "running");
        history.set("progressinfo", ResManager.loadKDString("提取中。", "IeUtils_407", "ai-cvp-mservice", new Object[0]));
        history.set("creator", RequestContext.get().getCurrUserId());
        history.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{history});
        try {
            // The file bytes come from the map built by CommonUtil.validFileUrl; pages may be
            // blank here.
            String docStr = requestDocContent((byte[]) file.get("bytes"), (String) file.get("fileName"), pages, taskId);
            Map<String, Object> varParams = new HashMap<>(8);
            varParams.put("docWord", docStr);
            varParams.put("docDescription", plan.getString("docdescrip"));
            varParams.put("fieldParam", CommonUtil.getFieldParam(plan));
            // Only extract_way "multi_model_extract" reads the multi_model field; any other value
            // reads llm. When the chosen field is empty, a fixed default number for that mode is
            // used.
            boolean multiModel = "multi_model_extract".equals(plan.getString("extract_way"));
            String llmNumber = multiModel ? plan.getString("multi_model") : plan.getString("llm");
            varParams.put("llmNumber", StringUtils.isEmpty(llmNumber) ? (multiModel ? "kingdee_multi_llm" : "DOUBAO_PRO") : llmNumber);
            varParams.put("max_tokens", plan.getInt("reserve_tokens"));
            // The returned map supplies taskId, service and llmParams, which are read into the
            // history and the model history below.
            Map<String, String> llmTask = CommonUtil.createLLMTaskV2(varParams, null);
            String llmTaskId = llmTask.get("taskId");
            history.set("llmnumber", llmTask.get("service"));
            // One sub-task entry holds the model task id together with the document text that was
            // sent.
            DynamicObject subTask = history.getDynamicObjectCollection("subtaskentry").addNew();
            subTask.set("llmtaskid", llmTaskId);
            subTask.set("subdoc_tag", docStr);
            SaveServiceHelper.update(new DynamicObject[]{history});

            DynamicObject llmHistory = BusinessDataServiceHelper.newDynamicObject("cvp_ie_llm_history");
            // The model history links back to the ie history through the history's primary key,
            // stored as text.
            llmHistory.set("iehistory", String.valueOf(history.getPkValue()));
            llmHistory.set("ieplan", plan.getPkValue());
            llmHistory.set("llmtaskid", llmTaskId);
            llmHistory.set("reqparam_tag", llmTask.get("llmParams"));
            llmHistory.set("extractstatus", "running");
            llmHistory.set("firstextract", Boolean.TRUE);
            llmHistory.set("requesttask", Boolean.TRUE);
            llmHistory.set("createtime", new Date());
            // modifytime reads back the value just set, so both times are the same instant.
            llmHistory.set("modifytime", llmHistory.getDate("createtime"));
            SaveServiceHelper.save(new DynamicObject[]{llmHistory});
        } catch (RuntimeException e) {
            history.set("extractstatus", "error");
            String message = StringUtils.isEmpty(e.getMessage()) ? "" : e.getMessage();
            // progressinfo holds at most 200 characters: a 250-character message keeps its first
            // 200.
            history.set("progressinfo", message.length() > 200 ? message.substring(0, 200) : message);
            SaveServiceHelper.update(new DynamicObject[]{history});
            // A test run took no count, so only a normal run settles the count as failed, under
            // the same taskId.
            if (!isTest) {
                LicenseUtils.ensureCallNumToAlgoAsync(false, "AI_CVP_EXT", taskId, SourceTypeEnum.INFOEXTRACT);
            }
            // Rethrown so that ieStartTaskWitchCallBack turns it into the error reply.
            throw e;
        }
    }

    /** 请求算法服务解析文档（pages 为空时全部页），返回文档文本 */
    private static String requestDocContent(byte[] bytes, String fileName, String pages, String taskId) {
        // An ordered JSONObject keeps the keys in insertion order in the request body.
        JSONObject body = new JSONObject(true);
        body.put("fileName", fileName);
        body.put("pages", pages);
        // The whole file is sent inline as Base64, so the body is about a third larger than the
        // file.
        body.put("fileBase64", Base64.getEncoder().encodeToString(bytes));
        String resp;
        try {
            // The task id is sent as the traceId header, tying the algorithm call to this task.
            resp = OcrHttpClientUtils.kdCloudHttpClientTraceIdPost("/ieservice/tie/doc_content",
                    new StringEntity(body.toJSONString(), ContentType.APPLICATION_JSON), taskId);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        AlgoResultData result = JSON.parseObject(resp, AlgoResultData.class);
        // A null reply, a non-zero errorCode or null data each become error 42000. The service's
        // own description is used when it is non-empty, and a generic message otherwise.
        if (result == null || result.getErrorCode() != 0 || result.getData() == null) {
            throw new KDBizException(new ErrorCode("42000", result != null && StringUtils.isNotEmpty(result.getDescription()) ? result.getDescription()
                    : ResManager.loadKDString("算法请求异常，请联系管理员查看。", "IeUtils_408", "ai-cvp-mservice", new Object[0])));
        }
        // The data node is returned as its toString text, whatever its JSON shape.
        return result.getData().toString();
    }

    /**
     * The mappable fields of a business entity, one map (path to display name) for its header and one for each
     * entry: plain fields as "field" / "entry.field", base data as "ref.number" and "ref.name", display names
     * dotted in step with the paths.
     */
    public static List<Map<String, String>> getBusinessFieldsList(MainEntityType bizEntityType, String entity) {
        List<Map<String, String>> list = new ArrayList<>();
        // Paths and display names start empty at the header level, so header fields carry no
        // prefix.
        addBusinessFields(bizEntityType, "", "", list);
        return list;
    }

    private static void addBusinessFields(IDataEntityType type, String path, String name, List<Map<String, String>> list) {
        Map<String, String> fields = new LinkedHashMap<>();
        // The map is added before the properties are walked, so a parent's map always comes before
        // the maps of its entries. The list is ordered depth-first: header first, then each entry
        // as it is reached.
        list.add(fields);
        for (IDataEntityProperty p : type.getProperties()) {
            // Paths grow by name at each level. A header field billno gives "billno"; a field qty
            // inside entry items gives "items.qty" in that entry's own map.
            String key = path + p.getName();
            String display = name + p.getDisplayName().getLocaleValue();
            if (p instanceof EntryProp) {
                // An entry adds no key of its own; its fields go into a new map with the entry
                // name and a dot as the prefix.
                addBusinessFields(((EntryProp) p).getItemType(), key + ".", display + ".", list);
            } else if (p instanceof BasedataProp) {
                // Base data yields two keys: org gives "org.number" and "org.name", with localised
                // suffixes for number and name.
                fields.put(key + ".number", display + "." + ResManager.loadKDString("编码", "IeUtils_0", "ai-cvp-mservice", new Object[0]));
                fields.put(key + ".name", display + "." + ResManager.loadKDString("名称", "IeUtils_1", "ai-cvp-mservice", new Object[0]));
            } else {
                fields.put(key, display);
            }
        }
    }
}
