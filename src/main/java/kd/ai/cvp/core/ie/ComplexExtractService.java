/*
 * Starts complex document extraction tasks. A file is read from its url, checked, recorded as a
 * running cvp_ctie_history row, and posted with its options to the algorithm service's create_task
 * endpoint. createComplexExtractTask wraps startTask and turns every outcome into an
 * AlgoResultData JSON string: the task id on success, an error code and message on failure.
 * startTask is also called directly, by SimpleComplexExtractRunner, and then its errors propagate
 * as exceptions. The extraction result itself is not awaited here.
 */
package kd.ai.cvp.core.ie;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.ai.cvp.common.Enum.TableOutputTypeEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.ie.ComplexCustomReqVO;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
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
 * Creates complex document extraction tasks for a file and returns the task id.
 */
public class ComplexExtractService {
    private static final Log logger = LogFactory.getLog(ComplexExtractService.class);
    private static final String APPID = "ai-cvp-mservice";
    /**
     * These are the file types accepted by the content check in startTask.
     */
    static final String ALLOWED_TYPES = "doc,docx,pdf,xls,xlsx";

    public String createComplexExtractTask(String fileUrl, ComplexCustomReqVO reqVO, Map<String, String> bizCallBackInfo,
            String flag) {
        String traceId = RequestContext.get().getTraceId();
        try {
            Map<String, Object> file = CommonUtil.validFileUrl(fileUrl);
            // An empty map means the url could not be resolved to a file.
            if (file.isEmpty()) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("文件不存在，请核实后再试。", "ComplexExtractService_1", APPID, new Object[0])));
            }
            String taskId = startTask(fileUrl, (String) file.get("fileName"), (byte[]) file.get("bytes"), reqVO, bizCallBackInfo, flag);
            return JSON.toJSONString(new AlgoResultData(traceId, 0, ResManager.loadKDString("请求成功。", "ComplexExtractService_2", APPID, new Object[0]), taskId));
        } catch (KDBizException e) {
            logger.error("创建复杂文档抽取任务失败", e);
            // The error code text becomes the numeric result code, so "40002" gives 40002; an
            // empty code falls back to 40000.
            String code = e.getErrorCode().getCode();
            return JSON.toJSONString(new AlgoResultData(traceId, StringUtils.isEmpty(code) ? 40000 : Integer.parseInt(code), e.getMessage()));
        } catch (Exception e) {
            logger.error("创建复杂文档抽取任务异常", e);
            // Any other failure is reported as 40000, with the exception message appended to a
            // fixed prefix.
            return JSON.toJSONString(new AlgoResultData(traceId, 40000, ResManager.loadKDString("创建任务异常：", "ComplexExtractService_3", APPID, new Object[0]) + e.getMessage()));
        }
    }

    /**
     * Checks the file type, saves a running cvp_ctie_history record and sends the file with its
     * options to the algorithm service; returns the task id.
     */
    String startTask(String docPath, String docName, byte[] bytes, ComplexCustomReqVO reqVO, Map<String, String> bizCallBackInfo,
            String flag) throws Exception {
        // The check is made on the file bytes; the file name is not passed to it.
        if (!CommonUtil.fileTypeInAllowed(new ByteArrayInputStream(bytes), ALLOWED_TYPES)) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("不支持的文件类型，仅支持doc、docx、pdf、xls、xlsx。", "ComplexExtractService_4", APPID, new Object[0])));
        }
        String tableOutType = reqVO.getTableOutType();
        // A blank option or the literal text "null" falls back to markdown tables.
        if (StringUtils.isBlank(tableOutType) || "null".equals(tableOutType)) {
            tableOutType = TableOutputTypeEnum.MD.getType();
        }
        // A random UUID without dashes, 32 hex characters, serves as both the record key and the
        // algorithm task id.
        String taskId = UUID.randomUUID().toString().replace("-", "");
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("cvp_ctie_history");
        task.set("taskid", taskId);
        task.set("biztaskid", reqVO.getBizTaskId());
        task.set("docname", docName);
        task.set("docpath", docPath);
        task.set("tableoutputtype", tableOutType);
        task.set("docwithsiteandpage", reqVO.isDocWithSiteAndPage());
        task.set("version", reqVO.getVersion());
        task.set("source", flag);
        task.set("callback_tag", bizCallBackInfo == null ? null : JSON.toJSONString(bizCallBackInfo));
        task.set("createtime", new Date());
        task.set("extractstatus", "running");
        task.set("progressinfo", ResManager.loadKDString("正在提取中,请稍后...", "ComplexExtractService_5", APPID, new Object[0]));
        // The record is saved as running before the request, so it exists whatever the algorithm
        // service answers.
        SaveServiceHelper.save(new DynamicObject[]{task});

        JSONObject body = new JSONObject();
        body.put("task_id", taskId);
        body.put("file_name", docName);
        body.put("file", OcrControlUtils.getFileBase64(bytes));
        // The whole request VO goes out as the options object.
        body.put("options", reqVO);
        AlgoResultData result = null;
        try {
            result = JSON.parseObject(OcrHttpClientUtils.kdCloudHttpClientTraceIdPost("/ieservice/complex_doc/create_task",
                    new StringEntity(body.toJSONString(), ContentType.APPLICATION_JSON), RequestContext.get().getRequestId()), AlgoResultData.class);
        } catch (Exception e) {
            // Transport and parse failures are only logged, so they reach the check below as a
            // null result.
            logger.error("请求算法服务失败", e);
        }
        // A missing answer or a non-zero error code marks the saved record as error and throws
        // 40000. The message carries the service's description when there is one.
        if (result == null || result.getErrorCode() != 0) {
            String message = ResManager.loadKDString("算法服务创建任务失败：", "ComplexExtractService_6", APPID, new Object[0])
                    + (result == null ? "" : result.getDescription());
            task.set("extractstatus", "error");
            task.set("progressinfo", message);
            SaveServiceHelper.update(task);
            throw new KDBizException(new ErrorCode("40000", message));
        }
        return taskId;
    }
}
