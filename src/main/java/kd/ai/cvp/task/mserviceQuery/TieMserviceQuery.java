/*
 * Answers an information extraction task query. query loads the cvp_ie_history record by taskid,
 * and resultOf turns a record into the response map, adding token usage summed over its LLM
 * subtasks.
 */
package kd.ai.cvp.task.mserviceQuery;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Query of an information extraction task.
 */
public class TieMserviceQuery implements MserviceQuery {
    /**
     * Token counters read from each subtask's aicc_task record and summed into usage.
     */
    private static final String[] TOKENS = {"prompttokens", "completiontokens", "totaltokens"};

    @Override
    public Object query(String taskId) {
        // Only these fields are loaded; resultOf also needs the primary key to find the subtasks.
        DynamicObject history = BusinessDataServiceHelper.loadSingle("cvp_ie_history", "id,taskid,extractstatus,progressinfo,extractresult_tag",
                new QFilter[]{new QFilter("taskid", "=", taskId)});
        return history == null ? null : resultOf(history);
    }

    /** 提取历史的 taskId、status、progress、result（按字段编码）与其大模型任务的 token 用量 usage */
    public static Map<String, Object> resultOf(DynamicObject history) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("taskId", history.getString("taskid"));
        data.put("status", history.getString("extractstatus"));
        data.put("progress", history.getString("progressinfo"));
        String result = history.getString("extractresult_tag");
        data.put("result", StringUtils.isEmpty(result) ? null : JSON.parseObject(result, Feature.OrderedField));
        Map<String, Long> usage = new LinkedHashMap<>();
        QFilter ofHistory = new QFilter("iehistory", "=", String.valueOf(history.getPkValue()));
        for (DynamicObject llmHistory : BusinessDataServiceHelper.load("cvp_ie_llm_history", "id,llmtaskid", new QFilter[]{ofHistory})) {
            DynamicObject task = BusinessDataServiceHelper.loadSingle(llmHistory.getString("llmtaskid"), "aicc_task");
            for (String key : TOKENS) {
                // A missing aicc_task adds 0, so all three keys appear once any subtask exists;
                // two subtasks with prompttokens 120 and 80 give 200. With no subtasks, usage is
                // an empty map.
                usage.merge(key, task == null ? 0L : task.getLong(key), Long::sum);
            }
        }
        data.put("usage", usage);
        return data;
    }
}
