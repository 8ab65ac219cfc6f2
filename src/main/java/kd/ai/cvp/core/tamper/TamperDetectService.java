/*
 * Runs tamper detection as a background task. createTask checks that the URL yields a file of an
 * allowed type and takes one licence call. It then saves a cvp_tamper_task row with status running
 * and passes the bytes to a pool thread. detect posts the file as base64 to the algorithm service,
 * writes the result or error and a final status to that same row, and settles the licence call.
 * queryResult reads the row back. One requestId links the row, the licence calls and the trace id
 * of the HTTP request.
 */
package kd.ai.cvp.core.tamper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Tamper detection of a file: creates a detection task (a licence count is taken, then the file is sent to the
 * algorithm service in the background and its answer stored on the task) and queries a stored task's status and result.
 */
public class TamperDetectService {
    private static final Log logger = LogFactory.getLog(TamperDetectService.class);
    private static final String APPID = "ai-cvp-mservice";
    /**
     * Form id of the task rows that createTask inserts, detect updates and queryResult loads.
     */
    private static final String ENTITY = "cvp_tamper_task";
    /** 视觉识别许可分组 */
    private static final String LIC_GROUP = "AI_CVP_LIC";
    /**
     * Passed to CommonUtil.validFileType together with a stream over the file's bytes, not its
     * name.
     */
    private static final String FILE_TYPES = "jpg,jpeg,png,pdf";

    /**
     * Returns JSON right away with errorCode 0 and data {taskId: primary key of the saved row};
     * detection finishes later, so callers poll queryResult with that taskId. Failures give 40002
     * for no file, 40004 for no licence, the code of any other KDBizException, or 40000.
     */
    public String createTask(String fileUrl, String scene) {
        // A new id per call; it becomes the row's requestid, the licence call id and, in detect,
        // the trace id of the algorithm request.
        String requestId = UUID.randomUUID().toString();
        AlgoResultData result;
        boolean submitted = false;
        try {
            Map<String, Object> file = CommonUtil.validFileUrl(fileUrl);
            // An empty map means the URL gave no file, and the bytes are read from it on the next
            // line.
            if (file.isEmpty()) {
                throw new KDBizException(new ErrorCode("40002", text("文件不存在，请检查文件地址。", 1)));
            }
            byte[] bytes = (byte[]) file.get("bytes");
            CommonUtil.validFileType(new ByteArrayInputStream(bytes), FILE_TYPES);
            // Reached only after both file checks pass, so a missing or wrongly typed file never
            // gets to the licence check.
            if (!LicenseUtils.checkLicense(1, LIC_GROUP, text("图片篡改检测", 0), requestId)) {
                throw new KDBizException(new ErrorCode("40004", text("未获得视觉识别服务许可，请先购买。", 3)));
            }
            DynamicObject task = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            task.set("requestid", requestId);
            task.set("fileurl", fileUrl);
            task.set("filename", file.get("fileName"));
            task.set("scene", scene);
            task.set("status", "running");
            task.set("createtime", new Date());
            // Saved before the thread starts, so the row has the primary key returned as taskId
            // and detect updates an existing row.
            SaveServiceHelper.save(new DynamicObject[]{task});
            // detect gets this same DynamicObject and byte array; createTask doesn't wait for it
            // to finish.
            ThreadUtils.get().execute(() -> detect(task, bytes));
            // Set only after execute returns, so a failed submit still reaches the false report in
            // the finally block.
            submitted = true;
            result = new AlgoResultData(requestId, 0, text("任务创建成功。", 4), Collections.singletonMap("taskId", String.valueOf(task.getPkValue())));
        } catch (KDBizException e) {
            ErrorCode errorCode = e.getErrorCode();
            // The exception's code string becomes the numeric errorCode, for example 40004 from
            // the licence branch; with no code, 40000 is used.
            int code = errorCode != null && StringUtils.isNotEmpty(errorCode.getCode()) ? Integer.parseInt(errorCode.getCode()) : 40000;
            result = new AlgoResultData(requestId, code, e.getMessage());
        } catch (Exception e) {
            logger.error("图片篡改检测任务创建异常", e);
            result = new AlgoResultData(requestId, 40000, text("系统异常，请联系管理员处理。", 5));
        } finally {
            // Any path that did not hand the task to the pool reports false for this requestId,
            // including failures before the licence check. Once the task is submitted, detect
            // reports the outcome instead.
            if (!submitted) {
                LicenseUtils.ensureCallNumToAlgo(false, LIC_GROUP, requestId, SourceTypeEnum.PRESETTEMPLATE);
            }
        }
        return SerializationUtils.toJsonString(result);
    }

    /** 把文件发给算法服务检测，结果写回任务，并确认占用的许可次数 */
    private void detect(DynamicObject task, byte[] bytes) {
        // success stays false unless a parsed answer with errorCode 0 arrives, so any other path
        // ends with status error.
        String requestId = task.getString("requestid");
        boolean success = false;
        try {
            JSONObject body = new JSONObject();
            body.put("file", OcrControlUtils.getFileBase64(bytes));
            body.put("fileName", task.getString("filename"));
            body.put("scene", task.getString("scene"));
            String resultStr = OcrHttpClientUtils.kdCloudHttpClientTraceIdPost("/ocrservice/tamper_detect",
                    new StringEntity(body.toJSONString(), ContentType.APPLICATION_JSON), requestId);
            AlgoResultData algoResult = JSON.parseObject(resultStr, AlgoResultData.class);
            // Only errorCode 0 counts; for example, an answer with 40000 leaves result empty and
            // stores that answer's description as errormsg.
            success = algoResult != null && algoResult.getErrorCode() == 0;
            task.set("result", success ? JSON.toJSONString(algoResult.getData()) : "");
            // If the response parses to null, the raw response text is kept as the error message.
            task.set("errormsg", success ? "" : algoResult == null ? resultStr : algoResult.getDescription());
        } catch (Exception e) {
            logger.error("图片篡改检测算法请求异常，任务：" + task.getPkValue(), e);
            task.set("errormsg", e.getMessage());
        } finally {
            // Runs after success or an exception, so the row leaves running and the licence call
            // gets the same outcome as the stored status.
            task.set("status", success ? "success" : "error");
            SaveServiceHelper.update(task);
            LicenseUtils.ensureCallNumToAlgo(success, LIC_GROUP, requestId, SourceTypeEnum.PRESETTEMPLATE);
        }
    }

    /**
     * Loads the row by the primary key that createTask returned. While the task runs, result is
     * empty and is returned as null. Stored result text is parsed back so it nests as JSON rather
     * than as a string. An empty id gives 40002 and a missing row 42000.
     */
    public String queryResult(String taskId) {
        if (StringUtils.isEmpty(taskId)) {
            return SerializationUtils.toJsonString(AlgoResultData.error(40002, text("任务编号不能为空。", 6)));
        }
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, ENTITY);
        if (task == null) {
            return SerializationUtils.toJsonString(AlgoResultData.error(42000, text("检测任务不存在，请检查任务编号。", 7)));
        }
        Map<String, Object> data = new LinkedHashMap<>(4);
        data.put("taskId", taskId);
        data.put("status", task.getString("status"));
        String result = task.getString("result");
        data.put("result", StringUtils.isEmpty(result) ? null : JSON.parse(result));
        data.put("errorMsg", task.getString("errormsg"));
        return SerializationUtils.toJsonString(AlgoResultData.success(data));
    }

    /**
     * Looks up the localized text under key TamperDetectService_n in the app's resources, with
     * text as the default; for example, n 4 uses TamperDetectService_4.
     */
    private static String text(String text, int n) {
        return ResManager.loadKDString(text, "TamperDetectService_" + n, APPID, new Object[0]);
    }
}
