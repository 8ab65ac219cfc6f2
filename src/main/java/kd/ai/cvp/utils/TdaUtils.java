/*
 * Builds comparison-plan entries and starts document comparison tasks. tdaCreateTaskForMservice
 * checks both file URLs through validTdaFile, loads the plan by number and takes one licence use.
 * It then saves a running task history row and calls requestAlgo to post both files to the
 * algorithm service, re-saving the row as error when that call does not succeed. Every outcome,
 * including exceptions, comes back as serialized AlgoResultData tied to one generated request id,
 * and the licence use is settled in finally with the success flag.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.entity.AlgoResultData;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Document comparison helpers: plan entry rows, creator lookup and comparison task creation.
 */
public class TdaUtils {
    private static final Log logger = LogFactory.getLog(TdaUtils.class);
    /**
     * Resource app id used for every localized message in this class.
     */
    private static final String APPID = "ai-cvp-mservice";
    /**
     * Licence group that is checked and then settled for each comparison task.
     */
    private static final String LIC_GROUP = "AI_CVP_DIF";

    /** 方案分录新增一行比对项，index 为行号（从1开始） */
    public static void addTdaEntryRow(DynamicObjectCollection entries, int index, String showName, String diffType) {
        // Appends rather than replaces, so two calls with the same index give two rows with equal
        // seq.
        DynamicObject row = entries.addNew();
        row.set("seq", index);
        row.set("showname", showName);
        row.set("difftype", diffType);
    }

    /** 未传分录时的默认比对项：新增、删除、修改 */
    public static void createTdaEntryEntity(DynamicObjectCollection entries) {
        // Rows get seq 1 to 3 in insert, delete, update order; rows already present are kept, so
        // seq runs consecutively only on an empty collection.
        addTdaEntryRow(entries, 1, ResManager.loadKDString("新增", "TdaUtils_0", APPID, new Object[0]), "insert");
        addTdaEntryRow(entries, 2, ResManager.loadKDString("删除", "TdaUtils_1", APPID, new Object[0]), "delete");
        addTdaEntryRow(entries, 3, ResManager.loadKDString("修改", "TdaUtils_2", APPID, new Object[0]), "update");
    }

    /** 按用户名称查找用户id，找不到时返回0（不匹配任何人） */
    public static Long getUserId(String creator) {
        // The lookup is by the name field, so the creator must be passed as a display name.
        DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user", "id", new QFilter[]{new QFilter("name", "=", creator)});
        return user == null ? 0L : user.getLong("id");
    }

    /**
     * 创建文档比对任务：校验两个文件（存在，docx或pdf）与比对方案，占用许可次数，
     * 保存比对任务记录并请求算法服务；返回 AlgoResultData JSON，成功时 data 为 {taskId}
     */
    public static String tdaCreateTaskForMservice(String baseUrl, String compareUrl, String tdaPlanNumber, String billId) {
        // With hyphens stripped this gives a 32-character hex id, which serves as task id, licence
        // request id and algorithm trace id.
        String requestId = UUID.randomUUID().toString().replace("-", "");
        // Stays false on every exception path, so finally reports a failed use unless the
        // algorithm answered with error code 0.
        boolean success = false;
        AlgoResultData resultData;
        try {
            Map<String, Object> baseFile = validTdaFile(baseUrl);
            Map<String, Object> compareFile = validTdaFile(compareUrl);
            // An empty plan number skips the query and ends in the same 40002 error as an unknown
            // number.
            DynamicObject plan = StringUtils.isEmpty(tdaPlanNumber) ? null
                    : BusinessDataServiceHelper.loadSingle("cvp_tda_plan", new QFilter[]{new QFilter("number", "=", tdaPlanNumber)});
            if (plan == null) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("比对方案不存在，请核实后再试。", "TdaUtils_3", APPID, new Object[0])));
            }
            // Checked only after the files and the plan pass, so bad input fails with 40002 before
            // any licence is requested.
            if (!LicenseUtils.checkLicense(1, LIC_GROUP, SourceTypeEnum.FILEDIFFERENCE.name(), requestId)) {
                throw new KDBizException(OcrCommon.ResCode.no_cvp_auth());
            }
            DynamicObject task = BusinessDataServiceHelper.newDynamicObject("cvp_tda_task_history");
            task.set("taskid", requestId);
            task.set("billstatus", "running");
            task.set("billvalid", "1");
            task.set("billoriginaldoc", baseFile.get("fileName"));
            task.set("billoriginaldocpath", baseUrl);
            task.set("billcomparedoc", compareFile.get("fileName"));
            task.set("billcomparedocpath", compareUrl);
            task.set("planname", plan.getString("name"));
            task.set("businessobj", plan.getString("businessobject_id"));
            task.set("billid", billId);
            task.set("billcreaterid", RequestContext.get().getCurrUserId());
            task.set("billcreatedate", new Date());
            // Saved before the algorithm call so the row exists even when the request fails; the
            // else branch updates this same object to error.
            SaveServiceHelper.save(new DynamicObject[]{task});
            resultData = requestAlgo(requestId, plan, baseFile, compareFile);
            // requestAlgo turns transport and parse errors into code 40000 instead of throwing, so
            // any non-zero code reaches the else branch.
            success = resultData != null && resultData.getErrorCode() == 0;
            if (success) {
                // The algorithm's own reply is replaced; the caller sees only the request id under
                // taskId.
                resultData = new AlgoResultData(requestId, 0, ResManager.loadKDString("请求成功。", "TdaUtils_8", APPID, new Object[0]),
                        Collections.singletonMap("taskId", requestId));
            } else {
                task.set("billstatus", "error");
                SaveServiceHelper.save(new DynamicObject[]{task});
            }
        } catch (KDBizException e) {
            logger.error("创建比对任务业务异常", e);
            ErrorCode errorCode = e.getErrorCode();
            // The platform code is parsed as an integer; for example, "40002" from validTdaFile
            // becomes 40002, while a null or empty code falls back to 40000.
            int code = errorCode == null || StringUtils.isEmpty(errorCode.getCode()) ? 40000 : Integer.parseInt(errorCode.getCode());
            resultData = new AlgoResultData(requestId, code, e.getMessage());
        } catch (Exception e) {
            logger.error("创建比对任务异常", e);
            resultData = new AlgoResultData(requestId, 40000, e.getMessage());
        } finally {
            // Runs on every path, possibly after the row was already marked error, and gets
            // success only from the try block.
            LicenseUtils.ensureCallNumToAlgo(success, LIC_GROUP, requestId, SourceTypeEnum.FILEDIFFERENCE);
        }
        // Reached when requestAlgo returns null, in which case success was false and the row was
        // already marked error.
        if (resultData == null) {
            resultData = new AlgoResultData(requestId, 40000, ResManager.loadKDString("请求失败，请联系管理员处理。", "TdaUtils_4", APPID, new Object[0]));
        }
        return SerializationUtils.toJsonString(resultData);
    }

    private static Map<String, Object> validTdaFile(String url) {
        // An empty map from CommonUtil means the URL did not resolve to a file.
        Map<String, Object> file = CommonUtil.validFileUrl(url);
        if (file.isEmpty()) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("文件不存在，请核实后再试。", "TdaUtils_5", APPID, new Object[0])));
        }
        // Lower-cased first so .PDF and .DOCX also pass; the check is by file name extension only.
        String fileName = String.valueOf(file.get("fileName")).toLowerCase();
        if (!fileName.endsWith(".docx") && !fileName.endsWith(".pdf")) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("仅支持docx或pdf格式的文件进行比对，请核实后再试。", "TdaUtils_6", APPID, new Object[0])));
        }
        return file;
    }

    /** 将两个文件与方案设置发送给算法服务，由算法服务按任务id异步比对 */
    private static AlgoResultData requestAlgo(String taskId, DynamicObject plan, Map<String, Object> baseFile, Map<String, Object> compareFile) {
        // The fields are URL-encoded as UTF-8 below, and both files travel inline as base64, so
        // the request grows with the file sizes.
        List<NameValuePair> params = new ArrayList<>(8);
        params.add(new BasicNameValuePair("taskId", taskId));
        params.add(new BasicNameValuePair("planNumber", plan.getString("number")));
        params.add(new BasicNameValuePair("field", plan.getString("field")));
        params.add(new BasicNameValuePair("mulIgnore", plan.getString("mulignore")));
        params.add(new BasicNameValuePair("baseFileName", (String) baseFile.get("fileName")));
        params.add(new BasicNameValuePair("baseFile", OcrControlUtils.getFileBase64((byte[]) baseFile.get("bytes"))));
        params.add(new BasicNameValuePair("compareFileName", (String) compareFile.get("fileName")));
        params.add(new BasicNameValuePair("compareFile", OcrControlUtils.getFileBase64((byte[]) compareFile.get("bytes"))));
        try {
            // taskId doubles as the trace id handed to the HTTP helper.
            String body = OcrHttpClientUtils.kdCloudHttpClientTraceIdPost("/ieservice/createDocDiffTask",
                    new UrlEncodedFormEntity(params, StandardCharsets.UTF_8), taskId);
            return JSON.parseObject(body, AlgoResultData.class);
        } catch (Exception e) {
            logger.error("请求比对算法服务异常，taskId：{}", taskId, e);
            return new AlgoResultData(taskId, 40000, ResManager.loadKDString("请求比对算法服务失败，请联系管理员处理。", "TdaUtils_7", APPID, new Object[0]));
        }
    }
}
