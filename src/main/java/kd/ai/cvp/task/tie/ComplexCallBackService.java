/*
 * Receives two kinds of platform callbacks. callback turns streamed classifier LLM answers into
 * results on the rows of cvp_cls_history: content pulls the text out of each stream chunk, and
 * ClassifierTaskService records file results and closes finished tasks. complexTieCallBack handles
 * messages about complex document extraction; an error message is written straight to the
 * cvp_ctie_history task, and any other message goes through CtiePullResultServiceNew.
 */
package kd.ai.cvp.task.tie;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.ai.cvp.core.cls.ClassifierTaskService;
import kd.ai.cvp.task.CtiePullResultServiceNew;
import kd.ai.cvp.utils.ClsUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Handles the platform's callbacks of classifier LLM responses and complex extraction messages.
 */
public class ComplexCallBackService {
    private static final Log logger = LogFactory.getLog(ComplexCallBackService.class);
    private static final String APPID = "ai-cvp-mservice";

    /**
     * 大模型分类的流式回调：按模型任务id找到分类文件，运行中累积模型输出，结束时以输出为模板编码，出错时记录错误，文件结束后核销许可
     */
    public static void callback(List<Map<String, String>> data) {
        logger.info("组合识别器大模型回调：{}", JSON.toJSONString(data));
        // A null list is treated as empty.
        for (Map<String, String> answer : data == null ? List.<Map<String, String>>of() : data) {
            String llmTaskId = answer.get("id");
            DynamicObject task = BusinessDataServiceHelper.loadSingle("cvp_cls_history", new QFilter[]{new QFilter("entryentity.llmtaskid", "=", llmTaskId)});
            DynamicObject row = task == null ? null : task.getDynamicObjectCollection("entryentity").stream()
                    .filter(r -> Objects.equals(llmTaskId, r.getString("llmtaskid"))).findFirst().orElse(null);
            // Callbacks for unknown ids, or for rows no longer running, are logged and skipped, so
            // late or repeated chunks don't change a finished file.
            if (row == null || !"running".equals(row.getString("status"))) {
                logger.error("回调的分类大模型任务不存在或已结束，任务id:{}", llmTaskId);
                continue;
            }
            String status = answer.get("status");
            String result = answer.get("result");
            String errorCode = answer.get("errorCode");
            String text = Objects.toString(row.getString("llmresult"), "");
            try {
                // Any errorCode other than "0", including a missing one, marks the file as failed;
                // a blank code is stored as 40000.
                if (!"0".equals(errorCode)) {
                    ClassifierTaskService.setFileResult(row, StringUtils.isBlank(errorCode) ? "40000" : errorCode, answer.get("message"), null);
                } else if ("running".equals(status) && !"data: [DONE]".equals(result)) {
                    row.set("llmresult", text + content(result));
                } else if ("success".equals(status)) {
                    // The final chunk is added to the text collected so far and the result is
                    // trimmed, e.g. IN, then V01 followed by spaces, gives INV01.
                    ClassifierTaskService.setFileResult(row, null, null, (text + content(result)).trim());
                } else {
                    ClassifierTaskService.setFileResult(row, "40000", ResManager.loadKDString("未知回调信息,请检查。", "ComplexCallBackService_1", APPID, new Object[0]), null);
                }
            } catch (RuntimeException e) {
                logger.error("分类大模型回调结果处理异常，任务id:{}", llmTaskId, e);
                ClassifierTaskService.setFileResult(row, "40000", e.getMessage(), null);
            }
            // ClsUtils.ensureLic runs once, for the answer after which the row is no longer
            // running, and receives true only when the row's status is success.
            if (!"running".equals(row.getString("status"))) {
                ClsUtils.ensureLic("success".equals(row.getString("status")), true, task.getLong("classifier_id"), row.getString("requestid"));
            }
            ClassifierTaskService.finishIfDone(task);
            // The whole task is saved once per answer, so every streamed chunk costs one save.
            SaveServiceHelper.update(new DynamicObject[]{task});
        }
    }

    /** 流式结果 "data: {...}" 中的 choices[0].delta.content */
    private static String content(String chunk) {
        // Text before the first brace, such as the data: prefix, is dropped; a chunk with no
        // brace, or without that path, gives an empty string.
        int brace = chunk == null ? -1 : chunk.indexOf('{');
        Object content = brace < 0 ? null : JSONPath.eval(JSON.parseObject(chunk.substring(brace)), "$.choices[0].delta.content");
        return content == null ? "" : content.toString();
    }

    /**
     * 平台关于复杂文档抽取任务的消息 {"taskId","status","message"}：出错消息记录任务的抽取状态与进度信息，运行中的任务随之结束并回调调用方；
     * 其他消息交由结果拉取取回结果并更新状态与进度
     */
    public static void complexTieCallBack(String callbackStr) {
        logger.info("复杂文档抽取回调消息：{}", callbackStr);
        JSONObject message = JSON.parseObject(callbackStr);
        String taskId = message == null ? null : message.getString("taskId");
        DynamicObject task = StringUtils.isEmpty(taskId) ? null
                : BusinessDataServiceHelper.loadSingle("cvp_ctie_history", "id,taskid,biztaskid,extractstatus,progressinfo,callback_tag", new QFilter[]{new QFilter("taskid", "=", taskId)});
        // A missing task or an empty status is rejected with 40002; a null message leaves taskId
        // empty and also ends here.
        if (task == null || StringUtils.isEmpty(message.getString("status"))) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("任务不存在或回调状态为空，请核实后再试。任务id:{0}", "ComplexCallBackService_2", APPID, new Object[]{taskId})));
        }
        if (!"error".equals(message.getString("status"))) {
            // A non-error message starts a full pull of every running task, not only of this one.
            CtiePullResultServiceNew.executeQuery(RequestContext.getOrCreate());
            return;
        }
        // Read before it is overwritten, so the caller is called back only when a running task
        // fails; a repeated error message updates the progress but sends no second callback.
        boolean running = "running".equals(task.getString("extractstatus"));
        task.set("extractstatus", message.getString("status"));
        String info = message.getString("message");
        if (StringUtils.isNotEmpty(info)) {
            // Long messages are cut to their first 200 characters.
            task.set("progressinfo", info.length() > 200 ? info.substring(0, 200) : info);
        }
        SaveServiceHelper.update(new DynamicObject[]{task});
        if (running) {
            CtiePullResultServiceNew.callBack(task);
        }
    }
}
