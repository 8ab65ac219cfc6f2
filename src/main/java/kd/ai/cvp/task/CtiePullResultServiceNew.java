/*
 * Polls the algorithm service for complex document extraction tasks that are still running and
 * records what comes back. executeQuery loads the running cvp_ctie_history rows and posts their
 * task ids in one request. For every answer it publishes progress text and a percentage to the
 * distributed cache, and for each task that is no longer running it writes the result data and
 * final status. Ended tasks are collected and, once all answers are processed, passed to callBack,
 * which notifies the caller whose callback information the task stored. ComplexCallBackService
 * also calls both methods.
 */
package kd.ai.cvp.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Schedules the pulling of complex document extraction results from the algorithm service.
 */
public class CtiePullResultServiceNew {
    private static final Log logger = LogFactory.getLog(CtiePullResultServiceNew.class);
    /**
     * Cache lifetime of the progress entries: 86400 seconds, which is one day.
     */
    private static final int PROGRESS_TIMEOUT_SECONDS = 86400;

    /**
     * Pulls the results of the running cvp_ctie_history tasks and stores layout data, page info,
     * chunk list, status and progress; hands each task that has ended back to its caller.
     */
    public static void executeQuery(RequestContext rc) {
        DynamicObject[] running = BusinessDataServiceHelper.load("cvp_ctie_history",
                "id,taskid,biztaskid,extractstatus,progressinfo,layoutdata_tag,pageinfo_tag,chunklist_tag,callback_tag",
                new QFilter[]{new QFilter("extractstatus", "=", "running")});
        // When nothing is running, no request is sent.
        if (running.length == 0) {
            return;
        }
        // Keyed by taskid so that answers can be matched back; the key set also forms the request
        // body, e.g. {"task_ids":["t1","t2"]}.
        Map<String, DynamicObject> tasks = new HashMap<>(running.length);
        for (DynamicObject task : running) {
            tasks.put(task.getString("taskid"), task);
        }
        try {
            String body = JSON.toJSONString(Collections.singletonMap("task_ids", tasks.keySet()));
            JSONObject result = JSON.parseObject(OcrHttpClientUtils.kdCloudHttpClientTraceIdPost("/ieservice/complex_doc/query_result",
                    new StringEntity(body, ContentType.APPLICATION_JSON), rc.getRequestId()));
            // A missing or failed response is only logged; no task changes, so every task stays
            // running and the next pull asks again.
            if (result == null || result.getIntValue("errorCode") != 0) {
                logger.error("拉取复杂文档抽取结果失败：{}", result == null ? "" : result.getString("description"));
                return;
            }
            List<DynamicObject> ended = new ArrayList<>();
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ai-cvp");
            for (JSONObject answer : result.getJSONArray("data").toJavaList(JSONObject.class)) {
                String taskId = answer.getString("task_id");
                DynamicObject task = tasks.get(taskId);
                String status = answer.getString("status");
                // Answers for ids that were not asked for, or that have no status, are skipped.
                if (task == null || status == null) {
                    continue;
                }
                String progress = "success".equals(status) ? ResManager.loadKDString("提取完成", "CtiePullResultServiceNew_1", "ai-cvp-mservice", new Object[0])
                        : "error".equals(status) ? answer.getString("message")
                        : ResManager.loadKDString("正在提取中,请稍后...", "CtiePullResultServiceNew_2", "ai-cvp-mservice", new Object[0]);
                cache.put("COMPLEX_DOC_PROGRESS" + taskId, progress, PROGRESS_TIMEOUT_SECONDS);
                // The progress number becomes a percentage string, e.g. 45 becomes 45%; a missing
                // progress reads as 0%.
                cache.put("COMPLEX_DOC_PROGRESS_PECENTAGE" + taskId, answer.getIntValue("progress") + "%", PROGRESS_TIMEOUT_SECONDS);
                // While a task is still running, only the cache is refreshed and the stored task
                // is not touched.
                if ("running".equals(status)) {
                    continue;
                }
                // Every status other than running, not only success and error, is stored and
                // treated as ended.
                task.set("extractstatus", status);
                task.set("progressinfo", progress);
                task.set("layoutdata_tag", answer.getString("layout"));
                task.set("pageinfo_tag", answer.getString("page_info"));
                task.set("chunklist_tag", answer.getString("chunk_list"));
                SaveServiceHelper.update(task);
                ended.add(task);
            }
            // Callbacks run only after every answer has been saved; an exception in one callback
            // skips the remaining ones, and the catch below only logs it.
            ended.forEach(CtiePullResultServiceNew::callBack);
        } catch (Exception e) {
            logger.error("拉取复杂文档抽取结果异常", e);
        }
    }

    /** 任务结束后，将保存的调用方回调信息连同任务编号、业务任务编号与抽取状态退回给调用方 */
    public static void callBack(DynamicObject task) {
        String callbackStr = task.getString("callback_tag");
        if (StringUtils.isBlank(callbackStr)) {
            return;
        }
        // LinkedHashMap keeps the payload keys in the order taskId, bizTaskId, status.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("taskId", task.getString("taskid"));
        payload.put("bizTaskId", task.getString("biztaskid"));
        payload.put("status", task.getString("extractstatus"));
        CommonUtil.callBack(callbackStr, payload);
    }
}
